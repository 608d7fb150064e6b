package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.petrolette.R;
import com.melvarex.views.plus.FullscreenFragmentLayout;
import com.melvarex.views.widget.BackPressedCallback;

/**
 * Dialog that hosts one child fragment full screen, with a title and optional window animations.
 */
public class FullscreenFragment extends AppCompatDialogFragment {
    public static final int NO_ANIMATION = -1;

    private int styleId;
    private String fragmentTitle;
    private Fragment childFragment;

    /**
     * A callback that dismisses fragment on back button press.
     */
    private final BackPressedCallback backPressedCallback = this::dismissAllowingStateLoss;

    /**
     * Returns a new instance of {@link FullscreenFragment}.
     *
     * @param styleId If set to {@link FullscreenFragment#NO_ANIMATION} the fragment will not
     *                have enter and exit transition animations. Otherwise the given style is
     *                used as window animation.
     * @return a new instance.
     */
    public static FullscreenFragment newInstance(@StyleRes int styleId) {
        FullscreenFragment fragment = new FullscreenFragment();
        // styleId is a plain field, kept in the saved state so a recreated fragment has it again.
        fragment.styleId = styleId;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            styleId = savedInstanceState.getInt("styleId", NO_ANIMATION);
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Restore fragment title.
        if (savedInstanceState != null) {
            fragmentTitle = savedInstanceState.getString("fragmentTitle");
        }
        // Create the view.
        FullscreenFragmentLayout layout = (FullscreenFragmentLayout) inflater.inflate(R.layout.full_screen_fragment_layout, container, false);
        // Set callback to dismiss fragment when back pressed.
        layout.setBackPressedCallback(backPressedCallback);
        // Set fragment title.
        layout.setTitle(fragmentTitle);
        return layout;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fragmentTitle", fragmentTitle);
        outState.putInt("styleId", styleId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disable window animations while paused.
        requireDialog().getWindow().setWindowAnimations(NO_ANIMATION);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }

        // Restore the window animation after a short delay.
        getView().postDelayed(() -> {
            // Set window animation.
            if (getDialog() != null && styleId != NO_ANIMATION) {
                requireDialog().getWindow().setWindowAnimations(styleId);
            }
        }, 500);
    }

    /**
     * Set the fragment to insert in this dialog container and its title.
     *
     * @param fragment a child fragment to insert.
     * @param title    fragment title.
     */
    public void setChildFragment(@NonNull Fragment fragment, @NonNull String title) {
        // Must be called before the dialog is created, because onCreateDialog is the only place
        // that adds the child. After recreation the child comes back from the child
        // FragmentManager, while the title comes from the saved state.
        childFragment = fragment;
        fragmentTitle = title;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Insert child fragment.
        if (childFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.content_layout, childFragment);
            // With the child on the back stack, the back button pops it before the dialog itself
            // is dismissed.
            transaction.addToBackStack(null);
            transaction.commit();
        }

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Set window animation.
        if (styleId != NO_ANIMATION) {
            dialog.getWindow().getAttributes().windowAnimations = styleId;
        }
        return dialog;
    }
}

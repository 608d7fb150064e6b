/*
 * Fills the about screen from fixed AppParameters values and logs a screen visit on each resume,
 * except one that follows a rotation. onSaveInstanceState stores the orientation, and
 * onViewStateRestored compares it with the current one. That check runs before onResume, so it
 * sets the rotated flag in time.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.plus.AboutView;

public class AboutFragment extends Fragment {

    private AboutView aboutView;
    private boolean rotated = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.about_layout, container, false);
        aboutView = mainView.findViewById(R.id.about_view);

        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        aboutView.setLogoUrl(AppParameters.ABOUT_VIEW_LOGO_URL);

        // An empty description is skipped, so the view keeps whatever text its layout gives it.
        if(!Utils.isEmptyString(AppParameters.ABOUT_VIEW_DESCRIPTION)) {
            aboutView.setEditorText(AppParameters.ABOUT_VIEW_DESCRIPTION);
        }

        if(AppParameters.IS_SIGNATURE_VISIBLE) {
            aboutView.setLabelIconUrl(AppParameters.ABOUT_VIEW_SIGNATURE_URL);
        }
        else {
            aboutView.hideDevelopedByTextView();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Do not send the visit analytic if the screen rotated.
        if(!rotated) {
            AnalyticsManager.getAnalyticsManagerInstance().addScreen("A_PROPOS", null,  null);
        }
        // Cleared after each resume, so a later resume with no rotation, such as returning from
        // another screen, is logged again.
        rotated = false;
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Saved portrait and now landscape gives true. The same orientation, or a null bundle on
        // first creation, gives false.
        rotated = savedInstanceState != null && savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation;
    }

}

/*
 * Shows a web page or inline HTML in a full-screen dialog. Its toolbar closes the dialog and, when
 * a share URL is set, offers a share action. The params given to newInstance are copied into a
 * retained child fragment so they survive recreation; onViewCreated picks them up, and callUrl
 * hands either the HTML or the resolved protected URL to a WebWidgetController, which does the
 * loading. The fragment is on the default EventBus from onCreate to onDestroy: unlock events clear
 * history and reload, and billing events are passed on while resumed. An optional weakly held
 * delegate is told when the dialog shows and when it is dismissed.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.WebWidgetLayout;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebFragment extends AppCompatDialogFragment {

    private Toolbar toolbar;

    private WebWidgetController webWidgetController;

    private OnBillingEventAction onBillingEventAction;

    /**
     * Held weakly so the fragment does not keep the delegate alive. onCreateView fills it with an
     * empty reference when no delegate was set, so the show and dismiss listeners can call get()
     * on it directly.
     */
    private WeakReference<DialogFragmentDelegate> dialogFragmentDelegateWeakReference;

    /**
     * Set only by newInstance or updateWebFragmentParams. After recreation the field starts null
     * and is restored from the holder in onViewCreated.
     */
    private WebFragmentParams webFragmentParams;

    /**
     * Retained child fragment that carries the params across configuration changes.
     */
    private WebFragmentDataHolder holder;

    /**
     * True when the view was restored under a different orientation from the saved one. onResume
     * uses it to skip logging a screen view for a rotation, then resets it.
     */
    private boolean rotated = false;

    /**
     * The params go into a plain field, not into arguments, so a recreated fragment depends on the
     * retained holder to get them back.
     */
    public static WebFragment newInstance(WebFragmentParams webFragmentParams) {
        WebFragment fragment = new WebFragment();
        fragment.webFragmentParams = webFragmentParams;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
        // Reuses the holder already registered under the tag, as after recreation where the
        // retained instance is kept, and adds a fresh one only otherwise; commitAllowingStateLoss
        // lets the add go through even after state was saved.
        startDialogDataHolder();
    }

    private void startDialogDataHolder() {
        holder = (WebFragmentDataHolder) getChildFragmentManager().findFragmentByTag(WebFragmentDataHolder.WEB_FRAGMENT_DATA_HOLDER_TAG);
        if (holder == null) {
            holder = new WebFragmentDataHolder();
            getChildFragmentManager().beginTransaction()
                    .add(holder, WebFragmentDataHolder.WEB_FRAGMENT_DATA_HOLDER_TAG)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.full_screen_web_fragment_layout, container, false);

        WebWidgetLayout webWidgetLayout = view.findViewById(R.id.web_widget_layout);
        toolbar = view.findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(navigationOnClickListener);

        // A new controller is built for each view, so it has no URL or HTML until callUrl runs.
        webWidgetController = new WebWidgetController(requireActivity(), webWidgetLayout);
        onBillingEventAction = new OnBillingEventAction(requireContext());

        // A delegate set before the fragment was shown is kept.
        if (dialogFragmentDelegateWeakReference == null) {
            dialogFragmentDelegateWeakReference = new WeakReference<>(null);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On a first creation the params from newInstance are pushed into the holder. On restore
        // the field is null, so it is pulled back from the holder instead.
        if (savedInstanceState == null) {
            holder.webFragmentParams = webFragmentParams;
        } else {
            webFragmentParams = holder.webFragmentParams;
        }
        // With no params there is nothing to title or load, so the view stays empty.
        if (holder.webFragmentParams == null) {
            return;
        }

        toolbar.setTitle(holder.webFragmentParams.getTitle());

        // The share menu is added only for a non-empty share URL, so the share action always has a
        // URL to send.
        if (!Utils.isEmptyString(webFragmentParams.getSharedURL())) {
            toolbar.inflateMenu(R.menu.toolbar_share_colored_menu);
            toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        }

        callUrl();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the orientation for onViewStateRestored to compare. For example, saved portrait
        // (1) then restored in landscape (2) sets rotated to true.
        outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        rotated = savedInstanceState != null && savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation;
    }

    /**
     * Swaps in new params on a live fragment. Both the field and the holder are updated so a later
     * recreation sees them, then the title and content are reloaded. The view must exist, since
     * toolbar is used.
     */
    public void updateWebFragmentParams(WebFragmentParams webFragmentParams) {
        this.webFragmentParams = holder.webFragmentParams = webFragmentParams;
        toolbar.setTitle(holder.webFragmentParams.getTitle());
        callUrl();
    }

    private final Toolbar.OnMenuItemClickListener onMenuItemClickListener = item -> {
        shareTextUrl();
        return false;
    };

    private final View.OnClickListener navigationOnClickListener = v -> dismiss();

    private void shareTextUrl() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_action));
        // The share text is built from the share_article_title resource, with the title and share
        // URL as its two arguments.
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_article_title, webFragmentParams.getTitle(), webFragmentParams.getSharedURL()));
        startActivity(Intent.createChooser(share, getString(R.string.select_app_to_share)));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A back press goes to the web view first: if it has history, it steps back a page and the
        // dialog stays open. Only with no history does the default back handling run and close the
        // dialog.
        Dialog dialog = new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (!webWidgetController.isBackPressedEventIntercepted()) {
                    super.onBackPressed();
                }
            }
        };
        // The delegate is read at show time, so one set after onCreateView but before the dialog
        // shows is still notified.
        dialog.setOnShowListener(shownDialog -> {
            if (dialogFragmentDelegateWeakReference.get() != null) {
                dialogFragmentDelegateWeakReference.get().onShowDialog();
            }
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        webWidgetController.resumeWebPage();
        // Screen logging takes the first label available: the guid, then the title when a share
        // URL and a title both exist, then the controller's URL under WEB, else WEB with no label.
        // For example, params with no guid, title "News" and a share URL log ARTICLE_RSS with
        // "News".
        if (!rotated) {
            if (webFragmentParams != null && webFragmentParams.getGuid() != null) {
                AnalyticsManager.getAnalyticsManagerInstance().addScreen("ARTICLE_RSS", webFragmentParams.getGuid(), null);
            } else if (webFragmentParams != null && webFragmentParams.getSharedURL() != null && webFragmentParams.getTitle() != null) {
                AnalyticsManager.getAnalyticsManagerInstance().addScreen("ARTICLE_RSS", webFragmentParams.getTitle(), null);
            } else if (webWidgetController.getUrl() != null) {
                AnalyticsManager.getAnalyticsManagerInstance().addScreen("WEB", webWidgetController.getUrl(), null);
            } else {
                AnalyticsManager.getAnalyticsManagerInstance().addScreen("WEB", null, null);
            }
        }
        // Reset so later resumes without a rotation log again.
        rotated = false;
    }

    @Override
    public void onPause() {
        // The page is paused before the superclass call.
        webWidgetController.pauseWebPage();
        super.onPause();
    }

    public void setDialogFragmentDelegate(DialogFragmentDelegate dialogFragmentDelegate) {
        this.dialogFragmentDelegateWeakReference = new WeakReference<>(dialogFragmentDelegate);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        // Close the subscription screen after sign-in if configured
        if (AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN) {
            Utils.closeEditorSubscriptionScreen(requireActivity());
        }
        // The progress message is dismissed only while resumed, matching when billing events are
        // handled.
        if (isResumed()) {
            onBillingEventAction.dismissProgressMessageIfAny();
        }
        // Drops earlier pages from back navigation, so back presses after the unlock do not return
        // to pages loaded before it.
        webWidgetController.clearHistory();
        // Params built with the unlock flag set skip the reload after unlock; with no params there
        // is nothing to reload.
        if (webFragmentParams != null && !webFragmentParams.isUnlockContentEventHandled()) {
            callUrl();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent) {
        // Billing events are handled only while resumed, since handling works on the fragment's
        // view.
        if (isResumed()) {
            onBillingEventAction.handleBillingEvent(billingEvent, requireView());
        }
    }

    private void callUrl() {
        // HTML takes priority. Only when it is empty is the URL resolved through the protected URL
        // resolver.
        if (Utils.isEmptyString(webFragmentParams.getHtmlData())) {
            webWidgetController.setUrl(webFragmentParams.getProtectedURLResolver().resolveProtectedUrl());
        } else {
            webWidgetController.setHtmlData(webFragmentParams.getHtmlData());
        }
        webWidgetController.loadWebView();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        dialog.cancel();
        // The delegate is notified after the superclass has handled the dismissal.
        if (dialogFragmentDelegateWeakReference.get() != null) {
            dialogFragmentDelegateWeakReference.get().onDismissDialog();
        }
    }

    @Override
    public void onDestroyView() {
        // The web page is destroyed before the superclass tears down the view it lives in.
        webWidgetController.destroyWebPage();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Retained across configuration changes by setRetainInstance, so its params field outlives the
     * WebFragment that created it. It holds no view.
     */
    public static class WebFragmentDataHolder extends Fragment {

        private static final String WEB_FRAGMENT_DATA_HOLDER_TAG = "web_fragment_data_holder";

        private WebFragmentParams webFragmentParams;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

}

/*
 * Records in the private system preferences that the landing screen was shown and logs an
 * analytics screen, once per fresh creation, then loads AppParameters.LANDING_SCREEN_URL in a
 * WebView with JavaScript enabled. AppParameters.LANDING_SCREEN_SKIPPABLE is read to set both the
 * dialog's cancelability and the close button's visibility. A page link containing the action
 * prefix is parsed into a UI action, run, and the dialog is then dismissed.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.actions.UIActionManager;
import com.melvarex.actions.UIActionParser;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.LandingScreenHelper;
import com.melvarex.model.AnalyticsConst;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.petrolette.R;

/**
 * Full-screen landing web page shown when the app data loads. When the app data makes it
 * skippable, a close button and the back button dismiss it; otherwise only a mozzo:// link of the
 * page does, after running its action.
 */
public class LandingScreenFragment extends AppCompatDialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
        // When false, back and outside taps do nothing, so only the page's action links can close
        // the dialog.
        setCancelable(AppParameters.LANDING_SCREEN_SKIPPABLE);

        // Skipped on recreation, so the shown flag and the analytics screen are recorded once per
        // display rather than on each rotation.
        if (savedInstanceState == null) {
            requireContext().getSharedPreferences(GenericConst.SYSTEM_PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean(LandingScreenHelper.LANDING_SCREEN_SHOWN_PREF_NAME, true).apply();
            AnalyticsManager.getAnalyticsManagerInstance().addScreen(AnalyticsConst.ATI_LANDING_PAGE, null, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.landing_screen_layout, container, false);

        View closeButton = view.findViewById(R.id.landing_screen_close_button);
        // GONE rather than INVISIBLE, so the button takes no space when the page cannot be
        // skipped.
        closeButton.setVisibility(AppParameters.LANDING_SCREEN_SKIPPABLE ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(v -> dismiss());

        WebView webView = view.findViewById(R.id.landing_screen_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other URL returns false, so the WebView loads it itself. The test is a
                // substring match, so the prefix may appear anywhere in the URL.
                if (!url.contains(GenericConst.ACTION_PREFIX)) return false;

                UIActionManager.performUIAction(requireActivity(), UIActionParser.parseUIAction(url));
                dismiss();
                // Returning true stops the WebView from trying to load the action URL as a page.
                return true;
            }
        });
        webView.loadUrl(AppParameters.LANDING_SCREEN_URL);
        return view;
    }
}

/*
 * Opens the in-app web page dialog through OPEN_WEB_PAGE_INTERNALLY and checks its title, loaded
 * URL, offline view and link handling under Robolectric. setUp gets a running main activity from
 * TestHost.startMainActivity. openWebPage builds the action with a URL and a title, drains the
 * main looper and returns the dialog window's decor view. The third test registers the test itself
 * on the default EventBus so onSubscriberException collects what a subscriber throws. tearDown
 * unregisters it and stops the backend server.
 */
package com.melvarex.controllers;

import static com.melvarex.TestHost.startMainActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.petrolette.R;
import com.melvarex.stubs.backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In-app web pages (J21): OPEN_WEB_PAGE_INTERNALLY opens WebFragment over the running app, its
 * mozzo:// links run their UI action instead of loading, and offline it shows the offline message.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Address the action opens; the loaded URL is expected to be this with a consent query
     * appended.
     */
    private static final String PAGE_URL = "https://api.example/pages/aide.html";

    private MainActivity activity;
    /**
     * Filled by onSubscriberException; it stays empty while every subscriber handles its events
     * without throwing.
     */
    private final List<Throwable> subscriberErrors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = startMainActivity();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        BackendServer.stop();
    }

    @Test
    public void pageOpensInWebFragmentAndMozzoLinkRunsItsAction() {
        View page = openWebPage();
        WebView webView = page.findViewById(R.id.web_view);
        assertEquals("Aide", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
        // The app data asks for tracking consent: the page gets the user's answer.
        assertEquals(PAGE_URL + "?consent=1", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.offline_view).getVisibility());
        // The main screen, the page's delegate, hears that the page is shown.
        assertTrue(activity.isFragmentDialogShown());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://api.example/pages/suite.html"));
        // The editor subscription fragment is absent before the tap, so finding it once the looper
        // drains shows that the link ran OPEN_EDITOR_SUBSCRIPTION.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("editor_subscription_fragment"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mozzo://OPEN_EDITOR_SUBSCRIPTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("editor_subscription_fragment"));
    }

    @Test
    public void offlinePageShowsOfflineMessageAndLoadsNothing() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection before the page opens.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);

        View page = openWebPage();

        assertEquals(View.VISIBLE, page.findViewById(R.id.offline_view).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.web_view).getVisibility());
        // The last loaded URL stays null because the WebView was never asked to load anything.
        assertNull(shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void unlockReachesAPageOpenedWithoutParams() {
        // Registered only in this test, so the exception handler listens while the unlock event is
        // posted.
        EventBus.getDefault().register(this);
        // Shows the fragment with null params directly, without UIActionManager, so it holds no
        // URL when the unlock event arrives.
        WebFragment.newInstance(null).show(activity.getSupportFragmentManager(), "web_fragment");
        shadowOf(Looper.getMainLooper()).idle();

        EventBus.getDefault().post(new UnlockContentEvent());
        // The check follows post at once, so it relies on the fragment's handler having run during
        // post.
        assertTrue(subscriberErrors.isEmpty());
    }

    @Subscribe
    public void onSubscriberException(SubscriberExceptionEvent event) {
        subscriberErrors.add(event.throwable);
    }

    /**
     * action_url gives the page address and fullscreen_fragment its toolbar title, read back as
     * Aide in the first test; the fragment is then found by its web_fragment tag.
     */
    private View openWebPage() {
        UIAction action = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY);
        action.addParameter("action_url", PAGE_URL);
        action.addParameter("fullscreen_fragment", "Aide");
        UIActionManager.performUIAction(activity, action);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment webFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("web_fragment");
        // The whole decor view is returned so callers can find the toolbar, web view and offline
        // view anywhere in the dialog window.
        return webFragment.requireDialog().getWindow().getDecorView();
    }
}

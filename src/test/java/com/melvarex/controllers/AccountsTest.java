/*
 * Opens the editor subscription and corporate sign-in dialogs through UIActionManager on a
 * MainActivity that startMainActivity has already synced with BackendServer. Each test fills their
 * forms and checks the results in SecureDataHandler, in the dialogs' views, and in the requests
 * the server recorded. Logins run against the server on other threads, so each step waits with
 * waitFor. Dialogs are confirmed by idling the main looper before and after the click. Static
 * login URLs and the server are reset in tearDown.
 */
package com.melvarex.controllers;

import static com.melvarex.TestHost.waitFor;
import static com.melvarex.TestHost.startMainActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melvarex.TestHost;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.helpers.CorporateLoginManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.petrolette.R;
import com.melvarex.stubs.backend.BackendServer;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Editor subscription login (J22) and corporate account sign-in (J23), opened by their UI actions
 * over the running app, against the stand-in's users (lecteur@example.com: rubric r1 2024-2099
 * and issue 2001; kiosque: token jeton-kiosque-1, profile ecole, session protection).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private MainActivity activity;
    private SecureDataHandler secureDataHandler;
    /**
     * Counts CorporateLoginEvent posts once the web-login test has registered this instance.
     */
    private int corporateLoginEvents;
    private CorporateLoginManager corporateLoginManager;
    private CorporateLoginManager.CorporateLoginManagerCallback corporateLoginCallback;

    @Before
    public void setUp() throws Exception {
        // Every test starts with the app running and its four issues loaded.
        activity = startMainActivity();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
    }

    @After
    public void tearDown() {
        // Only one test registers. EventBus logs, rather than throws, when asked to unregister a
        // subscriber it never registered.
        EventBus.getDefault().unregister(this);
        // Reset so that later tests get the credentials form instead of the web view.
        AppParameters.CORPORATE_WEB_LOGIN_URL = "";
        BackendServer.stop();
    }

    @Test
    public void editorLoginUnlocksRubricPeriodAndDeliveredIssuesShowsAccountThenLogoutLocksThem() throws Exception {
        // Before login the issue is locked, so the unlock below comes from the login.
        assertFalse(owned("1002"));
        View screen = open(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION, "editor_subscription_fragment");

        logIn(screen.findViewById(R.id.editor_subscription_login_view), "lecteur@example.com", "lecture");
        // The login runs asynchronously, so the test waits for the connected state.
        waitFor(() -> secureDataHandler.getActiveEditorSubscription().isConnectedToEditor());

        // 1002 is unlocked through the rubric period, and 2001 as a delivered issue.
        assertTrue(owned("1002"));
        assertTrue(owned("2001"));
        assertEquals("Bienvenue, lecteur !", ShadowToast.getTextOfLatestToast());
        View logoutView = screen.findViewById(R.id.editor_subscription_logout_view);
        assertEquals(View.VISIBLE, logoutView.getVisibility());
        assertEquals("lecteur@example.com", text(logoutView, R.id.account_name_text_view));
        assertTrue(text(logoutView, R.id.description_text_view).contains("« Le magazine »"));
        // The period's dates come from the user's data on the server.
        assertEquals("Du 2024-01-01 au 2099-12-31", text(logoutView.findViewById(R.id.items_layout), R.id.title_text_view));

        logoutView.findViewById(R.id.logout_button).performClick();
        // Logging out asks for confirmation first.
        confirmLatestDialog();
        assertFalse(secureDataHandler.getActiveEditorSubscription().isConnectedToEditor());
        assertFalse(owned("1002"));
        assertFalse(owned("2001"));
        // After logout the login form is shown again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.editor_subscription_login_view).getVisibility());
    }

    @Test
    public void editorWrongPasswordShowsServerErrorAndUnlocksNothing() throws Exception {
        View loginView = open(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION, "editor_subscription_fragment")
                .findViewById(R.id.editor_subscription_login_view);

        logIn(loginView, "lecteur@example.com", "faux");
        // Waits for the server's error message to appear as a toast.
        waitFor(() -> "Identifiant ou mot de passe incorrect.".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(secureDataHandler.getActiveEditorSubscription().isConnectedToEditor());
        assertFalse(owned("1002"));
        assertFalse(owned("2001"));
        // After a failure the button is back and the progress bar hidden, so the user can retry.
        assertEquals(View.VISIBLE, loginView.findViewById(R.id.login_button_text_view).getVisibility());
        assertEquals(View.GONE, loginView.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void editorLoginWithNoRubricPeriodUnlocksItsDeliveredIssues() throws Exception {
        JSONObject catalogue = TestHost.catalogue();
        // Empties the first user's rubric periods, leaving only the delivered issues.
        catalogue.getJSONArray("users").getJSONObject(0).put("rubrics", new JSONObject());
        // The server is restarted so it reads the edited data file.
        BackendServer.stop();
        TestHost.serve(catalogue);
        BackendServer.start();
        // Cleared so that later starts read the default file again.
        System.clearProperty("backend.data");

        View loginView = open(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION, "editor_subscription_fragment")
                .findViewById(R.id.editor_subscription_login_view);
        logIn(loginView, "lecteur@example.com", "lecture");
        waitFor(() -> secureDataHandler.getActiveEditorSubscription().isConnectedToEditor());
        assertTrue(owned("2001"));
        // Without a rubric period, 1002 stays locked while 2001 opens.
        assertFalse(owned("1002"));
    }

    @Test
    public void corporateSignInSendsKioskTokenWithContentCallsAndSignOutCancelsDownloadsAndDropsIt() throws Exception {
        View screen = open(UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN, "corporate_connection_fragment");
        CorporateData corporateData = secureDataHandler.getCorporateData();

        logIn(screen.findViewById(R.id.corporate_sign_in_view), "kiosque", "kiosque");
        // Waits for the sign-in, which answers on the server's threads.
        waitFor(() -> corporateData.getSignedInCorporateAccount().isAccountSignedIn());
        assertEquals("jeton-kiosque-1", corporateData.getSignedInCorporateAccount().getCorporateToken());
        assertTrue(corporateData.isSessionProtectionEnabled());
        // The app's content calls are made again, now for the corporate account.
        waitFor(() -> lastCall("fetchContentContainers").containsKey("kioskUserToken"));
        // The application data call made afterwards also carries the token.
        assertEquals("jeton-kiosque-1", lastCall("fetchApplicationData").get("kioskUserToken"));
        View signOutView = screen.findViewById(R.id.corporate_sign_out_view);
        assertEquals(View.VISIBLE, signOutView.getVisibility());
        assertEquals("kiosque", text(signOutView, R.id.account_name_text_view));

        // Under session protection, signing out with a download queued asks again, then cancels it.
        DownloadManager downloadManager = DownloadManager.getDownloadManager();
        // Queues issue 1001 and stops the transfer, so the download list is not empty at sign-out.
        downloadManager.downloadIssue(GenericMagDataHolder.getSharedInstance().getIssueByContentId("1001"));
        downloadManager.stopDownload();
        // Counts container calls before sign-out, to detect the new call made afterwards.
        int calls = BackendServer.callsTo("fetchContentContainers").size();
        signOutView.findViewById(R.id.logout_button).performClick();
        // The first dialog confirms the sign-out. Because a download is queued under session
        // protection, a warning dialog follows.
        confirmLatestDialog();
        assertEquals(activity.getString(R.string.corporate_sign_out_warning_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirmLatestDialog();

        // Confirming the warning cancels the queued download.
        assertTrue(downloadManager.getDownloadsList().isEmpty());
        assertFalse(corporateData.getSignedInCorporateAccount().isAccountSignedIn());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.corporate_sign_in_view).getVisibility());
        waitFor(() -> BackendServer.callsTo("fetchContentContainers").size() > calls);
        // The new container request no longer carries the kiosk token.
        assertNull(lastCall("fetchContentContainers").get("kioskUserToken"));
    }

    @Test
    public void corporateWebLoginSignsInWithTheInterceptedProfileAndSameAccountReLoginReloadsNothing() throws Exception {
        // Set before opening, so the form shows the web view instead of the credentials fields.
        AppParameters.CORPORATE_WEB_LOGIN_URL = "https://api.example/pages/connexion.html";
        AppParameters.CORPORATE_WEB_LOGIN_INTERCEPTED_URL = "https://api.example/pages/retour";
        View signInView = open(UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN, "corporate_connection_fragment")
                .findViewById(R.id.corporate_sign_in_view);
        WebView webView = signInView.findViewById(R.id.web_view);
        assertEquals(View.GONE, signInView.findViewById(R.id.credentials_layout).getVisibility());
        assertEquals(AppParameters.CORPORATE_WEB_LOGIN_URL, shadowOf(webView).getLastLoadedUrl());

        // A page outside the intercepted URL is ignored.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://api.example/pages/connexion.html?step=2", null);
        // The intercepted URL's profile parameter, "ecole", is sent to loginToKioskByProfile.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://api.example/pages/retour?profile=ecole", null);
        waitFor(() -> secureDataHandler.getCorporateData().getSignedInCorporateAccount().isAccountSignedIn());

        List<Map<String, String>> calls = BackendServer.callsTo("loginToKioskByProfile");
        // Exactly one profile login: the first page started none.
        assertEquals(1, calls.size());
        assertEquals("ecole", calls.get(0).get("profile"));
        assertEquals("jeton-kiosque-1", secureDataHandler.getCorporateData().getSignedInCorporateAccount().getCorporateToken());

        // Signing in again to the same account (as the startup re-login does) changes nothing to reload.
        EventBus.getDefault().register(this);
        // A one-element array, so the anonymous callback can record the result.
        boolean[] connected = new boolean[1];
        // Held in fields, as a screen holds them: the manager keeps its callback, and the web service its manager's, only weakly.
        corporateLoginCallback = new CorporateLoginManager.CorporateLoginManagerCallback() {
            @Override
            public void connectedToCorporateWithMessage(String message) {
                connected[0] = true;
            }

            @Override
            public void failedToConnectWithMessage(String errorMessage) {
            }
        };
        corporateLoginManager = new CorporateLoginManager(GenericMagDataHolder.getSharedInstance());
        corporateLoginManager.setCorporateLoginManagerCallback(corporateLoginCallback);
        corporateLoginManager.connectToCorporate("kiosque", "kiosque");
        waitFor(() -> connected[0]);
        // No CorporateLoginEvent is posted for a re-login to the same account, so nothing reloads.
        assertEquals(0, corporateLoginEvents);
    }

    @Subscribe
    public void onCorporateLoginEvent(CorporateLoginEvent event) {
        corporateLoginEvents++;
    }

    private View open(UIAction.UIActionType type, String tag) {
        // Idling runs the fragment transaction, so the dialog exists before the fragment is looked
        // up by its tag.
        UIActionManager.performUIAction(activity, new UIAction(type));
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).requireDialog().getWindow().getDecorView();
    }

    private static void logIn(View form, String login, String password) {
        ((EditText) form.findViewById(R.id.login_edit_text)).setText(login);
        ((EditText) form.findViewById(R.id.password_edit_text)).setText(password);
        // Submitting starts the login; callers wait for its result.
        form.findViewById(R.id.login_button_text_view).performClick();
    }

    private static void confirmLatestDialog() {
        // The first idle shows the dialog; the second runs the effects of the click.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean owned(String contentId) {
        // Ownership is checked on the holder's own Issue, as loaded by the sync.
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
        return secureDataHandler.isIssueOwned(issue);
    }

    private static Map<String, String> lastCall(String webService) {
        List<Map<String, String>> calls = BackendServer.callsTo(webService);
        // Returns the latest recorded request to that web service; the list must not be empty.
        return calls.get(calls.size() - 1);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

}

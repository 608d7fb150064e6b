/*
 * Checks that AnalyticsManager forwards tags to both analytics libraries only while
 * ANALYTICS_GATHERING_ACTIVATED is set, and that a failed editor login reaches the monitoring
 * endpoint only while ERROR_REPORTING_ACTIVATED is set. Two Robolectric shadows replace
 * FirebaseAnalytics.logEvent and FlurryAgent.logEvent and append a line to the static loggedEvents
 * list, which setUp clears. The login test points the login and monitoring URLs at the local
 * BackendServer and builds an EditorSubscriptionManager whose callback keeps failure messages. It
 * then reads the recorded monitoring calls back from the server. tearDown stops the server and
 * sets both static flags back to true.
 */
package com.melvarex.helpers;

import static com.melvarex.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.stubs.backend.BackendServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Analytics and monitoring (J34): tags reach Firebase and Flurry only while gathering is allowed;
 * a service error (status 1) is reported to the monitoring web service only while reporting is on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AnalyticsMonitoringTest.RecordingFirebaseAnalytics.class, AnalyticsMonitoringTest.RecordingFlurryAgent.class})
public class AnalyticsMonitoringTest {

    // Static because the shadow methods run in place of library code and cannot reach a test
    // instance; cleared in setUp so each test starts empty.
    private static final List<String> loggedEvents = new ArrayList<>();
    // Each failure message passed to the callback, in order; its size tells when a login attempt
    // has finished.
    private final List<String> loginFailures = new ArrayList<>();
    // Held in fields, as a screen holds them: the manager keeps its callback, and the web service its manager's, only weakly.
    private EditorSubscriptionManager manager;
    // Only failures are recorded; with a wrong password the success method is left empty.
    private final EditorSubscriptionManager.EditorSubscriptionManagerCallback loginCallback = new EditorSubscriptionManager.EditorSubscriptionManagerCallback() {
        @Override
        public void connectedToEditorSubscriptionWithMessage(String message) {
        }

        @Override
        public void failedToConnectWithMessage(String message) {
            loginFailures.add(message);
        }
    };

    @Before
    public void setUp() throws Exception {
        loggedEvents.clear();
        BackendServer.start();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
        // The flags are static and the tests switch them off, so they are restored here even when
        // a test fails midway.
        AppParameters.ANALYTICS_GATHERING_ACTIVATED = true;
        AppParameters.ERROR_REPORTING_ACTIVATED = true;
    }

    @Test
    public void tagsAreSentToFirebaseAndFlurryOnlyWhenGatheringIsOn() {
        AnalyticTag tag = AnalyticTag.newInstance("numero_lu");
        tag.addParameter("contentId", "1001");

        // With gathering off, sendTag must reach neither shadow.
        AppParameters.ANALYTICS_GATHERING_ACTIVATED = false;
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
        assertTrue(loggedEvents.isEmpty());

        AppParameters.ANALYTICS_GATHERING_ACTIVATED = true;
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(AnalyticTag.newInstance("recherche"));
        // For each tag Firebase is logged before Flurry; the first tag reaches Flurry with its
        // parameter map, while the second, having none, goes through the one-argument logEvent.
        assertEquals(Arrays.asList("firebase numero_lu", "flurry numero_lu {contentId=1001}", "firebase recherche", "flurry recherche"), loggedEvents);
    }

    @Test
    public void serviceErrorIsReportedToMonitoringOnlyWhenReportingIsOn() throws Exception {
        // Both endpoints point at the local server, so the login fails there and any monitoring
        // report is recorded by it.
        AppParameters.LOGIN_TO_EDITOR_URL = BackendServer.BASE_URL + "/api56/loginToEditor";
        AppParameters.MONITORING_URL = BackendServer.BASE_URL + "/api56/monitoring";
        manager = new EditorSubscriptionManager(GenericMagDataHolder.getSharedInstance());
        manager.setEditorSubscriptionManagerCallback(loginCallback);

        AppParameters.ERROR_REPORTING_ACTIVATED = false;
        manager.loginToEditorSubscription("lecteur@example.com", "faux");
        // Waits for the first failure before switching reporting on, so that attempt ends with
        // reporting off and cannot send a report.
        waitFor(() -> loginFailures.size() == 1);

        AppParameters.ERROR_REPORTING_ACTIVATED = true;
        manager.loginToEditorSubscription("lecteur@example.com", "faux");
        waitFor(() -> !BackendServer.callsTo("monitoring").isEmpty());

        assertEquals("Identifiant ou mot de passe incorrect.", loginFailures.get(0));
        // Exactly one report shows that the first attempt, made with reporting off, sent nothing;
        // its message holds both the failing call's name and the server's error text.
        assertEquals(1, BackendServer.callsTo("monitoring").size());
        Map<String, String> report = BackendServer.callsTo("monitoring").get(0);
        assertTrue(report.get("message"), report.get("message").contains("loginToEditor"));
        assertTrue(report.get("message").contains("Identifiant ou mot de passe incorrect."));
    }


    // isInAndroidSdk = false lets Robolectric shadow a library class rather than a platform one;
    // only the event name is recorded and the Bundle is ignored.
    @Implements(value = FirebaseAnalytics.class, isInAndroidSdk = false)
    public static class RecordingFirebaseAnalytics {
        @Implementation
        protected void logEvent(String name, Bundle params) {
            loggedEvents.add("firebase " + name);
        }
    }

    @Implements(value = FlurryAgent.class, isInAndroidSdk = false)
    public static class RecordingFlurryAgent {
        /**
         * Both overloads are shadowed because the tag test expects one call of each; each returns
         * the recorded status as a successful real call would.
         */
        @Implementation
        protected static FlurryEventRecordStatus logEvent(String eventId) {
            loggedEvents.add("flurry " + eventId);
            return FlurryEventRecordStatus.kFlurryEventRecorded;
        }

        @Implementation
        protected static FlurryEventRecordStatus logEvent(String eventId, Map<String, String> parameters) {
            loggedEvents.add("flurry " + eventId + " " + parameters);
            return FlurryEventRecordStatus.kFlurryEventRecorded;
        }
    }
}

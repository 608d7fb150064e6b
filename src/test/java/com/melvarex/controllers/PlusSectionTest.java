/*
 * Checks the More tab of the main activity and the screens it reaches: the entries list, the
 * settings fragment with its push and restore preferences, the consent dialog and switches, and
 * the three outcomes of the feedback popup. Each test starts from TestHost.startMainActivity.
 * Results are read from the default SharedPreferences, static AppParameters flags, intents
 * recorded by the activity's shadow, toasts and dialogs. List rows are driven by real touch events
 * through tap, so the list's own touch handling runs. The main looper is idled after each action
 * because the app posts its fragment and view work.
 */
package com.melvarex.controllers;

import static com.melvarex.TestHost.startMainActivity;
import static com.melvarex.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.petrolette.R;
import com.melvarex.stubs.backend.BackendServer;
import com.melvarex.views.feedback.UserFeedbackParentView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The More tab (J20) and what it reaches: settings (J27), consent (J28), feedback (J29), contact
 * support (J31) and data reset (J32), over the running app and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlusSectionTest {
    /**
     * Shared by all tests in this class and rebuilt for each one in setUp.
     */
    private MainActivity activity;
    /**
     * The default preferences file where settings and consent answers are saved.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // startMainActivity returns the running main activity, and tearDown stops BackendServer
        // once the test ends.
        activity = startMainActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @After
    public void tearDown() {
        // Stopped after each test, so every test in this class starts its own server.
        BackendServer.stop();
    }

    @Test
    public void moreTabListsCategoriesAndEachEntryRunsItsAction() throws Exception {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_more);
        // Selecting the tab posts fragment work. Idling lets the list bind before its rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.plus_section_view).findViewById(R.id.recycler_view);
        // Five rows: the AIDE header at 0, its options at 1 and 2, the RÉGLAGES header at 3 and
        // its option at 4. The taps below use these positions.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("AIDE", rowText(list, 0, R.id.header_title_text_view));
        assertEquals("Contacter le support", rowText(list, 1, R.id.option_title_text_view));
        assertEquals("RÉGLAGES", rowText(list, 3, R.id.header_title_text_view));

        // Contacter le support: SEND_MAIL to the entry's address through an email chooser
        tap(list, 1);
        // The tap must start a chooser at once, with no wait, so the row's action runs on the
        // touch itself.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The wrapped mail intent carries the entry's support address as its first and only
        // checked recipient.
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Réinitialiser les données: every cached issue timestamp goes back to 0
        tap(list, 2);
        // Reset takes effect by the time tap returns after idling: every loaded issue reads
        // timestamp 0.
        for (Issue issue : GenericMagDataHolder.getSharedInstance().getLoadedIssuesList()) {
            assertEquals(0, issue.issueTimestamp);
        }

        // Paramètres: the settings screen; turning push off saves the key and the flag
        tap(list, 4);
        // Settings open in a FullscreenFragment tagged settings_fragment, whose first child
        // fragment is the SettingsFragment.
        FullscreenFragment settingsDialog = (FullscreenFragment) activity.getSupportFragmentManager().findFragmentByTag("settings_fragment");
        SettingsFragment settings = (SettingsFragment) settingsDialog.getChildFragmentManager().getFragments().get(0);
        SwitchPreferenceCompat push = settings.findPreference(activity.getString(R.string.activate_push_key_name));
        // Read back with a default of true, so a single click must leave push off. Both the
        // preference key and the static PUSH_DISABLED flag must follow.
        push.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean(activity.getString(R.string.activate_push_key_name), true));
        assertTrue(AppParameters.PUSH_DISABLED);

        // Restaurer mes achats: with no Play Store here, the restore ends in its error message.
        settings.findPreference(activity.getString(R.string.restore_preference_key_name)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the restore starts a purchase restore that fails here. Its snackbar lives in
        // the settings dialog's own window, so it is searched from that window's decor view rather
        // than from the activity.
        View settingsScreen = settingsDialog.requireDialog().getWindow().getDecorView();
        // The restore answers asynchronously, so poll until the snackbar text matches the
        // contact-support error.
        waitFor(() -> {
            TextView message = settingsScreen.findViewById(com.google.android.material.R.id.snackbar_text);
            return message != null && message.getText().toString().equals(activity.getString(R.string.error_contact_support));
        });
    }

    @Test
    public void moreTabRowReboundFromOptionToHeaderShowsItsSeparator() {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_more);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.plus_section_view).findViewById(R.id.recycler_view);
        // Takes the holder built for option row 1 and rebinds it to header position 3. A recycled
        // row must then switch to its header parts, with the title set and the separator line
        // visible.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        list.getAdapter().bindViewHolder(row, 3);
        assertEquals("RÉGLAGES", ((TextView) row.itemView.findViewById(R.id.header_title_text_view)).getText().toString());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.separator_line_view).getVisibility());
    }

    @Test
    public void consentPopupAnswerIsSavedAndConsentSwitchesSaveTheirKeys() {
        String answerKey = activity.getString(R.string.answer_cookies_advice_key_name);
        // The consent popup is up at startup and not yet answered, so the key reads false. Its
        // positive button then saves true.
        assertFalse(prefs.getBoolean(answerKey, false));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean(answerKey, false));

        // Opens the consent screen through the same UI action path other parts of the app use.
        com.melvarex.actions.UIActionManager.performUIAction(activity, new com.melvarex.actions.UIAction(com.melvarex.actions.UIAction.UIActionType.OPEN_CONSENT_VIEW));
        shadowOf(Looper.getMainLooper()).idle();
        View screen = ((FullscreenFragment) activity.getSupportFragmentManager().findFragmentByTag("consent_fragment")).requireDialog().getWindow().getDecorView();
        // Laid out on a phone's width, the last description stands within the view's height.
        View consent = screen.findViewById(R.id.consent_view);
        // Exactly 1080 px wide with an unspecified height lets the view take its full content
        // height. The last description's bottom must fit within it, meaning no text is cut off.
        consent.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        consent.layout(0, 0, consent.getMeasuredWidth(), consent.getMeasuredHeight());
        assertTrue(screen.findViewById(R.id.reporting_description_text_view).getBottom() <= consent.getHeight());
        screen.findViewById(R.id.analytics_switch).performClick();
        screen.findViewById(R.id.reporting_switch).performClick();
        // Both keys are read with a default of true, so one click on each switch must turn
        // analytics and reporting off. Tracking was not touched and stays true. Turning reporting
        // off also clears the static ERROR_REPORTING_ACTIVATED flag.
        assertFalse(prefs.getBoolean(activity.getString(R.string.authorise_analytics_key_name), true));
        assertFalse(prefs.getBoolean(activity.getString(R.string.authorise_reporting_key_name), true));
        assertTrue(prefs.getBoolean(activity.getString(R.string.authorise_tracking_key_name), true));
        assertFalse(AppParameters.ERROR_REPORTING_ACTIVATED);
    }

    @Test
    public void feedbackRatingLeadsToStorePageMessageFormOrToast() {
        // Set before the popup exists, so the positive path has a store page to open.
        AppParameters.APP_STORE_PAGE_URL = "https://store.example/app";
        UserFeedbackParentView popup = showFeedbackPopup();
        // The popup is white: its buttons' text is not.
        for (int id : new int[]{R.id.validate_button, R.id.send_button, R.id.cancel_button})
            assertNotEquals(Color.WHITE, ((TextView) popup.findViewById(id)).getCurrentTextColor());
        // Zero stars is refused with a toast, and the displayed child stays at index 1.
        rate(popup, 0);
        assertEquals(activity.getString(R.string.you_need_to_assign_rating), ShadowToast.getTextOfLatestToast());
        assertEquals(1, popup.getDisplayedChildIndex());

        // Two stars move the popup to child 2, the message form. Sending from it shows the
        // negative-feedback toast.
        rate(popup, 2);
        assertEquals(2, popup.getDisplayedChildIndex());
        ((EditText) popup.getUserMessagePopupView().findViewById(R.id.message_edit_text)).setText("Trop de pubs");
        popup.getUserMessagePopupView().findViewById(R.id.send_button).performClick();
        assertEquals(activity.getString(R.string.user_negative_feedback), ShadowToast.getTextOfLatestToast());

        // A fresh popup starts again from the rating step. Four stars move it to child 0, the
        // positive view, whose send button opens the store page as an ACTION_VIEW intent.
        popup = showFeedbackPopup();
        rate(popup, 4);
        assertEquals(0, popup.getDisplayedChildIndex());
        popup.getPositiveFeedbackView().findViewById(R.id.send_button).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/app", store.getDataString());
    }

    /**
     * Shows the popup through the activity's fragment manager and idles so its view exists. That
     * view is the UserFeedbackParentView that switches between the rating, message and positive
     * children.
     */
    private UserFeedbackParentView showFeedbackPopup() {
        UserFeedbackPopup popup = new UserFeedbackPopup();
        popup.show(activity.getSupportFragmentManager(), "feedback");
        shadowOf(Looper.getMainLooper()).idle();
        return (UserFeedbackParentView) popup.requireView();
    }

    private static void rate(UserFeedbackParentView popup, int stars) {
        ((RatingBar) popup.findViewById(R.id.rating_bar)).setRating(stars);
        // The rating is set first because the validate click reads the bar's current value.
        popup.findViewById(R.id.validate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowText(RecyclerView list, int position, int id) {
        // Returns the text of one view inside an already bound row. The holder is null for rows
        // not laid out.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static void tap(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The row's centre in the list's coordinates, since getLeft and getTop are relative to the
        // parent.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN, then an UP 50 ms later at the same point, reaches the list the way a finger tap
        // would, so the list's own touch handling decides the click.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

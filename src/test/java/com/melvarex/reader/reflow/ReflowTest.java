/*
 * Robolectric tests of ReflowActivity over a small issue folder that setUp writes under the app's
 * files directory. Each test opens the activity through start() with a reading direction and a
 * 0-based page. The helpers then find an article's page among the fragment manager's fragments and
 * read the HTML its WebView was given through the WebView shadow. Tests that replace controller
 * and activity leave the new ones in the fields, so tearDown always destroys the instance that is
 * live at the end.
 */
package com.melvarex.reader.reflow;

import static com.melvarex.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.petrolette.R;
import com.melvarex.utils.GenericFileUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * The article mode (J11) over an issue's reflow files: a1 (pages 1-2, plain HTML), a2 (pages 3
 * and 5, encrypted HTML), a3 (page 6).
 */
@RunWith(RobolectricTestRunner.class)
public class ReflowTest {

    /**
     * Robolectric's application context; its files directory holds the issue folder and its
     * notification service is read back by notification().
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private File issueDir;
    /**
     * Set by start() and replaced when the zoom test recreates the activity; tearDown relies on it
     * being non-null, so every test must call start().
     */
    private ActivityController<ReflowActivity> controller;
    private ReflowActivity activity;

    @Before
    public void setUp() throws Exception {
        // The folder name 9001 matches the contentId extra that start() sends, and its path is
        // passed as ISSUE_ROOT_DIR.
        issueDir = new File(context.getFilesDir(), "issues/9001");
        File htmlDir = new File(issueDir, "reflow/html");
        // Creating reflow/html also creates issueDir and reflow, so every later write() finds its
        // parent folder.
        htmlDir.mkdirs();
        // a2 lists its pages out of order, as 5 then 3, and a3 has no subtitle or images, so both
        // cases go through the activity.
        write(new File(issueDir, "reflow/reflow.json"), "[{\"id\":\"a1\",\"title\":\"Édito\",\"subtitle\":\"La saison\",\"pages\":[1,2]},"
                + "{\"id\":\"a2\",\"title\":\"Essai\",\"pages\":[5,3],\"images\":[\"img/a2.png\"]},{\"id\":\"a3\",\"title\":\"Agenda\",\"pages\":[6]}]");
        write(new File(htmlDir, "a1.html"), "<p>Bonjour à tous. La saison reprend.</p><img src=\"../img/a1.png\"/>");
        // a2 is first encrypted to a scratch file with GenericFileUtils, then stored as the Base64
        // text of those bytes under the _encrypt name. The first test expects the plain paragraph
        // back in a2's WebView.
        File encrypted = new File(issueDir, "a2.bin");
        GenericFileUtils.writeEncryptedBytesToFile(encrypted, "<p>Le scooter électrique.</p>".getBytes(StandardCharsets.UTF_8));
        write(new File(htmlDir, "a2_encrypt.html"), Base64.getEncoder().encodeToString(Files.readAllBytes(encrypted.toPath())));
        write(new File(htmlDir, "a3.html"), "<p>Agenda</p>");
    }

    @After
    public void tearDown() {
        // Destroyed so its article pages leave the shared EventBus.
        controller.pause().stop().destroy();
    }

    @Test
    public void listsArticlesShowsTheirHtmlZoomsAndReturnsLastSelectedPage() throws Exception {
        // CURRENT_PAGE is a 0-based page index, so 3 here stands for page 4.
        ViewPager pager = start("LEFT_TO_RIGHT", 3);
        // Opening page index 3 is page 4, nearest to a2.
        assertEquals(3, pager.getAdapter().getCount());
        // In left-to-right order the items are a1, a2, a3, so item 1 is a2.
        assertEquals(1, pager.getCurrentItem());

        activity.findViewById(R.id.list_button).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.list_container).isShown());
        // One list row per entry of reflow.json.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        assertTrue(html("a2").contains("<p>Le scooter électrique.</p>"));
        assertTrue(html("a1").contains("<img src=\"file://" + issueDir.getPath() + "/reflow/img/a1.png\"/>"));

        // Each click is expected to add 20 to the text zoom: 100, then 120, then 140. a1 is
        // checked as well as a2 because the pager keeps the neighbour of the current page built.
        activity.findViewById(R.id.zoom_in_button).performClick();
        activity.findViewById(R.id.zoom_in_button).performClick();
        idle();
        assertEquals(140, webView("a2").getSettings().getTextZoom());
        assertEquals(140, webView("a1").getSettings().getTextZoom());

        pager.setCurrentItem(2);
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Item 2 is a3, whose only page is 6; the result gives it as a 0-based index, 6 - 1 = 5.
        assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra("LAST_SELECTED_PAGE", -1));
    }

    @Test
    public void rightToLeftReversesTheArticleOrder() throws Exception {
        ViewPager pager = start("RIGHT_TO_LEFT", 0);
        // The order is reversed to a3, a2, a1, so a1's page 0 falls on item 2.
        assertEquals(2, pager.getCurrentItem());
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // getItem builds a fresh fragment, whose articleData argument holds the article's JSON.
        assertTrue(adapter.getItem(0).requireArguments().getString("articleData").contains("\"a3\""));

        // The left arrow moves on in reading order, to the page on the left.
        activity.findViewById(R.id.left_arrow_image_view).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        activity.findViewById(R.id.left_arrow_image_view).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());
        activity.findViewById(R.id.right_arrow_image_view).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        activity.finish();
        // Item 1 is a2. The expected 2 is its page 3 as a 0-based index, the lower of its two
        // pages, not the first one listed (5).
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("LAST_SELECTED_PAGE", -1));
    }

    @Test
    public void zoomReachesPagesRebuiltOrRestoredAfterIt() throws Exception {
        ViewPager pager = start("LEFT_TO_RIGHT", 0);
        // Waits until a1 has its HTML before moving away from it.
        html("a1");
        // Leaving a1 two pages behind lets the pager drop it; it is rebuilt on the way back.
        pager.setCurrentItem(2, false);
        idle();
        // Zooming while a1 is not built; the check below expects the rebuilt a1 to start at 120,
        // one step from 100.
        activity.findViewById(R.id.zoom_in_button).performClick();
        pager.setCurrentItem(0, false);
        idle();
        html("a1");
        assertEquals(120, webView("a1").getSettings().getTextZoom());

        // A zoom that comes while the restored pages have no view yet is kept for their view.
        Bundle state = new Bundle();
        // The saved Bundle carries the pager's fragments into the new instance. create(state)
        // alone leaves the restored fragments without views when the event is posted.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(ReflowActivity.class, controller.getIntent()).create(state);
        activity = controller.get();
        // Posted straight to the default EventBus; a factor of 1.4 is expected to show as a text
        // zoom of 140.
        EventBus.getDefault().post(new ZoomChangedEvent(1.4f));
        controller.start().postCreate(state).resume().visible();
        html("a1");
        assertEquals(140, webView("a1").getSettings().getTextZoom());
        // EventBus logs this message when a subscriber throws while handling an event.
        assertTrue(ShadowLog.getLogsForTag("EventBus").stream().noneMatch(log -> log.msg.startsWith("Could not dispatch event")));
    }

    @Test
    public void readAloudSpeaksTheArticleAndPausesFromItsNotification() throws Exception {
        start("LEFT_TO_RIGHT", 0);
        html("a1");
        // The read button sits inside a1's own article view, not in the activity's toolbar.
        articleView("a1").findViewById(R.id.read_text_image_view).performClick();
        TextToSpeech textToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech shadowTts = shadowOf(textToSpeech);
        // The TTS shadow stores the init listener without calling it, so the test reports a ready
        // engine by hand.
        shadowTts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // a1's paragraph is expected as two utterances, one per sentence.
        assertEquals("Bonjour à tous.", shadowTts.getSpokenTextList().get(0));
        assertEquals("La saison reprend.", shadowTts.getSpokenTextList().get(1));
        assertEquals(context.getString(R.string.pause), notification().actions[0].title.toString());

        // The saved Intent of the notification action's PendingIntent is handed to the activity as
        // a new intent, as if the action had been tapped. Pause stops speech but keeps the engine,
        // and the same action then reads play.
        controller.newIntent(shadowOf(notification().actions[0].actionIntent).getSavedIntent());
        assertTrue(shadowTts.isStopped());
        assertEquals(context.getString(R.string.play), notification().actions[0].title.toString());
        assertFalse(shadowTts.isShutdown());

        // Close, from the notification too, releases the engine and removes the notification.
        controller.newIntent(shadowOf(notification().actions[1].actionIntent).getSavedIntent());
        assertTrue(shadowTts.isShutdown());
        assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    //region helpers
    private ViewPager start(String readingDirection, int currentPage) throws Exception {
        // The extra names and values are the ones ReflowActivity is opened with here; CURRENT_PAGE
        // is 0-based.
        Intent intent = new Intent(context, ReflowActivity.class)
                .putExtra("contentId", "9001")
                .putExtra("ISSUE_ROOT_DIR", issueDir.getPath())
                .putExtra("READING_DIRECTION", readingDirection)
                .putExtra("CURRENT_PAGE", currentPage);
        controller = Robolectric.buildActivity(ReflowActivity.class, intent).setup();
        activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The adapter may be set later than setup(), so start() returns only once the pager has
        // one.
        waitFor(() -> pager.getAdapter() != null);
        return pager;
    }

    /** The view of this article's page, once the pager has built it. */
    private ReflowArticleView articleView(String articleId) throws Exception {
        // A one-element array lets the lambda hand the found view out of waitFor.
        View[] view = new View[1];
        waitFor(() -> {
            // Fragments are matched on the "id":"..." substring of their articleData JSON, which
            // assumes no space after the colon. A fragment without a view yet is skipped until the
            // next poll.
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
                if (fragment instanceof ReflowArticleFragment && fragment.getView() != null
                        && fragment.requireArguments().getString("articleData").contains("\"id\":\"" + articleId + "\""))
                    return (view[0] = fragment.getView()) != null;
            return false;
        });
        return (ReflowArticleView) view[0];
    }

    private WebView webView(String articleId) throws Exception {
        return articleView(articleId).findViewById(R.id.web_view);
    }

    private String html(String articleId) throws Exception {
        WebView webView = webView(articleId);
        // Only content loaded through loadDataWithBaseURL is seen here; until the page has loaded
        // its HTML, the wait goes on.
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Takes the first posted notification; with none posted, get(0) throws
     * IndexOutOfBoundsException.
     */
    private Notification notification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notificationManager).getAllNotifications().get(0);
    }

    private static void write(File file, String text) throws Exception {
        // Replaces any existing file, and the parent folder must already exist.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    //endregion
}

/*
 * Tests the startup data chain that MainActivity triggers, run against the local BackendServer.
 * setUp starts the backend and binds the TestHost service, and tearDown stops the backend. The
 * first test checks that one launch fills GenericMagDataHolder (overview order, rubric, category,
 * issue names and the rubric ids sent to fetchContentContainers), then writes an encrypted issue
 * list and cached app data. The second fills that cache with a direct DataWebServicesHelper run,
 * empties the holder and stops the backend, so a new launch can only complete from the cache. The
 * third launches offline, finds the retry dialog and clicks it after the backend is back.
 */
package com.melvarex.helpers;

import static com.melvarex.TestHost.waitFor;
import static com.melvarex.TestHost.hostBoundService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.stubs.backend.BackendServer;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.WebserviceProxy;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The startup data sync (J2): WorkerFragment runs DataWebServicesHelper's chain against the backend
 * stand-in, keeps cached copies, starts from them next time, and offers a retry when the first
 * launch is offline.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupDataSyncTest {

    /**
     * A proxy built with this URL reads the app data cache that startup wrote, which is how the
     * first test checks it.
     */
    private static final String APP_DATA_URL = "https://api.example/api56/fetchApplicationData";

    // Held here: the web service proxies keep their callback only weakly.
    private DataWebServicesHelper earlierRun;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        hostBoundService();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    @Test
    public void firstStartFillsHolderFromBackendAndSavesCachedCopies() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        // Waits for both conditions, since the holder can report startup completed before all four
        // issues are loaded.
        waitFor(() -> holder.isAppStartupCompleted() && holder.getLoadedIssuesList().size() == 4);

        // Overview in the server's order, rubric filled from the container call, issues by id.
        OverviewEntry first = holder.getOverviewEntries().get(0);
        assertEquals(OverviewEntry.EntryType.A_LA_UNE, first.entryType);
        assertEquals("1003", ((ALaUneEntry) first).contentId);
        assertEquals(OverviewEntry.EntryType.RUBRIC_PREVIEW, holder.getOverviewEntries().get(1).entryType);
        IssueRubric rubric = holder.getRubricById("r1");
        assertEquals("Le magazine", rubric.getRubricName());
        assertEquals(Arrays.asList("1003", "1002", "1001"), rubric.getContentIds());
        assertEquals("Hors-séries", holder.getCategoryById("c1").getCategoryName());
        assertEquals("N° 102 – Été", holder.getIssueByContentId("1002").issueName);
        // The rubric ids named by the app data reach fetchContentContainers as a JSON array string
        // in the "rubricIds" parameter.
        assertEquals("[\"r1\"]", BackendServer.callsTo("fetchContentContainers").get(0).get("rubricIds"));

        // A filled holder does not mean the encrypted issue file is on disk yet, so it gets its
        // own wait.
        waitFor(() -> storedIssueCount() == 4);
        assertTrue(new WebserviceProxy.WebserviceProxyBuilder(holder, APP_DATA_URL).build().getCachedData().has("params"));
    }

    @Test
    public void nextStartShowsCachedDataBeforeTheNetworkAnswers() throws Exception {
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        // An earlier run (the chain without WorkerFragment, so startup stays not completed).
        earlierRun = new DataWebServicesHelper(holder);
        earlierRun.launchDataWebServicesChainCall(false);
        waitFor(() -> storedIssueCount() == 4);
        // Empties every holder list, so whatever the next launch shows must come from the saved
        // copies.
        holder.clearOverviewEntries();
        holder.clearIssueRubrics();
        holder.clearIssueCategories();
        holder.clearLoadedIssuesList();
        // With the backend down, the launch below has no network source at all.
        BackendServer.stop();

        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(holder::isAppStartupCompleted);

        assertEquals("1003", ((ALaUneEntry) holder.getOverviewEntries().get(0)).contentId);
        // Three issues, matching the three content ids rubric r1 had in the backend's data.
        assertEquals(3, holder.getRubricById("r1").getIssueCount());
        assertEquals(4, holder.getLoadedIssuesList().size());
    }

    @Test
    public void offlineFirstLaunchOffersRetryThatLoadsTheData() throws Exception {
        BackendServer.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no backend and no cache, the first launch shows the retry dialog under this tag
        // instead of data.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("persistent_dialog_tag") != null);
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        assertTrue(holder.getOverviewEntries().isEmpty());

        // Started before the click so that the retried chain reaches it.
        BackendServer.start();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("persistent_dialog_tag");
        assertNotNull(dialog.getDialog());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> holder.isAppStartupCompleted() && holder.getLoadedIssuesList().size() == 4);
    }

    /**
     * Reads the saved issue list and returns its length. Any exception (missing file, null or
     * unparsable text) counts as 0, so callers of waitFor keep polling instead of failing.
     */
    private static int storedIssueCount() {
        String stored = GenericFileUtils.readEncryptedFileFromInternalStorage(GenericMagDataHolder.getSharedInstance(), DataWebServicesHelper.LOADED_ISSUES_LIST_FILE_NAME);
        try {
            return new JSONArray(stored).length();
        } catch (Exception e) {
            return 0;
        }
    }

}

/*
 * Tests the native search screen and the web search tab against a catalogue served by
 * BackendServer. setUp adds eleven extra issues matching "moto" and a web search entry to the
 * catalogue, serves it, starts the main activity and waits until startup completes with four
 * loaded issues. Each test then opens SearchActivity, types a phrase and fires the IME search
 * action. Requests are checked through BackendServer.callsTo, which lists the recorded parameters
 * of each call to a named backend method. Results are read from the recycler grid, the options
 * dialog and the intents the activities start.
 */
package com.melvarex.controllers;

import static com.melvarex.TestHost.waitFor;
import static com.melvarex.TestHost.hostBoundService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.TestHost;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.petrolette.R;
import com.melvarex.stubs.backend.BackendServer;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The native search screen (J15) against the backend stand-in, and the web search tab (J16).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Set up once per test and used by the web search tab test.
     */
    private MainActivity mainActivity;
    /**
     * Rebuilt by openSearch in each test that uses the native search screen.
     */
    private SearchActivity searchActivity;

    @Before
    public void setUp() throws Exception {
        // The stand-in's catalogue plus eleven issues the app has not loaded, all about "moto", so
        // that a search spans two pages of ten; and a web search page.
        JSONObject catalogue = TestHost.catalogue();
        JSONObject issues = catalogue.getJSONObject("issues");
        for (int index = 0; index < 11; index++) {
            // Each extra issue is a copy of 1001 made by re-parsing its JSON, so editing it leaves
            // 1001 unchanged. The ids run 3000 to 3010, that is 3000 plus index for index 0 to 10.
            JSONObject issue = new JSONObject(issues.getJSONObject("1001").toString());
            // Both pages of every extra issue contain moto, so each of these issues matches on two
            // pages.
            issue.put("issueName", "Extra " + index).put("pages", new JSONArray().put("Essai moto").put("Balade moto"));
            issues.put(String.valueOf(3000 + index), issue);
        }
        // The web search entry points at the search page and has protectionAlgorithm NONE.
        catalogue.getJSONObject("display").put("rvfSearch",
                new JSONObject().put("url", "https://api.example/pages/search.html").put("protectionAlgorithm", "NONE"));
        // The catalogue is served before the server starts, so the first request already sees the
        // extra issues.
        TestHost.serve(catalogue);
        BackendServer.start();

        hostBoundService();
        mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        // The app loads four issues itself. The eleven extras are unknown to it, so search has to
        // fetch them.
        waitFor(() -> holder.isAppStartupCompleted() && holder.getLoadedIssuesList().size() == 4);
    }

    @After
    public void tearDown() {
        BackendServer.stop();
        // Clears the backend.data system property so it does not carry into other tests.
        System.clearProperty("backend.data");
    }

    @Test
    public void keywordSearchShowsIssuesWithMatchCountsAndLoadsTheNextPage() throws Exception {
        openSearch();
        searchFor("moto");
        RecyclerView grid = searchActivity.findViewById(R.id.recycler_view);
        // Header row + the ten covers of the first page, once the unknown issues are fetched.
        waitFor(() -> grid.getAdapter().getItemCount() >= 11);
        // The first cover is an issue the app had not loaded, so the screen must have requested it
        // with fetchContents. The contentIds parameter holds a JSON list, so the id is matched
        // with its quotes.
        assertTrue(BackendServer.callsTo("fetchContents").stream().anyMatch(call -> call.get("contentIds").contains("\"3000\"")));
        // The grid gets an explicit layout at a fixed size before its children are read.
        layOut(grid);
        // Thirteen results make one header plus ten covers on the first page and three on the
        // second, which is why the count reaches 14 after scrolling.
        assertEquals("13 résultats pour moto", ((TextView) grid.getChildAt(0)).getText().toString());
        assertEquals("Extra 0", ((TextView) grid.getChildAt(1).findViewById(R.id.title_text_view)).getText().toString());
        // Two pages, because both pages of the extra issue contain the keyword.
        assertEquals("2 pages", ((TextView) grid.getChildAt(1).findViewById(R.id.foot_text_view)).getText().toString());

        // A tap on a cover lists its matching pages; a page opens the issue at that page (0-based),
        // with the keywords to highlight on the matching pages.
        tap(grid, grid.getChildAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment details = (DialogFragment) searchActivity.getSupportFragmentManager().findFragmentByTag("search_detail_fragment");
        ListView pages = details.requireDialog().findViewById(R.id.pages_list_view);
        assertEquals("Page 2", pages.getAdapter().getItem(1));
        // Position 1 is Page 2. The issue opens at START_PAGE 1 because pages are 0-based, and
        // PAGED_SEARCH_LOOKUP_PAGES lists both matching pages, 0 and 1.
        pages.performItemClick(null, 1, 1);
        Intent issueIntent = shadowOf(searchActivity).getNextStartedActivity();
        assertEquals("3000", issueIntent.getStringExtra("contentId"));
        JSONObject readerParams = new JSONObject(issueIntent.getStringExtra("action_json"));
        assertEquals(1, readerParams.getInt("START_PAGE"));
        assertEquals("[\"moto\"]", readerParams.getJSONArray("PAGED_SEARCH_KEYWORDS").toString());
        assertEquals("[0,1]", readerParams.getJSONArray("PAGED_SEARCH_LOOKUP_PAGES").toString());

        // Scrolling far past the end loads the next page. The second request must use offset 10,
        // the same keywords and a searchId.
        grid.scrollBy(0, 100000);
        waitFor(() -> grid.getAdapter().getItemCount() == 14);
        List<Map<String, String>> calls = BackendServer.callsTo("fetchSearchContents");
        assertEquals("10", calls.get(1).get("offset"));
        assertEquals(calls.get(0).get("keywords"), calls.get(1).get("keywords"));
        assertTrue(calls.get(1).containsKey("searchId"));
        layOut(grid);
        // Scrolls again to the last cover at position 13, whose foot reads 1 page. No third
        // request may follow, since all 13 results are loaded.
        grid.scrollBy(0, 100000);
        TextView lastCoverFoot = grid.getLayoutManager().findViewByPosition(13).findViewById(R.id.foot_text_view);
        assertEquals("1 page", lastCoverFoot.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, BackendServer.callsTo("fetchSearchContents").size());
    }

    @Test
    public void searchOptionsChangeTheRequest() throws Exception {
        openSearch();
        searchFor("road trip");
        // The whole phrase is sent as one keyword in a JSON list, with the defaults AND and
        // pertinence.
        waitFor(() -> BackendServer.callsTo("fetchSearchContents").size() == 1);
        assertEquals("[\"road trip\"]", BackendServer.callsTo("fetchSearchContents").get(0).get("keywords"));
        assertEquals("AND", BackendServer.callsTo("fetchSearchContents").get(0).get("searchMode"));
        assertEquals("pertinence", BackendServer.callsTo("fetchSearchContents").get(0).get("sortBy"));

        // Changing options re-runs the current search from offset 0 with EQUAL mode and date sort.
        chooseOptions(R.id.search_mode_exact_button, R.id.sort_date_button);
        waitFor(() -> BackendServer.callsTo("fetchSearchContents").size() == 2);
        Map<String, String> call = BackendServer.callsTo("fetchSearchContents").get(1);
        assertEquals("EQUAL", call.get("searchMode"));
        assertEquals("date", call.get("sortBy"));
        assertEquals("0", call.get("offset"));

        // The popup opens on the options in force.
        searchActivity.findViewById(R.id.search_options_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = optionsDialog();
        assertEquals(R.id.search_mode_exact_button, ((RadioGroup) dialog.findViewById(R.id.search_mode_radio_group)).getCheckedRadioButtonId());
        assertEquals(R.id.sort_date_button, ((RadioGroup) dialog.findViewById(R.id.sort_radio_group)).getCheckedRadioButtonId());
    }

    @Test
    public void emptyKeywordDoesNotSearchAndNoResultShowsTheMessage() throws Exception {
        openSearch();
        // A blank phrase, even after changing options, must make no request.
        searchFor("   ");
        chooseOptions(R.id.search_mode_or_button, R.id.sort_date_button);
        shadowOf(Looper.getMainLooper()).idle();
        // Gives any request started in the background time to reach the server before the count is
        // checked.
        Thread.sleep(300);
        assertEquals(0, BackendServer.callsTo("fetchSearchContents").size());

        TextView message = searchActivity.findViewById(R.id.search_message_text_view);
        // A search with no match shows the no-result message and hides both the list and the
        // progress bar.
        searchFor("parapente");
        waitFor(() -> message.getText().toString().equals(searchActivity.getString(R.string.no_result_found)));
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.GONE, searchActivity.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(View.GONE, searchActivity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void webSearchTabLoadsTheSearchPage() {
        // The tab's URL comes from the rvfSearch display entry added in setUp.
        MCSearchParentFragment tab = MCSearchParentFragment.newInstance(mainActivity.getString(R.string.rvf_search));
        mainActivity.getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, tab).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = tab.requireView().findViewById(R.id.web_view);
        assertEquals("https://api.example/pages/search.html", shadowOf(webView).getLastLoadedUrl());
    }

    //region Helpers
    private void openSearch() {
        // A fresh SearchActivity for each test that uses it.
        searchActivity = Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    private void searchFor(String phrase) {
        EditText searchField = searchActivity.findViewById(R.id.search_edit_text);
        searchField.setText(phrase);
        // Fires the search as the keyboard's search key would.
        searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void chooseOptions(int modeButtonId, int sortButtonId) {
        searchActivity.findViewById(R.id.search_options_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Checks one button in each radio group, then confirms with the positive button so the new
        // options take effect.
        Dialog dialog = optionsDialog();
        ((RadioGroup) dialog.findViewById(R.id.search_mode_radio_group)).check(modeButtonId);
        ((RadioGroup) dialog.findViewById(R.id.sort_radio_group)).check(sortButtonId);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog optionsDialog() {
        // The options popup is a DialogFragment found by the tag search_options_fragment.
        return ((DialogFragment) searchActivity.getSupportFragmentManager().findFragmentByTag("search_options_fragment")).requireDialog();
    }

    private static void tap(View parent, View child) {
        // 5 px inside the child's top-left corner, in the parent's coordinates, since getX and
        // getY are relative to it.
        float x = child.getX() + 5, y = child.getY() + 5;
        // Event times 0 and 10 ms. Only the gap between the down and up events matters for a tap.
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void layOut(View view) {
        // A fixed 1080 by 900 px area, so the grid lays out a known set of children before they
        // are read.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 900);
    }

    //endregion
}

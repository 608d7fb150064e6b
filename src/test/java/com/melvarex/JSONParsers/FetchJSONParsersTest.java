/*
 * Drives the three JSON parsers against inline fixtures and checks what they leave in the shared
 * GenericMagDataHolder and in AppParameters' static fields. setUp parses the application data
 * before every test, so each test starts from a holder filled with overview entries,
 * subscriptions, feeds and the "more" section. The container tests then add rubrics and
 * categories, and the content tests feed issue lists through parseIssuesList. The holder is a
 * singleton and AppParameters is static, so a later parse sees what an earlier one wrote. The
 * replace-not-append and interrupted-parse checks depend on this.
 */
package com.melvarex.JSONParsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvarex.actions.UIAction;
import com.melvarex.model.AppParameters;
import com.melvarex.model.HighlightEntry;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.petrolette.GenericMagDataHolder;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The three parsers filling GenericMagDataHolder from server JSON shaped as BACKEND.md says:
 * fetchApplicationData, then fetchContentContainers, then fetchContents / checkContentUpdates.
 */
@RunWith(RobolectricTestRunner.class)
public class FetchJSONParsersTest {

    /**
     * Lists eight keys in overviewEntriesOrder, and the test expects exactly eight entries. 'r1'
     * and 'c1' have no object under 'overview' but come out as rubric and category previews.
     * 'unknown' has an unrecognised type and is not in the order list. The second subscription's
     * periodicity 'x9' is the one expected to be dropped.
     */
    private static final String APP_DATA = "{'params':{'fetchContentsWS':'https://api.example/api56/fetchContents',"
            + "'isFreeApp':1,'searchMode':'WEB','previewMode':0,'defaultPreviewDurationInSeconds':90,"
            + "'overviewEntriesOrder':['une','r1','c1','shortcuts','hl','info','links','news']},"
            + "'display':{'rubricIds':['r1'],'categoryIds':['c1'],"
            + "'subscriptions':[{'productId':'sub_m1','periodicity':'m1','rubrics':['r1']},"
            + "{'productId':'sub_x','periodicity':'x9','rubrics':['r1']}],"
            + "'overview':{'une':{'type':'aLaUne','title':'Cover story','contentId':'1001'},"
            + "'shortcuts':{'type':'rubricShortcuts','links':['r1','c1']},"
            + "'hl':{'type':'highlight','title':'News','action':'mozzo://OPEN_RUBRIC_VIEW?containerId=r1'},"
            + "'info':{'type':'presentation','description':'Hello','action':'mozzo://OPEN_CREDITS_VIEW'},"
            + "'links':{'type':'webLinks','links':[{'name':'Site','action':'mozzo://OPEN_WEB_PAGE_EXTERNALLY?action_url=https%3A%2F%2Fapi.example%2F'}]},"
            + "'unknown':{'type':'somethingElse'},"
            + "'news':{'type':'rss','title':'News','xmlFiles':['https://api.example/rss/news.xml']}},"
            + "'rss':[{'title':'News','xmlFiles':['https://api.example/rss/news.xml']}],"
            + "'more':[{'categoryName':'Help','entries':[{'title':'About','action':'mozzo://OPEN_CREDITS_VIEW'}]}]}}";

    /**
     * Holds both 'rubrics' and 'categories' in one object, so the same JSON goes to both parse
     * methods. r1 lists three ids but asks for a display range of 5, which exercises the cap. Its
     * '#C00000' has no alpha byte.
     */
    private static final String CONTAINERS = "{'rubrics':{'r1':{'title':'Magazine','contentIds':['1001','1002','1003'],"
            + "'issueDisplayRange':5,'color':'#C00000','offeredIssues':['1003']}},"
            + "'categories':{'c1':{'title':'Specials','contentIds':['2001'],'issueCount':1,'issueDisplayRange':1}}}";

    /**
     * Refers to the shared instance that the parsers write into, so assertions read their results
     * through it.
     */
    private GenericMagDataHolder holder;

    @Before
    public void setUp() throws JSONException {
        // Fetched again before each test, although the instance is the same one every time.
        holder = GenericMagDataHolder.getSharedInstance();
        // Every test begins from this parsed application data, whatever an earlier test left
        // behind.
        FetchDataJSONParser.parseJson(json(APP_DATA));
    }

    @Test
    public void applicationDataFillsOverviewInServerOrder() throws JSONException {
        // Each entry becomes "type:identifier", so order and identity are checked in one list
        // comparison.
        List<String> entries = new ArrayList<>();
        for (OverviewEntry entry : holder.getOverviewEntries()) {
            entries.add(entry.entryType + ":" + entry.identifier);
        }
        // An entry with no key of its own gets its type plus its index in overviewEntriesOrder. So
        // aLaUne at index 0 becomes aLaUne_0, rubricShortcuts at 3 becomes rubricShortcuts_3, and
        // presentation at 5 becomes presentation_5. 'hl' keeps its key, and the RSS entry is named
        // by its feed URL.
        assertEquals(Arrays.asList("A_LA_UNE:aLaUne_0", "RUBRIC_PREVIEW:r1", "CATEGORY_PREVIEW:c1",
                "RUBRIC_SHORTCUT:rubricShortcuts_3", "HIGHLIGHT:hl", "INFO:presentation_5",
                "WEB_LINKS:webLinks_6", "RSS_FEED:https://api.example/rss/news.xml"), entries);

        // The cast holds because a 'highlight' entry comes back as a HighlightEntry.
        HighlightEntry highlight = (HighlightEntry) holder.getOverviewEntryById("hl");
        // The action string is split into its type, OPEN_RUBRIC_VIEW, and its query parameter
        // containerId=r1.
        assertEquals(UIAction.UIActionType.OPEN_RUBRIC_VIEW, highlight.action.getActionType());
        assertEquals("r1", highlight.action.getParameterValue("containerId"));
        // Index 3 is where 'shortcuts' sits in the order list, and the shortcut keys keep the
        // order of its 'links' array.
        assertEquals(Arrays.asList("r1", "c1"),
                new ArrayList<>(((RubricShortcutEntry) holder.getOverviewEntries().get(3)).getAllShortcuts().keySet()));
        // The params block is copied into static fields, and isFreeApp 1 reads as true.
        assertEquals("https://api.example/api56/fetchContents", AppParameters.FETCH_CONTENT_URL);
        assertTrue(AppParameters.IS_APPLICATION_FREE);
        // The offer with an unknown periodicity code is dropped.
        assertEquals(1, holder.getStoreSubscriptions().size());
        // The remaining subscription carries only the 'm1' offer.
        assertEquals(1, holder.getStoreSubscriptions().get(0).getStoreSubscriptionOfferList().size());
        assertTrue(holder.getStoreSubscriptions().get(0).subscriptionIncludesRubric("r1"));
        // The same XML URL appears in the overview 'news' entry and in the 'rss' array, yet the
        // feed holds it once.
        assertEquals(1, holder.getRssFeedByURL("https://api.example/rss/news.xml").getFeedUrls().size());
        // 'more' has one category, 'Help'.
        assertEquals(1, holder.getPlusSectionCategoryList().size());

        // A second parse of the same data replaces rather than appends.
        FetchDataJSONParser.parseJson(json(APP_DATA));
        // Eight entries, not sixteen, and still a single rubric after parsing twice.
        assertEquals(8, holder.getOverviewEntries().size());
        assertEquals(1, holder.getIssueRubrics().size());
    }

    @Test
    public void containersFillRubricsAndCategories() throws JSONException {
        // Rubrics are parsed first, then categories, each from its own key of the same object.
        FetchContentIdsJSONParser.parseRubricsJson(json(CONTAINERS));
        FetchContentIdsJSONParser.parseCategoriesJson(json(CONTAINERS));

        IssueRubric rubric = holder.getRubricById("r1");
        assertEquals("Magazine", rubric.getRubricName());
        assertEquals(Arrays.asList("1001", "1002", "1003"), rubric.getContentIds());
        // r1 gives no issueCount, and the count comes out as the three listed ids.
        assertEquals(3, rubric.getIssueCount());
        // A display range above the id count is capped, so it can end a subList of the ids.
        assertEquals(3, rubric.getOverviewIssueDisplayRange());
        // The six-digit colour gains full alpha, so #C00000 becomes 0xFFC00000.
        assertEquals(0xFFC00000, rubric.getColor());
        // Without a background colour the value is -1, which as an int is 0xFFFFFFFF.
        assertEquals(-1, rubric.getBackgroundColor());
        // Only ids in offeredIssues count as offered, so 1003 is and 1001 is not.
        assertTrue(holder.isContentIdOffered("1003"));
        assertFalse(holder.isContentIdOffered("1001"));

        IssueCategory category = holder.getCategoryById("c1");
        assertEquals("Specials", category.getCategoryName());
        // The lookup goes backwards, from content id 2001 to the category listing it.
        assertEquals(category, holder.getCategoryForContentId("2001"));
        assertEquals(IssueCategory.Type.CATEGORY, category.getSiblingType());
    }

    @Test
    public void contentsStoreIssuesKeepTheNewestAndDropUnavailable() throws JSONException {
        // The third element has no contentId and is skipped, which leaves two stored issues. True
        // is returned because new issues arrived.
        assertTrue(FetchContentJSONParser.parseIssuesList(json("{'r1':["
                + issue("1001", 100, "No 1") + "," + issue("1002", 100, "No 2") + ","
                + "{'issueName':'no content id'}]}")));
        assertEquals(2, holder.getLoadedIssuesList().size());
        // publicationTimestamp is in seconds. 1705276800 is 1704067200 (2024-01-01 UTC) plus 14
        // days of 86400 seconds, which gives 2024-01-15.
        assertEquals("2024-01-15", holder.getIssueByContentId("1001").publicationDate);

        // An equal timestamp is not an update; an older one neither.
        assertFalse(FetchContentJSONParser.parseIssuesList(json("{'r1':[" + issue("1001", 100, "Same") + ","
                + issue("1002", 50, "Older") + "]}")));
        // The name stays "No 1" because a timestamp of 100 is not newer than the stored 100.
        assertEquals("No 1", holder.getIssueByContentId("1001").issueName);

        // A timestamp of 200 is newer than 100, so this is an update, and 'unavailable' removes
        // 1002 in the same call.
        assertTrue(FetchContentJSONParser.parseIssuesList(json("{'r1':[" + issue("1001", 200, "Newer") + "],"
                + "'unavailable':['1002']}")));
        assertEquals("Newer", holder.getIssueByContentId("1001").issueName);
        // A removed issue reads back as a nil Issue rather than null.
        assertTrue(holder.getIssueByContentId("1002").isNil());
        // Supplements are found through their parent.
        assertEquals("1001s", holder.getIssueByContentId("1001s").contentId);
        // The supplement, named from contentId plus "s", is flagged as a supplement.
        assertTrue(holder.getIssueByContentId("1001s").isSupplement);

        // Issues are stored through parseToJSON and read back unchanged.
        Issue stored = holder.getIssueByContentId("1001");
        // The flag is set locally and not from server JSON, to prove the stored form carries it
        // too.
        stored.isLiberated = true;
        Issue reread = new Issue();
        // The JSON goes through a string, as when it is written to and read from storage.
        reread.fillObjectFromJSON(new JSONObject(stored.parseToJSON().toString()));
        // Serialising the reread copy must give the identical string.
        assertEquals(stored.parseToJSON().toString(), reread.parseToJSON().toString());
        assertTrue(reread.isLiberated);
        assertEquals(Arrays.asList(1, 2), reread.getExtractPagesList());
        assertEquals("RIGHT_TO_LEFT", reread.getReaderProperties().get("READING_DIRECTION"));
        assertEquals(1, reread.getSupplementsList().size());
    }

    /**
     * Checks that a parse with a required key removed throws without undoing what it already
     * wrote.
     */
    @Test
    public void missingRequiredKeyStopsTheParse() throws JSONException {
        JSONObject data = json(APP_DATA);
        // Removing the key makes the parse throw; changing fetchContentsWS shows what was written
        // before the throw.
        data.getJSONObject("params").remove("overviewEntriesOrder");
        data.getJSONObject("params").put("fetchContentsWS", "https://api.example/other");
        try {
            // The parse is expected to throw before reaching fail.
            FetchDataJSONParser.parseJson(data);
            fail("overviewEntriesOrder is required");
        } catch (JSONException expected) {
            // The params read before the missing key keep their new values.
            assertEquals("https://api.example/other", AppParameters.FETCH_CONTENT_URL);
        }
    }

    /**
     * Checks that a display block without 'more' empties that section and still reads the other
     * keys.
     */
    @Test
    public void displayWithoutMoreSectionLeavesItEmptyAndParsesTheRest() throws JSONException {
        JSONObject data = json(APP_DATA);
        data.getJSONObject("display").remove("more");
        // 'about' is read into ABOUT_VIEW_DESCRIPTION.
        data.getJSONObject("display").put("about", new JSONObject().put("description", "Hello"));
        FetchDataJSONParser.parseJson(data);
        // setUp had filled one 'Help' category, so an empty list shows the section is cleared
        // rather than kept.
        assertTrue(holder.getPlusSectionCategoryList().isEmpty());
        assertEquals("Hello", AppParameters.ABOUT_VIEW_DESCRIPTION);
    }

    /**
     * Builds one issue with the given id, timestamp and name. All other fields are fixed, and its
     * one supplement's id is contentId plus "s".
     */
    private static String issue(String contentId, long timestamp, String name) {
        return "{'contentId':'" + contentId + "','issueTimestamp':" + timestamp + ",'issueName':'" + name + "',"
                + "'publicationTimestamp':1705276800,'extractPages':[1,2],"
                + "'readerProperties':{'READING_DIRECTION':'RIGHT_TO_LEFT'},"
                + "'supplements':[{'contentId':'" + contentId + "s','issueName':'Supplement'}]}";
    }

    private static JSONObject json(String singleQuoted) throws JSONException {
        // Every single quote becomes a double quote, so fixture values cannot contain an
        // apostrophe.
        return new JSONObject(singleQuoted.replace('\'', '"'));
    }
}

/*
 * Opens an issue's PDF with PDFBox, hands the page count, a page renderer and the enrichment pages
 * to ReaderViewController on a ViewPager2, and keeps the title and options menu in step with the
 * current page. The pager's current item is the 0-based page index used for bookmarks, for the
 * article-mode hand-off and for the page it hands back. The preview timer runs only between
 * onResume and onPause, and the document stays open until onDestroy closes it.
 */
package com.melvarex.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AnalyticsConst;
import com.melvarex.model.Bookmark;
import com.melvarex.model.GenericConst;
import com.melvarex.petrolette.R;
import com.melvarex.reader.reflow.ReflowActivity;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.model.DocumentPage;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Page reader (stand-in renderer): shows the pages of the issue's PDF, opened with its
 * PDF_DECRYPTION_KEY, from START_PAGE (0-based), with the issue's enrichments over them. Pages can
 * be bookmarked, the article mode opens when HAS_REFLOW, and a PREVIEW closes once the issue's
 * preview time is spent.
 */
public class ReaderActivity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult to recognise the return from the article mode.
     */
    private static final int REFLOW_REQUEST_CODE = 7;

    private final BookmarksManager bookmarksManager = BookmarksManager.getBookmarksManager();
    private final PreviewManager previewManager = PreviewManager.getPreviewManager();

    private ViewPager2 viewPager;
    private PDDocument document;
    private String contentId;
    private String issueDirPath;
    private boolean previewMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        contentId = extras.getString(GenericConst.CONTENT_ID);
        issueDirPath = extras.getString(GenericConst.ISSUE_DIR_PATH);
        // Only the exact string PREVIEW turns on preview mode; a missing or different play mode
        // reads the full issue.
        previewMode = "PREVIEW".equals(extras.getString(GenericConst.PLAY_MODE));

        // PDFBox needs its resources initialised with a context before any document is loaded.
        PDFBoxResourceLoader.init(getApplicationContext());
        try {
            // A file that cannot be read or decrypted is reported and the reader finishes before
            // any view is set, which leaves document null for onCreateOptionsMenu and onDestroy.
            document = PDDocument.load(new File(issueDirPath, extras.getString(GenericConst.DOCUMENT_NAME)),
                    extras.getString(GenericConst.PDF_DECRYPTION_KEY, ""));
        } catch (IOException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            finish();
            return;
        }
        // One renderer is created and captured by the page lambda, so every page renders through
        // the same open document.
        PDFRenderer pdfRenderer = new PDFRenderer(document);
        float screenWidth = getResources().getDisplayMetrics().widthPixels;

        viewPager = new ViewPager2(this);
        // No reference to the controller is kept here; it renders each page on demand through
        // renderPage, and enrichment files resolve against the enrichment folder path, which ends
        // with a separator.
        new ReaderViewController(viewPager, document.getNumberOfPages(), pageIndex -> renderPage(pdfRenderer, pageIndex, screenWidth),
                readEnrichmentPages(), issueDirPath + File.separator + GenericConst.ENRICHMENT_FOLDER + File.separator);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Shows the 1-based page number and rebuilds the menu so the bookmark label
                // matches the newly selected page.
                setTitle(getString(R.string.page_number, position + 1));
                invalidateOptionsMenu();
            }
        });
        // START_PAGE is 0-based and defaults to 0, the first page; the jump happens without
        // animation.
        viewPager.setCurrentItem(extras.getInt(GenericConst.START_PAGE, 0), false);
        setContentView(viewPager);

        // The menu is rebuilt once the bookmarks are loaded, so the bookmark label reflects what
        // storage holds.
        bookmarksManager.loadBookmarksFromStorage(this, this::invalidateOptionsMenu);
    }

    private Bitmap renderPage(PDFRenderer pdfRenderer, int pageIndex, float screenWidth) {
        try {
            // Scale is screen width over page width in PDF points; for example a 1080-pixel screen
            // and a 540-point page give scale 2, so the bitmap comes out 1080 pixels wide.
            float scale = screenWidth / document.getPage(pageIndex).getMediaBox().getWidth();
            return pdfRenderer.renderImage(pageIndex, scale);
        } catch (IOException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            // A page that fails to render becomes a 1×1 bitmap, so the pager still gets an image
            // instead of null.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * enrichment/enrichments.json holds the pages that carry enrichments; an issue without it has
     * none.
     */
    private List<DocumentPage> readEnrichmentPages() {
        List<DocumentPage> documentPages = new ArrayList<>();
        String enrichmentsJSON = GenericFileUtils.readFileFromExternalStorage(issueDirPath + File.separator + GenericConst.ENRICHMENT_FOLDER, "enrichments.json");
        // A missing or empty file gives an empty list.
        if (Utils.isEmptyString(enrichmentsJSON)) {
            return documentPages;
        }
        try {
            JSONArray pagesArray = new JSONArray(enrichmentsJSON);
            for (int i = 0; i < pagesArray.length(); i++) {
                DocumentPage documentPage = new DocumentPage();
                documentPage.fillObjectFromJSON(pagesArray.getJSONObject(i));
                documentPages.add(documentPage);
            }
        } catch (JSONException e) {
            // A malformed entry stops the loop; the pages read before it are still returned.
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        return documentPages;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume records a reader screen view in analytics.
        AnalyticsManager.getAnalyticsManagerInstance().addScreen(AnalyticsConst.ATI_LISEUSE, null, null);
        // The preview timer goes on from the time already spent, and ends the reading.
        if (previewMode) {
            previewManager.startPreviewForContentId(contentId, this::onPreviewFinished);
        }
    }

    @Override
    protected void onPause() {
        if (previewMode) {
            // Pausing stops the preview timer while the reader is hidden, and onResume restarts it
            // from the time already spent.
            previewManager.pausePreview();
        }
        super.onPause();
    }

    private void onPreviewFinished() {
        // The message is filled with the issue price from the intent, and finishing closes the
        // reader.
        Toast.makeText(this, getString(R.string.preview_ended_message, getIntent().getStringExtra(GenericConst.ISSUE_PRICE)), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A document that could not be opened has finished the reader before any page.
        if (document == null) {
            return false;
        }
        // The label follows whether the page now shown is bookmarked.
        boolean bookmarked = bookmarksManager.isPageBookmarked(contentId, viewPager.getCurrentItem());
        menu.add(Menu.NONE, R.id.reader_bookmark_item, Menu.NONE, bookmarked ? R.string.remove_bookmark : R.string.add_bookmark)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The article mode would run outside the preview timer, so a preview goes without it.
        if (getIntent().getBooleanExtra(GenericConst.HAS_REFLOW, false) && !previewMode) {
            menu.add(Menu.NONE, R.id.reader_reflow_item, Menu.NONE, R.string.article_mode)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int pageIndex = viewPager.getCurrentItem();
        if (item.getItemId() == R.id.reader_bookmark_item) {
            // Toggles the bookmark on the current page; only adding one sends an analytics tag,
            // with the page given 1-based.
            if (bookmarksManager.isPageBookmarked(contentId, pageIndex)) {
                bookmarksManager.removeBookmark(contentId, pageIndex);
            } else {
                Bookmark bookmark = new Bookmark();
                bookmark.contentId = contentId;
                bookmark.pageNumber = pageIndex;
                bookmark.label = getString(R.string.page_number, pageIndex + 1);
                bookmarksManager.addBookmark(bookmark);

                AnalyticTag analyticTag = AnalyticTag.newInstance(AnalyticsConst.PAGE_BOOKMARK);
                analyticTag.addParameter(AnalyticsConst.CONTENT_ID, contentId);
                analyticTag.addParameter(AnalyticsConst.PAGE_NUMBER, String.valueOf(pageIndex + 1));
                AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
            }
            // Bookmarks are saved and the menu rebuilt after either change, so storage and the
            // label stay in step.
            bookmarksManager.saveBookmarksData(this);
            invalidateOptionsMenu();
            return true;
        }
        if (item.getItemId() == R.id.reader_reflow_item) {
            Intent reflowIntent = new Intent(this, ReflowActivity.class);
            reflowIntent.putExtra(GenericConst.CONTENT_ID, contentId);
            reflowIntent.putExtra(GenericConst.ISSUE_ROOT_DIR, issueDirPath);
            // Passes the reader's reading direction on, or LEFT_TO_RIGHT when the reader was
            // started without one.
            reflowIntent.putExtra(GenericConst.READING_DIRECTION, getIntent().hasExtra(GenericConst.READING_DIRECTION)
                    ? getIntent().getStringExtra(GenericConst.READING_DIRECTION) : ReflowActivity.ReadingDirection.LEFT_TO_RIGHT.name());
            reflowIntent.putExtra(GenericConst.CURRENT_PAGE, pageIndex);
            startActivityForResult(reflowIntent, REFLOW_REQUEST_CODE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The article mode hands back the first page of the last article read.
        if (requestCode == REFLOW_REQUEST_CODE && data != null && data.hasExtra(GenericConst.REFLOW_LAST_SELECTED_PAGE)) {
            // The page comes back 0-based and is shown without animation; a return without the
            // extra keeps the current page.
            viewPager.setCurrentItem(data.getIntExtra(GenericConst.REFLOW_LAST_SELECTED_PAGE, 0), false);
        }
    }

    @Override
    protected void onDestroy() {
        // document is null when loading failed in onCreate, so closing is skipped then; a failure
        // to close is only reported.
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }
        super.onDestroy();
    }
}

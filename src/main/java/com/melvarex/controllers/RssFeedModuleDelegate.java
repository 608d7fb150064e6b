/*
 * Drives one RssFeedView through a load, parse and render cycle. configureRSSFeedView stores the
 * feed entry and asks the FileLoader for its XML. onFileLoaded parses that file into rssItems and
 * posts an RssFeedLoadedEvent for the feed URL; the view is filled when that event comes back
 * through handleRssFeedLoadedEvent for the same URL, directly when loading fails, or on an unlock
 * event. rssItems is the state shared by rendering and taps: refreshView turns it into adapters,
 * and openItemAtPosition reads it at the same position. The parser is static and depends on no
 * instance state.
 */
package com.melvarex.controllers;

import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.helpers.FileLoader;
import com.melvarex.helpers.ProtectedURLHelper;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.rss.RssWebItemViewAdapter;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Loads one RSS feed (its XML saved under AppParameters.RSS_FILES_PATH), parses its items, newest
 * first, and shows them in an RssFeedView; a tap opens the item's link in the in-app web page, with
 * its share action.
 */
public class RssFeedModuleDelegate implements FileLoader.FileLoaderCallback {

    /**
     * The view that receives the rendered items. openItemAtPosition also takes its context as the
     * host activity.
     */
    private final RssFeedView rssFeedView;
    private final FileLoader fileLoader = new FileLoader();
    /**
     * Null until configureRSSFeedView runs, which handleRssFeedLoadedEvent checks before comparing
     * URLs.
     */
    private RssFeedEntry rssFeedEntry;
    /**
     * Parsed items in display order, so position i in the view is rssItems.get(i).
     */
    private final List<RssItem> rssItems = new ArrayList<>();

    /**
     * Text fields start as empty strings so refreshView can copy them without null checks. guid
     * and date stay null when the feed provides none.
     */
    static class RssItem {
        String title = "";
        String link = "";
        String description = "";
        String imageUrl = "";
        String category = "";
        String author = "";
        String guid;
        Date date;
    }

    public RssFeedModuleDelegate(RssFeedView rssFeedView) {
        this.rssFeedView = rssFeedView;
        // Set once here, so every load by this fileLoader reports back to this delegate.
        fileLoader.setFileLoaderCallback(this);
    }

    /**
     * Only the title is set on the view passed here. Items are later rendered into the rssFeedView
     * field.
     */
    public void configureRSSFeedView(RssFeedView rssFeedView, RssFeedEntry rssFeedEntry) {
        this.rssFeedEntry = rssFeedEntry;
        rssFeedView.setTitle(rssFeedEntry.title);
        // The result comes back through onFileLoaded or onFileLoadFailed.
        fileLoader.loadFileAtUrl(rssFeedEntry.feedURL, AppParameters.RSS_FILES_PATH);
    }

    public void handleRssFeedLoadedEvent(RssFeedLoadedEvent rssFeedLoadedEvent) {
        // The URL check ignores events posted for other feeds.
        if (rssFeedEntry != null && rssFeedEntry.feedURL.equals(rssFeedLoadedEvent.getFeedUrl()))
            refreshView();
    }

    public void handleUnlockContentEvent() {
        // Re-renders rssItems as they stand, without reloading the file.
        refreshView();
    }

    @Override
    public void onFileLoaded(String path) {
        // try-with-resources closes the stream whether parsing succeeds or throws.
        try (InputStream inputStream = new FileInputStream(path)) {
            List<RssItem> parsedItems = parseFeed(inputStream);
            // Cleared only after parseFeed returns, so a failing parse never leaves the list
            // partly filled.
            rssItems.clear();
            rssItems.addAll(parsedItems);
        } catch (Exception e) {
            // A malformed feed shows nothing.
            rssItems.clear();
        }
        // Posted even after a failed parse, so listeners see the load finish with an empty list.
        // The view itself refreshes when this event returns through handleRssFeedLoadedEvent.
        EventBus.getDefault().post(new RssFeedLoadedEvent(rssFeedEntry.feedURL));
    }

    @Override
    public void onFileLoadFailed() {
        // Unlike onFileLoaded, no event is posted here; the view is refreshed directly with an
        // empty list.
        rssItems.clear();
        refreshView();
    }

    private void refreshView() {
        List<RssWebItemViewAdapter> adapters = new ArrayList<>();
        // Uses the device's default locale. An item whose date did not parse shows an empty time.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        for (RssItem item : rssItems) {
            RssWebItemViewAdapter adapter = new RssWebItemViewAdapter();
            adapter.title = item.title;
            adapter.description = item.description;
            adapter.imageUrl = item.imageUrl;
            adapter.tag = item.category;
            adapter.author = item.author;
            adapter.time = item.date == null ? "" : dateFormat.format(item.date);
            adapter.accessibilityDescription = item.title;
            adapters.add(adapter);
        }
        // openItemAtPosition is passed as the tap handler and indexes rssItems with the tapped
        // position.
        rssFeedView.fillWithItems(adapters, this::openItemAtPosition);
    }

    private void openItemAtPosition(int position) {
        // The view's context must be an AppCompatActivity that also implements
        // DialogFragmentDelegate, because of this cast and the one below.
        AppCompatActivity activity = (AppCompatActivity) rssFeedView.getContext();
        RssItem item = rssItems.get(position);
        String feedURL = rssFeedEntry.feedURL;
        // The protection algorithm comes from the app data's entry for this feed URL.
        ProtectionAlgoType protectionAlgoType = GenericMagDataHolder.getSharedInstance().getRssFeedByURL(feedURL).getProtectionAlgoType();
        // The protected URL is built through a resolver lambda rather than up front, while the
        // plain link is kept as the shared URL.
        WebFragmentParams webFragmentParams = new WebFragmentParams.Builder()
                .withTitle(item.title)
                .withGuid(item.guid)
                .withSharedURL(item.link)
                .withProtectedURLResolver(() -> ProtectedURLHelper.buildRssArticleProtectedUrl(item.link, feedURL, protectionAlgoType))
                .build();
        WebFragment webFragment = WebFragment.newInstance(webFragmentParams);
        // Lets the activity know when the web page dialog is shown or dismissed.
        webFragment.setDialogFragmentDelegate((DialogFragmentDelegate) activity);
        webFragment.show(activity.getSupportFragmentManager(), "web_fragment");
    }

    static List<RssItem> parseFeed(InputStream inputStream) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, prefixed names such as media:content and dc:creator stay
        // literal tag names, which the checks below match.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect the encoding from the document.
        parser.setInput(inputStream, null);
        List<RssItem> items = new ArrayList<>();
        RssItem current = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Both RSS item and Atom entry elements start a new item, replacing any unclosed
                // one.
                if (name.equals("item") || name.equals("entry")) {
                    current = new RssItem();
                } else if (current != null) {
                    if (name.equals("enclosure") || name.equals("media:content") || name.equals("media:thumbnail")) {
                        String url = parser.getAttributeValue(null, "url");
                        // The first image tag that carries a url wins; later ones are ignored.
                        if (url != null && current.imageUrl.isEmpty()) current.imageUrl = url;
                    } else {
                        // Advances one event. If it is not TEXT, as with an empty element or a
                        // nested tag, the field becomes an empty string.
                        String text = parser.next() == XmlPullParser.TEXT ? parser.getText().trim() : "";
                        switch (name) {
                            case "title": current.title = text; break;
                            case "link": current.link = text; break;
                            case "guid": current.guid = text; break;
                            case "description": current.description = text; break;
                            case "category": current.category = text; break;
                            case "author": case "dc:creator": current.author = text; break;
                            // A date that neither format parses becomes null, which sorts the item
                            // last.
                            case "pubDate": case "dc:date": case "updated": current.date = parseDate(text); break;
                            default: break;
                        }
                    }
                }
            } else if (event == XmlPullParser.END_TAG && current != null
                    && (parser.getName().equals("item") || parser.getName().equals("entry"))) {
                // Only items closed by their end tag are kept, so an item cut off at the end of
                // the file is dropped.
                items.add(current);
                current = null;
            }
        }
        // Newest first; items without a date go last.
        Collections.sort(items, (first, second) -> {
            // Worked case: for dated items A older than B the result is B, A. An undated item goes
            // after both, and two undated items compare equal.
            if (first.date == null) return second.date == null ? 0 : 1;
            if (second.date == null) return -1;
            // Reversing the arguments gives descending, newest-first order.
            return second.date.compareTo(first.date);
        });
        return items;
    }

    private static Date parseDate(String text) {
        for (String pattern : new String[]{GenericConst.RSS_DATE_FORMAT_1, GenericConst.RSS_DATE_FORMAT_2}) {
            try {
                // A new SimpleDateFormat for each attempt, since that class is not thread-safe.
                // The English locale lets month and day names parse whatever the device language
                // is.
                return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text);
            } catch (ParseException ignored) {
                // try the next format
            }
        }
        // Reached only when both formats fail.
        return null;
    }
}

/*
 * Keeps one lazily created instance that turns reader events into analytics calls. Opening article
 * mode registers a screen through the shared AnalyticsManager. Showing or reading aloud a reflow
 * article sends a tag carrying the page number or the title.
 */
package com.melvarex.reader;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AnalyticsConst;

/**
 * Sends the reader's analytics: the article mode screen, each reflow article shown and each
 * article read aloud.
 */
public class ReaderEventsManager {
    private static ReaderEventsManager readerEventsManager;

    public static ReaderEventsManager getReaderEventsManager() {
        // Created on the first call; every later call returns that same instance.
        if (readerEventsManager == null) {
            readerEventsManager = new ReaderEventsManager();
        }
        return readerEventsManager;
    }

    private ReaderEventsManager() {
    }

    public void reflowOpened() {
        AnalyticsManager.getAnalyticsManagerInstance().addScreen(AnalyticsConst.ATI_MODE_ARTICLE, null, null);
    }

    /**
     * @param pageNumber 1-based position of the article shown.
     */
    public void tagOpenReflowAtPage(int pageNumber) {
        final AnalyticTag analyticTag = AnalyticTag.newInstance(AnalyticsConst.REFLOW_ARTICLE_DISPLAYED);
        // The number is sent as text, so page 3 goes out as "3".
        analyticTag.addParameter(AnalyticsConst.PAGE_NUMBER, String.valueOf(pageNumber));
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    }

    public void tagSpeakReflowArticle(String title) {
        final AnalyticTag analyticTag = AnalyticTag.newInstance(AnalyticsConst.REFLOW_ARTICLE_SPOKEN);
        analyticTag.addParameter(AnalyticsConst.NAME, title);
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    }
}

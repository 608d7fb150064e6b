package com.melvarex.viewer.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.melvarex.viewer.model.ButtonProperties;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.view.BaseEnrichmentView;
import com.melvarex.viewer.view.ButtonView;
import com.melvarex.viewer.view.EnrichmentLayout;
import com.melvarex.viewer.view.FileVideoView;
import com.melvarex.viewer.view.HTMLView;
import com.melvarex.viewer.view.SlideshowView;
import com.melvarex.viewer.view.WebMediaView;
import com.melvarex.viewer.view.YoutubeView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntFunction;

/**
 * Pages through a document in a pager, each page drawn by the given renderer with its inline
 * enrichments laid over it and their taps handed to an EnrichmentBehaviourHandler. The last
 * controller built is the one enrichments reach through getReaderViewControllerInstance().
 */
public class ReaderViewController {

    private static ReaderViewController readerViewControllerInstance;

    private final ViewPager2 viewPager;

    public static ReaderViewController getReaderViewControllerInstance() {
        return readerViewControllerInstance;
    }

    /**
     * @param documentPages the pages that have enrichments, by 0-based page index
     * @param enrichmentPath the enrichment folder, ending with a separator
     */
    public ReaderViewController(ViewPager2 viewPager, int pageCount, IntFunction<Bitmap> pageRenderer,
                                List<DocumentPage> documentPages, String enrichmentPath) {
        this.viewPager = viewPager;
        readerViewControllerInstance = this;

        viewPager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                FrameLayout pageLayout = new FrameLayout(parent.getContext());
                pageLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                pageLayout.addView(new ImageView(parent.getContext()));
                pageLayout.addView(new EnrichmentLayout(parent.getContext(), null));
                return new RecyclerView.ViewHolder(pageLayout) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                Bitmap pageBitmap = pageRenderer.apply(position);
                ((ImageView) ((FrameLayout) holder.itemView).getChildAt(0)).setImageBitmap(pageBitmap);
                EnrichmentLayout enrichmentLayout = (EnrichmentLayout) ((FrameLayout) holder.itemView).getChildAt(1);
                enrichmentLayout.removeAllViews();
                enrichmentLayout.setPageRatio((float) pageBitmap.getWidth() / pageBitmap.getHeight());
                for (DocumentPage documentPage : documentPages) {
                    if (documentPage.pageIndex == position) {
                        addEnrichmentViews(documentPage, enrichmentLayout, enrichmentPath);
                    }
                }
            }

            @Override
            public int getItemCount() {
                return pageCount;
            }
        });
    }

    private void addEnrichmentViews(DocumentPage documentPage, EnrichmentLayout enrichmentLayout, String enrichmentPath) {
        EnrichmentBehaviourHandler handler = new EnrichmentBehaviourHandler(documentPage, enrichmentLayout, enrichmentPath);
        Context context = enrichmentLayout.getContext();

        // Enrichments that a button activates stay hidden until then.
        Set<String> slaveIds = new HashSet<>();
        for (Enrichment enrichment : documentPage.getEnrichmentList()) {
            if (enrichment.specificProperties instanceof ButtonProperties) {
                for (ButtonProperties.ButtonAction buttonAction : ((ButtonProperties) enrichment.specificProperties).buttonActionsList) {
                    slaveIds.add(buttonAction.slaveId);
                }
            }
        }

        for (Enrichment enrichment : documentPage.getEnrichmentList()) {
            BaseEnrichmentView enrichmentView;
            // A full-screen-only enrichment has no view on the page.
            if (enrichment.displayType == Enrichment.DisplayType.FULLSCREEN_ONLY) {
                continue;
            }
            switch (enrichment.enrichmentType) {
                case BUTTON:
                    ButtonView buttonView = new ButtonView(context, null);
                    buttonView.setOnButtonViewEventListener(handler.onButtonViewEventListener);
                    enrichmentView = buttonView;
                    break;
                case SLIDESHOW:
                    SlideshowView slideshowView = new SlideshowView(context, null);
                    slideshowView.setOnSlideshowViewEventListener(handler.onDiapoViewEventListener);
                    enrichmentView = slideshowView;
                    break;
                case VIDEO:
                    FileVideoView fileVideoView = new FileVideoView(context, null);
                    fileVideoView.setOnFileVideoViewEventListener(handler.onFileVideoViewEventListener);
                    enrichmentView = fileVideoView;
                    break;
                case HTML:
                    HTMLView htmlView = new HTMLView(context, null);
                    htmlView.setOnHTMLViewEventListener(handler.onHTMLViewEventListener);
                    enrichmentView = htmlView;
                    break;
                case WEB_MEDIA:
                    WebMediaView webMediaView = new WebMediaView(context, null);
                    webMediaView.setOnWebMediaViewEventListener(handler.onWebMediaViewEventListener);
                    enrichmentView = webMediaView;
                    break;
                default:
                    YoutubeView youtubeView = new YoutubeView(context, null);
                    youtubeView.setOnYoutubeViewEventListener(handler.onYoutubeViewEventListener);
                    enrichmentView = youtubeView;
                    break;
            }
            enrichmentView.setEnrichment(enrichment, enrichmentPath);
            if (slaveIds.contains(enrichment.id)) {
                enrichmentView.setVisibility(ViewGroup.INVISIBLE);
            }
            enrichmentLayout.addView(enrichmentView);
        }
    }

    /**
     * @param destinationPageNumber 1-based, as printed on the page
     */
    public void goToPage(int destinationPageNumber) {
        viewPager.setCurrentItem(destinationPageNumber - 1, false);
    }
}

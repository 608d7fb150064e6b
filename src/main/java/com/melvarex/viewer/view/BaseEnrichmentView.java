package com.melvarex.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.melvarex.viewer.model.Enrichment;

/**
 * An enrichment drawn over its zone of the page. The tag holds the enrichment id, which is how
 * EnrichmentBehaviourHandler finds the view. A slave is hidden until a button activates it.
 */
public class BaseEnrichmentView extends FrameLayout {

    protected Enrichment enrichment;
    protected String enrichmentPath;
    private boolean viewActivated;

    public BaseEnrichmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before the first measure: EnrichmentLayout reads the placement zone of every child.
     */
    public void setEnrichment(Enrichment enrichment, String enrichmentPath) {
        this.enrichment = enrichment;
        this.enrichmentPath = enrichmentPath;
        setTag(enrichment.id);
    }

    public void activate() {
        viewActivated = true;
        setVisibility(VISIBLE);
    }

    /**
     * INVISIBLE keeps the view laid out on its zone. An invisible view also gets no touch events,
     * so a hidden slave ignores taps.
     */
    public void deactivate() {
        viewActivated = false;
        setVisibility(INVISIBLE);
    }

    public boolean isViewActivated() {
        return viewActivated;
    }
}

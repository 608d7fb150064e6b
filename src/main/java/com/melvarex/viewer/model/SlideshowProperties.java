/*
 * Reads a slideshow enrichment's JSON properties into public fields once, in the constructor. It
 * adds one SlideshowChild for each entry of the slides array, in array order. Missing keys fall
 * back to false, 0 or an empty slide list.
 */
package com.melvarex.viewer.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Slides are image files of the enrichment folder; scaleType names an ImageView.ScaleType.
 */
public class SlideshowProperties {

    public boolean loop;
    public boolean slideMarksShown;
    /** Seconds before the next slide shows by itself; 0 turns it off. */
    public int durationBeforeAutomaticSlide;
    public List<SlideshowChild> slideshowChildrenList = new ArrayList<>();

    public static class SlideshowChild {
        public String resource;
        public String scaleType;
        public String legend;
    }

    public SlideshowProperties(JSONObject propertiesJSON) {
        loop = propertiesJSON.optBoolean("loop");
        slideMarksShown = propertiesJSON.optBoolean("slideMarksShown");
        durationBeforeAutomaticSlide = propertiesJSON.optInt("durationBeforeAutomaticSlide");
        JSONArray slidesArray = propertiesJSON.optJSONArray("slides");
        // The null check sits in the loop condition, so a missing slides array leaves the list
        // empty.
        for (int i = 0; slidesArray != null && i < slidesArray.length(); i++) {
            JSONObject slideJSON = slidesArray.optJSONObject(i);
            SlideshowChild slideshowChild = new SlideshowChild();
            slideshowChild.resource = slideJSON.optString("resource");
            // A slide without scaleType gets FIT_CENTER, and SlideshowView passes this string to
            // ImageView.ScaleType.valueOf, so it must name one of its constants.
            slideshowChild.scaleType = slideJSON.optString("scaleType", "FIT_CENTER");
            // An absent legend stays null, while an absent resource becomes an empty string.
            slideshowChild.legend = slideJSON.optString("legend", null);
            slideshowChildrenList.add(slideshowChild);
        }
    }
}

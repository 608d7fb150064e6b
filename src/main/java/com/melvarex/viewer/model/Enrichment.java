package com.melvarex.viewer.model;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * One enrichment of a page, read from the page's entry in the enrichment/enrichments.json.
 * The zone is given in fractions of the page size; specificProperties holds the model of its type.
 */
public class Enrichment {

    public String id;
    public EnrichmentType enrichmentType;
    public DisplayType displayType;
    public PlacementZone placementZone;
    public Object specificProperties;

    public enum EnrichmentType {
        BUTTON,
        SLIDESHOW,
        VIDEO,
        HTML,
        WEB_MEDIA,
        YOUTUBE
    }

    public enum DisplayType {
        INLINE,
        FULLSCREEN_ONLY
    }

    public static class PlacementZone {
        public float x;
        public float y;
        public float width;
        public float height;
        public int color;
    }

    public void fillObjectFromJSON(JSONObject enrichmentJSON) {
        id = enrichmentJSON.optString("id");
        enrichmentType = EnrichmentType.valueOf(enrichmentJSON.optString("type"));
        displayType = DisplayType.valueOf(enrichmentJSON.optString("display", DisplayType.INLINE.name()));

        JSONObject zoneJSON = enrichmentJSON.optJSONObject("zone");
        placementZone = new PlacementZone();
        if (zoneJSON != null) {
            placementZone.x = (float) zoneJSON.optDouble("x", 0);
            placementZone.y = (float) zoneJSON.optDouble("y", 0);
            placementZone.width = (float) zoneJSON.optDouble("width", 0);
            placementZone.height = (float) zoneJSON.optDouble("height", 0);
            placementZone.color = Color.parseColor(zoneJSON.optString("color", "#000000"));
        }

        JSONObject propertiesJSON = enrichmentJSON.optJSONObject("properties");
        if (propertiesJSON == null) {
            propertiesJSON = new JSONObject();
        }
        switch (enrichmentType) {
            case BUTTON:
                specificProperties = new ButtonProperties(propertiesJSON);
                break;
            case SLIDESHOW:
                specificProperties = new SlideshowProperties(propertiesJSON);
                break;
            case VIDEO:
                specificProperties = new VideoProperties(propertiesJSON);
                break;
            default:
                specificProperties = new WebProperties(propertiesJSON);
                break;
        }
    }
}

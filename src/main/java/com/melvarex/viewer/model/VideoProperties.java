package com.melvarex.viewer.model;

import org.json.JSONObject;

/**
 * source is a URL or a file of the enrichment folder.
 */
public class VideoProperties {

    public String source;
    public boolean loop;

    /**
     * Missing keys give an empty source and no looping.
     */
    public VideoProperties(JSONObject propertiesJSON) {
        source = propertiesJSON.optString("source");
        loop = propertiesJSON.optBoolean("loop");
    }
}

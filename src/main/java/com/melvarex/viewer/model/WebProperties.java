package com.melvarex.viewer.model;

import org.json.JSONObject;

/**
 * HTML, web media and YouTube enrichments: a WEB or EMBED source is a URL, a LOCAL one a file of
 * the enrichment folder.
 */
public class WebProperties {

    public String source;
    public SourceType sourceType;

    public enum SourceType {
        WEB,
        EMBED,
        LOCAL
    }

    public WebProperties(JSONObject propertiesJSON) {
        source = propertiesJSON.optString("source");
        // Defaults to WEB. Any name other than WEB, EMBED or LOCAL makes valueOf throw.
        sourceType = SourceType.valueOf(propertiesJSON.optString("sourceType", SourceType.WEB.name()));
    }
}

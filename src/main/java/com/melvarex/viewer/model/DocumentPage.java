/*
 * Holds the enrichments of one page, parsed by fillObjectFromJSON, which hands each entry to
 * Enrichment to read its own fields.
 */
package com.melvarex.viewer.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The enrichments of one page: {"page": 0-based index, "enrichments": [...]}.
 */
public class DocumentPage {

    public int pageIndex;
    private final List<Enrichment> enrichmentList = new ArrayList<>();

    public List<Enrichment> getEnrichmentList() {
        return enrichmentList;
    }

    public void fillObjectFromJSON(JSONObject pageJSON) {
        // A missing page key reads as 0, placing the entry on the first page.
        pageIndex = pageJSON.optInt("page");
        JSONArray enrichmentsArray = pageJSON.optJSONArray("enrichments");
        // Each call appends, so filling the same object twice duplicates its enrichments.
        for (int i = 0; enrichmentsArray != null && i < enrichmentsArray.length(); i++) {
            Enrichment enrichment = new Enrichment();
            enrichment.fillObjectFromJSON(enrichmentsArray.optJSONObject(i));
            enrichmentList.add(enrichment);
        }
    }
}

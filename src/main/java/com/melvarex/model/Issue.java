package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.petrolette.GenericMagDataHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One issue (or supplement) as sent by fetchContents / checkContentUpdates. The JSON keys are the
 * field names; parseToJSON writes every key fillObjectFromJSON reads, so stored issues come back
 * unchanged. Issues are equal when their content ids are.
 */
public class Issue implements JSONParcelable {

  /**
   * What a download of the issue should fetch.
   */
  public enum PartToDownload {
    /**
     * The only part, so a queued download always fetches the whole issue.
     */
    ALL
  }

  public String contentId;
  /**
   * Grows whenever the server changes the issue; a stored issue is replaced only by a larger one.
   */
  public long issueTimestamp;
  public String issueName;
  /**
   * "yyyy-MM-dd", so dates compare as strings (editor subscription periods).
   */
  public String publicationDate;
  /**
   * Seconds since the epoch.
   */
  public long publicationTimestamp;
  public String coverURL;
  public String coverHDURL;
  public String coverSpareURL;
  public String coverHDSpareURL;
  public long coverTimestamp;
  public String idForPublisher;
  public String productId;
  /**
   * Stays NON_CONSUMABLE unless the JSON says exactly CONSUMABLE.
   */
  public PurchaseItemType purchaseItemType = PurchaseItemType.NON_CONSUMABLE;
  public boolean isNotPurchasable;
  /**
   * Set on the device only (the issue was unlocked for good); kept when the issue is stored.
   */
  public boolean isLiberated;
  public boolean isSupplement;
  public boolean hasReflow;
  public boolean hasIndexes;
  public boolean hasTableOfContents;
  public boolean hasEnrichment;
  public String pdfName;
  public String pdfDecryptionKey;

  /**
   * 0 or less means the issue sets none and the application default applies.
   */
  private int previewDurationInSeconds;
  private boolean inReaderSearchEnabled = true;
  private final List<Integer> extractPages = new ArrayList<>();
  private final Map<String, String> readerProperties = new LinkedHashMap<>();
  private final List<Issue> supplements = new ArrayList<>();
  /**
   * Device-only: neither read nor written as JSON, so it is lost when the issue is stored.
   */
  private final List<PartToDownload> partsToBeDownloaded = new ArrayList<>();

  /**
   * "contentId" is required; every other key is optional.
   */
  @Override
  public void fillObjectFromJSON(JSONObject issueJSON) throws JSONException {
    contentId = issueJSON.getString("contentId");
    // A missing timestamp reads as 0, older than any update.
    issueTimestamp = issueJSON.optLong("issueTimestamp");
    issueName = issueJSON.optString("issueName");
    publicationTimestamp = issueJSON.optLong("publicationTimestamp");
    publicationDate = issueJSON.optString("publicationDate");
    // Without a date string, the date is taken from the timestamp.
    if (TextUtils.isEmpty(publicationDate) && publicationTimestamp > 0) {
      SimpleDateFormat dateFormat = new SimpleDateFormat(GenericConst.SOURCE_DATE_FORMAT, Locale.US);
      // UTC, so the same timestamp gives the same date on every device.
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      publicationDate = dateFormat.format(new Date(publicationTimestamp * 1000));
    }
    coverURL = issueJSON.optString("coverURL");
    coverHDURL = issueJSON.optString("coverHDURL");
    coverSpareURL = issueJSON.optString("coverSpareURL");
    coverHDSpareURL = issueJSON.optString("coverHDSpareURL");
    coverTimestamp = issueJSON.optLong("coverTimestamp");
    idForPublisher = issueJSON.optString("idForPublisher");
    productId = issueJSON.optString("productId");
    // Case-sensitive match; any other value, a missing one included, gives NON_CONSUMABLE.
    purchaseItemType = TextUtils.equals(issueJSON.optString("purchaseItemType"), PurchaseItemType.CONSUMABLE.name())
        ? PurchaseItemType.CONSUMABLE : PurchaseItemType.NON_CONSUMABLE;
    isNotPurchasable = optFlag(issueJSON, "isNotPurchasable", false);
    isLiberated = optFlag(issueJSON, "isLiberated", false);
    isSupplement = optFlag(issueJSON, "isSupplement", false);
    hasReflow = optFlag(issueJSON, "hasReflow", false);
    hasIndexes = optFlag(issueJSON, "hasIndexes", false);
    hasTableOfContents = optFlag(issueJSON, "hasTableOfContents", false);
    hasEnrichment = optFlag(issueJSON, "hasEnrichment", false);
    pdfName = issueJSON.optString("pdfName");
    pdfDecryptionKey = issueJSON.optString("pdfDecryptionKey");
    previewDurationInSeconds = issueJSON.optInt("previewDurationInSeconds");
    // Search stays on when the key is missing.
    inReaderSearchEnabled = optFlag(issueJSON, "inReaderSearchEnabled", true);

    extractPages.clear();
    JSONArray pagesArray = issueJSON.optJSONArray("extractPages");
    for (int i = 0; i < (pagesArray == null ? 0 : pagesArray.length()); i++) {
      // A page that is not a number throws JSONException and stops the whole parse.
      extractPages.add(pagesArray.getInt(i));
    }

    readerProperties.clear();
    JSONObject propertiesJSON = issueJSON.optJSONObject("readerProperties");
    if (propertiesJSON != null) {
      Iterator<String> keys = propertiesJSON.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // getString turns numbers and booleans into their text, so every value is kept as a
        // string.
        readerProperties.put(key, propertiesJSON.getString(key));
      }
    }

    supplements.clear();
    JSONArray supplementsArray = issueJSON.optJSONArray("supplements");
    for (int i = 0; i < (supplementsArray == null ? 0 : supplementsArray.length()); i++) {
      Issue supplement = new Issue();
      supplement.fillObjectFromJSON(supplementsArray.getJSONObject(i));
      // Forced true whatever the supplement's own JSON says; its own supplements are parsed the
      // same way.
      supplement.isSupplement = true;
      supplements.add(supplement);
    }
  }

  /**
   * Flags may come as booleans or as 0/1 numbers.
   */
  private static boolean optFlag(JSONObject json, String key, boolean defaultValue) {
    Object value = json.opt(key);
    if (value instanceof Number) {
      // Any number but 1 gives false, 0 included; 1.5 truncates to 1 and gives true.
      return ((Number) value).intValue() == 1;
    }
    // Booleans and the strings "true" or "false" go through optBoolean; a missing key or any other
    // value gives defaultValue.
    return json.optBoolean(key, defaultValue);
  }

  @Override
  public JSONObject parseToJSON() {
    JSONObject issueJSON = new JSONObject();
    try {
      issueJSON.put("contentId", contentId);
      issueJSON.put("issueTimestamp", issueTimestamp);
      issueJSON.put("issueName", issueName);
      issueJSON.put("publicationDate", publicationDate);
      issueJSON.put("publicationTimestamp", publicationTimestamp);
      issueJSON.put("coverURL", coverURL);
      issueJSON.put("coverHDURL", coverHDURL);
      issueJSON.put("coverSpareURL", coverSpareURL);
      issueJSON.put("coverHDSpareURL", coverHDSpareURL);
      issueJSON.put("coverTimestamp", coverTimestamp);
      issueJSON.put("idForPublisher", idForPublisher);
      issueJSON.put("productId", productId);
      issueJSON.put("purchaseItemType", purchaseItemType.name());
      issueJSON.put("isNotPurchasable", isNotPurchasable);
      issueJSON.put("isLiberated", isLiberated);
      issueJSON.put("isSupplement", isSupplement);
      issueJSON.put("hasReflow", hasReflow);
      issueJSON.put("hasIndexes", hasIndexes);
      issueJSON.put("hasTableOfContents", hasTableOfContents);
      issueJSON.put("hasEnrichment", hasEnrichment);
      issueJSON.put("pdfName", pdfName);
      issueJSON.put("pdfDecryptionKey", pdfDecryptionKey);
      // The issue's own duration, not the getter's default, so a stored issue still reads back 0
      // and follows later defaults.
      issueJSON.put("previewDurationInSeconds", previewDurationInSeconds);
      issueJSON.put("inReaderSearchEnabled", inReaderSearchEnabled);
      // The issue's own pages, not getExtractPagesList, so default pages are never stored into the
      // issue.
      issueJSON.put("extractPages", new JSONArray(extractPages));
      issueJSON.put("readerProperties", new JSONObject(readerProperties));
      JSONArray supplementsArray = new JSONArray();
      for (Issue supplement : supplements) {
        supplementsArray.put(supplement.parseToJSON());
      }
      issueJSON.put("supplements", supplementsArray);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return issueJSON;
  }

  /**
   * Lookups that miss return a bare Issue with no content id.
   */
  public boolean isNil() {
    // A null and an empty contentId both count as nil.
    return TextUtils.isEmpty(contentId);
  }

  public List<Issue> getSupplementsList() {
    return supplements;
  }

  /**
   * Extract (free) pages, 1-based: the issue's own list, else the application's default pages
   * (always the defaults in PreviewMode.APPLICATION_DEFAULT). Never null.
   */
  public List<Integer> getExtractPagesList() {
    // With its own pages, for example 2 and 3, outside APPLICATION_DEFAULT the issue uses them; an
    // empty list falls back to the defaults.
    if (!isApplicationDefaultPreviewMode() && !extractPages.isEmpty()) {
      return extractPages;
    }
    // A null default gives an empty list, so callers need no null check.
    return AppParameters.DEFAULT_PREVIEW_PAGES == null
        ? Collections.<Integer>emptyList() : AppParameters.DEFAULT_PREVIEW_PAGES;
  }

  /**
   * Length of the timed free preview: the issue's own duration, else the application's default
   * (always the default in PreviewMode.APPLICATION_DEFAULT). 0 means no timed preview.
   */
  public int getPreviewDurationInSeconds() {
    if (!isApplicationDefaultPreviewMode() && previewDurationInSeconds > 0) {
      return previewDurationInSeconds;
    }
    return AppParameters.DEFAULT_PREVIEW_DURATION_IN_SECONDS;
  }

  private static boolean isApplicationDefaultPreviewMode() {
    return AppParameters.PREVIEW_MODE == PreviewMode.APPLICATION_DEFAULT;
  }

  /**
   * Extra reader settings (e.g. READING_DIRECTION), copied as they are into the reader's extras.
   */
  public Map<String, String> getReaderProperties() {
    // The live map, not a copy.
    return readerProperties;
  }

  public boolean isInReaderSearchEnabled() {
    return inReaderSearchEnabled;
  }

  /**
   * The issue's own folder under the issues directory.
   */
  public String getLocalStoragePath() {
    // The issue file path and content id joined by "/": path P and content id 42 give P/42.
    return GenericMagDataHolder.getSharedInstance().getIssueFilePath() + "/" + contentId;
  }

  public void addPartToBeDownloaded(PartToDownload partToDownload) {
    // Each part is queued once, however often it is added.
    if (!partsToBeDownloaded.contains(partToDownload)) {
      partsToBeDownloaded.add(partToDownload);
    }
  }

  public List<PartToDownload> getPartsToBeDownloaded() {
    return partsToBeDownloaded;
  }

  @Override
  public boolean equals(Object obj) {
    // Only contentId counts: two copies of one issue with different timestamps are equal, so list
    // lookups find either.
    return obj instanceof Issue && TextUtils.equals(contentId, ((Issue) obj).contentId);
  }

  @Override
  public int hashCode() {
    // Consistent with equals; a null contentId hashes to 0.
    return contentId == null ? 0 : contentId.hashCode();
  }
}

/*
 * Reads the downloaded configuration JSON and spreads it over the static fields of AppParameters
 * and the shared GenericMagDataHolder instance. parseJson is the only entry point: it first
 * applies the "params" object, then runs one parser per section of the "display" object. Each
 * list-building parser clears its holder list before refilling it, so a repeated fetch replaces
 * the earlier data instead of adding to it. Call order matters because the overview parser reads
 * the entry order stored by parseAppParameters and looks up the rubrics and categories parsed just
 * before it.
 */
package com.melvarex.JSONParsers;

import android.text.TextUtils;

import com.melvarex.actions.UIActionParser;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.AssociatedApplicationsEntry;
import com.melvarex.model.BannerEntry;
import com.melvarex.model.BannerEntry.BannerImage;
import com.melvarex.model.CategoryPreviewEntry;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CoverBandPlacement;
import com.melvarex.model.HighlightEntry;
import com.melvarex.model.InfoEntry;
import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.LandingScreenDisplayMode;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.OverviewEntry.EntryType;
import com.melvarex.model.PlusSectionCategory;
import com.melvarex.model.PlusSectionCategory.PlusSectionMenuItem;
import com.melvarex.model.PreviewMode;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.model.SASBannerEntry;
import com.melvarex.model.SearchMode;
import com.melvarex.model.StoreSubscription.StoreSubscriptionOffer;
import com.melvarex.model.SubscriptionHighlightEntry;
import com.melvarex.model.SubscriptionType;
import com.melvarex.model.WebLink;
import com.melvarex.model.WebLinksEntry;
import com.melvarex.petrolette.GenericMagDataHolder;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchDataJSONParser
{
    /**
     * Both "params" and "display" are read with getJSONObject, so a payload missing either one
     * throws JSONException before any display section is parsed; when "display" is the missing
     * one, the params fields have already been assigned.
     */
    public static void parseJson (JSONObject displayObject) throws JSONException
    {
        parseAppParameters(displayObject.getJSONObject("params"));

        JSONObject json = displayObject.getJSONObject("display");

        // Rubrics and categories must be loaded before parseOverviewParameters, which resolves
        // each overview entry name against them; with the order swapped, no rubric or category
        // preview entry would be created.
        parseRubricIdsParameters(json);
        parseCategoriesParameters(json);
        parseStoreSubscriptionsParameters(json);
        parseEditorSubscriptionParameters(json);
        parseCorporateParameters(json);
        parseOverviewParameters(json);
        parseRssFeedParameters(json);
        parseMCParameters(json);
        parsePlusSectionParameters(json);
		parseAboutSectionParameters(json);
    }

    /**
	 * Parse parameters from params subtree in JSON and affect them to AppParameters
	 *
	 * @param objJson
	 * @throws JSONException
	 */
	private static void parseAppParameters (JSONObject objJson) throws JSONException
	{
		// Services
		AppParameters.FETCH_CONTENT_URL = objJson.optString("fetchContentsWS");
		// optString returns an empty string for an absent key, so a missing service URL becomes ""
		// rather than null.
		AppParameters.FETCH_RUBRIC_LIST_URL = objJson.optString("fetchContentContainersWS");
		AppParameters.CHECK_CONTENT_UPDATE_URL = objJson.optString("checkContentUpdatesWS");
		AppParameters.LOGIN_TO_EDITOR_URL = objJson.optString("loginToEditorWS");
		AppParameters.LOGIN_TO_CORPORATE_URL = objJson.optString("loginToKioskWS");
		AppParameters.LOGIN_TO_CORPORATE_BY_PROFILE_URL = objJson.optString("loginToKioskByProfileWS");
		AppParameters.GOOGLE_BILLING_URL = objJson.optString("purchaseGoogleProductWS");
		AppParameters.GOOGLE_PURCHASE_RESTORE_URL = objJson.optString("restorePurchasesWS");
		AppParameters.CONTENT_SEARCH_ENGINE_URL = objJson.optString("fetchSearchContentsWS");
		AppParameters.REGISTER_TO_PUSH_URL = objJson.optString("pushRegisterWS");
		AppParameters.NOTIFY_SPARE_ACTIVATION_URL = objJson.optString("spareActivationNotifyWS");
		AppParameters.MONITORING_URL = objJson.optString("monitoringWS");
		AppParameters.SHARE_APP_URL = objJson.optString("shareURL");

		// Melvarex Ad
		AppParameters.FCAD_SERVER_URL = objJson.optString("fetchAdWS");

		// Splashscreen URLs
		AppParameters.SPLASHSCREEN_BACKGROUND_URL = objJson.optString("splashscreenBackgroundUrl");
		AppParameters.SPLASHSCREEN_LOGO_URL = objJson.optString("splashscreenLogoUrl");
		AppParameters.SPLASHSCREEN_SIGNATURE_LOGO_URL = objJson.optString("splashscreenSignatureUrl");
		// Only the exact value 1 turns the flag on; an absent key (optInt gives 0) or any other
		// number such as 2 leaves it false. The other "== 1" flags below follow the same rule.
		AppParameters.IS_SIGNATURE_VISIBLE = objJson.optInt("showSignature") == 1;

		// Landing Screen Url
		AppParameters.LANDING_SCREEN_URL = objJson.optString("landingScreenUrl");
		// The default of 1 makes the landing screen skippable when the key is absent, unlike the
		// other flags, which default to off.
		AppParameters.LANDING_SCREEN_SKIPPABLE = objJson.optInt("landingScreenSkippable", 1) == 1;
		AppParameters.LANDING_SCREEN_DISPLAY_MODE =
			LandingScreenDisplayMode.fromString(objJson.optString("landingScreenDisplayMode"));

		// Mozzo store Url
		AppParameters.MOZZO_STORE_URL = objJson.optString("mozzoStoreUrl");
		AppParameters.APP_STORE_PAGE_URL = objJson.optString("appStorePageUrl");

		// Feedback popup
		AppParameters.FEEDBACK_POPUP_ENABLED = objJson.optInt("feedbackPopupEnabled", 1) == 1;

		// Default value is 3 usages
		AppParameters.READER_USAGE_COUNT_THRESHOLD =
			objJson.optInt("feedbackReaderUsageCountThreshold", 3);

		// Default value is 1 day
		AppParameters.READER_USAGE_MIN_TIME_INTERVAL =
			objJson.optInt("feedbackReaderUsageMinTimeInterval", 86400) * 1000L;

		// Preview Images URL
		AppParameters.PREVIEW_IMAGES_BASE_URL = objJson.optString("previewImagesDownloadUrl");

		// Interstitial ID
		AppParameters.FCAD_INTERSTITIAL_ID = objJson.optString("fcAdInterstitialId");

		// Smart AdServer Banner properties
		AppParameters.SAS_SITE_ID = objJson.optInt("sasSiteId");
		AppParameters.SAS_BASE_URL = objJson.optString("sasBaseUrl");
		AppParameters.SAS_INTERSTITIAL_FORMAT_ID = objJson.optLong("sasInterstitialFormatId");
		AppParameters.SAS_INTERSTITIAL_PAGE_ID = objJson.optString("sasInterstitialPageId");
		AppParameters.SAS_INTERSTITIAL_PAGE_COUNT = objJson.optInt("sasInterstitialPageCounter");
		AppParameters.SAS_HIDDEN_FOR_SUBSCRIBERS =
				objJson.optInt("sasHiddenForSubscribers") == 1;

		// AT Internet
		AppParameters.ATI_SITE_ID = objJson.optString("atiSiteId");
		AppParameters.ATI_LOG = objJson.optString("atiLog");
		AppParameters.ATI_LOG_SSL = objJson.optString("atiLogSSL");

		// An absent key gives 0 through optInt, so callers receive a zero refresh frequency rather
		// than an error.
		AppParameters.REFRESH_DATA_FREQ_IN_SECONDS = objJson.optInt("refreshDataFrequencyInSeconds");
		AppParameters.COVER_BAND_PLACEMENT_STRATEGY =
			CoverBandPlacement.fromString(objJson.optString("coverBandPlacement"));

		AppParameters.SEARCH_MODE = SearchMode.fromString(objJson.optString("searchMode"));

		// previewMode (0 otherwise)
		AppParameters.PREVIEW_MODE = PreviewMode.byOrdinal(objJson.optInt("previewMode", 0));

		// defaultPreviewDurationInSeconds
		AppParameters.DEFAULT_PREVIEW_DURATION_IN_SECONDS = objJson.optInt("defaultPreviewDurationInSeconds");

		// The list is replaced on every parse, so an absent or null "defaultPreviewPages" node
		// leaves it empty instead of keeping the pages from an earlier fetch.
		AppParameters.DEFAULT_PREVIEW_PAGES = new ArrayList<Integer>();
		if (objJson.has("defaultPreviewPages") && !objJson.isNull("defaultPreviewPages"))
		{
			JSONArray arrPages = objJson.optJSONArray("defaultPreviewPages");

			for (int i = 0 ; i < arrPages.length(); ++i)
			{
				AppParameters.DEFAULT_PREVIEW_PAGES.add(arrPages.getInt(i));
			}
		}

		// Subscription labels and redirection
		AppParameters.SUBSCRIPTION_USAGE_INFO = objJson.optString("subscriptionInfos");
		AppParameters.DEFAULT_SUBSCRIPTION_REDIRECTION =
				SubscriptionType.fromString(objJson.optString("defaultSubscriptionRedirection", "EDITOR"));

		AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN =
			objJson.optInt("closeLoginViewAfterSignIn") == 1;

		// Corporate application specific parameters
		AppParameters.IS_APPLICATION_A_CORPORATE = objJson.optInt("corporateApplication") == 1;
		AppParameters.CORPORATE_WEB_LOGIN_INTERCEPTED_URL =
			objJson.optString("corporateWebLoginInterceptedUrl");
		AppParameters.IS_CORPORATE_PRIVATE_LIBRARY_ENABLED =
			objJson.optInt("corporatePrivateLibrary") == 1;
		AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY = CorporateAutoConnect.fromString(objJson.optString("corporateAutoConnection"));

		// Free specific parameters
		AppParameters.IS_APPLICATION_FREE = objJson.optInt("isFreeApp") == 1;
		AppParameters.IS_FREE_DEVICE = objJson.optInt("isFreeDevice") == 1;
		AppParameters.IS_MOZZO_READER_DEVICE = objJson.optInt("isReaderDevice") == 1;

		// Device ownership strategy
		AppParameters.IGNORE_REGISTERED_PURCHASES = objJson.optInt("ignoreRegisteredPurchases") == 1;

		// Editor support service
		AppParameters.SUPPORT_SERVICE_EMAIL = objJson.optString("editorSupportServiceEmail");

		// Spare appliances
		AppParameters.SPARE_APPLIANCE_CODES = new ArrayList<String>();
		// optJSONArray yields null for an absent key, and the loop bound treats null as length 0,
		// so the codes list then stays empty.
		JSONArray sparesArray = objJson.optJSONArray("spareApplianceCodes");
		for (int sparesCounter = 0; sparesCounter < (sparesArray == null ? 0 : sparesArray.length()); ++sparesCounter)
			AppParameters.SPARE_APPLIANCE_CODES.add(sparesArray.getString(sparesCounter));

		// Overview Entries order
		JSONArray jsonEntries = objJson.getJSONArray("overviewEntriesOrder");
		// "overviewEntriesOrder" is read with getJSONArray and so is required; its string order
		// fixes the order in which parseOverviewParameters builds the overview.
		AppParameters.OVERVIEW_ENTRIES = new ArrayList<String>();
		for (int i=0; i<jsonEntries.length(); ++i)
			AppParameters.OVERVIEW_ENTRIES.add(jsonEntries.getString(i));

		// Only a value of exactly 1 enables tracking consent; the four text fields fall back to
		// empty strings when absent.
		AppParameters.CONSENT_TRACKING_ENABLED = objJson.optInt("trackingConsentEnabled") == 1;
		AppParameters.CONSENT_FOR_TRACKING = objJson.optString("consentTrackingText");
		AppParameters.CONSENT_POPUP_TEXT = objJson.optString("consentPopupText");
		AppParameters.CONSENT_FOR_ANALYTICS = objJson.optString("consentAnalyticsText");
		AppParameters.CONSENT_FOR_ERROR_REPORTING = objJson.optString("consentErrorReportingText");
	}

	/**
	 * Clearing first means the rubric list holds only the ids from this payload.
	 */
	private static void parseRubricIdsParameters (JSONObject objJson) throws JSONException
	{
		GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		dataHolder.clearIssueRubrics();
		parseRubrics(objJson, dataHolder);
	}

	/**
	 * Clearing first means the category list holds only the ids from this payload.
	 */
	private static void parseCategoriesParameters (JSONObject objJson) throws JSONException
	{
		GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		dataHolder.clearIssueCategories();
		parseCategories(objJson, dataHolder);
	}

	/**
	 * Each string in "rubricIds" becomes one IssueRubric, kept in array order; an absent or null
	 * node adds nothing, and duplicate ids are passed to the holder as they are.
	 */
	private static void parseRubrics(JSONObject objJson, GenericMagDataHolder dataHolder) throws JSONException {

		if(objJson.has("rubricIds") && !objJson.isNull("rubricIds"))
		{
			JSONArray rubricsJsonArr = objJson.optJSONArray("rubricIds");

			for(int i=0; i< rubricsJsonArr.length(); ++i)
			{
				dataHolder.addIssueRubric(new IssueRubric(rubricsJsonArr.getString(i)));
			}
		}
	}
	/**
	 * Each string in "categoryIds" becomes one IssueCategory, kept in array order; an absent or
	 * null node adds nothing.
	 */
	private static void parseCategories(JSONObject objJson, GenericMagDataHolder dataHolder) throws JSONException {

		if(objJson.has("categoryIds") && !objJson.isNull("categoryIds"))
		{
			JSONArray categoriesJsonArr = objJson.optJSONArray("categoryIds");

			for(int i=0; i< categoriesJsonArr.length(); ++i)
			{
				dataHolder.addIssueCategory(new IssueCategory(categoriesJsonArr.getString(i)));
			}
		}

	}

	/**
	 * Each element of "subscriptions" must be a JSON object, otherwise getJSONObject throws; the
	 * offer fills itself from that object.
	 */
	private static void parseStoreSubscriptionsParameters (JSONObject objJson) throws JSONException
	{
		GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		dataHolder.clearStoreSubscriptionsList();

		if(objJson.has("subscriptions") && !objJson.isNull("subscriptions"))
		{
			JSONArray subscriptionsJsonArr = objJson.optJSONArray("subscriptions");
			for(int i=0; i< subscriptionsJsonArr.length(); ++i)
			{
				JSONObject currentObj = subscriptionsJsonArr.getJSONObject(i);

				StoreSubscriptionOffer storeSubscriptionOffer = new StoreSubscriptionOffer();
				storeSubscriptionOffer.fillObjectFromJSON(currentObj);
				// An offer whose periodicity is still null after filling is dropped, so the holder
				// only receives offers that have a periodicity.
				if (storeSubscriptionOffer.periodicity != null)
					dataHolder.addStoreSubscriptionOffer(storeSubscriptionOffer);
			}
		}
	}

	/**
	 * The presence of the "editorSubscription" node alone switches the editor subscription on; a
	 * present node that is not an object makes getJSONObject throw.
	 */
	private static void parseEditorSubscriptionParameters (JSONObject objJson) throws JSONException
	{
		// When the node is absent, only the enabled flag is set to false; the title, URL and
		// message fields keep whatever an earlier parse stored.
		if(objJson.has("editorSubscription"))
		{
			JSONObject obj = objJson.getJSONObject("editorSubscription");

			AppParameters.EDITOR_SUBSCRIPTION_PAGE_TITLE = obj.optString("title");
			AppParameters.EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION = obj.optString("description");
			AppParameters.EDITOR_SUBSCRIPTION_URL = obj.optString("subscribeToEditorURL");
			AppParameters.EDITOR_PASSWORD_CHANGE_URL = obj.optString("passwordChangeURL");
			AppParameters.EDITOR_WEB_LOGIN_URL = obj.optString("webLoginUrl");
			AppParameters.EDITOR_WEB_LOGIN_BUTTON_TEXT = obj.optString("webLoginButtonText");
			AppParameters.EMPTY_SUBSCRIPTION_MESSAGE = obj.optString("emptySubscriptionMessage");

			AppParameters.EDITOR_SUBSCRIPTION_ENABLED = true;
		}
		else
			AppParameters.EDITOR_SUBSCRIPTION_ENABLED = false;
	}

	/**
	 * Fields are assigned only when "corporate" exists, so an absent node leaves earlier values in
	 * place.
	 */
	private static void parseCorporateParameters (JSONObject objJson)
	{
		if (objJson.has("corporate"))
		{
			JSONObject obj = objJson.optJSONObject("corporate");

			AppParameters.CORPORATE_SIGN_IN_PAGE_TITLE = obj.optString("title");
			AppParameters.CORPORATE_SIGN_IN_PAGE_DESCRIPTION = obj.optString("description");
			AppParameters.CORPORATE_WEB_LOGIN_URL = obj.optString("corporateWebLoginUrl");
			AppParameters.CORPORATE_PASSWORD_CHANGE_URL = obj.optString("passwordChangeURL");
		}
	}

	/**
	 * Builds the overview list by walking AppParameters.OVERVIEW_ENTRIES in order. A single name
	 * can add up to three entries: a rubric preview if it matches a rubric id, a category preview
	 * if it matches a category id, and a typed entry if "overview" has a node with that name. For
	 * example, the order ["news", "banner1"], where "news" is only a rubric id and "banner1" is an
	 * overview node of type "banner", gives a RUBRIC_PREVIEW entry and then a BANNER entry with
	 * identifier "banner_1".
	 */
	private static void parseOverviewParameters (JSONObject objJson) throws JSONException
	{
		GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		dataHolder.clearOverviewEntries();

		// "overview" is required; getJSONObject throws if it is absent, even when the entry order
		// lists only rubric or category ids.
		JSONObject overviewJson = objJson.getJSONObject("overview");
		JSONObject entryJson = null;

		for(int i=0; i<AppParameters.OVERVIEW_ENTRIES.size(); ++i)
		{
			String nodeName = AppParameters.OVERVIEW_ENTRIES.get(i);
			// The lookup result is used without a null check, and isNil tells whether the id
			// matched.
			final IssueRubric rubric = dataHolder.getRubricById(nodeName);

			if (!rubric.isNil())
			{
				RubricPreviewEntry rubricPreviewEntry = new RubricPreviewEntry();
				rubricPreviewEntry.entryType = EntryType.RUBRIC_PREVIEW;
				rubricPreviewEntry.identifier = rubric.getRubricId();
				dataHolder.addOverviewEntry(rubricPreviewEntry);
			}

			final IssueCategory category = dataHolder.getCategoryById(nodeName);

			if (!category.isNil())
			{
				CategoryPreviewEntry categoryPreviewEntry = new CategoryPreviewEntry();
				categoryPreviewEntry.entryType = EntryType.CATEGORY_PREVIEW;
				categoryPreviewEntry.identifier = category.getCategoryId();
				dataHolder.addOverviewEntry(categoryPreviewEntry);
			}

			// Names that are neither rubrics, categories nor overview nodes are skipped without
			// error.
			if(overviewJson.has(nodeName))
			{
				entryJson = overviewJson.getJSONObject(nodeName);
				final String entryType = entryJson.getString("type");
				EntryType type = getEntryTypeByName(entryType);
				// Each handled case fills its type-specific fields and then calls
				// addPropertiesToEntry, which is where the entry is actually added to the holder.
				// An unknown "type" maps to NONE and adds nothing.
				switch (type)
				{
				case A_LA_UNE:
					ALaUneEntry aLaUneEntry = new ALaUneEntry();
					aLaUneEntry.contentId = entryJson.getString("contentId");
					addPropertiesToEntry(aLaUneEntry, entryJson, i);
					break;
				case RUBRIC_SHORTCUT:
					RubricShortcutEntry shortcutEntry = new RubricShortcutEntry();
					JSONArray linkArray = entryJson.optJSONArray("links");
					for (int j=0; j<(linkArray == null ? 0 : linkArray.length()); ++j)
						shortcutEntry.addShortcut(linkArray.getString(j));
					addPropertiesToEntry(shortcutEntry, entryJson, i);
					break;
				case SUBSCRIPTION_HIGHLIGHT:
					SubscriptionHighlightEntry subscriptionHighlightEntry = new SubscriptionHighlightEntry();
					addPropertiesToEntry(subscriptionHighlightEntry, entryJson, i);
					break;
				case HIGHLIGHT:
					HighlightEntry highlightEntry = new HighlightEntry();
					highlightEntry.buttonTitle = entryJson.optString("buttonText");
					highlightEntry.action = UIActionParser.parseUIAction(entryJson.getString("action"));
					highlightEntry.titleColor = entryJson.optString("titleColor");
					highlightEntry.iconUrl = entryJson.optString("iconURL");
					highlightEntry.backgroundURL = entryJson.optString("backgroundURL");
					highlightEntry.backgroundColor = entryJson.optString("backgroundColor");
					addPropertiesToEntry(highlightEntry, entryJson, i);
					// Replaces the type_index identifier set by addPropertiesToEntry with the node
					// name, so highlights are identified by their JSON key.
					highlightEntry.identifier = nodeName;
					break;
				case BANNER:
					BannerEntry bannerEntry = new BannerEntry();
					bannerEntry.autoScrollPeriodInSeconds =
							entryJson.optInt("autoScrollPeriodInSeconds");
					JSONArray imagesArray = entryJson.optJSONArray("slides");
					for (int j=0; j<(imagesArray == null ? 0 : imagesArray.length()); ++j)
					{
						BannerImage bannerImage = new BannerImage();
						bannerImage.fillObjectFromJSON(imagesArray.getJSONObject(j));
						bannerEntry.addBannerImageEntry(bannerImage);
					}
					addPropertiesToEntry(bannerEntry, entryJson, i);
					break;
				case ASSOCIATED_APPLICATIONS:
					AssociatedApplicationsEntry appsEntry = new AssociatedApplicationsEntry();
					JSONArray appsArray = entryJson.optJSONArray("apps");
					for (int j=0; j<(appsArray == null ? 0 : appsArray.length()); ++j)
					{
						JSONObject appJson = appsArray.getJSONObject(j);
						AssociatedApplication application = new AssociatedApplication();
						application.label = appJson.optString("name");
						application.description = appJson.optString("description");
						application.action = UIActionParser.parseUIAction(appJson.getString("action"));
						application.iconURL = appJson.optString("iconURL");
						appsEntry.addAssociatedApplication(application);
					}
					addPropertiesToEntry(appsEntry, entryJson, i);
					break;
				case SAS_BANNER:
					SASBannerEntry smartAdserverEntry = new SASBannerEntry();
					smartAdserverEntry.formatId = entryJson.getInt("formatId");
					smartAdserverEntry.pageId = entryJson.getString("pageId");
					addPropertiesToEntry(smartAdserverEntry, entryJson, i);
					break;
				case RSS_FEED:
					RssFeedEntry rssFeedEntry = new RssFeedEntry();
					JSONArray xmlFilesArray = entryJson.getJSONArray("xmlFiles");
					// Only the first URL of "xmlFiles" is used; an empty array makes getString(0)
					// throw JSONException.
					rssFeedEntry.feedURL = xmlFilesArray.getString(0);
					addPropertiesToEntry(rssFeedEntry, entryJson, i);
					// The feed URL replaces the generated type_index identifier.
					rssFeedEntry.identifier = rssFeedEntry.feedURL;
					break;
				case INFO:
					InfoEntry infoEntry = new InfoEntry();
					infoEntry.description = entryJson.optString("description");
					// Unlike the highlight and associated application actions, which use getString
					// and are required, the info action uses optString and may be absent.
					infoEntry.action  = UIActionParser.parseUIAction(entryJson.optString("action"));
					infoEntry.buttonTitle = entryJson.optString("buttonText");
					infoEntry.backgroundURL = entryJson.optString("backgroundURL");
					addPropertiesToEntry(infoEntry, entryJson, i);
					break;
				case WEB_LINKS:
					WebLinksEntry webEntry = new WebLinksEntry();

					linkArray = entryJson.optJSONArray("links");
					for (int j=0; j<(linkArray == null ? 0 : linkArray.length()); ++j)
					{
						JSONObject linkJson = linkArray.getJSONObject(j);
						WebLink link = new WebLink();
						link.label = linkJson.optString("name");
						link.iconURL = linkJson.optString("iconURL");
						link.action = UIActionParser.parseUIAction(linkJson.optString("action"));
						link.protectionAlgoType =
							ProtectionAlgoType.parseName(linkJson.optString("protectionAlgorithm"));
						webEntry.addWebLink(link);
					}
					addPropertiesToEntry(webEntry, entryJson, i);
					break;
				case RUBRIC_PREVIEW:
				case CATEGORY_PREVIEW:
					break;
				case NONE:
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Shared tail for every typed overview entry: it sets the entry type from the node's "type",
	 * builds a default identifier, copies the title when present, and registers the entry with the
	 * holder. The index is the position of the node name in OVERVIEW_ENTRIES, not the count of
	 * entries added so far.
	 */
	private static void addPropertiesToEntry(OverviewEntry entry, JSONObject json, int index)
			throws JSONException
	{
		final String type = json.getString("type");
		entry.entryType = getEntryTypeByName(type);
		// Locale.US keeps the digits ASCII on every device locale; for example, type "banner" at
		// index 3 gives "banner_3".
		entry.identifier = String.format(Locale.US,  "%s_%d", type, index);
		// Without a "title" key the entry keeps its default title.
		if(json.has("title"))
		{
			entry.title = json.optString("title");
		}
		GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		dataHolder.addOverviewEntry(entry);
	}

	/**
	 * Maps the JSON "type" strings to EntryType with case-sensitive, null-safe comparisons;
	 * "presentation" maps to INFO, and any other value, null included, gives NONE.
	 */
	private static EntryType getEntryTypeByName(String type)
	{
		if(TextUtils.equals(type, "aLaUne"))
			return EntryType.A_LA_UNE;
		else if(TextUtils.equals(type, "rubricShortcuts"))
			return EntryType.RUBRIC_SHORTCUT;
		else if(TextUtils.equals(type, "subscriptionHighlight"))
			return EntryType.SUBSCRIPTION_HIGHLIGHT;
		else if (TextUtils.equals(type, "highlight"))
			return EntryType.HIGHLIGHT;
		else if(TextUtils.equals(type, "banner"))
			return EntryType.BANNER;
		else if(TextUtils.equals(type, "associatedApplications"))
			return EntryType.ASSOCIATED_APPLICATIONS;
		else if(TextUtils.equals(type, "sasBanner"))
			return EntryType.SAS_BANNER;
		else if(TextUtils.equals(type, "rss"))
			return EntryType.RSS_FEED;
		else if(TextUtils.equals(type, "webLinks"))
			return EntryType.WEB_LINKS;
		else if (TextUtils.equals(type, "presentation"))
			return EntryType.INFO;
		else
			return EntryType.NONE;
	}

	/**
	 * Reads at most one RSS node and replaces the whole feed list with its contents.
	 */
	private static void parseRssFeedParameters (JSONObject objJson) throws JSONException
	{
		GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		dataHolder.clearRssFeedsList();

        String rssNodeName;

        // The node is chosen by precedence: "rvfRSS" first, then "mciRSS", then "rss". If "rvfRSS"
        // exists but is null, it is still the chosen node, so no feeds are loaded even when
        // "mciRSS" is present.
        if (objJson.has("rvfRSS"))
        {
            rssNodeName = "rvfRSS";
        }
        else if (objJson.has("mciRSS"))
        {
            rssNodeName = "mciRSS";
        }
        else
        {
            rssNodeName = "rss";
        }

		// Each array element must be a JSON object, which the RssFeed fills from itself.
		if(objJson.has(rssNodeName) && !objJson.isNull(rssNodeName))
		{
			JSONArray rssFeedsJsonArr = objJson.optJSONArray(rssNodeName);
			for(int i=0; i< rssFeedsJsonArr.length(); ++i)
			{
				JSONObject currentObj = rssFeedsJsonArr.getJSONObject(i);

				RssFeed rssFeed = new RssFeed();
				rssFeed.fillObjectFromJSON(currentObj);
				dataHolder.addRssFeed(rssFeed);
			}
		}
	}

	/**
	 * Both node names are tried in turn; the second one found takes effect.
	 */
	private static void parseMCParameters (JSONObject obj) throws JSONException
	{
        parseParametersForNodeName(obj, "rvfSearch");
        parseParametersForNodeName(obj, "mciSearch");
	}

    /**
     * Each present node clears the protected URL list before adding its own entry. If both
     * "rvfSearch" and "mciSearch" exist, the list ends up holding only the "mciSearch" URL. When
     * neither exists, the list is not touched.
     */
    private static void parseParametersForNodeName(JSONObject obj, String nodeName) throws JSONException
    {
        if (obj.has(nodeName))
        {
            GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
            dataHolder.clearProtectedUrlList();

            JSONObject nodeObj = obj.getJSONObject(nodeName);

            // "url" and "protectionAlgorithm" are both required; if either is missing, getString
            // throws after the list has already been cleared.
            dataHolder.addProtectedUrl(nodeObj.getString("url"), nodeObj.getString("protectionAlgorithm"));
        }
    }

	/**
	 * Builds the "more" menu: each array element is a category with a required "categoryName" and
	 * "entries" array, and each entry becomes a menu item with a required "action".
	 */
	private static void parsePlusSectionParameters (JSONObject objJson) throws JSONException
	{
		GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		JSONArray plusSectionArr = objJson.optJSONArray("more");

		// The category list is cleared before rebuilding so that a repeated fetch does not
		// duplicate categories. A missing or non-array "more" node leaves the list empty.
		dataHolder.clearPlusSectionCategoryList();

		JSONObject currentObj;
        for(int i=0; i< (plusSectionArr == null ? 0 : plusSectionArr.length()); ++i)
        {
            currentObj = plusSectionArr.getJSONObject(i);
            PlusSectionCategory category = new PlusSectionCategory(currentObj.getString("categoryName"));

            // The "entries" array is fetched again on each pass; an element without "entries"
            // makes getJSONArray throw, and categories added before it stay in the list.
            for (int j=0; j<currentObj.getJSONArray("entries").length(); j++)
            {
                JSONObject jsonEntriesObj =  currentObj.getJSONArray("entries").getJSONObject(j);
                PlusSectionMenuItem menuItem = new PlusSectionMenuItem();

                menuItem.title =  jsonEntriesObj.optString("title");
                menuItem.iconUrl =  jsonEntriesObj.optString("iconURL");
                menuItem.action =  UIActionParser.parseUIAction(jsonEntriesObj.getString("action"));
                category.addLink(menuItem);
            }
            dataHolder.addPlusSectionCategory(category);

        }
	}

	/**
	 * The about fields change only when the "about" node exists; otherwise they keep their earlier
	 * values.
	 */
	private static void parseAboutSectionParameters (JSONObject objJson) throws JSONException
	{
		if(objJson.has("about"))
		{
			JSONObject obj = objJson.getJSONObject("about");

			AppParameters.ABOUT_VIEW_LOGO_URL = obj.optString("logoUrl");
			AppParameters.ABOUT_VIEW_DESCRIPTION = obj.optString("description");
			AppParameters.ABOUT_VIEW_SIGNATURE_URL = obj.optString("signatureUrl");
		}
	}

}

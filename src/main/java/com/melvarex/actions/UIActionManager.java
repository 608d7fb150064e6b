/*
 * Turns a UIAction into what the user sees: a fullscreen dialog, a new activity, a browser page,
 * an email chooser, or a call into shared worker, billing or podcast singletons. performUIAction
 * switches on the action type and reads named string parameters from the action; each branch
 * either wraps a child fragment in a FullscreenFragment shown through the activity's support
 * fragment manager, starts an activity, or hands off to one of the private helpers. The helpers
 * pick the store subscription screen from purchase state, build the in-app web view, and compose
 * support or plain emails. The class keeps no state of its own and only reads
 * GenericMagDataHolder, SecureDataHandler and AppParameters.
 */
package com.melvarex.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.controllers.AboutFragment;
import com.melvarex.controllers.BookmarksFragment;
import com.melvarex.controllers.ConsentFragment;
import com.melvarex.controllers.ContentsListActivity;
import com.melvarex.controllers.CorporateAccountFragment;
import com.melvarex.controllers.DialogFragmentDelegate;
import com.melvarex.controllers.EditorSubscriptionFragment;
import com.melvarex.controllers.FullscreenFragment;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.controllers.MCSearchFragment;
import com.melvarex.controllers.SearchActivity;
import com.melvarex.controllers.SettingsFragment;
import com.melvarex.controllers.StoreSubscriptionAvailableFragment;
import com.melvarex.controllers.StoreSubscriptionFragment;
import com.melvarex.controllers.StoreSubscriptionOwnedFragment;
import com.melvarex.controllers.WebFragment;
import com.melvarex.controllers.WebFragmentParams;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.ProtectedURLHelper;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.PodcastParams;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.model.StoreSubscription;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

import java.util.List;
import java.util.Locale;

/**
 * Holds only static methods and no fields, so calls don't depend on each other and can come in any
 * order.
 */
public class UIActionManager
{
    /**
     * A null context returns silently, but the action must not be null because its type is read at
     * once. Every dialog branch casts the context to AppCompatActivity, so callers must pass an
     * AppCompatActivity for those types; any action type without a case falls through the switch
     * and does nothing.
     */
    public static void performUIAction(Context context, UIAction action) {
        if (context == null) {
            return;
        }

        switch (action.getActionType()) {
            case OPEN_STORE_SUBSCRIPTION: {
                handleOpenStoreSubscription(context, action);
                break;
            }

            case OPEN_EDITOR_SUBSCRIPTION: {
                EditorSubscriptionFragment subscriptionFragment = new EditorSubscriptionFragment();
                // Built with NO_ANIMATION through newInstance, while most other dialogs use the no-argument
                // constructor and the store subscription dialog passes a slide animation style.
                FullscreenFragment editorSubscriptionDialog = FullscreenFragment.newInstance(FullscreenFragment.NO_ANIMATION);
                editorSubscriptionDialog.setChildFragment(subscriptionFragment,
                        context.getString(R.string.editor_subscription_screen_title));
                editorSubscriptionDialog.show(((AppCompatActivity)context).getSupportFragmentManager(), "editor_subscription_fragment");
                break;
            }
            case OPEN_CORPORATE_SIGN_IN: {
                CorporateAccountFragment corpoFragment = new CorporateAccountFragment();
                FullscreenFragment corpoDialog = new FullscreenFragment();
                corpoDialog.setChildFragment(corpoFragment,
                        context.getString(R.string.corpo_connection_screen_title));
                corpoDialog.show(((AppCompatActivity)context).getSupportFragmentManager(), "corporate_connection_fragment");
                break;
            }
            case OPEN_SEARCH_VIEW: {
                context.startActivity(new Intent(context, SearchActivity.class));
                break;
            }
            case OPEN_WEB_PAGE_EXTERNALLY: {
                // The URL and algorithm name come from the action's parameters and are combined
                // into a protected link before it goes to the external browser, unlike
                // OPEN_APPLICATION, which opens its store URL unchanged.
                String protectedURL = ProtectedURLHelper.buildProtectedWebLink(action.getParameterValue("action_url"), ProtectionAlgoType.parseName(action.getParameterValue("protection_algorithm")));
                Utils.openWebPageInBrowser(context, protectedURL);
                break;
            }
            case OPEN_WEB_PAGE_INTERNALLY: {
                openWebPageInWebView((AppCompatActivity) context, action);
                break;
            }
            case OPEN_SETTINGS_VIEW: {
                SettingsFragment settingsFragment = new SettingsFragment();
                FullscreenFragment settingsDialog = new FullscreenFragment();
                settingsDialog.setChildFragment(settingsFragment,
                        context.getString(R.string.settings_screen_title));
                settingsDialog.show(((AppCompatActivity)context).getSupportFragmentManager(), "settings_fragment");
                break;
            }
            case CONTACT_SUPPORT: {
                sendMailToSupport(context);
                break;
            }
            case OPEN_CONSENT_VIEW: {
                ConsentFragment consentFragment = new ConsentFragment();
                FullscreenFragment consentDialog = new FullscreenFragment();
                consentDialog.setChildFragment(consentFragment,
                        context.getString(R.string.consent_screen_title));
                consentDialog.show(((AppCompatActivity)context).getSupportFragmentManager(), "consent_fragment");
                break;
            }
            case OPEN_CREDITS_VIEW: {
                AboutFragment aboutFragment = new AboutFragment();
                FullscreenFragment aboutDialog = new FullscreenFragment();
                // The dialog title here is the "fullscreen_fragment" parameter, not a string
                // resource as in the other dialog branches.
                aboutDialog.setChildFragment(aboutFragment, action.getParameterValue("fullscreen_fragment"));
                aboutDialog.show(((AppCompatActivity)context).getSupportFragmentManager(), "about_fragment");
                break;
            }
            case OPEN_ISSUE_VIEW: {
                String contentId = action.getParameterValue("contentId");
                Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
                String actionJson = action.getParameterValue("action_json");
                String libraryCategId = action.getParameterValue("categoryId");
                // Nothing starts when the lookup yields a nil issue, so an unknown contentId just
                // does nothing.
                if (!issue.isNil()) {
                    Intent intent = new Intent(context, IssueDetailsActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP means that when IssueDetailsActivity is already in
                    // the task, the activities above it are removed instead of stacking a second
                    // copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("contentId", contentId);
                    // The optional extras are added only when non-empty, so the receiving activity
                    // can treat a missing extra as no value.
                    if (!Utils.isEmptyString(actionJson)) {
                        intent.putExtra("action_json", actionJson);
                    }
                    if (!Utils.isEmptyString(libraryCategId)) {
                        intent.putExtra("categoryId", libraryCategId);
                    }
                    context.startActivity(intent);
                }
                break;
            }
            case OPEN_RUBRIC_VIEW: {
                Intent toContentsListActivity = new Intent(context, ContentsListActivity.class);
                toContentsListActivity.putExtra("containerId", action.getParameterValue("containerId"));
                context.startActivity(toContentsListActivity);
                break;
            }
            case OPEN_BOOKMARKS_VIEW: {
                BookmarksFragment bookmarksFragment = new BookmarksFragment();
                FullscreenFragment bookmarksDialog = new FullscreenFragment();
                bookmarksDialog.setChildFragment(bookmarksFragment, context.getString(R.string.bookmarks));
                bookmarksDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "bookmarks_fragment");
                break;
            }
            case OPEN_APPLICATION: {
                Utils.openWebPageInBrowser(context, action.getParameterValue("action_store_url"));
                break;
            }
            case SEND_MAIL: {
                // The recipient comes from the "to" parameter and the body is empty; an empty
                // recipient leaves the address field unset in sendMail.
                sendMail(context, action.getParameterValue("to"),
                        context.getString(R.string.email_subject, context.getString(R.string.app_name)), "");
                break;
            }
            case RESET_DATA: {
                WorkerFragment.getWorkerFragment().resetAllCachedIssuesTimestamps();
                break;
            }
            case OPEN_AUDIO_PLAYER: {
                String id = action.getParameterValue("title");
                String mediaURL = action.getParameterValue("action_url");
                // The "title" parameter serves as both the podcast id and its displayed title.
                PodcastParams params = PodcastParams.newBuilder().setId(id).setTitle(id).setAudioURL(mediaURL).build();
                PodcastManager.getPodcastManager().playAudio(params);
                break;
            }
            case PURCHASE_ARTICLE: {
                String contentId = action.getParameterValue("articleId");
                String purchaseItemId = action.getParameterValue("productId");
                // Article purchases always go through as CONSUMABLE items, with the article id and
                // store product id taken from the action.
                WorkerFragment.getWorkerFragment().purchaseItem(contentId, purchaseItemId, PurchaseItemType.CONSUMABLE);
                break;
            }
        }
    }

    private static void handleOpenStoreSubscription(Context context, UIAction action) {
        //If no valid purchase => displays available subs
        //If valid purchase displays owned, unless if "display_available_subs" is set to true, if so, displays available subscriptions (this will display every subs to allow for upgrade)
        //If "rubricId" param is set, display this rubric's subscriptions depending on conditions above. If not set, display every subs.
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        String targetRubricId = action.getParameterValue("rubricId");
        StoreSubscriptionFragment subscriptionFragment;
        String tag;

        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or null
        // parameter counts as false.
        boolean forceAvailableSubs = Boolean.parseBoolean(action.getParameterValue("display_available_subs"));
        // Because of short-circuit evaluation, the ownership scan is skipped entirely when
        // available subscriptions are forced.
        if (forceAvailableSubs || !purchasedSubscriptionGrantsRubric(secureDataHandler, targetRubricId)) {
            subscriptionFragment = StoreSubscriptionAvailableFragment.newInstance(targetRubricId);
            tag = "store_subscription_available_fragment";
        } else {
            subscriptionFragment = StoreSubscriptionOwnedFragment.newInstance(targetRubricId);
            tag = "store_subscription_owned_fragment";
        }
        // This dialog uses the slide animation style, while the editor and search dialogs use
        // NO_ANIMATION.
        FullscreenFragment subscriptionsDialog = FullscreenFragment.newInstance(R.style.DialogAnimationSlide);
        subscriptionsDialog.setChildFragment(subscriptionFragment, context.getString(R.string.subscriptions_screen_title));
        subscriptionsDialog.show(((AppCompatActivity)context).getSupportFragmentManager(), tag);
    }

    /**
     * Walks subscriptions and their offers in list order and stops at the first visible offer that
     * has a valid purchase. That match decides the result: true when no rubric is requested,
     * otherwise whether that one subscription includes the rubric, and later subscriptions are not
     * examined. Returns false when no visible offer has a valid purchase, including when the lists
     * are empty.
     */
    private static boolean purchasedSubscriptionGrantsRubric(SecureDataHandler secureDataHandler, String targetRubricId) {
        List<StoreSubscription> storeSubscriptions = GenericMagDataHolder.getSharedInstance().getStoreSubscriptions();
        for (StoreSubscription subscription : storeSubscriptions) {
            List<StoreSubscription.StoreSubscriptionOffer> offers = subscription.getStoreSubscriptionOfferList();
            for (StoreSubscription.StoreSubscriptionOffer offer : offers) {
                // Hidden offers never count, even when the user holds a valid purchase for them.
                if (!offer.visible) continue;
                PurchasedSubscriptionOffer purchasedSubscriptionOffer = secureDataHandler.getPurchasedSubscriptionOfferByProductId(offer.productId);
                if (!purchasedSubscriptionOffer.isNil() && purchasedSubscriptionOffer.isSubscriptionStillValid()) {
                    if (Utils.isEmptyString(targetRubricId)) {
                        return true;
                    } else {
                        return subscription.subscriptionIncludesRubric(targetRubricId);
                    }
                }
            }
        }
        return false;
    }

    private static void openWebPageInWebView(final AppCompatActivity activity, final UIAction action) {
        String actionId = action.getParameterValue("action_identifier");
        // TextUtils.equals accepts null, so a missing identifier falls through to the generic web
        // page path.
        if (TextUtils.equals(actionId, "rvfSearch") ||
                TextUtils.equals(actionId, "mciSearch")) {
            displayMCSearch(activity, actionId);
        } else {
            String title = action.getParameterValue("fullscreen_fragment");
            final String url = action.getParameterValue("action_url");
            String newURL = url;
            // The consent parameter is added to the URL only when consent tracking is enabled;
            // otherwise the raw URL is used.
            if (AppParameters.CONSENT_TRACKING_ENABLED) {
                newURL = Utils.appendConsentParamToUrl(url);
            }
            final ProtectionAlgoType protectionAlgoType = ProtectionAlgoType.parseName(action.getParameterValue("protection_algorithm"));
            // newURL is reassigned above, so the lambda can't capture it; this effectively final
            // copy is what the resolver closes over.
            final String resolvedUrl = newURL;
            // The lambda builds the protected link only when the resolver is invoked, not when the
            // params are built.
            WebFragmentParams webFragmentParams = new WebFragmentParams.Builder()
                    .withTitle(title)
                    .withProtectedURLResolver(() -> ProtectedURLHelper.buildProtectedWebLink(resolvedUrl, protectionAlgoType))
                    .build();
            WebFragment webFragment = WebFragment.newInstance(webFragmentParams);
            // The activity must also implement DialogFragmentDelegate, or this cast throws
            // ClassCastException.
            webFragment.setDialogFragmentDelegate((DialogFragmentDelegate) activity);
            webFragment.show(activity.getSupportFragmentManager(), "web_fragment");
        }
    }

    private static void displayMCSearch(final AppCompatActivity activity, String actionId) {
        // Only "rvfSearch" and "mciSearch" reach here, so anything other than "rvfSearch" gets the
        // MCI search title.
        String title = TextUtils.equals(actionId, "rvfSearch") ? activity.getString(R.string.rvf_search) : activity.getString(R.string.mci_search);
        MCSearchFragment searchFragment = new MCSearchFragment();
        FullscreenFragment webDialog = FullscreenFragment.newInstance(FullscreenFragment.NO_ANIMATION);
        webDialog.setChildFragment(searchFragment, title);
        webDialog.show(activity.getSupportFragmentManager(), "mc_search_web_fragment");
    }

    private static void sendMailToSupport(Context context) {
        String androidOSVersion = Build.VERSION.RELEASE;
        // Joins manufacturer and model with a single space, for example "Acme X1" from "Acme" and
        // "X1".
        String deviceModel = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
        // The language code and the country code go into the mail body in that order, so the
        // email_body format arguments must keep it.
        String languageCode = Locale.getDefault().getLanguage();
        String countryCode = Locale.getDefault().getCountry();
        // Reads ANDROID_ID through the application context rather than the passed context.
        String androidID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String appVersion = "5.6.1";
        String appFullVersion = "5.6.1";
        String mozzoDeviceInfo = getMozzoDeviceInfo(context);

        // The format arguments fill the email_body placeholders in this order: app name, OS
        // release, device model, language, country, Android ID, app version, full version, reader
        // mode text, so a change in order here or in the resource shifts every field.
        String body = context.getString(R.string.email_body, context.getString(R.string.app_name), androidOSVersion,
                deviceModel, languageCode, countryCode, androidID, appVersion, appFullVersion, mozzoDeviceInfo);
        sendMail(context, AppParameters.SUPPORT_SERVICE_EMAIL, context.getString(R.string.email_subject, context.getString(R.string.app_name)), body);
    }

    /**
     * The combined case is checked first, because either single-flag branch would otherwise match
     * first and hide it. When neither flag is set the result is an empty string, so that part of
     * the body stays blank.
     */
    private static String getMozzoDeviceInfo(Context context) {
        if (AppParameters.IS_FREE_DEVICE && AppParameters.IS_MOZZO_READER_DEVICE) {
            return context.getString(R.string.mozzo_and_free_reader_device_mode);
        } else if (AppParameters.IS_FREE_DEVICE) {
            return context.getString(R.string.free_reader_mode);
        } else if (AppParameters.IS_MOZZO_READER_DEVICE) {
            return context.getString(R.string.mozzo_reader_mode);
        }
        return "";
    }

    private static void sendMail(Context context, String mailTo, String mailSubject, String mailBody) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 is the MIME type of an email message, so the chooser offers apps that
        // handle mail.
        intent.setType("message/rfc822");
        // With no recipient, EXTRA_EMAIL is left out and the user fills in the address in the mail
        // app.
        if (!Utils.isEmptyString(mailTo)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        intent.putExtra(Intent.EXTRA_TEXT, mailBody);
        try {
            // Wrapping the intent in a chooser lets the user pick a client each time; if no
            // activity can handle it, the catch below shows a long toast instead of crashing.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_email_client)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.no_email_client), Toast.LENGTH_LONG).show();
        }
    }
}

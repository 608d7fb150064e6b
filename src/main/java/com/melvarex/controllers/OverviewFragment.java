/*
 * Builds a magazine app's home screen from the ordered overview entries held in the shared
 * GenericMagDataHolder. For most entries it adds a typed child view, usually preceded by a spacer,
 * to an OverviewView, and wires each view's clicks to UIActionManager actions. The fragment
 * listens on the EventBus from onCreate to onDestroy: overview-loaded events rebuild the screen,
 * while download, data, unlock, billing, RSS and push events go to module delegates or remove
 * banners. Rubric preview, category preview and RSS delegates are kept in lists that each rebuild
 * empties, so list-based forwarding reaches only delegates of the current views.
 */
package com.melvarex.controllers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.adapters.ApplicationsPagerAdapter;
import com.melvarex.adapters.BannerPagerAdapter;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.OverviewLoadedEvent;
import com.melvarex.events.PushActivationEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AssociatedApplicationsEntry;
import com.melvarex.model.BannerEntry;
import com.melvarex.model.CategoryPreviewEntry;
import com.melvarex.model.HighlightEntry;
import com.melvarex.model.InfoEntry;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.model.SASBannerEntry;
import com.melvarex.model.SearchMode;
import com.melvarex.model.SubscriptionHighlightEntry;
import com.melvarex.model.WebLink;
import com.melvarex.model.WebLinksEntry;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.overview.ALaUneView;
import com.melvarex.views.overview.AssociatedApplicationsView;
import com.melvarex.views.overview.BannerView;
import com.melvarex.views.overview.CategoryPreviewView;
import com.melvarex.views.overview.InfoView;
import com.melvarex.views.overview.OverviewView;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.overview.RubricPreviewView;
import com.melvarex.views.overview.RubricShortcutsView;
import com.melvarex.views.overview.SASBannerLayout;
import com.melvarex.views.overview.SubscriptionHighlightView;
import com.melvarex.views.overview.WebLinksView;
import com.melvarex.views.widget.BannerWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

public class OverviewFragment extends Fragment {

    /**
     * Identifier of the highlight entry promoting a store subscription; it also serves as that
     * banner's view tag, so the banner can be skipped when building and removed on unlock once any
     * store subscription has been purchased.
     */
    private static final String STORE_SUB_BANNER_IDENTIFIER = "highlightSubscription";

    /**
     * Process-wide holder whose overview entries decide what gets built, and which click callbacks
     * query by identifier to recover the entry behind a view.
     */
    private GenericMagDataHolder genericMagDataHolder;
    /**
     * Replaced each time an A la une entry is configured and null until the first one is, which is
     * why the event handlers null-check it.
     */
    private ALaUneModuleDelegate aLaUneModuleDelegate;
    private SubscriptionHighlightModuleDelegate subscriptionHighlightModuleDelegate;
    /**
     * Created once in onCreate and kept across rebuilds, so it can receive unlock events even
     * before any SAS banner exists.
     */
    private SASBannerModuleDelegate sasBannerModuleDelegate;
    /**
     * Each of these three lists holds one delegate per view of its kind built in the current pass;
     * createOverviewFromData empties them before rebuilding.
     */
    private List<RubricPreviewModuleDelegate> rubricPreviewModuleDelegateList;
    private List<CategoryPreviewModuleDelegate> categoryPreviewModuleDelegateList;
    private List<RssFeedModuleDelegate> rssFeedModuleDelegateList;
    private OverviewView overviewView;
    /**
     * True only during onViewCreated when the saved orientation differs from the current one.
     */
    private boolean rotated = false;
    /**
     * Created per view creation in onViewCreated because it needs a Context; it shows and
     * dismisses billing progress for this screen.
     */
    private OnBillingEventAction onBillingEventAction;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lists and SAS delegate exist before registration below, because the event handlers
        // iterate them and may run as soon as the fragment is registered.
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        rubricPreviewModuleDelegateList = new ArrayList<>();
        categoryPreviewModuleDelegateList = new ArrayList<>();
        sasBannerModuleDelegate = new SASBannerModuleDelegate();
        rssFeedModuleDelegateList = new ArrayList<>();

        // Registration lasts until onDestroy, beyond any single view, so handlers can run while no
        // view exists; onOverviewLoaded guards that case with getView.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's root must be an OverviewView for this cast; attachToRoot is false because
        // the fragment manager attaches the returned view itself.
        overviewView = (OverviewView) inflater.inflate(R.layout.overview_layout, container, false);
        overviewView.setOverviewViewCallback(overviewViewCallback);
        return overviewView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "ORIENTATION" so onViewCreated can compare it with the orientation of the
        // recreated view.
        outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Rotation is detected here, since onViewStateRestored only runs after this method, by
        // comparing the orientation saved in onSaveInstanceState with the current one; a null
        // bundle, meaning a fresh creation, always counts as not rotated.
        rotated = savedInstanceState != null &&
                savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation;

        // Needs a Context, so it is built here rather than in onCreate.
        onBillingEventAction = new OnBillingEventAction(requireContext());

        // When entries were already loaded, for example when the view is recreated after a
        // rotation, the screen is built immediately; otherwise it stays empty until an
        // OverviewLoadedEvent arrives.
        if (!genericMagDataHolder.getOverviewEntries().isEmpty()) {
            createOverviewFromData();
        }

        if (!rotated) {
            // Logging the "ACCUEIL" screen view is skipped after a rotation so that turning the
            // device does not count as a second visit.
            AnalyticsManager.getAnalyticsManagerInstance().addScreen("ACCUEIL", null, null);
        }

        // Cleared so the flag only ever describes the view creation that just ran.
        rotated = false;
    }

    /**
     * Rebuilds the whole overview from the shared holder each time it fires and logs the home
     * screen view, while the view exists; otherwise onViewCreated builds it when the view comes
     * back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOverviewLoaded(OverviewLoadedEvent overviewLoadedEvent) {
        // A null view means the event arrived while the fragment had no view, when overviewView
        // would be absent or detached.
        if (getView() != null) {
            createOverviewFromData();
            AnalyticsManager.getAnalyticsManagerInstance().addScreen("ACCUEIL", null, null);
        }

        // The feedback and consent popups are offered only while app startup has not yet been
        // marked completed, so later reloads of the overview do not show them again. Once the
        // state is saved they are committed allowing state loss and show when the screen starts
        // again.
        if (!genericMagDataHolder.isAppStartupCompleted()) {
            processUserFeedbackInvite();
            processConsentInvite();
        }
    }

    /**
     * Adds the popup as a tagged child fragment without a container view, only when the feedback
     * manager reports that feedback is available.
     */
    private void processUserFeedbackInvite() {
        UserFeedbackManager userFeedbackManager = new UserFeedbackManager(requireContext());
        if (userFeedbackManager.isUserFeedbackAvailable()) {
            UserFeedbackPopup userFeedbackPopup = new UserFeedbackPopup();
            getChildFragmentManager().beginTransaction().add(userFeedbackPopup, "user_feedback_fragment").commitAllowingStateLoss();
        }
    }

    /**
     * Returns early once the stored answer under answer_cookies_advice_key_name is true; a user
     * who never answered reads the false default and gets the popup.
     */
    private void processConsentInvite() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        if (sharedPreferences.getBoolean(getString(R.string.answer_cookies_advice_key_name), false))
            return;

        ConsentPopup consentPopup = new ConsentPopup();
        getChildFragmentManager().beginTransaction().add(consentPopup, "user_consent_popup_fragment").commitAllowingStateLoss();
    }

    /**
     * Requires overviewView to exist, so it is only called once onCreateView has run. Everything
     * is torn down and rebuilt, and views appear in the same order as the holder's entries.
     */
    private void createOverviewFromData() {

        // Header buttons are reapplied from static app parameters on every rebuild.
        overviewView.setEditorSubscriptionButtonVisible(AppParameters.EDITOR_SUBSCRIPTION_ENABLED);
        overviewView.setSearchButtonVisible(AppParameters.SEARCH_MODE == SearchMode.WEB);
        overviewView.setCorporateSignInButtonVisible(AppParameters.IS_APPLICATION_A_CORPORATE);

        // Emptying the delegate lists keeps later download, unlock and RSS events away from
        // delegates whose views are about to be removed.
        if (!rubricPreviewModuleDelegateList.isEmpty()) {
            rubricPreviewModuleDelegateList.clear();
        }

        if (!categoryPreviewModuleDelegateList.isEmpty()) {
            categoryPreviewModuleDelegateList.clear();
        }

        if (!rssFeedModuleDelegateList.isEmpty()) {
            rssFeedModuleDelegateList.clear();
        }

        // The previous children are removed and the rubric flag is reset so the first rubric
        // preview of this pass is again marked as first.
        overviewView.clearOverview();
        isFirstRubricPreview = true;

        // Each entry is cast to the class matching its entryType; an entryType not handled below
        // adds nothing.
        for (OverviewEntry overviewEntry : genericMagDataHolder.getOverviewEntries()) {
            switch (overviewEntry.entryType) {
                case A_LA_UNE:
                    configureALaUneView((ALaUneEntry) overviewEntry);
                    break;
                case RUBRIC_SHORTCUT:
                    configureRubricShortcutsView((RubricShortcutEntry) overviewEntry);
                    break;
                case SUBSCRIPTION_HIGHLIGHT:
                    configureSubscriptionHighlightView((SubscriptionHighlightEntry) overviewEntry);
                    break;
                case RUBRIC_PREVIEW:
                    configureRubricPreviewView((RubricPreviewEntry) overviewEntry);
                    break;
                case CATEGORY_PREVIEW:
                    configureCategoryPreviewView((CategoryPreviewEntry) overviewEntry);
                    break;
                case BANNER:
                    configureBannerView((BannerEntry) overviewEntry);
                    break;
                case HIGHLIGHT:
                    configureHighlightView((HighlightEntry) overviewEntry);
                    break;
                case ASSOCIATED_APPLICATIONS:
                    configureAssociatedApplicationsView((AssociatedApplicationsEntry) overviewEntry);
                    break;
                case SAS_BANNER:
                    configureSASBannerView((SASBannerEntry) overviewEntry);
                    break;
                case RSS_FEED:
                    configureRSSFeedView((RssFeedEntry) overviewEntry);
                    break;
                case INFO:
                    configureInfoView((InfoEntry) overviewEntry);
                    break;
                case WEB_LINKS:
                    configureWebLinksView((WebLinksEntry) overviewEntry);
                    break;
            }
        }

        // The push advice always comes after every entry, with its own leading spacer.
        if (AppParameters.PUSH_DISABLED) {
            addPushActivationAdvice();
        }

        // A trailing spacer is added only when there are at least two entries; a single INFO
        // entry, for example, gets none and is centered instead.
        if (genericMagDataHolder.getOverviewEntries().size() > 1) {
            overviewView.addSpaceBetweenViews();
        }
    }

    /**
     * The widget is tagged with the description string itself, the same value
     * onPushActivationEventReceived passes to removeChildViewWithTag.
     */
    private void addPushActivationAdvice() {

        BannerWidget.BannerWidgetAdapter bannerWidgetAdapter = new BannerWidget.BannerWidgetAdapter();
        bannerWidgetAdapter.text = getString(R.string.activate_push_description);
        bannerWidgetAdapter.buttonTitle = getString(R.string.activate_push);

        BannerWidget bannerWidget = new BannerWidget(requireContext());
        bannerWidget.fillViewWithData(bannerWidgetAdapter);
        bannerWidget.setTag(getString(R.string.activate_push_description));

        overviewView.addSpaceBetweenViews();
        overviewView.addChildView(bannerWidget);

        bannerWidget.setBannerWidgetCallback(activatePushBannerCallback);
    }

    /**
     * The view is attached before the new delegate configures it, and the delegate field is
     * overwritten by each A la une entry.
     */
    private void configureALaUneView(ALaUneEntry aLaUneEntry) {

        ALaUneView aLaUneView = new ALaUneView(requireContext());
        overviewView.addChildView(aLaUneView);

        aLaUneModuleDelegate = new ALaUneModuleDelegate(requireContext());
        aLaUneModuleDelegate.configureALaUneView(aLaUneEntry, aLaUneView);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {

        // Once a store subscription exists, the subscription promotion banner is removed by its
        // identifier tag, but only while this fragment is resumed.
        if (isResumed() && hasStoreSubscription()) {
            overviewView.removeChildViewWithTag(STORE_SUB_BANNER_IDENTIFIER);
        }

        // The cast requires the host to be MainActivity; progress is dismissed only when no dialog
        // fragment is showing there.
        if (isResumed() && !((MainActivity) requireActivity()).isFragmentDialogShown()) {
            onBillingEventAction.dismissProgressMessageIfAny();
        }

        // Covers are refreshed in every current rubric and category preview after unlocked content
        // changes.
        for (RubricPreviewModuleDelegate rubricPreviewModuleDelegate : rubricPreviewModuleDelegateList) {
            rubricPreviewModuleDelegate.refreshCovers();
        }

        for (CategoryPreviewModuleDelegate categoryPreviewModuleDelegate : categoryPreviewModuleDelegateList) {
            categoryPreviewModuleDelegate.refreshCovers();
        }

        // Always notified, even when no SAS banner was built, since this delegate exists from
        // onCreate.
        sasBannerModuleDelegate.handleUnlockContentEvent();

        for (RssFeedModuleDelegate rssFeedModuleDelegate : rssFeedModuleDelegateList) {
            rssFeedModuleDelegate.handleUnlockContentEvent();
        }

        // Closes the editor subscription screen after an unlock when the app parameter asks for
        // it.
        if (AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN) {
            Utils.closeEditorSubscriptionScreen(requireActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent) {
        // Billing events are handled only while resumed and no dialog fragment is shown; otherwise
        // they are dropped, not queued.
        if (isResumed() && !((MainActivity) requireActivity()).isFragmentDialogShown()) {
            onBillingEventAction.handleBillingEvent(billingEvent, overviewView);
        }
    }

    /**
     * Adds one link per shortcut map entry, in the map's iteration order.
     */
    private void configureRubricShortcutsView(RubricShortcutEntry rubricShortcutEntry) {

        overviewView.addSpaceBetweenViews();

        RubricShortcutsView rubricShortcutsView = new RubricShortcutsView(requireContext());
        for (Map.Entry<String, String> rubricEntry : rubricShortcutEntry.getAllShortcuts().entrySet()) {
            rubricShortcutsView.addLink(rubricEntry.getKey(), rubricEntry.getValue());
        }

        overviewView.addChildView(rubricShortcutsView);
        rubricShortcutsView.setRubricShortcutsViewCallback(rubricShortcutsViewCallback);
    }

    /**
     * Unlike the A la une case, this delegate and view get the Activity rather than just a
     * Context.
     */
    private void configureSubscriptionHighlightView(SubscriptionHighlightEntry subscriptionHighlightEntry) {

        overviewView.addSpaceBetweenViews();

        SubscriptionHighlightView subscriptionHighlightView = new SubscriptionHighlightView(requireActivity());

        subscriptionHighlightModuleDelegate = new SubscriptionHighlightModuleDelegate(requireActivity());
        subscriptionHighlightModuleDelegate.configureSubscriptionHighlightView(subscriptionHighlightEntry, subscriptionHighlightView);
        overviewView.addChildView(subscriptionHighlightView);
    }

    private void configureHighlightView(HighlightEntry highlightEntry) {

        // With identifier equal to the store banner constant and a non-empty purchase list,
        // nothing is added, not even the spacer.
        if (TextUtils.equals(highlightEntry.identifier, STORE_SUB_BANNER_IDENTIFIER) && hasStoreSubscription()) {
            return;
        }

        overviewView.addSpaceBetweenViews();

        BannerWidget.BannerWidgetAdapter bannerWidgetAdapter = new BannerWidget.BannerWidgetAdapter();
        bannerWidgetAdapter.text = highlightEntry.title;
        bannerWidgetAdapter.buttonTitle = highlightEntry.buttonTitle;
        bannerWidgetAdapter.iconURL = highlightEntry.iconUrl;
        bannerWidgetAdapter.textColor = highlightEntry.titleColor;
        bannerWidgetAdapter.backgroundColor = highlightEntry.backgroundColor;
        bannerWidgetAdapter.backgroundURL = highlightEntry.backgroundURL;

        BannerWidget bannerWidget = new BannerWidget(requireContext());
        // The identifier is stored twice, under the view_tag_key key and as the plain view tag.
        bannerWidget.setTag(R.string.view_tag_key, highlightEntry.identifier);
        bannerWidget.setTag(highlightEntry.identifier);
        bannerWidget.fillViewWithData(bannerWidgetAdapter);

        overviewView.addChildView(bannerWidget);

        // Clicks pass the identifier back, which bannerWidgetCallback uses to look the entry up
        // again.
        bannerWidget.setBannerWidgetCallback(bannerWidgetCallback);
    }

    /**
     * Read fresh on each call: true as soon as one purchased subscription is stored.
     */
    private boolean hasStoreSubscription() {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

        return !secureDataHandler.getAllPurchasedSubscriptions().isEmpty();
    }

    /**
     * True until the first rubric preview of a build pass has been handed out;
     * createOverviewFromData sets it back to true.
     */
    private boolean isFirstRubricPreview = true;

    private void configureRubricPreviewView(RubricPreviewEntry rubricPreviewEntry) {

        overviewView.addSpaceBetweenViews();

        RubricPreviewView rubricPreviewView = new RubricPreviewView(requireActivity());
        overviewView.addChildView(rubricPreviewView);
        RubricPreviewModuleDelegate rubricPreviewModuleDelegate = new RubricPreviewModuleDelegate(requireContext());
        // Registered immediately, before its configuration runs, so events arriving in between
        // still reach it.
        rubricPreviewModuleDelegateList.add(rubricPreviewModuleDelegate);

        // Capture the flag now, since it is reset before the posted runnable executes
        boolean isFirst = isFirstRubricPreview;
        // Configuration is posted to the view's queue, so it runs after the current build pass and
        // its view insertions have finished.
        overviewView.post(() -> {
            rubricPreviewModuleDelegate.configureRubricPreviewView(rubricPreviewEntry, rubricPreviewView, isFirst);
        });

        // With entries [RUBRIC_PREVIEW, CATEGORY_PREVIEW, RUBRIC_PREVIEW], the first rubric
        // preview captures true and the second captures false.
        isFirstRubricPreview = false;
    }

    /**
     * Like rubric previews, the delegate joins its list immediately while its view configuration
     * is posted to run later.
     */
    private void configureCategoryPreviewView(CategoryPreviewEntry categoryPreviewEntry) {

        overviewView.addSpaceBetweenViews();

        CategoryPreviewView categoryPreviewView = new CategoryPreviewView(requireActivity());
        overviewView.addChildView(categoryPreviewView);
        CategoryPreviewModuleDelegate categoryPreviewModuleDelegate = new CategoryPreviewModuleDelegate(requireContext());
        categoryPreviewModuleDelegateList.add(categoryPreviewModuleDelegate);

        overviewView.post(() -> {
            categoryPreviewModuleDelegate.configureCategoryPreviewView(categoryPreviewEntry, categoryPreviewView, isFirstRubricPreview);
        });
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread in posting order instead of running the
     * handler inside the poster's call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIssueDownloadEventReceived(IssueDownloadEvent issueDownloadEvent) {
        if (aLaUneModuleDelegate != null) {
            aLaUneModuleDelegate.handleDownloadEvent(issueDownloadEvent);
        }

        for (RubricPreviewModuleDelegate rubricPreviewModuleDelegate : rubricPreviewModuleDelegateList) {
            rubricPreviewModuleDelegate.handleDownloadEvent(issueDownloadEvent);
        }

        for (CategoryPreviewModuleDelegate categoryPreviewModuleDelegate : categoryPreviewModuleDelegateList) {
            categoryPreviewModuleDelegate.handleDownloadEvent(issueDownloadEvent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent dataLoadedEvent) {
        if (aLaUneModuleDelegate != null) {
            aLaUneModuleDelegate.refreshALaUne();
        }

        for (RubricPreviewModuleDelegate rubricPreviewModuleDelegate : rubricPreviewModuleDelegateList) {
            rubricPreviewModuleDelegate.refreshCovers();
        }

        for (CategoryPreviewModuleDelegate categoryPreviewModuleDelegate : categoryPreviewModuleDelegateList) {
            categoryPreviewModuleDelegate.refreshCovers();
        }
    }

    /**
     * Each image click performs that image's own UIAction; the pager pages are managed by this
     * fragment's child fragment manager.
     */
    private void configureBannerView(BannerEntry bannerEntry) {

        overviewView.addSpaceBetweenViews();

        BannerView bannerView = new BannerView(requireActivity());
        bannerView.setTag(R.string.view_tag_key, bannerEntry.identifier);

        BannerPagerAdapter bannerPagerAdapter = new BannerPagerAdapter(getChildFragmentManager());
        bannerPagerAdapter.setImagesList(bannerEntry.getBannerImageList());
        bannerPagerAdapter.setBannerImageClickListener(bannerImage -> {
            UIActionManager.performUIAction(requireActivity(), bannerImage.getAction());
        });

        bannerView.getViewPager().setAdapter(bannerPagerAdapter);

        // The period is converted from seconds to milliseconds in long arithmetic, so 5 seconds
        // becomes 5000 ms without int overflow.
        bannerView.createDotsIfAny(bannerEntry.getBannerImageList().size(), bannerEntry.autoScrollPeriodInSeconds * 1000L);

        overviewView.addChildView(bannerView);
    }


    /**
     * The "more" button is enabled only when the store URL parameter is non-empty; the dot count
     * equals the number of associated applications.
     */
    private void configureAssociatedApplicationsView(AssociatedApplicationsEntry associatedApplicationsEntry) {

        overviewView.addSpaceBetweenViews();

        AssociatedApplicationsView.AssociatedApplicationsViewAdapter associatedApplicationsViewAdapter = new AssociatedApplicationsView.AssociatedApplicationsViewAdapter();
        associatedApplicationsViewAdapter.title = associatedApplicationsEntry.title;
        associatedApplicationsViewAdapter.isMoreButtonEnabled = !Utils.isEmptyString(AppParameters.MOZZO_STORE_URL);
        associatedApplicationsViewAdapter.dotsCount = associatedApplicationsEntry.getAssociatedApplicationList().size();

        AssociatedApplicationsView associatedApplicationsView = new AssociatedApplicationsView(requireContext());

        ApplicationsPagerAdapter applicationsPagerAdapter = new ApplicationsPagerAdapter(getChildFragmentManager());
        applicationsPagerAdapter.setAssociatedApplicationsList(associatedApplicationsEntry.getAssociatedApplicationList());
        // Opening an application also sends a "application_associée_ouverte" tag carrying the
        // action's "action_url" parameter.
        applicationsPagerAdapter.setAssociatedApplicationClickListener(associatedApplication -> {
            UIActionManager.performUIAction(requireContext(), associatedApplication.action);

            AnalyticTag analyticTag = AnalyticTag.newInstance("application_associée_ouverte");
            analyticTag.addParameter("url", associatedApplication.action.getParameterValue("action_url"));
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
        });

        associatedApplicationsView.getViewPager().setAdapter(applicationsPagerAdapter);
        associatedApplicationsView.fillViewWithData(associatedApplicationsViewAdapter);
        associatedApplicationsView.setTag(R.string.view_tag_key, associatedApplicationsEntry.identifier);

        overviewView.addChildView(associatedApplicationsView);

        associatedApplicationsView.setAssociatedApplicationsViewCallback(associatedApplicationsViewCallback);
    }

    private void configureSASBannerView(SASBannerEntry sasBannerEntry) {

        // When the delegate reports SAS hidden for subscribers, the entry adds nothing, including
        // its spacer.
        if (sasBannerModuleDelegate.isSASHiddenForSubscribers()) {
            return;
        }

        overviewView.addSpaceBetweenViews();

        SASBannerLayout sasBannerLayout = new SASBannerLayout(requireContext());
        // The layout is registered with the shared delegate before being filled with the site,
        // page and format ids.
        sasBannerModuleDelegate.addSASBanner(sasBannerLayout);
        sasBannerLayout.fillViewWithData(AppParameters.SAS_SITE_ID, sasBannerEntry.pageId, sasBannerEntry.formatId);

        overviewView.addChildView(sasBannerLayout);
    }

    private void configureRSSFeedView(RssFeedEntry rssFeedEntry) {

        overviewView.addSpaceBetweenViews();

        RssFeedView rssFeedView = new RssFeedView(requireContext());
        overviewView.addChildView(rssFeedView);

        // The delegate is bound to its view at construction and listed right away so feed-loaded
        // events reach it; its configuration is posted like the previews'.
        RssFeedModuleDelegate rssFeedModuleDelegate = new RssFeedModuleDelegate(rssFeedView);
        rssFeedModuleDelegateList.add(rssFeedModuleDelegate);

        overviewView.post(() -> {
            rssFeedModuleDelegate.configureRSSFeedView(rssFeedView, rssFeedEntry);
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent rssFeedLoadedEvent) {
        // Every RSS delegate receives every feed-loaded event.
        for (RssFeedModuleDelegate rssFeedModuleDelegate : rssFeedModuleDelegateList) {
            rssFeedModuleDelegate.handleRssFeedLoadedEvent(rssFeedLoadedEvent);
        }
    }

    /**
     * Builds an info card whose click performs the entry's action, found again by identifier.
     */
    private void configureInfoView(InfoEntry infoEntry) {
        overviewView.addSpaceBetweenViews();

        InfoView.InfoViewAdapter infoViewAdapter = new InfoView.InfoViewAdapter();
        infoViewAdapter.description = infoEntry.description;
        infoViewAdapter.buttonTitle = infoEntry.buttonTitle;
        infoViewAdapter.backgroundURL = infoEntry.backgroundURL;

        InfoView infoView = new InfoView(requireContext());
        infoView.fillViewWithData(infoViewAdapter);
        infoView.setTag(R.string.view_tag_key, infoEntry.identifier);

        overviewView.addChildView(infoView);

        // Counts all overview entries, not built views, so content is centered only when this info
        // entry is the sole entry.
        if (genericMagDataHolder.getOverviewEntries().size() == 1) {
            overviewView.centerContent();
        }

        infoView.setInfoViewCallback(infoViewCallback);
    }

    /**
     * Links are added in list order, so the index later reported by the callback matches the
     * position in getWebLinkList().
     */
    private void configureWebLinksView(WebLinksEntry webLinksEntry) {
        overviewView.addSpaceBetweenViews();

        WebLinksView.WebLinksViewAdapter webLinksViewAdapter = new WebLinksView.WebLinksViewAdapter();
        webLinksViewAdapter.title = webLinksEntry.title;

        for (WebLink webLink : webLinksEntry.getWebLinkList()) {
            webLinksViewAdapter.addWebLink(webLink.iconURL, webLink.label);
        }

        WebLinksView webLinksView = new WebLinksView(requireContext());
        webLinksView.fillViewWithData(webLinksViewAdapter);
        webLinksView.setTag(R.string.view_tag_key, webLinksEntry.identifier);

        overviewView.addChildView(webLinksView);
        webLinksView.setWebLinksViewCallback(webLinksViewCallback);
    }

    /**
     * Each header button maps to one fixed UIAction type with no parameters.
     */
    private final OverviewView.OverviewViewCallback overviewViewCallback = new OverviewView.OverviewViewCallback() {
        @Override
        public void onEditorLoginButtonClicked() {
            UIActionManager.performUIAction(requireContext(),
                    new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION));
        }

        @Override
        public void onSearchButtonClicked() {
            UIActionManager.performUIAction(
                    requireContext(),
                    new UIAction(UIAction.UIActionType.OPEN_SEARCH_VIEW));
        }

        @Override
        public void onCorporateConnectionButtonClicked() {
            UIActionManager.performUIAction(
                    requireContext(),
                    new UIAction(UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN));

        }
    };

    /**
     * The shortcut's container id is forwarded as the "containerId" parameter of an open-rubric
     * action.
     */
    private final RubricShortcutsView.RubricShortcutsViewCallback rubricShortcutsViewCallback = containerId -> {
        UIAction openRubricAction = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
        openRubricAction.addParameter("containerId", containerId);

        UIActionManager.performUIAction(requireContext(), openRubricAction);
    };

    /**
     * Resolves the clicked highlight by identifier and returns without action when the holder
     * reports a nil entry; the cast assumes the identifier belongs to a HighlightEntry.
     */
    private final BannerWidget.BannerWidgetCallback bannerWidgetCallback = identifier -> {

        if (genericMagDataHolder.getOverviewEntryById(identifier).isNil()) {
            return;
        }

        HighlightEntry highlightEntry = (HighlightEntry) genericMagDataHolder.getOverviewEntryById(identifier);

        // For internally opened web pages, the highlight title is passed under
        // "fullscreen_fragment"; the parameter is added to the entry's stored action on each
        // click.
        if (highlightEntry.action.getActionType() == UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY) {
            highlightEntry.action.addParameter("fullscreen_fragment", highlightEntry.title);
        }

        UIActionManager.performUIAction(requireActivity(), highlightEntry.action);
    };

    /**
     * Ignores the identifier and always opens the settings view.
     */
    private final BannerWidget.BannerWidgetCallback activatePushBannerCallback = identifier -> {
        UIActionManager.performUIAction(requireActivity(), new UIAction(UIAction.UIActionType.OPEN_SETTINGS_VIEW));
    };

    /**
     * Ignores the container id and opens the store URL in an external browser.
     */
    private final AssociatedApplicationsView.AssociatedApplicationsViewCallback associatedApplicationsViewCallback = containerId -> {
        UIAction openWebAction = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
        openWebAction.addParameter("action_url", AppParameters.MOZZO_STORE_URL);

        UIActionManager.performUIAction(requireActivity(), openWebAction);
    };

    /**
     * Returns without action for a nil entry; otherwise performs the info entry's own action.
     */
    private final InfoView.InfoViewCallback infoViewCallback = identifier -> {

        if (genericMagDataHolder.getOverviewEntryById(identifier).isNil()) {
            return;
        }

        InfoEntry infoEntry = (InfoEntry) genericMagDataHolder.getOverviewEntryById(identifier);

        UIActionManager.performUIAction(requireActivity(), infoEntry.action);
    };

    /**
     * The identifier selects the WebLinksEntry and actionIndex selects the link within its list,
     * so index 2 means getWebLinkList().get(2).
     */
    private final WebLinksView.WebLinksViewCallback webLinksViewCallback = (identifier, actionIndex) -> {

        if (genericMagDataHolder.getOverviewEntryById(identifier).isNil()) {
            return;
        }

        WebLinksEntry webLinksEntry = (WebLinksEntry) genericMagDataHolder.getOverviewEntryById(identifier);
        WebLink webLink = webLinksEntry.getWebLinkList().get(actionIndex);

        if (webLink.action.getActionType() == UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY) {
            webLink.action.addParameter("fullscreen_fragment", webLinksEntry
                    .getWebLinkList()
                    .get(actionIndex)
                    .label);
        }

        // The link's protection algorithm is passed in its string form with the action.
        webLink.action.addParameter("protection_algorithm", webLink.protectionAlgoType.toString());
        UIActionManager.performUIAction(requireActivity(), webLink.action);

        // After the action is performed, a "lien_web_ouvert" tag records the link's "action_url".
        AnalyticTag analyticTag = AnalyticTag.newInstance("lien_web_ouvert");
        analyticTag.addParameter("url", webLink.action.getParameterValue("action_url"));
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushActivationEventReceived(PushActivationEvent pushActivationEvent) {

        // The advice banner is removed only once PUSH_DISABLED reads false, using the same string
        // tag it was added with.
        if (!AppParameters.PUSH_DISABLED) {
            overviewView.removeChildViewWithTag(getString(R.string.activate_push_description));
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering here mirrors registration in onCreate, so events keep arriving across view
        // recreations until the fragment itself is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

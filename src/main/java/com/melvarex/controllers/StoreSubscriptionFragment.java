/*
 * Base fragment of the store subscription screen. It works out which offers the user owns, lets a
 * subclass turn the data holder's subscriptions into item adapters, and renders them with a
 * usage-info item at the end. On view creation it fills the owned-offer and product-id lists,
 * draws once, and then asks the WorkerFragment for store details. Price results, unlocks and
 * billing events arrive on the main thread over EventBus, which stays registered from onCreate to
 * onDestroy. Each buy button carries a "subscriptionIndex_offerIndex" tag, which the shared
 * callback turns back into the offer to buy or switch to.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.StoreSubscription;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.ActionButtonCallback;
import com.melvarex.views.subscription.StoreOfferItemView;
import com.melvarex.views.subscription.StoreSubscriptionView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class StoreSubscriptionFragment extends Fragment {
	
	protected StoreSubscriptionView storeSubscriptionView;
	protected List<StoreSubscription.StoreSubscriptionOffer> ownedSubscriptionOffers;
	protected GenericMagDataHolder genericMagDataHolder;
	protected SecureDataHandler secureDataHandler;
	protected Runnable executeOnSubscriptionPurchased;
	protected String linkedRubricId;
	private List<String> productIdsToQuery;
	private List<Object> adapterList;
	private boolean rotated = false;
	private OnBillingEventAction onBillingEventAction;
	/**
	 * Example: tag "1_2" selects the third offer of the second subscription. If the user owns
	 * another offer of that subscription, the purchase becomes an update from the first owned one;
	 * otherwise it is a new purchase.
	 */
	private final ActionButtonCallback actionButtonCallback = (offerIndexTag) -> {
		SubOfferIndex index = SubOfferIndex.fromString(offerIndexTag);
		// An offer not found in the data holder has the tag "-1_-1" and nothing to purchase.
		if (index.subscriptionIndex < 0 || index.offerIndex < 0) return;
		
		// The indices point into the data holder's current lists, so they match only while those
		// lists keep the order they had when the tags were built.
		StoreSubscription storeSubscription = genericMagDataHolder.getStoreSubscriptions().get(index.subscriptionIndex);
		StoreSubscription.StoreSubscriptionOffer offer = storeSubscription.getStoreSubscriptionOfferList().get(index.offerIndex);
		
		List<StoreSubscription.StoreSubscriptionOffer> currentlySubscribedOffers = new ArrayList<>(storeSubscription.getStoreSubscriptionOfferList());
		// retainAll compares with the offers' equals, leaving only the owned offers that belong to
		// this subscription.
		currentlySubscribedOffers.retainAll(ownedSubscriptionOffers);
		
		if (currentlySubscribedOffers.isEmpty()) {
			WorkerFragment.getWorkerFragment().purchaseSubscription(offer.productId);
		} else {
			WorkerFragment.getWorkerFragment().updateSubscription(offer.productId, currentlySubscribedOffers.get(0).productId);
		}
		
	};
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment stays registered for its whole life until onDestroy, and the billing
		// subscribers check isAdded before using the activity-bound helper.
		EventBus.getDefault().register(this);
		
		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
		productIdsToQuery = new ArrayList<>();
		adapterList = new ArrayList<>();
		ownedSubscriptionOffers = new ArrayList<>();
		Bundle args = requireArguments();
		// A null or empty id means no rubric filter; see subscriptionDeliversLinkedRubricIds.
		linkedRubricId = args.getString("rubricId");
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		storeSubscriptionView = (StoreSubscriptionView) inflater.inflate(R.layout.store_subscription_layout, container, false);
		return storeSubscriptionView;
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onBillingEventAction = new OnBillingEventAction(requireContext());
		
		// Owned offers must be known before the adapters are built, since the subclass uses them
		// to skip subscriptions.
		fillSubscriptionListsFromModel();
		fillAdaptersWithData();
		
		if (!productIdsToQuery.isEmpty()) {
			// The first drawing uses whatever prices SecureDataHandler already holds. The list is
			// redrawn from onQueryPriceResultEventReceived when that event reports new data.
			WorkerFragment.getWorkerFragment().queryDetailsForSubscriptions(productIdsToQuery);
		}
		
		// Analytics
		AnalyticTag tag = AnalyticTag.newInstance("offres_abonnements_affich\u00e9es");
		AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Send a page view hit
		if (!rotated) {
			AnalyticsManager.getAnalyticsManagerInstance().addScreen("ABONNEMENTS_STORE", null, null);
		}
		rotated = false;
	}
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
	}
	
	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// A rotation happened when the orientation saved in "onSaveInstanceState" differs from the current one; no page view is sent then
		rotated = (savedInstanceState != null) && (savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation);
	}
	
	private void fillSubscriptionListsFromModel() {
		// Both lists are rebuilt from scratch on each call, since this also runs after every
		// unlock.
		if (!ownedSubscriptionOffers.isEmpty()) ownedSubscriptionOffers.clear();
		if (!productIdsToQuery.isEmpty()) productIdsToQuery.clear();
		
		for (StoreSubscription subscription : genericMagDataHolder.getStoreSubscriptions()) {
			if (!subscriptionDeliversLinkedRubricIds(subscription)) continue;
			
			for (StoreSubscription.StoreSubscriptionOffer offer : subscription.getStoreSubscriptionOfferList()) {
				// Every offer of a matching subscription is queried, whether visible or not and
				// whether owned or not.
				productIdsToQuery.add(offer.productId);
				PurchasedSubscriptionOffer ownedSubscription = secureDataHandler.getPurchasedSubscriptionOfferByProductId(offer.productId);
				
				// An offer counts as owned only when a purchase record exists and is still valid,
				// so an expired purchase makes it buyable again.
				if (!ownedSubscription.isNil() && ownedSubscription.isSubscriptionStillValid()) {
					ownedSubscriptionOffers.add(offer);
				}
			}
		}
	}
	
	protected boolean subscriptionDeliversLinkedRubricIds(StoreSubscription subscription) {
		// Without a linked rubric, every subscription qualifies.
		if (Utils.isEmptyString(linkedRubricId)) return true;
		
		return subscription.subscriptionIncludesRubric(linkedRubricId);
	}
	
	private void fillAdaptersWithData() {
		if (!adapterList.isEmpty()) adapterList.clear();
		generateAdaptersFromData(adapterList);
		// The usage info is always the last item, after the subclass adapters, even when no
		// adapter was added.
		adapterList.add(AppParameters.SUBSCRIPTION_USAGE_INFO);
		storeSubscriptionView.fillViewWithData(adapterList, actionButtonCallback);
	}
	
	protected abstract void generateAdaptersFromData(List<Object> adapterList);
	
	protected void generateOtherOffersAdapters(List<StoreSubscription.StoreSubscriptionOffer> otherOffers, List<StoreOfferItemView.StoreOfferItemViewAdapter> otherOffersAdapters) {
		for (StoreSubscription.StoreSubscriptionOffer offer : otherOffers) {
			// Hidden offers get no row.
			if (!offer.visible) continue;
			
			StoreOfferItemView.StoreOfferItemViewAdapter storeOfferItemViewAbout = new StoreOfferItemView.StoreOfferItemViewAdapter();
			
			storeOfferItemViewAbout.title = resolveSubscribeToPeriodTitle(offer);
			int trialDays = secureDataHandler.getTrialPeriodForProductId(offer.productId);
			storeOfferItemViewAbout.trialPeriod = (trialDays > 0) ? getString(R.string.trial_period, getResources().getQuantityString(R.plurals.days, trialDays, trialDays)) : "";
			storeOfferItemViewAbout.price = secureDataHandler.getPriceForProductId(offer.productId);
			storeOfferItemViewAbout.actionButtonTag = resolveIndexForOffer(offer).toString();
			
			otherOffersAdapters.add(storeOfferItemViewAbout);
		}
	}
	
	/**
	 * Finds the position of the offer in the data holder by equals. When it is not found, the
	 * result is (-1, -1), which gives the tag "-1_-1", and a tap on that button does nothing.
	 */
	protected SubOfferIndex resolveIndexForOffer(StoreSubscription.StoreSubscriptionOffer offer) {
		for (int subIndex = 0; subIndex < genericMagDataHolder.getStoreSubscriptions().size(); subIndex++) {
			StoreSubscription subscription = genericMagDataHolder.getStoreSubscriptions().get(subIndex);
			for (int offerIndex = 0; offerIndex < subscription.getStoreSubscriptionOfferList().size(); offerIndex++) {
				StoreSubscription.StoreSubscriptionOffer aOffer = subscription.getStoreSubscriptionOfferList().get(offerIndex);
				// Matching uses equals, so the first equal offer in holder order wins.
				if (aOffer.equals(offer)) {
					return new SubOfferIndex(subIndex, offerIndex);
				}
			}
		}
		return new SubOfferIndex(-1, -1);
	}
	
	/**
	 * Example: rubrics named A and B give "A \ B". Rubric ids not found in the holder are skipped,
	 * and if none is found the result is an empty string.
	 */
	protected static String resolveOfferName(StoreSubscription storeSubscription) {
		StringBuilder stringBuilder = new StringBuilder();
		for (String rubricId : storeSubscription.getAssociatedRubricIds()) {
			IssueRubric rubric = GenericMagDataHolder.getSharedInstance().getRubricById(rubricId);
			if (!rubric.isNil()) {
				stringBuilder.append(rubric.getRubricName());
				stringBuilder.append(" \\ ");
			}
		}
		if (stringBuilder.length() > 0)
			stringBuilder.setLength(stringBuilder.length() - 3); // To remove the last " \ " string built in the last iteration
		return stringBuilder.toString();
	}
	
	protected String resolveSubscribeToPeriodTitle(StoreSubscription.StoreSubscriptionOffer offer) {
		// A non-empty offerName replaces the periodicity title, and a periodicity outside the five
		// cases gives an empty title.
		if (!Utils.isEmptyString(offer.offerName)) {
			return offer.offerName;
		}
		String title = "";
		switch (offer.periodicity) {
			case WEEKLY:
				title = getString(R.string.subscription_for_period, getString(R.string.one_week));
				break;
			case MONTHLY:
				title = getString(R.string.subscription_for_period, getString(R.string.one_month));
				break;
			case QUARTERLY:
				title = getString(R.string.subscription_for_period, getString(R.string.three_months));
				break;
			case SEMI_ANNUALLY:
				title = getString(R.string.subscription_for_period, getString(R.string.six_months));
				break;
			case ANNUALLY:
				title = getString(R.string.subscription_for_period, getString(R.string.one_year));
				break;
		}
		return title;
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onQueryPriceResultEventReceived(QueryPriceResultEvent queryPriceResultEvent) {
		//Enable monitoring to debug content query failure
		for (StoreSubscription subscription : genericMagDataHolder.getStoreSubscriptions()) {
			for (StoreSubscription.StoreSubscriptionOffer offer : subscription.getStoreSubscriptionOfferList()) {
				// Every subscription in the holder is checked, not only those of the linked
				// rubric. One monitoring message is sent for each offer still without a price,
				// even when the result brings no new data.
				if (Utils.isEmptyString(secureDataHandler.getPriceForProductId(offer.productId))) {
					// Subscription detail not available from store
					MonitoringManager.sendMonitoringMessage(genericMagDataHolder, MonitoringManager.MonitoringActionType.BILLING_ERROR, offer.productId);
				}
			}
		}
		
		// Without new data, the list stays as drawn.
		if (!queryPriceResultEvent.areNewDataAvailable()) return;
		fillAdaptersWithData();
	}
	
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
		if (isAdded()) {
			onBillingEventAction.dismissProgressMessageIfAny();
		}
		
		// The owned list is refreshed first, so both the subclass runnable and the redraw see the
		// new purchase.
		fillSubscriptionListsFromModel();
		if (executeOnSubscriptionPurchased != null)
			executeOnSubscriptionPurchased.run();
		fillAdaptersWithData();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBillingEventReceived(BillingEvent billingEvent) {
		if (isAdded()) {
			onBillingEventAction.handleBillingEvent(billingEvent, storeSubscriptionView);
		}
	}
	
	@Override
	public void onDestroy() {
		// Unregistering here pairs with the registration in onCreate, so no event reaches a
		// destroyed fragment.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	protected static class SubOfferIndex {
		private final int subscriptionIndex;
		private final int offerIndex;
		
		private SubOfferIndex(int subscriptionIndex, int offerIndex) {
			this.subscriptionIndex = subscriptionIndex;
			this.offerIndex = offerIndex;
		}
		
		@NonNull
		@Override
		public String toString() {
			// Locale.US keeps the digits ASCII, so fromString can parse the tag back. Negative
			// indices give "-1_-1", which still splits into two tokens because the minus sign is
			// not an underscore.
			return String.format(Locale.US, "%d_%d", subscriptionIndex, offerIndex);
		}
		
		private static SubOfferIndex fromString(String str) {
			String[] tokens = str.split("_");
			return new SubOfferIndex(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]));
		}
	}
}

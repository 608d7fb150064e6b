/*
 * Lists the subscriptions the user can still buy, filtered to the rubric given at creation, inside
 * the shared store subscription screen. The base class calls generateAdaptersFromData, which turns
 * each subscription from the data holder into one item adapter. Each item has a main offer, chosen
 * by visibility and lowest price, with the remaining visible offers as secondary rows. A
 * subscription is left out if the user already owns any of its offers. After a purchase unlocks
 * content, the hosting dialog is closed and the subscription screen for the same rubric is opened.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.StoreSubscription;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.StoreOfferItemView;
import com.melvarex.views.subscription.StoreSubscriptionAvailableItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StoreSubscriptionAvailableFragment extends StoreSubscriptionFragment {
	
	/**
	 * The rubric id travels in the arguments so it survives recreation. The base onCreate reads it
	 * back, and a null or empty id shows all subscriptions.
	 */
	public static StoreSubscriptionAvailableFragment newInstance(String rubricId) {
		StoreSubscriptionAvailableFragment fragment = new StoreSubscriptionAvailableFragment();
		
		Bundle args = new Bundle();
		args.putString("rubricId", rubricId);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The base class runs this from onUnlockContentEventReceived, after the owned-offer list
		// has been refreshed. It does nothing when no fragment is registered under the dialog tag.
		executeOnSubscriptionPurchased = () -> {
			AppCompatDialogFragment dialogParent = (AppCompatDialogFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("store_subscription_available_fragment");
			if (dialogParent == null) return;
			dialogParent.dismiss();
			
			UIAction action = new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION);
			action.addParameter("rubricId", linkedRubricId);
			UIActionManager.performUIAction(requireActivity(), action);
		};
	}
	
	@Override
	protected void generateAdaptersFromData(List<Object> adapterList) {
		for (StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptions()) {
			if (!subscriptionDeliversLinkedRubricIds(storeSubscription)) continue;
			
			StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter storeSubscriptionItemViewAdapter = new StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter();
			
			storeSubscriptionItemViewAdapter.title = resolveOfferName(storeSubscription);
			
			// A copy is taken because the main offer is removed from it further down, which must
			// not alter the data holder's list.
			List<StoreSubscription.StoreSubscriptionOffer> cleanedStoreSubscriptionOfferList = new ArrayList<>(storeSubscription.getStoreSubscriptionOfferList());
			// Owning any offer of this subscription excludes the whole subscription; disjoint
			// compares offers with their equals.
			if (!Collections.disjoint(ownedSubscriptionOffers, cleanedStoreSubscriptionOfferList)) continue;
			
			StoreSubscription.StoreSubscriptionOffer sosOffer = selectDisplayedOffer(cleanedStoreSubscriptionOfferList);
			if (sosOffer != null) {
				
				// The cover shown is that of the newest issue across the rubrics of the chosen
				// offer.
				Issue displayedIssue = selectDisplayedIssueForSubscription(sosOffer);
				storeSubscriptionItemViewAdapter.coverUrl = displayedIssue.coverURL;
				storeSubscriptionItemViewAdapter.coverSpareUrl = displayedIssue.coverSpareURL;
				storeSubscriptionItemViewAdapter.coverTimestamp = displayedIssue.coverTimestamp;
				
				storeSubscriptionItemViewAdapter.selectedOfferTitle = resolveSubscribeToPeriodTitle(sosOffer);
				int trialDays = secureDataHandler.getTrialPeriodForProductId(sosOffer.productId);
				// Example: 7 trial days gives the trial_period text built with the days plural for
				// 7. Zero or fewer gives an empty string, which the accessibility text still
				// appends.
				storeSubscriptionItemViewAdapter.trialPeriod = (trialDays > 0) ? getString(R.string.trial_period, getResources().getQuantityString(R.plurals.days, trialDays, trialDays)) : "";
				storeSubscriptionItemViewAdapter.price = secureDataHandler.getPriceForProductId(sosOffer.productId);
				storeSubscriptionItemViewAdapter.actionButtonTag = resolveIndexForOffer(sosOffer).toString();
				
				// Removing the main offer leaves only the others for the secondary rows, so it is
				// not listed twice.
				cleanedStoreSubscriptionOfferList.remove(sosOffer);
				
				generateOtherOffersAdapters(cleanedStoreSubscriptionOfferList, storeSubscriptionItemViewAdapter.storeOfferItemViewAdapters);
				storeSubscriptionItemViewAdapter.accessibilityDescription = buildAccessibilityDescription(storeSubscriptionItemViewAdapter);
				
				adapterList.add(storeSubscriptionItemViewAdapter);
			}
		}
	}
	
	private Issue selectDisplayedIssueForSubscription(StoreSubscription.StoreSubscriptionOffer sosOffer) {
		
		List<IssueRubric> associatedRubrics = new ArrayList<>();
		for (IssueRubric ir : genericMagDataHolder.getIssueRubrics()) {
			if (sosOffer.associatedRubricIds.contains(ir.getRubricId())) {
				associatedRubrics.add(ir);
			}
		}
		
		// Starting from a new Issue means the result is never null. When no content id of a
		// matching rubric has a later publication timestamp, this empty Issue is returned.
		Issue mostRecentIssue = new Issue();
		for (IssueRubric associatedRubric : associatedRubrics) {
			for (String issueId : associatedRubric.getContentIds()) {
				Issue anIssue = genericMagDataHolder.getIssueByContentId(issueId);
				if (anIssue.publicationTimestamp > mostRecentIssue.publicationTimestamp) {
					mostRecentIssue = anIssue;
				}
			}
		}
		
		return mostRecentIssue;
	}
	
	/**
	 * A single offer is shown only if it is visible. With several offers, the visible one with the
	 * lowest digit-only price wins. If none is visible, null comes back.
	 */
	private StoreSubscription.StoreSubscriptionOffer selectDisplayedOffer(List<StoreSubscription.StoreSubscriptionOffer> offers) {
		if (offers.size() == 1) {
			StoreSubscription.StoreSubscriptionOffer offer = offers.get(0);
			return offer.visible ? offer : null;
		}
		StoreSubscription.StoreSubscriptionOffer selectedOffer = null;
		int lowestPrice = 999999;
		for (StoreSubscription.StoreSubscriptionOffer offer : offers) {
			if (!offer.visible) continue;
			// Only digits are kept, so separators drop out: "4,99 €" becomes 499 and "49,99 €"
			// becomes 4999, so the first is picked. An equal price keeps the earlier offer, and an
			// empty price counts as 0.
			int offerPrice = getNumberFromString(secureDataHandler.getPriceForProductId(offer.productId));
			if (offerPrice < lowestPrice) {
				selectedOffer = offer;
				lowestPrice = offerPrice;
			}
		}
		return selectedOffer;
	}
	
	private int getNumberFromString(String string) {
		if (Utils.isEmptyString(string)) return 0;
		StringBuilder stringWithoutCurrency = new StringBuilder();
		for (int i = 0; i < string.length(); i++) {
			if (Character.isDigit(string.charAt(i))) {
				stringWithoutCurrency.append(string.charAt(i));
			}
		}
		return Integer.parseInt(stringWithoutCurrency.toString());
	}
	
	private String buildAccessibilityDescription(StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter adapter) {
		StringBuilder builder = new StringBuilder();
		// The text is the main offer's sentence and its trial text, then one sentence and trial
		// text for each secondary offer, all separated by spaces.
		builder.append(getString(R.string.access_available_subscription_description, adapter.title, adapter.selectedOfferTitle, adapter.price));
		builder.append(" ");
		builder.append(adapter.trialPeriod);
		builder.append(" ");
		for (StoreOfferItemView.StoreOfferItemViewAdapter sioivAdapter : adapter.storeOfferItemViewAdapters) {
			builder.append(getString(R.string.access_subscription_offer_description, sioivAdapter.title, sioivAdapter.price));
			builder.append(" ");
			builder.append(sioivAdapter.trialPeriod);
			builder.append(" ");
		}
		return builder.toString();
	}
}

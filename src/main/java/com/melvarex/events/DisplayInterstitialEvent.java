/*
 * Carries the ad name and ad type of an interstitial display request. Both are set once in the
 * constructor and never changed.
 */
package com.melvarex.events;

import com.melvarex.fcframework.model.FCAdType;

/**
 * Évènement demandant l'affichage d'une publicité interstitielle.
 */
public class DisplayInterstitialEvent
{
	private final String adName;
	private final FCAdType fcAdType;

	public DisplayInterstitialEvent(String adName, FCAdType fcAdType)
	{
		this.adName = adName;
		this.fcAdType = fcAdType;
	}

	public String getAdName()
	{
		return adName;
	}

	public FCAdType getFcAdType()
	{
		return fcAdType;
	}
}

package com.melvarex.fcframework.model;

/**
 * Type de publicité, tel que le serveur le nomme ("adType").
 */
public enum FCAdType
{
	/**
	 * The only constant, so a server adType of any other name has no match.
	 */
	INTERSTITIAL
}

package com.melvarex.fcframework.model;

/**
 * Écoute les évènements de l'interstitiel.
 */
public interface FCInterstitialListener
{
	/**
	 * L'utilisateur a sélectionné la publicité.
	 */
	void onInterstitialClicked();
}

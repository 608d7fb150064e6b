package com.melvarex.fcframework.model;

/**
 * Description d'une publicité renvoyée par le serveur ; les chemins des images sont renseignés
 * une fois celles-ci téléchargées.
 */
public class FCAdData
{
	public FCAdType adType;
	public String campaignName;
	/**
	 * Orientation de l'écran pour laquelle la publicité est faite (valeurs de
	 * Configuration.ORIENTATION_*), 0 pour les deux.
	 */
	public int adOrientation;
	public int durationInSeconds;
	public long modificationTimestamp;
	public String portraitImageURL;
	public String landscapeImageURL;
	public String redirectionURL;
	/**
	 * Stays null until the portrait image is downloaded; the URL field above is what the server
	 * gives.
	 */
	public String portraitImagePath;
	public String landscapeImagePath;
}

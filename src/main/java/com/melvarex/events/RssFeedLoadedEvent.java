package com.melvarex.events;

/**
 * Évènement envoyé lorsqu'un flux RSS a été téléchargé.
 */
public class RssFeedLoadedEvent
{
	/**
	 * The URL is the only link between the event and the section of its feed.
	 */
	private final String feedUrl;

	public RssFeedLoadedEvent(String feedUrl)
	{
		this.feedUrl = feedUrl;
	}

	/**
	 * @return l'adresse du flux chargé
	 */
	public String getFeedUrl()
	{
		return feedUrl;
	}
}

package com.melvarex.events;

/**
 * Évènement envoyé à la réception des prix demandés au store.
 */
public class QueryPriceResultEvent
{
	/**
	 * False means the store answered but sent no new prices.
	 */
	private final boolean newDataAvailable;

	public QueryPriceResultEvent(boolean newDataAvailable)
	{
		this.newDataAvailable = newDataAvailable;
	}

	/**
	 * @return true si de nouveaux prix ont été reçus
	 */
	public boolean areNewDataAvailable()
	{
		return newDataAvailable;
	}
}

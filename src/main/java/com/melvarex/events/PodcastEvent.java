package com.melvarex.events;

import com.melvarex.model.PodcastParams;

/**
 * Évènement envoyé à chaque changement d'état de la lecture d'un podcast.
 */
public class PodcastEvent
{
	private final State state;
	private final PodcastParams podcastParams;

	/**
	 * Both values are stored as given, without checks. A null PodcastParams reaches subscribers
	 * unchanged.
	 */
	public PodcastEvent(State state, PodcastParams podcastParams)
	{
		this.state = state;
		this.podcastParams = podcastParams;
	}

	public State getState()
	{
		return state;
	}

	/**
	 * @return les paramètres du podcast concerné
	 */
	public PodcastParams getPodcastParams()
	{
		return podcastParams;
	}

	public enum State
	{
		PLAYING,
		PAUSED,
		STOPPED
	}
}

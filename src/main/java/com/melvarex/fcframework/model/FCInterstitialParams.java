package com.melvarex.fcframework.model;

/**
 * Ce que l'interstitiel affiche : ses images déjà téléchargées, son orientation, sa durée et
 * l'adresse ouverte quand on le sélectionne.
 */
public class FCInterstitialParams
{
	private final int adOrientation;
	private final int durationInSeconds;
	private final String portraitImagePath;
	private final String landscapeImagePath;
	private final String redirectionURL;
	private final FCInterstitialListener listener;

	/**
	 * Copies the builder's values without checking them, so paths, URL and listener may be null.
	 */
	private FCInterstitialParams(Builder builder)
	{
		adOrientation = builder.adOrientation;
		durationInSeconds = builder.durationInSeconds;
		portraitImagePath = builder.portraitImagePath;
		landscapeImagePath = builder.landscapeImagePath;
		redirectionURL = builder.redirectionURL;
		listener = builder.listener;
	}

	public int getAdOrientation()
	{
		return adOrientation;
	}

	public int getDurationInSeconds()
	{
		return durationInSeconds;
	}

	public String getPortraitImagePath()
	{
		return portraitImagePath;
	}

	public String getLandscapeImagePath()
	{
		return landscapeImagePath;
	}

	public String getRedirectionURL()
	{
		return redirectionURL;
	}

	public FCInterstitialListener getListener()
	{
		return listener;
	}

	public static class Builder
	{
		/**
		 * Left unset it stays 0, which FCAdData's rule reads as both orientations.
		 */
		private int adOrientation;
		/**
		 * Stays 0 when withDurationInSeconds is never called.
		 */
		private int durationInSeconds;
		private String portraitImagePath;
		private String landscapeImagePath;
		private String redirectionURL;
		private FCInterstitialListener listener;

		public Builder withAdOrientation(int adOrientation)
		{
			this.adOrientation = adOrientation;
			return this;
		}

		public Builder withDurationInSeconds(int durationInSeconds)
		{
			this.durationInSeconds = durationInSeconds;
			return this;
		}

		public Builder withPortraitImagePath(String portraitImagePath)
		{
			this.portraitImagePath = portraitImagePath;
			return this;
		}

		public Builder withLandscapeImagePath(String landscapeImagePath)
		{
			this.landscapeImagePath = landscapeImagePath;
			return this;
		}

		public Builder withRedirectionURL(String redirectionURL)
		{
			this.redirectionURL = redirectionURL;
			return this;
		}

		public Builder withListener(FCInterstitialListener listener)
		{
			this.listener = listener;
			return this;
		}

		/**
		 * Can be called more than once; each call gives a separate object with the builder's
		 * current values.
		 */
		public FCInterstitialParams build()
		{
			return new FCInterstitialParams(this);
		}
	}
}

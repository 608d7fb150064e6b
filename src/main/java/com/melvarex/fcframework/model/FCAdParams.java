package com.melvarex.fcframework.model;

import com.melvarex.fcframework.helpers.FCAdManager;

import java.util.Map;

/**
 * Paramètres de chargement d'une publicité : l'adresse du service, l'identifiant de la publicité,
 * le dossier racine où ses images sont gardées, les paramètres envoyés et le listener.
 */
public class FCAdParams
{
	private final String serverUrl;
	private final String adId;
	private final String filePath;
	private final Map<String, String> parameters;
	private final FCAdManager.FCAdListener listener;

	/**
	 * Takes the builder's values as they are and checks nothing, so an unset field stays null.
	 */
	private FCAdParams(Builder builder)
	{
		serverUrl = builder.serverUrl;
		adId = builder.adId;
		filePath = builder.filePath;
		// The map is kept by reference, so changes the caller makes afterwards show through here.
		parameters = builder.parameters;
		listener = builder.listener;
	}

	public String getServerUrl()
	{
		return serverUrl;
	}

	public String getAdId()
	{
		return adId;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public Map<String, String> getParameters()
	{
		return parameters;
	}

	public FCAdManager.FCAdListener getListener()
	{
		return listener;
	}

	/**
	 * Each with-method returns this same builder so calls chain; unset fields stay null in the
	 * result.
	 */
	public static class Builder
	{
		private String serverUrl;
		private String adId;
		private String filePath;
		private Map<String, String> parameters;
		private FCAdManager.FCAdListener listener;

		public Builder withServerUrl(String serverUrl)
		{
			this.serverUrl = serverUrl;
			return this;
		}

		public Builder withAdId(String adId)
		{
			this.adId = adId;
			return this;
		}

		public Builder withFilePath(String filePath)
		{
			this.filePath = filePath;
			return this;
		}

		public Builder withParameters(Map<String, String> parameters)
		{
			this.parameters = parameters;
			return this;
		}

		public Builder withListener(FCAdManager.FCAdListener listener)
		{
			this.listener = listener;
			return this;
		}

		public FCAdParams build()
		{
			return new FCAdParams(this);
		}
	}
}

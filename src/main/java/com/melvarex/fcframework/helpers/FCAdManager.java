/*
 * Fetches one interstitial ad description from a server, downloads its portrait image and then its
 * landscape image, and tells a weakly held listener on the main thread that the ad is ready. A
 * single shared instance keeps the last parameters, the listener and the parsed ad data between
 * calls. That stored data is read later by displayInterstitial, which turns it into an
 * interstitial fragment. So displayInterstitial needs a load whose data has arrived, which
 * onAdReady signals.
 */
package com.melvarex.fcframework.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.HandlerCompat;

import com.melvarex.fcframework.controllers.FCInterstitialFragment;
import com.melvarex.fcframework.model.FCAdData;
import com.melvarex.fcframework.model.FCAdParams;
import com.melvarex.fcframework.model.FCAdType;
import com.melvarex.fcframework.model.FCInterstitialListener;
import com.melvarex.fcframework.model.FCInterstitialParams;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FCAdManager extends ContextWrapper
{
	/**
	 * Lazily created by getInstance; the context passed on the first call becomes the base
	 * context, and contexts passed on later calls are ignored.
	 */
	private static FCAdManager fcAdManager;
	private FCAdParams fcAdParams;
	/**
	 * Starts as an empty reference so that get() returns null before any load.
	 */
	private WeakReference<FCAdListener> listenerWeakReference = new WeakReference<>(null);
	private FCAdData fcAdData;
	/**
	 * Work-stealing pool on API 24 and above, cached pool below; every ImageFetcher created by
	 * this manager runs its downloads on it.
	 */
	private final ExecutorService executorService = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Executors.newWorkStealingPool() : Executors.newCachedThreadPool();

	/**
	 * Retourne l'instance du {@link FCAdManager}.
	 * @param context Contexte
	 * @return l'instance du {@link FCAdManager}.
	 */
	public static FCAdManager getInstance(Context context)
	{
		if (fcAdManager == null) fcAdManager = new FCAdManager(context);

		return fcAdManager;
	}

	private FCAdManager(Context base)
	{
		super(base);
	}

	/**
	 * Charge une publicité.
	 * @param adParams Les paramètres de configuration de la publicité.
	 */
	public void loadInterstitial(FCAdParams adParams)
	{
		fcAdParams = adParams;
		// Weak, so the singleton does not keep the caller's listener alive; if it is collected,
		// onAdReady is skipped.
		listenerWeakReference = new WeakReference<>(adParams.getListener());

		Map<String, String> parameters = adParams.getParameters();

		// The ad id is sent in the POST form body under the key fcadId, alongside the caller's
		// parameters.
		parameters.put("fcadId", adParams.getAdId());

		new FCWebserviceProxy.FCWebserviceProxyBuilder(getBaseContext(), adParams.getServerUrl())
								.withParameters(parameters)
								.responseCallback(fcWebserviceProxyCallback)
								.build()
								.callWebservice();
	}

	/**
	 * The proxy holds its callback only weakly, so this final field is what keeps the callback
	 * alive while the request runs.
	 */
	private final FCWebserviceProxy.FCWebserviceProxyCallback fcWebserviceProxyCallback = new FCWebserviceProxy.FCWebserviceProxyCallback() {
		@Override
		public void onJSONObjectReturned(JSONObject jsonObject)
		{
			fcAdData = FetchAdJSONParser.parseResponse(jsonObject);

			// Aucune image à charger : rien à afficher.
			if (Utils.isEmptyString(fcAdData.portraitImageURL) && Utils.isEmptyString(fcAdData.landscapeImageURL))
			{
				return;
			}

			// The folder depends on the modification timestamp, so a changed ad gets fresh files;
			// for example a base path /files, ad id A1 and timestamp 42 give /files/fcad/A1_42.
			String filePath = String.format(Locale.US, "%s/fcad/%s_%d", fcAdParams.getFilePath(),fcAdParams.getAdId(), fcAdData.modificationTimestamp);

			ImageFetcher imageFetcher = new ImageFetcher(getBaseContext(), executorService);
			imageFetcher.loadImage(fcAdData.portraitImageURL, filePath, "background_portrait_image", new ImageFetcher.ImageFetcherCallback() {
				@Override
				public void onImageLoadedAtFilePath(String portraitImagePath)
				{
					fcAdData.portraitImagePath = portraitImagePath;
					// The landscape download starts only after the portrait one succeeds, into the
					// same folder under another file name.
					imageFetcher.loadImage(fcAdData.landscapeImageURL, filePath , "background_landscape_image", new ImageFetcher.ImageFetcherCallback() {
						@Override
						public void onImageLoadedAtFilePath(String landscapeImagePath)
						{
							fcAdData.landscapeImagePath = landscapeImagePath;
							// Posted to the main looper so onAdReady runs on the UI thread.
							HandlerCompat.createAsync(Looper.getMainLooper()).post(()->{
								FCAdListener listener = listenerWeakReference.get();
								if (listener != null) listener.onAdReady(fcAdData.adType, fcAdData.campaignName);
							});
						}

						@Override
						public void onImageLoadFailed()
						{

						}
					});
				}

				@Override
				public void onImageLoadFailed()
				{

				}
			});
		}

		@Override
		public void onServiceError(JSONObject jsonObject)
		{

		}

		@Override
		public void onNetworkError(int errorCode)
		{

		}
	};

	/**
	 * Affiche la publicité.
	 * @param activity L'activité appelante.
	 * @param interstitialListener Le listener pour recevoir les évènements de la publicité.
	 */
	public void displayInterstitial(AppCompatActivity activity, FCInterstitialListener interstitialListener)
	{
		// Every value comes from fcAdData as filled by the last load, including the two local
		// image paths.
		FCInterstitialParams interstitialParams = new FCInterstitialParams.Builder()
				.withAdOrientation(fcAdData.adOrientation)
				.withDurationInSeconds(fcAdData.durationInSeconds)
				.withPortraitImagePath(fcAdData.portraitImagePath)
				.withLandscapeImagePath(fcAdData.landscapeImagePath)
				.withRedirectionURL(fcAdData.redirectionURL)
				.withListener(interstitialListener)
				.build();

		FCInterstitialFragment.newInstance(interstitialParams)
				.show(activity.getSupportFragmentManager(), "interstitial_fragment");
	}

	/**
	 * Implémenter cette interface pour écouter les évènements de la publicité.
	 */
	public interface FCAdListener
	{
		/**
		 * Indique que la publicité est prête à l'emploi.
		 */
		void onAdReady(FCAdType adType, String campaignName);
	}

	public void cleanup()
	{
		// shutdownNow interrupts running image downloads and drops queued ones.
		if (!executorService.isShutdown()) executorService.shutdownNow();
	}
}

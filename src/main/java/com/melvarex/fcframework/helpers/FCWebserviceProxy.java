package com.melvarex.fcframework.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melvarex.petrolette.GenericMagDataHolder;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends one form-encoded POST and routes the JSON reply or the failure to a weakly held callback.
 */
public class FCWebserviceProxy extends ContextWrapper
{
	/**
	 * Timeout or connectivity failure, passed to onNetworkError.
	 */
	public static final int NETWORK_ERROR = -11; // problème de connexion
	/**
	 * HTTP 500 from the server, passed to onNetworkError.
	 */
	public static final int SYSTEM_ERROR = -1; // Erreur Interne du Serveur.
	/**
	 * Any other failure; it is reported through onServiceError with an empty JSON object, not
	 * onNetworkError.
	 */
	public static final int DEFAULT_ERROR_CODE = 99; // Le code par défaut si aucun des deux ci-dessus ne correspond

	private final String urlString;
	private final Map<String, String> parameters;
	private final WeakReference<FCWebserviceProxyCallback> webserviceProxyCallbackWeakReference;

	private FCWebserviceProxy(FCWebserviceProxyBuilder builder)
	{
		super(builder.context);

		this.urlString = builder.urlString;

		// A null map becomes empty, so getBody sends no body instead of failing.
		if (builder.parameters == null)
		{
			this.parameters = new HashMap<>();
		}
		else
		{
			this.parameters = builder.parameters;
		}

		this.webserviceProxyCallbackWeakReference = builder.webserviceProxyCallbackWeakReference;
	}

	public void callWebservice()
	{
		// The JSON request body is null; the form body comes from the getBody override below.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, this.urlString, null, response -> {

			// Read once: the weakly held callback may be collected between two reads.
			FCWebserviceProxyCallback callback = webserviceProxyCallbackWeakReference.get();
			// A missing "status" counts as 0, i.e. success.
			if (response.optInt("status", 0) == 1) // un status à 1 signale une erreur renvoyée par le serveur.
			{
				if(callback != null) callback.onServiceError(response);
			}
			else
			{
				if(callback != null) callback.onJSONObjectReturned(response);
			}
		}, error -> {
			int errorCode;

			if (error instanceof TimeoutError || error instanceof NetworkError)
			{
				errorCode = NETWORK_ERROR;
			}
			else
			{
				// networkResponse can be null when no HTTP reply was received.
				if (error.networkResponse != null && error.networkResponse.statusCode == 500)
				{
					errorCode = SYSTEM_ERROR;
				}
				else
				{
					errorCode = DEFAULT_ERROR_CODE;
				}
			}

			// The callback is weakly held; if it was collected, the error is dropped.
			FCWebserviceProxyCallback callback = webserviceProxyCallbackWeakReference.get();
			if(callback == null) return;

			if(errorCode == DEFAULT_ERROR_CODE)
			{
				callback.onServiceError(new JSONObject());
			}
			else
			{
				callback.onNetworkError(errorCode);
			}

		}) {
			@Override
			public String getBodyContentType()
			{
				// Must match the charset used by encodeParameters in getBody.
				return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
			}

			@Override
			public byte[] getBody()
			{
				// An empty map yields a null body, so nothing is sent.
				if(parameters.size() > 0)
				{
					try
					{
						return encodeParameters(parameters, getParamsEncoding());
					}
					catch(UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
				}

				return null;
			}
		};

		// A 30 s socket timeout with no retries: each call is a single attempt, and a server that
		// stops answering ends in a network error.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, -1, 0.0F));
		// Tagged with the URL so requests to one endpoint can be cancelled together.
		jsonObjectRequest.setTag(urlString);

		// The application's shared queue, so no call starts dispatcher threads of its own.
		GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(jsonObjectRequest);
	}

	/**
	 * Builds "k1=v1&k2=v2" with each key and value URL-encoded; order follows the map's iteration
	 * order.
	 */
	private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) throws UnsupportedEncodingException
	{
		StringBuilder encodedParams = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
			encodedParams.append('=');
			// A null value would make URLEncoder.encode throw.
			encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
			encodedParams.append('&');
		}
		// Drops the trailing '&' left by the loop; an empty map stays an empty string.
		if(encodedParams.length() > 0)
		{
			encodedParams.setLength(encodedParams.length() - 1);
		}
		return encodedParams.toString().getBytes(paramsEncoding);
	}

	/**
	 * Cette classe permet de paramétrer une demande de requête en réseau.
	 */
	public static class FCWebserviceProxyBuilder
	{
		private final Context context;
		private final String urlString;
		private Map<String, String> parameters;
		private WeakReference<FCWebserviceProxyCallback> webserviceProxyCallbackWeakReference;

		/**
		 * Constructeur public du Builder.
		 * @param context Contexte de l'application.
		 * @param urlString L'URL de la requête (serveur).
		 */
		public FCWebserviceProxyBuilder(Context context, String urlString)
		{
			// The application context is kept so the request does not hold on to an activity.
			this.context = context.getApplicationContext();
			this.urlString = urlString;

			webserviceProxyCallbackWeakReference = new WeakReference<>(null);
		}

		/**
		 * Ajout des paramètres à la requête. Ces paramètres seront contenus dans le corps ("body")
		 * de la requête. {@link JsonObjectRequest#getBody()}
		 * @param parameters Les paramètres de la requête.
		 * @return le Builder.
		 */
		public FCWebserviceProxyBuilder withParameters(Map<String, String> parameters)
		{
			this.parameters = parameters;
			return this;
		}

		/**
		 * Passage du callback qui recevra la réponse du serveur ou l'erreur de réseau.
		 * @param listener Le callback qui recevra la réponse du serveur.
		 * @return le Builder.
		 */
		public FCWebserviceProxyBuilder responseCallback(FCWebserviceProxyCallback listener)
		{
			// Only a weak reference is kept: the caller must hold the callback strongly until the
			// reply arrives.
			webserviceProxyCallbackWeakReference = new WeakReference<>(listener);
			return this;
		}

		/**
		 * Génération de l'objet {@link FCWebserviceProxy} à partir du Builder.
		 * @return l'objet {@link FCWebserviceProxy}
		 */
		public FCWebserviceProxy build()
		{
			return new FCWebserviceProxy(this);
		}
	}

	/**
	 * Callback qui reçoit la réponse du serveur.
	 */
	public interface FCWebserviceProxyCallback
	{
		/**
		 * Reçoit la réponse du serveur en JSON.
		 * @param jsonObject la réponse de la requête.
		 */
		void onJSONObjectReturned(JSONObject jsonObject);

		/**
		 * Le serveur a signalé une erreur.
		 * @param jsonObject la réponse du serveur, ou un objet vide.
		 */
		void onServiceError(JSONObject jsonObject);

		/**
		 * Une erreur est survenue lors de la demande. Elle est due à un problème de réseau.
		 * @param errorCode Le code de l'erreur réseau.
		 */
		void onNetworkError(int errorCode);
	}
}

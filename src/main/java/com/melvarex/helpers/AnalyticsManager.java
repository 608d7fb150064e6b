/*
 * Sends app analytics events, user properties and exceptions to Firebase and Flurry when the
 * global gathering flag is on. It also sends screen and search views to AT Internet through a
 * tracker. The class is a lazily created singleton whose Firebase instance is bound to the
 * application-wide data holder. The tracker methods do nothing until initATInternet has configured
 * the tracker, and they do not check the gathering flag. Before each view they set or clear the
 * identified visitor from the active editor subscription.
 */
package com.melvarex.helpers;

import android.content.Context;

import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.Screen;
import com.atinternet.tracker.Tracker;
import com.flurry.android.FlurryAgent;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsManager
{
	private FirebaseAnalytics firebaseAnalytics;
	
	public static AnalyticsManager getAnalyticsManagerInstance()
	{
		if (analyticsManagerSharedInstance == null)
		{
			analyticsManagerSharedInstance = new AnalyticsManager();
		}
		
		return analyticsManagerSharedInstance;
	}
	
	private AnalyticsManager()
	{
		firebaseAnalytics = FirebaseAnalytics.getInstance(GenericMagDataHolder.getSharedInstance());
	}
	
	public void sendTag(AnalyticTag analyticTag)
	{
		if(analyticsNotApplicable()) return;

		// The same tag name goes to both services; Firebase takes the parameters as a Bundle and
		// Flurry takes them as a map.
		firebaseAnalytics.logEvent(analyticTag.getTagName(), analyticTag.getTagParametersBundle());

		// With no parameters, Flurry gets the name-only form of logEvent.
		if(analyticTag.getTagParametersMap().isEmpty())
		{
			FlurryAgent.logEvent(analyticTag.getTagName());
		}
		else
		{
			FlurryAgent.logEvent(analyticTag.getTagName(), analyticTag.getTagParametersMap());
		}
	}
	
	public void setUserProperty(String propertyName, String propertyValue)
	{
		if(analyticsNotApplicable()) return;

		firebaseAnalytics.setUserProperty(propertyName, propertyValue);
		// The property is also logged as a Flurry event with a one-entry map, built by an
		// anonymous HashMap subclass's initializer.
		FlurryAgent.logEvent("propriétés_utilisateur", new HashMap<String, String>()
		{
			{
				put(propertyName, propertyValue);
			}
		});
	}
	
	public void reportException(Exception exception)
	{
		// With gathering off, the stack trace is printed locally instead of being reported.
		if(analyticsNotApplicable())
		{
			exception.printStackTrace();
			return;
		}

		// A null message is replaced by an empty string.
		FlurryAgent.onError(exception.getClass().getName(), exception.getMessage() != null ? exception.getMessage() : "", exception);
	}
	
	private boolean analyticsNotApplicable()
	{
		return !AppParameters.ANALYTICS_GATHERING_ACTIVATED;
	}

	/**
	 * Stays null until initATInternet passes its checks; a non-null tracker marks it as configured
	 * and stops a second configuration.
	 */
	private Tracker tracker;

	public void initATInternet(Context context)
	{
		if (tracker != null) return;

		// If any of the three settings is null or empty, no tracker is created, so no screen or
		// search view is ever sent.
		if (AppParameters.ATI_SITE_ID == null || AppParameters.ATI_SITE_ID.isEmpty()) return;
		if (AppParameters.ATI_LOG == null || AppParameters.ATI_LOG.isEmpty()) return;
		if (AppParameters.ATI_LOG_SSL == null || AppParameters.ATI_LOG_SSL.isEmpty()) return;

		tracker = ATInternet.getInstance().getDefaultTracker();

		Map<String, Object> configTracker = new HashMap<String, Object>()
		{
			{
				put("secure", true);
				put("log", AppParameters.ATI_LOG);
				put("logSSL", AppParameters.ATI_LOG_SSL);
				put("site", AppParameters.ATI_SITE_ID);
				put("storage", "required");
				put("campaignLastPersistence", "true");
				put("ignoreLimitedAdTracking", "false");
				put("UUIDExpirationMode", "relative");
			}
		};

		tracker.setConfig(configTracker, () -> { }, new boolean[]{true});
	}

	public void addScreen(String screenName, String chapter1, String chapter2)
	{
		if (tracker == null) return;

		SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
		// A user id is attached only when the subscription is connected and has an id; otherwise
		// any earlier identification is cleared.
		if (secureDataHandler.getActiveEditorSubscription().isConnectedToEditor() && secureDataHandler.getActiveEditorSubscription().getUserId() != null)
		{
			tracker.IdentifiedVisitor().set(secureDataHandler.getActiveEditorSubscription().getUserId());
		}
		else
		{
			tracker.IdentifiedVisitor().unset();
		}

		// chapter2 is used only along with chapter1; for example, a null chapter1 with chapter2
		// set to "b" sends the screen name alone.
		if (chapter1 != null && chapter2 != null)
		{
			tracker.Screens().add(screenName, chapter1, chapter2).sendView();
		}
		else if (chapter1 != null)
		{
			tracker.Screens().add(screenName, chapter1).sendView();
		}
		else
		{
			tracker.Screens().add(screenName).sendView();
		}
	}

	public void addSearch(String searchTerm, int resultCount)
	{
		if (tracker == null) return;

		SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
		if (secureDataHandler.getActiveEditorSubscription().isConnectedToEditor() && secureDataHandler.getActiveEditorSubscription().getUserId() != null)
		{
			tracker.IdentifiedVisitor().set(secureDataHandler.getActiveEditorSubscription().getUserId());
		}
		else
		{
			tracker.IdentifiedVisitor().unset();
		}

		// A search is recorded as a view of the screen RECHERCHE that carries the term and the
		// result count.
		Screen searchScreen = tracker.Screens().add("RECHERCHE");

		searchScreen.InternalSearch(searchTerm, resultCount);
		searchScreen.sendView();
	}

	private static AnalyticsManager analyticsManagerSharedInstance;
}

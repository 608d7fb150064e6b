/*
 * Sends an error or feedback report to the monitoring webservice as a two-field form holding
 * "context" and "message". sendMonitoringMessage stops silently when any guard fails. Otherwise it
 * picks localized strings for the action type, formats the parameter into the message text and
 * fires the request through WebserviceProxy.
 */
package com.melvarex.actions;

import android.content.Context;

import com.melvarex.model.AppParameters;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.util.HashMap;
import java.util.Map;

public class MonitoringManager {

	public static void sendMonitoringMessage(Context context, MonitoringActionType actionType, String parameter) {
		// Guards run in this order: null context, reporting switched off, empty parameter, then no
		// network. Any one of them drops the report without notice.
		if(context == null)
			return;
		
		if(!AppParameters.ERROR_REPORTING_ACTIVATED)
			return;
		
		if(Utils.isEmptyString(parameter))
			return;

		if(!Utils.isNetworkReachable(context.getApplicationContext()))
			return;
		
		String messageContext = "";
		String messageText = "";
		
		switch(actionType) {
		case DATA_PARSING_ERROR:
			messageContext = context.getString(R.string.monitoring_webservice_context);
			messageText = context.getString(R.string.monitoring_webservice_message, parameter);
			break;
		case BILLING_ERROR:
			messageContext = context.getString(R.string.monitoring_billing_context);
			messageText = context.getString(R.string.monitoring_billing_message, parameter);
			break;
		// Image and file failures share the download context string and differ only in the message
		// resource.
		case IMAGE_UNREACHABLE_ERROR:
			messageContext = context.getString(R.string.monitoring_download_context);
			messageText = context.getString(R.string.monitoring_download_cover_message, parameter);
			break;
		case FILE_UNREACHABLE_ERROR:
			messageContext = context.getString(R.string.monitoring_download_context);
			messageText = context.getString(R.string.monitoring_download_file_message, parameter);
			break;
		case USER_FEEDBACK:
			messageContext = context.getString(R.string.monitoring_user_feedback_context);
			messageText = context.getString(R.string.monitoring_user_feedback_message, parameter);
			break;
		}
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("context", messageContext);
		parameters.put("message", messageText);

		new WebserviceProxy.WebserviceProxyBuilder(context.getApplicationContext(), AppParameters.MONITORING_URL)
				.withParameters(parameters)
				.build()
				.callWebservice();
	}

	/**
	 * The five report kinds. Each has its own case in the switch, so both form fields always get a
	 * localized value.
	 */
	public enum MonitoringActionType {
		DATA_PARSING_ERROR,
		BILLING_ERROR,
		IMAGE_UNREACHABLE_ERROR,
		FILE_UNREACHABLE_ERROR,
		USER_FEEDBACK;
	}
}

/*
 * Reads the data object of an ad service response into a new FCAdData, field by field. Any missing
 * field takes the optX default, and the status field is not read.
 */
package com.melvarex.fcframework.helpers;

import com.melvarex.fcframework.model.FCAdData;
import com.melvarex.fcframework.model.FCAdType;

import org.json.JSONObject;

/**
 * Lit la réponse du service de publicité : {"status":0,"data":{...}}.
 */
public class FetchAdJSONParser
{
	public static FCAdData parseResponse(JSONObject jsonObject)
	{
		JSONObject data = jsonObject.optJSONObject("data");
		// A missing or non-object data still gives an FCAdData: empty strings, zero numbers and a
		// null type.
		if (data == null) data = new JSONObject();

		FCAdData fcAdData = new FCAdData();
		fcAdData.adType = parseAdType(data.optString("adType"));
		fcAdData.campaignName = data.optString("campaignName");
		fcAdData.adOrientation = data.optInt("adOrientation");
		fcAdData.durationInSeconds = data.optInt("durationInSeconds");
		fcAdData.modificationTimestamp = data.optLong("modificationTimestamp");
		fcAdData.portraitImageURL = data.optString("portraitImageURL");
		fcAdData.landscapeImageURL = data.optString("landscapeImageURL");
		fcAdData.redirectionURL = data.optString("redirectionURL");
		return fcAdData;
	}

	/**
	 * Un type inconnu donne null : la publicité n'est alors affichée par personne.
	 */
	private static FCAdType parseAdType(String adType)
	{
		for (FCAdType type : FCAdType.values())
		{
			// The match ignores case. An empty or unknown string matches no constant, so the loop
			// ends and the result is null.
			if (type.name().equalsIgnoreCase(adType)) return type;
		}
		return null;
	}
}

package com.melvarex.actions;

import com.melvarex.model.GenericConst;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * Parses action strings of the form {@code mozzo://ACTION_TYPE?key=value&key2=value2}, as sent by
 * the server (overview entries, "more" menu, push extras) and by mozzo:// links in web pages.
 * ACTION_TYPE is a {@link UIAction.UIActionType} name (case ignored); values are URL-encoded.
 * Never returns null: a string that names no known type gives an action of type NONE.
 */
public class UIActionParser {

    /**
     * Lookup of the type and parameters from an action string; null input gives a NONE action
     * rather than an exception.
     */
    public static UIAction parseUIAction(String actionJson) {
        if (actionJson == null) {
            return new UIAction(UIAction.UIActionType.NONE);
        }
        String action = actionJson.trim();
        // Web pages may wrap the link, so everything before the scheme is dropped.
        int prefixIndex = action.indexOf(GenericConst.ACTION_PREFIX);
        if (prefixIndex >= 0) {
            action = action.substring(prefixIndex + GenericConst.ACTION_PREFIX.length());
        }

        int queryIndex = action.indexOf('?');
        String typeName = queryIndex >= 0 ? action.substring(0, queryIndex) : action;
        if (typeName.endsWith("/")) {
            typeName = typeName.substring(0, typeName.length() - 1);
        }

        UIAction uiAction = new UIAction(parseActionType(typeName));
        if (queryIndex < 0) {
            return uiAction;
        }

        // A repeated key keeps its last value, since addParameter overwrites.
        for (String pair : action.substring(queryIndex + 1).split("&")) {
            if (pair.isEmpty()) continue;
            int equalIndex = pair.indexOf('=');
            // A pair without '=' becomes a key with an empty value, e.g. "a&b=1" gives a="" and
            // b="1".
            String key = equalIndex >= 0 ? pair.substring(0, equalIndex) : pair;
            String value = equalIndex >= 0 ? pair.substring(equalIndex + 1) : "";
            uiAction.addParameter(decode(key), decode(value));
        }
        return uiAction;
    }

    private static UIAction.UIActionType parseActionType(String typeName) {
        try {
            // A fixed locale keeps the upper-casing independent of the device language, so enum
            // names match.
            return UIAction.UIActionType.valueOf(typeName.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return UIAction.UIActionType.NONE;
        }
    }

    private static String decode(String text) {
        try {
            // Also turns '+' into a space. A malformed escape such as "%zz" keeps the raw text
            // instead of failing the whole action.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}

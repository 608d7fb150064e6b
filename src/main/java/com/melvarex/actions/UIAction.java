package com.melvarex.actions;

import java.util.HashMap;
import java.util.Map;

/**
 * An action the UI can perform (see UIActionManager), with its string parameters.
 */
public class UIAction {

    /**
     * A parser turns type names into these constants, so renaming a constant changes which action
     * strings it accepts.
     */
    public enum UIActionType {
        OPEN_STORE_SUBSCRIPTION,
        OPEN_EDITOR_SUBSCRIPTION,
        OPEN_SEARCH_VIEW,
        OPEN_CORPORATE_SIGN_IN,
        OPEN_RUBRIC_VIEW,
        OPEN_WEB_PAGE_INTERNALLY,
        OPEN_SETTINGS_VIEW,
        OPEN_WEB_PAGE_EXTERNALLY,
        OPEN_ISSUE_VIEW,
        CONTACT_SUPPORT,
        OPEN_CONSENT_VIEW,
        OPEN_CREDITS_VIEW,
        OPEN_BOOKMARKS_VIEW,
        OPEN_APPLICATION,
        SEND_MAIL,
        RESET_DATA,
        OPEN_AUDIO_PLAYER,
        PURCHASE_ARTICLE,
        // An action string that names no known type; UIActionManager has no case for it.
        NONE
    }

    private final UIActionType actionType;
    /**
     * Keys are unique; adding an existing key replaces its value.
     */
    private final Map<String, String> parameters = new HashMap<>();

    public UIAction(UIActionType actionType) {
        this.actionType = actionType;
    }

    public UIActionType getActionType() {
        return actionType;
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    /**
     * Null when the action has no such parameter.
     */
    public String getParameterValue(String key) {
        return parameters.get(key);
    }
}

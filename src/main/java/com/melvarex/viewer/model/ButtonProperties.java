/*
 * Reads a button's type and its list of actions from the properties JSON. Every field of an action
 * is read, whichever action type it has.
 */
package com.melvarex.viewer.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A push button runs its actions on each tap; a switch toggles its slaves on and off.
 */
public class ButtonProperties {

    public ButtonType buttonType;
    public List<ButtonAction> buttonActionsList = new ArrayList<>();

    public enum ButtonType {
        PUSH,
        SWITCH
    }

    public enum ButtonActionType {
        ACTIVATION,
        OPEN_URL,
        OPEN_EMAIL,
        GO_TO_PAGE
    }

    public static class ButtonAction {
        public ButtonActionType buttonAction;
        public String slaveId;
        public String destinationURL;
        /** 1-based, as printed on the page. */
        public int destinationPageNumber;
    }

    public ButtonProperties(JSONObject propertiesJSON) {
        // A missing buttonType falls back to PUSH; an unknown name makes valueOf throw
        // IllegalArgumentException.
        buttonType = ButtonType.valueOf(propertiesJSON.optString("buttonType", ButtonType.PUSH.name()));
        JSONArray actionsArray = propertiesJSON.optJSONArray("actions");
        // A missing actions array leaves the list empty.
        for (int i = 0; actionsArray != null && i < actionsArray.length(); i++) {
            JSONObject actionJSON = actionsArray.optJSONObject(i);
            ButtonAction buttonAction = new ButtonAction();
            buttonAction.buttonAction = ButtonActionType.valueOf(actionJSON.optString("action"));
            // Fields an action lacks are stored as the empty string or 0 that optString and optInt
            // return.
            buttonAction.slaveId = actionJSON.optString("slaveId");
            buttonAction.destinationURL = actionJSON.optString("url");
            buttonAction.destinationPageNumber = actionJSON.optInt("page");
            buttonActionsList.add(buttonAction);
        }
    }
}

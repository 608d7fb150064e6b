package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model objects that are filled from the server or stored JSON, and written back to JSON for
 * local storage.
 */
public interface JSONParcelable {

  /**
   * Reads the object's fields from the given JSON.
   */
  void fillObjectFromJSON(JSONObject jsonObject) throws JSONException;

  /**
   * Gives the JSON form that fillObjectFromJSON reads back.
   */
  JSONObject parseToJSON();
}

/*
 * Static helpers that read typed values from an org.json JSONObject, split into required getters,
 * which throw JSONException when the key is absent or JSON null, and optional getters, which
 * return a default, null or an empty string instead. Every helper first calls isNull, so a missing
 * key and an explicit null are handled the same way. Only getOptionalIntegerLogged reports to
 * RemoteLogger, and only when a present value cannot be read as an int.
 */
package com.teltarel.rxpharmacy.network;

import com.teltarel.rxpharmacy.logging.RemoteLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

  public static boolean getRequiredBoolean(JSONObject jsonObject, String key) throws JSONException {
    // An absent or null key throws here with the key name in the message; a present value of the
    // wrong type throws from getBoolean instead.
    if (jsonObject.isNull(key)) {
      throw new JSONException(key + " cannot be null");
    }
    return jsonObject.getBoolean(key);
  }

  public static double getRequiredDouble(JSONObject jsonObject, String key) throws JSONException {
    if (jsonObject.isNull(key)) {
      throw new JSONException(key + " cannot be null");
    }
    return jsonObject.getDouble(key);
  }

  public static int getRequiredInt(JSONObject jsonObject, String key) throws JSONException {
    if (jsonObject.isNull(key)) {
      throw new JSONException(key + " cannot be null");
    }
    return jsonObject.getInt(key);
  }

  public static boolean getOptionalBoolean(JSONObject jsonObject, String key, boolean defaultValue) {
    return (jsonObject.isNull(key)) ? defaultValue : jsonObject.optBoolean(key, defaultValue);
  }

  /**
   * Maps an integer flag to a Boolean: 1 gives true, and any other int, such as 0 or 2, gives
   * false. A value optInt cannot read falls back to defaultValue. Because -1 is the sentinel, a
   * stored -1 also returns defaultValue rather than false.
   */
  public static Boolean getOptionalBooleanFromInt(JSONObject jsonObject, String key, Boolean defaultValue) {
    if (jsonObject.isNull(key)) {
      return defaultValue;
    } else {
      int i = jsonObject.optInt(key, -1);
      if (i == -1) {
        return defaultValue;
      }
      return (i == 1);
    }
  }

  public static Double getOptionalDouble(JSONObject jsonObject, String key) {
    if (jsonObject.isNull(key)) {
      return null;
    } else {
      try {
        return jsonObject.getDouble(key);
      } catch (JSONException e) {
        return null;
      }
    }
  }

  public static Integer getOptionalInteger(JSONObject jsonObject, String key) {
    return getOptionalIntegerLogged(jsonObject, key, true);
  }

  /**
   * Absent or null keys return null without logging; logWhenMissing only controls the remote log
   * when the value is present but getInt fails, for example on a non-numeric string.
   */
  public static Integer getOptionalIntegerLogged(JSONObject jsonObject, String key, boolean logWhenMissing) {
    if (jsonObject.isNull(key)) {
      return null;
    } else {
      try {
        return jsonObject.getInt(key);
      } catch (JSONException e) {
        if (logWhenMissing) {
          RemoteLogger.getInstance().logError("JsonUtils", "Unable to parse " + key);
        }
        return null;
      }
    }
  }

  public static JSONObject getOptionalJsonObject(JSONObject jsonObject, String key) {
    if (jsonObject.isNull(key)) {
      return null;
    } else {
      return jsonObject.optJSONObject(key);
    }
  }

  /**
   * Absent or null keys give an empty string, never null, unlike getOptionalStringOrDefault, which
   * returns the caller's default.
   */
  public static String getOptionalString(JSONObject jsonObject, String key) {
    return (jsonObject.isNull(key)) ? "" : jsonObject.optString(key);
  }

  public static String getOptionalStringOrDefault(JSONObject jsonObject, String key, String
      defaultValue) {
    return (jsonObject.isNull(key)) ? defaultValue : jsonObject.optString(key, defaultValue);
  }

  public static String getRequiredString(JSONObject jsonObject, String key) throws JSONException {
    if (jsonObject.isNull(key)) {
      throw new JSONException(key + " cannot be null");
    }
    return jsonObject.getString(key);
  }
}

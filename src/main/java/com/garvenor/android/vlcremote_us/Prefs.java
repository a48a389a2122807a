/*
 * Wraps one private SharedPreferences file, "VLCRemote_Settings", behind static typed getters and
 * setters keyed by the constants declared here. Setters write with apply, so later reads in the
 * process see the change at once while the disk write happens in the background. On top of this,
 * the class stores one cached computer as a JSON string and turns the skip-distance setting into a
 * display label.
 */
package com.garvenor.android.vlcremote_us;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvenor.android.vlcremote_us.Models.ComputerEntry;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public final class Prefs {
  static final String KEY_EMAIL = "email";
  static final String KEY_FEED_BODY = "feedBody";
  static final String KEY_FEED_TITLE = "feedTitle";
  static final String KEY_FEED_URL = "feedURL";
  public static final String KEY_SKIP_FIRST_PAGE = "skipFirstPage";
  public static final String KEY_URL_TO_OPEN = "urlToOpen";
  public static final String KEY_WIFI_IP = "wifi_ip";
  static final String KEY_SEND_UPDATES = "sendUpdates";
  public static final String LAST_READ_NEWS_DATE = "lastReadNewsDate";
  public static final String TO_SAVE_NEWS_DATE = "toSaveNewsDate";
  private static final String NAME = "VLCRemote_Settings";
  public static final String ONLY_MEDIA = "onlyMedia";
  public static final String SKIP_DISTANCE = "skipDistance";
  public static final String COMPUTER_NAME = "computer_name";
  private static final String KEY_SKIN_TO_USE = "skinToUse";
  private static final String CachedComputer = "CachedComputer";
  /**
   * Stored under SKIP_DISTANCE to mean smart seek instead of a fixed number of seconds.
   * getDistanceString checks for it before the minutes and seconds cases.
   */
  public static final int SMART_SEEK = -1;

  public static final String KEY_APP_NAME = "vlc-android";

  public static final String NotificationClosed = "NotificationClosed";
  public static final String ReceiverRegistered = "ReceiverRegistered";
  /**
   * Held only in memory. Unlike the NotificationClosed key, nothing in this class writes it to the
   * preferences file.
   */
  public static boolean isNotificationClosed;

  Prefs() {
  }

  /**
   * Every accessor goes through this, so all keys share the single file named by NAME, in private
   * mode.
   */
  private static SharedPreferences MyGetPrefs(Context context) {
    return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
  }

  /**
   * Stores the JSON text from toJSON. If serialising throws, setStringPref is never reached and
   * the previously cached value stays.
   */
  public static void cachePC(Context context, ComputerEntry item) {
    try {
      setStringPref(context, CachedComputer, item.toJSON().toString());
    } catch (JSONException ignored) {
    }
  }

  public static boolean getBooleanPref(Context context, String key,
                                       boolean defaultValue) {
    return MyGetPrefs(context).getBoolean(key, defaultValue);
  }

  /**
   * With no cache the empty default is read, which new JSONObject rejects with a JSONException, so
   * null is returned. The same happens for any stored text that is not valid JSON.
   */
  public static ComputerEntry getCachedPC(Context context) {
    String str = getStringPref(context, CachedComputer, "");
    try {
      return new ComputerEntry(new JSONObject(str));
    } catch (JSONException ignored) {
      return null;
    }
  }

  public static String getDistanceString(Context context) {
    // Defaults to 30 when the setting was never stored, which gives "30" plus the seconds label.
    return getDistanceString(context, Prefs.getIntPref(context, SKIP_DISTANCE, 30));
  }

  /**
   * Values of 60 and above become whole minutes by integer division, so 90 shows as 1 plus the
   * minutes label and the remaining 30 seconds are dropped. Values below 60 are shown as seconds.
   * SMART_SEEK (-1) is tested first because it would otherwise land in the seconds branch.
   */
  public static String getDistanceString(Context context, int distance) {
    String str;
    if (distance == SMART_SEEK) {
      str = context.getString(R.string.smart_seek);
    } else if (distance >= 60) {
      str = String.format("%d %s", distance / 60, context.getString(R.string.mins));
    } else {
      str = String.format("%d %s", distance, context.getString(R.string.secs));
    }

    return str;
  }

  public static int getIntPref(Context context, String key, int defaultValue) {
    return MyGetPrefs(context).getInt(key, defaultValue);
  }

  public static long getLongPref(Context context, String key, long defaultValue) {
    return MyGetPrefs(context).getLong(key, defaultValue);
  }

  public static String getStringPref(Context context, String key,
                                     String defaultValue) {
    return MyGetPrefs(context).getString(key, defaultValue);
  }

  public static String getWidgetSkin(Context mContext) {
    // Falls back to the transparent skin string when no skin has been stored.
    String skin = getStringPref(mContext, KEY_SKIN_TO_USE, mContext.getString(R.string.transparent));
    return skin;
  }

  public static boolean isNotificationEnabled(Context mContext) {
    return getBooleanPref(mContext, "enableNotifications", true);
  }

  public static void setBooleanPref(Context context, String key,
                                    boolean value) {
    SharedPreferences.Editor editor = MyGetPrefs(context).edit();
    editor.putBoolean(key, value);
    editor.apply();
  }

  public static void setIntPref(Context context, String key, int value) {
    SharedPreferences.Editor editor = MyGetPrefs(context).edit();
    editor.putInt(key, value);
    editor.apply();
  }

  public static void setLongPref(Context context, String key, long value) {
    SharedPreferences.Editor editor = MyGetPrefs(context).edit();
    editor.putLong(key, value);
    editor.apply();
  }

  /**
   * Changing the setting in either direction also resets NotificationClosed to false, so an
   * earlier close by the user no longer counts.
   */
  public static void setNotificationEnabled(Context mContext, boolean b) {
    Prefs.setBooleanPref(mContext, "enableNotifications", b);
    Prefs.setBooleanPref(mContext, Prefs.NotificationClosed, false);
  }

  public static void setStringPref(Context context, String key, String value) {
    SharedPreferences.Editor editor = MyGetPrefs(context).edit();
    editor.putString(key, value);
    editor.apply();
  }

}

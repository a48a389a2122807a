/*
 * Pauses playback on the remote player when a call rings or is answered, unless the
 * "callsMonitoringPrefs2" preference (default true) is off. The static handlePhoneStatus flag
 * limits this to one pause per call. The flag is cleared when the pause is sent and set again only
 * when the phone returns to idle.
 */
package com.garvenor.android.vlcremote_us;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.garvenor.android.vlcremote_us.Models.Player;
import com.garvenor.android.vlcremote_us.utils.Volley;

import timber.log.Timber;

public class PhoneStateProvider extends BroadcastReceiver {

  /**
   * Static because a receiver object may be created afresh for each broadcast. True means the next
   * ringing or off-hook state may send a pause.
   */
  private static boolean handlePhoneStatus = true;

  @Override
  public void onReceive(Context context, Intent intent) {
    if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
      String newState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
      if (!Prefs.getBooleanPref(context, "callsMonitoringPrefs2", true))
        return;
      // One answered call delivers ringing and then off-hook as two broadcasts. After the first
      // pause the flag is false, so the second sends nothing.
      if (TelephonyManager.EXTRA_STATE_RINGING.equals(newState) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(newState)) {
        Timber.d("Phone State Changed");
        if (handlePhoneStatus)
          if (Player.Instance != null)
            if (Player.Instance.isPlaying()) {
            Timber.d("PLAY_PAUSE");
            handlePhoneStatus = false;
            if (Player.Instance.isPlaying()) {
              // pl_forcepause pauses without toggling, so a repeated command does not resume
              // playback.
              Volley.sendCommand(context, "requests/status.json?command=pl_forcepause");
            } else {
              Volley.sendCommand(context, "requests/status.json?command=pl_play");
            }
          }
      } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(newState)) {
        // phone is idle
        handlePhoneStatus = true;
      }
    }
  }
}

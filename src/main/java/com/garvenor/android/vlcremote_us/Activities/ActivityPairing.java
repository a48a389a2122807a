/*
 * Hosts the pairing screen, which swaps an automatic and a manual pairing fragment in one
 * container and hands a chosen computer back to the caller. The fragments report back through the
 * two callback interfaces. onRequestFragmentChange picks which fragment to show, and
 * onComputerAdded ends the activity with the entry encoded as JSON.
 */
package com.garvenor.android.vlcremote_us.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import butterknife.ButterKnife;

import com.garvenor.android.vlcremote_us.Fragments.FragmentPairAuto;
import com.garvenor.android.vlcremote_us.Fragments.FragmentPairManual;
import com.garvenor.android.vlcremote_us.Models.ComputerEntry;
import com.garvenor.android.vlcremote_us.R;
import com.garvenor.android.vlcremote_us.utils.KtUtils;

import org.json.JSONException;

public class ActivityPairing extends ActivitySuper implements FragmentPairAuto.Callbacks, FragmentPairManual.Callbacks {


    private static final int REQUEST_PAIR_AUTO = 0;
    /**
     * The two REQUEST_ codes pick a fragment in onRequestFragmentChange; they are not used as
     * activity request codes.
     */
    public static final int REQUEST_PAIR_MANUAL = 1;
    
    public static final String EXTRA_JSON = "ComputerEntryJson";

    @Override
    public void onComputerAdded(ComputerEntry ce) {
        try {
            Intent i = new Intent();
            // The caller reads the entry back from EXTRA_JSON as a JSON string.
            i.putExtra(EXTRA_JSON, ce.toJSON().toString());
            setResult(Activity.RESULT_OK, i);
            finish();
        } catch (JSONException e) {
            // If the JSON step fails, no result is set and the activity stays open.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must run before setContentView, because the platform only accepts window features before
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.pairing_screen);
        ButterKnife.bind(this);

        // The automatic pairing fragment is shown first.
        onRequestFragmentChange(REQUEST_PAIR_AUTO);
        KtUtils.Companion.setStatusBarColor(this.getWindow(), this.getResources().getColor(R.color.solid_black));
    }

    @Override
    public void onRequestFragmentChange(int rf) {
        switch (rf) {
            case REQUEST_PAIR_AUTO:
                // replace is used without a back stack entry, so Back leaves the activity instead
                // of returning to the earlier fragment. Codes other than the two cases fall
                // through the switch and change nothing.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, new FragmentPairAuto())
                        .commit();
                break;
            case REQUEST_PAIR_MANUAL:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, new FragmentPairManual())
                        .commit();
                break;
        }
    }
}

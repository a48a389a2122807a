/*
 * Sends the typed code to Volley.checkPairing. A successful body is parsed into a ComputerEntry
 * and handed to the host activity, and a failed request or a body that doesn't parse shows a long
 * toast. The host activity must implement Callbacks, which also handles the switch to manual
 * pairing.
 */
package com.garvenor.android.vlcremote_us.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.garvenor.android.vlcremote_us.Activities.ActivityPairing;
import com.garvenor.android.vlcremote_us.Listeners.ResponseListener;
import com.garvenor.android.vlcremote_us.Models.ComputerEntry;
import com.garvenor.android.vlcremote_us.R;
import com.garvenor.android.vlcremote_us.utils.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the computer that the pairing service has under the code typed in; an unknown code
 * (answered with 404) or a failure says so. "By hand" changes to FragmentPairManual.
 */
public class FragmentPairAuto extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pair_auto, container, false);
        final EditText editCode = view.findViewById(R.id.EditCode);
        // The code is read when the button is pressed, so each press sends the field's current
        // text, an empty one included.
        view.findViewById(R.id.btnPair).setOnClickListener(v ->
                Volley.checkPairing(getActivity(), editCode.getText().toString(), new ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            getCallbacks().onComputerAdded(new ComputerEntry(new JSONObject(response)));
                        } catch (JSONException e) {
                            say(R.string.pairing_failed);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // networkResponse is null when no HTTP answer arrived, as after a timeout
                        // or with no connection, so only a real 404 status counts as an unknown
                        // code; a 500, for example, shows pairing_failed.
                        boolean unknown = error.networkResponse != null && error.networkResponse.statusCode == 404;
                        say(unknown ? R.string.pairing_code_unknown : R.string.pairing_failed);
                    }
                }));
        // The ActivityPairing request constant tells the host to show the manual pairing screen.
        view.findViewById(R.id.btnManual).setOnClickListener(v ->
                getCallbacks().onRequestFragmentChange(ActivityPairing.REQUEST_PAIR_MANUAL));
        return view;
    }

    /**
     * The host activity must implement Callbacks, or this cast throws ClassCastException.
     */
    private Callbacks getCallbacks() {
        return (Callbacks) getActivity();
    }

    private void say(int message) {
        // The answer can arrive after the fragment has left its activity, when getActivity is
        // null; the check skips the toast in that case.
        if (isAdded()) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    public interface Callbacks {
        void onComputerAdded(ComputerEntry computer);

        void onRequestFragmentChange(int request);
    }
}

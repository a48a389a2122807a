/*
 * Inflates the setup layout in a dialog. Skip sets the boolean Prefs.KEY_SKIP_FIRST_PAGE to true
 * and closes the dialog. Send opens setup_instructions1 as its own activity and then closes the
 * dialog.
 */
package com.garvenor.android.vlcremote_us;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The setup screen as a dialog on large screens: skip, or send for the instructions.
 */
public class setup_instructions_tablet1 extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_instructions, container, false);
        view.findViewById(R.id.btnSkip).setOnClickListener(v -> {
            Prefs.setBooleanPref(getActivity(), Prefs.KEY_SKIP_FIRST_PAGE, true);
            dismiss();
        });
        view.findViewById(R.id.btnSend).setOnClickListener(v -> {
            // The activity starts before dismiss, while getActivity still returns the host.
            startActivity(new Intent(getActivity(), setup_instructions1.class));
            dismiss();
        });
        return view;
    }
}

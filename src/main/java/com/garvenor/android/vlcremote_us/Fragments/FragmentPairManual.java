/*
 * Reads a name and an address from two fields. When neither is empty, it passes a new
 * ComputerEntry to the host activity; otherwise a short toast asks for both.
 */
package com.garvenor.android.vlcremote_us.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garvenor.android.vlcremote_us.Models.ComputerEntry;
import com.garvenor.android.vlcremote_us.R;

/**
 * Adds a computer by hand from its name and address; both must be filled in.
 */
public class FragmentPairManual extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_computer, container, false);
        final EditText editName = view.findViewById(R.id.EditName);
        final EditText editAddress = view.findViewById(R.id.EditAddress);
        view.findViewById(R.id.btnSave).setOnClickListener(v -> {
            String name = editName.getText().toString();
            String address = editAddress.getText().toString();
            // The text is not trimmed, so a field holding only a space counts as filled in.
            if (name.isEmpty() || address.isEmpty()) {
                Toast.makeText(getActivity(), R.string.enter_name_and_address, Toast.LENGTH_SHORT).show();
            } else {
                ((Callbacks) getActivity()).onComputerAdded(new ComputerEntry(name, address));
            }
        });
        return view;
    }

    /**
     * The host activity must implement this interface, or the cast on save throws
     * ClassCastException.
     */
    public interface Callbacks {
        void onComputerAdded(ComputerEntry computer);
    }
}

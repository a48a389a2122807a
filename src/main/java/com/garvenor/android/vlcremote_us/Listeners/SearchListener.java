package com.garvenor.android.vlcremote_us.Listeners;

import com.garvenor.android.vlcremote_us.Models.ComputerEntry;

import java.net.Inet4Address;

/**
 * A computer that PCSearcher found on the network, with the service type it was found under.
 */
public interface SearchListener {
    void onComputerFound(ComputerEntry computer, String serviceType, Inet4Address[] addresses);
}

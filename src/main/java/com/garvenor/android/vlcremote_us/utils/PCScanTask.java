/*
 * Probes every saved and discovered computer for a VLC web interface and reports each outcome to
 * ActivityMain. runSearch collects address and password pairs and starts one thread per pair, and
 * each thread runs CheckPCState. CheckPCState enqueues a GET on a shared OkHttpClient, whose
 * BasicAuthInterceptor supplies the password stored for that URL. A list of URLs awaiting replies,
 * touched only through synchronized methods, is checked first so that a URL still waiting is
 * skipped; the callbacks remove the entry. A 401 carrying the VLC realm triggers a retry with the
 * password vlcremote.
 */
package com.garvenor.android.vlcremote_us.utils;

import android.content.Context;

import com.garvenor.android.vlcremote_us.Activities.ActivityMain;
import com.garvenor.android.vlcremote_us.Models.ComputerEntry;
import com.garvenor.android.vlcremote_us.Models.ListItem;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PCScanTask {

    /**
     * Pairs an address to try with the password to send to it.
     */
    class IPWithPassword {
        public String ip;
        public String password;

        public IPWithPassword(String ip, String password) {
            this.ip = ip;
            this.password = password;
        }
    }

    /**
     * Must be an ActivityMain, because runSearch casts it to one.
     */
    private Context context;

    private void addPCAddresses(ArrayList<IPWithPassword> listOfAddresses, ComputerEntry pc) {
        // A fixed address takes precedence over the network list. Only network targets are
        // deduplicated, and they are checked against every address collected so far, including
        // fixed addresses of other computers.
        if (pc.getAddress() != null && pc.getAddress().length() > 0)
            listOfAddresses.add(new IPWithPassword(pc.getAddress(), pc.getPassword()));
        else
            for (String target : pc.getNetworks()) {
                if (!ipAddressListContains(listOfAddresses,target))
                    listOfAddresses.add(new IPWithPassword(target, pc.getPassword()));
            }
    }

    private boolean ipAddressListContains(ArrayList<IPWithPassword> list, String ipAddressToSearch) {
        for (IPWithPassword i : list) {
            if (i.ip.equals(ipAddressToSearch))
                return true;
        }
        return false;
    }

    public PCScanTask(Context context) {
        this.context = context;
        // Field initializers run before the constructor body, so interceptor is already set here
        // even though it is declared below.
        client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .readTimeout(15, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    /**
     * URLs whose probe has been sent but has not yet been answered or failed.
     */
    private final ArrayList<String> requestSemaphores = new ArrayList<>();
    private BasicAuthInterceptor interceptor = new BasicAuthInterceptor();
    private final OkHttpClient client;


    private void CheckPCState(ActivityMain activityMain, final String rawIP, final String password){
        if (rawIP== null || rawIP.length() == 0)
            return;

        String tempIP;
        if (rawIP.contains(":"))
            tempIP = String.format("http://%s/",rawIP);
        else
            tempIP = String.format("http://%s:8080/", rawIP);

        final String ip = tempIP;

        // Skips a URL whose earlier probe has not finished yet.
        if (semaphoreSet(ip))
            return;
        addSemaphore(ip);

        Request request;

        try {
            // url() throws IllegalArgumentException for text it cannot parse, and the probe then
            // returns without sending any report.
            request = new Request.Builder()
                    .url(ip)
                    .build();
        } catch (IllegalArgumentException e) { return; }

        // Stored under the same URL string the request uses, so the interceptor finds it when the
        // call runs.
        interceptor.setPassword(ip,password);

        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cleared before reporting so that a retry for the same URL is not skipped.
                removeSemaphore(ip);

                // A failure caused by an EOFException is dropped silently; any other failure calls
                // ipAddressError with false.
                if ((e.getCause() != null) && (e.getCause().getClass() == EOFException.class))
                    return;
                else
                    activityMain.ipAddressError(rawIP, false);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                removeSemaphore(ip);

                if (!response.isSuccessful()) {
                    // Only the status and headers are read, so the body is closed at once.
                    response.close();
                    // A 401 whose Www-Authenticate header contains "VLC stream" is VLC asking for
                    // a password; any other 401, or one without that header, is reported as not
                    // VLC.
                    if (response.code() == 401) {
                        Headers headers = response.headers();
                        if ((headers == null) || (headers.get("Www-Authenticate") == null) || (!headers.get("Www-Authenticate").contains("VLC stream"))) {
                            activityMain.responseIsNotVLC(rawIP);
                        } else {
                            activityMain.ipAddressError(rawIP, true);
                            // Retries once with vlcremote. A 401 on that retry stops here because
                            // the password already equals vlcremote, so this cannot loop.
                            if (!password.equals("vlcremote"))
                                CheckPCState(activityMain, rawIP, "vlcremote");
                            return;
                        }
                    } else {
                        activityMain.ipAddressError(rawIP, false);
                    }
                } else {
                    // string() reads and closes the body, so it is read once and the text is
                    // reused by every check below.
                    String j = response.body().string();
                    if (j != null) {
                        // The marker comment is matched without regard to case.
                        if (j.toLowerCase().contains("<!-- VLC_PASSWORD_NOT_SET -->".toLowerCase())) {
                            activityMain.noPassword(rawIP);
                        } else {
                            if (j.contains("VLC media player")) {
                                String j_lowerCase = j.toLowerCase();
                                // A VLC page containing any of these six strings, ignoring case,
                                // counts as supported. The second argument says whether the
                                // fallback password was used, and the third whether Vetinari
                                // appears. A VLC page containing none of them goes to
                                // ipAddressOldVersion.
                                if ((j_lowerCase.contains("Twoflower".toLowerCase())) ||
                                        (j_lowerCase.contains("RinceWind".toLowerCase())) ||
                                        (j_lowerCase.contains("Weatherwax".toLowerCase())) ||
                                        (j_lowerCase.contains("Umbrella".toLowerCase())) ||
                                        (j_lowerCase.contains("Vetinari".toLowerCase())) ||
                                        (j_lowerCase.contains("Otto Chriek".toLowerCase())))
                                        activityMain.ipAddressSuccess(rawIP,
                                        password.equals("vlcremote"),
                                        j.toLowerCase().contains("Vetinari".toLowerCase()));  // we have a valid IP
                                else
                                    activityMain.ipAddressOldVersion(rawIP);
                            } else {
                                activityMain.responseIsNotVLC(rawIP);
                            }
                        }
                    }
                }
            }
        };

        Call call = client.newCall(request);
        // enqueue returns at once, and the callback runs later on an OkHttp thread.
        call.enqueue(callback);
    }

    private synchronized void addSemaphore(String requestString) {
        requestSemaphores.add(requestString);
    }


    private synchronized void removeSemaphore(String requestString) {
        // Removes every copy of the URL, not just the first one.
        requestSemaphores.removeAll(Collections.singleton(requestString));
    }

    private synchronized Boolean semaphoreSet(String requestString) {
        return requestSemaphores.contains(requestString);
    }


    public void runSearch() {
        final ActivityMain context = (ActivityMain)this.context;
        ArrayList<IPWithPassword> listOfAddresses = new ArrayList<>();
        try {

            // Saved computers come first, so their fixed addresses are already listed before the
            // discovered network targets are deduplicated against them.
            for (ListItem pc : context.adapter.savedPCItems) {
                addPCAddresses(listOfAddresses, pc.pc);
            }
            for (ListItem pc : context.adapter.discoveredPCItems) {
                addPCAddresses(listOfAddresses, pc.pc);
            }
            for (IPWithPassword ipWithPassword : listOfAddresses) {
                // Each thread only builds and enqueues its request, so it ends quickly; the
                // results arrive through the callbacks.
                new Thread(() -> CheckPCState(context, ipWithPassword.ip, ipWithPassword.password)).start();
            }
        } catch (ConcurrentModificationException ignored) { }
    }

}

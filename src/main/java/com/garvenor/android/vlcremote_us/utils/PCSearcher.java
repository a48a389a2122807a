/*
 * Finds computers on the local network while a search runs, using three sources together: an
 * NsdManager DNS-SD discovery, an rx2dnssd browse, and a PCScanTask repeated on a timer. The
 * rx2dnssd path first browses for service types, then browses, resolves and queries IPv4 records
 * for every TCP or UDP type. Each result that is not a Google Home type and has an IPv4 address
 * becomes a ComputerEntry passed to the SearchListener on the main thread. One shared instance is
 * kept; startSearching sets the listener and starts all sources, and stopSearching cancels the
 * timer, disposes the subscriptions and stops NSD discovery.
 */
package com.garvenor.android.vlcremote_us.utils;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.github.druk.rx2dnssd.BonjourService;
import com.github.druk.rx2dnssd.Rx2DnssdBindable;
import com.garvenor.android.vlcremote_us.Listeners.SearchListener;
import com.garvenor.android.vlcremote_us.Models.ComputerEntry;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class PCSearcher {
    /**
     * Created lazily by getSearcher, which keeps the context of the first call;
     * renewSearcherWithContext replaces it.
     */
    private static PCSearcher Instance;

    public static PCSearcher getSearcher(Context context) {
        if (Instance == null) {
            Instance = new PCSearcher(context);
        }
        return Instance;
    }

    /**
     * Replaces the shared instance even when one exists, so later getSearcher calls return a
     * searcher bound to this context.
     */
    public static void renewSearcherWithContext(Context context) {
        Instance = new PCSearcher(context);
    }

    private SearchListener listener;
    NsdManager nsdManager;
    NsdManager.DiscoveryListener discoveryListener;
    private Timer timer;
    private PCScanTask mSearchTask;

    // DNS-SD
    private Rx2DnssdBindable mRxDnssd;
    protected Disposable mDisposable;
    // The browse and resolve of each service type found, disposed of by stopSearching
    private final CompositeDisposable mTypeDisposables = new CompositeDisposable();

    public static final String TCP_REG_TYPE_SUFFIX = "_tcp";
    public static final String UDP_REG_TYPE_SUFFIX = "_udp";
    /**
     * String.split takes a regex, so the dot is quoted; an unquoted "." would match every
     * character.
     */
    public static final String REG_TYPE_SEPARATOR = Pattern.quote(".");

    /**
     * Compared by exact equality with the reg type, so the trailing dot must match.
     */
    private static String[] googleHomeServices = {"_googlerpc._tcp.", "_googlezone._tcp.", "_googlecast._tcp."};

    private final Context context;

    private PCSearcher(Context context) {
        this.context = context;
        mSearchTask = new PCScanTask(context);
    }

    private void startBonjour() {
        // NSD: the listener that startSearching registered is kept, so stopSearching stops it
        if (discoveryListener == null) {
            initializeDiscoveryListener();
        }

        // DNS-SD
        mRxDnssd = null;
        mDisposable = null;

        mRxDnssd = new Rx2DnssdBindable(context);
        // The "_services._dns-sd._udp" meta-query emits one result per advertised service type,
        // each handled by reqTypeAction; errors go to errorAction.
        mDisposable = mRxDnssd.browse("_services._dns-sd._udp", "local.")
                .subscribeOn(Schedulers.io())
                .subscribe(reqTypeAction, errorAction);
    }

    public void initializeDiscoveryListener() {
        discoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String regType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // Attempts to unregister this listener after a failed start; the listed exceptions
                // are swallowed so the callback itself never throws.
                try {
                    nsdManager.stopServiceDiscovery(this);
                } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                try {
                    nsdManager.stopServiceDiscovery(this);
                } catch (IllegalArgumentException e) {
                }
            }
        };
    }

    private void serviceDiscovered(BonjourService bs){
            ArrayList<String> ipv4addresses = new ArrayList<>();
            ArrayList<Inet4Address> ipv4addr_objects = new ArrayList<>();
            for (String google:googleHomeServices) {
                //these are sent out by Google Home/Chromecasts and they aren't VLCRemote servers
                if (bs.getRegType().equals(google)) {
                    return;
                }
            }
            for (InetAddress address : bs.getInetAddresses()) {
                if (address instanceof Inet4Address) {
                    String address2 = address.toString();
                    if(address2.startsWith("/")) {
                        address2 = address2.substring(1);
                    }
                    ipv4addresses.add(address2);
                    ipv4addr_objects.add((Inet4Address)address);
                }
            }
            // A service with no IPv4 address is not reported.
            if (ipv4addresses.size() == 0) return;

            ComputerEntry computerEntry = new ComputerEntry(bs.getServiceName(), ipv4addresses.toArray(new String[0]));
            if (listener != null) {
                listener.onComputerFound(computerEntry, bs.getRegType(), ipv4addr_objects.toArray(new Inet4Address[0]));
            }
    }

// DNS-SD
    private final Consumer<BonjourService> reqTypeAction = new Consumer<BonjourService>() {
        @Override
        public void accept(BonjourService bonjourService) {
            if (bonjourService.isLost()) {
                return;
            }

            // For a type result such as reg type "_tcp.local.", split gives "_tcp" and "local"
            // (the trailing empty part is dropped), so protocol is "_tcp" and domain is "local".
            String[] parts = bonjourService.getRegType().split(REG_TYPE_SEPARATOR);
            String protocol = parts[0];
            String domain = parts[1];
            if (!TCP_REG_TYPE_SUFFIX.equals(protocol) && !UDP_REG_TYPE_SUFFIX.equals(protocol)) {
                Log.e("TAG", "Unknown service protocol " + protocol);
                return;
            }

            // Locks on this consumer object while the per-type subscription is added to the shared
            // composite.
            synchronized(this) {
            // Browses instances of the type, resolves each to host and port, then looks up its
            // IPv4 records; observeOn moves results to the main thread, so serviceDiscovered and
            // the listener run there.
            mTypeDisposables.add(mRxDnssd.browse(bonjourService.getServiceName() + "." + protocol, domain)
                    .compose(mRxDnssd.resolve())
                    .compose(mRxDnssd.queryIPV4Records())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            bonjourService1 -> {
                                serviceDiscovered(bonjourService1);
                                Log.d("TAG", bonjourService1.toString());
                            }, throwable -> {
                                Log.e("TAG", "error", throwable);
                            }));
            }
        }
    };

    private final Consumer<Throwable> errorAction = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) {
            Log.e("DNSSD", "Error: ", throwable);
        }
    };

    public void startSearching(SearchListener listener) {
        // A new Timer is needed on every start because stopSearching cancels the old one and a
        // cancelled Timer cannot schedule again.
        timer = new Timer();
        this.listener = listener;
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        if (nsdManager != null) {
            // A fresh NSD listener is made before discovery starts; startBonjour then keeps it
            // because it is no longer null.
            initializeDiscoveryListener();
            nsdManager.discoverServices("_services._dns-sd._udp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        }

        startBonjour();
        // Runs at once and then every 3000 ms on the Timer's own thread, calling doInBackground
        // directly on that thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override

            public void run() {
                PCScanTask task = mSearchTask;
                task.doInBackground();
            }
        }, 0, 3000);
    }

    public void stopSearching() {

        // Stop the periodic PC scan
        if (timer != null) {
            timer.cancel();
        }

        // DNS-SD
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        // clear disposes every per-type subscription but leaves the composite usable, so a later
        // start can add to it again.
        mTypeDisposables.clear();
        if(nsdManager!=null){
            // Any exception is ignored, for example when NSD discovery was never started with this
            // listener.
            try {
                nsdManager.stopServiceDiscovery(discoveryListener);
            }
            catch (Exception e){

            }
        }
        // Cleared so the next start does not reuse a listener that was already unregistered.
        discoveryListener = null;
    }

}

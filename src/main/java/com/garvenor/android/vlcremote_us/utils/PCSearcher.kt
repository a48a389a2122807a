/*
 * Finds computers on the local network in two ways that run side by side: a Bonjour browse for
 * DNS-SD service types, and a PCScanTask run on a new thread every 3 seconds. Each service type
 * the browse reports is handed to NsdManager discovery, which resolves what it finds and stops
 * itself after its first found service. Resolved IPv4 hosts whose type is not on the excluded list
 * are reported to the SearchListener as ComputerEntry objects. One instance is kept in the
 * companion object: startSearching sets the listener and starts both searches, stopSearching ends
 * the browse, lock hold and timer, and renewSearcherWithContext rebinds to a new context and
 * restarts the browse.
 */
package com.garvenor.android.vlcremote_us.utils

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager

import com.github.druk.dnssd.BrowseListener
import com.github.druk.dnssd.DNSSDEmbedded
import com.github.druk.dnssd.DNSSDService
import com.garvenor.android.vlcremote_us.Listeners.SearchListener
import com.garvenor.android.vlcremote_us.Models.ComputerEntry

import java.net.Inet4Address
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

import timber.log.Timber

class PCSearcher private constructor(context: Context) {

    private var ddnssdService: DNSSDService? = null
    private var listener: SearchListener? = null
    private var context: Context
    private var mDnssd: DNSSDEmbedded? = null
    private var nsdManager: NsdManager? = null
    /**
     * The timer task reads this field on every run, so a task replaced by renewSearcherWithContext
     * takes over from the next run.
     */
    private var mSearchTask: PCScanTask
    private val multicastLock: WifiManager.MulticastLock
    private var timer: Timer? = null

    init {
        this.context = context
        // The lock lets the device receive multicast packets over Wi-Fi, which mDNS browsing
        // needs.
        multicastLock = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).createMulticastLock("VLCREMOTE")
        mSearchTask = PCScanTask(this.context)
    }

    companion object {
        const val UDP_REG_TYPE_SUFFIX = "_udp"
        const val TCP_REG_TYPE_SUFFIX = "_tcp"
        /**
         * Quoted so the dot is split on literally instead of matching any character.
         */
        val REG_TYPE_SEPARATOR: String = Pattern.quote(".")
        /**
         * Resolved services whose type equals one of these are not reported.
         */
        private val googleHomeServices: Array<String> = arrayOf("._googlerpc._tcp", "._googlezone._tcp", "._googlecast._tcp")

        @JvmStatic
        fun getSearcher(context: Context): PCSearcher {
            if(Instance == null){
                Instance = PCSearcher(context)
            }
            return Instance!!
        }
        @JvmStatic
        fun renewSearcherWithContext(context: Context) {
            // Does nothing when no searcher has been created yet.
            Instance?.let {
                it.context = context
                // The scan reports to the activity it was made with, so it follows the context.
                it.mSearchTask = PCScanTask(context)
            }
            // startBonjour begins with stopSearching, so this also cancels any running scan timer;
            // only startSearching starts it again.
            Instance?.let {
                it.startBonjour()
            }
        }
        private var Instance: PCSearcher? = null
    }

    private fun startBonjour() {
        // Clears any earlier browse, lock hold and timer first, so repeated starts do not stack
        // browses or lock holds.
        stopSearching()
        // The embedded DNS-SD engine is built once from the application context and reused.
        if(mDnssd == null) {
            mDnssd = DNSSDEmbedded(context.applicationContext)
        }

        // With reference counting, the lock is held until releases match acquires; the
        // stopSearching call above keeps the count at one.
        multicastLock.setReferenceCounted(true)
        multicastLock.acquire()
        val serviceListener: BrowseListener = object : BrowseListener {
            override fun serviceFound(browser: DNSSDService?, flags: Int, ifIndex: Int,
                                      serviceName: String?, regType: String?, domain: String?) {
                if (regType == null || serviceName == null) {
                    return
                }
                // For the standard answer regType "_tcp.local.", the split gives "_tcp" and
                // "local", so serviceType is "_tcp" and a serviceName of "_http" leads to a
                // discovery of "_http._tcp".
                val split = regType.split(Regex(REG_TYPE_SEPARATOR)).dropLastWhile { it.isEmpty() }.toTypedArray()
                val serviceType = split[0]
                when (serviceType) {
                    "_tcp", "_udp" -> {
                        // A service type entry: look for the services of this type
                        nsdManager?.discoverServices(serviceName + "." + serviceType,
                            NsdManager.PROTOCOL_DNS_SD, ServiceDiscoveryListener()
                        )
                    }
                }
            }

            override fun serviceLost(browser: DNSSDService?, flags: Int, ifIndex: Int, serviceName: String?, regType: String?, domain: String?) {
                return
            }

            override fun operationFailed(service: DNSSDService?, errorCode: Int) {
                return
            }
        }
        // This meta-query lists the service types on the network rather than the services
        // themselves; each answer goes to serviceFound.
        ddnssdService = mDnssd?.browse("_services._dns-sd._udp.", serviceListener)
        // serviceFound reaches this through ?., which does nothing while it is still null.
        nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    }

    /**
     * With a null listener, computers found by the Bonjour side are dropped.
     */
    fun startSearching(listener: SearchListener?) {
        this.listener = listener
        startBonjour()

        timer = Timer()
        // The first run is immediate, then one every 3000 ms; each run starts its own thread, so
        // slow searches can overlap.
        timer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                Thread(Runnable { mSearchTask.runSearch() }).start()
            }
        }, 0, 3000)
    }

    /**
     * Each step checks for null or a held lock, so repeated calls do no harm; discoveries and
     * resolves already started are left running.
     */
    fun stopSearching() {
        ddnssdService?.stop()
        ddnssdService = null

        // Any error from releasing is ignored so the timer is still cancelled.
        try {
            if (multicastLock.isHeld)
                multicastLock.release()
        } catch (e: Exception) {
        }

        timer?.cancel()
        timer = null
    }

    /**
     * Failed resolves are ignored; only successful ones reach the listener.
     */
    inner class ResolveListener : NsdManager.ResolveListener {

        override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
            return
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {

            if (serviceInfo == null) {
                return
            }
            for(exclude in googleHomeServices) {
                if (exclude == serviceInfo.serviceType) {
                    return
                }
            }
            if (serviceInfo.host is Inet4Address) {
                var address: String = serviceInfo.host.toString()
                if(address.startsWith("/")) {
                    address = address.substring(1)
                }
                val entry = ComputerEntry(serviceInfo.serviceName, arrayOf(address))
				listener?.onComputerFound(entry, serviceInfo.serviceType, arrayOf(serviceInfo.host as Inet4Address))

            }
        }

    }

    inner class ServiceDiscoveryListener : NsdManager.DiscoveryListener {

        override fun onDiscoveryStarted(serviceType: String?) {
        }

        /**
         * Each found service gets its own resolve request, then this discovery is stopped.
         */
        override fun onServiceFound(service: NsdServiceInfo) {
            nsdManager?.resolveService(service, ResolveListener())
            Timber.d("Service discovered: $service")
            try {
                // An exception from stopping only ends the callback.
                nsdManager?.stopServiceDiscovery(this)
            } catch (e: Exception) {
                return
            }
        }

        override fun onServiceLost(serviceInfo: NsdServiceInfo?) {
        }

        override fun onDiscoveryStopped(serviceType: String?) {
            try {
                Timber.d("onDiscoveryStopped")
            } catch (e: Exception) {
                return
            }
        }

        /**
         * Stopping is still tried after a failed start, and any exception from it is swallowed.
         */
        override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
            Timber.d("onStartDiscoveryFailed")
            try {
                nsdManager?.stopServiceDiscovery(this)
            } catch (e: Exception) {
                return
            }
        }

        override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {
        }
    }
}

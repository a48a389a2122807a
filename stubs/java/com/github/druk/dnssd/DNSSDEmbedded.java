package com.github.druk.dnssd;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceTypeListener;

/**
 * Stand-in for the embedded DNS-SD responder, a native library that no registry serves. It browses
 * the service types ("_services._dns-sd._udp.", the one browse the app makes) with JmDNS on this
 * machine's loopback interface, so nothing is sent to the network, and reports each type as the
 * responder does: "_http._tcp.local." comes as serviceName "_http", regType "_tcp.local.".
 */
public class DNSSDEmbedded {
    private static final String SERVICE_TYPES = "_services._dns-sd._udp.";

    public DNSSDEmbedded(Context context) {
    }

    public DNSSDService browse(final String regType, final BrowseListener listener) {
        final JmDNS[] jmdns = new JmDNS[1];
        final boolean[] stopped = {false};
        final DNSSDService service = () -> new Thread(() -> {
            synchronized (jmdns) {
                stopped[0] = true;
                try {
                    if (jmdns[0] != null) {
                        jmdns[0].close();
                    }
                } catch (IOException ignored) {
                }
            }
        }).start();
        new Thread(() -> {
            synchronized (jmdns) {
                if (stopped[0]) {
                    return;
                }
                try {
                    if (!SERVICE_TYPES.equals(regType)) {
                        throw new IOException("only the service types are browsed");
                    }
                    jmdns[0] = JmDNS.create(InetAddress.getLoopbackAddress());
                    jmdns[0].addServiceTypeListener(new ServiceTypeListener() {
                        @Override
                        public void serviceTypeAdded(ServiceEvent event) {
                            String type = event.getType();
                            int dot = type.indexOf('.');
                            listener.serviceFound(service, 0, 0, type.substring(0, dot), type.substring(dot + 1), "local.");
                        }

                        @Override
                        public void subTypeForServiceTypeAdded(ServiceEvent event) {
                        }
                    });
                } catch (IOException e) {
                    listener.operationFailed(service, -1);
                }
            }
        }).start();
        return service;
    }
}

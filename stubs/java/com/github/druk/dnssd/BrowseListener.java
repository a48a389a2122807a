package com.github.druk.dnssd;

/**
 * Stand-in for the embedded DNS-SD library's browse listener (see DNSSDEmbedded).
 */
public interface BrowseListener {
    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void operationFailed(DNSSDService service, int errorCode);
}

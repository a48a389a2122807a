package com.github.druk.dnssd;

/**
 * Stand-in for the embedded DNS-SD library's running operation (see DNSSDEmbedded).
 */
public interface DNSSDService {
    void stop();
}

package com.tencent.kgvmp.proxy;

/**
 * Hears whether a vendor service that is checked asynchronously is there.
 */
public interface AvailabilityListener {
    void onAvailable();

    void onUnavailable();
}

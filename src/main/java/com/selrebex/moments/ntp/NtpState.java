/*
 * Stores the synced time together with the elapsedRealtime reading taken with it, so later changes
 * to the wall clock don't move this clock. A zero syncedTime means no sync yet.
 */
package com.selrebex.moments.ntp;

import android.os.SystemClock;

/**
 * The SDK's clock. NtpSyncTask fills it; until then it gives the device's time.
 */
public final class NtpState {
    private static volatile String[] servers;

    public long timeoutMillis = 3000;
    public volatile long syncedTime = 0;
    public volatile long syncedElapsedRealtime = 0;

    public NtpState(String[] ntpServers) {
        // servers is static, so each new NtpState replaces the list that getServers returns for
        // every instance.
        servers = ntpServers;
    }

    public static String[] getServers() {
        return servers;
    }

    /**
     * The synced time plus the time elapsed since the sync, or the device's time before any sync.
     */
    public long currentTimeMillis() {
        if (syncedTime == 0) {
            return System.currentTimeMillis();
        }
        // Example: synced 1,000,000 at elapsed 40,000; at elapsed 45,000 this returns 1,005,000.
        return syncedTime + SystemClock.elapsedRealtime() - syncedElapsedRealtime;
    }
}

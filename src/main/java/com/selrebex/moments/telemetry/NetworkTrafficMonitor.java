package com.selrebex.moments.telemetry;

import android.net.TrafficStats;
import android.os.Handler;

import com.selrebex.moments.model.NetworkData;
import com.selrebex.moments.model.TrailNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An inspector that collects network's traffic information. Once a minute it records the differences of
 * received and transmitted bytes of total and only mobile traffic since the previous poll.
 */
public final class NetworkTrafficMonitor
{
    /**
     * A set of collected samples of network traffic.
     */
    protected static List<NetworkData> samples = new ArrayList<NetworkData>();

    /**
     * The last* fields hold the counter readings from the previous poll. Each sample is the
     * difference from them, so they are overwritten only after the deltas are taken.
     */
    protected long lastTotalRx;
    protected long lastTotalTx;
    protected long lastMobileRx;
    protected long lastMobileTx;
    protected long lastTimestamp;
    protected final int intervalMillis = 60 * 1000;
    protected Handler handler;
    protected volatile boolean enabled;

    /**
     * Instantiates a new network traffic monitor that polls on the given handler.
     */
    public NetworkTrafficMonitor(Handler handler)
    {
        this.handler = handler;

        lastTotalRx = TrafficStats.getTotalRxBytes();
        lastTotalTx = TrafficStats.getTotalTxBytes();
        lastMobileRx = TrafficStats.getMobileRxBytes();
        lastMobileTx = TrafficStats.getMobileTxBytes();
        lastTimestamp = System.currentTimeMillis();

        // Polling is scheduled only when the device reports total receive bytes. Otherwise
        // pollTask is never posted and no samples are ever collected.
        if (lastTotalRx != TrafficStats.UNSUPPORTED)
        {
            enabled = false;
            this.handler.postDelayed(pollTask, intervalMillis);
        }
    }

    /**
     * If the monitor is enabled, the collected samples of network are moved to the given trail node.
     *
     * @param node the node to attach the network information to.
     */
    public final void attachNetwork(TrailNode node)
    {
        // Each call takes all pending samples, so a later call gets only samples collected after
        // this one. While disabled, node.network is left as it was.
        if (this.enabled)
        {
            node.network = new ArrayList<NetworkData>();
            node.network.addAll(drainSamples());
        }
    }

    /**
     * Adds an sample of network traffic.
     */
    protected static void addSample(NetworkData data)
    {
        // A bucket with no total traffic in either direction is dropped, so an idle minute adds
        // nothing.
        if ((data.totalTx != 0) || (data.totalRx != 0))
        {
            synchronized (NetworkTrafficMonitor.class)
            {
                samples.add(data);
            }
        }
    }

    /**
     * Drains all current samples out of the network traffic monitor.
     *
     * @return the collected samples in the form of a list.
     */
    private static List<NetworkData> drainSamples()
    {
        synchronized (NetworkTrafficMonitor.class)
        {
            List<NetworkData> snapshot = samples;
            samples = new ArrayList<NetworkData>();
            return snapshot;
        }
    }

    /**
     * Enables and disables this network traffic monitor.
     */
    public final void setEnabled(boolean isEnabled)
    {
        this.enabled = isEnabled;
        if (!this.enabled)
        {
            synchronized (NetworkTrafficMonitor.class)
            {
                samples.clear();
            }
        }
    }

    private final Runnable pollTask = new Runnable()
    {
        @Override
        public final void run()
        {
            // While disabled, no counters are read and the baselines are kept. The first sample
            // after re-enabling therefore covers the whole disabled period.
            if (enabled)
            {
                long totalRx = TrafficStats.getTotalRxBytes();
                long totalTx = TrafficStats.getTotalTxBytes();
                long mobileRx = TrafficStats.getMobileRxBytes();
                long mobileTx = TrafficStats.getMobileTxBytes();

                long totalRxBytes = totalRx - lastTotalRx;
                long totalTxBytes = totalTx - lastTotalTx;
                long mobileRxBytes = mobileRx - lastMobileRx;
                long mobileTxBytes = mobileTx - lastMobileTx;

                lastTotalRx = totalRx;
                lastTotalTx = totalTx;
                lastMobileRx = mobileRx;
                lastMobileTx = mobileTx;

                NetworkData data = new NetworkData();
                // from is the previous poll time and to is now, so a bucket normally spans about
                // 60000 ms.
                data.from = new Date(lastTimestamp);

                lastTimestamp = System.currentTimeMillis();
                data.to = new Date(lastTimestamp);
                data.mobileRx = mobileRxBytes;
                data.mobileTx = mobileTxBytes;
                data.totalRx = totalRxBytes;
                data.totalTx = totalTxBytes;

                addSample(data);
            }

            // The task reschedules itself whether or not the monitor is enabled, so sampling
            // resumes at the next tick after enabling.
            handler.postDelayed(pollTask, intervalMillis);
        }
    };
}

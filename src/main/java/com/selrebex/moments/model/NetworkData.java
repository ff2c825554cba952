/*
 * Holds the traffic counts of one interval as longs, bounded by the from and to dates; TrailNode
 * carries a list of these.
 */
package com.selrebex.moments.model;

import java.util.Date;

/**
 * Bytes received and sent between two polls, in all and on mobile networks.
 */
public class NetworkData {
    public Date from;
    public Date to;
    public long totalRx;
    public long totalTx;
    public long mobileRx;
    public long mobileTx;
}

/*
 * One wifi entry: network name, access point id, signal level and frequency.
 */
package com.selrebex.moments.model;

public class WifiData {
    public String SSID;
    public String BSSID;
    public int level;
    public int frequency;
}

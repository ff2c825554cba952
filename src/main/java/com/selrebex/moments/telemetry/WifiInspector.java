package com.selrebex.moments.telemetry;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.selrebex.moments.model.TrailNode;
import com.selrebex.moments.model.WifiData;

import java.util.ArrayList;
import java.util.List;

/**
 * Inspects current wifi information.
 */
public final class WifiInspector
{
    /**
     * A single shared instance is created from the first context passed; contexts passed on later
     * calls are ignored.
     */
    private static WifiInspector instance = null;
    private WifiManager wifiManager = null;

    /**
     * Instantiates a new wifi inspector.
     *
     * @param context the context used to get wifi manager
     */
    private WifiInspector(Context context)
    {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns an instance of Wifi Inspector.
     *
     * @param context the context used to get wifi manager
     * @return an instance of Wifi Inspector
     */
    public static WifiInspector getInstance(Context context)
    {
        if (instance == null)
            instance = new WifiInspector(context);
        return instance;
    }

    /**
     * Returns the results of the latest wifi scan.
     *
     * @return a list of collected WifiData objects.
     * If wifi is disabled, return null; if can't get permission to scan wifi, return
     * a list with 0 element.
     */
    private List<WifiData> scanWifi()
    {
        // Null means wifi is off. An empty list means wifi is on but no results were available or
        // access was denied, so callers can tell the two cases apart.
        List<WifiData> wifis = null;

        if (wifiManager.isWifiEnabled())
        {
            wifis = new ArrayList<WifiData>();
            try
            {
                List<ScanResult> results = wifiManager.getScanResults();
                if (results != null)
                {
                    for (ScanResult result : results)
                    {
                        WifiData wifi = new WifiData();
                        wifi.SSID = result.SSID;
                        wifi.BSSID = result.BSSID;
                        wifi.level = result.level;
                        wifi.frequency = result.frequency;
                        wifis.add(wifi);
                    }
                }
            }
            catch (SecurityException e) {
                // A missing permission yields an empty list rather than failing the caller.
                Log.e("WifiInspector", "Permission not granted to get wifi scan results");
            }
        }

        return wifis;
    }

    /**
     * Attaches Wifi Information to TrailNode structure.
     *
     * @param trailNode the Node to save the information to
     */
    public final void attachWifi(TrailNode trailNode)
    {
        // This replaces any previous wifi data on the node, possibly with null.
        trailNode.wifi = scanWifi();
    }
}

/*
 * Adds location, time, advertising id, wifi, network, sensor data and a free-form payload map to
 * the inherited context fields; the tests show recordEvent tags landing in payload.
 */
package com.selrebex.moments.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One node of the device's trail, as posted to the backend.
 */
public class TrailNode extends ContextAware {
    public GeoData geo;
    public Date time;
    public String advertisingId;
    public List<WifiData> wifi;
    public List<NetworkData> network;
    public SensorData sensorData;
    public Map<String, Object> payload;
}

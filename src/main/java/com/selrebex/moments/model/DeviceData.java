/*
 * Plain holder for the device's manufacturer, model, OS version and advertising id.
 */
package com.selrebex.moments.model;

public class DeviceData {
    public String manufacturer;
    public String model;
    public String osVersion;
    public String advertisingId;
}

/*
 * Plain holder for temperature, feels-like temperature, dew point, humidity and a weather
 * reference.
 */
package com.selrebex.moments.model;

public class SensorData {
    public float temp;
    public float feelsLikeTemperature;
    public float dewPoint;
    public float humidity;
    public FeatureReference weather;
}

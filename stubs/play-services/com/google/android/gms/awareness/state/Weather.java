// Stand-in for Google Play services, which these machines lack (see README): the members the project calls, nothing more.
package com.google.android.gms.awareness.state;

/** Weather as the device reports it, kept in Celsius. */
public class Weather {
    public static final int FAHRENHEIT = 1;
    public static final int CELSIUS = 2;
    public static final int CONDITION_UNKNOWN = 0;
    public static final int CONDITION_CLEAR = 1;
    public static final int CONDITION_CLOUDY = 2;
    public static final int CONDITION_FOGGY = 3;
    public static final int CONDITION_HAZY = 4;
    public static final int CONDITION_ICY = 5;
    public static final int CONDITION_RAINY = 6;
    public static final int CONDITION_SNOWY = 7;
    public static final int CONDITION_STORMY = 8;
    public static final int CONDITION_WINDY = 9;

    private final float temperature;
    private final float feelsLikeTemperature;
    private final float dewPoint;
    private final int humidity;
    private final int[] conditions;

    /**
     * Play services offers Weather only as an interface that the service fills; this public
     * constructor lets the run set the values that SnapshotApi returns, with temperatures given in
     * Celsius.
     */
    public Weather(float temperature, float feelsLikeTemperature, float dewPoint, int humidity, int[] conditions) {
        this.temperature = temperature;
        this.feelsLikeTemperature = feelsLikeTemperature;
        this.dewPoint = dewPoint;
        this.humidity = humidity;
        this.conditions = conditions;
    }

    private static float in(int unit, float celsius) {
        return unit == FAHRENHEIT ? celsius * 9f / 5f + 32f : celsius;
    }

    public float getTemperature(int unit) {
        return in(unit, temperature);
    }

    public float getFeelsLikeTemperature(int unit) {
        return in(unit, feelsLikeTemperature);
    }

    public float getDewPoint(int unit) {
        return in(unit, dewPoint);
    }

    public int getHumidity() {
        return humidity;
    }

    public int[] getConditions() {
        return conditions;
    }
}

package com.selrebex.moments.environment;

/**
 * Weather conditions. Only the default one is told apart yet.
 */
public enum WeatherCondition {
    UNKNOWN("unknown", "Unknown");

    public final String key;
    public final String label;

    WeatherCondition(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public static WeatherCondition getDefault() {
        return UNKNOWN;
    }
}

/*
 * Maps Play services weather condition codes to constants, and each constant carries a lowercase
 * key and a display label.
 */
package com.selrebex.moments.environment;

import com.google.android.gms.awareness.state.Weather;

/**
 * Weather conditions, over Play services' weather condition codes.
 */
public enum WeatherCondition {
    UNKNOWN(Weather.CONDITION_UNKNOWN, "unknown", "Unknown"),
    CLEAR(Weather.CONDITION_CLEAR, "clear", "Clear"),
    CLOUDY(Weather.CONDITION_CLOUDY, "cloudy", "Cloudy"),
    FOGGY(Weather.CONDITION_FOGGY, "foggy", "Foggy"),
    HAZY(Weather.CONDITION_HAZY, "hazy", "Hazy"),
    ICY(Weather.CONDITION_ICY, "icy", "Icy"),
    RAINY(Weather.CONDITION_RAINY, "rainy", "Rainy"),
    SNOWY(Weather.CONDITION_SNOWY, "snowy", "Snowy"),
    STORMY(Weather.CONDITION_STORMY, "stormy", "Stormy"),
    WINDY(Weather.CONDITION_WINDY, "windy", "Windy");

    /**
     * Holds the Play services code; fromCode matches on it.
     */
    public final int code;
    /**
     * Holds a lowercase identifier, next to the capitalised label.
     */
    public final String key;
    public final String label;

    WeatherCondition(int code, String key, String label) {
        this.code = code;
        this.key = key;
        this.label = label;
    }

    public static WeatherCondition getDefault() {
        return UNKNOWN;
    }

    /**
     * A code Play services does not define gives the default.
     */
    public static WeatherCondition fromCode(int code) {
        // Scans the constants in declaration order, so if two constants shared a code, the first
        // one declared would win.
        for (WeatherCondition condition : values()) {
            if (condition.code == code) {
                return condition;
            }
        }
        // The method never returns null, so callers need no null check.
        return getDefault();
    }
}

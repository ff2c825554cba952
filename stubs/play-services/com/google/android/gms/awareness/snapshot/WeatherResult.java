// Stand-in for Google Play services, which these machines lack (see README): the members the project calls, nothing more.
package com.google.android.gms.awareness.snapshot;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.awareness.state.Weather;

public final class WeatherResult {
    private final Status status;
    private final Weather value;

    public WeatherResult(Status status, Weather value) {
        this.status = status;
        this.value = value;
    }

    public Status getStatus() {
        return status;
    }

    public Weather getWeather() {
        return value;
    }
}

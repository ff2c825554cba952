/*
 * Decides daytime from the device clock's local hour.
 */
package com.selrebex.rocketdemo.domain.helpers;

import java.util.Calendar;

public class DayNightHelperImpl implements DayNightHelper {

    @Override
    public boolean isDaytime() {
        Calendar c = Calendar.getInstance();

        int hour = c.get(Calendar.HOUR_OF_DAY);

        // Hours 6 through 18 inclusive count as day, so 18:59 is daytime and 19:00 is not.
        return hour >= 6 && hour <= 18;
    }
}

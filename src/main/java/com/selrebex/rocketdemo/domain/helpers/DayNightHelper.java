/*
 * Tells whether the current time counts as daytime.
 */
package com.selrebex.rocketdemo.domain.helpers;

public interface DayNightHelper {
    boolean isDaytime();
}

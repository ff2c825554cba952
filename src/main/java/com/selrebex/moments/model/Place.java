package com.selrebex.moments.model;

/**
 * A place near the device. No provider fills places yet.
 */
public class Place {
}

/*
 * Plain holder for a location's country, city and address strings.
 */
package com.selrebex.moments.model;

public class GeoReference {
    public String country;
    public String city;
    public String address;
}

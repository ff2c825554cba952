/*
 * Declares getters for an advertising id and a package name, both strings.
 */
package com.selrebex.rocketdemo.domain;

public interface AppMetadataRepository {
    String getAdvertisingId();
    String getPackageName();
}

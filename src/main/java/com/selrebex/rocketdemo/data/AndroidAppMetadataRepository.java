/*
 * Answers the app's metadata from the Context it holds: it reads the package name directly and the
 * advertising id through the SDK's DeviceIdentity.
 */
package com.selrebex.rocketdemo.data;

import android.content.Context;

import com.selrebex.moments.device.DeviceIdentity;
import com.selrebex.rocketdemo.domain.AppMetadataRepository;

/**
 * The advertising id is the one the SDK puts on the device's trail nodes.
 */
public class AndroidAppMetadataRepository implements AppMetadataRepository {

    private final Context context;

    public AndroidAppMetadataRepository(Context context) {
        this.context = context;
    }

    @Override
    public String getAdvertisingId() {
        // Nothing is cached here, so every call goes through DeviceIdentity again.
        return DeviceIdentity.getAdvertisingId(context);
    }

    @Override
    public String getPackageName() {
        return context.getPackageName();
    }
}

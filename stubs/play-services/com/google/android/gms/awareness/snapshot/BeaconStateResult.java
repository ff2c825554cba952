// Stand-in for Google Play services, which these machines lack (see README): the members the project calls, nothing more.
package com.google.android.gms.awareness.snapshot;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.awareness.state.BeaconState;

public final class BeaconStateResult {
    private final Status status;
    private final BeaconState value;

    public BeaconStateResult(Status status, BeaconState value) {
        this.status = status;
        this.value = value;
    }

    public Status getStatus() {
        return status;
    }

    public BeaconState getBeaconState() {
        return value;
    }
}

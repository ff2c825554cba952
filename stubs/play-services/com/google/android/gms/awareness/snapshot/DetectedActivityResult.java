// Stand-in for Google Play services, which these machines lack (see README): the members the project calls, nothing more.
package com.google.android.gms.awareness.snapshot;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognitionResult;

public final class DetectedActivityResult {
    private final Status status;
    private final ActivityRecognitionResult value;

    public DetectedActivityResult(Status status, ActivityRecognitionResult value) {
        this.status = status;
        this.value = value;
    }

    public Status getStatus() {
        return status;
    }

    public ActivityRecognitionResult getActivityRecognitionResult() {
        return value;
    }
}

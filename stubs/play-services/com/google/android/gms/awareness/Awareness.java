// Stand-in for Google Play services, which these machines lack (see README): the members the project calls, nothing more.
package com.google.android.gms.awareness;

import com.google.android.gms.common.api.Api;

public final class Awareness {
    public static final Api API = new Api("Awareness.API");
    public static final SnapshotApi SnapshotApi = new SnapshotApi();

    private Awareness() {
    }
}

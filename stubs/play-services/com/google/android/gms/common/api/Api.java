// Stand-in for Google Play services, which these machines lack (see README): the members the project calls, nothing more.
package com.google.android.gms.common.api;

/** Names an API a GoogleApiClient is built with. */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

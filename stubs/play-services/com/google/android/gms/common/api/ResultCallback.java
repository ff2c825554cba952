// Stand-in for Google Play services, which these machines lack (see README): the members the project calls, nothing more.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}

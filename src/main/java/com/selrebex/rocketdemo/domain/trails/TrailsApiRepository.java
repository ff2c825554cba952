/*
 * Fetches one page of trails with a TemporaryKey, starting at offset and asking for numberOfResult
 * entries, and answers through the Callback.
 */
package com.selrebex.rocketdemo.domain.trails;

import com.selrebex.rocketdemo.domain.credentials.models.TemporaryKey;
import com.selrebex.rocketdemo.domain.trails.models.Trails;

public interface TrailsApiRepository {

    interface Callback {

        void onSuccess(Trails trails);

        void onError(Throwable error);
    }

    void getTrails(TemporaryKey temporaryKey,
                   int offset,
                   int numberOfResult,
                   Callback callback);
}

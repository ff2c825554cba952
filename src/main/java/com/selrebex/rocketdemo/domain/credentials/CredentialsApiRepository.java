/*
 * Fetches a TemporaryKey remotely from a business key and an app package name, and reports the
 * result or the failure through the Callback.
 */
package com.selrebex.rocketdemo.domain.credentials;

import com.selrebex.rocketdemo.domain.credentials.models.TemporaryKey;

public interface CredentialsApiRepository {

    interface Callback {

        void onSuccess(TemporaryKey temporaryKey);

        void onError(Throwable error);
    }

    void getCredentials(String businessKey, String appPackageName, Callback callback);


}

/*
 * A Runnable use case that hands the Callback passed to execute either a TemporaryKey or an error.
 */
package com.selrebex.rocketdemo.domain.credentials;

import com.selrebex.rocketdemo.domain.credentials.models.TemporaryKey;

public interface GetCredentialsUseCase extends Runnable {

    interface Callback {

        void onCredentialsRetrieved(TemporaryKey temporaryKey);

        void onErrorRetrievingCredentials(Throwable error);
    }

    void execute(GetCredentialsUseCase.Callback callback);
}

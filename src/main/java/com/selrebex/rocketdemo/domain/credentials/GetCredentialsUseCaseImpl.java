/*
 * Resolves the app's credentials. execute stores the callback and hands this object to the
 * Executor. Its run method returns a cached key if that key has not expired. Otherwise it clears
 * the cache and asks the remote repository for a new key. A fetched key gets the advertising id
 * and is cached before the callback hears of it, so later runs can reuse it. A fetch error goes
 * straight to the callback and leaves the cache empty.
 */
package com.selrebex.rocketdemo.domain.credentials;

import com.selrebex.rocketdemo.domain.AppMetadataRepository;
import com.selrebex.rocketdemo.domain.Executor;
import com.selrebex.rocketdemo.domain.credentials.models.TemporaryKey;

public class GetCredentialsUseCaseImpl implements GetCredentialsUseCase {

    private Executor executor;

    private CredentialsApiRepository credentialsApiRepository;

    private CredentialsStorage credentialsStorage;

    /**
     * Set by execute and read in run and in the remote callbacks. A second execute before the
     * first run would replace it for both.
     */
    private Callback callback;

    private AppMetadataRepository appMetadata;

    public GetCredentialsUseCaseImpl(Executor executor,
                                     CredentialsApiRepository credentialsApiRepository,
                                     CredentialsStorage credentialsStorage,
                                     AppMetadataRepository appMetadata) {
        this.executor = executor;
        this.credentialsApiRepository = credentialsApiRepository;
        this.credentialsStorage = credentialsStorage;
        this.appMetadata = appMetadata;
    }

    @Override
    public void execute(Callback callback) {
        this.callback = callback;
        this.executor.execute(this);
    }

    @Override
    public void run() {

        // The advertising id is sent as the business key and is also set on every key this use
        // case returns.
        final String businessKey = appMetadata.getAdvertisingId();

        final String appPackageName = appMetadata.getPackageName();

        final TemporaryKey temporaryKey = credentialsStorage.getCachedCredentials();

        // isExpired already reports true ten minutes before the real expiry, so a key close to its
        // end is refetched here.
        if (temporaryKey != null && !temporaryKey.isExpired()) {

            // The id is set again on each cache hit, so the returned key always carries the
            // current advertising id.
            temporaryKey.setAdvertisingId(businessKey);

            this.callback.onCredentialsRetrieved(temporaryKey);

            return;
        }

        // Removes the null or expired entry before the fetch. If the fetch then fails, the cache
        // stays empty.
        this.credentialsStorage.clearCache();

        this.credentialsApiRepository.getCredentials(businessKey, appPackageName, new CredentialsApiRepository.Callback() {

            @Override
            public void onSuccess(TemporaryKey temporaryKey) {

                temporaryKey.setAdvertisingId(businessKey);

                // The key is cached only after the advertising id is set on it, and only on
                // success.
                credentialsStorage.cacheCredentials(temporaryKey);

                callback.onCredentialsRetrieved(temporaryKey);
            }

            @Override
            public void onError(Throwable error) {

                callback.onErrorRetrievingCredentials(error);
            }

        });
    }

}

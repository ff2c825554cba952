/*
 * Reads, stores and clears a cached TemporaryKey, which GetCredentialsUseCaseImpl checks before
 * asking the remote repository.
 */
package com.selrebex.rocketdemo.domain.credentials;

import com.selrebex.rocketdemo.domain.credentials.models.TemporaryKey;

public interface CredentialsStorage {

    TemporaryKey getCachedCredentials();

    void cacheCredentials(TemporaryKey temporaryKey);

    void clearCache();

}

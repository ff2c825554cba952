/*
 * Receives the status code, the parsed response and an Error for one request.
 */
package com.selrebex.moments.transport;

import com.selrebex.moments.model.Error;

public interface ResponseCallback<R> {
    void onResponse(int statusCode, R response, Error error);
}

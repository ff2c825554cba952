package com.selrebex.moments;

/**
 * Taken by setLocationErrorHandler, which is not implemented, so nothing is called on it.
 */
public interface LocationErrorHandler {
}

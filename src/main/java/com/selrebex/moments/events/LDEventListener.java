package com.selrebex.moments.events;

/**
 * Implement LDEventListener to listen for Selrebex events.
 *
 */
public interface LDEventListener {
    /**
     * Called when an LDEvent occurs.
     */
    void onEvent(LDEvent event);
}

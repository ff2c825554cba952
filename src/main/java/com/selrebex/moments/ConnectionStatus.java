/*
 * Outcome of getConnectionStatus; only SUCCESS lets LocationTracker queue trail nodes.
 */
package com.selrebex.moments;

public enum ConnectionStatus {
    SUCCESS,
    DEVELOPER_ERROR
}

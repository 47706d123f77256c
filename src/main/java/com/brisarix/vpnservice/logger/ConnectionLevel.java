/*
 * The connection stages that AppLog.getLevel reports with each state change, derived from its
 * state strings.
 */
package com.brisarix.vpnservice.logger;

/**
 * How far a connection has come, as the main screen shows it.
 */
public enum ConnectionLevel {
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NONETWORK,
    LEVEL_AUTH_FAILED,
    UNKNOWN_LEVEL
}

/*
 * Names the stages a connection attempt can report, from network connect to established session.
 */
package com.norvarel.fastremote.domain.connection;

public enum ConnectionProgress {NETWORK_CONNECTING, HOST_KEY_VALIDATING, PASSWORD_AUTHENTICATING, PRIVATE_KEY_AUTHENTICATING, SESSION_ESTABLISHED}

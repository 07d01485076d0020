/*
 * Lists the two ways a connection can log in: by password or by private key.
 */
package com.norvarel.fastremote.domain.connection;

public enum AuthenticationType {PASSWORD, PRIVATE_KEY}

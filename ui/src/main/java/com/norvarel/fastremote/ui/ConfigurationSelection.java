/*
 * Flags which parts of the configuration are chosen. isEmpty is true only when all six flags are
 * false.
 */
package com.norvarel.fastremote.ui;

public record ConfigurationSelection(
        boolean program,
        boolean hosts,
        boolean credentials,
        boolean hostCredentials,
        boolean commands,
        boolean variables) {
    public boolean isEmpty() {
        return !(program || hosts || credentials || hostCredentials || commands || variables);
    }
}

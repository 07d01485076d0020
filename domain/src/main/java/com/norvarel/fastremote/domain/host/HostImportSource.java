/*
 * Lists the clients whose host exports can be parsed, each with a display label returned by
 * label().
 */
package com.norvarel.fastremote.domain.host;

/** Explicit parser identities. */
public enum HostImportSource {
    MOBAXTERM("MobaXterm"),
    XSHELL("XShell"),
    PUTTY("PuTTY"),
    TERMIUS("Termius"),
    BITVISE("Bitvise SSH Client");

    private final String label;

    HostImportSource(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}

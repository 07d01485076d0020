package com.norvarel.fastremote.domain.settings;

/** Ordered host/session fields used to compose visual tab titles. */
public enum HostTabTitlePart {
    /**
     * Declaration order gives the order of the parts in a tab title.
     */
    NAME,
    USER,
    HOST,
    PORT
}

package com.norvarel.fastremote.domain.security;

/** Blocking callback used while an SSH handshake is waiting for trust. */
@FunctionalInterface
public interface HostKeyPrompt {
    /**
     * Blocks the calling thread until the user decides. An interrupt ends the wait with
     * InterruptedException.
     */
    HostKeyDecision decide(HostKeyCheck check) throws InterruptedException;
}

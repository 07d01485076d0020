/*
 * Loads and saves the single most recent connection profile; an absent profile is an empty
 * Optional, and both calls may throw IOException.
 */
package com.norvarel.fastremote.domain.profile;

import com.norvarel.fastremote.domain.connection.ConnectionProfile;

import java.io.IOException;
import java.util.Optional;

public interface ConnectionProfileRepository {
    Optional<ConnectionProfile> loadLastProfile() throws IOException;

    void saveLastProfile(ConnectionProfile profile) throws IOException;
}

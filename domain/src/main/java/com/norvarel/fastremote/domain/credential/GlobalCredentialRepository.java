/*
 * Declares storage for saved credential metadata and their groups, looked up by SecretId and
 * CredentialGroupId; every operation may throw IOException, and find returns an Optional.
 */
package com.norvarel.fastremote.domain.credential;

import com.norvarel.fastremote.domain.vault.SecretId;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

public interface GlobalCredentialRepository {
    List<GlobalCredential> list() throws IOException;

    void save(GlobalCredential credential) throws IOException;

    Optional<GlobalCredential> find(SecretId id) throws IOException;

    List<CredentialGroup> listGroups() throws IOException;

    void saveGroup(CredentialGroup group) throws IOException;

    void deleteGroup(CredentialGroupId groupId) throws IOException;
}

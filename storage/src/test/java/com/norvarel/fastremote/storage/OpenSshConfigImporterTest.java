package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.host.HostImportPlan;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OpenSshConfigImporterTest {
    @TempDir
    Path folder;

    @Test
    void hostsTakeTheFirstValueFromMatchingBlocksIncludesAndJumps() throws IOException {
        Path key = Files.writeString(folder.resolve("id_plain"), "-----BEGIN OPENSSH PRIVATE KEY-----\n"
                + java.util.Base64.getEncoder().encodeToString("openssh-key-v1\0\0\0\0\4none".getBytes())
                + "\n-----END OPENSSH PRIVATE KEY-----\n");
        Files.createDirectories(folder.resolve("conf.d"));
        Files.writeString(folder.resolve("conf.d/10-db.conf"), "Host db\n  HostName=10.0.0.5\n  ProxyJump admin@bastion:22\n");
        Files.writeString(folder.resolve("config"), """
                Include conf.d/*.conf
                Host bastion
                  HostName bastion.example.com
                  Port 2222
                  IdentityFile %d/missing_key
                Host web* !web-old
                  User web # trailing comment
                  IdentityFile "KEY"
                Host "web one"
                  HostName=10.0.0.7
                Host web-old legacy
                  ProxyCommand nc %h %p
                Match host db
                  User nobody
                Host *
                  Port 22
                  User deploy
                  Compression yes
                """.replace("KEY", key.toString().replace("\\", "\\\\")));
        try (var result = new OpenSshConfigImporter().read(folder.resolve("config"))) {
            Map<String, HostImportPlan.Entry> byAlias = result.entries().stream()
                    .collect(Collectors.toMap(HostImportPlan.Entry::id, Function.identity()));
            assertEquals(List.of("db", "bastion", "web one", "web-old", "legacy"), result.entries().stream().map(HostImportPlan.Entry::id).toList());
            assertEquals(List.of("10.0.0.5", 22, "deploy", "bastion"), List.of(byAlias.get("db").host(), byAlias.get("db").port(),
                    byAlias.get("db").username(), byAlias.get("db").jumpId()));
            assertEquals(List.of("bastion.example.com", 2222), List.of(byAlias.get("bastion").host(), byAlias.get("bastion").port()));
            assertEquals(List.of("10.0.0.7", "web", key.toString()), List.of(byAlias.get("web one").host(),
                    byAlias.get("web one").username(), byAlias.get("web one").keyReference()));
            assertTrue(new String(result.secrets().get("web one").privateKey()).contains("OPENSSH PRIVATE KEY"));
            assertFalse(byAlias.get("web-old").importable());
            assertEquals("deploy", byAlias.get("web-old").username());
            assertEquals(List.of(new OpenSshConfigImporter.Identity(key, false)), result.identities());
            assertEquals(List.of(1, 2, 3, 2, 2), List.of(result.missingIdentities(), result.proxyHosts(),
                    result.wildcardPatterns(), result.ignoredOptions() - 1, result.configFiles()));
        }
    }

    @Test
    void brokenSyntaxAndIncludeCyclesAreRefusedWithTheirMessages() throws IOException {
        Path config = folder.resolve("config");
        Files.writeString(config, "Host a\n  HostName \"unterminated\n");
        assertEquals("OpenSSH 配置包含未闭合的转义或引号",
                assertThrows(IOException.class, () -> new OpenSshConfigImporter().read(config)).getMessage());
        Files.writeString(config, "Host a\n  HostName a.example \\");
        assertEquals("OpenSSH 配置最后一行包含未完成的续行",
                assertThrows(IOException.class, () -> new OpenSshConfigImporter().read(config)).getMessage());
        Files.writeString(config, "Include other\n");
        Files.writeString(folder.resolve("other"), "Include config\n");
        assertEquals("OpenSSH Include 存在循环：" + config.toAbsolutePath(),
                assertThrows(IOException.class, () -> new OpenSshConfigImporter().read(config)).getMessage());
        Files.writeString(config, "");
        assertTrue(assertThrows(IOException.class, () -> new OpenSshConfigImporter().read(config)).getMessage()
                .startsWith("OpenSSH 配置文件为空、不可读或超过 4 MiB："));
    }
}

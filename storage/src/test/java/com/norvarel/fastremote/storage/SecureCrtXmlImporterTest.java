package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.host.HostImportPlan;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SecureCrtXmlImporterTest {
    @TempDir
    Path folder;

    @Test
    void sessionsFoldersSharedCredentialsAndIdentitiesAreCounted() throws IOException {
        Path key = Files.writeString(folder.resolve("id_rsa"), "-----BEGIN RSA PRIVATE KEY-----\nAA==\n-----END RSA PRIVATE KEY-----\n");
        Path file = Files.writeString(folder.resolve("export.xml"), """
                <?xml version="1.0" encoding="UTF-8"?>
                <VanDyke version="3.0">
                  <key name="Credentials">
                    <key name="ops"><string name="Username">ops</string><string name="Password V2">03:00ff</string></key>
                  </key>
                  <key name="Sessions">
                    <key name="Prod">
                      <key name="EU">
                        <key name="web"><string name="Hostname">10.0.0.1</string><dword name="[SSH2] Port">2222</dword>
                          <string name="Protocol Name">SSH2</string><string name="Credential Title">ops</string></key>
                      </key>
                      <key name="db"><string name="Hostname">db.example</string><string name="Username">dba</string>
                        <string name="Identity Filename V2">%s.pub::rawkey</string></key>
                      <key name="switch"><string name="Hostname">10.0.0.9</string><string name="Protocol Name">Telnet</string></key>
                    </key>
                    <key name="nouser"><string name="Hostname">10.0.0.2</string></key>
                  </key>
                </VanDyke>
                """.formatted(key));
        try (var result = new SecureCrtXmlImporter().read(file, null)) {
            assertEquals(List.of("Prod/EU/web", "Prod/db", "Prod/switch", "nouser"),
                    result.entries().stream().map(HostImportPlan.Entry::id).toList());
            HostImportPlan.Entry web = result.entries().getFirst();
            assertEquals(List.of("web", "Prod/EU", "10.0.0.1", 2222, "ops"), List.of(web.name(), web.group(), web.host(), web.port(), web.username()));
            assertEquals(key.toString(), result.entries().get(1).keyReference());
            assertEquals("-----BEGIN RSA PRIVATE KEY-----", new String(result.secrets().get("Prod/db").privateKey()).lines().findFirst().orElseThrow());
            assertEquals(List.of(2, 1, 1, 1, 1, 0, 2), List.of(result.groups(), result.sharedCredentials(), result.encryptedPasswords(),
                    result.certificateReferences(), result.readableCertificates(), result.missingCertificates(), result.skippedHosts()));
        }
        assertEquals("暂不支持此 SecureCRT 密码版本：03",
                assertThrows(IOException.class, () -> new SecureCrtXmlImporter().read(file, new char[0])).getMessage());
    }

    @Test
    void filesThatAreNotSecureCrtExportsAreRefused() throws IOException {
        Path file = folder.resolve("export.xml");
        for (var content : List.of(List.of("<settings/>", "所选文件不是 SecureCRT XML 导出文件"),
                List.of("<VanDyke><key name=\"Sessions\">", "SecureCRT XML 文件格式无效"),
                List.of("<!DOCTYPE VanDyke [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><VanDyke>&x;</VanDyke>", "无法安全读取 SecureCRT XML 文件"),
                List.of("<VanDyke><key name=\"Sessions\"/></VanDyke>", "SecureCRT XML 文件中没有会话数据"),
                List.of("", "SecureCRT XML 文件为空或超过 64 MiB 限制"))) {
            Files.writeString(file, content.getFirst());
            assertEquals(content.getLast(), assertThrows(IOException.class, () -> new SecureCrtXmlImporter().read(file, null)).getMessage());
        }
    }
}

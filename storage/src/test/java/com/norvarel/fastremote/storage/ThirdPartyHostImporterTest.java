package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.host.HostImportPlan;
import com.norvarel.fastremote.domain.host.HostImportPlan.Notice;
import com.norvarel.fastremote.domain.host.HostImportSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ThirdPartyHostImporterTest {
    @TempDir
    Path folder;

    @Test
    void moreThanTwentyThousandSessionsIsAnIOException() throws IOException {
        StringBuilder text = new StringBuilder("[Bookmarks]\nSubRep=\nImgNum=42\n");
        for (int index = 0; index <= 20_000; index++) text.append("s").append(index).append("=#109#0%h").append(index).append("%22%root%\n");
        Path file = Files.writeString(folder.resolve("MobaXterm.ini"), text);
        assertThrows(IOException.class, () -> new ThirdPartyHostImporter().read(HostImportSource.MOBAXTERM, file));
    }

    /** An OpenSSH private key whose header names the given cipher. */
    private static String opensshKey(String cipher) throws IOException {
        var bytes = new ByteArrayOutputStream();
        var data = new DataOutputStream(bytes);
        data.write("openssh-key-v1\0".getBytes(StandardCharsets.US_ASCII));
        data.writeInt(cipher.length());
        data.write(cipher.getBytes(StandardCharsets.US_ASCII));
        return "-----BEGIN OPENSSH PRIVATE KEY-----\n" + Base64.getEncoder().encodeToString(bytes.toByteArray())
                + "\n-----END OPENSSH PRIVATE KEY-----\n";
    }

    @Test
    void xshellSessionsBecomeEntriesWithTheirUnencryptedKeyAttached() throws IOException {
        Path sessions = Files.createDirectories(folder.resolve("Xshell/Sessions/Prod"));
        Files.writeString(sessions.resolve("web.xsh"), "[CONNECTION]\nHost=10.0.0.1\nPort=2222\nProtocol=SSH\n"
                + "[CONNECTION:AUTHENTICATION]\nUserName=admin\nUserKey=id_web\n");
        Files.writeString(Files.createDirectories(folder.resolve("Xshell/SECSH/UserKeys")).resolve("id_web.pri"), opensshKey("none"));
        try (HostImportPlan plan = new ThirdPartyHostImporter().read(HostImportSource.XSHELL, folder.resolve("Xshell/Sessions"))) {
            HostImportPlan.Entry entry = plan.entries().getFirst();
            assertEquals(List.of("web", "Prod", "10.0.0.1", 2222, "admin", true),
                    List.of(entry.name(), entry.group(), entry.host(), entry.port(), entry.username(), entry.importable()));
            assertFalse(entry.notices().contains(Notice.KEY_REQUIRED));
            assertTrue(new String(plan.copySecret(entry.id()).privateKey()).contains("OPENSSH PRIVATE KEY"));
        }
    }

    @Test
    void puttyRegistryExportsDecodeNamesAndNumbers() throws IOException {
        Path file = Files.writeString(folder.resolve("putty.reg"), "Windows Registry Editor Version 5.00\r\n\r\n"
                + "[HKEY_CURRENT_USER\\Software\\SimonTatham\\PuTTY\\Sessions\\my%20host+1]\r\n"
                + "\"HostName\"=\"db.example\"\r\n\"PortNumber\"=dword:00000016\r\n\"UserName\"=\"ops\"\r\n"
                + "\"Protocol\"=\"ssh\"\r\n", StandardCharsets.UTF_16LE);
        Files.write(file, concat(new byte[] {(byte) 0xff, (byte) 0xfe}, Files.readAllBytes(file)));
        try (HostImportPlan plan = new ThirdPartyHostImporter().read(HostImportSource.PUTTY, file)) {
            HostImportPlan.Entry entry = plan.entries().getFirst();
            assertEquals(List.of("my host+1", "db.example", 22, "ops"), List.of(entry.name(), entry.host(), entry.port(), entry.username()));
            assertEquals(List.of(Notice.PASSWORD_REQUIRED), entry.notices());
        }
    }

    @Test
    void mobaXtermBookmarksFlagOtherProtocolsAndLeaveEncryptedKeysOut() throws IOException {
        Path key = Files.writeString(folder.resolve("enc_key"), opensshKey("aes256-ctr"));
        Path file = Files.writeString(folder.resolve("sessions.mxtsessions"), "[Bookmarks_1]\nSubRep=Lab\\Rack\nImgNum=41\n"
                + "app=#109#0%app.example%22%deploy%%%%%%%%%%%" + key + "%\ntelnet=#98#1%old.example%23%%\n");
        try (HostImportPlan plan = new ThirdPartyHostImporter().read(HostImportSource.MOBAXTERM, file)) {
            HostImportPlan.Entry app = plan.entries().get(0);
            assertEquals(List.of("app.example", "Lab/Rack", true), List.of(app.host(), app.group(), app.importable()));
            assertEquals(List.of(Notice.KEY_REQUIRED, Notice.GROUP_FLATTENED), app.notices());
            assertFalse(plan.hasSecrets());
            HostImportPlan.Entry telnet = plan.entries().get(1);
            assertFalse(telnet.importable());
            assertTrue(telnet.notices().contains(Notice.UNSUPPORTED_PROTOCOL));
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}

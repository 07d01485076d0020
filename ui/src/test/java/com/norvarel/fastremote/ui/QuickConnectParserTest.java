/*
 * Covers both quick-connect parsers. The command parser reads ssh and sftp command lines, possibly
 * wrapped in sshpass. The free-text parser pulls the host, user, port and password out of a note.
 * Both return the same ParsedCommand record, so free-text results are compared directly with
 * records built for the command parser. The rejection cases show that options the client cannot
 * follow throw IllegalArgumentException.
 */
package com.norvarel.fastremote.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class QuickConnectParserTest {
    @Test
    void commandGivesHostUserPortPasswordAndKey() {
        // The quoted password keeps its space, the program path is reduced to "ssh", and -o User=
        // does not override the user given by alice@. The trailing remote command is ignored.
        QuickConnectCommandParser.ParsedCommand command = QuickConnectCommandParser.parse(
                "sshpass -p 'se cret' /usr/bin/ssh -p 2222 -i ~/.ssh/id_ed25519 -o User=ignored alice@example.com uptime");
        assertEquals(new QuickConnectCommandParser.ParsedCommand("ssh", "example.com", Optional.of("alice"),
                Optional.of(2222), Optional.of("se cret"), Optional.of("~/.ssh/id_ed25519")), command);

        // The port in the URL (2022) wins over -P 2200, and the /srv path is not part of the host.
        QuickConnectCommandParser.ParsedCommand sftp = QuickConnectCommandParser.parse("sftp -P 2200 sftp://bob@files.example.org:2022/srv");
        assertEquals("sftp", sftp.protocol());
        assertEquals("files.example.org", sftp.host());
        assertEquals(Optional.of("bob"), sftp.username());
        assertEquals(Optional.of(2022), sftp.port());

        // The brackets are removed from the host, and the colons inside them are not read as a
        // port separator, so 2222 is the port.
        QuickConnectCommandParser.ParsedCommand ipv6 = QuickConnectCommandParser.parse("ssh ssh://alice@[2001:db8::1]:2222");
        assertEquals("2001:db8::1", ipv6.host());
        assertEquals(Optional.of(2222), ipv6.port());
    }

    @Test
    void commandsTheClientCannotFollowAreRejected() {
        // A jump host, a port above 65535, a proxy command, a program other than ssh or sftp, and
        // an unclosed quote each throw instead of being parsed in part.
        assertThrows(IllegalArgumentException.class, () -> QuickConnectCommandParser.parse("ssh -J jump example.com"));
        assertThrows(IllegalArgumentException.class, () -> QuickConnectCommandParser.parse("ssh -p 70000 example.com"));
        assertThrows(IllegalArgumentException.class, () -> QuickConnectCommandParser.parse("ssh -o ProxyCommand=nc example.com"));
        assertThrows(IllegalArgumentException.class, () -> QuickConnectCommandParser.parse("scp a b"));
        assertThrows(IllegalArgumentException.class, () -> QuickConnectCommandParser.parse("ssh 'example.com"));
    }

    @Test
    void freeTextFindsLabelledDetailsOrFallsBackToDefaults() {
        // The values follow Chinese labels; no key path is given, so the key stays empty.
        QuickConnectCommandParser.ParsedCommand note = QuickConnectTextParser.parse(
                "服务器 10.0.0.5 端口 2222 用户名: deploy 密码: s3cr3t");
        assertEquals(new QuickConnectCommandParser.ParsedCommand("ssh", "10.0.0.5", Optional.of("deploy"),
                Optional.of(2222), Optional.of("s3cr3t"), Optional.empty()), note);
        // Without labels, the same values in the order host, user, port, password give an equal
        // record.
        assertEquals(note, QuickConnectTextParser.parse("10.0.0.5 deploy 2222 s3cr3t"));

        // A bare ssh command with no user or port gets root and 22 as defaults, and no password.
        QuickConnectCommandParser.ParsedCommand command = QuickConnectTextParser.parse("ssh example.com");
        assertEquals(Optional.of("root"), command.username());
        assertEquals(Optional.of(22), command.port());
        assertEquals(Optional.empty(), command.password());

        // Reads only a user and a password from their labels, with no host required.
        assertEquals(Optional.of(new QuickConnectTextParser.LabeledCredentials("admin", "pa55")),
                QuickConnectTextParser.parseLabeledCredentialsOnly("user: admin password: pa55"));
        // Text without a host throws rather than falling back to defaults.
        assertThrows(IllegalArgumentException.class, () -> QuickConnectTextParser.parse("no host in here"));
    }
}

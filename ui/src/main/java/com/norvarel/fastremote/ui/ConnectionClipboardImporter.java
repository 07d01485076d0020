/*
 * Turns clipboard text into a ParsedConnection and writes it into a connection dialog's editable
 * fields. parse first tries the labeled-credentials-only parser and falls back to the full
 * quick-connect parser only when that yields nothing; the fallback result always carries a host.
 * apply fills the fields, clears both secret sinks, and picks the authentication type from whether
 * a private key was parsed. revealParsedSecret applies the same key-or-password rule, so the
 * editor it reveals is the one apply filled.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.domain.connection.AuthenticationType;
import com.norvarel.fastremote.i18n.Texts;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;

/** Applies a connection-only clipboard block to the editable dialog fields for later user review. */
final class ConnectionClipboardImporter {
    private ConnectionClipboardImporter() {
    }

    static ParsedConnection parseSystemClipboard() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        // A clipboard without text, or with only whitespace, is rejected with a localized
        // IllegalArgumentException instead of being handed to the parsers.
        if (!clipboard.hasString() || clipboard.getString() == null || clipboard.getString().isBlank()) {
            throw new IllegalArgumentException(Texts.text("legacy.java.63cce312c4bc7160"));
        }
        return parse(clipboard.getString());
    }

    static ParsedConnection parse(String clipboardText) {
        Optional<QuickConnectTextParser.LabeledCredentials> credentials =
                QuickConnectTextParser.parseLabeledCredentialsOnly(clipboardText);
        // Labeled credentials take precedence over a full command; the result has no host, so
        // apply leaves the name, host and port fields as they are and only fills username and
        // password.
        if (credentials.isPresent()) {
            QuickConnectTextParser.LabeledCredentials value = credentials.orElseThrow();
            return ParsedConnection.credentialsOnly(value.username(), value.password());
        }
        // The command parser's result is wrapped by complete, which requires a host.
        return ParsedConnection.complete(QuickConnectTextParser.parse(clipboardText));
    }

    static void apply(
            ParsedConnection parsed,
            Optional<TextField> name,
            TextField host,
            TextField port,
            TextField username,
            ComboBox<AuthenticationType> authentication,
            Consumer<String> hostPassword,
            TextField privateKey,
            Consumer<String> privateKeyPassphrase
    ) {
        Objects.requireNonNull(parsed, "parsed");
        Objects.requireNonNull(name, "name");
        // Name, host and port change only when a host was parsed; the name field, if the dialog
        // has one, mirrors the host, and a missing port becomes 22, so "host" alone sets the port
        // field to "22".
        parsed.host().ifPresent(value -> {
            name.ifPresent(field -> field.setText(value));
            host.setText(value);
            port.setText(Integer.toString(parsed.port().orElse(22)));
        });
        parsed.username().ifPresent(username::setText);
        // The key field and both secret sinks are always overwritten, so a key or password from an
        // earlier paste or entry never survives a new import.
        privateKey.setText(parsed.privateKey().orElse(""));
        hostPassword.accept("");
        privateKeyPassphrase.accept("");

        // The pasted password becomes the key passphrase when a key is present, otherwise the host
        // password.
        boolean usesPrivateKey = parsed.privateKey().isPresent();
        authentication.setValue(usesPrivateKey ? AuthenticationType.PRIVATE_KEY : AuthenticationType.PASSWORD);
        parsed.password().ifPresent(password -> {
            if (usesPrivateKey) {
                privateKeyPassphrase.accept(password);
            } else {
                hostPassword.accept(password);
            }
        });
    }

    static void revealParsedSecret(
            ParsedConnection parsed,
            RevealablePasswordEditor hostPassword,
            RevealablePasswordEditor privateKeyPassphrase
    ) {
        // Only the editor that received the secret is revealed; with no password both stay hidden.
        boolean hasSecret = parsed.password().isPresent();
        boolean usesPrivateKey = parsed.privateKey().isPresent();
        hostPassword.setRevealed(hasSecret && !usesPrivateKey);
        privateKeyPassphrase.setRevealed(hasSecret && usesPrivateKey);
    }

    record ParsedConnection(
            String protocol,
            Optional<String> host,
            Optional<String> username,
            Optional<Integer> port,
            Optional<String> password,
            Optional<String> privateKey
    ) {
        /**
         * Every component must be non-null; absent values are Optional.empty().
         */
        ParsedConnection {
            Objects.requireNonNull(protocol, "protocol");
            Objects.requireNonNull(host, "host");
            Objects.requireNonNull(username, "username");
            Objects.requireNonNull(port, "port");
            Objects.requireNonNull(password, "password");
            Objects.requireNonNull(privateKey, "privateKey");
        }

        /**
         * Optional.of throws on a null host, so a complete connection always has one.
         */
        static ParsedConnection complete(QuickConnectCommandParser.ParsedCommand parsed) {
            return new ParsedConnection(
                    parsed.protocol(),
                    Optional.of(parsed.host()),
                    parsed.username(),
                    parsed.port(),
                    parsed.password(),
                    parsed.privateKey());
        }

        /**
         * Protocol is fixed to "ssh" and only username and password are set; both must be non-null
         * because of Optional.of.
         */
        static ParsedConnection credentialsOnly(String username, String password) {
            return new ParsedConnection(
                    "ssh",
                    Optional.empty(),
                    Optional.of(username),
                    Optional.empty(),
                    Optional.of(password),
                    Optional.empty());
        }
    }
}

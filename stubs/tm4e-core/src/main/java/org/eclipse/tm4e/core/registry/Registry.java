/*
 * Stand-in for Eclipse TM4E core's Registry (org.eclipse.tm4e.core is served by no registry). It
 * hands on to the served fork dev.secondsun.tm4e.core 0.5.0, which loads the grammar with every
 * grammar it includes and tokenizes the lines; this class adapts the fork's types. The fork's
 * regex engine (joni) cannot compile some look-behinds that current grammars use, and one such
 * pattern fails every line of its rule's scope, so rules whose patterns joni rejects are switched
 * off as a JSON grammar is read; two slips the fork cannot read (a capture that is no rule, a begin
 * without an end) are read as VS Code reads them.
 */
package org.eclipse.tm4e.core.registry;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import dev.secondsun.tm4e.core.grammar.StackElement;
import org.eclipse.tm4e.core.grammar.IGrammar;
import org.eclipse.tm4e.core.grammar.IStateStack;
import org.eclipse.tm4e.core.grammar.IToken;
import org.eclipse.tm4e.core.grammar.ITokenizeLineResult;
import org.jcodings.specific.UTF8Encoding;
import org.joni.Option;
import org.joni.Regex;
import org.joni.Syntax;
import org.joni.WarnCallback;
import org.joni.exception.JOniException;

public final class Registry {
    private static final JsonPrimitive NEVER = new JsonPrimitive("(?!)");

    private final dev.secondsun.tm4e.core.registry.Registry registry;

    public Registry(IRegistryOptions options) {
        // The fork asks by scope for both the path and the stream.
        registry = new dev.secondsun.tm4e.core.registry.Registry(new dev.secondsun.tm4e.core.registry.IRegistryOptions() {
            @Override
            public String getFilePath(String scopeName) {
                IGrammarSource source = options.getGrammarSource(scopeName);
                return source == null ? null : source.getFilePath();
            }

            @Override
            public InputStream getInputStream(String scopeName) throws IOException {
                IGrammarSource source = options.getGrammarSource(scopeName);
                if (!source.getFilePath().endsWith(".json")) {
                    return source.getInputStream();
                }
                try (InputStream stream = source.getInputStream()) {
                    JsonElement grammar = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                    switchOffUncompilable(grammar);
                    return new ByteArrayInputStream(grammar.toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            @Override
            public Collection<String> getInjections(String scopeName) {
                return null;
            }
        });
    }

    /**
     * Throws when the grammar of the scope cannot be read; an included grammar that cannot be read
     * is left out.
     */
    public IGrammar loadGrammar(String scopeName) {
        dev.secondsun.tm4e.core.grammar.IGrammar grammar = registry.loadGrammar(scopeName);
        return grammar == null ? null : (line, state, timeLimit) -> tokenize(grammar, line, state);
    }

    /**
     * A match or begin joni rejects never matches. An end or while it rejects also switches off its
     * begin, unless the pattern refers back to begin's captures: those compile only once filled in.
     * A capture entry that is not a rule (an "end" or "name" misplaced among the captures, which
     * the fork cannot cast) moves up to its rule.
     */
    private static void switchOffUncompilable(JsonElement element) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(Registry::switchOffUncompilable);
        }
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject rule = element.getAsJsonObject();
        for (String key : List.copyOf(rule.keySet())) {
            if (key.endsWith("aptures") && rule.get(key).isJsonObject()) {
                JsonObject captures = rule.getAsJsonObject(key);
                for (String capture : List.copyOf(captures.keySet())) {
                    if (!captures.get(capture).isJsonObject()) {
                        JsonElement misplaced = captures.remove(capture);
                        if (!rule.has(capture)) {
                            rule.add(capture, misplaced);
                        }
                    }
                }
            }
        }
        // A begin without an end ends nowhere, as VS Code reads it; the fork fails on it.
        if (rule.has("begin") && !rule.has("end") && !rule.has("while")) {
            rule.addProperty("end", "\uFFFF");
        }
        for (String key : List.copyOf(rule.keySet())) {
            JsonElement value = rule.get(key);
            if (!value.isJsonPrimitive() || !List.of("match", "begin", "end", "while").contains(key)) {
                switchOffUncompilable(value);
            } else if (!compiles(value.getAsString())) {
                if (key.equals("match") || key.equals("begin")) {
                    rule.add(key, NEVER);
                } else if (rule.has("begin") && !value.getAsString().matches("(?s).*\\\\\\d.*")) {
                    rule.add("begin", NEVER);
                }
            }
        }
    }

    private static boolean compiles(String pattern) {
        byte[] bytes = pattern.getBytes(StandardCharsets.UTF_8);
        try {
            new Regex(bytes, 0, bytes.length, Option.CAPTURE_GROUP, UTF8Encoding.INSTANCE, Syntax.DEFAULT, WarnCallback.NONE);
            return true;
        } catch (JOniException rejected) {
            return false;
        }
    }

    private static ITokenizeLineResult<IToken[]> tokenize(
            dev.secondsun.tm4e.core.grammar.IGrammar grammar, String line, IStateStack state) {
        dev.secondsun.tm4e.core.grammar.ITokenizeLineResult result =
                grammar.tokenizeLine(line, state == null ? null : ((State) state).stack());
        IToken[] tokens = Arrays.stream(result.getTokens()).map(Token::new).toArray(IToken[]::new);
        State next = new State(result.getRuleStack());
        return new ITokenizeLineResult<>() {
            @Override
            public IToken[] getTokens() {
                return tokens;
            }

            @Override
            public IStateStack getRuleStack() {
                return next;
            }
        };
    }

    /**
     * Equal when the fork's stacks are equal.
     */
    private record State(StackElement stack) implements IStateStack {
    }

    private record Token(dev.secondsun.tm4e.core.grammar.IToken token) implements IToken {
        @Override
        public int getStartIndex() {
            return token.getStartIndex();
        }

        @Override
        public int getEndIndex() {
            return token.getEndIndex();
        }

        @Override
        public List<String> getScopes() {
            return token.getScopes();
        }
    }
}

/*
 * Exercises SnippetTemplateEngine through render and analyze. Templates hold {{kind,args|filters}}
 * placeholders for inputs, stored variables, session fields, time and random values. render fills
 * them from a SnippetTemplateContext of input, variable and session maps, while analyze only
 * parses a template and reports what it needs. A fixed UTC clock makes time output predictable,
 * and random placeholders are checked only by their shape.
 */
package com.norvarel.fastremote.domain.snippet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.junit.jupiter.api.Test;

class SnippetTemplateEngineTest {
    /**
     * The fixed clock is what lets the date placeholder below be compared with an exact string.
     */
    private final SnippetTemplateEngine engine = new SnippetTemplateEngine(
            Clock.fixed(Instant.parse("2026-03-04T05:06:07Z"), ZoneOffset.UTC), new SecureRandom());

    /**
     * Builds an ARRAY variable with separator "," so a value such as "a,b,c" acts as a three-item
     * list; the name is passed for both name fields.
     */
    private static SnippetVariable array(String variableName, String value) {
        Instant now = Instant.EPOCH;
        return new SnippetVariable(SnippetVariableId.create(), Optional.empty(), variableName, variableName,
                SnippetVariableType.ARRAY, ",", value, "", 0, now, now);
    }

    @Test
    void rendersInputsVariablesSessionFieldsTimeAndEncodings() {
        String template = "ssh {{session,username}}@{{session,host}} {{input,Dir,default=\"/tmp\"}} "
                + "{{variable,hosts,index=2}} {{now,yyyy-MM-dd}} {{input,Name|upper|base64}} \\{{literal";
        SnippetTemplateContext context = new SnippetTemplateContext(
                Map.of("Name", "ab"),
                Map.of("hosts", array("hosts", "a,b,c")),
                Map.of("username", "root", "host", "example.org"));

        // Dir has no input, so it falls back to its quoted default /tmp. Index 2 of a,b,c gives b,
        // so indexes start at 1. Filters apply left to right: "ab" becomes AB, then QUI=. A
        // backslash before {{ emits the braces literally and drops the backslash.
        assertEquals("ssh root@example.org /tmp b 2026-03-04 QUI= {{literal", engine.render(template, context));
    }

    @Test
    void analysisListsInputsOnceAndTheVariablesAndFieldsTheyNeed() {
        SnippetTemplateAnalysis analysis = engine.analyze(
                "{{input,Port,default=22,variable=port}} {{input,Port,default=22,variable=port}} "
                        + "{{variable,user}} {{session,NAME}} {{random,hex,8}}");

        // The two identical Port inputs collapse to one entry, and its variable=port link is what
        // puts port among the variables.
        assertEquals(List.of(new SnippetInput("Port", Optional.of("22"), Optional.of("port"), true)),
                analysis.inputs());
        assertEquals(Set.of("port", "user"), analysis.variables());
        // Session field names come back lower-cased, and the random placeholder adds nothing to
        // any of the three results.
        assertEquals(Set.of("name"), analysis.sessionFields());
    }

    @Test
    void malformedTemplatesAndMissingValuesFail() {
        SnippetTemplateContext empty = new SnippetTemplateContext(Map.of(), Map.of(), Map.of());
        // The cases are an unterminated placeholder, an empty one, an unknown filter, a
        // zero-length random, a reversed range, one input with two different defaults, an
        // unbalanced quote, the password session field and an invalid date pattern. All of them
        // must fail during analysis, before anything is rendered.
        for (String template : List.of("{{input,A", "{{ }}", "{{input,A|rot13}}", "{{random,string,0}}",
                "{{random,int,9-3}}", "{{input,A,default=1}} {{input,A,default=2}}", "{{input,\"A}}",
                "{{session,password}}", "{{now,yyyy-ll}}")) {
            assertThrows(SnippetTemplateException.class, () -> engine.analyze(template), template);
        }
        // At render time, a missing input and a blank one both fail, as do an unknown variable and
        // an index past the end of a three-item list.
        assertThrows(SnippetTemplateException.class, () -> engine.render("{{input,A}}", empty));
        assertThrows(SnippetTemplateException.class,
                () -> engine.render("{{input,A}}", new SnippetTemplateContext(Map.of("A", " "), Map.of(), Map.of())));
        assertThrows(SnippetTemplateException.class, () -> engine.render("{{variable,v}}", empty));
        assertThrows(SnippetTemplateException.class, () -> engine.render("{{variable,v,index=4}}",
                new SnippetTemplateContext(Map.of(), Map.of("v", array("v", "a,b,c")), Map.of())));
    }

    @Test
    void randomValuesKeepTheirShape() {
        SnippetTemplateContext empty = new SnippetTemplateContext(Map.of(), Map.of(), Map.of());
        for (int round = 0; round < 50; round++) {
            // number,3 gives three digits with no leading zero; int,5-7 includes both ends;
            // uuid,non gives 32 lowercase hex digits without dashes, with version nibble 4 and
            // variant nibble 8 to b.
            assertTrue(engine.render("{{random,number,3}}", empty).matches("[1-9][0-9]{2}"));
            int value = Integer.parseInt(engine.render("{{random,int,5-7}}", empty));
            assertTrue(value >= 5 && value <= 7);
            assertTrue(engine.render("{{random,uuid,non}}", empty).matches("[0-9a-f]{12}4[0-9a-f]{3}[89ab][0-9a-f]{15}"));
        }
    }
}

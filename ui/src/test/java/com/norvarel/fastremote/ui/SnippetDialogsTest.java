/*
 * Analyzes the editor's example template into its inputs, then checks which values
 * SnippetDialogs.inputCandidates offers each input when given one array variable whose name
 * matches the template's variable option.
 */
package com.norvarel.fastremote.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvarel.fastremote.domain.snippet.SnippetInput;
import com.norvarel.fastremote.domain.snippet.SnippetTemplateEngine;
import com.norvarel.fastremote.domain.snippet.SnippetTemplateException;
import com.norvarel.fastremote.domain.snippet.SnippetVariable;
import com.norvarel.fastremote.domain.snippet.SnippetVariableId;
import com.norvarel.fastremote.domain.snippet.SnippetVariableType;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class SnippetDialogsTest {
    @Test
    void inputOffersItsDefaultThenTheVariablesValues() {
        // The template the snippet editor shows as its example.
        List<SnippetInput> inputs = new SnippetTemplateEngine()
                .analyze("ping {{input,IP,default=1.1.1.1,variable=server_list,required=true}} -c {{input,Count,required=false}}")
                .inputs();
        Instant now = Instant.now();
        // The name server_list matches the IP input's variable option, and the ARRAY value splits
        // on the comma into two addresses.
        SnippetVariable servers = new SnippetVariable(SnippetVariableId.create(), Optional.empty(), "Servers",
                "server_list", SnippetVariableType.ARRAY, ",", "10.0.0.1,10.0.0.2", "", 0, now, now);

        assertEquals(List.of("IP", "Count"), inputs.stream().map(SnippetInput::name).toList());
        assertEquals(List.of("1.1.1.1", "10.0.0.1", "10.0.0.2"), SnippetDialogs.inputCandidates(inputs.get(0), List.of(servers)));
        // Count has neither a default nor a variable, so nothing is offered.
        assertEquals(List.of(), SnippetDialogs.inputCandidates(inputs.get(1), List.of(servers)));
        // An input naming a variable that is absent from the list fails, rather than offering only
        // its default.
        assertThrows(SnippetTemplateException.class, () -> SnippetDialogs.inputCandidates(inputs.get(0), List.of()));
    }
}

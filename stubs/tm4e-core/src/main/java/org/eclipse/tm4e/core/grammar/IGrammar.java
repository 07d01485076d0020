/*
 * Stand-in for Eclipse TM4E core's IGrammar (org.eclipse.tm4e.core is served by no registry): a
 * loaded grammar, tokenizing by the fork dev.secondsun.tm4e.core (see Registry).
 */
package org.eclipse.tm4e.core.grammar;

import java.time.Duration;

public interface IGrammar {
    /**
     * A null state starts from the grammar's initial state. The fork has no time limit, so
     * timeLimit is not enforced.
     */
    ITokenizeLineResult<IToken[]> tokenizeLine(String lineText, IStateStack prevState, Duration timeLimit);
}

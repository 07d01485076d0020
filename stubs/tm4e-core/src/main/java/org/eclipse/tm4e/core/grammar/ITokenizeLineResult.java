/*
 * Stand-in for Eclipse TM4E core's ITokenizeLineResult (org.eclipse.tm4e.core is served by no
 * registry): the tokens of one line and the state the next line starts from.
 */
package org.eclipse.tm4e.core.grammar;

public interface ITokenizeLineResult<T> {
    T getTokens();

    IStateStack getRuleStack();
}

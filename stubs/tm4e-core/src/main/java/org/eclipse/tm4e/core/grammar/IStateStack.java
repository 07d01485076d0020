/*
 * Stand-in for Eclipse TM4E core's IStateStack (org.eclipse.tm4e.core is served by no registry):
 * the tokenizer state after a line, equal when tokenizing may go on alike. Registry hands in the
 * state of the fork dev.secondsun.tm4e.core.
 */
package org.eclipse.tm4e.core.grammar;

public interface IStateStack {
}

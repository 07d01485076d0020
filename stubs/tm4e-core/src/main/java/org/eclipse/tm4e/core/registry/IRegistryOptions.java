/*
 * Stand-in for Eclipse TM4E core's IRegistryOptions (org.eclipse.tm4e.core is served by no
 * registry): finds the grammar of a scope; null for a scope that has none.
 */
package org.eclipse.tm4e.core.registry;

public interface IRegistryOptions {
    IGrammarSource getGrammarSource(String scopeName);
}

/*
 * Stand-in for Eclipse TM4E core's IToken (org.eclipse.tm4e.core is served by no registry): one
 * token of a line, its character range and its scopes from the outermost in.
 */
package org.eclipse.tm4e.core.grammar;

import java.util.List;

public interface IToken {
    int getStartIndex();

    int getEndIndex();

    List<String> getScopes();
}

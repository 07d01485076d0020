package com.norvarel.fastremote.domain.snippet;

/** Physical value shape for a shared variable. */
public enum SnippetVariableType {
    /** One complete value referenced only with the implicit {@code index=0}. */
    SINGLE,

    /** One serialized array referenced by explicit one-based item indexes. */
    ARRAY
}

/*
 * Stand-in for Eclipse TM4E core's IGrammarSource (org.eclipse.tm4e.core is served by no
 * registry): where a grammar file is read from. The file path's ending picks the format, JSON for
 * ".json" and a property list otherwise.
 */
package org.eclipse.tm4e.core.registry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public interface IGrammarSource {
    String getFilePath();

    InputStream getInputStream() throws IOException;

    /**
     * Opened only when the grammar is loaded; a missing resource fails that load.
     */
    static IGrammarSource fromResource(Class<?> clazz, String resourceName) {
        return new IGrammarSource() {
            @Override
            public String getFilePath() {
                return resourceName;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                InputStream stream = clazz.getResourceAsStream(resourceName);
                if (stream == null) {
                    throw new FileNotFoundException(resourceName);
                }
                return stream;
            }
        };
    }
}

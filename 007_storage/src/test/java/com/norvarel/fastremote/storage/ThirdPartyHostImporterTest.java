package com.norvarel.fastremote.storage;

import com.norvarel.fastremote.domain.host.HostImportSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertThrows;

class ThirdPartyHostImporterTest {
    @TempDir
    Path folder;

    @Test
    void moreThanTwentyThousandSessionsIsAnIOException() throws IOException {
        StringBuilder text = new StringBuilder("[Bookmarks]\nSubRep=\nImgNum=42\n");
        for (int index = 0; index <= 20_000; index++) text.append("s").append(index).append("=#109#0%h").append(index).append("%22%root%\n");
        Path file = Files.writeString(folder.resolve("MobaXterm.ini"), text);
        assertThrows(IOException.class, () -> new ThirdPartyHostImporter().read(HostImportSource.MOBAXTERM, file));
    }
}

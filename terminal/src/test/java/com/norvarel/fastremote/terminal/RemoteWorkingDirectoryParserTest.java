package com.norvarel.fastremote.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvarel.fastremote.terminal.RemoteWorkingDirectoryParser.Prompt;
import com.norvarel.fastremote.terminal.RemoteWorkingDirectoryParser.ShellFamily;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class RemoteWorkingDirectoryParserTest {

    @Test
    void recognizesPromptsOfEachShellFamily() {
        assertEquals(Optional.of(new Prompt("~/src/app", ShellFamily.POSIX)),
                RemoteWorkingDirectoryParser.inferredPrompt("dev@build-01:~/src/app$ "));
        assertEquals(Optional.of(new Prompt("/var/log", ShellFamily.POSIX)),
                RemoteWorkingDirectoryParser.inferredPrompt("[root@web01 /var/log]# "));
        assertEquals(Optional.of(new Prompt("/C:/Users/dev", ShellFamily.POWERSHELL)),
                RemoteWorkingDirectoryParser.inferredPrompt("PS C:\\Users\\dev> "));
        assertEquals(Optional.of(new Prompt("/D:/work", ShellFamily.COMMAND_PROMPT)),
                RemoteWorkingDirectoryParser.inferredPrompt("D:\\work>"));
        assertEquals(Optional.of("/etc"), RemoteWorkingDirectoryParser.inferredPath("/tmpx\b\b\b\betc $"));
        assertTrue(RemoteWorkingDirectoryParser.inferredPath("total 48").isEmpty());
        assertTrue(RemoteWorkingDirectoryParser.inferredPath("dev@host:/" + "a".repeat(4_096) + "$").isEmpty());
    }

    @Test
    void followsStreamedOutputAndReportsEachChangeOnce() {
        List<String> paths = new ArrayList<>();
        List<ShellFamily> families = new ArrayList<>();
        var parser = new RemoteWorkingDirectoryParser(paths::add, families::add);

        // Title sequence and colours are stripped; the prompt arrives split over two chunks.
        parser.accept("\u001B]0;dev@host\u0007\u001B[01;32mdev@host\u001B[00m:\u001B[01;34m/opt");
        parser.accept("/data\u001B[00m$ ");
        parser.accept("ls\r\nfile-a  file-b\r\ndev@host:/opt/data$ ");
        parser.accept("cd /srv\r\ndev@host:/srv$ ");

        assertEquals(List.of("/opt/data", "/srv"), paths);
        assertEquals(List.of(ShellFamily.POSIX), families);
    }
}

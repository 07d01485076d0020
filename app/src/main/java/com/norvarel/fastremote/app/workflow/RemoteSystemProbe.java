/*
 * Builds a text summary of a remote host by sending up to three probe commands in turn over a
 * TerminalConnection: a POSIX shell script, a Base64-encoded PowerShell script and a cmd.exe
 * one-liner. It keeps the first command whose output contains an OS marker line. parseFacts
 * filters and cleans FRP1_KEY=value lines into ProbeFacts, and runSupplement then runs the
 * configured extra commands for that OS. One 30-second deadline and one 256 KiB output budget are
 * shared by every attempt and every supplemental command, and each single call is capped at 10
 * seconds. overview renders the facts, the supplemental output and a truncation flag into a
 * ServerOverview tagged with a system family.
 */
package com.norvarel.fastremote.app.workflow;

import com.norvarel.fastremote.domain.settings.RemoteProbeSettings;
import com.norvarel.fastremote.domain.terminal.RemoteCommandResult;
import com.norvarel.fastremote.domain.terminal.TerminalConnection;
import com.norvarel.fastremote.i18n.Localizer;
import com.norvarel.fastremote.i18n.Texts;
import com.norvarel.fastremote.ui.ServerOverview;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Builds a server overview by running fixed marker-emitting commands and parsing their output. */
final class RemoteSystemProbe {
    /**
     * Wall-clock budget for the whole probe, covering the primary attempts and the supplemental
     * commands together. probe turns it into one absolute nanoTime deadline.
     */
    static final Duration TOTAL_TIMEOUT = Duration.ofSeconds(30);
    /**
     * Total bytes of stdout plus stderr, counted as UTF-8, allowed across all commands. Each call
     * receives whatever is left as its limit. 256 * 1024 is 262144.
     */
    static final int MAXIMUM_OUTPUT_BYTES = 256 * 1024;
    /**
     * Per-command cap. A call gets the smaller of this and the time left before the deadline, so
     * with 4 seconds left it gets 4 seconds.
     */
    private static final Duration ATTEMPT_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Every emitted fact line must start with this marker. The scripts below hard-code the same
     * text, so both must change together.
     */
    private static final String PREFIX = "FRP1_";
    /**
     * Number of code points safeValue keeps from a value, counted before surrounding whitespace is
     * stripped.
     */
    private static final int MAXIMUM_VALUE_CHARS = 4096;
    /**
     * parseFacts drops any NET lines beyond this count.
     */
    private static final int MAXIMUM_NETWORKS = 64;
    /**
     * Whitelist of keys that parseFacts accepts; lines with any other key are ignored. A new key
     * emitted by a script must also be added here.
     */
    private static final Set<String> KNOWN_KEYS = Set.of(
            "OS", "HOST", "USER", "WORK_DIR", "LOGIN_SHELL", "SYSTEM", "UNAME_ALL",
            "ARCH", "OS_PRETTY", "OS_RELEASE_PRETTY_NAME", "OS_RELEASE_NAME",
            "OS_RELEASE_VERSION_ID", "CPU_COUNT", "CPU_MODEL", "MEM_TOTAL_KB",
            "MEM_AVAILABLE_KB", "MEM_TOTAL_BYTES", "MEM_AVAILABLE_BYTES", "UPTIME_SECONDS", "NET");

    /**
     * fr_emit prints a marker line only for a non-empty value, so a missing tool produces no line
     * at all. If uname -s fails or prints nothing, the script exits with 64 before emitting
     * anything. The output then has no OS line, and probe moves on to the next command. Shell
     * history is pointed at /dev/null. Linux reports memory in kilobytes, while Darwin and FreeBSD
     * report it in bytes. On Darwin, available memory is page size times the free, inactive and
     * speculative pages, e.g. 4096 × 1000 = 4096000.
     */
    private static final String POSIX_COMMAND = """
            HISTFILE=/dev/null
            HISTSIZE=0
            export HISTFILE HISTSIZE
            fr_emit() {
              [ -n "$2" ] && printf 'FRP1_%s=%s\\n' "$1" "$2"
            }
            fr_os=$(uname -s 2>/dev/null) || exit 64
            [ -n "$fr_os" ] || exit 64
            fr_emit OS "$fr_os"
            fr_emit HOST "$(hostname 2>/dev/null || uname -n 2>/dev/null)"
            fr_emit USER "$(whoami 2>/dev/null)"
            fr_emit WORK_DIR "$(pwd -P 2>/dev/null)"
            fr_emit LOGIN_SHELL "${SHELL:-$(getent passwd "$(id -u 2>/dev/null)" 2>/dev/null | cut -d: -f7)}"
            fr_emit SYSTEM "$(uname -srm 2>/dev/null)"
            fr_emit UNAME_ALL "$(uname -a 2>/dev/null)"
            fr_emit ARCH "$(uname -m 2>/dev/null)"
            case "$fr_os" in
              Linux)
                if [ -r /etc/os-release ]; then
                  while IFS='=' read -r fr_key fr_value; do
                    case "$fr_key" in
                      PRETTY_NAME|NAME|VERSION_ID)
                        fr_value=${fr_value#\\"}
                        fr_value=${fr_value%\\"}
                        fr_emit "OS_RELEASE_$fr_key" "$fr_value"
                        ;;
                    esac
                  done < /etc/os-release
                fi
                fr_emit CPU_COUNT "$(getconf _NPROCESSORS_ONLN 2>/dev/null || grep -c '^processor' /proc/cpuinfo 2>/dev/null)"
                fr_emit CPU_MODEL "$(awk -F: '/^(model name|Hardware|Processor)/ {sub(/^[ \\t]+/, "", $2); print $2; exit}' /proc/cpuinfo 2>/dev/null)"
                awk '/^MemTotal:/ {print "FRP1_MEM_TOTAL_KB=" $2} /^MemAvailable:/ {print "FRP1_MEM_AVAILABLE_KB=" $2}' /proc/meminfo 2>/dev/null
                fr_emit UPTIME_SECONDS "$(awk '{printf "%.0f", $1}' /proc/uptime 2>/dev/null)"
                if command -v ip >/dev/null 2>&1; then
                  ip -o -4 address show scope global 2>/dev/null | awk '{print "FRP1_NET=" $2 "  " $4}'
                  ip -o -6 address show scope global 2>/dev/null | awk '{print "FRP1_NET=" $2 "  " $4}'
                elif command -v hostname >/dev/null 2>&1; then
                  hostname -I 2>/dev/null | awk '{$1=$1; if (length($0)) print "FRP1_NET=" $0}'
                fi
                ;;
              Darwin)
                fr_emit OS_PRETTY "$(sw_vers -productName 2>/dev/null) $(sw_vers -productVersion 2>/dev/null) ($(sw_vers -buildVersion 2>/dev/null))"
                fr_emit CPU_COUNT "$(sysctl -n hw.logicalcpu 2>/dev/null)"
                fr_emit CPU_MODEL "$(sysctl -n machdep.cpu.brand_string 2>/dev/null || sysctl -n hw.model 2>/dev/null)"
                fr_emit MEM_TOTAL_BYTES "$(sysctl -n hw.memsize 2>/dev/null)"
                fr_page_size=$(sysctl -n hw.pagesize 2>/dev/null)
                fr_available_pages=$(vm_stat 2>/dev/null | awk '/Pages free:|Pages inactive:|Pages speculative:/ {gsub("\\.", "", $3); total += $3} END {printf "%.0f", total}')
                if [ -n "$fr_page_size" ] && [ -n "$fr_available_pages" ]; then
                  fr_emit MEM_AVAILABLE_BYTES "$((fr_page_size * fr_available_pages))"
                fi
                fr_boot=$(sysctl -n kern.boottime 2>/dev/null | sed -n 's/.*sec = *\\([0-9][0-9]*\\).*/\\1/p')
                fr_now=$(date +%s 2>/dev/null)
                if [ -n "$fr_boot" ] && [ -n "$fr_now" ]; then fr_emit UPTIME_SECONDS "$((fr_now - fr_boot))"; fi
                ifconfig 2>/dev/null | awk '/^[[:alnum:]]/ {iface=$1; sub(/:$/, "", iface)} $1=="inet" && $2!="127.0.0.1" {print "FRP1_NET=" iface "  " $2} $1=="inet6" && $2!="::1" {print "FRP1_NET=" iface "  " $2}'
                ;;
              FreeBSD)
                fr_emit OS_PRETTY "FreeBSD $(freebsd-version -u 2>/dev/null || uname -r 2>/dev/null)"
                fr_emit CPU_COUNT "$(sysctl -n hw.ncpu 2>/dev/null)"
                fr_emit CPU_MODEL "$(sysctl -n hw.model 2>/dev/null)"
                fr_emit MEM_TOTAL_BYTES "$(sysctl -n hw.physmem 2>/dev/null)"
                fr_page_size=$(sysctl -n hw.pagesize 2>/dev/null)
                fr_free_pages=$(sysctl -n vm.stats.vm.v_free_count 2>/dev/null)
                if [ -n "$fr_page_size" ] && [ -n "$fr_free_pages" ]; then
                  fr_emit MEM_AVAILABLE_BYTES "$((fr_page_size * fr_free_pages))"
                fi
                fr_boot=$(sysctl -n kern.boottime 2>/dev/null | sed -n 's/.*sec = *\\([0-9][0-9]*\\).*/\\1/p')
                fr_now=$(date +%s 2>/dev/null)
                if [ -n "$fr_boot" ] && [ -n "$fr_now" ]; then fr_emit UPTIME_SECONDS "$((fr_now - fr_boot))"; fi
                ifconfig 2>/dev/null | awk '/^[[:alnum:]]/ {iface=$1; sub(/:$/, "", iface)} $1=="inet" && $2!="127.0.0.1" {print "FRP1_NET=" iface "  " $2} $1=="inet6" && $2!="::1" {print "FRP1_NET=" iface "  " $2}'
                ;;
              *)
                fr_emit CPU_COUNT "$(getconf _NPROCESSORS_ONLN 2>/dev/null)"
                ;;
            esac
            """;

    /**
     * powershellCommand sends this script Base64-encoded, so the remote command line itself needs
     * no quoting. Errors are silenced, and output is forced to UTF-8 without a BOM. Emit turns CR,
     * LF and tab into spaces, trims the result, and skips null or blank values. The script uses
     * CIM when Get-CimInstance exists and falls back to WMI otherwise. Without either it emits
     * only version strings. Memory is reported in kilobytes and uptime in whole seconds since the
     * last boot.
     */
    private static final String WINDOWS_POWERSHELL_SCRIPT = """
            $ErrorActionPreference = 'SilentlyContinue'
            [Console]::OutputEncoding = New-Object System.Text.UTF8Encoding($false)
            $OutputEncoding = [Console]::OutputEncoding
            function Emit([string]$Key, $Value) {
              if ($null -eq $Value) { return }
              $Text = ([string]$Value) -replace '[\\r\\n\\t]', ' '
              if (-not [string]::IsNullOrWhiteSpace($Text)) { Write-Output ('FRP1_' + $Key + '=' + $Text.Trim()) }
            }
            Emit 'OS' 'Windows'
            Emit 'HOST' ([Environment]::MachineName)
            Emit 'USER' (& whoami 2>$null)
            Emit 'WORK_DIR' ((Get-Location).Path)
            Emit 'ARCH' $env:PROCESSOR_ARCHITECTURE
            $OsInfo = $null
            $Computer = $null
            $Processor = $null
            if (Get-Command Get-CimInstance -ErrorAction SilentlyContinue) {
              $OsInfo = Get-CimInstance Win32_OperatingSystem
              $Computer = Get-CimInstance Win32_ComputerSystem
              $Processor = Get-CimInstance Win32_Processor | Select-Object -First 1
              $Adapters = Get-CimInstance Win32_NetworkAdapterConfiguration | Where-Object { $_.IPEnabled }
            } elseif (Get-Command Get-WmiObject -ErrorAction SilentlyContinue) {
              $OsInfo = Get-WmiObject Win32_OperatingSystem
              $Computer = Get-WmiObject Win32_ComputerSystem
              $Processor = Get-WmiObject Win32_Processor | Select-Object -First 1
              $Adapters = Get-WmiObject Win32_NetworkAdapterConfiguration | Where-Object { $_.IPEnabled }
            }
            if ($null -ne $OsInfo) {
              $Summary = (($OsInfo.Caption, $OsInfo.Version, ('Build ' + $OsInfo.BuildNumber)) -join ' ').Trim()
              Emit 'OS_PRETTY' $Summary
              Emit 'SYSTEM' $Summary
              Emit 'UNAME_ALL' $Summary
              Emit 'MEM_TOTAL_KB' $OsInfo.TotalVisibleMemorySize
              Emit 'MEM_AVAILABLE_KB' $OsInfo.FreePhysicalMemory
              try { Emit 'UPTIME_SECONDS' ([int64]([DateTime]::Now - [DateTime]$OsInfo.LastBootUpTime).TotalSeconds) } catch {}
            } else {
              Emit 'SYSTEM' ([Environment]::OSVersion.VersionString)
              Emit 'UNAME_ALL' ([Environment]::OSVersion.VersionString)
            }
            Emit 'CPU_COUNT' $Computer.NumberOfLogicalProcessors
            Emit 'CPU_MODEL' $Processor.Name
            foreach ($Adapter in @($Adapters)) {
              foreach ($Address in @($Adapter.IPAddress)) {
                if ($Address -and $Address -ne '127.0.0.1' -and $Address -ne '::1') { Emit 'NET' (($Adapter.Description + '  ' + $Address)) }
              }
            }
            """;

    /**
     * Last resort when neither earlier command produced an OS line. A single cmd.exe call switches
     * the code page to 65001, then echoes environment variables and the output of whoami, hostname
     * and ver as marker lines chained with &.
     */
    private static final String WINDOWS_CMD_COMMAND =
            "cmd.exe /d /q /c \"chcp 65001>nul&"
                    + "echo FRP1_OS=Windows&"
                    + "echo FRP1_SYSTEM=%OS%&"
                    + "echo FRP1_UNAME_ALL=%OS%&"
                    + "echo FRP1_ARCH=%PROCESSOR_ARCHITECTURE%&"
                    + "echo FRP1_CPU_COUNT=%NUMBER_OF_PROCESSORS%&"
                    + "echo FRP1_WORK_DIR=%CD%&"
                    + "for /f \"delims=\" %i in ('whoami') do @echo FRP1_USER=%i&"
                    + "for /f \"delims=\" %i in ('hostname') do @echo FRP1_HOST=%i&"
                    + "for /f \"delims=\" %i in ('ver') do @echo FRP1_OS_PRETTY=%i\"";

    /**
     * Static helpers only; the class cannot be instantiated.
     */
    private RemoteSystemProbe() {}

    /**
     * Uses the default probe settings, which supply the per-OS supplemental commands.
     */
    static ProbeResult probe(TerminalConnection connection) throws IOException, InterruptedException {
        return probe(connection, RemoteProbeSettings.defaults());
    }

    /**
     * Tries each probe command in order and returns the first whose parsed output is recognized,
     * meaning it contains an OS key. Unrecognized output or an IOException moves on to the next
     * command. Every attempt that returns a result is charged against the byte budget, even when
     * its output is not recognized. If time or bytes run out, or all three commands fail, it
     * throws an IOException whose cause is the last I/O failure, or null if there was none.
     * InterruptedException propagates unchanged.
     */
    static ProbeResult probe(TerminalConnection connection, RemoteProbeSettings settings)
            throws IOException, InterruptedException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(settings, "settings");
        // The deadline is computed once so that later attempts and the supplements share the same
        // 30 seconds.
        long deadline = System.nanoTime() + TOTAL_TIMEOUT.toNanos();
        int remainingBytes = MAXIMUM_OUTPUT_BYTES;
        IOException lastFailure = null;
        boolean truncated = false;
        for (String command : List.of(
                POSIX_COMMAND,
                powershellCommand(),
                WINDOWS_CMD_COMMAND)) {
            // Checked before each attempt. Breaking out skips the remaining commands and falls
            // through to the throw below.
            long remainingNanos = deadline - System.nanoTime();
            if (remainingNanos <= 0 || remainingBytes <= 0) {
                break;
            }
            // With 25 seconds left the attempt gets 10; with 3 seconds left it gets 3.
            Duration timeout = Duration.ofNanos(Math.min(ATTEMPT_TIMEOUT.toNanos(), remainingNanos));
            try {
                RemoteCommandResult result = connection.executeCommand(command, timeout, remainingBytes);
                // Clamped at zero so that the next loop check stops further attempts instead of
                // passing a negative limit.
                remainingBytes = Math.max(0, remainingBytes - outputBytes(result));
                // The flag is sticky: an earlier attempt that was cut off still marks the final
                // overview, even when a later command supplied the facts.
                truncated |= result.truncated();
                ProbeFacts facts = parseFacts(result.standardOutput());
                if (!facts.recognized()) {
                    continue;
                }
                // Supplements get the same deadline and the reduced byte budget, so they can only
                // use what the primary probe left over.
                SupplementalResult supplemental = runSupplement(
                        connection, facts, settings, deadline, remainingBytes);
                return new ProbeResult(
                        overview(facts, truncated || supplemental.truncated(), supplemental.lines()),
                        facts);
            } catch (IOException failure) {
                // Only the most recent failure is kept as the cause; earlier failures are
                // discarded.
                lastFailure = failure;
            }
        }
        throw new IOException(text("legacy.java.265a85ebcb225050"), lastFailure);
    }

    /**
     * Splits on any line break and keeps only lines of the form FRP1_KEY=value whose key is
     * whitelisted and whose cleaned value is non-empty. For ordinary keys the first occurrence
     * wins, and later duplicates are ignored. NET lines accumulate in order, up to 64. For
     * example, "FRP1_OS=Linux" yields OS→Linux, while "FRP1_=x", "FRP1_FOO=y" and "FRP1_HOST=" are
     * all skipped. A null output throws NullPointerException.
     */
    static ProbeFacts parseFacts(String output) {
        Map<String, String> values = new LinkedHashMap<>();
        List<String> networks = new ArrayList<>();
        for (String line : Objects.requireNonNull(output, "output").split("\\R")) {
            if (!line.startsWith(PREFIX)) {
                continue;
            }
            int separator = line.indexOf('=', PREFIX.length());
            // The search starts just after the prefix. An '=' right at that position means an
            // empty key, and -1 means there is no '='. This one comparison rejects both cases.
            if (separator <= PREFIX.length()) {
                continue;
            }
            String key = line.substring(PREFIX.length(), separator);
            if (!KNOWN_KEYS.contains(key)) {
                continue;
            }
            String value = safeValue(line.substring(separator + 1));
            if (value.isEmpty()) {
                continue;
            }
            if (key.equals("NET")) {
                if (networks.size() < MAXIMUM_NETWORKS) {
                    networks.add(value);
                }
            } else {
                // putIfAbsent keeps the first value seen for a key.
                values.putIfAbsent(key, value);
            }
        }
        // Map.copyOf does not preserve iteration order, so the insertion order of the
        // LinkedHashMap is lost here.
        return new ProbeFacts(Map.copyOf(values), List.copyOf(networks));
    }

    /**
     * Convenience form that renders no supplemental sections.
     */
    static ServerOverview overview(ProbeFacts facts, boolean truncated) {
        return overview(facts, truncated, List.of());
    }

    /**
     * Builds the multi-line overview text. The OS row prefers OS_PRETTY, then the os-release
     * pretty name, then SYSTEM, then OS. The header line prefers UNAME_ALL. Missing values fall
     * back to one shared fallback text. After the fixed rows come the network addresses, then one
     * section per supplemental command, then a truncation note when requested.
     */
    static ServerOverview overview(
            ProbeFacts facts,
            boolean truncated,
            List<SupplementalCommandResult> supplemental) {
        Map<String, String> values = facts.values();
        String osPretty = first(values,
                "OS_PRETTY", "OS_RELEASE_PRETTY_NAME", "SYSTEM", "OS");
        String header = first(values, "UNAME_ALL", "SYSTEM", "OS_PRETTY", "OS");
        // The CPU row is the count plus a localized suffix, followed by " · " and the model when a
        // model line was parsed.
        String cpu = values.getOrDefault("CPU_COUNT", text("legacy.java.4d8c1c5b42830791")) + text("legacy.java.c627246de5ff2a9e");
        if (values.containsKey("CPU_MODEL")) {
            cpu += " · " + values.get("CPU_MODEL");
        }
        StringBuilder text = new StringBuilder(header)
                .append('\n').append(text("legacy.java.067a55520e207699"))
                .append(values.getOrDefault("HOST", text("legacy.java.4d8c1c5b42830791"))).append('\n')
                .append(text("legacy.java.a2d4817d83ee7844"))
                .append(values.getOrDefault("USER", text("legacy.java.4d8c1c5b42830791"))).append(text("legacy.java.3153b2ae159d428d"))
                .append(values.getOrDefault("WORK_DIR", text("legacy.java.4d8c1c5b42830791"))).append('\n')
                .append(text("legacy.java.7f906cc0b0593072")).append(osPretty).append('\n')
                .append(text("legacy.java.eb3a222d837fa976"))
                .append(values.getOrDefault("SYSTEM", text("legacy.java.4d8c1c5b42830791"))).append(text("legacy.java.8a7180061788fa85"))
                .append(values.getOrDefault("ARCH", text("legacy.java.4d8c1c5b42830791"))).append('\n')
                .append("CPU   ").append(cpu).append(text("legacy.java.b775f03e1c517332"))
                .append(memorySummary(values)).append('\n')
                .append(text("legacy.java.921dcce851131aeb"))
                .append(uptimeSummary(values.get("UPTIME_SECONDS"))).append('\n')
                .append(text("legacy.java.3ee71d2404dccef3"));
        if (facts.networks().isEmpty()) {
            text.append(text("legacy.java.c4e299f3871c7865"));
        } else {
            // Addresses are joined with a fullwidth semicolon, U+FF1B.
            text.append(String.join("；", facts.networks()));
        }
        if (!supplemental.isEmpty()) {
            text.append(text("legacy.java.16b3e6e0f1cde934"));
            for (SupplementalCommandResult command : supplemental) {
                // Each supplemental section shows the command name, then its lines joined by
                // newlines. A command that produced no lines gets a fixed text instead.
                text.append(text("legacy.java.e51a32bba589e28f")).append(command.name()).append("]：\n")
                        .append(command.lines().isEmpty()
                                ? text("legacy.java.8ae64c2c8ce582d0")
                                : String.join("\n", command.lines()));
            }
        }
        if (truncated) {
            text.append(text("legacy.java.4442fc841975ec07"));
        }
        return new ServerOverview(text.toString(), systemFamily(facts));
    }

    /**
     * Windows only when OS equals "Windows", ignoring case. Any other present OS value counts as
     * POSIX, and a missing OS key gives UNKNOWN.
     */
    static ServerOverview.SystemFamily systemFamily(ProbeFacts facts) {
        String operatingSystem = facts.values().getOrDefault("OS", "");
        if (operatingSystem.equalsIgnoreCase("Windows")) {
            return ServerOverview.SystemFamily.WINDOWS;
        }
        return facts.recognized()
                ? ServerOverview.SystemFamily.POSIX
                : ServerOverview.SystemFamily.UNKNOWN;
    }

    /**
     * PowerShell's -EncodedCommand expects Base64 of UTF-16LE text, hence that charset.
     */
    private static String powershellCommand() {
        String encoded = Base64.getEncoder().encodeToString(
                WINDOWS_POWERSHELL_SCRIPT.getBytes(StandardCharsets.UTF_16LE));
        return "powershell.exe -NoLogo -NoProfile -NonInteractive -EncodedCommand " + encoded;
    }

    /**
     * Reads the settings text for this OS, strips each line, drops blank lines and keeps at most
     * 32 commands. It then runs them one at a time under the shared deadline and a shrinking byte
     * budget. Running out of time adds a final entry with a fixed notice and stops. Running out of
     * bytes stops and marks the result truncated. An IOException records a fixed notice for that
     * command and moves on. The flag is also true when no budget was left on entry.
     */
    private static SupplementalResult runSupplement(
            TerminalConnection connection, ProbeFacts facts, RemoteProbeSettings settings,
            long deadline, int remainingBytes) throws InterruptedException {
        String operatingSystem = facts.values().getOrDefault("OS", "");
        // probe calls this only with recognized facts, so the OS value is the one the script
        // emitted, e.g. "Linux" or "Darwin".
        List<String> commands = settings.supplementFor(operatingSystem).lines()
                .map(String::strip)
                .filter(value -> !value.isEmpty())
                .limit(32)
                .toList();
        if (commands.isEmpty() || remainingBytes <= 0) {
            return new SupplementalResult(List.of(), remainingBytes <= 0);
        }
        List<SupplementalCommandResult> outputs = new ArrayList<>();
        boolean truncated = false;
        int budget = remainingBytes;
        for (String command : commands) {
            long remainingNanos = deadline - System.nanoTime();
            String name = supplementalCommandName(command);
            if (remainingNanos <= 0) {
                outputs.add(new SupplementalCommandResult(name, List.of(text("legacy.java.03d55b02830a3ba6"))));
                break;
            }
            if (budget <= 0) {
                truncated = true;
                break;
            }
            Duration timeout = Duration.ofNanos(Math.min(ATTEMPT_TIMEOUT.toNanos(), remainingNanos));
            // POSIX commands are wrapped in a brace group with 2>&1 so that stderr joins stdout.
            // Windows commands go through an encoded PowerShell script block for the same effect.
            String wrapped = operatingSystem.equalsIgnoreCase("Windows")
                    ? powershellSupplement(command)
                    : "{\n" + command + "\n} 2>&1";
            try {
                RemoteCommandResult result = connection.executeCommand(wrapped, timeout, budget);
                // Each command's stdout and stderr shrink the budget available to the next
                // command.
                budget = Math.max(0, budget - outputBytes(result));
                truncated |= result.truncated();
                outputs.add(new SupplementalCommandResult(
                        name, safeSupplement(result.standardOutput(), result.standardError())));
            } catch (IOException failure) {
                outputs.add(new SupplementalCommandResult(name, List.of(text("legacy.java.cc8ceca59499dc5b"))));
            }
        }
        return new SupplementalResult(List.copyOf(outputs), truncated);
    }

    /**
     * Display name for a command: its text up to the first whitespace, cleaned by safeValue. For
     * example, "df -h /" gives "df".
     */
    private static String supplementalCommandName(String command) {
        int separator = 0;
        while (separator < command.length() && !Character.isWhitespace(command.charAt(separator))) {
            separator++;
        }
        return safeValue(command.substring(0, separator));
    }

    /**
     * Runs the command in a script block with errors left visible (Continue) and UTF-8 output,
     * merges the error stream into normal output, and encodes the whole script as
     * powershellCommand does.
     */
    private static String powershellSupplement(String command) {
        String script = "$ErrorActionPreference='Continue'; "
                + "[Console]::OutputEncoding=New-Object System.Text.UTF8Encoding($false); & {\n"
                + command + "\n} 2>&1";
        return "powershell.exe -NoLogo -NoProfile -NonInteractive -EncodedCommand "
                + Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
    }

    /**
     * Cleans the stdout lines and then the stderr lines, dropping any that are empty after
     * cleaning. It stops adding once 512 lines have been kept across both streams together.
     */
    private static List<String> safeSupplement(String standardOutput, String standardError) {
        List<String> result = new ArrayList<>();
        for (String value : List.of(standardOutput, standardError)) {
            for (String line : value.split("\\R")) {
                String safe = safeValue(line);
                if (!safe.isEmpty() && result.size() < 512) {
                    result.add(safe);
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Counts the UTF-8 bytes of the decoded strings, summed as a long and clamped to
     * Integer.MAX_VALUE, so subtracting it from the budget cannot overflow.
     */
    private static int outputBytes(RemoteCommandResult result) {
        long bytes = (long) result.standardOutput().getBytes(StandardCharsets.UTF_8).length
                + result.standardError().getBytes(StandardCharsets.UTF_8).length;
        return (int) Math.min(Integer.MAX_VALUE, bytes);
    }

    /**
     * Keeps at most 4096 code points and removes ISO control characters, both the C0 range and DEL
     * through the C1 range. It then strips surrounding whitespace. Tabs are removed rather than
     * turned into spaces, so "a\tb" becomes "ab".
     */
    private static String safeValue(String value) {
        // Sets only the capacity; the stream below applies the code-point limit.
        StringBuilder safe = new StringBuilder(Math.min(value.length(), MAXIMUM_VALUE_CHARS));
        value.codePoints().limit(MAXIMUM_VALUE_CHARS).forEach(codePoint -> {
            if (!Character.isISOControl(codePoint) || codePoint == ' ') {
                safe.appendCodePoint(codePoint);
            }
        });
        return safe.toString().strip();
    }

    private static String text(String key) {
        return Texts.text(key);
    }

    /**
     * Returns the first value that is present and not blank, in the order the keys are given. If
     * none qualifies, it returns the shared fallback text.
     */
    private static String first(Map<String, String> values, String... keys) {
        for (String key : keys) {
            String value = values.get(key);
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return text("legacy.java.4d8c1c5b42830791");
    }

    /**
     * Shows used memory (total minus available, clamped at zero) next to the total. For example,
     * MEM_TOTAL_KB=8000000 and MEM_AVAILABLE_KB=3000000 give 8192000000 and 3072000000 bytes, so
     * used is 5120000000. A missing or non-numeric value, or overflow, throws a RuntimeException
     * that becomes the fallback text. A non-positive total or a negative available value gives the
     * same fallback.
     */
    private static String memorySummary(Map<String, String> values) {
        try {
            long total = memoryBytes(values, "MEM_TOTAL_BYTES", "MEM_TOTAL_KB");
            long available = memoryBytes(values, "MEM_AVAILABLE_BYTES", "MEM_AVAILABLE_KB");
            if (total <= 0 || available < 0) {
                return text("legacy.java.4d8c1c5b42830791");
            }
            return formatBytes(total - Math.min(total, available)) + text("legacy.java.e556cd4e7f1b9e3e") + formatBytes(total) + text("legacy.java.05cc1d1d63f25adb");
        } catch (RuntimeException unavailable) {
            return text("legacy.java.4d8c1c5b42830791");
        }
    }

    /**
     * The byte key wins when both keys are present. If the kilobyte key is missing, parseLong
     * throws on null, and the caller catches it.
     */
    private static long memoryBytes(Map<String, String> values, String bytesKey, String kilobytesKey) {
        if (values.containsKey(bytesKey)) {
            return Long.parseLong(values.get(bytesKey));
        }
        return Math.multiplyExact(Long.parseLong(values.get(kilobytesKey)), 1024L);
    }

    private static String formatBytes(long bytes) {
        return Texts.localizer().formatBytes(bytes);
    }

    /**
     * Splits the seconds into days, hours and whole minutes, dropping the leftover seconds, and
     * picks a singular or plural key for each unit. Days appear only when non-zero, hours when
     * non-zero or when days are shown, and minutes always. For example, 90061 seconds gives 1 day,
     * 1 hour and 1 minute. 3599 seconds has 0 hours, so only 59 minutes show. A null or
     * non-numeric value yields the fallback text.
     */
    private static String uptimeSummary(String secondsValue) {
        try {
            long seconds = Long.parseLong(secondsValue);
            long days = seconds / 86_400;
            long hours = (seconds % 86_400) / 3_600;
            long minutes = (seconds % 3_600) / 60;
            Localizer localizer = Texts.localizer();
            StringBuilder text = new StringBuilder();
            if (days > 0) {
                text.append(localizer.text(days == 1 ? "probe.uptime.day.one" : "probe.uptime.day.other", days));
            }
            if (hours > 0 || days > 0) {
                if (!text.isEmpty()) {
                    text.append(' ');
                }
                text.append(localizer.text(hours == 1 ? "probe.uptime.hour.one" : "probe.uptime.hour.other", hours));
            }
            if (!text.isEmpty()) {
                text.append(' ');
            }
            return text.append(localizer.text(
                    minutes == 1 ? "probe.uptime.minute.one" : "probe.uptime.minute.other", minutes)).toString();
        } catch (RuntimeException unavailable) {
            return text("legacy.java.4d8c1c5b42830791");
        }
    }

    /**
     * Result of a successful probe: the rendered overview plus the parsed facts it came from, both
     * required.
     */
    record ProbeResult(ServerOverview overview, ProbeFacts facts) {
        ProbeResult {
            Objects.requireNonNull(overview, "overview");
            Objects.requireNonNull(facts, "facts");
        }
    }

    /**
     * Output lines of one supplemental command under its display name. The lines are copied, so
     * the list is unmodifiable and rejects null elements.
     */
    record SupplementalCommandResult(String name, List<String> lines) {
        SupplementalCommandResult {
            name = Objects.requireNonNull(name, "name");
            lines = List.copyOf(lines);
        }
    }

    /**
     * Internal carrier whose flag is merged into the overview's truncation note.
     */
    private record SupplementalResult(List<SupplementalCommandResult> lines, boolean truncated) {
    }

    /**
     * Parsed marker values and network lines, both stored as unmodifiable copies.
     */
    record ProbeFacts(Map<String, String> values, List<String> networks) {
        ProbeFacts {
            values = Map.copyOf(values);
            networks = List.copyOf(networks);
        }

        /**
         * The presence of the OS key is the sole test that a probe command ran in a compatible
         * shell. Both probe and systemFamily rely on it.
         */
        boolean recognized() {
            return values.containsKey("OS");
        }
    }
}

/*
 * Holds a fixed, read-only table of shell and PowerShell probe commands for four operating-system
 * labels, and returns them either as a list or as newline-joined text. systems() fixes the order
 * of the labels, because the iteration order of the Map.of table is unspecified. Both lookup
 * methods return empty output for any label that is not in the table. Several entries end with a
 * parenthetical note after the command text, so not every string is a bare command.
 */
package com.norvarel.fastremote.domain.settings;

import java.util.List;
import java.util.Map;

public final class RemoteProbeCommandCatalog {
    /**
     * Keys are matched exactly and case-sensitively, so "macOS" is found but "Darwin" or "linux"
     * yields nothing.
     */
    private static final Map<String, List<String>> COMMANDS = Map.of(
            "Linux", List.of("uname -s", "hostname", "whoami", "pwd -P",
                    "getent passwd \"$(id -u)\" | cut -d: -f7（$SHELL 为空时）",
                    "uname -srm", "uname -a", "uname -m", "cat /etc/os-release",
                    "getconf _NPROCESSORS_ONLN",
                    "awk -F: '/^(model name|Hardware|Processor)/ {sub(/^[ \\t]+/, \"\", $2); print $2; exit}' /proc/cpuinfo",
                    "awk '/^MemTotal:|^MemAvailable:/' /proc/meminfo",
                    "awk '{print $1}' /proc/uptime",
                    "ip -o -4 address show scope global", "ip -o -6 address show scope global",
                    "hostname -I（无 ip 命令时）"),
            "macOS", List.of("uname -s", "hostname", "whoami", "pwd -P", "printf '%s' \"$SHELL\"",
                    "uname -srm", "uname -a", "uname -m", "sw_vers -productName",
                    "sw_vers -productVersion", "sw_vers -buildVersion",
                    "sysctl -n hw.logicalcpu",
                    "sysctl -n machdep.cpu.brand_string（失败时 sysctl -n hw.model）",
                    "sysctl -n hw.memsize", "sysctl -n hw.pagesize", "vm_stat",
                    "sysctl -n kern.boottime", "ifconfig"),
            "FreeBSD", List.of("uname -s", "hostname", "whoami", "pwd -P",
                    "printf '%s' \"$SHELL\"", "uname -srm", "uname -a", "uname -m",
                    "freebsd-version -u", "sysctl -n hw.ncpu", "sysctl -n hw.model",
                    "sysctl -n hw.physmem", "sysctl -n hw.pagesize",
                    "sysctl -n vm.stats.vm.v_free_count",
                    "sysctl -n kern.boottime", "ifconfig"),
            "Windows", List.of("[Environment]::MachineName",
                    "[Environment]::OSVersion.VersionString",
                    "$env:PROCESSOR_ARCHITECTURE", "whoami", "Get-Location",
                    "Get-CimInstance Win32_OperatingSystem",
                    "Get-CimInstance Win32_ComputerSystem",
                    "Get-CimInstance Win32_Processor",
                    "Get-CimInstance Win32_NetworkAdapterConfiguration",
                    "Get-WmiObject Win32_*（无 Get-CimInstance 时）",
                    "ver（无 PowerShell 时回退 CMD）"));

    private RemoteProbeCommandCatalog() {
    }

    /**
     * Returns the labels in a fixed order that matches the table's keys.
     */
    public static List<String> systems() {
        return List.of("Linux", "macOS", "FreeBSD", "Windows");
    }

    /**
     * An unknown label returns an immutable empty list rather than null.
     */
    public static List<String> commands(String system) {
        return COMMANDS.getOrDefault(system, List.of());
    }

    /**
     * For an unknown label this yields the empty string; for "Linux" it yields sixteen lines, one
     * per entry.
     */
    public static String displayText(String system) {
        return String.join("\n", commands(system));
    }
}

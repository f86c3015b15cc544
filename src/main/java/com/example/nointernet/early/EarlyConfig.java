/*
 * Loads the network-block and process-guard settings from a JSON file by matching each key with
 * its own regular expression rather than a JSON parser, and returns them in a value object whose
 * fields are final. read() runs the matchers one after another over the whole text and keeps the
 * first match of each key. It checks ranges and falls back to a built-in default field by field.
 * Any exception while reading or parsing discards everything and returns defaults(). The getters
 * hand back the stored values, and the lists they return are the same ArrayList objects the
 * constructor received.
 */
package com.example.nointernet.early;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 极早期阶段独立读取的配置。
 *
 * <p>仅读取网络与进程防护相关字段；JSON 解析由正则完成。</p>
 */
public final class EarlyConfig {

    /** 默认不拦截的 Mojang 域。 */
    private static final List<String> DEFAULT_WHITELIST = List.of(
            "*.mojang.com",
            "*.minecraft.net",
            "*.minecraftservices.com"
    );

    /** 默认拦截的外壳可执行文件。 */
    public static final List<String> DEFAULT_BLOCKED_EXECUTABLES = List.of(
            "cmd.exe",
            "command.com",
            "powershell.exe",
            "pwsh.exe",
            "wscript.exe",
            "cscript.exe",
            "mshta.exe"
    );

    /**
     * {@code processGuardMode} 取值：
     * <ul>
     *     <li>{@code shell}（默认）：只拦外壳可执行文件（cmd / powershell / wscript 等）；</li>
     *     <li>{@code all}：拒绝一切新进程创建。</li>
     * </ul>
     */
    public static final String MODE_SHELL = "shell";
    /**
     * processGuardMode() always returns one of these two constants: read() trims and lowercases
     * the configured value, so " All " becomes MODE_ALL, and anything it does not recognise stays
     * MODE_SHELL.
     */
    public static final String MODE_ALL = "all";

    /** 命令行关键字默认拦截项：
     * - Zone.Identifier：NTFS 备用数据流
     */
    public static final List<String> DEFAULT_BLOCKED_COMMAND_PATTERNS = List.of(
            "*:Zone.Identifier*"
    );

    /**
     * Used when blockPort is missing or outside 1..65535; for example 0 or 70000 both leave 54321.
     */
    private static final int DEFAULT_BLOCK_PORT = 54321;
    /**
     * Used when processGuardWatchdogIntervalMs is missing or outside 100..60000 ms; for example 50
     * or 120000 both leave 1000.
     */
    public static final long DEFAULT_WATCHDOG_INTERVAL_MS = 1000L;

    /**
     * Each key pattern requires the opening quote right before the key name, so "enabled" cannot
     * match inside "processGuardEnabled". The case-insensitive flag also accepts TRUE or False,
     * which Boolean.parseBoolean reads the same way.
     */
    private static final Pattern ENABLED_PATTERN = Pattern.compile("\"enabled\"\\s*:\\s*(true|false)", Pattern.CASE_INSENSITIVE);
    /**
     * Only a bare run of digits is captured, so a negative or quoted port never matches and the
     * default stays.
     */
    private static final Pattern PORT_PATTERN = Pattern.compile("\"blockPort\"\\s*:\\s*(\\d+)");
    /**
     * The lazy .*? ends the capture at the first closing bracket, and DOTALL lets the array span
     * several lines; the captured body is then scanned with STRING_ITEM_PATTERN.
     */
    private static final Pattern WHITELIST_PATTERN = Pattern.compile("\"whitelist\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL);
    /**
     * Picks out each double-quoted string in an array body; numbers or other non-string elements
     * there are skipped.
     */
    private static final Pattern STRING_ITEM_PATTERN = Pattern.compile("\"([^\"]*)\"");
    private static final Pattern GUARD_PATTERN = Pattern.compile("\"processGuard\"\\s*:\\s*(true|false)", Pattern.CASE_INSENSITIVE);
    private static final Pattern GUARD_MODE_PATTERN = Pattern.compile("\"processGuardMode\"\\s*:\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern GUARD_BLOCKED_PATTERN = Pattern.compile("\"processGuardBlockedExecutables\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern GUARD_WATCHDOG_PATTERN = Pattern.compile("\"processGuardWatchdog\"\\s*:\\s*(true|false)", Pattern.CASE_INSENSITIVE);
    /**
     * Digits only; read() parses the value as a long and then range-checks it.
     */
    private static final Pattern GUARD_INTERVAL_PATTERN = Pattern.compile("\"processGuardWatchdogIntervalMs\"\\s*:\\s*(\\d+)");
    private static final Pattern GUARD_BLOCK_COMMANDS_PATTERN = Pattern.compile("\"processGuardBlockedCommandPatterns\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern GUARD_ALLOW_COMMANDS_PATTERN = Pattern.compile("\"processGuardAllowedCommandPatterns\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private final boolean enabled;
    private final int blockPort;
    /**
     * Never empty when built by read() or defaults(), since an empty parsed list is replaced by
     * DEFAULT_WHITELIST.
     */
    private final List<String> whitelist;
    private final boolean processGuardEnabled;
    private final String processGuardMode;
    /**
     * Never empty after read(): no usable names means DEFAULT_BLOCKED_EXECUTABLES.
     */
    private final List<String> processGuardBlockedExecutables;
    private final List<String> processGuardBlockedCommandPatterns;
    /** Allow 列表：命令行命中任一规则时放行。 */
    private final List<String> processGuardAllowedCommandPatterns;
    private final boolean processGuardWatchdog;
    private final long processGuardWatchdogIntervalMs;

    /**
     * Stores the lists as given, without copying; read() and defaults() always pass freshly built
     * ArrayLists.
     */
    private EarlyConfig(boolean enabled, int blockPort, List<String> whitelist,
                        boolean processGuardEnabled, String processGuardMode,
                        List<String> processGuardBlockedExecutables,
                        List<String> processGuardBlockedCommandPatterns,
                        List<String> processGuardAllowedCommandPatterns,
                        boolean processGuardWatchdog,
                        long processGuardWatchdogIntervalMs) {
        this.enabled = enabled;
        this.blockPort = blockPort;
        this.whitelist = whitelist;
        this.processGuardEnabled = processGuardEnabled;
        this.processGuardMode = processGuardMode;
        this.processGuardBlockedExecutables = processGuardBlockedExecutables;
        this.processGuardBlockedCommandPatterns = processGuardBlockedCommandPatterns;
        this.processGuardAllowedCommandPatterns = processGuardAllowedCommandPatterns;
        this.processGuardWatchdog = processGuardWatchdog;
        this.processGuardWatchdogIntervalMs = processGuardWatchdogIntervalMs;
    }

    public boolean enabled() {
        return enabled;
    }

    public int blockPort() {
        return blockPort;
    }

    /**
     * Returns the stored list itself, so a caller that modifies it changes this configuration.
     */
    public List<String> whitelist() {
        return whitelist;
    }

    public boolean processGuardEnabled() {
        return processGuardEnabled;
    }

    public String processGuardMode() {
        return processGuardMode;
    }

    public List<String> processGuardBlockedExecutables() {
        return processGuardBlockedExecutables;
    }

    /** 危险命令行的 Block 关键字。 */
    public List<String> processGuardBlockedCommandPatterns() {
        return processGuardBlockedCommandPatterns;
    }

    /**
     * Allow 列表：命令行命中这些规则时放行。
     */
    public List<String> processGuardAllowedCommandPatterns() {
        return processGuardAllowedCommandPatterns;
    }

    /** 是否启用后台线程轮询进程列表。 */
    public boolean processGuardWatchdog() {
        return processGuardWatchdog;
    }

    /** Watchdog 轮询间隔（毫秒）。 */
    public long processGuardWatchdogIntervalMs() {
        return processGuardWatchdogIntervalMs;
    }

    /**
     * Everything is enabled, in shell mode, with port 54321, a 1000 ms watchdog and an empty allow
     * list. Each list is a new ArrayList copy of its constant, so every call gets its own mutable
     * lists.
     */
    public static EarlyConfig defaults() {
        return new EarlyConfig(true, DEFAULT_BLOCK_PORT, new ArrayList<>(DEFAULT_WHITELIST),
                true, MODE_SHELL, new ArrayList<>(DEFAULT_BLOCKED_EXECUTABLES),
                new ArrayList<>(DEFAULT_BLOCKED_COMMAND_PATTERNS),
                new ArrayList<>(),
                true, DEFAULT_WATCHDOG_INTERVAL_MS);
    }

    /**
     * A null path or a path that is not a regular file returns defaults() without a message.
     * Otherwise each key is looked up on its own, so a file holding only {"blockPort": 8080}
     * yields port 8080 with every other field at its default.
     */
    public static EarlyConfig read(Path file) {
        if (file == null) {
            return defaults();
        }
        try {
            if (!Files.isRegularFile(file)) {
                return defaults();
            }
            // The whole file is decoded as UTF-8 and held as one string that every matcher scans
            // from the start.
            String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            boolean enabled = true;
            Matcher enabledMatcher = ENABLED_PATTERN.matcher(json);
            // Only the first match counts; a missing key leaves enabled true.
            if (enabledMatcher.find()) {
                enabled = Boolean.parseBoolean(enabledMatcher.group(1));
            }
            int blockPort = DEFAULT_BLOCK_PORT;
            Matcher portMatcher = PORT_PATTERN.matcher(json);
            if (portMatcher.find()) {
                // A digit run too large for an int throws NumberFormatException here. Nothing
                // catches it locally, so the outer catch returns full defaults.
                int n = Integer.parseInt(portMatcher.group(1));
                // Out-of-range values are dropped silently and the default port stays.
                if (n >= 1 && n <= 65535) {
                    blockPort = n;
                }
            }
            List<String> whitelist = new ArrayList<>();
            Matcher whitelistMatcher = WHITELIST_PATTERN.matcher(json);
            if (whitelistMatcher.find()) {
                Matcher itemMatcher = STRING_ITEM_PATTERN.matcher(whitelistMatcher.group(1));
                while (itemMatcher.find()) {
                    // Entries are trimmed and blank ones dropped, so ["  "] adds nothing.
                    String rule = itemMatcher.group(1).trim();
                    if (!rule.isEmpty()) {
                        whitelist.add(rule);
                    }
                }
            }
            // An absent key, an empty array or only blank entries all restore the three default
            // domains.
            if (whitelist.isEmpty()) {
                whitelist.addAll(DEFAULT_WHITELIST);
            }
            boolean processGuardEnabled = true;
            Matcher guardMatcher = GUARD_PATTERN.matcher(json);
            if (guardMatcher.find()) {
                processGuardEnabled = Boolean.parseBoolean(guardMatcher.group(1));
            }
            String processGuardMode = MODE_SHELL;
            Matcher modeMatcher = GUARD_MODE_PATTERN.matcher(json);
            if (modeMatcher.find()) {
                // Normalised before comparison, so " ALL " becomes "all".
                String raw = modeMatcher.group(1).trim().toLowerCase(Locale.ROOT);
                // An empty value leaves shell without a message; any other unrecognised value also
                // leaves shell but is logged.
                if (MODE_ALL.equals(raw)) {
                    processGuardMode = MODE_ALL;
                } else if (MODE_SHELL.equals(raw)) {
                    processGuardMode = MODE_SHELL;
                } else if (!raw.isEmpty()) {
                    // 不识别的取值回退为 shell
                    System.out.println("[NoInternet/Early] 未知的 processGuardMode=" + raw + "，回退为 shell");
                }
            }
            List<String> blockedExecs = new ArrayList<>();
            Matcher execsMatcher = GUARD_BLOCKED_PATTERN.matcher(json);
            if (execsMatcher.find()) {
                Matcher itemMatcher = STRING_ITEM_PATTERN.matcher(execsMatcher.group(1));
                while (itemMatcher.find()) {
                    String name = itemMatcher.group(1).trim();
                    if (!name.isEmpty()) {
                        blockedExecs.add(name);
                    }
                }
            }
            // Same fallback as the whitelist: no usable names restores the seven default shell
            // executables.
            if (blockedExecs.isEmpty()) {
                blockedExecs.addAll(DEFAULT_BLOCKED_EXECUTABLES);
            }
            boolean watchdog = true;
            Matcher watchdogMatcher = GUARD_WATCHDOG_PATTERN.matcher(json);
            if (watchdogMatcher.find()) {
                watchdog = Boolean.parseBoolean(watchdogMatcher.group(1));
            }
            long watchdogInterval = DEFAULT_WATCHDOG_INTERVAL_MS;
            Matcher intervalMatcher = GUARD_INTERVAL_PATTERN.matcher(json);
            if (intervalMatcher.find()) {
                try {
                    // Unlike the port, an overflowing value is caught here and only this field
                    // keeps its default; 5000 is accepted, while 50 keeps 1000.
                    long raw = Long.parseLong(intervalMatcher.group(1));
                    if (raw >= 100L && raw <= 60_000L) {
                        watchdogInterval = raw;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            List<String> blockedCommandPatterns = new ArrayList<>();
            Matcher blockCommandsMatcher = GUARD_BLOCK_COMMANDS_PATTERN.matcher(json);
            if (blockCommandsMatcher.find()) {
                Matcher itemMatcher = STRING_ITEM_PATTERN.matcher(blockCommandsMatcher.group(1));
                while (itemMatcher.find()) {
                    String rule = itemMatcher.group(1).trim();
                    if (!rule.isEmpty()) {
                        blockedCommandPatterns.add(rule);
                    }
                }
            }
            // Falls back to the Zone.Identifier pattern when nothing usable was listed.
            if (blockedCommandPatterns.isEmpty()) {
                blockedCommandPatterns.addAll(DEFAULT_BLOCKED_COMMAND_PATTERNS);
            }
            List<String> allowedCommandPatterns = new ArrayList<>();
            Matcher allowCommandsMatcher = GUARD_ALLOW_COMMANDS_PATTERN.matcher(json);
            if (allowCommandsMatcher.find()) {
                Matcher itemMatcher = STRING_ITEM_PATTERN.matcher(allowCommandsMatcher.group(1));
                while (itemMatcher.find()) {
                    String rule = itemMatcher.group(1).trim();
                    if (!rule.isEmpty()) {
                        allowedCommandPatterns.add(rule);
                    }
                }
            }
            // 注意：Allow 列表允许为空，不回退为默认值。
            return new EarlyConfig(enabled, blockPort, whitelist, processGuardEnabled, processGuardMode,
                    blockedExecs, blockedCommandPatterns, allowedCommandPatterns, watchdog, watchdogInterval);
        } catch (Throwable t) {
            // Catches any Throwable from reading or parsing, and drops whatever fields were
            // already parsed.
            System.out.println("[NoInternet/Early] 读取配置文件失败，使用内置默认值：" + t);
            return defaults();
        }
    }
}

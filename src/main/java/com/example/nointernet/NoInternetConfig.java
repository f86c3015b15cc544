/*
 * Holds the mod's settings as mutable public static fields initialised to built-in defaults;
 * load() overwrites them from nointernet.json in the FML config directory. When the file is
 * absent, writeDefault serialises the current field values and load returns without parsing
 * anything. Otherwise the root object is parsed and each key is applied only when present and
 * well-formed: the port and watchdog interval are range-checked, and empty lists fall back to
 * defaults. readProcessGuard and readStringList handle the process-guard keys. Any exception is
 * caught and logged, and values applied before it stay in place.
 */
package com.example.nointernet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * 加载阶段网络拦截 + 进程创建拦截 配置（{@code config/nointernet.json}）。
 *
 * <pre>
 * {
 *   "enabled": true,
 *   "blockPort": 54321,
 *   "whitelist": ["*.mojang.com", "*.minecraft.net", "*.minecraftservices.com"],
 *   "processGuard": true,
 *   "processGuardMode": "shell",
 *   "processGuardBlockedExecutables": ["cmd.exe","command.com","powershell.exe","pwsh.exe","wscript.exe","cscript.exe","mshta.exe"],
 *   "processGuardBlockedCommandPatterns": ["*:Zone.Identifier*"],
 *   "processGuardAllowedCommandPatterns": [],
 *   "processGuardWatchdog": true,
 *   "processGuardWatchdogIntervalMs": 1000
 * }
 * </pre>
 *
 * <ul>
 *   <li>{@code enabled = true}（默认）：游戏加载阶段启用拦截，非白名单请求被指向
 *       内环回端口（{@code 127.0.0.1:blockPort}）并被拒绝。</li>
 *   <li>{@code enabled = false}：不安装 {@code ProxySelector} 拦截器。</li>
 *   <li>{@code whitelist}：拦截期间仍允许联网的主机规则，支持精确域名 / {@code *.example.com}（含裸域）/ {@code *} 通配。</li>
 *   <li>{@code blockPort}：内环回端口（1–65535），默认 54321。</li>
 * </ul>
 *
 * <p>进程创建拦截字段控制「是否安装拦截」与「黑名单/看门狗参数」。</p>
 */
public final class NoInternetConfig {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing only affects the file produced by writeDefault; reading uses JsonParser.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** 默认白名单：Minecraft 官方服务所需域名。 */
    private static final List<String> DEFAULT_WHITELIST = List.of(
            "*.mojang.com",
            "*.minecraft.net",
            "*.minecraftservices.com"
    );

    /** 默认黑名单可执行文件：脚本/命令解释器。 */
    static final List<String> DEFAULT_BLOCKED_EXECUTABLES = List.of(
            "cmd.exe", "command.com", "powershell.exe", "pwsh.exe",
            "wscript.exe", "cscript.exe", "mshta.exe"
    );

    /** 拦截模式：仅拦截黑名单 shell。 */
    static final String MODE_SHELL = "shell";

    /** 拦截模式：全部进程创建。 */
    static final String MODE_ALL = "all";

    /**
     * 默认命令行黑名单：引用 Windows NTFS 备用数据流（ADS）{@code :Zone.Identifier} 的命令行。
     */
    static final List<String> DEFAULT_BLOCKED_COMMAND_PATTERNS = List.of(
            "*:Zone.Identifier*"
    );

    /** 是否启用加载阶段拦截。 */
    public static boolean enabled = true;
    /** 内环回端口（1–65535）。 */
    public static int blockPort = 54321;
    /** 拦截期间允许联网的主机白名单规则。 */
    public static final List<String> whitelist = new ArrayList<>(DEFAULT_WHITELIST);

    // ---- 进程创建拦截（默认开启的兜底层） ----

    /** 是否启用进程创建拦截。 */
    public static boolean processGuard = true;
    /** 拦截模式：{@code shell}（仅黑名单，默认）或 {@code all}（全部）。 */
    public static String processGuardMode = MODE_SHELL;
    /** 黑名单可执行文件。 */
    public static final List<String> processGuardBlockedExecutables =
            new ArrayList<>(DEFAULT_BLOCKED_EXECUTABLES);
    /** 命令行黑名单模式。 */
    public static final List<String> processGuardBlockedCommandPatterns =
            new ArrayList<>(DEFAULT_BLOCKED_COMMAND_PATTERNS);
    /** 命令行白名单模式。 */
    public static final List<String> processGuardAllowedCommandPatterns = new ArrayList<>();
    /** 是否启用看门狗。 */
    public static boolean processGuardWatchdog = true;
    /** 看门狗扫描间隔毫秒（100–60000）。 */
    public static long processGuardWatchdogIntervalMs = 1000L;

    /**
     * Only static state and methods exist, so instances are never created.
     */
    private NoInternetConfig() {
    }

    /** 读取配置；首次启动时生成默认文件，读取失败则回退到默认值（不影响拦截功能）。 */
    public static void load() {
        // One try covers locating, parsing and applying, so any failure ends in the single warning
        // below instead of propagating into mod construction.
        try {
            Path file = FMLPaths.CONFIGDIR.get().resolve("nointernet.json");

            // On first run the file records the current field values, which are the built-in
            // defaults unless something changed them earlier, and no parsing takes place.
            if (Files.notExists(file)) {
                writeDefault(file);
                LOGGER.info("[NoInternet] 已生成默认配置文件：{}", file);
                return;
            }

            JsonObject root;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(reader);
                // A JSON null document or an array root is rejected here and reaches load's catch,
                // so every field keeps its default.
                if (parsed == null || !parsed.isJsonObject()) {
                    throw new IllegalStateException("配置根节点必须是 JSON 对象");
                }
                root = parsed.getAsJsonObject();
            }

            // A missing key or an explicit JSON null keeps the current value.
            if (root.has("enabled") && !root.get("enabled").isJsonNull()) {
                enabled = root.get("enabled").getAsBoolean();
            }
            if (root.has("blockPort") && !root.get("blockPort").isJsonNull()) {
                // Out-of-range values such as 0 or 70000 are logged and ignored. A non-numeric
                // value throws, lands in load's catch, and skips every later key.
                int port = root.get("blockPort").getAsInt();
                if (port >= 1 && port <= 65535) {
                    blockPort = port;
                } else {
                    LOGGER.warn("[NoInternet] blockPort={} 超出范围，沿用默认值 {}", port, blockPort);
                }
            }
            // A whitelist value that is not an array is ignored and the current rules remain.
            if (root.has("whitelist") && root.get("whitelist").isJsonArray()) {
                List<String> parsedRules = new ArrayList<>();
                JsonArray array = root.getAsJsonArray("whitelist");
                for (JsonElement element : array) {
                    // Nested objects, arrays and JSON nulls are skipped; only primitives are read
                    // as rules, trimmed.
                    if (element != null && element.isJsonPrimitive()) {
                        String rule = element.getAsString().trim();
                        if (!rule.isEmpty()) {
                            parsedRules.add(rule);
                        }
                    }
                }
                // The list is cleared and refilled, not appended to. Example: ["", "  "] trims to
                // nothing, so the three default rules are restored.
                whitelist.clear();
                // 白名单为空时回退默认
                whitelist.addAll(parsedRules.isEmpty() ? DEFAULT_WHITELIST : parsedRules);
            }

            // Runs only after the network keys succeed; an exception above means no process-guard
            // key is read.
            readProcessGuard(root);

            LOGGER.info("[NoInternet] 配置已加载：enabled={}，blockPort={}，白名单={}，"
                            + "进程拦截={}（模式={}，看门狗={}）",
                    enabled, blockPort, whitelist, processGuard, processGuardMode, processGuardWatchdog);
        } catch (Exception e) {
            LOGGER.warn("[NoInternet] 读取配置失败，回退到默认值：{}", e.toString());
        }
    }

    /** 读取进程创建拦截相关字段（缺省字段保持代码默认值）。 */
    private static void readProcessGuard(JsonObject root) {
        if (root.has("processGuard") && !root.get("processGuard").isJsonNull()) {
            processGuard = root.get("processGuard").getAsBoolean();
        }
        if (root.has("processGuardMode") && !root.get("processGuardMode").isJsonNull()) {
            // Normalised before comparison, so " ALL " is accepted as "all". An unknown non-empty
            // mode is logged, and an empty one silently keeps the current mode.
            String raw = root.get("processGuardMode").getAsString().trim().toLowerCase(Locale.ROOT);
            if (MODE_ALL.equals(raw) || MODE_SHELL.equals(raw)) {
                processGuardMode = raw;
            } else if (!raw.isEmpty()) {
                LOGGER.warn("[NoInternet] 未知的 processGuardMode={}，沿用 {}", raw, processGuardMode);
            }
        }
        if (root.has("processGuardBlockedExecutables") && root.get("processGuardBlockedExecutables").isJsonArray()) {
            List<String> parsed = new ArrayList<>();
            JsonArray array = root.getAsJsonArray("processGuardBlockedExecutables");
            for (JsonElement element : array) {
                if (element != null && element.isJsonPrimitive()) {
                    String name = element.getAsString().trim();
                    if (!name.isEmpty()) {
                        parsed.add(name);
                    }
                }
            }
            // An empty or all-blank array keeps the previous executables, unlike readStringList,
            // which clears its target.
            if (!parsed.isEmpty()) {
                processGuardBlockedExecutables.clear();
                processGuardBlockedExecutables.addAll(parsed);
            }
        }
        if (root.has("processGuardWatchdog") && !root.get("processGuardWatchdog").isJsonNull()) {
            processGuardWatchdog = root.get("processGuardWatchdog").getAsBoolean();
        }
        // 命令行黑/白名单字段缺失时保留现值；黑名单为空时回退 ADS 默认
        readStringList(root, "processGuardBlockedCommandPatterns", processGuardBlockedCommandPatterns);
        // An empty allowed-pattern array clears the list, and it is allowed to stay empty.
        readStringList(root, "processGuardAllowedCommandPatterns", processGuardAllowedCommandPatterns);
        // An empty blocked-pattern array would clear the list in readStringList; this restores the
        // default pattern so the list is never left empty.
        if (processGuardBlockedCommandPatterns.isEmpty()) {
            processGuardBlockedCommandPatterns.addAll(DEFAULT_BLOCKED_COMMAND_PATTERNS);
        }
        if (root.has("processGuardWatchdogIntervalMs") && !root.get("processGuardWatchdogIntervalMs").isJsonNull()) {
            long interval = root.get("processGuardWatchdogIntervalMs").getAsLong();
            // Accepts 100 to 60000 inclusive. Example: 50 is logged and the previous value, 1000
            // by default, is kept.
            if (interval >= 100L && interval <= 60000L) {
                processGuardWatchdogIntervalMs = interval;
            } else {
                LOGGER.warn("[NoInternet] processGuardWatchdogIntervalMs={} 超出范围，沿用默认值 {}",
                        interval, processGuardWatchdogIntervalMs);
            }
        }
    }

    /** 读取字符串数组；字段缺失时保持 target 原值（由调用方决定是否回退默认）。 */
    private static void readStringList(JsonObject root, String key, List<String> target) {
        // A missing or non-array key leaves target untouched.
        if (!root.has(key) || !root.get(key).isJsonArray()) {
            return;
        }
        List<String> parsed = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray(key)) {
            if (element != null && element.isJsonPrimitive()) {
                String value = element.getAsString().trim();
                if (!value.isEmpty()) {
                    parsed.add(value);
                }
            }
        }
        // A present array always replaces target, even when every element was blank, so callers
        // must add their own fallback for an empty result.
        target.clear();
        target.addAll(parsed);
    }

    /**
     * Catches its own exceptions, so a write failure is only logged and load still returns
     * normally with defaults in effect.
     */
    private static void writeDefault(Path file) {
        try {
            Path parent = file.getParent();
            // getParent is null for a path with a single name element, in which case no directory
            // is created.
            if (parent != null) {
                Files.createDirectories(parent);
            }
            JsonObject root = new JsonObject();
            root.addProperty("enabled", enabled);
            root.addProperty("blockPort", blockPort);
            JsonArray array = new JsonArray();
            for (String rule : whitelist) {
                array.add(rule);
            }
            root.add("whitelist", array);

            // Writes the same keys that readProcessGuard reads, so the generated file round-trips
            // through load.
            root.addProperty("processGuard", processGuard);
            root.addProperty("processGuardMode", processGuardMode);
            JsonArray blocked = new JsonArray();
            for (String name : processGuardBlockedExecutables) {
                blocked.add(name);
            }
            root.add("processGuardBlockedExecutables", blocked);
            JsonArray blockedCommands = new JsonArray();
            for (String rule : processGuardBlockedCommandPatterns) {
                blockedCommands.add(rule);
            }
            root.add("processGuardBlockedCommandPatterns", blockedCommands);
            JsonArray allowedCommands = new JsonArray();
            for (String rule : processGuardAllowedCommandPatterns) {
                allowedCommands.add(rule);
            }
            root.add("processGuardAllowedCommandPatterns", allowedCommands);
            root.addProperty("processGuardWatchdog", processGuardWatchdog);
            root.addProperty("processGuardWatchdogIntervalMs", processGuardWatchdogIntervalMs);

            // With default options the file is created or truncated, and written as UTF-8 to match
            // the reader.
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (Exception e) {
            LOGGER.warn("[NoInternet] 写入默认配置失败（不影响拦截功能）：{}", e.toString());
        }
    }
}

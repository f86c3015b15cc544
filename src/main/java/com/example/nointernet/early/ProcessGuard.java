/*
 * Installs a guard against child-process creation, at most once per JVM. install normalizes the
 * executable list and command-line rules, then extractAgentJar copies the bundled agent jar to a
 * temp file. attachAgent then launches a separate java helper that attaches the agent to this
 * process by PID, passing the rules as one delimited argument. Independently, install can start
 * ProcessWatchdog as a fallback, and the two outcomes together pick the final status. The lock and
 * status live in system properties so any reader in the JVM sees them, with a volatile field as a
 * local fallback.
 */
package com.example.nointernet.early;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * 进程创建守卫的安装器：把打进模块 jar 的内置 Java Agent 解出，通过独立的辅助进程附加到当前 JVM，
 * 附加失败时可降级为看门狗强杀。
 *
 * <p>唯一入口 {@link #install}：按参数解析匹配规则，必要时附加到当前 JVM 并尝试启动看门狗。
 */
public final class ProcessGuard {
    private static final String TAG = "[NoInternet/Guard]";

    /** JVM 级安装标记：避免重复装入。 */
    public static final String LOCK_PROPERTY = "nointernet.processGuard.installed";
    /** JVM 级状态属性：写入最终状态，供其它读取者获取。 */
    public static final String STATUS_PROPERTY = "nointernet.processGuard.status";

    /**
     * These four strings are the only values install stores as status; the local field starts at
     * disabled.
     */
    public static final String STATUS_INJECTED = "injected";
    public static final String STATUS_WATCHDOG = "watchdog-only";
    public static final String STATUS_DISABLED = "disabled";
    public static final String STATUS_FAILED = "failed";

    /**
     * extractAgentJar requires this nested jar's manifest to name an Agent-Class and the jar to
     * contain both the agent class and the helper main class, because the helper is launched with
     * this same jar as its classpath.
     */
    private static final String AGENT_JAR_RESOURCE = "/META-INF/nointernet-guard/guard-agent.jar";
    private static final String AGENT_CLASS_ENTRY = "com/example/nointernet/guard/ProcessGuardAgent.class";
    private static final String HELPER_MAIN = "com.example.nointernet.guard.AgentAttacher";
    /**
     * "|" splits the five fields of the single agent argument, ";" joins the rules inside each of
     * the two command-rule fields, and executable names are joined with ",".
     */
    private static final String AGENT_ARG_SEPARATOR = "|";
    private static final String COMMAND_RULE_SEPARATOR = ";";
    /**
     * Used first as the wait for the helper to exit and again as the join limit for its output
     * reader, so attaching can delay install by up to twice this.
     */
    private static final long ATTACH_TIMEOUT_MS = 20000L;
    /**
     * Shared by createTempFile and the stale-file glob in cleanupStaleTempJars, so both depend on
     * the same prefix.
     */
    private static final String TEMP_JAR_PREFIX = "nointernet-guard-";

    /**
     * Local copy of the status; status() prefers the system property because that is visible
     * across the whole JVM.
     */
    private static volatile String status = STATUS_DISABLED;

    private ProcessGuard() {
    }

    /** 是否已装入进程创建守卫（JVM 级）。 */
    public static boolean isInstalled() {
        try {
            // Property access can throw under a security manager; that case counts as not
            // installed.
            return "true".equals(System.getProperty(LOCK_PROPERTY));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 当前守卫状态：disabled / injected / watchdog-only / failed。 */
    public static String status() {
        try {
            String global = System.getProperty(STATUS_PROPERTY);
            if (global != null && !global.isEmpty()) {
                return global;
            }
        } catch (Throwable ignored) {
            // fall back to the local status cached by this class only
        }
        return status;
    }

    /**
     * 安装进程创建拦截器（幂等）。
     *
     * @return 最终状态（也已写入 {@link #status()}）
     */
    public static synchronized String install(
            boolean enabled,
            String mode,
            List<String> blocked,
            List<String> blockedCommandPatterns,
            List<String> allowedCommandPatterns,
            boolean watchdogEnabled,
            long intervalMs) {
        // Idempotence rests on the system property, not the field, so a second call returns
        // whatever the first stored, even when its arguments differ.
        if (isInstalled()) {
            // 已装入——不重复附加，直接返回之前的结果
            return status();
        }

        try {
            // The lock is set before the enabled check, so once a call has returned disabled,
            // later calls with enabled=true also return disabled.
            System.setProperty(LOCK_PROPERTY, "true");
        } catch (Throwable ignored) {
            // 加锁属性设置失败，后续的幂等保护会失效
        }

        if (!enabled) {
            setStatus(STATUS_DISABLED);
            System.out.println(TAG + " 配置中 processGuard=false，不拦截进程创建");
            return STATUS_DISABLED;
        }

        // Comparison is case-insensitive; any other value, including null, runs the
        // executable-list mode.
        boolean blockAll = EarlyConfig.MODE_ALL.equalsIgnoreCase(mode);
        // Never empty, since blank input falls back to the default executables; this same list is
        // what the watchdog receives.
        List<String> effective = normalize(blocked);
        List<String> effectiveBlockRules = clean(blockedCommandPatterns);
        List<String> effectiveAllowRules = clean(allowedCommandPatterns);

        if (blockAll) {
            System.out.println(TAG + " 拦截模式=all：任何进程创建都会被拦截");
        } else {
            System.out.println(TAG + " 拦截模式=shell：拦截 " + effective);
        }
        if (!effectiveBlockRules.isEmpty()) {
            System.out.println(TAG + " 禁用命令行规则：" + effectiveBlockRules);
        }
        if (!effectiveAllowRules.isEmpty()) {
            System.out.println(TAG + " 例外命令行规则（优先放行）：" + effectiveAllowRules);
        }

        // A thrown failure or a false return from attaching both leave injected false, so the
        // watchdog branch can still decide the status.
        boolean injected = false;
        Path agentJar = null;
        try {
            agentJar = extractAgentJar();
            injected = attachAgent(agentJar, blockAll, effective, effectiveBlockRules, effectiveAllowRules);
        } catch (Throwable t) {
            System.out.println(TAG + " 硬拦截安装失败：" + t);
        } finally {
            if (agentJar != null) {
                try {
                    // Deletion is only scheduled for JVM exit, whether or not attaching succeeded;
                    // copies left behind when the JVM does not exit normally are removed by
                    // cleanupStaleTempJars after a day.
                    agentJar.toFile().deleteOnExit();
                } catch (Throwable ignored) {
                    // 临时 jar 的退出清理只是尽力而为
                }
            }
        }

        boolean watchdog = false;
        if (watchdogEnabled) {
            try {
                // Runs whenever enabled, even after a successful injection, as a second layer.
                ProcessWatchdog.start(effective, intervalMs);
                watchdog = true;
            } catch (Throwable t) {
                System.out.println(TAG + " 启动兜底看门狗失败：" + t);
            }
        }

        String result;
        // Precedence is injected, then watchdog-only, then failed; for example, a failed attach
        // with a running watchdog yields watchdog-only.
        if (injected) {
            result = STATUS_INJECTED;
            System.out.println(TAG + " 进程创建硬拦截已生效" + (watchdog ? "（兜底看门狗同步运行）" : ""));
        } else if (watchdog) {
            result = STATUS_WATCHDOG;
            System.out.println(TAG + " 硬拦截不可用，已降级为看门狗强杀：cmd/powershell 会在启动后被立即结束（存在毫秒级延迟）");
        } else {
            result = STATUS_FAILED;
            System.out.println(TAG + " 警告：硬拦截与看门狗均不可用，进程创建未被拦截");
        }

        setStatus(result);
        return result;
    }

    private static void setStatus(String value) {
        // The field is written first, so status() still has a value even if setting the property
        // throws.
        status = value;
        try {
            System.setProperty(STATUS_PROPERTY, value);
        } catch (Throwable ignored) {
            // 无全局可见性时仅保留本地状态
        }
    }

    /**
     * Trims, lowercases and removes duplicates in first-seen order; for example [" CMD", "cmd",
     * null, ""] becomes ["cmd"], and a null list or one that ends up empty is replaced by the
     * defaults.
     */
    private static List<String> normalize(List<String> blocked) {
        Set<String> unique = new LinkedHashSet<>();
        if (blocked != null) {
            for (String raw : blocked) {
                if (raw == null) {
                    continue;
                }
                String name = raw.trim().toLowerCase(Locale.ROOT);
                if (!name.isEmpty()) {
                    unique.add(name);
                }
            }
        }
        if (unique.isEmpty()) {
            unique.addAll(EarlyConfig.DEFAULT_BLOCKED_EXECUTABLES);
        }
        return new ArrayList<>(unique);
    }

    /**
     * Like normalize, but keeps case and has no fallback, so null or blank-only input yields an
     * empty list, meaning no command-line rules.
     */
    private static List<String> clean(List<String> rules) {
        Set<String> unique = new LinkedHashSet<>();
        if (rules != null) {
            for (String raw : rules) {
                if (raw == null) {
                    continue;
                }
                String rule = raw.trim();
                if (!rule.isEmpty()) {
                    unique.add(rule);
                }
            }
        }
        return new ArrayList<>(unique);
    }

    /**
     * 把内置 agent jar 写到临时文件并验证其结构，缺失或损坏时抛错。
     */
    private static Path extractAgentJar() throws IOException {
        // Runs before this call's temp file exists, so the new copy is never a cleanup candidate.
        cleanupStaleTempJars();
        Path jar = Files.createTempFile(TEMP_JAR_PREFIX, ".jar");
        try (InputStream in = ProcessGuard.class.getResourceAsStream(AGENT_JAR_RESOURCE)) {
            if (in == null) {
                throw new IOException("模组 jar 中缺少内置 agent：" + AGENT_JAR_RESOURCE);
            }
            try (OutputStream out = Files.newOutputStream(jar)) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            // Removes the partly written temp file when the resource is missing or the copy fails,
            // then rethrows to install.
            Files.deleteIfExists(jar);
            throw e;
        }
        try {
            try (JarFile jarFile = new JarFile(jar.toFile())) {
                Manifest manifest = jarFile.getManifest();
                // A jar without a manifest is treated like one lacking the Agent-Class attribute.
                String agentClass = manifest == null
                        ? null
                        : manifest.getMainAttributes().getValue("Agent-Class");
                if (agentClass == null || agentClass.isEmpty()) {
                    throw new IOException("内置 agent jar 缺少 Agent-Class 清单属性");
                }
                if (jarFile.getEntry(AGENT_CLASS_ENTRY) == null) {
                    throw new IOException("内置 agent jar 缺少 " + AGENT_CLASS_ENTRY);
                }
                if (jarFile.getEntry(HELPER_MAIN.replace('.', '/') + ".class") == null) {
                    throw new IOException("内置 agent jar 缺少附加辅助进程入口");
                }
            }
            return jar;
        } catch (IOException e) {
            // A copy that fails validation is deleted too, so a rejected jar does not outlive the
            // call.
            Files.deleteIfExists(jar);
            throw e;
        }
    }

    /**
     * 由独立的辅助进程把 agent 附加到当前 JVM；辅助进程以退出码 0 表示成功。
     */
    private static boolean attachAgent(
            Path agentJar,
            boolean blockAll,
            List<String> blocked,
            List<String> blockedCommands,
            List<String> allowedCommands) {
        String javaExe = javaExecutable();
        if (javaExe == null) {
            System.out.println(TAG + " 找不到 java 可执行文件，无法安装硬拦截");
            return false;
        }

        // Example: with blocked [cmd, powershell], no block rules and allow rules [git], this is
        // the jar path, the mode constant, "cmd,powershell", an empty field and "git", joined by
        // "|"; an empty rule list still leaves its field, so there are always five.
        String agentArgs = agentJar + AGENT_ARG_SEPARATOR
                + (blockAll ? EarlyConfig.MODE_ALL : EarlyConfig.MODE_SHELL) + AGENT_ARG_SEPARATOR
                + String.join(",", blocked) + AGENT_ARG_SEPARATOR
                + String.join(COMMAND_RULE_SEPARATOR, blockedCommands) + AGENT_ARG_SEPARATOR
                + String.join(COMMAND_RULE_SEPARATOR, allowedCommands);

        // After its main class the helper gets three positional arguments: this JVM's PID, the jar
        // to load and the agent arguments; -XX:TieredStopAtLevel=1 limits the helper's JIT to the
        // C1 tier.
        ProcessBuilder builder = new ProcessBuilder(
                javaExe,
                "-XX:TieredStopAtLevel=1",
                "-cp",
                agentJar.toString(),
                HELPER_MAIN,
                Long.toString(ProcessHandle.current().pid()),
                agentJar.toString(),
                agentArgs);
        // Stderr is merged into stdout so one reader sees all helper output.
        builder.redirectErrorStream(true);

        Process helper = null;
        try {
            helper = builder.start();
            Process started = helper;
            StringBuilder output = new StringBuilder();
            // Reading continues past the 4096-character cap so the helper never stalls writing to
            // a full pipe; only lines up to the one that crosses the cap are kept.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        // 只保留有限长度的诊断输出
                        synchronized (output) {
                            if (output.length() < 4096) {
                                output.append(line).append('\n');
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    // 辅助进程结束后管道关闭，属正常退出
                }
            }, "NoInternet-AttachHelperReader");
            reader.setDaemon(true);
            reader.start();

            // On timeout the helper is killed and attaching counts as failed, whatever it had
            // already done.
            boolean finished = helper.waitFor(ATTACH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!finished) {
                helper.destroyForcibly();
                System.out.println(TAG + " 附加辅助进程超时（" + ATTACH_TIMEOUT_MS + "ms）");
                return false;
            }

            int exit = helper.exitValue();
            // Lets the reader consume output still buffered after exit; the text is then read
            // under the same lock the reader writes under.
            reader.join(ATTACH_TIMEOUT_MS);
            String log;
            synchronized (output) {
                log = output.toString().trim();
            }
            if (!log.isEmpty()) {
                System.out.println(TAG + " 附加辅助进程输出：" + log);
            }
            // Success is judged only by exit code 0; any output is printed either way.
            if (exit == 0) {
                return true;
            }
            System.out.println(TAG + " 附加辅助进程退出码 " + exit + "，硬拦截未生效");
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and kills the helper so it does not
            // outlive an interrupted attach.
            Thread.currentThread().interrupt();
            if (helper != null) {
                helper.destroyForcibly();
            }
            return false;
        } catch (Throwable t) {
            if (helper != null) {
                helper.destroyForcibly();
            }
            System.out.println(TAG + " 启动附加辅助进程失败：" + t);
            return false;
        }
    }

    /** 定位与当前运行时匹配的 java 可执行文件；优先使用 java.home，找不到时退回 "java"，java.home 未设置时返回 null。 */
    private static String javaExecutable() {
        try {
            String home = System.getProperty("java.home");
            if (home == null || home.isEmpty()) {
                return null;
            }
            // Uses java.exe when os.name contains "win"; if the binary under java.home is missing,
            // the bare "java" command is returned for the OS to resolve from PATH.
            boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
            Path exe = Paths.get(home, "bin", windows ? "java.exe" : "java");
            if (!Files.isRegularFile(exe)) {
                return "java";
            }
            return exe.toString();
        } catch (Throwable ignored) {
            return "java";
        }
    }

    /** 清理临时目录中超过一天的遗留 agent jar 文件。 */
    private static void cleanupStaleTempJars() {
        try {
            // Falls back to the working directory if java.io.tmpdir is unset.
            Path tmp = Paths.get(System.getProperty("java.io.tmpdir", "."));
            if (!Files.isDirectory(tmp)) {
                return;
            }
            // Only prefix-matching jars last modified more than one day ago are deleted, so a
            // recent copy made by another running JVM is kept.
            FileTime threshold = FileTime.from(Instant.now().minus(1, ChronoUnit.DAYS));
            try (DirectoryStream<Path> stream =
                         Files.newDirectoryStream(tmp, TEMP_JAR_PREFIX + "*.jar")) {
                for (Path path : stream) {
                    try {
                        if (Files.getLastModifiedTime(path).compareTo(threshold) < 0) {
                            Files.deleteIfExists(path);
                        }
                    } catch (Throwable ignored) {
                        // 清理尽力而为；被占用或不可删除的文件留待之后处理
                    }
                }
            }
        } catch (Throwable ignored) {
            // 清理只是尽力而为
        }
    }
}

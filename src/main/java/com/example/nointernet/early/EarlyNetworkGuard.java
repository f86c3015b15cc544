/*
 * On the client only, installs a BlockingProxySelector as the JVM's default ProxySelector, once
 * per JVM. It uses the port and whitelist from EarlyConfig and passes the selector the previous
 * default. The installed selector is kept in a volatile static that isActive() and current()
 * expose. A daemon thread calls its restore() after ten minutes if it is still the default by
 * then. configPath and isClient are package-visible and also used by the transformation service.
 */
package com.example.nointernet.early;

import cpw.mods.modlauncher.api.IEnvironment;

import java.net.ProxySelector;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * 极早期阶段的总开关：在加载任何 mod 之前安装网络拦截。
 */
public final class EarlyNetworkGuard {

    private static final String TAG = "[NoInternet/Early]";
    private static final String CONFIG_FILE_NAME = "nointernet.json";
    /** 极早期阶段的安全网兜底时长：超过该时间仍未恢复，自动恢复以免永久断网。 */
    private static final long AUTO_RESTORE_MILLIS = 10L * 60L * 1000L;

    /**
     * Volatile because the watchdog thread reads and clears it outside the synchronized install().
     */
    private static volatile BlockingProxySelector installed;

    private EarlyNetworkGuard() {
    }

    /** 极早期安装拦截器；返回 true 表示已安装。 */
    public static synchronized boolean install(IEnvironment environment) {
        // A repeat call returns true without re-reading the config or starting another watchdog.
        if (installed != null) {
            return true;
        }
        // 服务端不进入客户端统一拦截逻辑
        if (!isClient(environment)) {
            System.out.println(TAG + " 当前为服务端环境，跳过网络拦截安装");
            return false;
        }
        EarlyConfig config = EarlyConfig.read(configPath(environment));
        if (!config.enabled()) {
            System.out.println(TAG + " 配置中 enabled=false，跳过最早阶段的网络拦截");
            return false;
        }
        ProxySelector original;
        // If the current default cannot be read, null is passed on as the previous selector.
        try {
            original = ProxySelector.getDefault();
        } catch (Throwable t) {
            original = null;
        }
        BlockingProxySelector selector = new BlockingProxySelector(original, config.blockPort(), config.whitelist());
        ProxySelector.setDefault(selector);
        installed = selector;
        System.out.println(TAG + " 已在模组加载之前安装网络拦截器：非白名单请求 -> 127.0.0.1:"
                + config.blockPort() + "，白名单=" + config.whitelist());
        startWatchdog();
        return true;
    }

    /**
     * 启动一个安全网线程：若极早期安装的拦截器在 {@link #AUTO_RESTORE_MILLIS} 后仍是系统默认
     * ProxySelector，则自动恢复，避免永久断网。
     */
    private static void startWatchdog() {
        Thread watchdog = new Thread(() -> {
            try {
                // Sleeps 10 × 60 × 1000 = 600000 ms before checking.
                Thread.sleep(AUTO_RESTORE_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            BlockingProxySelector active = installed;
            if (active == null) {
                return;
            }
            // Identity check: if other code has replaced or restored the default in the meantime,
            // the watchdog leaves it alone.
            if (ProxySelector.getDefault() != active) {
                // 已被替换或恢复，看门狗无需做事
                return;
            }
            // 仍为本拦截器 -> 自动恢复
            active.restore();
            installed = null;
            System.out.println(TAG + " 安全网触发：加载已超过 10 分钟仍未收到恢复指令，已自动恢复网络访问");
        }, "NoInternet-EarlyWatchdog");
        // A daemon thread, so the sleeping watchdog does not keep the JVM running at exit.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /** 是否已安装。 */
    public static boolean isActive() {
        return installed != null;
    }

    /** 取出当前安装的拦截器；未安装时返回 null。 */
    public static BlockingProxySelector current() {
        return installed;
    }

    /** 计算默认配置文件路径。 */
    static Path configPath(IEnvironment environment) {
        try {
            Path gameDir = environment.getProperty(IEnvironment.Keys.GAMEDIR.get()).orElse(null);
            if (gameDir != null) {
                return gameDir.resolve("config").resolve(CONFIG_FILE_NAME);
            }
        } catch (Throwable ignored) {
        }
        // Used when the environment gives no game directory or the lookup throws: <user.dir, or
        // "." if unset>/config/nointernet.json.
        return Paths.get(System.getProperty("user.dir", ".")).resolve("config").resolve(CONFIG_FILE_NAME);
    }

    /**
     * 极早期阶段判断当前是否为客户端环境。判断失败时按客户端处理。
     */
    static boolean isClient(IEnvironment environment) {
        try {
            // "client" is tested before "server", so a target containing both counts as client,
            // and one containing only "server" gives false.
            String target = environment.getProperty(IEnvironment.Keys.LAUNCHTARGET.get()).orElse("");
            if (!target.isEmpty()) {
                String normalized = target.toLowerCase(Locale.ROOT);
                if (normalized.contains("client")) {
                    return true;
                }
                if (normalized.contains("server")) {
                    return false;
                }
            }
        } catch (Throwable ignored) {
        }
        // Same test on the sun.java.command property; if neither word appears there either, the
        // environment is treated as client.
        String command = System.getProperty("sun.java.command", "").toLowerCase(Locale.ROOT);
        if (command.contains("client")) {
            return true;
        }
        if (command.contains("server")) {
            return false;
        }
        return true;
    }
}

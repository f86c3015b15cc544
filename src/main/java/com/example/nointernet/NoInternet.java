package com.example.nointernet;

import com.example.nointernet.early.ProcessGuard;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * No Internet -- 客户端模组：游戏加载阶段拦截非白名单网络访问，加载完成后恢复。
 *
 * <p><b>拦截机制（两层）：</b></p>
 * <ul>
 *   <li><b>第一层（首选）—— 最早加载阶段</b>：由 ModLauncher 启动早期安装的
 *       {@code com.example.nointernet.early.BlockingProxySelector}。</li>
 *   <li><b>第二层（兜底）—— 模组构造阶段</b>：若最早阶段未安装拦截器，
 *       本类构造时立即安装拦截器作为兜底。</li>
 * </ul>
 * <p>两层拦截器都在 {@link FMLLoadCompleteEvent} 触发或主界面初始化后自动解除。</p>
 *
 * <p><b>拦截原理</b>：替换 JVM 默认 {@link ProxySelector}。对非白名单主机返回指向内环回
 * {@code 127.0.0.1:blockPort} 的 HTTP 代理，连接该端口被拒绝，从而阻断请求的发出；
 * 白名单主机仍交给原始 selector 处理。</p>
 */
@Mod(value = NoInternet.MODID, dist = Dist.CLIENT)
public final class NoInternet {

    public static final String MODID = "nointernet";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Compared against the runtime class name instead of being referenced as a type, so detection
     * needs no compile-time link to the early-stage class; earlyInterceptor depends on this exact
     * string.
     */
    private static final String EARLY_SELECTOR_CLASS =
            "com.example.nointernet.early.BlockingProxySelector";

    /** 默认 ProxySelector，安装前的值。 */
    private static ProxySelector originalSelector;
    /** 兜底拦截器当前是否已安装（本模组构造阶段安装）。 */
    private static volatile boolean intercepting;

    /**
     * Config must load before the branch below reads enabled and blockPort. Both listeners are
     * registered whichever branch ran, so a later stop can also release an early selector.
     */
    public NoInternet(IEventBus modBus) {
        NoInternetConfig.load();

        if (isEarlyInterceptorActive()) {
            // 最早加载阶段（ModLauncher 引导）已安装拦截器，模组本体不再重复安装
            LOGGER.info("[NoInternet] 已检测到最早加载阶段（ModLauncher）安装的网络拦截器，模组本体不重复安装");
        } else if (NoInternetConfig.enabled) {
            // 兜底：在模组构造阶段安装拦截器
            LOGGER.warn("[NoInternet] 未检测到最早加载阶段的拦截器，回退为模组构造阶段安装（优先级较低）");
            startIntercepting();
        } else {
            LOGGER.info("[NoInternet] 配置中 enabled=false，本次启动不拦截网络访问");
        }

        // 进程创建拦截兜底：与网络拦截是否启用无关，由 processGuard 配置控制
        installProcessGuard();

        // 加载完成后解除拦截
        modBus.addListener(this::onLoadComplete);
        // 主界面初始化后同样解除拦截
        NeoForge.EVENT_BUS.addListener(this::onScreenInit);
    }

    /**
     * 确保进程创建拦截就绪：若最早加载阶段未安装且配置启用，
     * 则在模组构造阶段补安装一次。
     */
    private static void installProcessGuard() {
        // An early installation wins: the constructor-stage install is skipped entirely and only
        // the status is logged.
        if (ProcessGuard.isInstalled()) {
            LOGGER.info("[NoInternet] 进程拦截状态：{}（由最早加载阶段安装）",
                    ProcessGuard.status());
            return;
        }
        if (!NoInternetConfig.processGuard) {
            LOGGER.info("[NoInternet] 配置中 processGuard=false，本次启动不拦截进程创建");
            return;
        }
        LOGGER.warn("[NoInternet] 未检测到最早加载阶段的进程拦截，回退为模组构造阶段安装（优先级较低）");
        // The first argument is true because processGuard was just confirmed enabled; the
        // remaining arguments come straight from the loaded config.
        String status = ProcessGuard.install(true,
                NoInternetConfig.processGuardMode,
                NoInternetConfig.processGuardBlockedExecutables,
                NoInternetConfig.processGuardBlockedCommandPatterns,
                NoInternetConfig.processGuardAllowedCommandPatterns,
                NoInternetConfig.processGuardWatchdog,
                NoInternetConfig.processGuardWatchdogIntervalMs);
        LOGGER.info("[NoInternet] 进程拦截状态：{}", status);
    }

    private void onLoadComplete(FMLLoadCompleteEvent event) {
        stopIntercepting("FMLLoadCompleteEvent");
    }

    private void onScreenInit(ScreenEvent.Init.Post event) {
        // Screen init fires for every screen, and only the title screen releases interception.
        // Later visits are harmless because stopIntercepting does nothing once neither interceptor
        // is active.
        if (event.getScreen() instanceof TitleScreen) {
            stopIntercepting("TitleScreen");
        }
    }

    private static synchronized void startIntercepting() {
        // Prevents double installation: a second install would save the blocking selector itself
        // as originalSelector, and restoring it would keep blocking.
        if (intercepting) return;
        try {
            // If reading the current default fails, originalSelector stays null. Whitelisted URIs
            // then get NO_PROXY, and a later restore passes null to setDefault.
            originalSelector = ProxySelector.getDefault();
        } catch (Throwable t) {
            originalSelector = null;
        }
        ProxySelector.setDefault(new BlockingProxySelector(originalSelector, NoInternetConfig.blockPort));
        // Set only after setDefault returns, so if installation throws, stopIntercepting will not
        // try to restore.
        intercepting = true;
        LOGGER.info("[NoInternet] 加载阶段网络拦截已启用：非白名单请求将指向 127.0.0.1:{}，白名单={}",
                NoInternetConfig.blockPort, NoInternetConfig.whitelist);
    }

    /**
     * Called by both listeners and possibly more than once; the first call releases and later ones
     * find nothing to do. The fallback branch returns early, so the early selector is only
     * released when the fallback was never installed.
     */
    private static synchronized void stopIntercepting(String reason) {
        // 兜底拦截器存活：恢复原始 ProxySelector
        if (intercepting) {
            try {
                ProxySelector.setDefault(originalSelector);
            } catch (Throwable t) {
                LOGGER.warn("[NoInternet] 恢复原始 ProxySelector 失败：{}", t.toString());
            }
            intercepting = false;
            // Dropped so that a later startIntercepting captures a fresh default instead of
            // reusing a stale one.
            originalSelector = null;
            LOGGER.info("[NoInternet] 游戏加载完成（{}），已恢复客户端网络访问（来源=模组内部兜底拦截器）", reason);
            return;
        }
        // 最早阶段拦截器也属于"加载期拦截"，游戏加载完成后同样解除
        if (releaseEarlyInterceptor()) {
            LOGGER.info("[NoInternet] 游戏加载完成（{}），已恢复客户端网络访问（来源=最早加载阶段拦截器）", reason);
        }
    }

    /** 当前是否处于"加载期拦截"状态（兜底拦截器或最早阶段拦截器）。 */
    public static boolean isIntercepting() {
        // True while either the fallback flag is set or the early selector is still the JVM
        // default.
        return intercepting || isEarlyInterceptorActive();
    }

    /** 最早加载阶段（ModLauncher 引导）是否已安装拦截器。 */
    public static boolean isEarlyInterceptorActive() {
        return earlyInterceptor() != null;
    }

    /**
     * 解除最早加载阶段安装的拦截器（调用其 {@code restore()}）。
     *
     * @return true 表示确实存在并解除了最早阶段拦截器
     */
    private static boolean releaseEarlyInterceptor() {
        ProxySelector current = earlyInterceptor();
        if (current == null) return false;
        try {
            // restore() is looked up at runtime because the early class is not a compile-time type
            // here. A missing method or a thrown exception is logged and reported as false.
            Method restore = current.getClass().getMethod("restore");
            restore.invoke(current);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[NoInternet] 解除最早加载阶段的拦截器失败：{}", t.toString());
            return false;
        }
    }

    /**
     * 若 {@link ProxySelector#getDefault()} 当前正是最早加载阶段安装的拦截器，
     * 返回它；否则返回 null。通过类名比对识别，并以反射调用其方法。
     */
    private static ProxySelector earlyInterceptor() {
        try {
            ProxySelector current = ProxySelector.getDefault();
            // Exact name match: a subclass or a wrapper around the early selector is not
            // recognised.
            if (current != null && EARLY_SELECTOR_CLASS.equals(current.getClass().getName())) {
                return current;
            }
        } catch (Throwable ignored) {
            // 任何异常按"未安装"处理
        }
        return null;
    }

    /** URI 主机名是否命中白名单。 */
    private static boolean isWhitelisted(URI uri) {
        String host = uri.getHost();
        // URIs without a host, such as opaque URIs, never match and are therefore sent to the
        // block port.
        if (host == null || host.isEmpty()) return false;
        String normalized = host.toLowerCase(Locale.ROOT);
        for (String rule : NoInternetConfig.whitelist) {
            if (matches(normalized, rule)) return true;
        }
        return false;
    }

    /**
     * 单条白名单规则匹配。规则语义：
     * <ul>
     *   <li>{@code *.example.com}：匹配 {@code <任意前缀>.example.com}，也匹配裸域 {@code example.com} 自身</li>
     *   <li>{@code example.com}：仅精确匹配</li>
     *   <li>其他含 {@code *} 的规则：{@code *} 匹配任意字符序列（{@code *} 单独即匹配任意主机）</li>
     * </ul>
     */
    private static boolean matches(String host, String rawRule) {
        if (rawRule == null) return false;
        String rule = rawRule.trim().toLowerCase(Locale.ROOT);
        if (rule.isEmpty()) return false;
        // Example: rule "*.example.com" gives bare "example.com". Host "api.example.com" matches
        // through endsWith, "example.com" matches through equals, and "badexample.com" fails
        // because a dot must precede the bare domain.
        if (rule.startsWith("*.")) {
            String bare = rule.substring(2);
            return host.equals(bare) || host.endsWith("." + bare);
        }
        if (rule.indexOf('*') >= 0) {
            // 简单通配：把 '*' 替换为正则，'.' 转义为字面量
            String regex = rule.replace(".", "\\.").replace("*", ".*");
            // String.matches requires the whole host to match. Example: rule "cdn*.example.com"
            // becomes cdn.*\.example\.com, which matches "cdn1.example.com" but not
            // "cdn1.example.com.other".
            return host.matches(regex);
        }
        return host.equals(rule);
    }

    /**
     * 自定义 ProxySelector：白名单外统一指向内环回端口；白名单内走原始 selector（保持原本行为）。
     */
    private static final class BlockingProxySelector extends ProxySelector {
        private final ProxySelector delegate;
        private final int blockPort;

        private BlockingProxySelector(ProxySelector delegate, int blockPort) {
            this.delegate = delegate;
            this.blockPort = blockPort;
        }

        @Override
        public List<Proxy> select(URI uri) {
            // A null URI gets a direct connection instead of the block proxy.
            if (uri == null) return List.of(Proxy.NO_PROXY);
            if (isWhitelisted(uri)) {
                // Whitelisted hosts keep their original routing; with no delegate they connect
                // directly.
                return delegate == null ? List.of(Proxy.NO_PROXY) : delegate.select(uri);
            }
            // 非白名单：强制走内环回端口的 HTTP 代理，连接被拒绝
            return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", blockPort)));
        }

        /**
         * Failures are ignored, so no alternate route is offered after a refused connection.
         */
        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            // 不做处理
        }
    }
}

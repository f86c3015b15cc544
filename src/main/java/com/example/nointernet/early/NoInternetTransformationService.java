/*
 * Hooks into ModLauncher as a transformation service. Its initialize() installs the early network
 * interception and then the process guard, each reading the config file on its own. The two steps
 * are wrapped separately, so a failure in one is only logged and stops neither the other nor the
 * launch. It registers no class transformers.
 */
package com.example.nointernet.early;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.IncompatibleEnvironmentException;

import java.util.List;
import java.util.Set;

/**
 * 极早期阶段的 ModLauncher {@link ITransformationService}：在加载任何 mod 之前安装网络代理拦截，
 * 并按配置安装进程防护。
 *
 * <p>该服务被 ModLauncher 通过 SPI 自动发现，因此不需要手动入口；jar 必须包含
 * {@code META-INF/services/cpw.mods.modlauncher.api.ITransformationService} 才会被识别。</p>
 */
public final class NoInternetTransformationService implements ITransformationService {

    public static final String SERVICE_NAME = "nointernet_early";

    @Override
    public String name() {
        return SERVICE_NAME;
    }

    @Override
    public void initialize(IEnvironment environment) {
        try {
            // The boolean result is ignored, and the process guard step runs regardless, even when
            // the config has enabled=false.
            EarlyNetworkGuard.install(environment);
        } catch (Throwable t) {
            // 仅记录日志，让游戏继续启动
            System.err.println("[NoInternet/Early] 最早加载阶段安装网络拦截失败：" + t);
        }
        try {
            installProcessGuard(environment);
        } catch (Throwable t) {
            System.err.println("[NoInternet/Early] 最早加载阶段安装进程拦截失败：" + t);
        }
    }

    /**
     * 按配置安装进程拦截；服务端环境跳过。
     */
    private static void installProcessGuard(IEnvironment environment) {
        // Repeats the client check itself because the network step's result is not passed along.
        if (!EarlyNetworkGuard.isClient(environment)) {
            System.out.println("[NoInternet/Early] 当前为服务端环境，跳过进程拦截安装");
            return;
        }
        // Reads the file a second time, so the process guard gets its settings whether or not the
        // network interception was installed.
        EarlyConfig config = EarlyConfig.read(EarlyNetworkGuard.configPath(environment));
        ProcessGuard.install(config.processGuardEnabled(), config.processGuardMode(),
                config.processGuardBlockedExecutables(),
                config.processGuardBlockedCommandPatterns(),
                config.processGuardAllowedCommandPatterns(),
                config.processGuardWatchdog(),
                config.processGuardWatchdogIntervalMs());
    }

    @Override
    public void onLoad(IEnvironment environment, Set<String> otherServices) throws IncompatibleEnvironmentException {
        // 网络拦截与进程拦截已经在 initialize(...) 阶段装好，此阶段无需额外操作。
    }

    @Override
    public List<? extends ITransformer<?>> transformers() {
        // An empty list: the service only runs setup code and changes no classes.
        return List.of();
    }
}

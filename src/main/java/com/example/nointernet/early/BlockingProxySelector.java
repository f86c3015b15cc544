/*
 * select lower-cases the URI's host and tests it against each rule in isWhitelisted. A match is
 * passed to the replaced selector. A null URI, a URI with no host (such as an opaque one), or a
 * host that no rule fits gets the loopback block proxy. restore is synchronized and checks the
 * current default first, so repeated calls swap it back at most once. It also leaves alone any
 * selector installed after this one.
 */
package com.example.nointernet.early;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Locale;

/**
 * 极早期阶段安装的 ProxySelector：白名单外的主机统一指向内环回端口 {@code 127.0.0.1:blockPort}
 * （连接被拒绝），白名单内的主机交给原始 selector。
 *
 * <p>模组本体按类名识别本类，并以反射调用其公开的 {@link #restore()}。</p>
 */
public final class BlockingProxySelector extends ProxySelector {

    private final ProxySelector original;
    private final int blockPort;
    private final List<String> whitelist;

    public BlockingProxySelector(ProxySelector original, int blockPort, List<String> whitelist) {
        this.original = original;
        this.blockPort = blockPort;
        this.whitelist = whitelist;
    }

    @Override
    public List<Proxy> select(URI uri) {
        String host = uri == null ? null : uri.getHost();
        if (host != null && isWhitelisted(host.toLowerCase(Locale.ROOT))) {
            // 没有原始 selector 时直连
            return original == null ? List.of(Proxy.NO_PROXY) : original.select(uri);
        }
        // 非白名单：指向内环回端口的 HTTP 代理，连接被拒绝
        return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", blockPort)));
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        // 不做处理
    }

    /** 恢复原始 ProxySelector；仅当本拦截器仍是系统默认时才生效。 */
    public synchronized void restore() {
        if (ProxySelector.getDefault() == this) {
            ProxySelector.setDefault(original);
            System.out.println("[NoInternet/Early] 已恢复原始 ProxySelector");
        }
    }

    /**
     * 白名单规则：精确域名；{@code *.example.com} 匹配其子域及裸域自身；其他含 {@code *} 的规则中
     * {@code *} 匹配任意字符序列。均不区分大小写。
     */
    private boolean isWhitelisted(String host) {
        for (String raw : whitelist) {
            String rule = raw.trim().toLowerCase(Locale.ROOT);
            if (rule.startsWith("*.")) {
                String bare = rule.substring(2);
                // Example: the rule *.mojang.com gives bare mojang.com. session.mojang.com ends
                // with .mojang.com and matches; badmojang.com does not, because the leading dot is
                // required.
                if (host.equals(bare) || host.endsWith("." + bare)) {
                    return true;
                }
            } else if (rule.indexOf('*') >= 0) {
                // Dots are escaped and each * becomes .*, and String.matches needs the whole host
                // to fit. So cdn*.net becomes cdn.*\.net: cdn-7.net matches, while cdnxnet fails
                // on the escaped dot.
                if (host.matches(rule.replace(".", "\\.").replace("*", ".*"))) {
                    return true;
                }
            } else if (host.equals(rule)) {
                return true;
            }
        }
        return false;
    }
}

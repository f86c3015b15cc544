package com.example.nointernet.early;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class BlockingProxySelectorTest {

    private static final List<Proxy> BLOCKED =
            List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 54321)));
    private static final List<Proxy> ORIGINAL =
            List.of(new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("socks.local", 1080)));

    private static final ProxySelector ORIGINAL_SELECTOR = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            return ORIGINAL;
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        }
    };

    /**
     * Each rule kind is tried with a host that fits and one that just misses. Both
     * session.mojang.com and bare MOJANG.com fit *.Mojang.com, while badmojang.com does not.
     * exact.org fits but its www subdomain does not. cdn-7.net fits cdn*.net, while cdnxnet does
     * not.
     */
    @Test
    void whitelistRules() {
        BlockingProxySelector selector = new BlockingProxySelector(ORIGINAL_SELECTOR, 54321,
                List.of("*.Mojang.com", "exact.org", "cdn*.net"));

        assertEquals(ORIGINAL, select(selector, "http://session.mojang.com/"));
        assertEquals(ORIGINAL, select(selector, "https://MOJANG.com/"));
        assertEquals(BLOCKED, select(selector, "https://badmojang.com/"));
        assertEquals(ORIGINAL, select(selector, "http://exact.org/"));
        assertEquals(BLOCKED, select(selector, "http://www.exact.org/"));
        assertEquals(ORIGINAL, select(selector, "http://cdn-7.net/"));
        assertEquals(BLOCKED, select(selector, "http://cdnxnet/"));
        // socket:opaque is an opaque URI whose getHost is null, so it is blocked without the
        // whitelist being consulted.
        assertEquals(BLOCKED, select(selector, "socket:opaque"));
        // Without an original selector a whitelisted host connects directly.
        assertEquals(List.of(Proxy.NO_PROXY),
                new BlockingProxySelector(null, 54321, List.of("exact.org")).select(URI.create("http://exact.org/")));
    }

    /**
     * The first restore runs while the selector is the default, so the original comes back. After
     * another selector becomes the default, a second restore must leave it in place. That also
     * returns the global default to what it was before the test.
     */
    @Test
    void restorePutsTheOriginalBackOnlyWhileItIsTheDefault() {
        ProxySelector before = ProxySelector.getDefault();
        BlockingProxySelector selector = new BlockingProxySelector(ORIGINAL_SELECTOR, 54321, List.of());

        ProxySelector.setDefault(selector);
        selector.restore();
        assertSame(ORIGINAL_SELECTOR, ProxySelector.getDefault());

        ProxySelector.setDefault(before);
        selector.restore();
        assertSame(before, ProxySelector.getDefault());
    }

    private static List<Proxy> select(ProxySelector selector, String uri) {
        return selector.select(URI.create(uri));
    }
}

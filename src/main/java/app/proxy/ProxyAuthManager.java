package app.proxy;

/**
 * The HTTP proxy this device goes through, when one is set, with the credentials it asks for.
 * The app's own HTTP calls and web views use it; null means a direct connection.
 */
public class ProxyAuthManager {

    public static class ProxyConfig {
        public String proxy;
        public int port;
        public String name;
        public String pass;

        public ProxyConfig(String proxy, int port, String name, String pass) {
            this.proxy = proxy;
            this.port = port;
            this.name = name;
            this.pass = pass;
        }
    }

    private static final ProxyAuthManager INSTANCE = new ProxyAuthManager();
    private volatile ProxyConfig proxyConfig;

    public static ProxyAuthManager getInstance() {
        return INSTANCE;
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public ProxyConfig getProxyInfo() {
        return getProxyConfig();
    }

    public void setProxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }
}

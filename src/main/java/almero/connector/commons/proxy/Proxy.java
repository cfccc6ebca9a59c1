package almero.connector.commons.proxy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.ConnectionConfiguration;

/**
 * An HTTP proxy read from the connection.proxy.* settings.
 */
public final class Proxy {
    /**
     * Setting keys that Builder.build() looks up.
     */
    public static final String PROXY_HOST = "connection.proxy.host";
    public static final String PROXY_PORT = "connection.proxy.port";
    public static final String PROXY_SCHEME = "connection.proxy.scheme";
    public static final String PROXY_USERNAME = "connection.proxy.username";
    public static final String PROXY_PASSWORD = "connection.proxy.password";

    @NotNull
    private final String scheme;
    @NotNull
    private final String hostname;
    /**
     * Stays -1 when connection.proxy.port is absent.
     */
    private final int port;
    @Nullable
    private final String username;
    @Nullable
    private final String password;

    private Proxy(@NotNull String scheme, @NotNull String hostname, int port,
                  @Nullable String username, @Nullable String password) {
        this.scheme = scheme;
        this.hostname = hostname;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public static Builder builder() {
        return new Builder();
    }

    @NotNull
    public String getScheme() {
        return scheme;
    }

    @NotNull
    public String getHostname() {
        return hostname;
    }

    /**
     * -1 when unset: the scheme's default port.
     */
    public int getPort() {
        return port;
    }

    @Nullable
    public String getUsername() {
        return username;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    public static final class Builder {
        @Nullable
        private ConnectionConfiguration configuration;

        private Builder() {
        }

        public Builder configuration(@NotNull ConnectionConfiguration configuration) {
            this.configuration = configuration;
            return this;
        }

        /**
         * Null when no proxy host is set.
         */
        @Nullable
        public Proxy build() {
            if (configuration == null) {
                return null;
            }
            // A local copy lets the lambdas below capture the reference already checked for null.
            ConnectionConfiguration cfg = configuration;
            // An empty host counts as no proxy, so the result is null, just as when the key is
            // absent.
            return cfg.getStringOptional(PROXY_HOST)
                    .filter(host -> !host.isEmpty())
                    .map(host -> new Proxy(
                            cfg.getStringOptional(PROXY_SCHEME).orElse("http"),
                            host,
                            cfg.getStringOptional(PROXY_PORT).map(Integer::parseInt).orElse(-1),
                            cfg.getStringOptional(PROXY_USERNAME).orElse(null),
                            cfg.getStringOptional(PROXY_PASSWORD).orElse(null)))
                    .orElse(null);
        }
    }
}

package net.brareria.plugin.net;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * The website's addresses, from the configured {@code gateway-url}: HTTPS for pairing, WSS for the
 * socket.
 */
public final class GatewayEndpoints {

    /** A URL this plugin will not talk to; the message says what is wrong. */
    public static final class Rejected extends Exception {
        private static final long serialVersionUID = 1L;

        public Rejected(String message) {
            super(message);
        }
    }

    private final URI base;

    private GatewayEndpoints(URI base) {
        this.base = base;
    }

    /** {@code https://host[:port]}, no user info, query or fragment; a trailing {@code /} is dropped. */
    public static GatewayEndpoints fromConfigured(String url) throws Rejected {
        String trimmed = url == null ? "" : url.trim();
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        URI uri = checked(trimmed, "https", "gateway-url in config.properties");
        return new GatewayEndpoints(uri);
    }

    /** A socket URL the website gave: {@code wss://} with a host. */
    public static URI checkSocketUri(String url) throws Rejected {
        return checked(url == null ? "" : url.trim(), "wss", "The gateway socket address");
    }

    private static URI checked(String url, String scheme, String what) throws Rejected {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new Rejected(what + " is not a valid address: " + url);
        }
        if (uri.getScheme() == null || !scheme.equals(uri.getScheme().toLowerCase(Locale.ROOT))) {
            throw new Rejected(what + " must start with " + scheme + "://, not " + url);
        }
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new Rejected(what + " has no host name: " + url);
        }
        if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new Rejected(what + " must not hold a user name, a ? query or a # part: " + url);
        }
        return uri;
    }

    public URI pairUri() {
        return URI.create(base + "/api/plugin/pair");
    }

    /** The socket on the same host. */
    public URI socketUri() {
        return URI.create("wss://" + base.getRawAuthority() + "/api/plugin/socket");
    }
}

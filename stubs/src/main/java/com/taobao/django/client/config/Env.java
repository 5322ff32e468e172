// Stand-in for the maker's storage client: the storage environments and their hosts.
package com.taobao.django.client.config;

import java.net.URI;

/**
 * Storage environments. Each has example hosts reached over https. The Java system property
 * {@value #SERVER_PROPERTY} (for example "http://127.0.0.1:8080") overrides them all: when it is
 * set, its scheme and host[:port] serve as upload, download and API host of every environment.
 * The property is read on each call, so it may be set after the client was registered.
 */
public enum Env {
    ONLINE("up.example", "dl.example", "api.example"),
    DAILY("daily.up.example", "daily.dl.example", "daily.api.example"),
    PRE_RELEASE("pre.up.example", "pre.dl.example", "pre.api.example");

    /**
     * System property naming the one server that replaces every host, as scheme://host[:port].
     */
    public static final String SERVER_PROPERTY = "nornevik.server";

    private final String uploadHost;
    private final String downloadHost;
    private final String apiHost;

    Env(String uploadHost, String downloadHost, String apiHost) {
        this.uploadHost = uploadHost;
        this.downloadHost = downloadHost;
        this.apiHost = apiHost;
    }

    public ServerAddress getServerAddress() {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.trim().length() == 0) {
            return new ServerAddress("https", uploadHost, downloadHost, apiHost);
        }
        URI uri = URI.create(server.trim());
        String host = uri.getRawAuthority();
        return new ServerAddress(uri.getScheme(), host, host, host);
    }
}

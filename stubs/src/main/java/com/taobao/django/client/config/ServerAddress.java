// Stand-in for the maker's storage client: the upload, download and API hosts of one environment.
package com.taobao.django.client.config;

/**
 * The three hosts of the storage service, each as "host[:port]" without scheme or slash, plus the
 * scheme they are reached with. Obtained from {@link Env#getServerAddress()}.
 */
public class ServerAddress {

    /**
     * Which of the three hosts an API entry lives on.
     */
    public enum ServerType {
        UPLOAD, DOWNLOAD, API
    }

    private final String scheme;
    private final String uploadServerAddr;
    private final String downloadServerAddr;
    private final String apiServerAddr;

    ServerAddress(String scheme, String uploadServerAddr, String downloadServerAddr,
            String apiServerAddr) {
        this.scheme = scheme;
        this.uploadServerAddr = uploadServerAddr;
        this.downloadServerAddr = downloadServerAddr;
        this.apiServerAddr = apiServerAddr;
    }

    /**
     * "http" or "https".
     */
    public String getScheme() {
        return scheme;
    }

    public String getUploadServerAddr() {
        return uploadServerAddr;
    }

    public String getDownloadServerAddr() {
        return downloadServerAddr;
    }

    public String getApiServerAddr() {
        return apiServerAddr;
    }
}

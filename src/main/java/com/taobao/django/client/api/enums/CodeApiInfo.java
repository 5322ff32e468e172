package com.taobao.django.client.api.enums;

import android.util.Log;

import com.taobao.django.client.config.ServerAddress;

public enum CodeApiInfo {

    GET_CODES(ServerAddress.ServerType.API, "rest/1.0/code", HttpMethod.GET);

    /**
     * 构造函数
     *
     * @param serverType 服务器类型
     * @param apiPath    接口路径信息
     * @param httpMethod Http get or post
     */
    CodeApiInfo(ServerAddress.ServerType serverType, String apiPath, HttpMethod httpMethod) {
        this.serverType = serverType;
        this.apiPath = apiPath;
        this.httpMethod = httpMethod;
    }

    /**
     * 服务器类型
     */
    private ServerAddress.ServerType serverType;

    /**
     * 接口路径
     */
    private String apiPath;

    /**
     * POST or GET
     */
    private HttpMethod httpMethod;

    /**
     * 完整接口路径
     */
    private String api;

    public String getApi() {
        return api;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    /**
     * 设置服务器地址. 所有Api方法执行之前, 都必须执行.
     *
     * @param serverAddress 服务器地址
     */
    public static void setServerAddress(ServerAddress serverAddress) {
        CodeApiInfo[] apiInfos = CodeApiInfo.values();
        String serverAddr = null;
        for (CodeApiInfo token : apiInfos) {
            // serverAddr is declared outside the loop, so a type matching none of the three cases
            // keeps the previous constant's address, or null for the first.
            switch (token.serverType) {
                case UPLOAD:
                    serverAddr = serverAddress.getUploadServerAddr();
                    break;
                case DOWNLOAD:
                    serverAddr = serverAddress.getDownloadServerAddr();
                    break;
                case API:
                    serverAddr = serverAddress.getApiServerAddr();
                    break;
                default:
                    break;
            }
            // GET_CODES is of type API, so it gets the API server address followed by
            // rest/1.0/code.
            token.api = String.format("https://%1$s/%2$s", serverAddr, token.apiPath);
            Log.d("api:",token.api);
        }
    }
}

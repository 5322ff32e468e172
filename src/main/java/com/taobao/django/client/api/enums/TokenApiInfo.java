/*
 * Holds the token endpoint GET_TOKEN with its server type, path and HTTP method; setServerAddress
 * must be called before getApi, which otherwise returns null.
 */
package com.taobao.django.client.api.enums;

import com.taobao.django.client.config.ServerAddress;

public enum TokenApiInfo {
  GET_TOKEN(ServerAddress.ServerType.API, "rest/1.1/token", HttpMethod.GET);

  private ServerAddress.ServerType serverType;
  private String apiPath;
  private HttpMethod httpMethod;
  private String api;

  public String getApi() {
    return api;
  }

  public HttpMethod getHttpMethod() {
    return httpMethod;
  }

  TokenApiInfo(ServerAddress.ServerType serverType, String apiPath, HttpMethod httpMethod) {
    this.serverType = serverType;
    this.apiPath = apiPath;
    this.httpMethod = httpMethod;
  }

  public static void setServerAddress(final ServerAddress serverAddress) {
    TokenApiInfo[] apiInfos = values();
    int count = apiInfos.length;
    String serverAddr = null;
    for (int index = 0; index < count; index++) {
      TokenApiInfo token = apiInfos[index];
      // A server type outside the three cases reuses serverAddr from the previous constant, or
      // null for the first.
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
      // GET_TOKEN uses the API server address, so its URL ends in rest/1.1/token.
      token.api = String.format("https://%1$s/%2$s", serverAddr, token.apiPath);
    }
  }
}

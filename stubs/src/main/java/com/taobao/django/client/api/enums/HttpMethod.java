// Stand-in for the maker's storage client: the HTTP verb named by the API enums beside it.
package com.taobao.django.client.api.enums;

/**
 * HTTP verb of an API entry ({@link CodeApiInfo}, {@link ImageApiInfo}, {@link TokenApiInfo}).
 */
public enum HttpMethod {
    GET
}

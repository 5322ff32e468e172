// Stand-in for the maker's storage client: entry point to the storage server's APIs.
package com.taobao.django.client;

import com.taobao.django.client.api.FileApi;
import com.taobao.django.client.api.ImageApi;
import com.taobao.django.client.api.StreamApi;
import com.taobao.django.client.exception.DjangoClientException;
import com.taobao.django.client.module.BaseDownResp;

/**
 * A registered storage client; made by
 * {@link com.taobao.django.client.impl.HttpDjangoClient#regeisterClient}.
 */
public abstract class DjangoClient {

    /**
     * When true, every request and its reply status are logged.
     */
    public static boolean DEBUG = false;

    public abstract FileApi getFileApi();

    public abstract ImageApi getImageApi();

    public abstract StreamApi getStreamApi();

    /**
     * Drops what is left of a download reply's body and frees its connection.
     */
    public abstract void release(BaseDownResp resp);

    /**
     * The current time on the storage server, in ms since the epoch: local time corrected by the
     * offset measured on the first successful call.
     *
     * @throws DjangoClientException when the server time could not be fetched
     */
    public abstract long getCorrectServerTime() throws DjangoClientException;
}

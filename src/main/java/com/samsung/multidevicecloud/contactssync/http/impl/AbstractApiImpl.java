/*
 * Holds the state shared by the HTTP API classes: the Android context, the caller's connection
 * manager, and one Gson instance. Subclasses use that Gson both to serialise request bodies and to
 * parse response JSON, so its settings apply to both directions.
 */
package com.samsung.multidevicecloud.contactssync.http.impl;

import android.content.Context;

import com.samsung.multidevicecloud.contactssync.http.HttpConnectionManager;
import com.taobao.google.gson.Gson;
import com.taobao.google.gson.GsonBuilder;

public abstract class AbstractApiImpl {
    protected Gson gson;//为了把java类转为json数据或json数据转java类
    protected Context mContext;
    protected HttpConnectionManager connectionManager;//网络连接管理器

    public AbstractApiImpl(Context context, HttpConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        mContext = context;
        gson = new GsonBuilder()//实例化Gson对象
                .setPrettyPrinting()//json数据的全局格式化
                .disableHtmlEscaping()//禁用Html的转义，使打印出来结果中不会包含转义符
                .create();
    }
}

package com.ixrenia.reader.reader.config;

/**
 * 页面加载器状态
 */
public enum PageLoaderStatus {
    //正在加载
    STATUS_LOADING,
    //加载完成
    STATUS_FINISH,
    //加载错误 (网络加载情况)
    STATUS_ERROR
}

package com.baidu.idl.main.facesdk.net.event;

/**
 * 重新加载数据事件
 */

public class ReloadDataEvent {
}

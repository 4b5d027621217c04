package com.baidu.idl.main.facesdk.net.event;

/*
 * Token 过期事件
 * */

public class TokenExpiredEvent {

}

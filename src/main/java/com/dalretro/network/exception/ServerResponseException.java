/*
 * Unchecked exception whose message joins the server's error code and reason, with a fixed cause.
 */
package com.dalretro.network.exception;

public class ServerResponseException extends RuntimeException {

    public ServerResponseException(int code, String msg) {
        super("服务器响应失败，错误码：" + code + "，错误原因" + msg, new Throwable("Server error"));
    }

}

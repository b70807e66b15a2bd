/*
 * Unchecked exception meaning the server response carried no Data payload.
 */
package com.dalretro.network.exception;

public class NoDataExceptionException extends RuntimeException {

    public NoDataExceptionException(){
        super("服务器没有返回对应的Data数据", new Throwable("Server error"));
    }
}

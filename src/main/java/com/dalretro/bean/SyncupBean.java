package com.dalretro.bean;

/**
 * Gson fills code and msg from the JSON keys of the same names.
 */
public class SyncupBean {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}

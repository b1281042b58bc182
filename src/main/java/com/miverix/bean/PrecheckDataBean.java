/*
 * Read-only holder of the code and msg that Gson reads from the answer.
 */
package com.miverix.bean;

/**
 * Answer of the precheck and error-report calls.
 */
public class PrecheckDataBean {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}

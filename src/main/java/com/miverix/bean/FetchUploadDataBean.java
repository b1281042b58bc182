/*
 * Read-only holder that Gson fills from the code and data fields of the upload-flag answer.
 */
package com.miverix.bean;

/**
 * Answer of the upload-flag call: data 1 enables image upload.
 */
public class FetchUploadDataBean {
    private int code;
    private int data;

    public int getCode() {
        return code;
    }

    public int getData() {
        return data;
    }
}

/*
 * Holds the JSON answer of several calls: code and msg at the top level, and a nested data object
 * whose fields Gson fills by name. Fields the answer lacks stay null, or 0 for code, and data
 * itself is null when the answer has none.
 */
package com.miverix.bean;

import java.util.ArrayList;

/**
 * Server answer of the session, registration and identification calls. code 0 is success.
 */
public class HeartBean {
    private int code;
    private String msg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String sessionId;
        private String vcode;
        private String palmid;
        private ArrayList<DataPalmBean> palms;

        public String getSessionId() {
            return sessionId;
        }

        public String getVcode() {
            return vcode;
        }

        public String getPalmid() {
            return palmid;
        }

        public ArrayList<DataPalmBean> getPalms() {
            return palms;
        }
    }
}

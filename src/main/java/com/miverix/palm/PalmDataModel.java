/*
 * A plain mutable holder with no checks; PalmDataManager.addPalmData takes these, and
 * SQLiteHelper.queryAllData and deleteModel read and remove them as rows, as PalmDataManagerTest
 * shows.
 */
package com.miverix.palm;

/**
 * One row of the local palm table: its id, the user's name and the palm feature string.
 */
public class PalmDataModel {
    /**
     * Left at 0 unless setUserId is called; the test rows never set it.
     */
    private int userId;
    private String userName;
    private String palmStr;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPalmStr() {
        return palmStr;
    }

    public void setPalmStr(String palmStr) {
        this.palmStr = palmStr;
    }
}

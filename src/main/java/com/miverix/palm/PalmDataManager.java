/*
 * Keeps one shared in-memory list of palm records beside their SQLite copy in palm.db. Calls must
 * run initData, then queryStorageData, before addPalmData or allPalmData, because the helper and
 * the list stay null until then.
 */
package com.miverix.palm;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

public class PalmDataManager {

    private static final String TAG = "ZTPalmDataManager";
    private static PalmDataManager palmDataManager;
    private SQLiteHelper SQLiteHelper;
    private ArrayList<PalmDataModel> allDataList;

    private PalmDataManager(){
    }

    public static PalmDataManager getInstant(){
        if(palmDataManager == null){
            palmDataManager = new PalmDataManager();
        }
        Log.e(TAG,"get ZTPalmDataManager");
        return palmDataManager;
    }

    public void initData(Activity context){
        SQLiteHelper = new SQLiteHelper(context, "palm.db", null, 1);
    }

    public void queryStorageData(){
        allDataList = SQLiteHelper.queryAllData();
    }

    /**
     * Clears the table and returns the deleted row count, but leaves the cached list untouched.
     */
    public int deleteStorageData(){
        return SQLiteHelper.deleteStorageData();
    }

    public void addPalmData(PalmDataModel palmDataModel){
        allDataList.add(palmDataModel);
        SQLiteHelper.insertModel(palmDataModel);
    }

    public ArrayList<PalmDataModel> allPalmData(){
        return allDataList;
    }

}

/*
 * Stores palm records in one SQLite table of autoincrement id, user name and palm string. The
 * table is created only when the database file is first made. Each public method opens the
 * writable database itself, so no separate open step is needed.
 */
package com.miverix.palm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class SQLiteHelper extends SQLiteOpenHelper {
    private final String TABLE_NAME = "ZTPalmDataTable";

    public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * Empty, so raising the version number leaves the existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private void createTable(SQLiteDatabase db){
        String sql = "create table ZTPalmDataTable(id integer primary key autoincrement,suser text,palmstr text)";
        db.execSQL(sql);
    }

    public void insertModel(PalmDataModel model){
        SQLiteDatabase db = getWritableDatabase();
        //第一个参数填表名，
        //第三个参数传入一个ContentValues类对象，即可
        ContentValues values = new ContentValues();
        values.put("suser",model.getUserName());
        values.put("palmstr",model.getPalmStr());
        db.insert(TABLE_NAME, null,values);
    }

    public ArrayList<PalmDataModel> queryAllData(){
        ArrayList<PalmDataModel> modelArrayList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        // With no column list the cursor returns the columns in creation order, which is why
        // indexes 0, 1 and 2 map to id, suser and palmstr.
        Cursor cursor = db.query(TABLE_NAME,null,null,null,null,null,null);
        while(cursor.moveToNext()){
            int user_id = cursor.getInt(0);
            String userName = cursor.getString(1);
            String palmstr = cursor.getString(2);
            PalmDataModel palmDataModel = new PalmDataModel();
            palmDataModel.setPalmStr(palmstr);
            palmDataModel.setUserId(user_id);
            palmDataModel.setUserName(userName);
            modelArrayList.add(palmDataModel);
        }
        cursor.close();
        return modelArrayList;
    }

    public Boolean deleteModel(PalmDataModel palmDataModel){
        SQLiteDatabase db = getWritableDatabase();
        //第一个参数为传入的表名
        //第二个参数为where条件字句
        //第三个参数为占位符的对象
        int result= db.delete(TABLE_NAME,"id=?",new String[]{String.valueOf(palmDataModel.getUserId())});
        if(result > 0){
            return true;
        } else {
            return false;
        }
    }

    public int deleteStorageData(){
        SQLiteDatabase db = getWritableDatabase();
        //第一个参数为传入的表名
        //第二个参数为where条件字句
        //第三个参数为占位符的对象
        return db.delete(TABLE_NAME,null,null);
    }
}

/*
 * Keeps SDK exception messages in a SQLite table until they are uploaded. saveThrowable inserts a
 * message with uploaded=0, and getThrowables returns every such row keyed by its auto-increment
 * _id. deleteThrowable removes one row by that id, so callers use the returned keys to delete what
 * they have sent. No method here changes uploaded, so rows leave the pending set only through
 * deletion. One process-wide instance holds the ThrowableDbHelper.
 */
package com.baidu.security.avp.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.security.config.SdkConfig;
import com.baidu.security.core.AppContext;
import com.baidu.security.util.Logger;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.HashMap;
import java.util.Map;

/**
 * 缓存SDK异常信息的数据库存储, 异常信息存入数据库后等待上传.
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ThrowableCache {

  private static ThrowableCache instance;

  private ThrowableDbHelper dbHelper;

  public static ThrowableCache getInstance() {
    // Locking the class object makes concurrent first calls build only one instance and one
    // helper.
    synchronized (ThrowableCache.class) {
      if (instance == null) {
        instance = new ThrowableCache();
      }
      return instance;
    }
  }

  private ThrowableCache() {
    dbHelper = new ThrowableDbHelper(AppContext.getContext());
  }

  /**
   * 获取本地存储的未上传的异常信息
   * @return 以记录id为键的所有未上传异常信息
   */
  public Map<Integer, String> getThrowables() {
    // A HashMap keyed by _id, so the map does not preserve row order.
    Map<Integer, String> throwableInfoMap = new HashMap<Integer, String>();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    String selection = "uploaded=0";
    String[] selectionArgs = null;
    String[] columns = null;
    String groupBy = null;
    String having = null;
    String orderBy = null;
    Cursor cursor = db.query("avp_upload_throwable_cache",
        columns, selection, selectionArgs, groupBy, having, orderBy);
    if (cursor != null && cursor.getCount() > 0) {
      // The cursor starts before the first row, so the first moveToNext visits row 0 and the loop
      // covers every row.
      while (cursor.moveToNext()) {
        int main_id = cursor.getInt(cursor.getColumnIndex("_id"));
        String throwableStr = cursor.getString(cursor
                .getColumnIndex("throwable_msg"));
        throwableInfoMap.put(main_id, throwableStr);
      }
    }
    if (cursor != null) {
      cursor.close();
    }
    return throwableInfoMap;
  }

  /**
   * 保存本次SDK异常信息到本地存储.
   * @param throwableStr 异常信息
   */
  public void saveThrowable(String throwableStr) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put("throwable_msg", throwableStr);
    // Setting uploaded explicitly to 0 makes getThrowables pick the row up.
    cv.put("uploaded", 0);
    db.insert("avp_upload_throwable_cache", null, cv);
  }

  /**
   * 删除本地异常信息.
   * @param id 内部字段自增长id, 需要删除的异常信息对应的id
   */
  public void deleteThrowable(int id) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    String whereClause = " _id = ? ";
    // The id is bound as a string argument. For example, 5 becomes "5", and an id with no row
    // deletes nothing.
    String[] whereArgs = {"" + id};
    db.delete("avp_upload_throwable_cache", whereClause, whereArgs);
  }

  /**
   * <pre>
   * SQLiteOpenHelper子类，用于创建缓存SDK异常信息的数据库
   * </pre>
   */
  @ModuleAnnotation("wxgz_safe_main_aar-release")
  public static class ThrowableDbHelper extends SQLiteOpenHelper {

    /**
     * A different file from the scan-result cache's database, so the two schemas version
     * independently.
     */
    private static String DATABASE_NAME = "baidu_avp_cache.db";

    /**
     * Opening a database created at any other version drops the table, discarding stored messages.
     */
    private static int DATABASE_VERSION = 3;

    public ThrowableDbHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /** 创建异常信息缓存表 */
    @Override
    public void onCreate(SQLiteDatabase sql) {
      String kTableCreate = "create table avp_upload_throwable_cache("
              + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
              + "throwable_msg TEXT,"
              + "uploaded INTEGER DEFAULT 0"
              + ")";
      sql.execSQL(kTableCreate);
    }

    /** 降级时也用删除-重新建表的方法处理 */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Logger.logInfo(SdkConfig.sdkName, "AvpEngineSQLiteDBHelper onDowngrade oldVersion :"
              + " " + oldVersion + " , newVersion : " + newVersion);
      // Every stored message is discarded before onCreate rebuilds the empty table.
      if (oldVersion != newVersion) {
        db.execSQL("drop table if exists avp_upload_throwable_cache");
        onCreate(db);
      }
    }

    /** 升级时用删除-重新建表的方法处理 */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Unsent messages are lost on any version change, as on downgrade.
      if (oldVersion != newVersion) {
        db.execSQL("drop table if exists avp_upload_throwable_cache");
        onCreate(db);
      }
    }
  }
}

/*
 * Keeps scan results and engine version info in a local SQLite database so that a file scanned
 * before can be found again. Each result is Java-serialized into a BLOB and keyed by three values:
 * the digest Md5Utils.md5String gives for its path, and the file's last-modified time and size as
 * text. A file whose time or size has changed therefore no longer matches its old row. New rows
 * start with uploaded=0; getUnuploadedResults returns their JSON by row id, and markUploaded sets
 * those ids to 1. One shared instance holds the CacheDbHelper, which drops and recreates both
 * tables whenever the stored schema version differs.
 */
package com.baidu.security.engine.scan.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.security.core.AppContext;
import com.baidu.security.engine.scan.config.EngineConfig;
import com.baidu.security.engine.model.EngineVersion;
import com.baidu.security.engine.model.ScanResult2;
import com.baidu.security.util.FileUtils;
import com.baidu.security.util.Logger;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ScanCache {

    /**
     * Created once in the constructor; every method opens its database through this helper.
     */
    private CacheDbHelper dbHelper;
    private static ScanCache instance;

    private ScanCache() {
        dbHelper = new CacheDbHelper(AppContext.getContext());
    }

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls still
     * build only one helper; AppContext.getContext() must already return a usable context at that
     * point.
     */
    public static ScanCache getInstance() {
        synchronized (ScanCache.class) {
            if (null == instance) {
                instance = new ScanCache();
            }
            return instance;
        }
    }

    /**
     * Removes every cached result, including rows not yet marked uploaded; the engine info table
     * is left alone.
     */
    public void clearScanCache() {
        dbHelper.getWritableDatabase().execSQL("delete from local_scan_cache");
    }

    /**
     * Reads only the first row of acs_engine_info, which saveEngineInfo keeps as the sole row, and
     * returns null when the table is empty.
     */
    public EngineVersion getEngineInfo() {
        EngineVersion ver;
        Cursor c = dbHelper
                .getReadableDatabase()
                .query("acs_engine_info", null, null, null, null, null, null);

        if (c != null && c.moveToFirst()) {
            ver = new EngineVersion();
            ver.setLibVersionName(c.getString(c.getColumnIndex("lib_vname")));
            ver.setEngineVersionName(c.getString(c.getColumnIndex("engine_vname")));
            c.close();
        } else {
            ver = null;
        }
        if (c != null) {
            c.close();
        }

        return ver;
    }

    /**
     * Builds a map from row _id to the JSON of each result with uploaded=0. A row whose BLOB fails
     * to deserialize, or whose JSON fails to parse, is left out but stays uploaded=0, so it is
     * read again on every call.
     */
    public Map<Integer, JSONObject> getUnuploadedResults() {
        Map<Integer, JSONObject> results = new HashMap<Integer, JSONObject>();
        Cursor cursor = dbHelper.getReadableDatabase().query("local_scan_cache",
                new String[] { "_id", "result" }, "uploaded=0", null, null, null,
                null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // The cursor starts before the first row, so moveToNext visits every row, starting
                // with the first.
                while(cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    byte[] bytes = cursor.getBlob(cursor.getColumnIndex("result"));
                    ByteArrayInputStream bis = null;
                    ObjectInputStream ois = null;
                    ScanResult2 result = null;
                    try {
                        bis = new ByteArrayInputStream(bytes);
                        ois = new ObjectInputStream(bis);
                        result = (ScanResult2) ois.readObject();
                    } catch (IOException e) {
                        FileUtils.logException(e);
                    } catch (ClassNotFoundException e) {
                        FileUtils.logException(e);
                    } finally {
                        FileUtils.closeQuietly(bis);
                        FileUtils.closeQuietly(ois);
                    }

                    // Null here means the IOException or ClassNotFoundException branch ran, so
                    // this row is skipped.
                    if (result != null) {
                        try {
                            JSONObject resultData = new JSONObject(result.getJsonResult());
                            // The _id keys are in the form markUploaded takes.
                            results.put(id, new JSONObject(resultData.toString()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            cursor.close();
        }

        return results;
    }

    /**
     * Sets uploaded=1 with a separate update for each id, not in one transaction; an id with no
     * row changes nothing, and an empty set does nothing.
     */
    public void markUploaded(Set<Integer> ids) {
        for (Integer id : ids) {
            ContentValues cv = new ContentValues();
            cv.put("uploaded", Integer.valueOf(1));
            dbHelper.getWritableDatabase().update("local_scan_cache", cv, "_id=" + id, null);
        }
    }

    /**
     * Recomputes the key from the file as it is on disk now, so any change to its time or size
     * since saveResults ran makes this return null. Only the first matching row is used.
     */
    public ScanResult2 getCachedResult(String filePath) {

        ScanResult2 result = null;
        Cursor cursor = null;
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;
        byte[] bytes = null;

        try {
            // For example, a file last modified at 1000 ms with 2048 bytes gives the keys {digest,
            // "1000", "2048"}, which must equal the text columns saveResults wrote.
            String[] keys = { com.baidu.security.util.Md5Utils.md5String(filePath),
                    "" + new File(filePath).lastModified(),
                    "" + new File(filePath).length() };

            cursor = dbHelper.getWritableDatabase().query("local_scan_cache",
                    new String[] { "result" }, "path_md5=? and file_timestamp=? and file_size=? ",
                    keys, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    bytes = cursor.getBlob(cursor.getColumnIndex("result"));

                    /* 首先从数据库拿出来的byte到组成ScanResult2的反序列化 */
                    bis = new ByteArrayInputStream(bytes);
                    ois = new ObjectInputStream(bis);
                    result = (ScanResult2) ois.readObject();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            FileUtils.closeQuietly(bis);
            FileUtils.closeQuietly(ois);
        }
        return result;
    }

    /**
     * Replaces the table's contents inside one transaction, so acs_engine_info ends with the
     * single row getEngineInfo reads; ver must not be null.
     */
    public void saveEngineInfo(EngineVersion ver) {

        ContentValues values = new ContentValues();
        values.put("lib_vname", ver.getLibVersionName());
        values.put("engine_vname", ver.getEngineVersionName());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        db.execSQL("delete from acs_engine_info");
        db.insert("acs_engine_info", null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * A null or empty list returns before the database is opened.
     */
    public void saveResults(List<ScanResult2> results) {
        if (results == null || results.size() <= 0) {
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All results are written in one transaction. setTransactionSuccessful is reached only if
        // the loop finishes, and the finally ends the transaction either way, so an exception
        // rolls back every row of this call.
        try {
            db.beginTransaction();
            for (ScanResult2 result : results) {
                // If serialization throws, data stays null and this result is skipped without any
                // write.
                byte[] data = null;
                ObjectOutputStream objectOutput = null;
                ByteArrayOutputStream byteOutput = null;

                // 向数据库中填入result，存储前先对其进行序列化
                try {
                    byteOutput = new ByteArrayOutputStream();
                    objectOutput = new ObjectOutputStream(byteOutput);
                    objectOutput.writeObject(result);
                    objectOutput.flush();
                    data = byteOutput.toByteArray();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    FileUtils.closeQuietly(byteOutput);
                    FileUtils.closeQuietly(objectOutput);
                }

                if (data != null && data.length > 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("path_md5", com.baidu.security.util.Md5Utils.md5String(result.getPath()));
                    cv.put("file_timestamp", "" + new File(result.getPath()).lastModified());
                    cv.put("file_size", "" + new File(result.getPath()).length());
                    cv.put("result", data);

                    File resultFile = new File(result.getPath());
                    // A result whose file no longer exists is not stored at all.
                    if (resultFile.exists()) {

                        // These match the key values put in cv, so an update rewrites the row with
                        // the same key and a fresh result.
                        String[] whereArgs = {
                                com.baidu.security.util.Md5Utils.md5String(result.getPath()),
                                "" + resultFile.lastModified(),
                                "" + resultFile.length() };

                        /*
                         * 检查数据库中是否已经有缓存数据，如果已经有的话，用新的缓存数据覆盖条目，否则新添一条数据
                         */
                        Cursor cur = db.query(
                                "local_scan_cache",
                                new String[] { "result" },
                                "path_md5=? and file_timestamp=? and file_size=? ", whereArgs,
                                null, null, null);
                        // When no row matches, the result is inserted and uploaded takes its
                        // default of 0. An existing row is updated instead, and because cv has no
                        // uploaded column, that row keeps its earlier flag.
                        if (cur == null || !cur.moveToFirst()) {
                            db.insert("local_scan_cache", null, cv);
                        } else {
                            db.update("local_scan_cache", cv,
                                    "path_md5=? and file_timestamp=? and file_size=? ", whereArgs);
                        }
                        if (cur != null) {
                            cur.close();
                        }
                    }

                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public static class CacheDbHelper extends SQLiteOpenHelper {
        /**
         * Changing DB_VERSION makes SQLiteOpenHelper call onUpgrade or onDowngrade on the next
         * open, and both discard all cached data.
         */
        private static String DB_NAME = "baidu_acs_cache.db";
        private static int DB_VERSION = 6;

        public CacheDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.logInfo(EngineConfig.avpSdkName,
                    "AcsEngineSQLiteDBHelper onDowngrade oldVersion : " + oldVersion
                            + " , newVersion : " + newVersion);
            // Drops both tables and rebuilds them, so cached results and rows still marked
            // uploaded=0 are lost rather than migrated; the same steps run on upgrade.
            if (oldVersion != newVersion) {
                db.execSQL("drop table if exists acs_engine_info");
                db.execSQL("drop table if exists local_scan_cache");
                onCreate(db);
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                db.execSQL("drop table if exists acs_engine_info");
                db.execSQL("drop table if exists local_scan_cache");
                onCreate(db);
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            /* create引擎信息表 */
            db
                    .execSQL("create table acs_engine_info(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "engine_vname TEXT,lib_vname TEXT)");

            /* create扫描结果表 */
            db
                    .execSQL("create table local_scan_cache(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "path_md5 TEXT,file_timestamp TEXT,file_size TEXT,uploaded INTEGER DEFAULT 0,result BLOB)");
        }

    }
}

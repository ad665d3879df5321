/*
 * Queues scan results for upload in a dedicated SQLite table. Each result is stored as a
 * Java-serialized BLOB next to the MD5 of its path and the file's modification time and size. The
 * cycle is getUnuploadedIds to find rows with uploaded=0, loadScanResults with those ids to
 * rebuild the objects, then markUploaded with the same ids to set them to 1. This class flags rows
 * as uploaded but never deletes them. One process-wide instance owns the ReplayDbHelper, which
 * takes its Context from AppContext when the singleton is first built.
 */
package com.baidu.security.avp.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.security.avp.api.model.AvpScanResult;
import com.baidu.security.config.SdkConfig;
import com.baidu.security.core.AppContext;
import com.baidu.security.util.FileUtils;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 扫描结果的缓存数据库, 未上传的扫描结果序列化后存入DB, 等待上传.
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ReplayCache {

    /**
     * Created lazily under the class lock, so there is one instance and one database helper per
     * process.
     */
    private static ReplayCache instance;

    private ReplayDbHelper dbHelper;

    public static ReplayCache getInstance() {
        synchronized (ReplayCache.class) {
            if (instance == null) {
                instance = new ReplayCache();
            }

            return instance;
        }
    }

    private ReplayCache() {
        dbHelper = new ReplayDbHelper(AppContext.getContext());
    }


    /**
     * @return 获得未上传的扫描结果id集合
     */
    public ArrayList<Integer> getUnuploadedIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // A writable handle is used even though this only reads. The query returns all columns of
        // rows still flagged 0.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "uploaded=0";
        String[] selectionArgs = null;
        String[] columns = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = db.query("upload_for_replay_cache",
                columns, selection, selectionArgs, groupBy, having, orderBy);

        // moveToFirst is false on an empty result, which yields an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int main_id = cursor.getInt(cursor.getColumnIndex("_id"));
                ids.add(main_id);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return ids;
    }

    /**
     * 保存扫描结果到缓存数据库
     * @param results 保存扫描结果
     */
    public void saveScanResults(final List<AvpScanResult> results) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // An exception thrown inside the loop skips setTransactionSuccessful, so
            // endTransaction rolls back every row inserted so far.
            db.beginTransaction();

            for (AvpScanResult result : results) {
                ByteArrayOutputStream baos = null;
                ObjectOutputStream oos = null;
                byte[] data = null;
                // writeObject throws NotSerializableException, an IOException, if the result or
                // any object it reaches is not Serializable. That is caught here and data stays
                // null.
                try {
                    baos = new ByteArrayOutputStream();
                    oos = new ObjectOutputStream(baos);
                    oos.writeObject(result);
                    // ObjectOutputStream buffers block data, so it must be flushed before
                    // toByteArray sees every byte.
                    oos.flush();
                    data = baos.toByteArray();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    FileUtils.closeQuietly(baos);
                    FileUtils.closeQuietly(oos);
                }

                ContentValues cv = new ContentValues();

                // Timestamp and size are stored as text. File.lastModified and File.length return
                // 0 for a missing file, giving "0" in both columns.
                cv.put("path_md5", Md5Utils.md5String(result.getPath()));
                cv.put("file_timestamp", "" +
                        new File(result.getPath()).lastModified());
                cv.put("file_size", "" + new File(result.getPath()).length());
                // The text "0" goes into an INTEGER-affinity column, where SQLite stores it as 0,
                // so the uploaded=0 query matches it.
                cv.put("uploaded", "0");
                cv.put("result", data);
                db.insert("upload_for_replay_cache", null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 从数据库中加载指定id集合的扫描结果
     * @param ids 需要加载的扫描结果id集合
     * @return 返回扫描结果id集合对应的扫描结果集合
     */
    public ArrayList<AvpScanResult> loadScanResults(ArrayList<Integer> ids) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<AvpScanResult> resultList = new ArrayList<AvpScanResult>();
        // Builds a quoted IN list. For example, ids [3, 7] become "('3','7')", with no comma after
        // the last entry.
        StringBuilder idString = new StringBuilder();
        idString.append("(");
        for (int i = 0; i < ids.size(); i++) {
            idString.append("'");
            idString.append(ids.get(i));
            idString.append("'");

            if (i != ids.size() - 1) {
                idString.append(",");
            }
        }
        idString.append(")");

        Logger.logInfo(SdkConfig.sdkName, "checkNotUploadSuccessRecord ids : "
                + idString.toString());

        Cursor cursor = null;

        try {
            // Rows come back in cursor order, not in the order of ids. An id with no row adds
            // nothing, so the result can be shorter than ids.
            cursor = db.query("upload_for_replay_cache", null,
                    "_id in " + idString.toString(), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    byte[] data = cursor.getBlob(cursor.getColumnIndex("result"));
                    ObjectInputStream ois = null;
                    ByteArrayInputStream bais = null;
                    try {
                        bais = new ByteArrayInputStream(data);
                        ois = new ObjectInputStream(bais);
                        // Any failure to rebuild one row is printed and skipped, so the remaining
                        // rows still load.
                        resultList.add((AvpScanResult) ois.readObject());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        FileUtils.closeQuietly(bais);
                        FileUtils.closeQuietly(ois);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed in finally even if reading a row throws outside the inner
            // catch.
            if (cursor != null) {
                cursor.close();
            }
        }

        return resultList;
    }

    /**
     * 标记扫描结果为已上传
     * @param ids 已经上传的扫描结果id集合
     */
    public void markUploaded(ArrayList<Integer> ids) {
        // Runs one update per id with no surrounding transaction. A failed update is printed and
        // the loop continues, and an unknown id updates no rows.
        for (Integer id : ids) {
            ContentValues cv = new ContentValues();
            cv.put("uploaded", 1);
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.update("upload_for_replay_cache", cv,
                        "_id=" + id, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public static class ReplayDbHelper extends SQLiteOpenHelper {

        /**
         * A separate file from the exception cache's database.
         */
        private static String DATABASE_NAME = "baidu_avp_replay_cache.db";

        /**
         * Any change to this number makes the helper drop the table, losing every pending result.
         */
        private static int DATABASE_VERSION = 1;

        public ReplayDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }


        /** 创建扫描结果缓存表 */
        @Override
        public void onCreate(SQLiteDatabase sql) {
            // AUTOINCREMENT keeps SQLite from reusing ids of removed rows, so an id read earlier
            // can't later point at a different result.
            String kTableCreate = "create table upload_for_replay_cache("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "path_md5 TEXT,"
                    + "file_timestamp TEXT,"
                    + "file_size TEXT,"
                    + "uploaded INTEGER DEFAULT 0,"
                    + "result BLOB"
                    + ")";
            sql.execSQL(kTableCreate);
        }

        /** 降级时也用删除-重新建表的方法处理 */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion,
                                int newVersion) {
            Logger.logInfo(SdkConfig.sdkName, "AvpEngineSQLiteDBHelper onDowngrade oldVersion :"
                    + " " + oldVersion + " , newVersion : " + newVersion);
            // Dropping the table discards every queued result, uploaded or not, before onCreate
            // restores the empty schema.
            if (oldVersion != newVersion) {
                db.execSQL("drop table if exists upload_for_replay_cache");
                onCreate(db);
            }
        }

        /** 升级时用删除-重新建表的方法处理 */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Pending results that have not been uploaded are lost on any version change.
            if (oldVersion != newVersion) {
                db.execSQL("drop table if exists upload_for_replay_cache");
                onCreate(db);
            }
        }
    }

}

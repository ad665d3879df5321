/*
 * Keeps a local SQLite queue of sample files waiting to be uploaded. A record is added by
 * insertSample after isSampleExist finds no row with the same path MD5, modification time and
 * size. getPendingUploads reads back every row whose upload state is still 0, and markAsUploaded
 * flips that state by row id once a send succeeds. One instance, and so one open helper, serves
 * the whole process.
 */
package com.baidu.security.sample.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.security.core.AppContext;
import com.baidu.security.sample.config.SampleConfig;
import com.baidu.security.sample.model.SampleUploadInfo;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SampleWantedDao {

    /**
     * Created lazily under the class lock in getInstance, so concurrent first callers get the same
     * object.
     */
    private static SampleWantedDao instance;
    private SampleWantedDbHelper dbHelper;

    /**
     * Builds the helper from the application context, so the database file outlives any single
     * activity.
     */
    private SampleWantedDao() {
        dbHelper = new SampleWantedDbHelper(AppContext.getContext());
    }

    public static SampleWantedDao getInstance() {
        synchronized (SampleWantedDao.class) {
            if (instance == null) {
                instance = new SampleWantedDao();
            }
            return instance;
        }
    }

    /**
     * Returns true when SQLite hands back a row id, and false when insert reports -1. The virus
     * list is stored as a string, so a null list becomes the text "null". The upload state column
     * is not set here, so it falls back to its default of 0, which is pending.
     */
    public boolean insertSample(SampleUploadInfo sampleUploadInfo) {
        ContentValues values = new ContentValues();
        values.put(SampleWantedDbHelper.COLUMN_SOURCE_FILE_PATH_MD5, sampleUploadInfo.getSourcePathMd5());
        values.put(SampleWantedDbHelper.COLUMN_SOURCE_FILE_TIMESTAMP, sampleUploadInfo.getSourceFileTimestamp());
        values.put(SampleWantedDbHelper.COLUMN_SOURCE_FILE_SIZE, sampleUploadInfo.getSourceFileSize());
        values.put(SampleWantedDbHelper.COLUMN_BACKUP_FILE_PATH, sampleUploadInfo.getBackupFilePath());
        values.put(SampleWantedDbHelper.COLUMN_VIRUS_LIST, sampleUploadInfo.getVirusList() + "");
        values.put(SampleWantedDbHelper.COLUMN_DEVICE_ADMIN_FLAG, sampleUploadInfo.getDeviceAdminFlag());

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert(SampleWantedDbHelper.TABLE_SAMPLE_WANTED_INFO, null, values);
        return-1 !=rowId;

    }

    /**
     * Matches on the MD5 of the path string plus the file's current lastModified and length, each
     * as decimal text. These match the TEXT values written by insertSample. For example, a
     * 2048-byte file matches a row only if source_file_size is "2048". A file rewritten in place
     * gets a new time or size and so counts as new. A missing file gives length 0 and time 0,
     * which matches no row written from an existing file.
     */
    public boolean isSampleExist(String filePath) {
        boolean isExist = false;
        File file = new File(filePath);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String whereClause = SampleWantedDbHelper.COLUMN_SOURCE_FILE_PATH_MD5 + "=?" +
                " and " +
                SampleWantedDbHelper.COLUMN_SOURCE_FILE_TIMESTAMP + "=?" +
                " and " +
                SampleWantedDbHelper.COLUMN_SOURCE_FILE_SIZE + "=?" + " ";

        String[] whereArgs = new String[]{Md5Utils.md5String(filePath), "" + file.lastModified(), "" + file.length()};
        Cursor cursor = db.query(SampleWantedDbHelper.TABLE_SAMPLE_WANTED_INFO, null, whereClause, whereArgs, null, null, null);
        if (null != cursor && cursor.getCount() > 0) {
            Logger.logInfo(SampleConfig.sdkName, "isSampleUploadInfoExist cursor count : " + cursor.getCount());
            isExist = true;
        }
        if (null != cursor) {
            cursor.close();
        }
        return isExist;
    }


    /**
     * Writes isUpload() into is_upload. Android binds a boolean as 1 or 0, so true takes the row
     * out of the pending set read by getPendingUploads. Rows are matched only by getId(), so the
     * id must be the one loaded from the database.
     */
    public void markAsUploaded(SampleUploadInfo sampleUploadInfo) {
        ContentValues values = new ContentValues();
        values.put(SampleWantedDbHelper.COLUMN_STATE, sampleUploadInfo.isUpload());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(SampleWantedDbHelper.TABLE_SAMPLE_WANTED_INFO, values, SampleWantedDbHelper.COLUMN_ID + "=" + sampleUploadInfo.getId(), null);

    }

    /**
     * Returns an empty list, never null, when nothing is pending. The is_upload column is not read
     * back, so every returned object has upload=false until the caller changes it.
     */
    public List<SampleUploadInfo> getPendingUploads() {
        List<SampleUploadInfo> list = new ArrayList<SampleUploadInfo>();
        SampleUploadInfo sampleUploadInfo;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String where = SampleWantedDbHelper.COLUMN_STATE + "=" + "0";
        Cursor cursor = db.query(SampleWantedDbHelper.TABLE_SAMPLE_WANTED_INFO, null ,where,null,null,null,null);

        if (cursor != null && cursor.getCount() > 0) {

            while(cursor.moveToNext()){
                sampleUploadInfo = new SampleUploadInfo();
                sampleUploadInfo.setId(cursor.getInt(cursor.getColumnIndex(SampleWantedDbHelper.COLUMN_ID)));
                sampleUploadInfo.setBackupFilePath(cursor.getString(cursor.getColumnIndex(SampleWantedDbHelper.COLUMN_BACKUP_FILE_PATH)));
                sampleUploadInfo.setVirusList(cursor.getString(cursor.getColumnIndex(SampleWantedDbHelper.COLUMN_VIRUS_LIST)));
                sampleUploadInfo.setDeviceAdminFlag(cursor.getInt(cursor.getColumnIndex(SampleWantedDbHelper.COLUMN_DEVICE_ADMIN_FLAG)));
                sampleUploadInfo.setSourcePathMd5(cursor.getString(cursor.getColumnIndex(SampleWantedDbHelper.COLUMN_SOURCE_FILE_PATH_MD5)));
                sampleUploadInfo.setSourceFileSize(cursor.getString(cursor.getColumnIndex(SampleWantedDbHelper.COLUMN_SOURCE_FILE_SIZE)));
                sampleUploadInfo.setSourceFileTimestamp(cursor.getString(cursor.getColumnIndex(SampleWantedDbHelper.COLUMN_SOURCE_FILE_TIMESTAMP)));
                list.add(sampleUploadInfo);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }


    /**
     * Owns the schema. Its version number decides when stored rows are thrown away.
     */
    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public static class SampleWantedDbHelper extends SQLiteOpenHelper {
        static final String TABLE_SAMPLE_WANTED_INFO = "sample_wanted_info";
        private static final String COLUMN_SOURCE_FILE_PATH_MD5 = "source_path_md5";
        private static final String COLUMN_SOURCE_FILE_TIMESTAMP = "source_file_timestamp";
        private static final String COLUMN_SOURCE_FILE_SIZE = "source_file_size";
        private static final String COLUMN_BACKUP_FILE_PATH = "backup_file_path";
        private static final String COLUMN_VIRUS_LIST = "virus_list";
        private static final String COLUMN_DEVICE_ADMIN_FLAG = "device_admin_flag";
        static final String COLUMN_ID = "_id";
        static final String COLUMN_STATE = "is_upload";
        private static String dbName = "baidu_sample_wanted_cache.db";
        /**
         * Any change to this number, up or down, drops the table and recreates it, losing every
         * pending row.
         */
        private static int dbVersion = 5;



        public SampleWantedDbHelper(Context context) {
            super(context, dbName, null, dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id autoincrements and is_upload defaults to 0, so new rows start as pending without
            // being set explicitly.
            String TABLE_CREATE = "create table " + TABLE_SAMPLE_WANTED_INFO + "("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + COLUMN_SOURCE_FILE_PATH_MD5 + " TEXT,"
                    + COLUMN_SOURCE_FILE_TIMESTAMP + " TEXT,"
                    + COLUMN_SOURCE_FILE_SIZE + " TEXT,"
                    + COLUMN_BACKUP_FILE_PATH + " TEXT,"
                    + COLUMN_VIRUS_LIST + " TEXT,"
                    + COLUMN_DEVICE_ADMIN_FLAG + " INTEGER,"
                    + COLUMN_STATE + " INTEGER DEFAULT 0" + ")";

            db.execSQL(TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrade and downgrade both rebuild from scratch rather than migrating, so no older
            // schema has to be read.
            if (oldVersion != newVersion) {
                db.execSQL("drop table if exists " + TABLE_SAMPLE_WANTED_INFO);
                onCreate(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.logInfo(SampleConfig.sdkName, "SampleWantedSQLiteDBHelper onDowngrade oldVersion : " + oldVersion + " , newVersion : " + newVersion);
            if (oldVersion != newVersion) {
                db.execSQL("drop table if exists " + TABLE_SAMPLE_WANTED_INFO);
                onCreate(db);
            }
        }

    }

}

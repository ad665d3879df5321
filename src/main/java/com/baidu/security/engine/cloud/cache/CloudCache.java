/*
 * Keeps cloud scan results and threat descriptions in a two-table SQLite database reached through
 * one shared instance from getInstance. Scan results are stored as Java-serialized CloudScanResult
 * blobs. They are keyed by the Md5Utils hash of the path plus the file's last-modified time and
 * size, so any change to the file turns a lookup into a miss. A result is served for one hour, and
 * a description for one week. Expired rows are deleted when they are read rather than in the
 * background. A change of schema version drops and rebuilds both tables.
 */
package com.baidu.security.engine.cloud.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.security.core.AppContext;
import com.baidu.security.engine.cloud.config.CloudConfig;
import com.baidu.security.engine.cloud.model.CloudScanResult;
import com.baidu.security.engine.cloud.model.ThreatDes;
import com.baidu.security.util.FileUtils;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CloudCache {
    // cloud scan results expire after one hour
    private static long cacheTimeoutMs = 3600000L;
    /**
     * Built lazily by getInstance under the CloudCache.class lock, so every caller shares one
     * helper and one database.
     */
    private static CloudCache instance;
    /**
     * Built with whatever AppContext.getContext() returns when the singleton is first created;
     * SQLiteOpenHelper opens the file only on the first getReadableDatabase or getWritableDatabase
     * call.
     */
    private CacheDbHelper dbHelper = new CacheDbHelper(AppContext.getContext());

    private CloudCache() {

    }

    /**
     * Returns null when the file is gone, no row matches, the row has expired, or the blob cannot
     * be deserialized (the exception is logged). Otherwise it returns the first matching cached
     * result.
     */
    public CloudScanResult queryCloudResult(String path) {
        ByteArrayInputStream byteInput = null;
        ObjectInputStream objectInput = null;
        Cursor cursor = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                // Timestamp and size are compared as decimal strings, the same form
                // saveCloudResults writes, so both sides must keep building them with + "".
                String[] selectionArgs = new String[]{Md5Utils.md5String(path), file.lastModified() + "", file.length() + ""};

                cursor = this.dbHelper.getReadableDatabase().query("cloud_cache_info", new String[]{"insert_time", "result"}, "path_md5=? and file_timestamp=? and file_size=? ", selectionArgs, null, null, null);
                byte[] blob;
                if ((cursor == null) || (!cursor.moveToFirst())) {
                    return null;
                }
                long insertTime = cursor.getLong(cursor.getColumnIndex("insert_time"));
                // Strictly greater: a row saved at t=0 is still served at 3,600,000 ms but deleted
                // and missed at 3,600,001 ms.
                if (System.currentTimeMillis() - insertTime > cacheTimeoutMs) {
                    // Deletes every row with this key, not just the one read, so duplicates expire
                    // together.
                    int delete = this.dbHelper.getWritableDatabase().delete("cloud_cache_info", "path_md5=? and file_timestamp=? and file_size=? ", selectionArgs);

                    Logger.logInfo(CloudConfig.sdkName, "cloudscan queryCloudScanResult cache timeout, go cloudscan, delete from table, row : " + delete);
                    return null;
                }

                blob = cursor.getBlob(cursor.getColumnIndex("result"));


                byteInput = new ByteArrayInputStream(blob);
                objectInput = new ObjectInputStream(byteInput);
                CloudScanResult  result = (CloudScanResult) objectInput.readObject();
                Logger.logInfo(CloudConfig.sdkName, "cloudscan queryCloudScanResult cache : " + result.toString());
                return  result;
            }

        } catch (OptionalDataException e) {
            FileUtils.logException(e);
        } catch (StreamCorruptedException e) {
            FileUtils.logException(e);
        } catch (IOException e) {
            FileUtils.logException(e);
        } catch (ClassNotFoundException e) {
            FileUtils.logException(e);
        } finally {
            // Runs on the early returns as well, so the cursor is closed on every path.
            if (cursor != null) {
                cursor.close();
            }
            FileUtils.closeQuietly(byteInput);
            FileUtils.closeQuietly(objectInput);
        }
        return null;
    }

    /**
     * Upserts each description by name inside one transaction. Each save resets insert_time to
     * now, restarting its one-week life. If any step throws, endTransaction runs without
     * setTransactionSuccessful and the whole batch is rolled back. A null list is ignored.
     */
    public synchronized void saveThreatInfo(List<ThreatDes> threatList) {
        if (threatList == null) {
            return;
        }
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            ContentValues values;
            String[] selectionArgs ;
            for (ThreatDes threatDes : threatList) {
                values = new ContentValues();
                values.put("name", threatDes.getName());
                values.put("description", threatDes.getDescription());
                values.put("insert_time", Long.valueOf(System.currentTimeMillis()));
                selectionArgs = new String[]{threatDes.getName()};
                Cursor query = database.query("threatinfo", null, "name = ? ", selectionArgs, null, null, null);
                // An existing name updates all rows with that name; otherwise one new row is
                // added.
                if (query != null && query.getCount() != 0) {
                    database.update("threatinfo", values, "name = ? ", selectionArgs);
                } else {
                    database.insert("threatinfo", null, values);
                }
                if (query != null) {
                    query.close();
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Reads the first row for the name and returns its name and description. A missing name
     * returns null, and so does an expired one, which is also deleted.
     */
    public ThreatDes getThreatInfo(String name) {
        String[] selectionArgs = new String[]{name};
        Cursor query = this.dbHelper.getReadableDatabase().query("threatinfo", null, "name = ? ", selectionArgs, null, null, null);
        if (query != null && query.moveToNext()) {
            ThreatDes threatDes = new ThreatDes();
            long l = query.getLong(query.getColumnIndex("insert_time"));
            // threat descriptions expire after one week
            if (System.currentTimeMillis() - l > cacheTimeoutMs * 24L * 7) {
                // The read cursor is closed before the writable delete runs.
                query.close();
                int delete = this.dbHelper.getWritableDatabase().delete("threatinfo", "name = ? ", selectionArgs);

                Logger.logInfo(CloudConfig.sdkName, " getVirusDescriptionFromCache cache timeout, delete from table, row : " + delete);
                return null;
            }

            threatDes.setName(query.getString(query.getColumnIndex("name")));
            threatDes.setDescription(query.getString(query.getColumnIndex("description")));
            query.close();

            return threatDes;
        } else if (query != null) {
            query.close();
            return null;
        }
        return null;
    }

    /**
     * Serializes each result and upserts it under the same three-part key that queryCloudResult
     * looks up. A result is skipped when serialization yields no bytes or its file no longer
     * exists. The key uses the file's size and modification time at save time, so a file changed
     * after scanning gets a key that later lookups of the changed file will not match.
     */
    public void saveCloudResults(List<CloudScanResult> results) {
        if (results == null) {
            return;
        }
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            for (CloudScanResult scanResult : results) {
                ObjectOutputStream objectOutputStream = null;
                byte[] bytes = null;
                ByteArrayOutputStream byteOutput = null;
                try {
                    byteOutput = new ByteArrayOutputStream();
                    objectOutputStream = new ObjectOutputStream(byteOutput);
                    objectOutputStream.writeObject(scanResult);
                    objectOutputStream.flush();
                    bytes = byteOutput.toByteArray();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    FileUtils.closeQuietly(byteOutput);
                    FileUtils.closeQuietly(objectOutputStream);
                }
                // A failed serialization leaves bytes null, so that result is dropped while the
                // rest of the batch continues.
                if (bytes != null && bytes.length > 0) {
                    ContentValues values = new ContentValues();
                    values.put("path_md5", Md5Utils.md5String(scanResult.getPath()));
                    values.put("file_timestamp", new File(scanResult.getPath()).lastModified() + "");
                    values.put("file_size", new File(scanResult.getPath()).length() + "");
                    values.put("insert_time", Long.valueOf(System.currentTimeMillis()));
                    values.put("result", bytes);

                    File file = new File(scanResult.getPath());
                    // Checked after the values are built; lastModified and length on a missing
                    // file would give 0, a key no real lookup matches.
                    if (!file.exists()) {
                        continue;
                    }
                    String[] selectionArgs = new String[]{Md5Utils.md5String(scanResult.getPath()), file.lastModified() + "", file.length() + ""};
                    Cursor query = database.query("cloud_cache_info", new String[]{"insert_time", "result"}, "path_md5=? and file_timestamp=? and file_size=? ", selectionArgs, null, null, null);
                    // A row with the same key is overwritten, which also refreshes its insert_time
                    // and one-hour life.
                    if ((query != null) && (query.moveToFirst())) {
                        database.update("cloud_cache_info", values, "path_md5=? and file_timestamp=? and file_size=? ", selectionArgs);
                    } else {
                        database.insert("cloud_cache_info", null, values);
                    }

                    if (query != null)
                        query.close();
                }

            }
            // Commits all saved results together; an exception from any database call rolls the
            // whole list back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Empties only the scan results; cached threat descriptions in threatinfo stay.
     */
    public void clearCache() {
        this.dbHelper.getWritableDatabase().execSQL("delete from cloud_cache_info");
    }

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public static class CacheDbHelper extends SQLiteOpenHelper {
        /**
         * Compared with the version stored in the database file; any difference sends control to
         * onUpgrade or onDowngrade, which discard all cached rows.
         */
        private static int dbVersion = 6;
        private static String dbName = "baidu_cloud_cache.db";

        public CacheDbHelper(Context context) {
            super(context, dbName, null, dbVersion);
        }

        /**
         * Times and sizes are declared TEXT; insert_time is still read back with getLong, which
         * SQLite converts from the stored value.
         */
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("create table cloud_cache_info(_id INTEGER PRIMARY KEY AUTOINCREMENT,path_md5 TEXT,file_timestamp TEXT,file_size TEXT,insert_time TEXT,result BLOB)");

            database.execSQL("create table threatinfo(_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,description TEXT,insert_time TEXT)");
        }

        /**
         * Any version change rebuilds both tables empty instead of migrating; this is acceptable
         * because the contents are only a cache.
         */
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                database.execSQL("drop table if exists cloud_cache_info");

                database.execSQL("drop table if exists threatinfo");
                onCreate(database);
            }
        }

        /**
         * Overriding this lets a database written by a higher dbVersion open by rebuilding the
         * tables, where the SQLiteOpenHelper default would throw.
         */
        public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            Logger.logInfo(CloudConfig.sdkName, "CloudCacheDBHelper onDowngrade oldVersion : " + oldVersion + " , newVersion : " + newVersion);
            if (oldVersion != newVersion) {
                database.execSQL("drop table if exists cloud_cache_info");
                database.execSQL("drop table if exists threatinfo");
                onCreate(database);
            }
        }
    }

    /**
     * The first call constructs the instance and later calls return it; holding the class lock
     * keeps two threads from each creating one.
     */
    public static CloudCache getInstance() {
        synchronized (CloudCache.class) {
            if (instance == null) {
                instance = new CloudCache();
            }
            return instance;
        }
    }
}

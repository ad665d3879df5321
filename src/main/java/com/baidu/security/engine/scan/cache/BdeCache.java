/*
 * Caches scan results in a SQLite table keyed by the MD5 of a file's path together with its
 * last-modified time and size, so a stored result is found again only while the file is unchanged.
 * One lazily created instance owns a helper that opens the database with the application context.
 * saveResult turns a result into a blob with Java serialization and then inserts or updates the
 * row. loadResult rebuilds the key from the file on disk and deserializes the blob, returning null
 * on a miss or a caught read error. clear empties the table, and any schema version change drops
 * and recreates it.
 */
package com.baidu.security.engine.scan.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.security.core.AppContext;
import com.baidu.security.engine.scan.config.EngineConfig;
import com.baidu.security.engine.scan.result.ScanResult2;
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

/**
 * bde扫描结果缓存
 * 
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class BdeCache {

    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static BdeCache instance = null;
    private CacheDbHelper dbHelper;

    /**
     * The helper is built from the context that AppContext holds, so that context must be
     * available before the first getInstance call.
     */
    private BdeCache() {
        dbHelper = new CacheDbHelper(AppContext.getContext());
    }

    /**
     * 对外接口，用于获取BdeCache的实例
     * 
     * @return BdeCache
     */
    public static BdeCache getInstance() {
        // The null check and the creation both run under the class lock, so concurrent first calls
        // still build only one instance.
        synchronized (BdeCache.class) {
            if (null == instance)
                instance = new BdeCache();
            return instance;
        }
    }

    /**
     * 用于数据库清空缓存
     * 
     * @return void
     */
    public void clear() {
        // 数据库获取
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 使用数据库
        db.execSQL("delete from bde_cache_info");
    }

    /**
     * 把结果对象写入到数据库中
     * 
     * @return void
     * @param result ScanResult对象
     */
    public void saveResult(ScanResult2 result) {
        // 序列化后的结果
        byte[] encryptedResultBytes = null;
        // 获取数据库连接
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;

        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            // result中的内容写入到oos中
            oos.writeObject(result);
            // Flushing before toByteArray pushes the object stream's buffered bytes into baos;
            // without it the array could be incomplete.
            oos.flush();
            // 流中的数据全部变成一个数组
            encryptedResultBytes = baos.toByteArray();
        } catch (IOException e) {
            // On a serialization failure the byte array stays null, and the guard below skips the
            // database write.
            e.printStackTrace();
        } finally {
            // 资源关闭
            FileUtils.closeQuietly(baos);
            FileUtils.closeQuietly(oos);
        }
        if (null != encryptedResultBytes && encryptedResultBytes.length > 0) {
            // 使用android的ContentValues存放键值对
            ContentValues values = new ContentValues();
            // Timestamp and size are stored as decimal strings so they compare equal to the string
            // arguments used in the lookup queries.
            values.put("path_md5", Md5Utils.md5String(result.getPath()));
            values.put("file_timestamp", "" + new File(result.getPath()).lastModified());
            values.put("file_size", "" + new File(result.getPath()).length());
            values.put("result", encryptedResultBytes);

            File file = new File(result.getPath());
            // A missing file causes an early return, so nothing is saved for it.
            if (!file.exists()) {
                return;
            }
            // The update matches all three key parts, so after the file changes (for example a new
            // size) no row matches and a second row is inserted; the old row for the same path
            // hash stays in the table.
            String[] whereValues = {
                    Md5Utils.md5String(result.getPath()), "" + file.lastModified(),
                    "" + file.length()};
            Cursor cursor = db.query("bde_cache_info", new String[] {
                "result"
            }, "path_md5=? and file_timestamp=? and file_size=? ", whereValues, null, null, null);
            // If a row with the same key already exists, only its contents are replaced, which
            // avoids duplicate rows for an unchanged file.
            if (cursor != null && cursor.moveToFirst()) {
                db.update("bde_cache_info", values,
                        "path_md5=? and file_timestamp=? and file_size=? ", whereValues);
            } else {
                db.insert("bde_cache_info", null, values);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 获取数据库中信息
     * 
     * @param path 根据路径获取信息
     * @return ScanResult2
     */
    public ScanResult2 loadResult(String path) {
        // 获取数据库连接
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Stays null when no row matches or when deserialization fails.
        ScanResult2 result = null;
        // 刚查询出来的结果
        Cursor cursor = null;
        // 流对象
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;

        try {
            // 字符串生成一个文件
            File file = new File(path);
            // The key comes from the file as it is now, so a file edited since it was saved has a
            // different timestamp or size and the query returns no row.
            String selection = "path_md5=? and file_timestamp=? and file_size=? ";
            // path_md5是path路径的md5值，上一次的文件修改时间，文件大小
            String[] selectionArgs = {
                    Md5Utils.md5String(path), "" + file.lastModified(), "" + file.length()};
            // 数据库查询到的结果
            cursor = db.query("bde_cache_info", new String[] {
                "result"
            }, selection, selectionArgs, null, null, null);
            // 判断是否有这个路径信息
            if (cursor != null && cursor.moveToFirst()) {
                // 按照列获取一个的byte信息
                byte[] encryptedResultBytes = cursor.getBlob(cursor.getColumnIndex("result"));
                // 放在一个ByteArrayInputStream对象里
                bais = new ByteArrayInputStream(encryptedResultBytes);
                // Building the ObjectInputStream reads the stream header, so a corrupt blob
                // already fails here with StreamCorruptedException.
                ois = new ObjectInputStream(bais);
                // 把里面的内容读出来变成一个result
                result = (ScanResult2) ois.readObject();
            }
            // 就是捕捉不同的异常
        } catch (ClassNotFoundException e) {
            // Every caught failure is only printed, and the method then returns null as if no
            // entry existed.
            e.printStackTrace();
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 游标关闭
            if (cursor != null) {
                // The cursor is closed in finally, so it is released on both the hit path and the
                // error path.
                cursor.close();
            }
            // 资源关闭
            FileUtils.closeQuietly(bais);
            FileUtils.closeQuietly(ois);
        }
        return result;
    }

    // 创建一个数据库操作类
    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public static class CacheDbHelper extends SQLiteOpenHelper {
        // 数据库名称
        private static String DATABASE_NAME = "baidu_bde_cache.db";
        // 数据库版本
        private static int DATABASE_VERSION = 5;

        /**
         * 构造函数
         * 
         * @param context 上下文
         */
        public CacheDbHelper(Context context) {
            // The version number is compared with the one stored in the database file; a mismatch
            // triggers onUpgrade or onDowngrade below.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file is first created, and again after either version
         * handler drops the table.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // 创建表。
            db.execSQL(
                    "create table bde_cache_info("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT," // 主键id自增长
                    + "path_md5 TEXT," // path路径的md5值
                    + "file_timestamp TEXT," // 文件修改时间
                    + "file_size TEXT," // 文件长度
                    + "result BLOB" // 序列化result对象之后的字节数组
                    + ")");
        }

        /*
         * (non-Javadoc)
         * @see
         * android.database.sqlite.SQLiteOpenHelper#onDowngrade(android.database
         * .sqlite.SQLiteDatabase, int, int)
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int odlVersion, int newVersion) {
            // 打印一个旧版本和新版本的信息
            Logger.logInfo(EngineConfig.avpSdkName, "BdeCacheDBHelper onDowngrade oldVersion : "
                            +odlVersion +" , newVersion : " + newVersion);
            // Downgrading to any other version drops the table with all cached results instead of
            // migrating it.
            if (odlVersion != newVersion) {
                db.execSQL("drop table if exists bde_cache_info");
                onCreate(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades work the same way as downgrades: the table is dropped, recreated empty, and
            // every cached result must be saved again.
            if (oldVersion != newVersion) {
                db.execSQL("drop table if exists bde_cache_info");
                onCreate(db);
            }
        }
    }
}

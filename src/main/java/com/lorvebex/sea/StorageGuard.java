/*
 * Keeps MD5 hashes of values in a fixed-size marker file named c000c, so a changed value can be
 * detected across runs. On first use it builds a list of candidate directories. It reuses the
 * first one that already holds the file, or else creates the file in the first directory that
 * accepts it. The file is 8192 zero bytes split into 32-byte slots, one hex MD5 per slot, which
 * gives 256 slots. verifyAndStoreMd5 compares a value's hash with its slot and rewrites the slot
 * when they differ. The static fields hold the chosen directory and setup state.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class StorageGuard
{

	public static ArrayList<String> searchPaths = new ArrayList<String>();//权限范围内可操作的文件夹数组

	/**
	 * Directory that holds c000c. It stays empty until a directory is found or created, and while
	 * it is empty every read and write is skipped.
	 */
	public static String basePath = "";

	/**
	 * Set only once a directory is chosen, so a failed setup is tried again on the next call.
	 */
	public static boolean initialized = false;

	/**
	 * Returns true when the value's hash differs from the stored one, and stores the new hash.
	 * Example: slot 3 covers bytes 96 to 127. An all-zero slot reads as empty, so the first call
	 * with a non-empty value writes its hash and returns true, and a repeat call with the same
	 * value returns false. An empty or null value always clears the slot and returns true.
	 */
	public static boolean verifyAndStoreMd5( int slot, String md5_data )
	{
		if ( !TextUtils.isEmpty(md5_data) ) {
			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				byte[] bs = md5.digest(md5_data.getBytes());
				StringBuilder hexString = new StringBuilder();
				for (byte b : bs) {
					String hex = Integer.toHexString(0xFF & b);
					// Pads single-digit bytes, so 0x0a becomes "0a" and the digest always gives 32
					// characters, exactly one slot.
					if (hex.length() == 1) {
						hexString.append('0');
					}
					hexString.append(hex);
				}
				md5_data = hexString.toString();
			}
			catch ( NoSuchAlgorithmException e )
			{
				e.printStackTrace();
				md5_data = "";
			}
		}else {
			md5_data = "";
		}

		String MD5Hex = "";
		boolean boIsModified = true;

		if( !initialized )
		{
			Context context = WxgzHelper.getInstance().getContext();
			// Search order matters: the app's external files directories come first when storage
			// is mounted, then three fixed /sdcard paths. The first directory already holding
			// c000c wins, or else the first one where it can be created.
			searchPaths.clear();

			try
			{
				if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
				{
					File f = context.getExternalFilesDir("/android/wxzs");
					if( f != null )searchPaths.add( f.getAbsolutePath() );
					f = context.getExternalFilesDir( Environment.DIRECTORY_DOWNLOADS );
					if( f!=null )searchPaths.add( f.getAbsolutePath() );
					f = context.getExternalFilesDir( Environment.DIRECTORY_MOVIES );
					if( f!=null ) searchPaths.add( f.getAbsolutePath() );
				}
			}catch( Exception e ){
				e.printStackTrace();
			}

			String packageName = context.getPackageName();
			searchPaths.add( "/sdcard/app" + File.separator + packageName );
			searchPaths.add( "/sdcard/Android/data" + File.separator + packageName );
			searchPaths.add( "/sdcard/data" + File.separator + packageName );

			if( !findExistingDir() )
			{
				for( String path : searchPaths )
				{
					if( createMarkerFile( path )){
						basePath = path;
						initialized = true;
						break;
					}
				}
			}
		}

		try
		{
			if( !TextUtils.isEmpty(basePath) && new File( basePath+"/c000c" ).exists() )
			{
				byte[] md5Buff = new byte[32];

				RandomAccessFile randomFile = new RandomAccessFile( basePath+"/c000c", "rw" );
				randomFile.seek( slot * 32 );
				randomFile.read( md5Buff, 0, 32);
				randomFile.close();

				int zeroNum = 0;
				for( int k=0; k<32; ++k ) {
					if( md5Buff[k] == 0 ) ++zeroNum;
				}
				// Only a slot with at least one nonzero byte counts as a stored hash; an all-zero
				// slot leaves MD5Hex empty.
				if( zeroNum != 32 ) MD5Hex = new String( md5Buff );
			}
		}catch( Exception e ) {
			e.printStackTrace();
		}

		if( !MD5Hex.equals(md5_data) || TextUtils.isEmpty(md5_data) )
		{
			try
			{
				if( !TextUtils.isEmpty(basePath) && new File( basePath+"/c000c" ).exists() )
				{
					try( RandomAccessFile randomFile = new RandomAccessFile( basePath+ "/c000c", "rw" ) ) {
						randomFile.seek( slot * 32 );
						// 空数据写 32 个 0，即清空该槽
						randomFile.write( Arrays.copyOf( md5_data.getBytes(), 32 ), 0, 32 );
					}
				}
			}catch( Exception e ) {
				e.printStackTrace();
			}
		}
		else
		{
			boIsModified = false;
		}

		return boIsModified;
	}

	/**
	 * Creates dir if needed and fills a new c000c with 8192 zero bytes, leaving an existing file
	 * untouched. Returns false on any exception, for example when the directory cannot be made and
	 * opening the file fails.
	 */
	public static boolean createMarkerFile( String dir )
	{
		try
		{
			File file = new File( dir );
			if( !file.exists() ) file.mkdirs();

			if( !new File( dir+"/c000c" ).exists() )
			{
				byte[] buffer = new byte[8192];

				FileOutputStream out = new FileOutputStream(dir+"/c000c");
				out.write( buffer );
				out.close();
			}
			return true;
		}catch( FileNotFoundException e ){
			e.printStackTrace();
		}catch( IOException e ){
			e.printStackTrace();
		}catch( Exception e ){
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Picks the first listed directory that already has c000c, so hashes from an earlier run are
	 * found again before a new file is made.
	 */
	public static boolean findExistingDir()
	{
		for( String path : searchPaths )
		{
			if( new File( path+"/c000c" ).exists() )
			{
				basePath = path;
				initialized = true;
				return true;
			}
		}

		return false;
	}

}

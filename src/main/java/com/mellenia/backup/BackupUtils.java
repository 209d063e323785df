/*
 * Gathers static helpers for the backup app: clearing temporary backup files, launching or finding
 * packages and market pages, reading phone and network state, probing content providers,
 * formatting sizes, showing a bundled history text, building view, send and attach intents,
 * running shell commands, marking an audio file as ringtone, downsampling images and matching file
 * extensions. The methods share no mutable state. deleteTempBackupFile and funcHistory rebuild
 * their paths from BackupSettingConfig or external storage on every call. Many helpers start
 * activities or query the ContentResolver of the Context they are given, so that Context must be
 * able to do so. The nested Defs interface holds version numbers, backup slot indexes, SMS box
 * types and provider URIs.
 */
package com.mellenia.backup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.file.FileResource;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

/**
 * Implements BackupSettingConfig.Defs so that interface's constants can be used unqualified; the
 * nested Defs declared below is a separate interface.
 */
public class BackupUtils implements BackupSettingConfig.Defs {
	
	/**
	 * Chunk size for the read loop in decodeFile.
	 */
	public static final int BUFFER_LEN = 2048;
	public static final String MELLENIA_PATH = "/.MelleNia";
	public static final String HISTORY_NAME = "History";
    /**
     * HISTORY_PATH starts and ends with a slash, so funcHistory can place it between the storage
     * root and the file name without adding separators.
     */
    public static final String HISTORY_PATH = MELLENIA_PATH + "/backup/history/";
	
	/**
	 * Removes the working files a backup leaves in the configured folder: two fixed hidden temp
	 * names and five names built from the configured prefix with .db, .idx, .upt, .db-shm and
	 * .db-wal. Each file is deleted only when it exists as a regular file. A missing file, or a
	 * directory with that name, is left alone. Delete results are not checked, so the method never
	 * reports failure.
	 */
	public static void deleteTempBackupFile(){
	    String sfileTmp = BackupSettingConfig.getFilePath() + "/" + ".backup.tmp";    
	    String sfilexmlTmp = BackupSettingConfig.getFilePath() + "/" + ".backup.xml.tmp";
	    String sfileDb = BackupSettingConfig.getFilePath() + "/" + BackupSettingConfig.getFilePrefix() + ".db";
	    String sfileIdx = BackupSettingConfig.getFilePath() + "/" + BackupSettingConfig.getFilePrefix() + ".idx";
	    String sfileUpt = BackupSettingConfig.getFilePath() + "/" + BackupSettingConfig.getFilePrefix() + ".upt";
	    // The -shm and -wal names are the side files SQLite keeps next to a database in
	    // write-ahead-log mode, so they go together with the .db.
	    String sfileDbShm = BackupSettingConfig.getFilePath() + "/" + BackupSettingConfig.getFilePrefix() + ".db-shm";
	    String sfileDbWal = BackupSettingConfig.getFilePath() + "/" + BackupSettingConfig.getFilePrefix() + ".db-wal";
	    
	    File fileTmp = new File(sfileTmp);
	    if (fileTmp != null){
	        if (fileTmp.isFile()){
	            fileTmp.delete();
	        }
	    }
	    
        File filexmlTmp = new File(sfilexmlTmp);
        if (filexmlTmp != null){
            if (filexmlTmp.isFile()){
                filexmlTmp.delete();
            }
        }
        File fileDb = new File(sfileDb);
        if (fileDb != null){
            if (fileDb.isFile()){
                fileDb.delete();
            }
        }
        File fileIdx = new File(sfileIdx);
        if (fileIdx != null){
            if (fileIdx.isFile()){
                fileIdx.delete();
            }
        }
        File fileUpt = new File(sfileUpt);
        if (fileUpt != null){
            if (fileUpt.isFile()){
                fileUpt.delete();
            }
        }
        
        File fileDbShm = new File(sfileDbShm);
        if (fileDbShm != null){
            if (fileDbShm.isFile()){
                fileDbShm.delete();
            }
        }
        
        File fileDbWal = new File(sfileDbWal);
        if (fileDbWal != null){
            if (fileDbWal.isFile()){
                fileDbWal.delete();
            }
        }
    }
    
	/**
	 * Pairs a package name with an activity name; both package-private fields are set once in the
	 * constructor.
	 */
	static class PackageActivity {
		String packagename;
		String activityname;
		
		public PackageActivity(String packagename, String activityname) {
			super();
			this.packagename = packagename;
			this.activityname = activityname;
		}
	}
	
	/**
	 * getApplicationInfo is called only for its NameNotFoundException, which ends the method with
	 * false when the package is unknown. Returns true only when a launch intent exists and
	 * startActivity did not throw ActivityNotFoundException.
	 */
	public static boolean openApplication(Context context, String strPackageName) {
		boolean ret = false;
		try {
			PackageManager pckMan = context.getPackageManager();
			pckMan.getApplicationInfo(strPackageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			
			Intent intent = pckMan.getLaunchIntentForPackage(strPackageName);
			if (intent != null) {
				// A fresh copy of the launch intent is started; the first lookup served only as
				// the null check.
				intent = new Intent(pckMan.getLaunchIntentForPackage(strPackageName));
				context.startActivity(intent);
				ret = true;
			}
		} catch (PackageManager.NameNotFoundException notfound) {
		} catch (android.content.ActivityNotFoundException notfound) {
		}
		return ret;
	}
	
	/**
	 * Null or empty names return false without asking PackageManager. Otherwise the result is true
	 * exactly when getApplicationInfo finds the package; GET_UNINSTALLED_PACKAGES also lets it
	 * match packages uninstalled with their data kept.
	 */
	public static boolean checkApkExist(Context context, String packageName) {
		boolean ret = false;
		if (packageName == null || "".equals(packageName))
			return ret;
		try {
			context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			ret = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ret;
	}

	/**
	 * An installed package has its launch intent started, and nothing happens when it has none. A
	 * missing package falls back in order to the market details page, then a market search for the
	 * name, and finally a long toast when no activity handles market links.
	 */
	public static void installApplication(Context context, String packageName) {
		try {
			PackageManager pckMan = context.getPackageManager();
			pckMan.getApplicationInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			Intent launch = pckMan.getLaunchIntentForPackage(packageName);
			if (launch != null) {
				Intent intent = new Intent(launch);
				context.startActivity(intent);
			}
		} catch (PackageManager.NameNotFoundException notfound) {
			Uri uri;
			Intent it;
			try {
				uri = Uri.parse("market://details?id=" + packageName);
				it = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(it);
			} catch (android.content.ActivityNotFoundException notfound2) {
				try {
					uri = Uri.parse("market://search?q=" + packageName);
					it = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(it);
				} catch (android.content.ActivityNotFoundException notfound3) {
					Toast.makeText(context, context.getString(R.string.market_no_install), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
    
    /**
     * Returns an empty string when there is no telephony service or the id is null or empty, so
     * callers never receive null.
     */
    public static String getDeviceId(Context context) {
        String deviceId = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(tm == null){
            return deviceId;
        }
        
        deviceId = tm.getDeviceId();
        if(TextUtils.isEmpty(deviceId)){
            deviceId = "";
        }
        return deviceId;
    }

    public static String getPhoneNumber(Context context) {
        String number = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(tm == null){
            return number;
        }
        
        number = tm.getLine1Number();
        if(TextUtils.isEmpty(number)){
            number = "";
        }
        return number;
    }
    
	/**
	 * Looks for a launcher favorite whose title equals appName exactly. Returns true only when the
	 * query yields at least one row; a null cursor counts as not installed.
	 */
	public static boolean judgeShoutcutInstalled(Context context, String appName){
        ContentResolver cResolver = context.getContentResolver();
        boolean isInstallShortcut = false;
        Uri CONTENT_URI=Uri.parse("content://com.android.launcher.settings/favorites?notify=true");
        Cursor c = cResolver.query(CONTENT_URI, new String[]{"title","iconResource"}, "title =?", new String[]{appName}, null);
        if(c != null && c.getCount() > 0){
            isInstallShortcut = true;
        }
        if (c != null) {
            c.close();
        }
        return isInstallShortcut;
    }
    
	/**
	 * The install-shortcut broadcast is sent only when judgeShoutcutInstalled finds no favorite
	 * with that title. The duplicate extra set to false also asks the launcher not to add a second
	 * copy.
	 */
	public static void addSelfShortcut(Context context, String StrName, Parcelable parcel, Intent myIntent){
        if(!judgeShoutcutInstalled(context, StrName)){
            Intent addShortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, StrName);
            addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, parcel);
            addShortcut.putExtra("duplicate", false);
            addShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);
            context.sendBroadcast(addShortcut);
        }
    }

	/**
	 * Returns the row count of an unfiltered query on uri. The result is -1 when uri is null, the
	 * query returns null, or it throws IllegalArgumentException, SQLiteException or
	 * SecurityException. So -1 marks an unreachable provider, while an empty one gives 0.
	 */
	public static int getCount(Context context, Uri uri) {
		if (uri == null) {
			return -1;
		}
		int count = -1;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				count = cursor.getCount();
			}
		}catch (IllegalArgumentException e){}
		catch (SQLiteException e){}
		catch (SecurityException ex) {}
		finally{
			// Closing in finally releases the cursor on both the normal path and the
			// swallowed-exception paths.
			if (cursor != null){
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Probes only whether uri can be queried at all. Returns true when the provider gives back any
	 * cursor, even an empty one, and false on a null uri, a null cursor or a SecurityException.
	 * Other exceptions propagate to the caller.
	 */
	public static boolean getAlarm(Context context, Uri uri) {
		if (uri == null) {
			return false;
		}
		boolean flag = false;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor == null) {
				flag = false;
			} else {
				flag = true;
			}
		} catch (SecurityException e) {
		} finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return flag;
	}
	
	/**
	 * Formats a byte count with binary units: from 1024^3 up it shows two decimals and GB, from
	 * 1024^2 two decimals and MB, and from 1024 one decimal and KB. For example 1536 gives 1.5KB
	 * and 5242880 gives 5.00MB. DecimalFormat follows the default locale, so separators vary.
	 */
	public static String getStringSize(double dLength) {
		String sFileSize;
		DecimalFormat df = new DecimalFormat();
		if (dLength >= 1073741824) {
			df.setMinimumFractionDigits(2);
			df.setMaximumFractionDigits(2);
			sFileSize = df.format(dLength / 1024 / 1024 / 1024) + "GB";
		} else if (dLength >= 1048576) {
			df.setMinimumFractionDigits(2);
			df.setMaximumFractionDigits(2);
			sFileSize = df.format(dLength / 1024 / 1024) + "MB";
		} else if (dLength >= 1024) {
			df.setMinimumFractionDigits(1);
			df.setMaximumFractionDigits(1);
			sFileSize = df.format(dLength / 1024) + "KB";
		} else
			sFileSize = ((int) dLength) + "B";
		return sFileSize;
	}
	
	/**
	 * With external storage mounted, makes sure the history folder exists and deletes every other
	 * entry in it. It then copies the asset History.txt to a file named with the app's version
	 * code if that file is missing, and opens the file with ACTION_VIEW as text/plain. Removed or
	 * unmounted storage only shows a toast. Any exception, such as a missing asset or no viewer,
	 * is printed and swallowed.
	 */
	public static void funcHistory(Context ctx)
    {
        AssetManager asm = ctx.getAssets();
        try
        {
            // MEDIA_REMOVED is tested first so a missing card gets its own message; every other
            // state except MEDIA_MOUNTED gets the generic failure toast.
            if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_REMOVED))
            {
                Toast.makeText(ctx, ctx.getText(R.string.no_sdcard), Toast.LENGTH_LONG).show();
            }
            else if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            {
                Toast.makeText(ctx, ctx.getText(R.string.failed_sdcard_message), Toast.LENGTH_LONG).show();
            }
            else
            {
                // The full storage directory path is used. For /mnt/sdcard the file
                // is "/mnt/sdcard/.MelleNia/backup/history/History<versionCode>.txt".
                String sRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
                // The version code ties the copied file to this build, so after an update a new
                // name is used and the cleanup below drops the old copy.
                int versioncode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
                
                String pathName = sRoot + HISTORY_PATH + HISTORY_NAME + versioncode + ".txt";
                
                File file = new File(sRoot+HISTORY_PATH);
                if (file == null || !file.exists() || !file.isDirectory())
                {
                    // mkdirs also creates missing parents. Its result is not checked; if the
                    // folder still does not exist, opening the output stream below throws into the
                    // outer catch.
                    file.mkdirs();
                }
                // Remove history files of other versions
                File[] array = file.listFiles();
                if (array != null)
                {
                    for (int i = 0; i < array.length; i++)
                    {
                        // Entries are compared by absolute path. pathName is built from the
                        // absolute storage root, so the current version's file matches and
                        // survives.
                        if (!array[i].getAbsolutePath().equals(pathName))
                        {
                            array[i].delete();
                        }
                    }
                }
                file = new File(pathName);
                // The asset is copied only when the file is absent, so an existing copy is reused
                // as it is.
                if (file == null || !file.exists() || !file.isFile())
                {
                    BufferedInputStream inBuff = new BufferedInputStream(asm.open(HISTORY_NAME+".txt"));
                    try
                    {
                        FileOutputStream fOut = new FileOutputStream(pathName);
                        try
                        {
                            byte[] temp = new byte[2048];
                            int byteread = 0; // 读取的字节数
                            int bytesum = 0;
                            // read returns -1 at the end of the asset, and each write covers only
                            // the byteread bytes actually filled.
                            while ((byteread = inBuff.read(temp)) != -1)
                            {
                                bytesum += byteread; // 字节数 文件大小
                                fOut.write(temp, 0, byteread);
                            }
                            fOut.flush();
                        }
                        finally
                        {
                            // The nested finally blocks close the output before the input, and
                            // each stream closes even when copying fails.
                            fOut.close();
                        }
                    }
                    finally
                    {
                        inBuff.close();
                    }
                }
                
                // The viewer receives the absolute path as a file URI with a fixed text/plain
                // type.
                String sFilePath = "file://" + pathName;
                String sType = "text/plain";
                Intent intent = new Intent(
                    android.content.Intent.ACTION_VIEW);
                Uri uri = Uri.parse(sFilePath);
                intent.setDataAndType(uri, sType);
                ctx.startActivity(intent);
            }
    
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
	
	/**
	 * Builds an ACTION_ATTACH_DATA intent. For file URIs with a dot in the path, the passed
	 * mimeType is replaced by what MimeTypeMap gives for the lowercased text after the last dot;
	 * for example /sdcard/a.JPG yields image/jpeg. Other schemes keep mimeType. The type is set
	 * both on the data and as a mimeType extra.
	 */
	public static Intent createSetAsIntent(Uri uri, String mimeType) {

		if (uri.getScheme().equals("file")) {
			int i;
			i = uri.getPath().lastIndexOf('.');
			if (i!=-1) {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				// An extension MimeTypeMap does not know gives null here, and that null replaces
				// the caller's type.
				mimeType = mime.getMimeTypeFromExtension(uri.getPath().substring(
						i + 1).toLowerCase());
			}
		}
		Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		intent.setDataAndType(uri, mimeType);
		intent.putExtra("mimeType", mimeType);
		return intent;
	}
	
	/**
	 * Offers the file to apps that can use an image, through a chooser titled from a string
	 * resource. ctx must be an Activity because of the cast. The read grant flag goes on the inner
	 * intent.
	 */
	public static void setContactPicture(Context ctx, String pathname) {
		File file = new File(pathname);
		String sPath = "file://" + file.getAbsolutePath();
		Intent intent = createSetAsIntent(Uri.parse(sPath), "image/*"); 
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		((Activity)ctx).startActivity(Intent.createChooser(intent, ctx.getText(R.string.menu_setImage)));
	}
	
	/**
	 * Shares the file via ACTION_SEND, with its absolute path as a file URI in EXTRA_STREAM. When
	 * FileResource reports no type, audio/mpeg is used. Any exception, such as no app accepting
	 * the intent, is swallowed, so the call then does nothing.
	 */
	public static void funcSendFile(Context ctx, String pathname){
		File file = new File(pathname);
		String sPath = "file://" + file.getAbsolutePath();
		String sType = FileResource.getFileType(file);
		if (sType == null || sType.equals("")){
            sType = "audio/mpeg";
		}
		try{
			Intent intent = new Intent(Intent.ACTION_SEND); 
	        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(sPath));
	        intent.setType(sType);
	        ctx.startActivity(intent);
		}catch(Exception e){}
	}
	
	/**
	 * Registers a receiver for this app's own actions: on API 33 and up it is not exported, and
	 * below that only apps signed like this one may send to it, so other apps cannot reach it.
	 */
	public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// The string names the permission senders must hold; a null scheduler makes onReceive
			// run on the main thread.
			context.registerReceiver(receiver, filter, "com.mellenia.backup.permission.LOCAL_BROADCAST", null);
		}
	}

	public static void startURL(Context ctx, String url){
		if(!url.startsWith("http://") && !url.startsWith("https://"))
		{
			url = "http://"+url;
		}
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(it);
	}
	
	/**
	 * Returns true as soon as any entry from getAllNetworkInfo reports CONNECTED, and false when
	 * none does, including for an empty array.
	 */
	public static boolean isAvailable(Context context){
		boolean bRet = false;
	    ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] info = mgr.getAllNetworkInfo();
	    for (int i=0; i< info.length; i++) {
	        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
	        	bRet = true;
	        	break;
	        }
	    }
	    
	    return bRet;
	}
	
	/**
	 * Returns false when there is no active network or it is not connected; otherwise true,
	 * whether roaming or not.
	 */
	public static boolean haveInternet(Context context){
		
	    NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

		if (info == null || !info.isConnected()) {
	    	return false;
	    }
	    if (info.isRoaming()) {
	    	return true;
	    }
	    return true;
	}
	
	/**
	 * Starts su, writes the command and then exit to its standard input, and waits for the shell
	 * to end. Returns true whenever this completes without an exception, whatever exit code the
	 * shell returns. The stream is closed and the process destroyed on every path.
	 */
	public static boolean RootCommand(String command) {
		boolean bRet = false;
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			// The trailing exit ends the su shell, which is what lets waitFor return.
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
			bRet = true;
		} catch (Exception e) {
			Log.d("*** DEBUG ***", "ROOT REE " + e.getMessage());
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {}
			}
			if (process != null) {
				process.destroy();
			}
		}
		return bRet;
	}
	
	@SuppressWarnings("null")
    public static boolean RootDeleteFile(Context context, String FileName_in_path) {
        boolean bRet = false;
        Process process = null;
        DataOutputStream os = null;
        try {
            // Each exec starts its own process, which is waited for and destroyed before the
            // next one starts. The last one, rm, is destroyed in finally.
            process = Runtime.getRuntime().exec("mount /system/app");
            process.waitFor();
            process.destroy();
            process = Runtime.getRuntime().exec("chmod 777 /system/app");
            process.waitFor();
            process.destroy();
            process = Runtime.getRuntime().exec("chmod 777 " + FileName_in_path);
            process.waitFor();
            process.destroy();
            process = Runtime.getRuntime().exec("rm " + FileName_in_path );
            process.waitFor();
            bRet = true;
        } catch (Exception e) {
            Log.d("*** DEBUG ***", "ROOT REE " + e.getMessage());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {}
            }
            if (process != null) {
                process.destroy();
            }
        }
        return bRet;
    }
	
	/**
	 * Finds the audio row by exact _data path, flags it as ringtone and alarm in MediaStore and
	 * stores its content URI as the system ringtone. When no row matches, the query is retried
	 * once with a /mnt prefix added or removed. Returns true only when exactly one row matched and
	 * Settings.System.putString succeeded. Null or empty paths, no match in either query, or
	 * several matches give false.
	 */
	public static boolean setRingtone(Context context, String pathname) {
		if (pathname == null) {
			return false;
		}
		if (pathname.equals(""))
		{
			return false;
		}
		boolean flag = false;
		ContentResolver resolver;
		long id;
		String ai[];
		Cursor cursor;
		ContentValues contentvalues;
		Uri uri;
		String str;
		id = 0L;
		resolver = context.getContentResolver();
		ai = (new String[] {
			"_id", "_data", "title"
		});
		str = "_data=?";
		String[] pathArray = new String[] {
			pathname
		};
		cursor = resolver.query(
				android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ai,
				str, pathArray, null);
		try {
			// Exactly one row is required; with several matches neither branch runs and the result
			// stays false.
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				uri = ContentUris
						.withAppendedId(
								android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								id);
				contentvalues = new ContentValues(2);
				contentvalues.put("is_ringtone", "1");
				contentvalues.put("is_alarm", "1");
				resolver.update(uri, contentvalues, null, null);
				boolean result = Settings.System.putString(resolver,
						"ringtone", uri.toString());
				if (result) {
					// Column 2 of the projection, the title, fills the toast text.
					String s = context.getString(R.string.information_ringtone,
							new Object[] {
								cursor.getString(2)
							});
					// Duration 0 is Toast.LENGTH_SHORT.
					Toast.makeText(context, s, 0).show();
				}
				flag = result;
				  
			}
			if (cursor != null && cursor.getCount() == 0) {
				// Retry with the "/mnt" prefix added or removed
				String s2;
			    // For example /sdcard/a.mp3 is retried as /mnt/sdcard/a.mp3, and /mnt/sdcard/a.mp3
			    // as /sdcard/a.mp3.
			    if(!pathname.startsWith("/mnt")) 
				{
			        s2 = "/mnt" + pathname;
			    } 
			    else if(pathname.startsWith("/mnt")) 
			    {
			        s2 = pathname.substring(String.valueOf("/mnt").length());
			    } else {
			        s2 = pathname;
			    }
			    
			    String[] selectionArgs = { s2 };
			    // The first cursor is closed before it is replaced; the finally block closes
			    // whichever cursor remains.
			    cursor.close();
			    cursor = resolver.query(
			            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ai,
			            "_data=?", selectionArgs, null);
			 
			    if (cursor != null && cursor.getCount() == 1) {
			        cursor.moveToFirst();
			 
			        id = cursor.getInt(cursor
			                .getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
			 
			        Uri ringUri = ContentUris.withAppendedId(
			                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
			 
			        ContentValues values = new ContentValues(2);
			        values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
			        values.put(MediaStore.Audio.Media.IS_ALARM, "1");
			        resolver.update(ringUri, values, null, null);
			 
			        boolean result = Settings.System.putString(resolver, Settings.System.RINGTONE, ringUri.toString());
			        if(result) {
			        String s = context.getString(R.string.information_ringtone, new Object[] {
							cursor.getString(2)
						});
			        Toast.makeText(context, s, 0).show();
			        }
			        flag = result;
			    }
			} 			 
		} catch (UnsupportedOperationException e) {
			// Only UnsupportedOperationException from the provider is caught here, and it leaves
			// flag false.
			Log.e("backup error", "couldn't set ringtone flag for id "
					+ id);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return flag;
	}
	
	/**
	 * Reads the whole stream into memory, then decodes it twice: once for bounds only, once with a
	 * sample size that shrinks the image toward dw by dh. The stream is neither closed nor reset
	 * here, so the caller keeps ownership of it. An IOException while reading gives null, as does
	 * data the decoder cannot read.
	 */
	public static Bitmap decodeFile(InputStream fis, double dw, double dh){
		
		byte[] data;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[BUFFER_LEN];
			int n;
			while ((n = fis.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			data = bos.toByteArray();
		} catch (IOException e) {
			return null;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
	    // Bounds-only pass: the decode returns null and only fills outWidth/outHeight, so no
	    // pixel memory is allocated here.
	    o.inJustDecodeBounds = true;
	    BitmapFactory.decodeByteArray(data, 0, data.length, o);

	    int width_tmp = o.outWidth;
	    int height_tmp = o.outHeight;
	    int scale=1;

	    // For a 1000 by 800 image with dw and dh of 300, the loop goes to 500 by 400 with scale 2,
	    // then to 250 by 200 with scale 3. Both sides are then below 300, so the loop stops. scale
	    // grows by one per halving.
	    if(width_tmp > dw || height_tmp > dh){
	        // Halve until both sides are below the requested size
	        while(!(width_tmp < dw) || !(height_tmp < dh)){
	            width_tmp /= 2;
	            height_tmp /= 2;
	            scale++;
	        }
	    }
	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    // RGB_565 stores two bytes per pixel and drops alpha, half the memory of ARGB_8888.
	    o2.inPreferredConfig = Bitmap.Config.RGB_565;
	    o2.inDither = false;
	    o2.inSampleSize=scale;
	    return BitmapFactory.decodeByteArray(data, 0, data.length, o2);
	}
	
	/**
	 * Works one unit higher than getStringSize, treating the input as kilobytes. Values of 1048576
	 * and up print as GB, 1024 and up as MB, and anything smaller with one decimal as KB. For
	 * example 2048 gives 2.00MB and 512 gives 512.0KB.
	 */
	public static String getMemorySize(double  dFileLength) {
		String sFileSize;
		DecimalFormat df = new DecimalFormat();
		if (dFileLength >= 1048576) {
			df.setMinimumFractionDigits(2);
			df.setMaximumFractionDigits(2);
			sFileSize = df.format(dFileLength / 1024 / 1024) + "GB";
		} else if (dFileLength >= 1024) {
			df.setMinimumFractionDigits(2);
			df.setMaximumFractionDigits(2);
			sFileSize = df.format(dFileLength / 1024) + "MB";
		} else {
			df.setMinimumFractionDigits(1);
			df.setMaximumFractionDigits(1);
			sFileSize = df.format(dFileLength) + "KB";
		}
		return sFileSize;
	}
	
	/**
	 * Lowercases the name and tests it against fifteen suffixes read from string resources. The
	 * resource values are not lowercased, so they match only if stored in lower case. A null name
	 * throws.
	 */
	public static boolean isMusicFile(Context context, String newName) {
		return (newName.toLowerCase().endsWith(context.getString(R.string.fmp3))
				|| newName.toLowerCase().endsWith(context.getString(R.string.fm4a))
				|| newName.toLowerCase().endsWith(context.getString(R.string.fwav))
				|| newName.toLowerCase().endsWith(context.getString(R.string.famr))
				|| newName.toLowerCase().endsWith(context.getString(R.string.fawb))
				|| newName.toLowerCase().endsWith(context.getString(R.string.fwma))
				|| newName.toLowerCase().endsWith(context.getString(R.string.fogg))
				|| newName.toLowerCase().endsWith(context.getString(R.string.fqcp))
				|| newName.toLowerCase().endsWith(context.getString(R.string.faac))
				|| newName.toLowerCase().endsWith(context.getString(R.string.fsmf))
				|| newName.toLowerCase().endsWith(context.getString(R.string.fimy))
				|| newName.toLowerCase().endsWith(context.getString(R.string.fxmf))
				|| newName.toLowerCase().endsWith(context.getString(R.string.frtx))
				|| newName.toLowerCase().endsWith(context.getString(R.string.fmxmf))
				|| newName.toLowerCase().endsWith(context.getString(R.string.fmid)));
	}
	
	/**
	 * Applies the same suffix test as isMusicFile against six image suffix resources.
	 */
	public static boolean isImageFile(Context context, String newName) {
		return (newName.toLowerCase().endsWith(context.getString(R.string.fjpeg))
				|| newName.toLowerCase().endsWith(context.getString(R.string.fjpg))
				|| newName.toLowerCase().endsWith(context.getString(R.string.fgif))
				|| newName.toLowerCase().endsWith(context.getString(R.string.fpng))
				|| newName.toLowerCase().endsWith(context.getString(R.string.fbmp))
				|| newName.toLowerCase().endsWith(context.getString(R.string.fico)));
	}
	
	/**
	 * Implementers can use these constants unqualified.
	 */
	public interface Defs {
        // VERSION of file
        public final static int VERSION_1 = 1;
        public final static int VERSION_2 = 2;
        public final static int VERSION_3 = 3;
        public final static int VERSION_4 = 4;
        
        /**
         * The file version in use aliases the newest of the four version numbers.
         */
        public final static int VERSION_FILE = VERSION_4;
        
        public final static int CLOCK_TYPE_DESK = 0;
        public final static int CLOCK_TYPE_ALARM = 1;
        public final static int CLOCK_TYPE_GOOGLE = 2;
        public final static int CLOCK_TYPE_HTC = 3;
        public final static int CLOCK_TYPE_MOTO = 4;
        
        /**
         * -1 keeps the unknown case outside the 0 to 2 range of change kinds.
         */
        public final static int BACKUP_UNKNOWN = -1;
        public final static int BACKUP_ADD = 0;
        public final static int BACKUP_UPT = 1;
        public final static int BACKUP_DEL = 2;

        /**
         * IDX values 0 through 16 give seventeen slots, matching this count; IDX_CONTACT_GROUP
         * takes 17, one past that range.
         */
        public final static int MAX_BACKUP_COUNT = 17;
        // type of backup
        public final static int ID_CONTACT = 0;
        public final static int ID_CONTACT_SIM = 1;
        public final static int ID_CALLLOG = 2;
        public final static int ID_SMS = 3;
        public final static int ID_CALENDAR = 4;
        public final static int ID_BROWSER = 5;
        public final static int ID_ALARM = 6;
        public final static int ID_SETTING = 7;
        
        public final static int IDX_CONTACT_GROUP = 17;
        /**
         * IDX slots are finer than ID types: SMS maps to four slots and calendar to six, each
         * under a single ID.
         */
        public final static int IDX_CONTACT = 0;
        public final static int IDX_CONTACT_SIM = 1;
        public final static int IDX_CALLLOG = 2;
        public final static int IDX_SMS_INBOX = 3;
        public final static int IDX_SMS_FAILED = 4;
        public final static int IDX_SMS_SENT = 5;
        public final static int IDX_SMS_OUTBOX = 6;
        public final static int IDX_CALENDAR = 7;
        public final static int IDX_CALENDAR_ATTENDEES = 8;
        public final static int IDX_CALENDAR_EVENT = 9;
        public final static int IDX_CALENDAR_REMINDER = 10;
        public final static int IDX_CALENDAR_ALERTS = 11;
        public final static int IDX_CALENDAR_EXTENDS = 12;
        public final static int IDX_BROWSER = 13;
        public final static int IDX_BROWSER_SEARCH = 14;
        public final static int IDX_ALARM = 15;
        public final static int IDX_SETTING = 16;
        
        /**
         * Values 0 to 6 match the message type codes used by the platform SMS provider.
         */
        public final static int TYPE_SMS_ALL = 0;
        public final static int TYPE_SMS_INBOX = 1;
        public final static int TYPE_SMS_SENT = 2;
        public final static int TYPE_SMS_DRAFT = 3;
        public final static int TYPE_SMS_OUTBOX = 4;
        public final static int TYPE_SMS_FAILED = 5;
        public final static int TYPE_SMS_QUEUED = 6;
        
        public final static Uri URI_CONTACT_ICC = Uri.parse("content://icc/adn");
        public final static Uri URI_CONTACT_SIM = Uri.parse("content://sim/adn"); 
        
        public final static Uri URI_SMS =  Uri.parse("content://sms");
        public final static Uri URI_SMSAll = Uri.parse("content://sms/all");
        public final static Uri URI_SMSINBOX = Uri.parse("content://sms/inbox");
        public final static Uri URI_SMSFAILED = Uri.parse("content://sms/failed");
        public final static Uri URI_SMSQUEUED = Uri.parse("content://sms/queued");
        public final static Uri URI_SMSSENT = Uri.parse("content://sms/sent");
        public final static Uri URI_SMSDRAFT = Uri.parse("content://sms/draft");
        public final static Uri URI_SMSOUTBOX = Uri.parse("content://sms/outbox");
        public final static Uri URI_SMSUNDELIVERED = Uri.parse("content://sms/undelivered");
        public final static Uri URI_SMSCONERSATIONS = Uri.parse("content://sms/conversations");
        
        public final static Uri URI_CALENDARS = Uri.parse("content://com.android.calendar/calendars");
        public final static Uri URI_CALENDAR_ATTENDEES = Uri.parse("content://com.android.calendar/attendees");
        public final static Uri URI_CALENDAR_EVENT_ENTITIES = Uri.parse("content://com.android.calendar/event_entities");
        public final static Uri URI_CALENDAR_EVENT = Uri.parse("content://com.android.calendar/events");
        public final static Uri URI_CALENDAR_DELETED_EVENT = Uri.parse("content://com.android.calendar/deleted_events");
        
        public final static Uri URI_CALENDAR_WHEN = Uri.parse("content://com.android.calendar/instances/when");
        public final static Uri URI_CALENDAR_WHENBYDAY = Uri.parse("content://com.android.calendar/instances/whenbyday");
        public final static Uri URI_CALENDAR_GROUPBYDAY = Uri.parse("content://com.android.calendar/instances/groupbyday");
        public final static Uri URI_CALENDAR_REMINDARS = Uri.parse("content://com.android.calendar/reminders");
        public final static Uri URI_CALENDAR_ALERTS = Uri.parse("content://com.android.calendar/calendar_alerts");
        public final static Uri URI_CALENDAR_BY_INSTANCE = Uri.parse("content://com.android.calendar/calendar_alerts/by_instance");
        public final static Uri URI_CALENDAR_EXTENDEDPROPERTIES =  Uri.parse("content://com.android.calendar/extendedproperties");  
        
        /**
         * This set repeats the calendar URIs under the calendar authority instead of
         * com.android.calendar.
         */
        public final static Uri URI_CALENDARS_07  = Uri.parse("content://calendar/calendars");
        public final static Uri URI_CALENDAR_ATTENDEES_07 = Uri.parse("content://calendar/attendees");
        public final static Uri URI_CALENDAR_EVENT_ENTITIES_07 = Uri.parse("content://calendar/event_entities");
        public final static Uri URI_CALENDAR_EVENT_07 = Uri.parse("content://calendar/events");
        public final static Uri URI_CALENDAR_DELETED_EVENT_07 = Uri.parse("content://calendar/deleted_events");
        public final static Uri URI_CALENDAR_WHEN_07 = Uri.parse("content://calendar/instances/when");
        public final static Uri URI_CALENDAR_WHENBYDAY_07 = Uri.parse("content://calendar/instances/whenbyday");
        public final static Uri URI_CALENDAR_GROUPBYDAY_07 = Uri.parse("content://calendar/instances/groupbyday");
        public final static Uri URI_CALENDAR_REMINDARS_07 = Uri.parse("content://calendar/reminders");
        public final static Uri URI_CALENDAR_ALERTS_07 = Uri.parse("content://calendar/calendar_alerts");
        public final static Uri URI_CALENDAR_BY_INSTANCE_07 = Uri.parse("content://calendar/calendar_alerts/by_instance");
        public final static Uri URI_CALENDAR_EXTENDEDPROPERTIES_07 =  Uri.parse("content://calendar/extendedproperties"); 
        
        public final static Uri URI_ALARMCLOCK = Uri.parse("content://com.android.deskclock/alarm"); 
        public final static Uri URI_ALARMCLOCK2 = Uri.parse("content://com.android.alarmclock/alarm");
        public final static Uri URI_ALARMGOOGLE = Uri.parse("content://com.google.android.deskclock/alarm");
        public final static Uri URI_ALARMHTC = Uri.parse("content://com.htc.android.alarmclock/alarm");
        /**
         * Unlike the other alarm URIs, this one has no /alarm path segment.
         */
        public final static Uri URI_ALARMMOTO = Uri.parse("content://com.motorola.blur.alarmclock"); 
        
        public final static Uri URI_BOOKMARKS = Uri.parse("content://browser/bookmarks"); 
        public final static Uri URI_SEARCHES = Uri.parse("content://browser/searches");
        
        /**
         * This set uses the com.android.browser authority, while the bookmarks and searches URIs
         * above use browser.
         */
        public final static Uri URI_BROWSER_COMBINED14 = Uri.parse("content://com.android.browser/combined");
        public final static Uri URI_BROWSER_HISTORY14 = Uri.parse("content://com.android.browser/history");
        public final static Uri URI_BROWSER_BOOKMARK14 = Uri.parse("content://com.android.browser/bookmarks");
        public final static Uri URI_BROWSER_SEARCHES14 = Uri.parse("content://com.android.browser/searches");
        
        public final static Uri URI_APN = Uri.parse("content://telephony/carriers");  
        public final static Uri URI_APN_PREFERAPN =  Uri.parse("content://telephony/carriers/preferapn");
        public final static Uri URI_APN_CURRENT = Uri.parse("content://telephony/carriers/current");
        
        
        /**
         * These package names repeat the authorities of the five alarm URIs above.
         */
        public final static String PKG_ALARMCLOCK = "com.android.deskclock";
        public final static String PKG_ALARMCLOCK2 = "com.android.alarmclock";
        public final static String PKG_ALARMGOOGLE = "com.google.android.deskclock";
        public final static String PKG_ALARMHTC = "com.htc.android.alarmclock";
        public final static String PKG_ALARMMOTO = "com.motorola.blur.alarmclock"; 
        
        public final static String PKG_FILEBROWSER = "org.example.FileBrowser";
        
        /**
         * Carriage return plus line feed line terminator.
         */
        public final static String CRLF = "\r\n";
        
        /**
         * Both values are in milliseconds: 5000 and 120000.
         */
        public final static int SLEEP_TIME_5 = 1000*5;
        public final static int SLEEP_TIME_2MIN = 1000 * 60 * 2;
        
    }
}

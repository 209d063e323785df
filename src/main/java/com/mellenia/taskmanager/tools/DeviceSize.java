/*
 * Reports phone memory and storage figures in bytes. The RAM total is parsed from /proc/meminfo
 * and the free RAM comes from ActivityManager. The internal (data directory) and external storage
 * figures come from StatFs as block count times block size, and each used value is total minus
 * available. getFileSize hands a byte count to BackupUtils.getStringSize for display.
 */
package com.mellenia.taskmanager.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.mellenia.backup.BackupUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Memory and storage sizes of the phone, in bytes.
 */
public class DeviceSize {

	private static final String PROC_MEMINFO = "/proc/meminfo";

	private static final String MEM_TOTAL = "MemTotal:";

	/**
	 * The total memory, from the line "MemTotal: N kB" of /proc/meminfo.
	 */
	public static long getMemoryTotal() {
		// Stays 0 when the file cannot be opened or read or has no MemTotal line.
		long total = 0;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(PROC_MEMINFO));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(MEM_TOTAL)) {
					// Example: "MemTotal:  1853440 kB" leaves "1853440", which times 1024 gives
					// 1897922560 bytes.
					String kb = line.substring(MEM_TOTAL.length()).replace("kB", "").trim();
					total = Long.parseLong(kb) * 1024;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The reader is closed in finally so it is released after a read error too.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return total;
	}

	public static long getMemoryNoUse(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		// The free memory figure as ActivityManager.MemoryInfo reports it, in bytes.
		return info.availMem;
	}

	public static String getFileSize(long size) {
		return BackupUtils.getStringSize(size);
	}

	private static long getTotal(String path) {
		StatFs stat = new StatFs(path);
		// Example: 1000000 blocks of 4096 bytes give 4096000000; the long getters keep large
		// volumes from overflowing int.
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	private static long getAvailable(String path) {
		StatFs stat = new StatFs(path);
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	private static String getInternalPath() {
		return Environment.getDataDirectory().getPath();
	}

	public static long getInternalTotalMemorySize() {
		return getTotal(getInternalPath());
	}

	public static long getInternalNouseMemorySize() {
		return getAvailable(getInternalPath());
	}

	public static long getInternalUseMemorySize() {
		// Two separate StatFs reads, so the difference can reflect writes between them.
		return getInternalTotalMemorySize() - getInternalNouseMemorySize();
	}

	/**
	 * The external storage path, or null when it is not mounted.
	 */
	private static String getExternalPath() {
		// Unmounted or missing storage yields null, which the callers below turn into 0.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static long getExternalTotalSize() {
		String path = getExternalPath();
		return path == null ? 0 : getTotal(path);
	}

	public static long getExternalNouseSize() {
		String path = getExternalPath();
		return path == null ? 0 : getAvailable(path);
	}

	public static long getExternalUseSize() {
		// With no card mounted both parts are 0, so the used size is 0.
		return getExternalTotalSize() - getExternalNouseSize();
	}
}

package com.mellenia.file;

import android.content.Context;
import android.content.res.Resources;
import android.webkit.MimeTypeMap;

import com.mellenia.backup.R;

import java.io.File;

/**
 * File types by name: the MIME type used to open, send or pick a file, and its icon in the file
 * list. The kinds come from the extension arrays audioExt, videoExt, imageExt and applicationExt;
 * initResource must run first.
 */
public class FileResource {

	private static final String[] KINDS = {"audio", "video", "image", "application"};

	private static final String[][] mExts = new String[KINDS.length][];

	private static Resources mRes = null;

	private static String mPackage = null;

	public static void initResource(Context context) {
		mRes = context.getResources();
		mPackage = context.getPackageName();
		for (int i = 0; i < KINDS.length; i++) {
			int id = mRes.getIdentifier(KINDS[i] + "Ext", "array", mPackage);
			mExts[i] = id == 0 ? new String[0] : mRes.getStringArray(id);
		}
	}

	/**
	 * The platform's type for the extension, else the kind's type ("audio/*"...), else "".
	 */
	public static String getFileType(File file) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExt(file));
		if (type == null || type.length() == 0) {
			return getFileTypeAgain(file);
		}
		return type;
	}

	/**
	 * The kind's type from the extension arrays ("audio/*", "video/*", "image/*",
	 * "application/*"), or "" when the file is of none of them.
	 */
	public static String getFileTypeAgain(File file) {
		String name = file.getName().toLowerCase();
		for (int i = 0; i < KINDS.length; i++) {
			for (int j = 0; mExts[i] != null && j < mExts[i].length; j++) {
				if (name.endsWith(mExts[i][j].toLowerCase())) {
					return KINDS[i] + "/*";
				}
			}
		}
		return "";
	}

	/**
	 * The drawable f&lt;extension&gt; (fmp3, fapk...), or icon_unknown.
	 */
	public static int getFileIcon(File file) {
		String ext = getExt(file);
		int id = (mRes == null || ext.length() == 0) ? 0 : mRes.getIdentifier("f" + ext, "drawable", mPackage);
		return id == 0 ? R.drawable.icon_unknown : id;
	}

	private static String getExt(File file) {
		String name = file.getName().toLowerCase();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}

/*
 * Applies the user's chosen skin to activity backgrounds and widgets by adding a skin index, given
 * by the caller or read from BackupSettingConfig, to a base drawable id. setBackground picks, in
 * order, a custom image at BackupSettingConfig's path, the skin-indexed background or the default
 * background. It caches the decoded image in static fields shared across activities. Each widget
 * helper does nothing for a null view.
 */
package com.mellenia.backup.preference;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.mellenia.backup.R;
import com.mellenia.file.ImageDecode;

import java.io.File;

// Skin drawables are laid out consecutively; the skin index is added to the first resource id.
public class BackupSkinUtils {
	/**
	 * Holds the last decoded custom background and the path it came from, shared by every activity
	 * that calls setBackground.
	 */
	private static Drawable mBitmap = null;
	private static String mPath     = null;
	public static void setBackground(Activity activity){
		if (activity != null) {
			View view = activity.findViewById(R.id.llBackground);
			if (BackupSettingConfig.getSkinBackground()) {
				String path = BackupSettingConfig.getSkinBackgroundPath();
				if (path != null) {
					File file = new File(path);
					// A missing path, or one that is not a file, falls through to the skin or
					// default background instead of decoding.
					if (file != null && file.exists() && file.isFile()) {
						DisplayMetrics dm = new DisplayMetrics();
						dm = activity.getResources().getDisplayMetrics();  
						// Decodes only when the path differs from the cached one, sized to the
						// screen's pixels; e.g. two screens opened with the same image reuse one
						// drawable, and a new path replaces the cache.
						if (mPath == null || (!mPath.equals(path))) {
							mPath = path;
							Bitmap bitmap = ImageDecode.decodeFile(path, dm.widthPixels, dm.heightPixels);
							mBitmap = ImageDecode.bitmapToDrawable(bitmap);
						}
						view.setBackgroundDrawable(mBitmap);
						
						return;
					}
				}
			}
			if (BackupSettingConfig.getSkinEnable()) {
				final int index = BackupSettingConfig.getSkin();
				// Example: skin 2 selects R.drawable.background + 2, the third drawable in the
				// background run.
				view.setBackgroundResource(R.drawable.background + index);
			} else {
				view.setBackgroundResource(R.drawable.background_def);
			}
		}
	}
	
	public static void setFeatureTitle(Activity activity) {
	}
	
	/**
	 * requestWindowFeature only takes effect if called before the activity's setContentView.
	 */
	public static void setNoFeatureTitle(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	public static void setHeaderTitle(Context context, View view, int skin) {
		if (view != null) {
			view.setBackgroundResource(R.drawable.bg_header + skin);
		}
	}
	
	public static void setListView(Context context, ListView view, int skin) {
		if (view != null) {
			view.setSelector(R.drawable.item + skin);
			view.setDivider(context.getResources().getDrawable(R.drawable.list_item_divider));
		}
	}
	
	public static void setButtonSkin(Context context, Button button, int skin) {
		if (button != null) {
			button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button + skin));
		}	
	}
	
	public static void setButtonSkin(Context context, CheckBox button, int skin) {
		if (button != null) {
			button.setButtonDrawable(context.getResources().getDrawable(R.drawable.ic_checkbox + skin));
		}	
	}
	
	public static void setTableViewSkin(Context context, View view, int skin) {
		if (view != null) {
			view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.table_view_br + skin));
		}
	}
	
	public static void setSyncViewSkin(Context context, View button, int skin) {
		if (button != null) {
			button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sync_view_br + skin));
		}
	}
	
	public static void setCheckBoxSkin(Context context, CheckBox button, int skin) {
		if (button != null) {
			button.setButtonDrawable(context.getResources().getDrawable(R.drawable.ic_checkbox_status + skin));
		}	
	}
	
	public static void setToggleSkin(Context context, ToggleButton button, int skin) {
		if (button != null) {
			button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_toggle_button + skin));
		}	
	}
}

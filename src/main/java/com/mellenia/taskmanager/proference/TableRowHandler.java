/*
 * Reacts to taps and touches on the only-app settings row. A click flips the stored flag to the
 * opposite of the checkbox's current state. ToggleButtonHandler.setOnlyApp then pushes the new
 * value back into the checkbox and recolors the summary text. A press swaps the row background to
 * a skin-specific pressed drawable, and every later action clears it.
 */
package com.mellenia.taskmanager.proference;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.customcontrol.TextViewTicker;
import com.mellenia.backup.preference.BackupSettingConfig;

public class TableRowHandler implements View.OnClickListener, View.OnTouchListener {
	
	private TaskManagerSettingActivity mActivity = null;

	public TableRowHandler(TaskManagerSettingActivity activity) {
		mActivity = activity;
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.trOnlyApp: {
				CheckBox btnOnly		= (CheckBox)mActivity.findViewById(R.id.btnOnlyApp);
				TextViewTicker tvOnlyApp= (TextViewTicker)mActivity.findViewById(R.id.tvOnlyAppMsg);

				// Tapping the row does not toggle the checkbox itself, so the new value is the
				// inverse of its current state; setOnlyApp then checks the box to match.
				TaskManagerConfig.setOnlyApp(!btnOnly.isChecked());
                ToggleButtonHandler.setOnlyApp(mActivity, btnOnly, tvOnlyApp);

				break;
			}

			default:
				break;
		}
	}
	
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Pressed backgrounds are consecutive drawables, one per skin.
            int index = BackupSettingConfig.getSkin();
            v.setBackgroundResource(R.drawable.item + index);
        } else {
        	// Every action other than the press, including move, up and cancel, removes the
        	// pressed background.
        	v.setBackgroundDrawable(null);
        }
    	
        // Returning false leaves the event unconsumed, so the row's click listener still fires.
        return false;
    }

	@SuppressWarnings("unused")
	private void changeColorOfTextChild(TableRow row, int nColorText, int nColorDesc) {
		LinearLayout linearLayout = (LinearLayout)row.getVirtualChildAt(1);
		
		TextView tvTitle = (TextView)linearLayout.getChildAt(0);
		tvTitle.setTextColor(nColorText);
		
		for (int i=1; i<linearLayout.getChildCount(); i++) {
			View tmpView = linearLayout.getChildAt(i);
			if (tmpView instanceof TextView) {
				TextView desc	 = (TextView)linearLayout.getChildAt(i);
				desc.setTextColor(nColorDesc);
			}
		}
	}
}

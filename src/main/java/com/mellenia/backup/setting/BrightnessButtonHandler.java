/*
 * Opens the brightness dialog activity for a result under REQ_BRIGHTNESS. When the settings
 * activity forwards a successful result, it applies the returned level through DeviceControl and
 * refreshes the brightness row. The static updateSummary turns a raw level into a percentage
 * string.
 */
package com.mellenia.backup.setting;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.dialog.DialogBrightnessActivity;

/**
 * 亮度
 */
public class BrightnessButtonHandler implements View.OnClickListener {
    private BackupSettingsActivity mActivity = null;
    /**
     * The settings activity's onActivityResult matches this request code to send the dialog's
     * result back to resultBrightness.
     */
    public static final int REQ_BRIGHTNESS = 0;
    public static final int BRIGHTNESS_DEF = 100;
    public static final int BRIGHTNESS_MAX = 255;
    public static final int BRIGHTNESS_MIN = 0;
    private int mOriginalBrightness = BRIGHTNESS_DEF;

    public BrightnessButtonHandler(BackupSettingsActivity settingsActivity) {
        mActivity = settingsActivity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bnBrightness:
                Intent intent = new Intent(mActivity, DialogBrightnessActivity.class);
                mActivity.startActivityForResult(intent, REQ_BRIGHTNESS);
                break;

            default:
                break;
        }
    }

    /**
     * 返回后处理
     */
    public void resultBrightness(Intent data) {
        // A result without a "value" extra falls back to BRIGHTNESS_DEF, 100, and that level is
        // still applied.
        int progress = data.getIntExtra("value", BRIGHTNESS_DEF);
        DeviceControl.setBacklights(mActivity, progress);
        ToggleButtonHandler.setBrightness(mActivity);
    }

    /**
     * 更新摘要
     */
    public static void updateSummary(BackupSettingsActivity activity, int value) {
        TextView summaryText = ((TextView) activity.findViewById(R.id.tvBrightnessMsg));
        String summary = activity.getResources().getString(R.string.setting_brightness_current);
        // Integer percentage of BRIGHTNESS_MAX, with the multiply done before the divide so it
        // doesn't truncate to 0; adding BRIGHTNESS_MIN (0) changes nothing. Example: 128 gives
        // 12800 / 255 = 50, so "50%"; 100 gives 39%; 255 gives 100%.
        summary = summary + (value + BRIGHTNESS_MIN) * 100 / BRIGHTNESS_MAX + "%";
        summaryText.setText(summary);
    }
}

/*
 * A modal message box whose buttons are chosen by type: both constructors run init, which inflates
 * the layout, finds the views and removes the unwanted button from its container. Both buttons,
 * and the release of the Back key, reach the same listener method onClickOk with the button view.
 * The listener tells the buttons apart by view id. Closing the dialog is left to the listener.
 */
package com.mellenia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellenia.backup.R;

// 提示对话框组件
public class DialogBoxDialog extends Dialog implements View.OnClickListener {
	private static final String TAG = "DialogBoxDialog";
	private static final boolean DBG = false;
	private final OnDialogBoxDialogListener mCallback;
	
	public static final int ID_OK		= 0;	// 只有OK按钮
	public static final int ID_CANCEL	= 1;	// 只有取消按钮(或什么都没有)
	public static final int ID_OKCANCEL = 2;	// OK和取消按钮都有
	
	private LinearLayout mLayout;
	private Button mOK;
	private Button mCancel;
	private TextView mMessage;
	
	public DialogBoxDialog(Context context, OnDialogBoxDialogListener callBack, int theme){
		super(context, theme);
		
		setTitle(R.string.backup_name);
		mCallback = callBack;
		// The short constructor uses the app name as title and keeps both buttons.
		init(ID_OKCANCEL);
	}

	public DialogBoxDialog(Context context, OnDialogBoxDialogListener callBack, int theme, int type, String strTitle){
		super(context, theme);
		
		setTitle(strTitle);
		mCallback = callBack;
		init(type);
	}
	//初始化对话框界面
	public void init(int type){
		// 加载布局文件
		setContentView(R.layout.dialog_dialogbox);
		
		mLayout = (LinearLayout)findViewById(R.id.LinearLayout03);
		mOK = (Button)findViewById(R.id.ButtonOk);
		mCancel = (Button)findViewById(R.id.ButtonCancel);
		mMessage = (TextView) findViewById(R.id.tvMessage);
		// 绑定事件
		mOK.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		
		// Must run after the buttons are looked up, because the chosen type removes a button from
		// mLayout.
		setDialogType(type);
	}
	
	/**
	 * Removal is permanent: a later call with ID_OKCANCEL does not bring a removed button back.
	 * Any value outside the three ids leaves both buttons in place.
	 */
	public void setDialogType(int type){
		switch(type){
		case ID_OK:
			mLayout.removeView(mCancel);
			break;
		case ID_OKCANCEL:
			break;
		case ID_CANCEL:	
			mLayout.removeView(mOK);	
			break;
		}
	}
	
	public void setDialogTitle(String strTitle){
		setTitle(strTitle);
	}
	
	public void setDialogMessage(String strMessage){
		mMessage.setText(strMessage);
	}
	/**
	 * 设置系列按钮样式
	 * @param resId
	 */
	public void setDialogButton(int resId){
		mOK.setBackgroundResource(resId);
		mCancel.setBackgroundResource(resId);
	}
	//处理返回按钮
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch(event.getKeyCode()){
		case KeyEvent.KEYCODE_BACK:
			switch(event.getAction()){
			// The key-down is consumed so the default Back handling never cancels the dialog. Only
			// the release acts.
			case KeyEvent.ACTION_DOWN:
				return true;
			case KeyEvent.ACTION_UP:
				// Back behaves like a Cancel click, so the listener receives the Cancel view even
				// when ID_OK removed that button from the layout.
				onClick(mCancel);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	//关闭对话框
	@Override
	public void dismiss() {
		super.dismiss();
	}
	//设置回调接口
	public interface OnDialogBoxDialogListener{
		public void onClickOk(View view);
	}
	//区分按钮触发事件
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ButtonOk:
		// Both ids share one branch, so the dialog does not dismiss itself here.
		case R.id.ButtonCancel:
			{
				mCallback.onClickOk(v);
			}
			break;
		
		}
	}
	
}

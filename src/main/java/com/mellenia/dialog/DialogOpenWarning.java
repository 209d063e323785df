package com.mellenia.dialog;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mellenia.backup.R;
import com.mellenia.file.FileResource;

import java.io.File;

/**
 * 打开文件列表
 *
 */
public class DialogOpenWarning extends ListActivity {
	public static final int WARING_OPEN= 5;
    /**
     * Name of the last file passed to openFiles; showDialog uses it as the warning title.
     */
    public String mSelectFileName = null;
    /**
     * 打开文件
     *
     * @param file   文件
     */
    public void openFiles(File file)//点击文件后，调用方法自动选择软件打开列表中的文件
    {
    	String sFilePath = "file://" + file.getAbsolutePath();
		String sType = FileResource.getFileType(file);
		mSelectFileName = file.getName();
		if (sType == "") {
			// Only names with the APK extension start an install view. Any other untyped file
			// falls through to the warning.
			boolean isOpen = RunApk(this, file);
			if(!isOpen){
				showDialog(mSelectFileName);
			}
		} else {
        	try {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                Uri uri = Uri.parse(sFilePath);
                intent.setDataAndType(uri, sType);
                startActivity(intent);
            } catch (Exception exception) {
            	exception.printStackTrace();
            	sType = FileResource.getFileTypeAgain(file);
        		if(sType==""){
        			showDialog(mSelectFileName);
        			}
        		else{
        			try{
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(sFilePath);
                        intent.setDataAndType(uri, sType);
                        startActivity(intent);
	        		}catch(Exception ex){
	        			ex.printStackTrace();
	        			showDialog(mSelectFileName);
	        		}
	     }
	  }
	}
    }
    /**
     * Checks the extension taken from the string resource fapk. NEW_TASK lets the launch work from
     * a non-activity context. Returns true once the install view is started.
     */
    public boolean RunApk(Context mContext, File file)//打开APK文件
	{
    	String sFileName = file.getName();
		//判断打开文件
		boolean bFApk = checkExt(sFileName,mContext.getString(R.string.fapk) );
		if (bFApk)//apk
		{
			Intent apkintent = new Intent();
			apkintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			apkintent.setAction(android.content.Intent.ACTION_VIEW);
			apkintent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			mContext.startActivity(apkintent);
			return true;

		}
		return false;
	}


	/**
	 * True only when stringExt occurs at the very end of the lower-cased name. With ".apk":
	 * "Game.APK" finds it at 4 and 8 - 4 = 4 matches, while "a.apk.txt" finds it at 1 and 9 - 1 =
	 * 8 does not. stringExt itself is not lower-cased.
	 */
	private boolean checkExt(String fileExt,String stringExt)
	{
		boolean bResult = true;
		int iCheckNum = fileExt.toLowerCase().lastIndexOf(stringExt);//toLowerCase()大写转小写字母
		if (iCheckNum==-1)
		{
			bResult = false;
		}
		else
		{
			iCheckNum = fileExt.toLowerCase().length() - iCheckNum;
			if (iCheckNum!=stringExt.length())
			{
				bResult = false;
			}
	}
	return bResult;
}
	/**
	 * An overload taking a String, separate from Activity's showDialog(int).
	 */
	private void showDialog(String filename){
		String messaString = getString(R.string.information_content);
		// The message resource is filled with the file name through String.format.
		String content = String.format(messaString, filename);
		Intent intent = new Intent(this, DialogWarningActivity.class);
		intent.putExtra(DialogWarningActivity.HEADER_TITLE, mSelectFileName);
		intent.putExtra(DialogWarningActivity.MESSAGE, content);
		startActivity(intent);
	}
}

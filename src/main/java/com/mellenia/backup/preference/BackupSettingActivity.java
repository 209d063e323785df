/*
 * Runs the backup settings screen: onCreate loads each stored value from BackupSettingConfig into
 * toggles and text rows, and user choices are written back through that same config. Toggle
 * buttons and table rows pass their clicks to ToggleButtonHandler and TableRowHandler. The back,
 * prefix-type and interval buttons come to this activity's onClick, which opens managed dialogs
 * built in onCreateDialog. Choosing a different timer time or interval sets mTimerChg, and
 * onDestroy then re-schedules the backup alarm through the static setAlarm. Results from other
 * activities (a new prefix, a backup folder, a background image) arrive in onActivityResult and
 * refresh the matching rows.
 */
package com.mellenia.backup.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mellenia.backup.R;
import com.mellenia.backup.customcontrol.TextViewTicker;
import com.mellenia.backup.receiver.AlarmSettings;
import com.mellenia.datetime.Datetime;
import com.mellenia.dialog.DialogChangeFileActivity;
import com.mellenia.file.ImageDecode;

import java.util.Date;

/**
 * Acts as the click listener only for the three plain buttons wired in onCreate; every other
 * clickable view goes to one of the two handler objects.
 */
public class BackupSettingActivity extends Activity implements View.OnClickListener{
	public static final int MSG_UPDATE_LIST = 0;
	/**
	 * Request code for the filename-change activity started by showDialogChangeFile;
	 * onActivityResult also switches on codes 1 (backup folder) and 2 (background image), so a new
	 * code must not reuse 0, 1 or 2.
	 */
	public static final int REQ_CODE_CHANGE = 0;
	private ToggleButtonHandler mToggleHandler = null;
	private TableRowHandler mTableHandler = null;
	/**
	 * Display names for the show-type setting, loaded once in onCreate and indexed by the stored
	 * show-type value both there and in the show-type dialog.
	 */
	private String[] mArrayType = null;
	/**
	 * Skin index currently applied to the views; the skin dialog compares the newly stored skin
	 * with it so the views are restyled only when the skin actually changes.
	 */
	private int mShowSkin = 0;
	
	// dialog
	public static final int DLG_SHOWTYPE = 0;
	/**
	 * DLG_NAME and DLG_SKIN_BACKGROUND reach onCreateDialog cases that build no dialog, leaving
	 * its result null.
	 */
	public static final int DLG_NAME = 1;
	public static final int DLG_SKIN_BACKGROUND = 2;
	public static final int DLG_SKIN = 3;
	public static final int DLG_PREFIX_TYPE = 4;
	/**
	 * The only id onPrepareDialog handles, so this picker is reset to mHour and mMinute each time
	 * it is shown.
	 */
	public static final int DLG_TIMER_TIME = 5;
	public static final int DLG_TIMER_INTERVAL = 6;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_setting_activity);
		// The handlers are created before any listener is attached because each findViewById call
		// below hands out these same two instances.
		mToggleHandler = new ToggleButtonHandler(this);
		mTableHandler = new TableRowHandler(this);
		
		findViewById(R.id.btnFileLog).setOnClickListener(mToggleHandler);
		findViewById(R.id.btnDirectrestore).setOnClickListener(mToggleHandler);
		findViewById(R.id.btnClickrow).setOnClickListener(mToggleHandler);
		findViewById(R.id.btnPlayMusic).setOnClickListener(mToggleHandler);
		findViewById(R.id.btnTimerBackup).setOnClickListener(mToggleHandler);
		findViewById(R.id.btnSkinBackground).setOnClickListener(mToggleHandler);
		findViewById(R.id.btnSkinEnable).setOnClickListener(mToggleHandler);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnPrefixType).setOnClickListener(this);
		findViewById(R.id.btnTimerBackupInterval).setOnClickListener(this);
		
		// Each table row gets the same handler as both click and touch listener, so a new row
		// needs both calls to behave like the others.
		findViewById(R.id.trFileLog).setOnClickListener(mTableHandler);
		findViewById(R.id.trDirectrestore).setOnClickListener(mTableHandler);
		findViewById(R.id.trClickrow).setOnClickListener(mTableHandler);
		findViewById(R.id.trPlayMusic).setOnClickListener(mTableHandler);
		findViewById(R.id.trTimerBackup).setOnClickListener(mTableHandler);
		findViewById(R.id.trShowtype).setOnClickListener(mTableHandler);
		findViewById(R.id.trBackupPath).setOnClickListener(mTableHandler);
		findViewById(R.id.trPrefix).setOnClickListener(mTableHandler);
		findViewById(R.id.trSkinBackground).setOnClickListener(mTableHandler);
		findViewById(R.id.trSkin).setOnClickListener(mTableHandler);
		findViewById(R.id.trShortcut).setOnClickListener(mTableHandler);
		findViewById(R.id.trFileLog).setOnTouchListener(mTableHandler);
		findViewById(R.id.trDirectrestore).setOnTouchListener(mTableHandler);
		findViewById(R.id.trClickrow).setOnTouchListener(mTableHandler);
		findViewById(R.id.trPlayMusic).setOnTouchListener(mTableHandler);
		findViewById(R.id.trTimerBackup).setOnTouchListener(mTableHandler);
		findViewById(R.id.trShowtype).setOnTouchListener(mTableHandler);
		findViewById(R.id.trBackupPath).setOnTouchListener(mTableHandler);
		findViewById(R.id.trPrefix).setOnTouchListener(mTableHandler);
		findViewById(R.id.trSkinBackground).setOnTouchListener(mTableHandler);
		findViewById(R.id.trSkin).setOnTouchListener(mTableHandler);
		findViewById(R.id.trShortcut).setOnTouchListener(mTableHandler);
		
		// init the value
		BackupSettingConfig.initPreferences(this);
		
		// The skin index is read after initPreferences and cached in mShowSkin, then passed to
		// every skin call below so the header, rows, buttons and toggles all start in the same
		// skin.
		mShowSkin = BackupSettingConfig.getSkin();
		// set skin
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trFileLog), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trDirectrestore), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trClickrow), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trPlayMusic), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trTimerBackup), mShowSkin);	
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trShowtype), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trBackupPath), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trPrefix), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trSkinBackground), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trSkin), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trShortcut), mShowSkin);
		
		BackupSkinUtils.setButtonSkin(this, (Button) findViewById(R.id.btnPrefixType), mShowSkin);
		BackupSkinUtils.setButtonSkin(this, (Button) findViewById(R.id.btnTimerBackupInterval), mShowSkin);
		
		BackupSkinUtils.setToggleSkin(this, (ToggleButton) findViewById(R.id.btnFileLog), mShowSkin);
		BackupSkinUtils.setToggleSkin(this, (ToggleButton) findViewById(R.id.btnDirectrestore), mShowSkin);
		BackupSkinUtils.setToggleSkin(this, (ToggleButton) findViewById(R.id.btnClickrow), mShowSkin);
		BackupSkinUtils.setToggleSkin(this, (ToggleButton) findViewById(R.id.btnPlayMusic), mShowSkin);
		BackupSkinUtils.setToggleSkin(this, (ToggleButton) findViewById(R.id.btnTimerBackup), mShowSkin);
		BackupSkinUtils.setToggleSkin(this, (ToggleButton) findViewById(R.id.btnSkinBackground), mShowSkin);
		BackupSkinUtils.setToggleSkin(this, (ToggleButton) findViewById(R.id.btnSkinEnable), mShowSkin);
		// load the saved toggle states
		{
			// Each toggle's checked state comes straight from its stored boolean; the
			// background-skin toggle is set later by ToggleButtonHandler.setSkinBackground
			// instead.
			boolean value = BackupSettingConfig.getDirectRestore();
			((ToggleButton) findViewById(R.id.btnDirectrestore)).setChecked(value);
			value = BackupSettingConfig.getClickRow();
			((ToggleButton) findViewById(R.id.btnClickrow)).setChecked(value);
			value = BackupSettingConfig.getPlayMusic();
			((ToggleButton) findViewById(R.id.btnPlayMusic)).setChecked(value);
			value = BackupSettingConfig.getBackupTimeEnable();
			((ToggleButton) findViewById(R.id.btnTimerBackup)).setChecked(value);
			value = BackupSettingConfig.getFileLog();
			((ToggleButton) findViewById(R.id.btnFileLog)).setChecked(value);
			
			value = BackupSettingConfig.getSkinEnable();
			((ToggleButton) findViewById(R.id.btnSkinEnable)).setChecked(value);
		}
		
		// A stored backup time of -1 means none has been chosen; the current clock time then seeds
		// the picker's hour and minute. For example, no saved time at 14:05 gives mHour 14 and
		// mMinute 5.
		Date dt = null;
		if ( BackupSettingConfig.getBackupTime() != -1 ) {
			dt = new Date(BackupSettingConfig.getBackupTime());
		} else {
			dt = new Date();
		}
		// Date.getHours and getMinutes use the local time zone, so these are wall-clock values
		// matching what the TimePickerDialog shows.
		mHour = dt.getHours();
		mMinute = dt.getMinutes();
		
		// The timer message is white while timed backup is enabled and grey otherwise; the colour
		// is chosen only here, when the screen is created.
		TextView tv = (TextViewTicker) findViewById(R.id.tvTimerBackupMsg);
		tv.setText( getTimerBackupMsg() );
		if ( BackupSettingConfig.getBackupTimeEnable() ) {
			tv.setTextColor(Color.WHITE);
		} else {
			tv.setTextColor(Color.GRAY);
		}
		
		// When no backup folder is stored yet, a default is built and saved before the path and
		// log-file rows below read it.
		if ( BackupSettingConfig.getFilePath() == null ) {
			BackupSettingConfig.setFilePath("/" + BackupSettingConfig.Defs.sdcard + BackupSettingConfig.Defs.BACKUP_PATH);
		}
		
		// The stored show type is used directly as an index into R.array.showtype, so it must stay
		// below that array's length.
		int index = BackupSettingConfig.getShowType();
        mArrayType = getResources().getStringArray(R.array.showtype);
        tv = (TextView) findViewById(R.id.tvShowtypeMsg);
        tv.setText(mArrayType[index]);
        
        tv = (TextView) findViewById(R.id.tvBackupPathMsg);
        tv.setText(BackupSettingConfig.getFilePath());
        
        tv = (TextViewTicker) findViewById(R.id.tvPrefixMsg);
        tv.setText(getPrefixMsg());
        
        // The log-file row is the backup folder plus "/logcat.txt", so a folder "/x" shows
        // "/x/logcat.txt"; onActivityResult rebuilds the same text when the folder changes.
        tv = (TextViewTicker) findViewById(R.id.tvFileLogMsg);
        tv.setText(BackupSettingConfig.getFilePath().concat("/").concat("logcat.txt"));
        tv.setTextColor(Color.GRAY);
        
        	/**
        	 * Direct Restore
        	 */
        ToggleButton btn = (ToggleButton) findViewById(R.id.btnDirectrestore);
        TextView tvMsg = (TextView) findViewById(R.id.tvDirectrestoreMsg);
        // The static ToggleButtonHandler helpers pair each toggle with its message view; Click Row
        // and Play Music below follow the same pattern.
        ToggleButtonHandler.setDirectRestore( this, btn, tvMsg );
        
        	/**
        	 * Click Row
        	 */
        btn = (ToggleButton) findViewById(R.id.btnClickrow);
        tvMsg = (TextView) findViewById(R.id.tvClickrowMsg);
        ToggleButtonHandler.setClickRow( this, btn, tvMsg );
        
        btn = (ToggleButton) findViewById(R.id.btnPlayMusic);
        tvMsg = (TextView) findViewById(R.id.tvPlayMusicMsg);
        ToggleButtonHandler.setPlayMusic( this, btn, tvMsg );
        
        ToggleButton btnSkin = (ToggleButton) findViewById(R.id.btnSkinBackground);
        // Called again in onActivityResult after a new background image is accepted, so the toggle
        // reflects the stored background there too.
        ToggleButtonHandler.setSkinBackground(this, btnSkin);
        
        String[] skin = getResources().getStringArray(R.array.skin);
        TextView tvSkin = (TextView) findViewById(R.id.tvSkinMsg);
        // The stored skin also indexes R.array.skin directly, so it must be a valid position in
        // that array.
        tvSkin.setText( skin[BackupSettingConfig.getSkin()] );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// when any attributes changed, set alarm again.
		if ( mTimerChg ) {
			// Re-scheduling waits until the activity is destroyed and passes isRepeat true, so
			// intervals other than monthly also get their repeating alarm set.
			setAlarm( this, true );
		}
	}

	/**
	 * Any view id other than these three falls through the switch and does nothing.
	 */
	public void onClick(View v) {
		switch ( v.getId() ) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnTimerBackupInterval:
				showDialog( DLG_TIMER_INTERVAL );
				break;
			case R.id.btnPrefixType:
				showDialog( DLG_PREFIX_TYPE );
				break;
		}
	}

	/**
	 * Hour and minute of day shown in the time picker, seeded in onCreate and updated by
	 * mTimeSetListener.
	 */
	private int mHour;
	private int mMinute;
	/**
	 * Receives the time the user confirms in the DLG_TIMER_TIME picker and stores it as the backup
	 * time.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Compared before overwriting, so setting the same time again leaves mTimerChg as it
			// was and avoids a needless alarm reset in onDestroy.
			if ( mHour != hourOfDay || mMinute != minute ) {
				mTimerChg = true;
			}
			mHour = hourOfDay;
			mMinute = minute;
			// Only hour and minute matter: the date part is a fixed placeholder from the
			// deprecated Date(year, month, day, ...) constructor, and onCreate and setAlarm read
			// back just getHours and getMinutes.
			Date dt = new Date(0, 0, 0, mHour, mMinute, 0);
			BackupSettingConfig.setBackupTime(dt.getTime());
			
			TextViewTicker tv = (TextViewTicker) findViewById(R.id.tvTimerBackupMsg);
	        tv.setText( getTimerBackupMsg() );
		}
	};
		
	/**
	 * Android's managed dialogs call onCreateDialog once per id and reuse the result, so each
	 * single-choice list preselects the stored value at first display and afterwards keeps the
	 * list's own checked state.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
        switch (id) {
        case DLG_SHOWTYPE:
        	dlg = new AlertDialog.Builder(BackupSettingActivity.this)
                .setTitle( R.string.showtype_title )
                .setSingleChoiceItems( R.array.showtype, BackupSettingConfig.getShowType(),
                		new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The choice is saved and then read back before updating the row, so the
                        // row always shows the value held by BackupSettingConfig.
                        BackupSettingConfig.setShowType( whichButton );
                        int index = BackupSettingConfig.getShowType();
                        TextView tv = (TextView) findViewById(R.id.tvShowtypeMsg);
                        tv.setText( mArrayType[ index ] );
                        
                        // Picking an item saves and closes at once; there is no OK button, and
                        // Cancel closes without saving anything.
                        dialog.dismiss();
                    }
                }
              )
              .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  /* User clicked Cancel */
              }
              })
              .create();
        	break;
        case DLG_PREFIX_TYPE:
        	dlg = new AlertDialog.Builder(BackupSettingActivity.this)
                .setTitle( R.string.backup_fileprefix_type_title )
                .setSingleChoiceItems( R.array.prefixtype, BackupSettingConfig.getPrefixType(),
                		new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The prefix row text depends on both the prefix and its type, so it is
                        // rebuilt whole through getPrefixMsg.
                        BackupSettingConfig.setPrefixType( whichButton );
                        
                        TextViewTicker tv = (TextViewTicker) findViewById(R.id.tvPrefixMsg);
                        tv.setText(getPrefixMsg());
                        
                        dialog.dismiss();
                    }
                }
              )
              .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  /* User clicked Cancel */
              }
              })
              .create();
        	break;
        case DLG_TIMER_TIME:
        	// The false argument gives a 12-hour picker; its starting time is replaced in
        	// onPrepareDialog before each display anyway.
        	dlg = new TimePickerDialog( this, mTimeSetListener, mHour, mMinute, false );
        	break;
        case DLG_TIMER_INTERVAL:
        	dlg = new AlertDialog.Builder(BackupSettingActivity.this)
            .setTitle( R.string.timer_backup_title )
            .setSingleChoiceItems( R.array.timer_backup_interval, BackupSettingConfig.getBackupTimeInterval(),
            		new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Same compare-before-save as the time picker: only a different interval index
                	// flags the alarm for re-scheduling.
                	if ( BackupSettingConfig.getBackupTimeInterval() != whichButton ) {
        				mTimerChg = true;
        			}
                	BackupSettingConfig.setBackupTimeInterval( whichButton );
                    
                    TextViewTicker tv = (TextViewTicker) findViewById(R.id.tvTimerBackupMsg);
                    tv.setText( getTimerBackupMsg() );
                    
                    dialog.dismiss();
                }
            }
          )
          .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
              /* User clicked Cancel */
          }
          })
          .create();
            	break;
        // No dialog is built for these two ids, so dlg stays null.
        case DLG_NAME:
        	break;
        case DLG_SKIN_BACKGROUND:
        	break;
        case DLG_SKIN:
        	dlg = new AlertDialog.Builder(BackupSettingActivity.this)
        	.setIcon(R.drawable.ic_menu_skin)
            .setTitle(R.string.skin_manager)
            .setSingleChoiceItems(R.array.skin, BackupSettingConfig.getSkin(),
            		new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	BackupSettingConfig.setSkin( whichButton );
                	String[] skin = getResources().getStringArray(R.array.skin);
                    TextView tv = (TextView) findViewById(R.id.tvSkinMsg);
                    tv.setText(skin[BackupSettingConfig.getSkin()]);
                    int skin_type = BackupSettingConfig.getSkin();
                    // Restyles only when the chosen skin differs from mShowSkin; the sequence
                    // below mirrors the one in onCreate, so a view added there must be added here
                    // too.
                    if ( skin_type != mShowSkin ) {
                    	mShowSkin = skin_type;
                    	// header drawables are laid out consecutively, one per skin
                    	findViewById(R.id.header_title).setBackgroundResource(R.drawable.bg_header + mShowSkin);
                    	// set skin
                		BackupSkinUtils.setBackground(BackupSettingActivity.this);
                		BackupSkinUtils.setHeaderTitle(BackupSettingActivity.this, findViewById(R.id.header_title), mShowSkin);
                		BackupSkinUtils.setTableViewSkin(BackupSettingActivity.this, findViewById(R.id.trFileLog), mShowSkin);
                		BackupSkinUtils.setTableViewSkin(BackupSettingActivity.this, findViewById(R.id.trDirectrestore), mShowSkin);
                		BackupSkinUtils.setTableViewSkin(BackupSettingActivity.this, findViewById(R.id.trClickrow), mShowSkin);
                		BackupSkinUtils.setTableViewSkin(BackupSettingActivity.this, findViewById(R.id.trPlayMusic), mShowSkin);
                		BackupSkinUtils.setTableViewSkin(BackupSettingActivity.this, findViewById(R.id.trTimerBackup), mShowSkin);	
                		BackupSkinUtils.setTableViewSkin(BackupSettingActivity.this, findViewById(R.id.trShowtype), mShowSkin);
                		BackupSkinUtils.setTableViewSkin(BackupSettingActivity.this, findViewById(R.id.trBackupPath), mShowSkin);
                		BackupSkinUtils.setTableViewSkin(BackupSettingActivity.this, findViewById(R.id.trPrefix), mShowSkin);
                		BackupSkinUtils.setTableViewSkin(BackupSettingActivity.this, findViewById(R.id.trSkinBackground), mShowSkin);
                		BackupSkinUtils.setTableViewSkin(BackupSettingActivity.this, findViewById(R.id.trSkin), mShowSkin);
                		BackupSkinUtils.setTableViewSkin(BackupSettingActivity.this, findViewById(R.id.trShortcut), mShowSkin);
                		
                		BackupSkinUtils.setButtonSkin(BackupSettingActivity.this, (Button) findViewById(R.id.btnPrefixType), mShowSkin);
                		BackupSkinUtils.setButtonSkin(BackupSettingActivity.this, (Button) findViewById(R.id.btnTimerBackupInterval), mShowSkin);
                		
                		BackupSkinUtils.setToggleSkin(BackupSettingActivity.this, (ToggleButton) findViewById(R.id.btnFileLog), mShowSkin);
                		BackupSkinUtils.setToggleSkin(BackupSettingActivity.this, (ToggleButton) findViewById(R.id.btnDirectrestore), mShowSkin);
                		BackupSkinUtils.setToggleSkin(BackupSettingActivity.this, (ToggleButton) findViewById(R.id.btnClickrow), mShowSkin);
                		BackupSkinUtils.setToggleSkin(BackupSettingActivity.this, (ToggleButton) findViewById(R.id.btnPlayMusic), mShowSkin);
                		BackupSkinUtils.setToggleSkin(BackupSettingActivity.this, (ToggleButton) findViewById(R.id.btnTimerBackup), mShowSkin);
                		BackupSkinUtils.setToggleSkin(BackupSettingActivity.this, (ToggleButton) findViewById(R.id.btnSkinBackground), mShowSkin);
                		BackupSkinUtils.setToggleSkin(BackupSettingActivity.this, (ToggleButton) findViewById(R.id.btnSkinEnable), mShowSkin);
                    }
                    
                    dialog.dismiss();
                }
            }
          )
          .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
              /* User clicked Cancel */
          }
          })
          .create();
        	break;
        }
        return dlg;
	}

	/**
	 * Runs before every display of a managed dialog; only the time picker is refreshed, because
	 * the reused dialog would otherwise show the time from its first creation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch ( id ) {
		case DLG_TIMER_TIME:
			TimePickerDialog dlg = (TimePickerDialog) dialog;
			dlg.updateTime(mHour, mMinute);
			break;
		}
    }
	
	/**
	 * Passes the current name under "old_filename"; the answer returns to onActivityResult with
	 * REQ_CODE_CHANGE and the new name under "new_filename".
	 */
	public void showDialogChangeFile(String filename) {
		Intent intent = new Intent(this, DialogChangeFileActivity.class);
		intent.putExtra("header_title", getString(R.string.change_filename) );
		intent.putExtra("old_filename", filename );
		startActivityForResult( intent, REQ_CODE_CHANGE );
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch ( requestCode ) {
		case REQ_CODE_CHANGE:
			// Any result other than RESULT_OK leaves the stored prefix untouched.
			if ( resultCode == RESULT_OK ) {
				String newFilename = data.getStringExtra( "new_filename" );
				BackupSettingConfig.setFilePrefix( newFilename );
				
				TextViewTicker tv = (TextViewTicker) findViewById(R.id.tvPrefixMsg);
		        tv.setText(getPrefixMsg());
			}
			break;
		// Code 1 carries a chosen backup folder as the result Uri; only file-scheme Uris are used,
		// and a null intent, null Uri or other scheme is ignored.
		case 1:
			// backup folder selected
			if ( data != null ) {
				Uri uri = data.getData();
				if ( uri != null ) {
					String sc = uri.getScheme();
					if ( "file".equals(sc) ) {
						BackupSettingConfig.setFilePath(uri.getPath());
						
						// After the folder is saved, both the path row and the log-file row are
						// refreshed, since the log path is derived from the folder.
						TextView tv = (TextView) findViewById(R.id.tvBackupPathMsg);
				        tv.setText( BackupSettingConfig.getFilePath() );
				        
				        TextViewTicker tvf = (TextViewTicker) findViewById(R.id.tvFileLogMsg);
				        tvf.setText(BackupSettingConfig.getFilePath().concat("/").concat("logcat.txt"));
					}
				}
			}
			break;
		// Code 2 carries a chosen background image, with the same null and file-scheme checks as
		// the folder case.
		case 2:
			// background image selected
			if ( data != null ) {
				Uri uri = data.getData();
				if ( uri != null ) {
					String sc = uri.getScheme();
					if ( "file".equals(sc) ) {
						// A file that ImageDecode does not accept as an image gets a toast and
						// returns before saving, so the stored background path changes only for
						// accepted files.
						boolean b = ImageDecode.isImageFile( this, uri.getPath() );
						if ( ! b ) {
							Toast.makeText( this, getString(R.string.file_image_invalid), Toast.LENGTH_SHORT ).show();
							return;
						}
						// The path is saved before the toggle and background are refreshed, since
						// both read the stored path.
						BackupSettingConfig.setSkinBackgroundPath(uri.getPath());

						ToggleButton btnSkin = (ToggleButton) findViewById(R.id.btnSkinBackground);
				        ToggleButtonHandler.setSkinBackground(this, btnSkin);
				        BackupSkinUtils.setBackground( this );
					}
				}
			}
			break;
		}
	}

	/**
	 * Builds the prefix row text: stored prefix, six spaces, the prefix-type label, ": " and the
	 * type name from R.array.prefixtype. With prefix "bk" and type name "Date" the result reads
	 * "bk", six spaces, then the label, ": Date".
	 */
	private String getPrefixMsg() {
		String[] type = getResources().getStringArray(R.array.prefixtype);
        StringBuffer buffer = new StringBuffer();
        buffer.append( BackupSettingConfig.getFilePrefix() );
        buffer.append("      ");
        buffer.append( getString( R.string.backup_fileprefix_type ) );
        buffer.append( ": " );
        buffer.append( type[BackupSettingConfig.getPrefixType()] );
        
        return buffer.toString();
	}
	
	/**
	 * Builds the timer row text: the time part is added only when a time is stored (not -1), while
	 * the interval name is always appended, indexed by the stored interval into
	 * R.array.timer_backup_interval.
	 */
	private String getTimerBackupMsg() {
        String[] timer_interval = getResources().getStringArray(R.array.timer_backup_interval);
        StringBuffer buffer = new StringBuffer();
        if ( BackupSettingConfig.getBackupTime() != -1 ) {
        	buffer.append(getString(R.string.timer_backup_time));
        	buffer.append( Datetime.getTime(BackupSettingConfig.getBackupTime()) );
        	buffer.append("      ");
        }
        buffer.append(getString(R.string.timer_backup_interval));
        buffer.append(timer_interval[BackupSettingConfig.getBackupTimeInterval()]);
        
        return buffer.toString();
	}
	
	/**
	 * Set by the time listener and the interval dialog when the value changes, and read in
	 * onDestroy to decide whether to re-schedule.
	 */
	private boolean mTimerChg = false;
	
	/**
	 * Set the alarm for Backup
	 * @param context
	 */
	public static void setAlarm( Context context, boolean isRepeat ) {
		// A disabled timer cancels the alarm; an enabled timer with no stored time (-1) schedules
		// nothing.
		if ( BackupSettingConfig.getBackupTimeEnable() ) {
			if ( BackupSettingConfig.getBackupTime() != -1 ) {
				// Monthly interval: builds today at the stored hour and minute and, if that moment
				// has already passed, moves it one month ahead and sets a one-shot alarm. For
				// example, now 15 Dec 10:00 with a stored 08:30 gives 15 Jan of next year at
				// 08:30; if today's time is still ahead, nothing is scheduled here.
				if ( BackupSettingConfig.getBackupTimeInterval() == BackupSettingConfig.Defs.BACKUP_TIME_INTERVAL_MONTH ) {
					Date dtBackup = new Date( BackupSettingConfig.getBackupTime() );
					Date dt = new Date();
					Date date_a = new Date( dt.getYear(), dt.getMonth(), dt.getDate(), dtBackup.getHours(), dtBackup.getMinutes(), 0 );
					if ( dt.getTime() > date_a.getTime() ) {
						// Date months are zero-based, so 11 is December, which wraps to January of
						// the following year.
						if ( date_a.getMonth() >= 11 ) {
							date_a.setMonth(0);
							date_a.setYear( date_a.getYear() + 1 );
						} else {
							date_a.setMonth( date_a.getMonth() + 1 );
						}
						AlarmSettings.setAlarm( context, date_a.getTime() );
					}
				} else {
					// Other intervals pass only hour and minute to setAlarmRepeat, and only when
					// isRepeat is true; with false, nothing is scheduled for them.
					if ( isRepeat ) {
						Date dtBackup = new Date( BackupSettingConfig.getBackupTime() );
						AlarmSettings.setAlarmRepeat( context, 
								dtBackup.getHours(), 
								dtBackup.getMinutes() );
					}
				}
			}
		} else {
			AlarmSettings.cancelAlarm(context);
		}
	}
}

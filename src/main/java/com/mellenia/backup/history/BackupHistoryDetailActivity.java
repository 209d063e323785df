/*
 * Shows the entries of one backup history record as a list, where each row has an operation label,
 * a data category and an icon. onCreate reuses an adapter from getLastNonConfigurationInstance
 * when one is returned. Otherwise it sets a new adapter and calls startThread, which reads index
 * positions from the history parcel in the launching intent and hands them to a
 * BackupHistoryDetailThread. Rows come from mLists, a public list that the adapter and the click
 * listener both read by position. Tapping a contact row opens ContactFileDetailActivity for that
 * entry. onDestroy and the back key on the progress dialog both stop the worker if it is still
 * running.
 */
package com.mellenia.backup.history;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.contact.ui.ContactFileDetailActivity;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

import java.util.ArrayList;
import java.util.List;

public class BackupHistoryDetailActivity extends ListActivity implements BackupUtils.Defs, View.OnClickListener
{

	/**
	 * Holds a row's three text views and its icon. It is stored as the row view's tag, so a
	 * recycled row skips the findViewById lookups.
	 */
	class ViewHolders
	{
		public TextView line1;
		public TextView line2;
		public TextView line3;
		public ImageView icon;
	}

	/**
	 * One row of the list. operate picks the operation label (0, 1 or 2), type is matched against
	 * the IDX_ constants from BackupUtils.Defs to pick the icon and category text, and position is
	 * sent as the "position" extra when a contact row is tapped.
	 */
	static class HistoryDetailStruct
	{
		int operate;
		String oldName;
		String newName;
		int type;
		long position;
	}

	private int mSelectPos = -1;

	// 列表
	private MyAdapter mAdapter = null;

	public ListView mListView = null;
	/**
	 * Indexed by list position in both getView and onItemClick, so its order must match the rows
	 * on screen. onDestroy clears it.
	 */
	public List< HistoryDetailStruct > mLists = new ArrayList< HistoryDetailStruct >();
	public ProgressDialog mDialog = null;

	/**
	 * Created the first time startThread runs and reused on later calls.
	 */
	private BackupHistoryDetailThread mThread = null;

	/**
	 * The only id for which onCreateDialog builds a dialog; any other id returns null.
	 */
	public static final int DLG_SHOW_PROGRESS = 1;

	/** 线程消息 */
	public static final int MSG_UPDATE_LIST = 2;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.history_detail_activity );
		mListView = getListView();
		mListView.setOnCreateContextMenuListener( this );
		mListView.setTextFilterEnabled( true );

		int skin = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground( this );
		BackupSkinUtils.setHeaderTitle( this , findViewById( R.id.header_title ) , skin );
		BackupSkinUtils.setListView( this , mListView , skin );
		this.findViewById( R.id.btnBack ).setOnClickListener( this );

		this.findViewById( R.id.llPopupMessage ).setVisibility( View.INVISIBLE );

		// When an adapter comes back here, it is set on the list and no new load is started.
		// Otherwise a fresh adapter is set and startThread begins loading.
		mAdapter = (MyAdapter)getLastNonConfigurationInstance();

		if( mAdapter != null )
		{

			mListView.setAdapter( mAdapter );
		} else
		{
			MyAdapter adapter = new MyAdapter( this );
			mListView.setAdapter( adapter );
			startThread();
		}
		mListView.setOnItemClickListener( mItemListener );

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		this.setListAdapter( null );
		mAdapter = null;
		mLists.clear();

		// Stops the worker only if one exists and isStop reports it is not already stopped, so a
		// thread that was never started is left alone.
		if( ( mThread != null ) && ( !mThread.isStop() ) )
		{
			mThread.stopWorker();
		}

	}

	@Override
	public void onClick( View v )
	{
		switch( v.getId() )
		{
			case R.id.btnBack: // Activity退出
				finish();
				break;
		}

	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;
		switch( id )
		{
			case DLG_SHOW_PROGRESS:
				mDialog = new ProgressDialog( this );
				mDialog.setMessage( getString( R.string.loading ) );
				mDialog.setIndeterminate( true );
				mDialog.setCancelable( true );

				// The back key stops the worker. Returning false leaves the key to the dialog's
				// own handling, and because the dialog is cancelable, back still dismisses it.
				mDialog.setOnKeyListener( new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey( DialogInterface dialog ,
							int keyCode ,
							KeyEvent event )
					{
						switch( keyCode )
						{
							case KeyEvent.KEYCODE_BACK:
								if( ( mThread != null ) && ( !mThread.isStop() ) )
								{
									mThread.stopWorker();
								}
								break;
						}
						return false;
					}
				} );
				dialog = mDialog;
				break;
			default:
				break;
		}

		return dialog;
	}

	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick( AdapterView< ? > arg0 , View arg1 , int arg2 , long arg3 )
		{
			Intent intent = null;
			// arg2 is the clicked row's position and is used directly as the index into mLists.
			// Only IDX_CONTACT rows open a screen; a tap on any other type does nothing.
			HistoryDetailStruct item = mLists.get( arg2 );

			switch( item.type )
			{
				case IDX_CONTACT:
					intent = new Intent( BackupHistoryDetailActivity.this , ContactFileDetailActivity.class );
					intent.putExtra( "version" , VERSION_FILE );
					intent.putExtra( "type" , ContactFileDetailActivity.TYPE_UPDATE );
					intent.putExtra( "position" , item.position );
					startActivity( intent );
					break;
				default:
					break;
			}
		}
	};

	public class MyAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private Context mcontext = null;

		public MyAdapter( Context context )
		{
			mcontext = context;
			mInflater = LayoutInflater.from( mcontext );
		}

		@Override
		public int getCount()
		{
			// The row count follows mLists, so the list shows new entries once the adapter is
			// notified after mLists changes.
			return mLists.size();
		}

		@Override
		public Object getItem( int position )
		{
			return null;
		}

		@Override
		public long getItemId( int position )
		{
			return position;
		}

		@Override
		public View getView( int position , View convertView , ViewGroup parent )
		{
			ViewHolders holder = null;
			String oper = "";
			HistoryDetailStruct item = mLists.get( position );

			if( item == null )
			{
				return null;
			}

			// A row is inflated only when no recycled view is offered; otherwise the holder saved
			// in the view's tag is reused.
			if( convertView == null )
			{
				convertView = mInflater.inflate( R.layout.history_detail_list_item , null );
				holder = new ViewHolders();

				holder.icon = (ImageView)convertView.findViewById( R.id.icon );
				holder.line1 = (TextView)convertView.findViewById( R.id.line1 );
				holder.line2 = (TextView)convertView.findViewById( R.id.line2 );
				holder.line3 = (TextView)convertView.findViewById( R.id.line3 );
				convertView.setTag( holder );
			} else
			{
				holder = (ViewHolders)convertView.getTag();
			}

			// 操作类型：0 添加，1 更新，2 删除
			switch( item.operate )
			{
				// Each case overwrites item.newName with the localized label, so line2 shows the
				// operation rather than a name. For example, operate 1 stores the menu_update text
				// in newName. An operate value outside 0 to 2 leaves newName as it was.
				case 0:
					oper = getString( R.string.menu_add );
					item.newName = oper;
					break;
				case 1:
					oper = getString( R.string.menu_update );
					item.newName = oper;
					break;
				case 2:
					oper = getString( R.string.menu_delete );
					item.newName = oper;
					break;
			}

			// Stays empty when item.type matches no case, so line3 is blank for such rows.
			String type = "";
			switch( item.type )
			{
				case IDX_CONTACT:
					holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_contact ) );
					type = getString( R.string.backup_contacts );
					break;
				case IDX_CONTACT_SIM:
					holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_contact_sim ) );
					type = getString( R.string.backup_contacts_sim );
					break;
				case IDX_CALLLOG:
					holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_call ) );
					type = getString( R.string.backup_calllog );
					break;
				case IDX_SMS_INBOX:
					holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_msg_box ) );
					type = getString( R.string.backup_smart_sms_inbox );
					break;

				case IDX_SMS_FAILED:
					holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_msg_box ) );
					type = getString( R.string.backup_smart_sms_failed );
					break;

				case IDX_SMS_SENT:
					holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_msg_box ) );
					type = getString( R.string.backup_smart_sms_sent );
					break;
				case IDX_SMS_OUTBOX:
					holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_msg_box ) );
					type = getString( R.string.backup_smart_sms_outbox );
					break;
				case IDX_CALENDAR:
					holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_calendar ) );
					type = getString( R.string.backup_smart_calendar );
					break;
				case IDX_CALENDAR_ATTENDEES:
					holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_calendar ) );
					type = getString( R.string.backup_smart_calendar_attendees );
					break;
				case IDX_CALENDAR_EVENT:
					holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_calendar ) );
					type = getString( R.string.backup_smart_calendar_event );
					break;
				case IDX_CALENDAR_REMINDER:
					holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_calendar ) );
					type = getString( R.string.backup_smart_calendar_reminder );
					break;
				case IDX_CALENDAR_ALERTS:
					holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_calendar ) );
					type = getString( R.string.backup_smart_calendar_alert );
					break;
				case IDX_CALENDAR_EXTENDS:
					holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_calendar ) );
					type = getString( R.string.backup_smart_calendar_extend );
					break;
				case IDX_BROWSER:
					holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_search_browser ) );
					type = getString( R.string.backup_smart_browser_bookmark );
					break;
				case IDX_BROWSER_SEARCH:
					holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_browser_search ) );
					type = getString( R.string.backup_smart_browser_search );
					break;
				case IDX_ALARM:
					holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.alarm_selected ) );
					type = getString( R.string.backup_alarm );
					break;
				// Unknown types get the generic cellphone icon and no category text.
				default:
					holder.icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_cellphone ) );
					break;

			}

			// All three texts and colours are set on every call, because a recycled view would
			// otherwise keep the previous row's values.
			holder.line1.setText( item.oldName );
			holder.line2.setText( item.newName );
			holder.line3.setText( type );
			holder.line1.setTextColor( getResources().getColor( R.color.read_font ) );
			holder.line2.setTextColor( Color.BLACK );
			holder.line3.setTextColor( Color.BLACK );
			return convertView;
		}
	}

	/**
	 * Called only from onCreate when no adapter came back from getLastNonConfigurationInstance. It
	 * does nothing when getIntent returns null.
	 */
	private void startThread()
	{
		Intent intent = this.getIntent();
		if( intent != null )
		{
			// The launching intent is expected to carry a BackupHistoryParcel under
			// "HistoryParcel". Its getPosition value is what readHistoryIdxDataPosition turns into
			// the data positions for the worker.
			BackupHistoryParcel h = (BackupHistoryParcel)intent.getParcelableExtra( "HistoryParcel" );
			if( mThread == null )
			{
				mThread = new BackupHistoryDetailThread( this );
			}

			if( mThread != null )
			{
				// stopWorker is called on the thread object before startWorker receives this
				// activity and the new positions, so the stop request always comes first, even on
				// a freshly created thread.
				mThread.stopWorker();
				long[] dataPos = BackupHistoryUtils.readHistoryIdxDataPosition( h.getPosition() );
				mThread.startWorker( this , dataPos );
			}

		}
	}
}

/*
 * Fills a screen list from ActivityManager's running services and lets the user stop one. onResume
 * calls updateList, which refills the shared mLists, recounts foreground and background services
 * and tells MyAdapter to redraw. MyAdapter reads the same list for every row, using pManager for
 * the label and icon and getDescription for the second line. A row tap stores its position in
 * mSelectPos and opens a dialog; its Stop button reaches onClick(DialogInterface, int), which
 * stops that service and calls updateList again.
 */
package com.mellenia.taskmanager;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.taskmanager.tools.DeviceSize;
import com.mellenia.taskmanager.tools.ProcessMemoryUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The running services: each row shows the service's application, its process or state and the
 * memory of its process. A tap asks before the service is stopped.
 */
public class RunningServices extends ListActivity
	implements View.OnClickListener, DialogInterface.OnClickListener
{
	/**
	 * Upper bound passed to getRunningServices, so at most 100 services are listed and counted.
	 */
	private static final int MAX_SERVICES = 100;
	/**
	 * One list object shared by updateList, the adapter and the stop handler; it is refilled in
	 * place so the adapter never needs a new reference, only notifyDataSetChanged.
	 */
	private List<ActivityManager.RunningServiceInfo> mLists = new ArrayList<ActivityManager.RunningServiceInfo>();
	private PackageManager pManager = null;
	private MyAdapter mAdapter = null;
	/**
	 * Row index remembered between the tap and the dialog's answer; -1 until the first tap.
	 */
	private int mSelectPos = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView adds the layout, which is
		// why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.taskmanager_running_services);

		// Set before the adapter is created because getView asks pManager for every row's label
		// and icon.
		pManager = getPackageManager();
		int skin = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), skin);
		BackupSkinUtils.setListView(this, getListView(), skin);
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.task_service_title);
		findViewById(R.id.btnBack).setOnClickListener(this);

		mAdapter = new MyAdapter(this);
		// The list is empty here; onResume fills it.
		setListAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reading on each resume picks up services started or stopped while the screen was hidden,
		// and gives the first fill after onCreate.
		updateList();
	}

	/**
	 * Reads the running services again and counts those in the foreground and in the background.
	 */
	private void updateList() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		mLists.clear();
		// Clearing before adding keeps no rows from the previous read.
		mLists.addAll(am.getRunningServices(MAX_SERVICES));
		// Example: 7 services of which 2 have foreground set show 2 foreground and 7 - 2 = 5
		// background.
		int foreground = 0;
		for (ActivityManager.RunningServiceInfo info : mLists) {
			if (info.foreground) {
				foreground++;
			}
		}
		((TextView)findViewById(R.id.foregroundText)).setText(
				String.format(getString(R.string.service_foreground_processes), foreground));
		((TextView)findViewById(R.id.backgroundText)).setText(
				String.format(getString(R.string.service_background_processes), mLists.size() - foreground));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Kept in a field because the dialog's listener is this activity and receives only the
		// button, not the row.
		mSelectPos = position;
		// Cancel has no listener, so it only closes the dialog; the next tap overwrites
		// mSelectPos.
		new AlertDialog.Builder(this)
			.setTitle(R.string.confirm_stop_service)
			.setMessage(R.string.confirm_stop_service_msg)
			.setPositiveButton(R.string.confirm_stop_stop, this)
			.setNegativeButton(R.string.confirm_stop_cancel, null)
			.show();
	}

	/**
	 * The confirm dialog's Stop button.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// An index that no longer fits the current list, such as -1 or one past a list that shrank
		// on refresh, stops nothing.
		if (mSelectPos < 0 || mSelectPos >= mLists.size()) {
			return;
		}
		Intent intent = new Intent();
		// The intent names the chosen service's component explicitly, so stopService targets
		// exactly that service.
		intent.setComponent(mLists.get(mSelectPos).service);
		stopService(intent);
		// Re-reading drops a service that stopped; one that still runs stays in the list.
		updateList();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// The back button is the only view registered with this listener.
			case R.id.btnBack:
				finish();
				break;
		}
	}

	/**
	 * Restarting, started by its application, or the process it runs in.
	 */
	private String getDescription(ActivityManager.RunningServiceInfo info) {
		// The checks run in priority order: a service that is restarting shows that text even if
		// it is also started, and a started one shows started even if a client package is set.
		if (info.restarting != 0) {
			return getString(R.string.service_restarting);
		}
		if (info.started) {
			return getString(R.string.service_started_by_app);
		}
		// Otherwise the bound client's package name is shown; with none, the process name is the
		// fallback.
		if (info.clientPackage != null) {
			return String.format(getString(R.string.service_client_name), info.clientPackage);
		}
		return String.format(getString(R.string.service_process_name), info.process);
	}

	/**
	 * Non-static so it can read the activity's mLists and pManager and call getDescription.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mLists.size();
		}

		public Object getItem(int position) {
			return mLists.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id, so ids change whenever updateList reorders or drops
			// services.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; only a missing one is inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.taskmanager_running_services_item, null);
			}
			ActivityManager.RunningServiceInfo info = mLists.get(position);
			// The short class name and the unknown icon are defaults, kept when the package lookup
			// below fails.
			String pkgName = info.service.getPackageName();
			CharSequence label = info.service.getShortClassName();
			Drawable icon = getResources().getDrawable(R.drawable.icon_unknown);
			try {
				// NameNotFoundException leaves those defaults in place, so a row is still drawn.
				ApplicationInfo app = pManager.getApplicationInfo(pkgName, 0);
				label = pManager.getApplicationLabel(app);
				icon = pManager.getApplicationIcon(app);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			((ImageView)convertView.findViewById(R.id.icon)).setImageDrawable(icon);
			((TextView)convertView.findViewById(R.id.line1)).setText(label);
			((TextView)convertView.findViewById(R.id.line2)).setText(getDescription(info));
			((TextView)convertView.findViewById(R.id.size)).setText(
					DeviceSize.getFileSize(ProcessMemoryUtil.getMemSizeByPid(info.pid)));
			// The size text comes from the memory of the service's pid, formatted by
			// DeviceSize.getFileSize.
			return convertView;
		}
	}
}

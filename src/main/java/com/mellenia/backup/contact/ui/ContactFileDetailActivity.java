/*
 * Shows one backed-up contact as a list of detail rows and lets the user call, text, email,
 * message or browse from them. onCreate reads the version, type and position extras and loads a
 * StructContact. For a backup it parses the record at that byte offset in the configured backup
 * file; for an update it asks BackupHistoryUtils. addList fills the header views and appends rows
 * to mLists, which the adapter and the click listener both index by list position, so rows must be
 * built before the adapter is set.
 */
package com.mellenia.backup.contact.ui;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.contact.BackupContact;
import com.mellenia.backup.history.BackupHistoryUtils;
import com.mellenia.backup.parse.StructContact;
import com.mellenia.backup.parse.StructContactEmail;
import com.mellenia.backup.parse.StructContactEvent;
import com.mellenia.backup.parse.StructContactIM;
import com.mellenia.backup.parse.StructContactPhone;
import com.mellenia.backup.parse.StructContactPostal;
import com.mellenia.backup.parse.StructContactWebsite;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.datetime.Datetime;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class ContactFileDetailActivity extends ListActivity
	implements BackupUtils.Defs,
			   BackupSettingConfig.Defs {
	
	/**
	 * Intent extra keys read in onCreate: VERSION is the record format version, TYPE picks the
	 * data source, POSITION is the byte offset of the contact record.
	 */
	public static final String VERSION = "version";
	public static final String TYPE = "type";
	public static final String POSITION = "position";
	public static final int TYPE_BACKUP = 0;	// 本地备份
	public static final int TYPE_UPDATE = 1;	// 本地更新
	/**
	 * Default when no TYPE extra is given; onCreate then loads nothing and leaves the list without
	 * an adapter.
	 */
	public static final int TYPE_UNKOWN = 0xFF;	// 未知
	
	/**
	 * Row kinds stored in ContactDetailStruct.type; addList builds no rows for CONTACT_NICK or
	 * CONTACT_ORGANIZA, and getView has no icon case for them.
	 */
	private static final int CONTACT_PHONE = 0;
	private static final int CONTACT_EMAIL = 1;
	private static final int CONTACT_IM = 2;
	private static final int CONTACT_EVENT = 3;
	private static final int CONTACT_POSTAL = 4;
	private static final int CONTACT_WEB = 5;
	private static final int CONTACT_NICK = 6;
	private static final int CONTACT_ORGANIZA = 7;
	private static final int CONTACT_RINGTONE = 8;
	
	private static final String SCHEME_IMTO = "imto";
	
	private int mSkinIndex = 0;
	private int mSelectPos = -1;
	private MyAdapter mAdapter = null;
	
	public ListView mListView = null;
	/**
	 * Row i of this list is adapter position i and click position i, so order here is display
	 * order.
	 */
	public List<ContactDetailStruct> mLists = new ArrayList<ContactDetailStruct>();
	
	/**
	 * One display row: name holds the label text, number holds the shown value (phone number,
	 * address, URL, ringtone name), and subType holds the Android data type or IM protocol.
	 */
	class ContactDetailStruct {
		int type;
		int subType;
		String name;
		String number;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_detail_activity);
        
        mListView = getListView();
        mListView.setOnCreateContextMenuListener(this);
        mListView.setTextFilterEnabled(true);
        
        mSkinIndex = BackupSettingConfig.getSkin();
        BackupSkinUtils.setBackground(this); // 背景皮肤
        BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), mSkinIndex); // Header皮肤
        BackupSkinUtils.setListView(this, mListView, mSkinIndex);
        
        Intent intent = getIntent();
        // A missing version defaults to 1, which selects the URI-based ringtone lookup in addList.
        int version = intent.getIntExtra(VERSION, 1);
        int type = intent.getIntExtra(TYPE, TYPE_UNKOWN);
        long position = intent.getLongExtra(POSITION, -1);
        // Both extras are required; a missing type or position leaves the list empty.
        if(type != TYPE_UNKOWN && position != -1) {
	        StructContact item = null;
	        if(type == TYPE_BACKUP) {
	        	item = getContact(position);
	        } else if(type == TYPE_UPDATE) {
	        	item = BackupHistoryUtils.getStructContact(version, position);
	        }
	        if(item != null) {
		        addList(version, item);
		        // Reuses an adapter handed over across a configuration change if one is returned;
		        // otherwise a new one is built over the same mLists.
		        mAdapter = (MyAdapter)getLastNonConfigurationInstance();
		        if(mAdapter != null) {
		        	mListView.setAdapter(mAdapter);
		        } else {
			        MyAdapter mAdapter = new MyAdapter(this);
			        mListView.setAdapter(mAdapter);
		        }	
				// The click listener is attached only when a contact was found, so an empty screen
				// never indexes mLists.
				mListView.setOnItemClickListener(mItemListener);
	        }
        }
    }
    
    @Override
    protected void onDestroy() {
        // The adapter is detached before mLists is nulled, because the adapter's getCount reads
        // mLists.size() and would fail on a null list.
        this.setListAdapter(null);
        mAdapter = null;
		mLists.clear();
		mLists = null;
        super.onDestroy();
    }
    
    /**
     * Fills the photo, star and name header, then appends rows in a fixed order: phones, emails,
     * IMs, events, addresses, websites, and always one ringtone row last. It never clears mLists,
     * so a second call appends duplicates.
     */
    public void addList(int version, StructContact item) {
    	ContactDetailStruct obj;
    	ImageView ivCantactIcon = (ImageView)findViewById(R.id.ivCantactIcon);
    	// Only the first photo is decoded. Without one, the default avatar is picked by adding the
    	// skin index to a base drawable id, which relies on the skin variants having consecutive
    	// resource ids.
    	if(item.mPhoto != null && item.mPhoto.size() > 0 && item.mPhoto.get(0).photos != null) {
    		Bitmap bitmap = BitmapFactory.decodeByteArray(item.mPhoto.get(0).photos, 0, item.mPhoto.get(0).photos.length);
    		ivCantactIcon.setImageBitmap(bitmap);
    	} else {
    		// 默认头像，按皮肤序号选取
    		ivCantactIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_contact_list_picture + mSkinIndex));
    	}
    	
    	CheckBox chbCantactStar = (CheckBox)findViewById(R.id.chbCantactStar);
    	// Any nonzero starred value checks the star.
    	chbCantactStar.setChecked(item.starred != 0);
    	
    	
    	TextView tvContactName = (TextView)findViewById(R.id.tvContactName);
    	tvContactName.setText(item.display_name);
    	// Phones are listed only when hasPhoneNumber is positive; the other lists are iterated
    	// directly, so they must be non-null.
    	if(item.hasPhoneNumber > 0 && item.mPhone.size() > 0) {	// Phone
    		for(StructContactPhone phone : item.mPhone) {
	    		obj = new ContactDetailStruct();
	    		obj.type = CONTACT_PHONE;
	    		obj.subType = phone.type;
	    		obj.name = getString(ContactUtils.getPhoneTypeLabelResource(phone.type));
	    		obj.number = phone.number;
	    		mLists.add(obj);
	    	}
    	}
    	for(StructContactEmail email : item.mEmail) {	// 电子邮箱
    		obj = new ContactDetailStruct();
    		obj.type = CONTACT_EMAIL;
    		obj.subType = email.type;
    		// For a custom email type, the label resource is used as a format pattern and
    		// email.label is put into it.
    		if(email.type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
    			String format = getString(ContactUtils.getEmailTypeLabelResource(email.type));
    			obj.name = String.format(format, email.label);
    		} else {
    			obj.name = getString(ContactUtils.getEmailTypeLabelResource(email.type));
    		}
    		obj.number = email.data;
    		mLists.add(obj);
    	}
    	for(StructContactIM im : item.mIM) {	// 即时通信
    		obj = new ContactDetailStruct();
    		obj.type = CONTACT_IM;
    		obj.subType = im.protocol;
	    	// Built-in protocols get a resource label; a custom protocol shows customProtocol, or
	    	// label when customProtocol is empty.
	    	if(im.protocol != ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) {
	    		obj.name = getString(ContactUtils.getImTypeLabelResource(im.protocol));
	    	} else {
	    		if(im.customProtocol != null && im.customProtocol.length() > 0) {
	    			obj.name = im.customProtocol;
	    		} else {
	    			obj.name = im.label;
	    		}
	    	}
    		obj.number = im.data;
    		mLists.add(obj);
    	}
    	for(StructContactEvent event : item.mEvent) {	// 记录事件（生日或其他）
    		obj = new ContactDetailStruct();
    		obj.type = CONTACT_EVENT;
    		obj.subType = event.type;
    		obj.name = getString(ContactUtils.getEventTypeLabelResource(event.type));
    		obj.number = event.date;
    		mLists.add(obj);
    	}
    	for(StructContactPostal postal : item.mPostal) {	// 通信地址
    		obj = new ContactDetailStruct();
    		obj.type = CONTACT_POSTAL;
    		obj.subType = postal.type;
    		obj.name = getString(ContactUtils.getPostalTypeLabelResource(postal.type));
    		// Address parts are joined country to street with no separator between them.
    		obj.number = new StringBuilder().append(postal.country)
					.append(postal.region)
					.append(postal.city)
					.append(postal.neighborhood)
					.append(postal.street)
					.toString();
    		mLists.add(obj);
    	}
    	for(StructContactWebsite web : item.mWeb) {	// 网站
    		obj = new ContactDetailStruct();
    		obj.type = CONTACT_WEB;
    		obj.subType = web.type;
    		// Every website row gets the same label whatever its web.type.
    		obj.name = getString(R.string.web_home);
    		obj.number = web.url;
    		mLists.add(obj);
    	}
    	obj = new ContactDetailStruct();
		obj.type = CONTACT_RINGTONE;
		obj.name = getString(R.string.label_ringtone);
		// An empty ringtone shows the default text. Version 1 stores a content URI, so the display
		// name is queried from that URI; later versions store a file path, matched against the
		// DATA column. An unmatched URI keeps the not-found text, but an unmatched path shows an
		// empty string.
		if(item.customRingtone != null && item.customRingtone.length() > 0) {
			String name = getString(R.string.ringtone_nofound);
			if(version <= 1) {
				Uri uri = Uri.parse(item.customRingtone);
				String[] projection = new String[] { MediaStore.Audio.AudioColumns.DISPLAY_NAME };
				Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
				if(cursor != null) {
					if(cursor.moveToFirst()) {
						name = cursor.getString(0);
					}
					cursor.close();
				}
			} else {
				String[] projection = new String[] { MediaStore.Audio.AudioColumns.DISPLAY_NAME };
				String where = new StringBuilder().append(MediaStore.Audio.AudioColumns.DATA)
						.append(" == ?")
						.toString();
				String[] whereArgs = new String[] { item.customRingtone };
				// Only the internal audio store is searched for the stored path.
				Cursor ring = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, projection, where, whereArgs, null);
				if(ring != null) {
					if(ring.moveToFirst()) {
						name = ring.getString(0);
					} else {
						name = "";
					}
					ring.close();
				} else {
					name = "";
				}
			}
			obj.number = name;
		} else {
			obj.number = getString(R.string.ringtone_default);
		}
		mLists.add(obj);
    }
    
	/**
	 * Rebuilds the backup file path from settings, checks the header, then seeks to position and
	 * parses one contact. Any I/O error, including a bad header, is caught and the method returns
	 * null.
	 */
	public StructContact getContact(long position) {
		StructContact item = null;
		String pathFile = BackupSettingConfig.getFilePath();
		int backupType = -1;
		// The default name is <prefix>.hcr. SNSORT appends a six-digit zero-padded index, e.g.
		// index 42 gives <prefix>_000042.hcr. DATE appends the current date-time.
		String pathname = new StringBuilder().append(pathFile).append("/").append(BackupSettingConfig.getFilePrefix()).append(".hcr").toString();
		switch (BackupSettingConfig.getPrefixType()) {
		case PREFIX_TYPE_SNSORT:
			pathname = new StringBuilder().append(pathFile).append("/")
					.append(BackupSettingConfig.getFilePrefix()).append("_")
					.append(String.format("%06d", BackupSettingConfig.getFileNameIndex()))
					.append(".hcr")
					.toString();
			break;
		case PREFIX_TYPE_DATE:
			pathname = new StringBuilder().append(pathFile).append("/")
					.append(BackupSettingConfig.getFilePrefix()).append("_")
					.append(Datetime.getCurrentDatetime2())
					.append(".hcr")
					.toString();
			break;
		}
		RandomAccessFile mReadFile = null;
		try {
			mReadFile = new RandomAccessFile(pathname, "r"); // 文件
			/* 判断文件是否正确 */
			String header = mReadFile.readUTF();
			// The thrown IOException is caught below, so an invalid file yields null rather than a
			// crash.
			if(!"hchinabackup".equals(header)) {
				throw new IOException("HCR file is invalid");
			}
			int mReadVersion = mReadFile.readInt(); // 文件版本
			mReadFile.readInt(); // 位置
			// The seek below is absolute, so these reads do not decide where the record is read;
			// of the header, only mReadVersion is used.
			if(mReadVersion >= 3) {
				mReadFile.readUTF(); // 设备型号
				mReadFile.readUTF(); // 设备版本
				mReadFile.readUTF(); // 手机id
				mReadFile.readUTF(); // 昵称
				mReadFile.readInt(); // 备份次数
				mReadFile.readDouble(); // 经度
				mReadFile.readDouble(); // 纬度
			}
			// position is an absolute byte offset into the file, as passed in the intent.
			mReadFile.seek(position);
			long mTempPosition = BackupDataStream.readLong(mReadFile); // 联系人ID
			// backupType stays -1 when the id is not positive or the file is version 1; only then
			// is there no extra int to read before the contact body.
			if(mTempPosition > 0 && mReadVersion > 1) {
				backupType = BackupDataStream.readInt(mReadFile);
			}
			item = BackupContact.parseContact(mReadVersion, mReadFile, mTempPosition);
			if(item != null) {
				item.backupType = backupType;
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// The file is closed on every path, including after a parse failure.
			if(mReadFile != null) {
				try {
					mReadFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return item;
	}
    
	/**
	 * The position indexes mLists directly. Event, address and ringtone rows have no case and do
	 * nothing when clicked.
	 */
	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener () {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
        	ContactDetailStruct item = mLists.get(position);
        	switch(item.type) {
        	case CONTACT_PHONE: // Phone
        		ContactUtils.initiateCall(ContactFileDetailActivity.this, item.number);
        		break;
        	case CONTACT_EMAIL: { // 电子邮箱
        		try {
					String[] tos = { item.number };
					// Sends a plain-text ACTION_SEND with the address in EXTRA_EMAIL through a
					// chooser; with no handler, a toast is shown instead.
					Intent it = new Intent(Intent.ACTION_SEND);    
					it.setType("text/plain");    
					it.putExtra(Intent.EXTRA_EMAIL, tos);    
					startActivity(Intent.createChooser(it, getString(R.string.backup_contact_email)));
        		} catch(ActivityNotFoundException ex) {
        			Toast.makeText(ContactFileDetailActivity.this, getString(R.string.emailapp_no_install), Toast.LENGTH_SHORT).show();
        		}
        	} break;
        	case CONTACT_IM: { // 即时通信
        		String mWho = null;
	        	int protocol = item.subType;
	        	// subType holds the IM protocol here; -1 skips the provider lookup, which leaves
	        	// mWho null.
	        	if (protocol != -1) {
					mWho = ContactUtils.lookupImProviderNameFromId(protocol);
				}
				try {
					if (!TextUtils.isEmpty(mWho) && !TextUtils.isEmpty(item.number)) {
						mWho = mWho.toLowerCase();
						Uri imUri = new Uri.Builder().scheme(SCHEME_IMTO).authority(mWho).appendPath(item.number).build();
						Intent intent = new Intent(Intent.ACTION_SENDTO, imUri);
						startActivity(intent);
					}
				} catch (ActivityNotFoundException e) {
				}
        	} break;
        	case CONTACT_WEB: // 网站
        		try {
        			String mUrl = item.number;
	        		if(!(item.number.startsWith("http://") || item.number.startsWith("https://"))) {
	        			mUrl = "http://" + item.number;
	        		}
	        		Uri uri = Uri.parse(mUrl);
	        		Intent it = new Intent(Intent.ACTION_VIEW, uri);
	        		startActivity(it);
        		} catch(ActivityNotFoundException ex) {
        		}
        		break;
        	}
        }
    };
	
	// 创建ListItem内容
	public class MyAdapter extends BaseAdapter implements View.OnTouchListener {
		/**
		 * The adapter reads rows straight from the enclosing activity's mLists, so getCount and
		 * getView follow that list's size and order.
		 */
		private Context mcontext = null;
		private LayoutInflater mInflater;
		
		public MyAdapter(Context context) {
			mcontext = context;
			mInflater = LayoutInflater.from(mcontext);
		}
		
		@Override
		public int getCount() {
			return mLists.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			// Item ids are the list positions themselves.
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ContactDetailStruct item = mLists.get(position);
			// A null row yields a null view rather than an exception.
			if(item == null) {
				return null;
			}
			ViewHolders viewHolders = null;
			// Views are inflated once and their child lookups cached in a ViewHolders tag;
			// recycled views reuse the cached children.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.contact_detail_list_item, null);
				viewHolders = new ViewHolders();
				viewHolders.icon = (ImageView)convertView.findViewById(R.id.icon);
				viewHolders.llSms = convertView.findViewById(R.id.llSms);
				viewHolders.line1 = (TextView)convertView.findViewById(R.id.line1);
				viewHolders.line2 = (TextView)convertView.findViewById(R.id.line2);
				convertView.setTag(viewHolders);
			} else {
				viewHolders=(ViewHolders)convertView.getTag();
			}
			
			// The SMS button is hidden first because a recycled view may come from a phone row;
			// only phone rows turn it back on.
			viewHolders.llSms.setVisibility(View.GONE);
			switch(item.type) {
			case CONTACT_PHONE: // phone
				viewHolders.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_cellphone));
				viewHolders.llSms.setVisibility(View.VISIBLE);
				break;
			case CONTACT_EMAIL: // email
				viewHolders.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_email));
				break;
			case CONTACT_IM: // im
				viewHolders.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_qq));
				break;
			case CONTACT_EVENT: // event
				viewHolders.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_birthday));
				break;
			case CONTACT_POSTAL: // postal
				viewHolders.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_company));
				break;
			case CONTACT_WEB: // web
				viewHolders.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_website));
				break;
			case CONTACT_RINGTONE: // Ringtone setting
				viewHolders.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));
				break;
			}
			// The number travels in the view tag, and the listeners are reset on every bind, so a
			// recycled row always texts its current number.
			viewHolders.llSms.setTag(item.number);
			viewHolders.llSms.setOnTouchListener(this);
			viewHolders.llSms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String number = (String)v.getTag();
					ContactUtils.initiateSms(ContactFileDetailActivity.this, number);
				}
			});
			viewHolders.line1.setText(item.name);
			viewHolders.line2.setText(item.number);
			viewHolders.line1.setTextColor(getResources().getColor(R.color.read_font));
			viewHolders.line2.setTextColor(Color.BLACK);
			return convertView;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				switch(v.getId()) {
				case R.id.llSms: {
						// 按下时按皮肤序号设置背景
						int index = BackupSettingConfig.getSkin();
						v.setBackgroundDrawable(getResources().getDrawable(R.drawable.cal_button_selected + index));
					} break;
				default: break;
				}
			} else {
				switch(v.getId()) {
				case R.id.llSms: {
						v.setBackgroundDrawable(null);
					} break;
				default: break;
				}
			}
			return false;
		}
	}
	
	/**
	 * Child views of one list row, cached on the row view's tag by getView.
	 */
	class ViewHolders {
		public View  llSms;
		public ImageView icon;
		public TextView line1;
		public TextView line2;
	}
}

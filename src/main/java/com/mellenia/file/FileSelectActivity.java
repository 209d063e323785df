package com.mellenia.file;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.help.About;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.datetime.Datetime;
import com.mellenia.dialog.DialogChangeFileActivity;
import com.mellenia.dialog.DialogOpenWarning;
import com.mellenia.dialog.DialogWarningActivity;
import com.mellenia.dialog.ScanProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The list behaviour (getListView, setListAdapter, onListItemClick) and openFiles are inherited
 * through DialogOpenWarning, and SLEEP_TIME_5 comes from BackupUtils.Defs.
 */
public class FileSelectActivity extends DialogOpenWarning implements View.OnClickListener, BackupUtils.Defs{

    /**
     * Caches the three views of a recycled row, so getView calls findViewById only when it first
     * inflates that row.
     */
    public static final class ViewHolders {
        public TextView line1;
        public TextView line2;
        public ImageView image;
    }

    /**
     * One list row. line1 is the name that clicks, rename, delete and sorting match on, and line2
     * is the second text line. mFileType holds a FILE_ value that sets sort order and click
     * handling. mPermission is a type letter followed by r or w or '-', such as "drw" for a
     * readable, writable folder.
     */
    public static class RecordItem {
        public String line1;
        public String line2;
        public int nResId;
        public int mFileType;
        public long mFileDate;
        public long mFileSize;
        public String mPermission;
    }

    /**
     * Row types and content types share these values. Sorting puts higher values first, so an up
     * or device row (3) comes before folders (2), which come before files (1).
     */
    public static final int FILE_APPLICATION        = 0;
    public static final int FILE_FILES              = 1;
    public static final int FILE_FOLDER             = 2;
    public static final int FILE_UP                 = 3;
    public static final int FILE_ALL                = 4;

    /**
     * Intent extra keys read in init and addConfirmBtn: the content type, an optional starting
     * directory and the header title.
     */
    public static final String CONTENT_TYPE         = "content_type";
    public static final String CONTENT_PATH         = "FilePath";
    public static final String CONTENT_NAME         = "title";

    /**
     * Package probed in init. When it is not installed, a hint popup is shown, and tapping the
     * popup calls installApplication with this name.
     */
    public static final String PKG_FILEBROWSER      = "guotao.huizhong.FileBrowser";

    public static final int MENU_ABOUT              = 0;
    public static final int MENU_RENAME             = 12;
    public static final int MENU_DELETE             = 13;
    public static final int MENU_SEND               = 14;
    public static final int MENU_RINGTONE           = 17;
    public static final int MENU_WALLPAPER          = 18;

    /**
     * Request codes for the delete-confirm and rename dialog activities, told apart in
     * onActivityResult.
     */
    public static final int REQ_CODE_DELETE         = 0;
    public static final int REQ_CODE_CHANGE         = 1;

    /**
     * Sent from the popup timer thread to mHandler.
     */
    public static final int MSG_HIDE_POPUP          = 3;

    /**
     * Set from the CONTENT_TYPE extra. FILE_FOLDER and FILE_APPLICATION send a picked file to
     * openFiles, and any other value returns it as the result. Only types other than FILE_FILES
     * and FILE_APPLICATION get confirm buttons.
     */
    protected int mContentType                      = FILE_FILES;
    /**
     * The browser starts at the full storage directory path, for example "/sdcard".
     */
    private String mSdcard                          = Environment.getExternalStorageDirectory().getAbsolutePath().substring(1);
    /**
     * Every row path is built as mCurDir + "/" + line1. At "/" this gives "//name", which the
     * java.io.File constructor normalizes to "/name".
     */
    private String mCurDir                          = "/" + mSdcard;
    private ListView mListView                      = null;
    /**
     * Backing data for MyAdapter. funcFill rebuilds it, and addItem, delItem and addItemRefursh
     * edit it in place.
     */
    private List<RecordItem> mLists                 = new ArrayList<RecordItem>();
    /**
     * Static, so every instance of this activity shares these sort settings. They are passed to
     * sortCollection on each insertion.
     */
    protected static int mSort                      = 0;
    protected static boolean mAscending             = false;
    private BroadcastReceiver mUnmountReceiver      = null;
    private FileOperator mOperator                  = new FileOperator(this);
    private ScanProgressDialog mDlgProgress         = null;
    /**
     * Name, relative to mCurDir, of the entry that the last rename, delete or set-as acted on. The
     * broadcast receiver and the progress listener read it back when an operation completes.
     */
    private String mSelFileName                     = "";

    /**
     * The null check makes this register at most once, for media eject and mount. The "file" data
     * scheme is needed because these broadcasts carry a file: data Uri, and a filter with no
     * scheme would not match them. When storage changes while the user is at "/" or under the
     * storage path, the current directory is listed again, so entries that vanished or appeared
     * are shown.
     */
    public void registerExternalStorageListener() {
        if (mUnmountReceiver == null) {
            mUnmountReceiver = new BroadcastReceiver(){

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    String sStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

                    if (action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        if (mCurDir.equals("/") || mCurDir.startsWith(sStorageDir)) {
                            File file = new File(mCurDir);
                            funcBrowseTo(file);
                        }
                    }
                }
            };

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iFilter.addDataScheme("file");
            registerReceiver(mUnmountReceiver, iFilter);
        }
    }

    /**
     * Receives FileOperator progress. value/total is scaled to 0..1000: for example, 3 of 12 gives
     * 3000/12 = 250. A total of 0 closes the dialog at once. At 1000 the dialog closes and the
     * list is patched: a delete drops the row named mSelFileName, a copy or move adds it when
     * absent, and any other command lists mCurDir again. The second chain then sets the dialog
     * title and message for the command.
     */
    public BroadcastReceiver mFile = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String command = intent.getStringExtra("command");
            int value = intent.getIntExtra("value", 0);
            // A missing total defaults to 1000, so a value of 400 alone maps straight to position
            // 400.
            int total = intent.getIntExtra("total", 1000);

            if (action.equals(FileOperator.BR_FILE_ACTION)) {
                if (total == 0) {
                    mDlgProgress.dismiss();
                    mOperator.removeMsgOperator();
                } else {
                    int nPosition = value * 1000 / total;
                    mDlgProgress.setDialogCurrentTotal(value + "/" + total);
                    mDlgProgress.setDialogPosition(nPosition);

                    if (nPosition >= 1000) {
                        mDlgProgress.dismiss();
                        mOperator.removeMsgOperator();

                        if (FileOperator.BR_FILE_DELE.equals(command)) {
                            delItem(mSelFileName, true);
                        } else if (FileOperator.BR_FILE_COPY.equals(command) || FileOperator.BR_FILE_MOVE.equals(command)) {
                            if (!foundItem(mSelFileName)) {
                                addItemRefursh(mCurDir + "/" + mSelFileName);
                            }
                        } else {
                            funcBrowseTo(new File(mCurDir));
                        }
                    }
                }

                if (FileOperator.BR_FILE_MOVE.equals(command)) {
                    showDialogTitle(getString(R.string.files_move));
                    String name = intent.getStringExtra("FileName");
                    showDialogProgressContent(name);
                } else if (FileOperator.BR_FILE_COPY.equals(command)) {
                    showDialogTitle(getString(R.string.files_copy));
                    String name = intent.getStringExtra("FileName");
                    showDialogProgressContent(name);
                } else if (FileOperator.BR_FILE_DELE.equals(command)) {
                    showDialogTitle(getString(R.string.files_delete));
                    String name = intent.getStringExtra("FileName");
                    showDialogProgressContent(name);
                } else if (FileOperator.BR_FILE_TOTAL.equals(command)) {
                    String message = getString(R.string.files_totals) + total;
                    showDialogProgressContent(message);
                } else if (FileOperator.BR_FILE_ERROR.equals(command)) {
                    String name = intent.getStringExtra("FileName");
                    if (name != null && !name.equals("")) {
                        String message = getString(R.string.files_error) + name;

                        showDialogProgressContent(message);
                        mOperator.removeMsgOperator();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before init looks up views. FileResource.initResource runs before
        // init, whose first listing calls FileResource.getFileIcon.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_select_list_view);

        registerExternalStorageListener();

        IntentFilter filter = new IntentFilter();
        filter.addAction(FileOperator.BR_FILE_ACTION);
        registerReceiver(mFile, filter);

        FileResource.initResource(this);
        init();
    }

    /**
     * Unregisters both receivers registered in onCreate, so they stop calling into a finished
     * activity.
     */
    protected void onDestroy() {
        super.onDestroy();

        mLists.clear();

        if (mFile != null) {
            unregisterReceiver(mFile);
        }

        if (mUnmountReceiver != null) {
            unregisterReceiver(mUnmountReceiver);
        }
    }

    /**
     * id equals the row position (MyAdapter.getItemId), so it indexes mLists directly. An up row
     * moves to the parent. Every other row, including a device row at "/", is opened by its name
     * under mCurDir, and funcBrowseTo then lists a directory or opens a file.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        RecordItem item = mLists.get((int)id);

        if (item != null) {
            if (item.mFileType == FILE_UP && !mCurDir.equals("/")) {
                funcUpOneLevel();
            } else {
                File file = new File(mCurDir + "/" + item.line1);
                funcBrowseTo(file);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, MENU_ABOUT, 0, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
        return true;
    }

    /**
     * Only About is handled: it starts the About activity with the app icon and name as extras.
     * Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = new Intent();

        switch (item.getItemId()) {
            case MENU_ABOUT: {
                int logo = R.drawable.icon;
                String filename = getString(R.string.backup_name);
                intent.setClass(this, About.class);
                intent.putExtra("about_logo", logo);
                intent.putExtra("about_filename", filename);
                startActivity(intent);
            }
            break;
        }
        return false;
    }

    /**
     * Builds the per-row menu: rename and delete under the storage path, ringtone for music or
     * set-as for images, and send for an existing regular file.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        String mName = mLists.get((int)info.id).line1;
        File file = new File(mCurDir);
        String filePath = mCurDir.replaceFirst("/", "");
        String sStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath().substring(1);

        // Rename and delete are offered only below "/", inside the storage path, and never on the
        // up row. The leading slash is dropped first so that "/sdcard/x" compares as "sdcard/x"
        // against the storage path without its leading slash.
        if (file.getParent() != null && filePath.startsWith(sStorageDir) && !mName.equals(getString(R.string.up_one_level))) {
            menu.add(0, MENU_RENAME, 0, R.string.menu_rename);
            menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
        }

        // Music and image are exclusive: a name judged to be music never gets the set-as entry.
        if (BackupUtils.isMusicFile(this, mName)) {
            menu.add(0, MENU_RINGTONE, 0, R.string.menu_ringtone);
        } else if (BackupUtils.isImageFile(this, mName)) {
            menu.add(0, MENU_WALLPAPER, 0, R.string.menu_set_as);
        }

        File sendFile = new File(mCurDir + "/" + mName);
        if (sendFile.exists() && sendFile.isFile()) {
            menu.add(0, MENU_SEND, 0, R.string.menu_send_file);
        }

        menu.setHeaderTitle(getText(R.string.menu_filebrowser));
    }

    /**
     * info.id is the row position, as in onListItemClick. Rename and delete only record the row
     * name and open a dialog, and the real work waits for onActivityResult. Set-as records
     * mSelFileName and passes the full path to setContactPicture.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        boolean nRet = true;
        switch (item.getItemId()) {
            case MENU_SEND:
                BackupUtils.funcSendFile(this, mCurDir + "/" + mLists.get((int)info.id).line1);
                break;
            case MENU_RINGTONE: {
                String pathname = mCurDir + "/" + mLists.get((int)info.id).line1;
                BackupUtils.setRingtone(getApplicationContext(), pathname);
            }
            break;
            case MENU_WALLPAPER:
                mSelFileName = mLists.get((int)info.id).line1;

                BackupUtils.setContactPicture(this, mCurDir + "/" + mLists.get((int)info.id).line1);
                break;
            case MENU_RENAME:
                funcChangeFile((int)info.id);
                break;
            case MENU_DELETE:
                funcDeleteFile((int)info.id);
                break;
            default:
                nRet = super.onContextItemSelected(item);
        }

        return nRet;
    }

    /**
     * Back and cancel close without setting a result. The confirm button returns mCurDir itself as
     * the chosen path, and does nothing while the content type is FILE_FILES.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
            case R.id.ButtonCancel:
                finish();

                break;
            case R.id.llPopupMsg:
                BackupUtils.installApplication(this, PKG_FILEBROWSER);
                break;
            case R.id.ButtonOk: {
                if (mContentType != FILE_FILES) {
                    File file = new File(mCurDir);
                    funcOpenPath(file);
                }
            }
            break;
        }
    }

    /**
     * Reads the intent extras before the first listing, because addConfirmBtn may replace mCurDir
     * with the CONTENT_PATH directory. The title falls back to a default string when the extra is
     * missing or empty. Skin resources are chosen by the index from BackupSettingConfig.
     */
    private void init() {
        mListView = getListView();

        mListView.setOnCreateContextMenuListener(this);
        mListView.setTextFilterEnabled(true);

        String title = null;

        Intent intent = getIntent();
        if (intent != null) {
            addConfirmBtn(intent);

            title = intent.getStringExtra(CONTENT_NAME);
        }

        if (title == null || title.length() <= 0) {
            title = getString(R.string.file_select_name);
        }
        ((TextView)findViewById(R.id.tvHeaderTitle)).setText(title);

        mDlgProgress = new ScanProgressDialog(this, mDlgProgressListener, R.style.NoTitleDialog, getString(R.string.backup_name));
        int index = BackupSettingConfig.getSkin();
        BackupSkinUtils.setBackground(this);
        BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), index);
        BackupSkinUtils.setListView(this, mListView, index);
        BackupSkinUtils.setButtonSkin(this, (Button)findViewById(R.id.ButtonOk), index);
        BackupSkinUtils.setButtonSkin(this, (Button)findViewById(R.id.ButtonCancel), index);

        // The popup background is the dialogue_info drawable id offset by the skin index.
        findViewById(R.id.popupInfo).setBackgroundResource(R.drawable.dialogue_info + index);

        findViewById(R.id.llPopupMsg).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);

        if (!BackupUtils.checkApkExist(this, PKG_FILEBROWSER)) {
            findViewById(R.id.llPopupMsg).setVisibility(View.VISIBLE);

            // Hide the install hint again after five seconds
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(SLEEP_TIME_5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The timer thread must not touch views, so it posts MSG_HIDE_POPUP to
                    // mHandler, which hides the popup on the thread that created the handler.
                    mHandler.sendEmptyMessage(MSG_HIDE_POPUP);
                }
            }).start();
        }

        // First listing of the start directory. funcBrowseTo already installs an adapter, and
        // another is set right after.
        File file = new File(mCurDir);
        funcBrowseTo(file);

        MyAdapter adapter = new MyAdapter(this);
        setListAdapter(adapter);
    }

    /**
     * Null or missing paths are ignored. A directory becomes mCurDir, is listed, and gets a new
     * adapter over mLists. A regular file goes to funcOpenFile. Something that exists but is
     * neither falls back to listing "/".
     */
    private void funcBrowseTo(File file) {
        if (file != null && file.exists()) {
            if(file.isDirectory()) {
                mCurDir = file.getAbsolutePath().toString();

                funcFill(file.listFiles());

                MyAdapter adapter = new MyAdapter(this);
                setListAdapter(adapter);
            } else if(file.isFile()) {

                funcOpenFile(file);

            } else {

                funcBrowseTo(new File("/"));

            }
        }
    }

    /**
     * Clears mLists, adds an up row unless mCurDir is the root, then adds one row per entry. The
     * up row's line2 is the current folder name, such as "Music" for /sdcard/Music. listFiles
     * gives null for an unreadable directory, and then only the up row remains.
     */
    private void funcFill(File[] files) {
        mLists.clear();

        File file = new File(mCurDir);
        if(file.getParent() != null) {
            String sUpward = file.getName();

            RecordItem item = new RecordItem();
            item.line1 = getString(R.string.up_one_level);
            item.line2 = sUpward;
            item.nResId = R.drawable.uponelevel;
            item.mFileType = FILE_UP;

            mLists.add(item);
        }

        if (files != null) {
            for(File currentFile : files) {
                addItem(currentFile);
            }
        }
    }

    /**
     * Moves to the parent of mCurDir. At the root, getParentFile is null and nothing happens.
     */
    private void funcUpOneLevel() {

        File file = new File(mCurDir);
        File parent = file.getParentFile();

        if (parent != null) {
            funcBrowseTo(parent);

            MyAdapter adapter = new MyAdapter(this);
            setListAdapter(adapter);
        }
    }

    private void funcOpenFile(File file) {
        if (file != null) {
            if (mContentType == FILE_FOLDER || mContentType == FILE_APPLICATION) {
                openFiles(file);
            } else {
                String sFilePath = "file://" + file.getAbsolutePath();
                String sType = FileResource.getFileType(file);

                Uri uri = Uri.parse(sFilePath);

                Intent intent = new Intent();
                intent.setDataAndType(uri, sType);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Gives the same kind of result as funcOpenFile's return path. The confirm button uses it for
     * the current directory.
     */
    private void funcOpenPath(File file) {
        if (file != null) {
            String sFilePath = "file://" + file.getAbsolutePath();
            String sType = FileResource.getFileType(file);

            Uri uri = Uri.parse(sFilePath);

            Intent intent = new Intent();
            intent.setDataAndType(uri, sType);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Stores the row name in mSelFileName before opening the dialog, because onActivityResult and
     * delItem rely on it later.
     */
    private void funcChangeFile(int nSelItemId) {
        mSelFileName = mLists.get(nSelItemId).line1;

        showDialogChangeFile(mSelFileName);
    }

    /**
     * As with rename, the name is kept in mSelFileName so the delete path and the
     * finished-broadcast row removal can find it.
     */
    private void funcDeleteFile(int nSelItemId) {
        mSelFileName = mLists.get(nSelItemId).line1;

        showDialogDelete(mSelFileName);
    }

    /**
     * Builds one row from a file and inserts it, then sorts mLists again so it stays ordered after
     * every insertion. The file must have a parent, since getParentFile() is dereferenced. parent
     * is the grandparent path, which is null only for entries directly under "/".
     */
    private void addItem(File currentFile) {
        if (currentFile != null) {
            String parent = currentFile.getParentFile().getParent();
            String sStorageDir = Environment.getExternalStorageDirectory().getName();

            RecordItem item = new RecordItem();

            if (currentFile.isDirectory()) {
                String folderPath = currentFile.getName().replaceFirst("/", "");

                // Under "/", a directory whose name starts with the storage directory name gets
                // the device icon instead of a folder icon.
                if (parent == null && folderPath.startsWith(sStorageDir)) {
                    item.nResId = R.drawable.fdevice;
                } else {
                    File[] files = currentFile.listFiles();
                    if (files == null || files.length == 0) {
                        item.nResId = R.drawable.folder;
                    } else {
                        item.nResId = R.drawable.folder_has_files;
                    }
                }
            } else {
                item.nResId = FileResource.getFileIcon(currentFile);
            }

            // The name is the absolute path minus the parent path and one leading slash. Parent
            // /sdcard/Music and file /sdcard/Music/a.mp3 give "/a.mp3", then "a.mp3". Under "/"
            // the substring already removes the slash.
            int pathLength = currentFile.getParentFile().getAbsolutePath().length();
            String fileName = currentFile.getAbsolutePath().substring(pathLength).replaceFirst("/", "");

            if (currentFile.isDirectory()) {
                String sfileName = currentFile.getName().replaceFirst("/", "");
                // Such a directory becomes a device row of type FILE_UP, labelled with its full
                // path, whose second line shows the card size or a missing-card notice.
                if (parent == null && sfileName.startsWith(sStorageDir)) {
                    item.mFileType = FILE_UP;
                    item.line1 = currentFile.getPath();
                    String state = Environment.getExternalStorageState();
                    if (state.equals(Environment.MEDIA_REMOVED)) {
                        item.line2 = getString(R.string.no_sdcard);
                    } else {
                        item.line2 = funcShowCardSize(this);
                    }
                } else {
                    // Folders show only their modification time on line2, while files show size,
                    // two spaces, then time.
                    long lLastModifyDate = currentFile.lastModified();
                    String sDateTime = Datetime.longToDateString("yyyy/MM/dd HH:mm", lLastModifyDate);

                    item.mFileType = FILE_FOLDER;
                    item.line1 = fileName;
                    item.line2 = sDateTime;
                    item.mFileDate = lLastModifyDate;
                    item.mFileSize = currentFile.length();
                    item.mPermission = "d";

                    if (currentFile.canRead()) {
                        item.mPermission += "r";
                    } else {
                        item.mPermission += "-";
                    }

                    if (currentFile.canWrite()) {
                        item.mPermission += "w";
                    } else {
                        item.mPermission += "-";
                    }
                }
            } else {
                long lLastModifyDate = currentFile.lastModified();
                String sDateTime = Datetime.longToDateString("yyyy/MM/dd HH:mm", lLastModifyDate);

                item.mFileType = FILE_FILES;
                item.line1 = fileName;
                item.line2 = funcGetFileSize(currentFile) + "  " + sDateTime;
                item.mFileDate = currentFile.lastModified();
                item.mFileSize = currentFile.length();
                item.mPermission = "-";

                if (currentFile.canRead()) {
                    item.mPermission += "r";
                } else {
                    item.mPermission += "-";
                }

                if (currentFile.canWrite()) {
                    item.mPermission += "w";
                } else {
                    item.mPermission += "-";
                }
            }

            mLists.add(item);

            //passive collation
            sortCollection(mLists, mSort, mAscending);
        }
    }
    /**
     * Removes the first row whose line1 equals value. The break right after remove matters,
     * because continuing the for-each over the changed list would throw
     * ConcurrentModificationException. invalidateViews is enough to redraw, since the adapter
     * reads mLists live.
     */
    private void delItem(String value, boolean bRefursh) {
        synchronized(mLists) {
            for (RecordItem item : mLists) {
                if (item.line1.equals(value)) {
                    mLists.remove(item);
                    if (bRefursh) {
                        mListView.invalidateViews();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Linear search by line1. It keeps a copy or move from adding a duplicate row.
     */
    private boolean foundItem(String value) {
        boolean bFound = false;

        synchronized(mLists) {
            for (RecordItem item : mLists) {
                if (item.line1.equals(value)) {
                    bFound = true;
                    break;
                }
            }
        }

        return bFound;
    }

    /**
     * Adds a row only if the path now exists, then sorts and redraws. Callers build the path as
     * mCurDir + "/" + name, so the new row belongs to the shown directory.
     */
    private void addItemRefursh(String path) {
        File file = new File(path);
        if (file != null && file.exists()) {
            addItem(file);
            sortCollection(mLists, mSort, mAscending);
            mListView.invalidateViews();
        }
    }

    /**
     * The content type defaults to FILE_FILES. CONTENT_PATH replaces mCurDir only when it names an
     * existing directory. Confirm and cancel buttons are inflated and appended for types other
     * than FILE_FILES and FILE_APPLICATION. If addView throws IllegalStateException, they are left
     * out.
     */
    private void addConfirmBtn(Intent intent) {
        if (intent != null) {
            mContentType = intent.getIntExtra(CONTENT_TYPE, FILE_FILES);

            String path = intent.getStringExtra(CONTENT_PATH);
            File file = path != null ? new File(path) : null;
            if (path != null && file != null && file.isDirectory()) {
                mCurDir = path;
            }

            if (mContentType != FILE_FILES && mContentType != FILE_APPLICATION) {
                LinearLayout layoutMain = (LinearLayout)findViewById(R.id.id_main);

                View view = LayoutInflater.from(this).inflate(R.layout.file_confirm_button, null);
                LinearLayout confirmButton = (LinearLayout)view.findViewById(R.id.LinearConfirmButton);

                Button btnOk = (Button)view.findViewById(R.id.ButtonOk);
                btnOk.setOnClickListener(this);

                Button btnCancel = (Button)view.findViewById(R.id.ButtonCancel);
                btnCancel.setOnClickListener(this);

                try {
                    layoutMain.addView(confirmButton);
                } catch (IllegalStateException e) {

                }
            }
        }
    }

    /**
     * Total is blocks times block size, and used is (total minus available) blocks times block
     * size, both computed in double. For example, 1000 blocks of 4096 bytes with 250 available
     * gives 4,096,000 total and 3,072,000 used. StatFs throws IllegalArgumentException for an
     * unusable path, which yields the unknown text.
     */
    public String funcShowCardSize(Context context) {

        String sCardSize = "";

        try {
            File path = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(path.getPath());
            long blockSize = statFs.getBlockSize();
            long totalBlocks = statFs.getBlockCount();
            long availableBlocks = statFs.getAvailableBlocks();
            sCardSize += context.getString(R.string.sdcard_total) + BackupUtils.getStringSize((double) totalBlocks * (double) blockSize);
            sCardSize += " " + context.getString(R.string.sdcard_used) + BackupUtils.getStringSize((double) (totalBlocks - availableBlocks) * (double) blockSize);

        } catch (IllegalArgumentException e) {
            sCardSize = context.getString(R.string.sdcard_unknown);

        }

        return sCardSize;
    }


    public String funcGetFileSize(File file) {

        double dFileLength = (double)file.length();

        return BackupUtils.getStringSize(dFileLength);
    }

    /**
     * Delete on OK shows the progress dialog and hands the full path to FileOperator. The row is
     * removed later, when mFile sees the finished broadcast. Rename on OK renames at once and, if
     * that succeeds, drops the old row by mSelFileName and adds the new one. Cancelled dialogs
     * change nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
        case REQ_CODE_DELETE:
            if (resultCode == RESULT_OK) {
                String sPathname = mCurDir + "/" + mSelFileName;
                showDialogProgress(ScanProgressDialog.TYPE_DEL);
                mOperator.SendMsgOperator(sPathname, "", FileOperator.FILE_DELE);
            }
            break;
        case REQ_CODE_CHANGE:
            if (resultCode == RESULT_OK) {
                // data is read only on RESULT_OK. old_filename echoes the name sent out by
                // showDialogChangeFile.
                String oldName = data.getStringExtra("old_filename");
                String newName = data.getStringExtra("new_filename");

                if (FileOperator.changeFileFolder(mCurDir + "/" + oldName, mCurDir + "/" + newName)) {
                    delItem(mSelFileName, false);
                    addItemRefursh(mCurDir + "/" + newName);
                }
            }
            break;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Orders rows by mFileType descending, then by line1 compared in lower case. For example, an
     * up row comes first, then folders "apps" before "Bin", then files.
     */
    public static void sortCollection(List<RecordItem> list, final int sort, final boolean ascending){
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object object1, Object object2) {
                RecordItem filed1=(RecordItem)object1; RecordItem filed2=(RecordItem)object2;
                int nFileType1 = filed1.mFileType;
                int nFileType2 = filed2.mFileType;

                int i=0;

                if (nFileType1 > nFileType2) {
                    i = -1;
                } else if (nFileType1 == nFileType2) {
                    String line1 = filed1.line1.toLowerCase();
                    String line2 = filed2.line1.toLowerCase();

                    i=line1.compareTo(line2);
                } else {
                    i = 1;
                }

                return i;
            }
        });
    }

    /**
     * Runs when OK is pressed on the progress dialog. It stops FileOperator, and for a cut or copy
     * it adds the row for mSelFileName if that row is not listed yet.
     */
    private ScanProgressDialog.OnDialogScanProgressListener mDlgProgressListener = new ScanProgressDialog.OnDialogScanProgressListener() {
        @Override
        public void onClickOk(View v) {
            int nType = mDlgProgress.getDialogType();
            mOperator.removeMsgOperator();

            if (nType == ScanProgressDialog.TYPE_CUT || nType == ScanProgressDialog.TYPE_COPY) {
                if (!foundItem(mSelFileName)) {
                    addItemRefursh(mCurDir + "/" + mSelFileName);
                }
            }
        }
    };

    /**
     * Resets title, message, counter and bar before starting the dialog's thread and showing it,
     * so values from an earlier run do not linger. Skipped when the dialog has not been created.
     */
    private void showDialogProgress(int type) {
        if (mDlgProgress != null) {
            showDialogTitle(getString(R.string.files_count));
            mDlgProgress.setDialogType(type);
            mDlgProgress.setDialogMessage("");
            mDlgProgress.setDialogCurrentTotal("");
            mDlgProgress.setDialogPositionNull();
            mDlgProgress.startThread();
            mDlgProgress.show();
        }
    }

    private void showDialogTitle(String title) {
        if (mDlgProgress != null) {
            mDlgProgress.setDialogTitle(title);
        }
    }

    /**
     * Null or empty content keeps the previous message.
     */
    private void showDialogProgressContent(String content) {
        if (mDlgProgress != null && content != null && !content.equals("")) {
            mDlgProgress.setDialogMessage(content);
        }
    }

    /**
     * The result of the rename dialog is read under REQ_CODE_CHANGE, which takes old_filename and
     * new_filename from it.
     */
    private void showDialogChangeFile(String content) {
        Intent intent = new Intent(this, DialogChangeFileActivity.class);
        intent.putExtra("header_title", getString(R.string.change_filename));
        intent.putExtra("old_filename", content);
        startActivityForResult(intent, REQ_CODE_CHANGE);

    }

    /**
     * delete_content is a format string that receives the name. The confirmation comes back as
     * REQ_CODE_DELETE.
     */
    private void showDialogDelete(String content) {
        String format = getString(R.string.delete_content);
        String message = String.format(format, content);
        Intent intent = new Intent(this, DialogWarningActivity.class);
        intent.putExtra("title", getString(R.string.delete_confirm));
        intent.putExtra("message", message);
        startActivityForResult(intent, REQ_CODE_DELETE);
    }

    /**
     * Built as a field while the activity is constructed, so it binds to that thread's looper.
     * Messages from the popup timer thread are handled there, where views may be changed.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_POPUP:
                    findViewById(R.id.llPopupMsg).setVisibility(View.GONE);
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Reads mLists live, so delItem and addItemRefursh only need invalidateViews, while a new
     * listing installs a new adapter. getItemId returns the position, which the click handlers use
     * as the index into mLists.
     */
    public class MyAdapter extends BaseAdapter {
        private Context mcontext = null;
        private LayoutInflater inflater;

        public MyAdapter(Context context) {
            this.mcontext = context;
            inflater = LayoutInflater.from(mcontext);
        }

        public int getCount() {
            return mLists.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when no recycled view is given, and keeps its ViewHolders in the
         * tag. Row 0 has its first slash removed, so a device row at "/" reads "sdcard" rather
         * than "/sdcard". A null item yields a null view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            ViewHolders holder;
            RecordItem list = mLists.get(position);

            if (list != null) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.task_picker_item, null);
                    holder = new ViewHolders();

                    holder.image = (ImageView)convertView.findViewById(R.id.pictures);
                    holder.line1 = (TextView)convertView.findViewById(R.id.line1);
                    holder.line2 = (TextView)convertView.findViewById(R.id.line2);


                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolders)convertView.getTag();
                }

                if (position == 0) {
                    holder.line1.setText(list.line1.replaceFirst("/", ""));
                } else {
                    holder.line1.setText(list.line1);
                }
                holder.line2.setText(list.line2);
                holder.line1.setTextColor(Color.BLACK);
                holder.line2.setTextColor(Color.BLACK);
                holder.image.setImageDrawable(getResources().getDrawable(list.nResId));

                view = convertView;
            }

            return view;
        }

    }

}

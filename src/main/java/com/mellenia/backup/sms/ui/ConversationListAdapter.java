/*
 * Builds one list row per message thread from the thread cursor, turning each row into a
 * Conversation and filling the cached views with the first recipient's avatar and name, the
 * message count, the date, and the draft, attachment and unread markers. Row views are created
 * once in newView with their child views cached in a ViewHolders tag, then refilled by bindView
 * each time a row is shown. Cursor content changes are handed to the registered listener instead
 * of being handled here.
 */
package com.mellenia.backup.sms.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.contact.data.Contact;
import com.mellenia.backup.sms.data.ContactList;
import com.mellenia.backup.sms.data.Conversation;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConversationListAdapter extends CursorAdapter implements AbsListView.RecyclerListener {

    /**
     * Receives every cursor content change; when none is set, changes are ignored.
     */
    private OnContentChangedListener mOnContentChangedListener;

    private final LayoutInflater mFactory;
    
    private ContentResolver mResolver = null;

    /**
     * Read once at construction; it offsets the default avatar drawable in bindView.
     */
    private int mSkinIndex = 0;
    
    /**
     * Cached child views of one row, stored as the view's tag so bindView avoids repeated
     * findViewById calls.
     */
    class ViewHolders
    {
        public ImageView icon;
        public ImageView attach;
        public TextView line1;
        public TextView line2;
        public TextView draft;
        
        public TextView tvDate;
        public TextView tvTime;
    }
    
    public interface OnContentChangedListener 
    {
        void onContentChanged(ConversationListAdapter adapter);
    }

    public ConversationListAdapter(Context context, Cursor cursor) 
    {
        super(context, cursor);
        
        mResolver = context.getContentResolver();
        mFactory = LayoutInflater.from(context);
        
        mSkinIndex = BackupSettingConfig.getSkin();
    }

    public void setOnContentChangedListener(OnContentChangedListener l) 
    {
        mOnContentChangedListener = l;
    }

    @Override
    protected void onContentChanged() 
    {
        // Overriding this hands the change to the listener, which lets the activity run its own
        // asynchronous query.
        if (mOnContentChangedListener != null) 
        {
            mOnContentChangedListener.onContentChanged(this);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) 
    {
    	View view = mFactory.inflate(R.layout.sms_list_item, parent, false);
    	ViewHolders vh = new ViewHolders();
    	vh.icon = (ImageView)view.findViewById(R.id.icon);
    	vh.attach = (ImageView)view.findViewById(R.id.attachment);
    	vh.line1 = (TextView)view.findViewById(R.id.line1);
    	vh.line2 = (TextView)view.findViewById(R.id.line2);
    	vh.draft = (TextView)view.findViewById(R.id.draft);
    	vh.tvDate = (TextView) view.findViewById(R.id.tvDate);
    	vh.tvTime = (TextView) view.findViewById(R.id.tvTime);
    	view.setTag(vh);
    	
        return view;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) 
    {
    	final ViewHolders vh = (ViewHolders)view.getTag();
        Conversation conv = Conversation.from(context, cursor);
        ContactList recipients = conv.getRecipients();
        
        if(conv.getHasAttachment())
        {
        	vh.attach.setVisibility(View.VISIBLE);
        }
        else
        {
        	vh.attach.setVisibility(View.GONE);
        }

        Date currDate = new Date(System.currentTimeMillis());
        Date tempDate = new Date(conv.getDate());
        
        String strFormat = context.getString(R.string.backup_calllog_month_day);
        
        // Dates from the current year use the month_day format, and older ones use year_month.
        if(currDate.getYear() != tempDate.getYear())
        {
        	strFormat = context.getString(R.string.backup_calllog_year_month);
        }
        
        SimpleDateFormat sd = new SimpleDateFormat(strFormat);
        String strCurrDate = sd.format(tempDate);
        
        String []arrCurrDates = strCurrDate.split(" ");
        
        // The formatted text is split at spaces: with two or more parts the first goes to tvDate
        // and the second to tvTime, while a single part goes to tvTime alone and tvDate is hidden.
        if(arrCurrDates.length > 1)
        {
        	vh.tvDate.setText(arrCurrDates[0]);
        	vh.tvTime.setText(arrCurrDates[1]);
        	vh.tvDate.setVisibility(View.VISIBLE);
        }
        else
        {
        	vh.tvTime.setText(strCurrDate);
        	vh.tvDate.setVisibility(View.GONE);
        }
        

        // Get and set the proper name for this Conversation.
        StringBuffer strBuffer = new StringBuffer();

        // Get and set the recipient image, if possible. If there is no image,
        // set the default image.
        Drawable avatar = context.getResources().getDrawable(R.drawable.backup_sms_item_photo_0+mSkinIndex);
        // The avatar starts as the skin's default, whose resource id lies mSkinIndex past
        // backup_sms_item_photo_0, so skin 2 uses the id two after it. Only the first recipient
        // then supplies the avatar and name.
        if(recipients != null && recipients.size() > 0)
        {
        	Contact contact = recipients.get(0);
        	if(contact != null)
        	{
        		avatar = contact.getAvatar(context, avatar);
        		
        		if(contact.getName() != null)
        		{
        			strBuffer.append(contact.getName());
        		}
        	}
        }

        // Threads with more than one message get the count appended, so a named thread of 3
        // messages shows "Name (3) ".
        if (conv.getMessageCount()  > 1) {
            strBuffer.append(" (" + conv.getMessageCount() + ") ");
        }

        if(conv.getHasDraft())
        {
        	vh.draft.setVisibility(View.VISIBLE);
        }
        else
        {
        	vh.draft.setVisibility(View.GONE);
        }
        
        vh.icon.setImageDrawable(avatar);
        
        // Unread threads color all four text fields with unread_font, while read threads use
        // read_font for the name line and black for the rest.
        if(conv.getHasUnreadMessages())
        {
        	vh.line1.setTextColor(context.getResources().getColor(R.color.unread_font));
        	vh.line2.setTextColor(context.getResources().getColor(R.color.unread_font));
        	
        	vh.tvDate.setTextColor(context.getResources().getColor(R.color.unread_font));
        	vh.tvTime.setTextColor(context.getResources().getColor(R.color.unread_font));
        }
        else
        {
        	vh.line1.setTextColor(context.getResources().getColor(R.color.read_font));
        	vh.line2.setTextColor(Color.BLACK);
        	
        	vh.tvDate.setTextColor(Color.BLACK);
        	vh.tvTime.setTextColor(Color.BLACK);
        }
        
        vh.line1.setText(strBuffer.toString());
        vh.line2.setText(conv.getSnippet());
        vh.draft.setTextColor(Color.RED);
    }

    @Override
    public void onMovedToScrapHeap(View view) 
    {
    }
}

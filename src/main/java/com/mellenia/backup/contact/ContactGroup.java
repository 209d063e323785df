/*
 * Thin static wrappers around the Contacts provider for creating, listing, renaming and deleting
 * groups, and for adding or removing a raw contact's membership in a group. Each call gets its own
 * ContentResolver from the given Context and runs one provider operation; no state is kept between
 * calls. Membership is stored as a GroupMembership row in the Data table, linking a raw contact id
 * to a group row id.
 */
package com.mellenia.backup.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

public class ContactGroup
{
	
    /** 添加组 */
    public static Uri addGroup(Context context, long id, String title)
    {
    	ContentResolver resolver = context.getContentResolver();
    	
    	// A positive id is stored as the row's _ID; with zero or less the provider assigns one.
    	// The returned Uri points at the new row.
    	ContentValues values = new ContentValues();
    	//写入此组在表中的主键
    	if(id > 0) values.put(Groups._ID, id);
    	//写入组名称
    	values.put(Groups.TITLE, title);
    	
    	return resolver.insert(Groups.CONTENT_URI, values);
    }

    /** 查询所有组 */
    public static Cursor queryGroup(Context context)
    {
    	ContentResolver resolver = context.getContentResolver();
    	// A null projection returns every column; the caller owns the cursor and must close it.
    	return resolver.query(Groups.CONTENT_URI, null, null, null, null);
    }

    /** 修改组 */
    public static void updateGroup(Context context, long id, String title)
    {
    	// Only the title is changed; the result count is discarded, so an unknown id passes
    	// silently.
    	Uri uri = ContentUris.withAppendedId(Groups.CONTENT_URI, id);
    	
    	ContentValues values = new ContentValues();
    	//写入组名称
    	values.put(Groups.TITLE, title);

    	ContentResolver resolver = context.getContentResolver();
    	resolver.update(uri, values, null, null);
    }

    /** 删除组 */
    public static void deleteGroup(Context context, long id)
    {
    	Uri uri = ContentUris.withAppendedId(Groups.CONTENT_URI, id);
    	
    	Uri.Builder builder = uri.buildUpon();
    	// Marking the call as coming from a sync adapter makes the provider remove the group row
    	// instead of only flagging it deleted.
    	builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true");
    	uri = builder.build();
    	
    	ContentResolver resolver = context.getContentResolver();
    	resolver.delete(uri, null, null);
    }

    /** 添加用户到组 */
    public static Uri addToGroup(Context context, long rawContactId, long groupId)
    {
    	// One Data row of the GroupMembership MIME type links the raw contact to the group; the
    	// returned Uri names that row.
    	ContentValues values = new ContentValues();
    	//写入客户id
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        //写入组id
        values.put(GroupMembership.GROUP_ROW_ID, groupId);
        //写入属性名
        values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);

		ContentResolver resolver = context.getContentResolver();
        return resolver.insert(Data.CONTENT_URI, values);
    }

    /** 删除用户与组的关系 */
    public static void deleteToGroup(Context context, long rawContactId, long groupId)
    {
		ContentResolver resolver = context.getContentResolver();
    	// Bound arguments match raw contact, group and MIME type together, so every matching
    	// membership row is removed, including duplicates.
    	resolver.delete(Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
    			+ GroupMembership.GROUP_ROW_ID + "=? AND " + ContactsContract.Data.MIMETYPE
    			+ "=?", new String[]{
    			String.valueOf(rawContactId), String.valueOf(groupId),
    			GroupMembership.CONTENT_ITEM_TYPE});
    }
}

/*
 * Serializes backup records into a RandomAccessFile and reads them back, using the
 * DataOutput/DataInput encodings: big-endian ints, longs and doubles, length-prefixed modified
 * UTF-8 strings, and byte arrays prefixed by an int length. Each write helper records the file
 * pointer first and, after an IOException, seeks back there and tries again, so a partial write is
 * overwritten; strings get up to six attempts, other values three. Readers either return a
 * sentinel (-1, null, false) or put the value into a ContentValues under a given field and report
 * success. The update methods patch an id or number already written at a known offset, so callers
 * must note that offset with getCurrentPosition before the original write.
 */
package com.mellenia.backup;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UTFDataFormatException;

public class BackupDataStream implements BackupUtils.Defs {

	private static final String TAG					= "BackupDataStream";
	private static final boolean DBG				= false;

	/**
	 * Attempt count for strings; MAX_WRITE_COUNT below is the attempt count for every other write
	 * helper.
	 */
	private static final int MAX_WRITE_STRING		= 6;
	private static final int MAX_WRITE_COUNT		= 3;

	/**
	 * 备份表的条目列表
	 * @param outData		输出流
	 * @param table			表名
	 * @param items			条目名
	 */
	private static void backupCursor(RandomAccessFile outData, String table, Cursor items) {

		// Layout written: the table name, then every column value of every row as a UTF string in
		// column order, then a "\r\n" string as terminator. Nothing marks row boundaries, so a
		// reader needs the column count to split rows; a cursor with 2 rows and 3 columns yields
		// the name, six values and the terminator.
		if (outData == null ||
			table == null || table.equals("") ||
			items == null || items.getCount() < 0) {
			
			return;
		}

		int columnCount = items.getColumnCount();
		String columnValues[] = new String[columnCount];
		String columnNames[] = new String[columnCount];
		
		for (int index = 0; index < items.getColumnCount(); index++) {
			columnNames[index] = items.getColumnName(index);
		}

		writeString(outData, table);

		// write currentCursor values.
		if (items.getCount() <= 0) {
			// An empty cursor still gets its terminator, so the reader sees the table name
			// followed directly by the end marker.
			writeString(outData, "\r\n");
			return;
		}

		// Needed because the cursor may sit at any row; the do-while ends when moveToNext runs
		// past the last row.
		items.moveToFirst();
		do {
			for (int index = 0; index < items.getColumnCount(); index++) {
                columnValues[index] = items.getString(index);
            }
			
			for (int index = 0; index < items.getColumnCount(); index++) {
                if (columnValues[index] != null) {
                	writeString(outData, columnValues[index]);
                } else {
                	// Null columns become empty strings, so null and empty text look the same on
                	// restore, and readString with ContentValues leaves such fields out entirely.
                	writeString(outData, "");
                }
            }
		} while (items.moveToNext());
		writeString(outData, "\r\n");
	}

	/**
	 * 备份表的条目数目
	 * @param outData		输出流
	 * @param items			条目名
	 */
	public static boolean writeCursorCount(RandomAccessFile outData, Cursor items) {

		if (outData == null || items == null) {
			return false;
		}
		
		// The count goes through writeInt, so it takes 4 bytes and shares its retry and
		// false-on-failure behaviour.
		return writeInt(outData, items.getCount());
	}

	/**
	 * 备份逻辑类型值
	 * @param outData		输出流
	 * @param value			逻辑类型值
	 */
	public static boolean writeBoolean(RandomAccessFile outData, boolean value) {
		
		if (outData == null) {
			return false;
		}

		boolean ret = false;
		// The start offset is taken before writing so a failed attempt can rewind and overwrite
		// any bytes it left; if it is -1 the offset is unknown and the loop stops instead of
		// retrying.
		long fPos = getCurrentPosition(outData);
		for (int i = 0; i < MAX_WRITE_COUNT; i++) {
			try {
				outData.writeBoolean(value);
				ret = true;
				break;
			} catch (UTFDataFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (fPos == -1) {
				break;
			}
			if (!seekPosition(outData, fPos)) {
				break;
			}
		}

		return ret;
	}

	/**
	 * 备份整形
	 * @param outData		输出流
	 * @param value			int值
	 */
	public static boolean writeInt(RandomAccessFile outData, int value) {

		if (outData == null) {
			return false;
		}

		boolean ret = false;
		long fPos = getCurrentPosition(outData);
		for (int i = 0; i < MAX_WRITE_COUNT; i++) {

			try {
				// Always 4 bytes, big-endian; for example 300 is written as 00 00 01 2C.
				outData.writeInt(value);
				ret = true;
				break;
			} catch (UTFDataFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (fPos == -1) {
				break;
			}
			if (!seekPosition(outData, fPos)) {
				break;
			}
		}

		return ret;
	}

	/**
	 * 备份Long整形
	 * @param outData		输出流
	 * @param value			long值
	 */
	public static boolean writeLong(RandomAccessFile outData, long value) {

		if (outData == null) {
			return false;
		}
		
		boolean ret = false;
		long fPos = getCurrentPosition(outData);
		for (int i = 0; i < MAX_WRITE_COUNT; i++) {

			try {
				// Always 8 bytes, the size that updateId and updateLong later overwrite in place
				// at a saved offset.
				outData.writeLong(value);
				ret = true;
				break;
			} catch (UTFDataFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (fPos == -1) {
				break;
			}
			if (!seekPosition(outData, fPos)) {
				break;
			}
		}

		return ret;
	}

	/**
	 * 备份Double条目
	 * @param outData		输出流
	 * @param value			double值
	 */
	public static boolean writeDouble(RandomAccessFile outData, double value) {

		if (outData == null) {
			return false;
		}
		
		boolean ret = false;
		long fPos = getCurrentPosition(outData);
		for (int i = 0; i < MAX_WRITE_COUNT; i++) {

			try {
				// Written as the 8-byte IEEE 754 bit pattern of the value.
				outData.writeDouble(value);
				ret = true;
				break;
			} catch (UTFDataFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (fPos == -1) {
				break;
			}
			if (!seekPosition(outData, fPos)) {
				break;
			}
		}

		return ret;
	}

	/**
	 * 备份字符串条目
	 * @param outData		输出流
	 * @param value			String值
	 */
	public static boolean writeString(RandomAccessFile outData, String value) {

		if (outData == null) {
			return false;
		}

		// A null value is stored as the empty string, which writeUTF encodes as just the 2-byte
		// length 0.
		if (value == null) {
			value = "";
		}
		
		boolean ret = false;
		long fPos = getCurrentPosition(outData);
		for (int i = 0; i < MAX_WRITE_STRING; i++) {

			try {
				// 0xFFFF max
				outData.writeUTF(value);
				ret = true;
				break;
			} catch (UTFDataFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (fPos == -1) {
				break;
			}
			if (!seekPosition(outData, fPos)) {
				break;
			}
		}

		return ret;
	}
	
	/**
	 * 备份字节流
	 * @param outData		输出流
	 * @param value			字节流值
	 */
	public static boolean writebytes(RandomAccessFile outData, byte[] value) {

		if (outData == null) {
			return false;
		}

		// Null and empty arrays are both written as a bare length of 0, which both readBytes
		// overloads treat as nothing to read.
		if (value == null || value.length == 0) {
			return writeInt(outData, 0);
		}
		
		// The length prefix comes first; for {1,2,3} this writes int 3 then three bytes, 7 bytes
		// in all. If the prefix fails, the payload is not attempted.
		if (!writeInt(outData, value.length)) {
			return false;
		}
		
		boolean ret = false;
		// Taken after the prefix, so a retry rewinds only over the payload bytes.
		long fPos = getCurrentPosition(outData);
		for (int i = 0; i < MAX_WRITE_COUNT; i++) {

			try {
				outData.write(value);
				
				ret = true;
				break;
			} catch (UTFDataFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (fPos == -1) {
				break;
			}
			if (!seekPosition(outData, fPos)) {
				break;
			}
		}

		return ret;
	}
	
	/**
	 * 读取字节流
	 * @param inData		输入流
	 * @param field			字段名
	 * @param cv			保存读取值
	 */
	public static boolean readBytes(RandomAccessFile inData, String field, ContentValues cv) {

		if (inData == null) {
			return false;
		}
		
		// readInt yields -1 on a null stream or a read error, so any negative count is treated as
		// failure.
		int cntData = readInt(inData);
		if (cntData < 0) {
			return false;
		}

		// A zero count matches a null or empty array from writebytes; the field is left out of cv
		// and the call still succeeds.
		if (cntData == 0) {
			return true;
		}
		
    	boolean ret = false;
    	try {
	        byte[] bytes = new byte[cntData];
	        inData.readFully(bytes, 0, cntData);
	        cv.put(field, bytes);
        	ret = true;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
	}
	
	/**
	 * 读取字节流
	 * @param inData		输入流
	 */
	public static byte[] readBytes(RandomAccessFile inData) {

		if (inData == null) {
			return null;
		}
		
		int cntData = readInt(inData);
		if (cntData < 0) {
			return null;
		}

		// Unlike the ContentValues overload, a zero count and a failure both give null here.
		if (cntData == 0) {
			return null;
		}
		
    	byte[] datas = null;
    	try {
	        byte[] bytes = new byte[cntData];
	        inData.readFully(bytes, 0, cntData);
	        datas = bytes;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return datas;
	}
	
	public static boolean readString(RandomAccessFile inData, String field, ContentValues cv) {

		if (inData == null) {
			return false;
		}

		boolean ret = false;
		try {
			String value = inData.readUTF();
			if (value != null) {
				// Blank or whitespace-only values are not stored, leaving the field absent from
				// cv, yet the read counts as success because the stream has advanced past the
				// string.
				if (!value.trim().equals("")) {
					cv.put(field, value);
				}
			}
			ret = true;
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static boolean readLong(RandomAccessFile inData, String field, ContentValues cv) {

		if (inData == null) {
			return false;
		}

		boolean ret = false;
		try {
			long value = inData.readLong();
			cv.put(field, value);
			ret = true;
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static boolean readInt(RandomAccessFile inData, String field, ContentValues cv) {

		if (inData == null) {
			return false;
		}

		boolean ret = false;
		try {
			int value = inData.readInt();
			cv.put(field, value);
			ret = true;
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * 还原一个String值
	 */ 
	public static String readString(RandomAccessFile inData) {

		if (inData == null) {
			return null;
		}

		String value = null;
		try {
			// Stays null on any IOException, including end of file.
			value = inData.readUTF();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	public static long readLong(RandomAccessFile inData) {

		if (inData == null) {
			return -1;
		}

		// -1 is returned for a null stream or a failed read; readBytes relies on this by rejecting
		// negative counts.
		long value = -1;
		
		try {
			value = inData.readLong();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return value;
	}

	public static int readInt(RandomAccessFile inData) {

		if (inData == null) {
			return -1;
		}

		int value = -1;
		
		try {
			value = inData.readInt();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return value;
	}
	
	public static boolean readBoolean(RandomAccessFile inData) {

		if (inData == null) {
			return false;
		}

		// false is returned both for a stored false and for a failed read.
		boolean value = false;
		
		try {
			value = inData.readBoolean();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return value;
	}

	public static void updateId(RandomAccessFile outData, long pos, long srcId, Uri result) {
		// pos <= 0 is rejected here, so offset 0 is never patched through this overload, while
		// updateIdType, updateInt and updateLong reject only -1.
		if (outData == null || result == null || pos <= 0) {
			return ;
		}

		long desId;
		try {
			// parseId takes the last path segment of the insert result as the new row id, so a Uri
			// ending in /42 gives 42; a Uri without a numeric last segment leaves the file
			// untouched.
			desId = ContentUris.parseId(result);
		} catch (NumberFormatException e) {
			return;
		} catch (UnsupportedOperationException e) {
			return;
		}

		updateId(outData, pos, srcId, desId);
	}
	
	public static void updateId(RandomAccessFile outData, long pos, long srcId, long desId) {
		// Nothing is written when either id is -1 or the ids are equal, since the stored value
		// would not change.
		if (outData == null || pos <= 0 || srcId == -1 ||
				desId == -1 || srcId == desId) {
			return ;
		}

		try {
			long startPos 	= outData.getFilePointer();

			// Overwrites the 8 bytes at pos, which must have been written by writeLong, with the
			// id the row received on restore.
			outData.seek(pos);
			outData.writeLong(desId);
			long curPos 	= outData.getFilePointer();
			outData.skipBytes((int) (startPos - curPos));
			startPos 	= outData.getFilePointer();
		} catch (IOException e) {
		}
	}
	
	public static void updateIdType(RandomAccessFile outData, long pos, long srcId, long desId, int type) {
		if (outData == null || pos == -1 || srcId == -1 || desId == -1){
			return;
		}
		if (srcId == desId) {
			return;
		}

		try {
			long startPos 	= outData.getFilePointer();
			outData.seek(pos);
			// Patches 12 bytes: the 8-byte id followed by the 4-byte type, so the record at pos
			// must have been written as writeLong then writeInt.
			outData.writeLong(desId);
			outData.writeInt(type);
			long curPos 	= outData.getFilePointer();
			outData.skipBytes((int) (startPos - curPos));
		} catch (IOException e) {
		}
	}
	
	public static void updateInt(RandomAccessFile outData, long pos, int srcValue, int desValue) {
		if (outData == null || pos == -1 || srcValue == desValue) {
			return ;
		}

		try {
			long startPos 	= outData.getFilePointer();
			outData.seek(pos);
			// Overwrites the 4 bytes at pos; pos must point at a value written by writeInt.
			outData.writeInt(desValue);
			long curPos 	= outData.getFilePointer();
			outData.skipBytes((int) (startPos - curPos));
		} catch (IOException e) {
		}
	}
	
	public static void updateLong(RandomAccessFile outData, long pos, long srcValue, long desValue) {
		if (outData == null || pos == -1 || srcValue == desValue) {
			return;
		}

		try {
			long startPos 	= outData.getFilePointer();
			outData.seek(pos);
			// Overwrites the 8 bytes at pos; pos must point at a value written by writeLong.
			outData.writeLong(desValue);
			long curPos 	= outData.getFilePointer();
			outData.skipBytes((int) (startPos - curPos));
			curPos 	= outData.getFilePointer();
		} catch (IOException e) {
		}
	}
	
	public static long getCurrentPosition(RandomAccessFile outData) {
		if (outData == null) {
			return -1;
		}

		// Up to three attempts, then -1, which the write helpers read as no rewind being possible.
		for (int i = 0; i < 3; i++) {
			try {
				return outData.getFilePointer();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	public static boolean seekPosition(RandomAccessFile outData, long curPos) {
		if (outData == null || curPos == -1) {
			return false;
		}

		// Rejects -1 so an unknown offset from getCurrentPosition is never sought; the seek itself
		// gets up to three attempts.
		for (int i = 0; i < 3; i++) {
			try {
				outData.seek(curPos);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
}

/*
 * Static reads and writes on the message table. Each call takes the class lock, makes sure the
 * shared handle is open, then works on it. Reading a page also marks its unread rows as read,
 * which lowers getUnreadMsgNum.
 */
package com.sollavo.crazyad.im.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.sollavo.crazyad.im.model.Msg;
import com.sollavo.crazyad.im.util.MsgComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MsgDAO extends BaseDAO
{
    /**
     * A lock separate from BaseDAO's, so all MsgDAO operations run one at a time.
     */
    private static final Object obj = new Object();

    public static void deleteMsg(Context context, String msgId)
    {
        synchronized (obj)
        {
            openDB(context);
            String whereClause = null;
            String[] whereArgs = null;
            // A null msgId leaves the where clause null, which deletes every row.
            if (msgId != null)
            {
                whereClause = DBOpenHelper.MSG_ID + " = ?";
                whereArgs = new String[] { msgId };
            }
            dao.delete(DBOpenHelper.TABLE_MSG, whereClause, whereArgs);
        }
    }

    /**
     * Pages newest first. It skips filterNum rows and takes up to length rows; for example,
     * filterNum 20 and length 10 gives the 21st to 30th newest. When filterNum is at or past the
     * row count, moveToPosition fails and the list is empty. A null room reads all rooms.
     */
    public static List<Msg> getMsgListWithfilterNum(Context context, String chartRoomId,
            int filterNum, int length)
    {
        synchronized (obj)
        {
        	Log.e("!!!!!","filterNum="+filterNum);
            openDB(context);
            List<Msg> msgList = new ArrayList<Msg>();
            String whereClause = null;
            String[] whereArgs = null;
            if (chartRoomId != null)
            {
                whereClause = DBOpenHelper.MSG_CHATROOM
                        + " = ? ";
                whereArgs = new String[] { chartRoomId };
            }

            Cursor cur = dao.query(DBOpenHelper.TABLE_MSG, null,
                    whereClause, whereArgs, null, null, "add_time desc");

            int index = 0;

            String msgid ;
            String chartroomid; 
            String type; 
            String msg; 
            String date; 
            String status; 
            String contentType; 
            String contentLength; 
            String progressing; 
            
            for (boolean hasRow = cur.moveToPosition(filterNum); hasRow
                    && index < length; hasRow = cur.moveToNext())
            {
                // 添加到消息列表
                msgid = cur.getString(0);
                chartroomid = cur.getString(1);
                type = cur.getString(2);
                msg = cur.getString(3);
                date = cur.getString(4);
                status = cur.getString(5);
                contentType = cur.getString(6);
                contentLength = cur.getString(7);
                progressing = cur.getString(8);
                msgList.add(new Msg(msgid,chartroomid, type, msg, date, status,contentType,contentLength,progressing));

                index++;

                // The row is marked read as it is handed out, but the returned Msg still carries
                // "unread".
                if (status.equals("unread"))
                {
                    // 更新本条消息为已经读取
                    ContentValues cv = new ContentValues();
                    cv.put(DBOpenHelper.MSG_STATUS, "read");
                    dao.update(DBOpenHelper.TABLE_MSG, cv,
                            DBOpenHelper.MSG_ID + "= ?", new String[] { String.valueOf(msgid) });
                }
            }
            // The page is chosen newest first, then returned in MsgComparator order.
            Collections.sort(msgList, new MsgComparator());
            cur.close();
            return msgList;
        }
    }

    public static int getUnreadMsgNum(Context context, String chartRoomId)
    {
        synchronized (obj)
        {
            openDB(context);
            // String.valueOf turns a null room into the text "null", which matches only rows
            // stored with that text.
            String where = DBOpenHelper.MSG_CHATROOM + " = ? and " + DBOpenHelper.MSG_STATUS
                    + " = 'unread'";
            Cursor mycur = dao.query(DBOpenHelper.TABLE_MSG, null, where,
                    new String[] { String.valueOf(chartRoomId) }, null, null, null);
            int count = mycur.getCount();
            mycur.close();
            return count;
        }
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails, for example on a duplicate
     * msgid primary key.
     */
    public static long insertMsg(Context context, Msg msg)
    {
        synchronized (obj)
        {
            openDB(context);
            ContentValues cv = new ContentValues();
            cv.put(DBOpenHelper.MSG_ID, msg.getMsgid());
            cv.put(DBOpenHelper.MSG_CHATROOM, msg.getChatroom());
            cv.put(DBOpenHelper.MSG_TYPE, msg.getType());
            cv.put(DBOpenHelper.MSG_CONTENT, msg.getMsg());
            cv.put(DBOpenHelper.MSG_ADDTIME, msg.getDate());
            cv.put(DBOpenHelper.MSG_STATUS, msg.getStatus());
            
            cv.put(DBOpenHelper.MSG_CONTENT_TYPE, msg.getContentType());
            cv.put(DBOpenHelper.MSG_CONTENT_LENGTH, msg.getContentLength());
            cv.put(DBOpenHelper.MSG_PROGRESSING, msg.getProgressing());
            
            return dao.insert(DBOpenHelper.TABLE_MSG, null, cv);
        }
    }
    
    /**
     * Updates only the row with this msgId; when no row matches, nothing changes.
     */
    public static void updateMsgProgressing(Context context,String msgId,String progressing)
    {
        synchronized (obj)
        {
            openDB(context);
            ContentValues cv = new ContentValues();
            cv.put(DBOpenHelper.MSG_PROGRESSING, progressing);
            String whereClause = DBOpenHelper.MSG_ID + "= ?";
            dao.update(DBOpenHelper.TABLE_MSG, cv, whereClause, new String[] { String.valueOf(msgId) });
        }
    }
    
    /**
     * Same pattern as updateMsgProgressing, applied to the status column.
     */
    public static void updateMsgStatus(Context context,String msgId,String status)
    {
        synchronized (obj)
        {
            openDB(context);
            ContentValues cv = new ContentValues();
            cv.put(DBOpenHelper.MSG_STATUS, status);
            String whereClause = DBOpenHelper.MSG_ID + "= ?";
            dao.update(DBOpenHelper.TABLE_MSG, cv, whereClause, new String[] { String.valueOf(msgId) });
        }
    }
}

/*
 * Creates and migrates the message table in a database file per member. The file's name is the
 * member id plus ".db". Databases older than version 3 gain the three newer columns in place. Any
 * other upgrade, or a failed migration, drops the table and recreates it empty.
 */
package com.sollavo.crazyad.im.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper
{
    /**
     * The schema version handed to SQLiteOpenHelper. Version 3 is the one with content type,
     * length and progressing columns.
     */
    private static int version = 3;

    // 消息table
    public static String TABLE_MSG = "msg";

    public static String MSG_ID = "msgid"; // 消息编号

    public static String MSG_CHATROOM = "chat_room"; // 会话ＩＤ

    public static String MSG_TYPE = "type";// IN 或者 OUT (接受、发送)

    public static String MSG_CONTENT = "content";// 消息内容

    public static String MSG_ADDTIME = "add_time"; // 消息时间

    public static String MSG_STATUS = "status"; // read 代表已经读取

    public static String MSG_CONTENT_TYPE = "content_type"; // 内容类型

    public static String MSG_CONTENT_LENGTH = "content_length";// 内容长度

    public static String MSG_PROGRESSING = "progressing";// 传输状态

    /**
     * The column order here is the order in which MsgDAO reads cursor indexes 0 to 8. A change of
     * order must be mirrored there.
     */
    public static String MSG_SQL = "create table " + TABLE_MSG + " ("
            + MSG_ID + " string primary key , " + MSG_CHATROOM + " text, "
            + MSG_TYPE + " text, " + MSG_CONTENT + " text, "
            + MSG_ADDTIME + " text, " + MSG_STATUS
            + " text,"
            + MSG_CONTENT_TYPE + " text,"
            + MSG_CONTENT_LENGTH + " text,"
            + MSG_PROGRESSING + " text )";

    public DBOpenHelper(Context context, String who)
    {
        // For example, member id "42" opens "42.db".
        super(context, who + ".db", null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(MSG_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.e("!!!!!!", "database onUpgrade oldVersion="+oldVersion+" newVersion="+newVersion);
        // On SQLException, the transaction ends without being marked successful, so the ALTERs
        // roll back. Control then falls through to the drop and recreate, and the stored messages
        // are lost.
        if (oldVersion < 3)
        {
            // msg
            db.beginTransaction();
            try
            {
                // 1.添加字段
                db.execSQL("ALTER TABLE "+TABLE_MSG+" ADD COLUMN "+MSG_CONTENT_TYPE+" text;");
                db.execSQL("ALTER TABLE "+TABLE_MSG+" ADD COLUMN "+MSG_CONTENT_LENGTH+" text;");
                db.execSQL("ALTER TABLE "+TABLE_MSG+" ADD COLUMN "+MSG_PROGRESSING+" text;");
                db.setTransactionSuccessful();
                
                version = 3;
                // Returning skips the drop. The finally block still ends the transaction, which
                // commits it because it was marked successful.
                return;
            }
            catch (SQLException e)
            {

            }
            finally
            {
                db.endTransaction();
            }
        }
        
        // 无法迁移时直接删除重建
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MSG);
        onCreate(db);
    }
}

/*
 * Holds the one database handle shared by all DAO subclasses. It opens that handle lazily, under a
 * lock, in a file named after the logged-in member's id.
 */
package com.sollavo.crazyad.im.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sollavo.crazyad.model.PersonalInfoModel;

public class BaseDAO
{
    public static SQLiteDatabase dao;

    private static final Object obj = new Object();

    public static SQLiteDatabase openDB(Context context)
    {

        synchronized (obj)
        {
            // With no logged-in member, the current handle is returned as is, which may be null or
            // closed.
            if (PersonalInfoModel.sPerson != null
                    && PersonalInfoModel.sPerson.isAlreadyLogin())
            {
                String who = PersonalInfoModel.sPerson.getId();
                if (dao == null || !dao.isOpen())
                {
                    DBOpenHelper dbhelper = new DBOpenHelper(context, who);
                    dao = dbhelper.getWritableDatabase();
                }
            }
            return dao;
        }

    }

}

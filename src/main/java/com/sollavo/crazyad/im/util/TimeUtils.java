/*
 * Formats message times, held as epoch-millisecond strings, into the separator labels shown above
 * chat rows.
 */
package com.sollavo.crazyad.im.util;

import com.sollavo.crazyad.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
    private static SimpleDateFormat formatBuilder;

    public static String getCurTimeString() {
        return Long.toString(new Date().getTime());
    }

    /**
     * Each call puts a new SimpleDateFormat in the shared static field and formats with it at
     * once.
     */
    private static String getDate(String formatterPattern, long milliseconds) {
        formatBuilder = new SimpleDateFormat(formatterPattern);
        return formatBuilder.format(new Date(milliseconds));
    }
    /**
     * Returns an empty label when the previous message is under a minute older, which makes the
     * adapter hide the stamp; a blank previous time always yields a label. Otherwise under a
     * minute from now gives the just-now text, and the rest compare only day-of-year numbers, e.g.
     * day 40 read on day 41 gets the yesterday form.
     */
    public static String getTimeStamp(String curMsgTime, String preMsgTime)
    {
        long ts1 = Long.parseLong(curMsgTime);
        String ret = "";
        if (!Utils.isNotBlankString(preMsgTime) || ts1 - Long.parseLong(preMsgTime) >= 60 * 1000) {//上一条消息与当前消息的时间相差一分钟
            long ts2 = new Date().getTime();        
            Calendar c1 = Calendar.getInstance();
            c1.setTimeInMillis(ts1);
            Calendar c2 = Calendar.getInstance();
            c2.setTimeInMillis(ts2);
            int d1 = c1.get(Calendar.DAY_OF_YEAR);
            int d2 = c2.get(Calendar.DAY_OF_YEAR);
            if (ts2 - ts1 < 60 * 1000) {
                ret = "刚刚";
            } else if (d2 == d1 + 1) {
                ret = getDate("昨天 HH:mm", ts1);
            } else if (d2 == d1) {
                ret = getDate("HH:mm", ts1);
            } else {
                ret = getDate("yyyy/MM/dd HH:mm", ts1);
            }                   
        } 
        
        return ret;
    }
}

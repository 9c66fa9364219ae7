/*
 * Orders messages by ascending date parsed as a long; a null or non-numeric date throws
 * NumberFormatException during sorting.
 */
package com.sollavo.crazyad.im.util;

import com.sollavo.crazyad.im.model.Msg;

import java.util.Comparator;

public class MsgComparator implements Comparator<Msg>{
    public int compare(Msg m1, Msg m2)
    {   
       long d1 = Long.parseLong(m1.getDate());
       long d2 = Long.parseLong(m2.getDate());
       if (d1 > d2) {
           return 1;
       } else if (d1 < d2){
           return -1;
       } else {
           return 0;
       }
    }   
}

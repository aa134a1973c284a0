/*
 * Serializable holder for an event type, a date as a short array, a channel mask and the hasNext
 * and hasPrev flags. Both constructors fill the fields through initialize.
 */
package com.jalroria.common;

import java.io.Serializable;
import java.util.Arrays;

public class EventListInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public boolean hasNext;
    public boolean hasPrev;
    public int type;
    public short[] date;
    public int channelMask;
   
    /**
     * Leaves hasNext and hasPrev false.
     */
    public EventListInfo(int _type, short[] _date, int _channelMask) {
        initialize(false, false, _type, _date, _channelMask);
    }
    
    public EventListInfo(boolean _hasNext, boolean _hasPrev, int _type, short[] _date, int _channelMask) {
        initialize(_hasNext, _hasPrev, _type, _date, _channelMask);
    }

    
    private void initialize(boolean _hasNext, boolean _hasPrev, int _type,
            short[] _date, int _channelMask) {
        hasNext = _hasNext;
        hasPrev = _hasPrev;
        type = _type;
        // Keeps the caller's array itself, so later changes to it show up here.
        date = _date;
        channelMask = _channelMask;
    }


    @Override
    public String toString() {
        // Arrays.toString prints the date values rather than the array's identity.
        return "EventListInfo [hasNext=" + hasNext + ", hasPrev=" + hasPrev
                + ", type=" + type + ", date=" + Arrays.toString(date)
                + ", channelMask=" + channelMask + "]";
    }

}

/*
 * Serializable value object pairing a channel number and alarm name with two state flags, so an
 * alarm entry can be serialized as a single unit.
 */
package com.jalroria.common;

import java.io.Serializable;

public class AlarmInfo implements Serializable{
	/**
	 * A fixed serial version keeps serialized instances readable while the fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;
	public int		channel;
    public String 	alarmName;
    public boolean 	bOn;		//알람의 상태 현재 Active인지 아닌지 처리하는 값
    public boolean 	bEnable;	//알람 설정을 위해

    public AlarmInfo(int _channel, String _alarmName, boolean _bOn, boolean _bEnable) {
        this.channel = _channel;
        this.alarmName = _alarmName;
        this.bOn = _bOn;
        this.bEnable = _bEnable;
    }

    @Override
    public String toString() {
        return "AlarmInfo [channel=" + channel + ", alarmName=" + alarmName + ", bOn=" + bOn + ", bEnable=" + bEnable + "]";
    }
}

/*
 * Serializable record for one camera channel: its number and name plus integer fields for
 * existence, hiding, PTZ support and a reserved value, set through the constructor and read as
 * public fields.
 */
package com.jalroria.common;

import java.io.Serializable;

public class ChannelList implements Serializable{
	private static final long serialVersionUID = 1L;
	public int		chNum;					//channel number
    public int		bExist;
    public int		hidden;
    public int		bPTZ;					//카메라 채널이 PTZ 가능한 장비인지 아닌지 처리
    public int		reserved;
    public String 	name;

    public ChannelList(int _chNum, int _bExist, int _hidden, int _bPTZ, int _reserved, String _name) {
        this.chNum = _chNum;
        this.bExist = _bExist;
        this.hidden = _hidden;
        this.bPTZ = _bPTZ;
        this.reserved = _reserved;
        this.name = _name;
    }

    @Override
    public String toString() {
        return "ChannelList [chNum=" + chNum + ", bExist=" + bExist + ", hidden=" + hidden + ", bPTZ=" + bPTZ + ", reserved="
                + reserved + ", name=" + name + "]";
    }
}

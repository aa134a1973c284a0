/*
 * Holds one stored notification record as six public, mutable strings, with toString listing every
 * field for logs.
 */
package com.jalroria.common;

import java.io.Serializable;

public class NotificationInfo implements Serializable  
{
	/**
	 * A fixed serialVersionUID keeps serialized objects readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	public String pKey;
	public String NotiIp;
	public String NotiPort;
	public String NotiEvent;
	public String NotiChannelNum; 
	public String NotiDateTime;

	/**
	 * Arguments follow the table's column order: key, IP, port, event, channel number, date-time.
	 */
	public NotificationInfo(String strKey, String strIP, String strPort, String strEvent, String strChannelNum, String strDateTime) 
	{
		this.pKey = strKey;
		this.NotiIp = strIP;
		this.NotiPort = strPort;
		this.NotiEvent = strEvent;
		this.NotiChannelNum = strChannelNum;
		this.NotiDateTime = strDateTime;
	}

	@Override
	public String toString() 
	{
		return "NotificationInfo [pKey=" + pKey + ", NotiIp=" + NotiIp + ", NotiPort=" + NotiPort + ", NotiEvent="
				+ NotiEvent + ", NotiChannelNum=" + NotiChannelNum + ", NotiDateTime=" + NotiDateTime + "]";
	}
}

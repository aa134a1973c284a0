/*
 * Serializable holder for a frame's width and height plus two int counters, all set once in the
 * constructor.
 */
package com.jalroria.common;

import java.io.Serializable;

public class ImageFrameInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public int iWidth;
	public int iHeight;
	public int decodeNum;
	public int surfaceNum;
	public ImageFrameInfo(int iWidth, int iHeight, int iDecodeNum, int iSurfaceNum) {
		this.iWidth = iWidth;
		this.iHeight = iHeight;
		decodeNum = iDecodeNum;
		surfaceNum = iSurfaceNum;
	}
	
	@Override
	public String toString() {
		// Ends with a fixed decoderBuffer label; the class has no buffer field to print.
		return "ImageFrameInfo [iWidth=" + iWidth
				+ ", iHeight=" + iHeight + ", decodeNum=" + decodeNum
				+ ", surfaceNum=" + surfaceNum + ", decoderBuffer= blablabla]";
	}
}

/*
 * Plain holder for one saved DVR record, built by the database managers from a cursor row and
 * usable wherever a Serializable is accepted. Fields are public and mutable, and the constructor
 * takes them in the table's column order, with the _id key first as text.
 */
package com.jalroria.common;

import java.io.Serializable;

public class DvrInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String pKey;
    public String DvrType;
    public String DvrName;
    public String DvrIp;
    public String DvrPort;
    public String DvrId;
    public String DvrPwd;
    public String AutoLogin;
    public String SetChannel;
    public String isAddModify;
    public String p2pContents;
    public String setNoti;
    public String DvrIpDp;

    /**
     * Argument order must match the cursor indexes 0 to 12 the managers pass in; every value,
     * including the key and flag fields, arrives as a String.
     */
    public DvrInfo(String _pKey, String _DvrType, String _DvrName
            , String _DvrIp, String _DvrPort
            , String _DvrId, String _DvrPwd, String _AutoLogin, String _SetChannel, String _isAddModify, String _p2pContents, String _setNoti, String _DvrIpDp
            )
    {
        pKey = _pKey;
        DvrType = _DvrType;
        DvrName = _DvrName;
        DvrIp = _DvrIp;
        DvrPort = _DvrPort;
        DvrId = _DvrId;
        DvrPwd = _DvrPwd;
        AutoLogin = _AutoLogin;
        SetChannel = _SetChannel;
        isAddModify = _isAddModify;
        p2pContents = _p2pContents;
        setNoti = _setNoti;
        DvrIpDp = _DvrIpDp;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order.
        return "DvrInfo [pKey=" + pKey + ", DvrType=" + DvrType + ", DvrName="
                + DvrName + ", DvrIp=" + DvrIp + ", DvrPort=" + DvrPort
                + ", DvrId=" + DvrId + ", DvrPwd=" + DvrPwd + ", AutoLogin="
                + AutoLogin + ", SetChannel=" + SetChannel + ", isAddModify="
                + isAddModify + ", p2pContents=" + p2pContents + ", setNoti="
                + setNoti + ", DvrIpDp=" + DvrIpDp + "]";
    }

}

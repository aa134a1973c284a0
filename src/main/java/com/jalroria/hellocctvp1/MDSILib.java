/*
 * Bridges a native video-recorder client library to an Android UI. The static block loads the
 * library, and one shared instance held in sInstance exposes native calls for connecting to a
 * site, opening live, search and setup sessions, moving cameras, switching relays and registering
 * push devices. A second group of public methods receives results such as frames, playback times,
 * channel and event lists, alarms and session state changes. Some of these results are gathered
 * into lists, and each is posted as a Message to the Handler given to setResponseHandler, with
 * what taken from Handler_Type. Nothing is posted until setReadyFragment(true). siteInfo must run
 * before channelInfo, which reads its channel count.
 */
package com.jalroria.hellocctvp1;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.jalroria.common.AlarmInfo;
import com.jalroria.common.ChannelList;
import com.jalroria.common.EventListInfo;
import com.jalroria.common.ImageFrameInfo;
import com.jalroria.common.NLog;
import com.jalroria.common.NNetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class MDSILib {
			
	private static final String TAG = "MDSILib";
    static {
        // This runs once, when the class is initialized, so every native method below is bound
        // before any instance can exist. If the library cannot be loaded, class initialization
        // fails.
        System.loadLibrary("MDSIa");
    }
    
    /**
     * This is the single shared instance. The getNewInstance variants replace it, and
     * live_deleteInstance and search_deleteInstance set it to null. The receiving methods below
     * act on this object, not on the receiver.
     */
    private static volatile MDSILib sInstance;
	private static Context sContext;
	/**
	 * These four flags are set and cleared by networkMessage from session events. The delete
	 * methods read the site flag to decide whether nUnInitMDSILib is called.
	 */
	public static boolean status_Site_ConnectedMDSI = false;
	public static boolean status_Live_ConnectedMDSI = false;
	public static boolean status_Search_ConnectedMDSI = false;
	public static boolean status_Setup_ConnectedMDSI = false;
    
    /**
     * Each index becomes Message.what for a message posted to the response handler, so the handler
     * must switch on these numbers (1 to 33). The numbering is separate from SessionEvent.
     */
    public enum Handler_Type {
		Resize(1),
		SiteConnected(2),
		LiveConnected(3),
		LiveDisconnected(4),
		LiveDisconnectedByUser(5),
		OpenLiveSessionError(6),
		PlaybackConnected(7),
		PlaybackDisconnected(8),
		PlaybackDisconnectedByUser(9),
		OpenSearchSessionError(10),
		SetupConnected(11),
		SetupDisconnected(12),
		SetupDisconnectedByUser(13),
		OpenSetupSessionError(14),
		NetworkConnectError(15),
		GetSiteInfo(16),
		GetChannelInfo(17),
		GetPlaybackMonthStatus(18),
		GetPlaybackDayStatus(19),
		PlaybackTimeUpdate(20),
		PlaybackPauseReason(21),
		GetEventCalendar(22),
		GetEventList(23),
		GetAlarmList(24),
		GetAlarmEvent(25),
		GetSetupSize(26),
		GetSetupImage(27),
		ScreenCapture(28),
		PlaySpeedUpdate(29),
		AudioUpdate(30),
		GetPushStatus(31),
		GetPushEventList(32),
		OpenMobileSessionError(33);

		private final int index;

		Handler_Type(int index) 
		{
			this.index = index;
		}

		public int getIndex()
		{
			return index;
		}
	}

    private static final int STATUS_NONE = 0x0;
    private static final int STATUS_READY = 0x1;
    private static final int STATUS_BUSY = 0x2;
    private static final int STATUS_ERROR = 0x3;
    private static final int STATUS_OFF = 0x0;
    private static final int STATUS_ON = 0x1;
    private static final int STATUS_IDLE = 0x0;
    
    private enum PresetCommand
    {
        pSET(0),
        pMOVE(1);		        
        PresetCommand(int type) {this.type = type;}
        
        public int getValue() { return type; }
        private final int type;
    }
    
    /**
     * Values that networkMessage compares against its connectType argument (0 to 15). They map
     * onto different Handler_Type numbers; for example, SessionEvent.OpenMobileSessionError is 15
     * but is posted with what = 33.
     */
    private enum SessionEvent
    {
    	SiteConnected(0),
    	SiteDisconnected(1),
    	LiveSessionConnected(2),
    	LiveSessionDisconnected(3),
    	SearchSessionConnected(4),
    	SearchSessionDisconnected(5),
    	SetupSessionConnected(6),
    	SetupSessionDisconnected(7),
    	LiveSessionDisconnectedByUser(8),
    	SearchSessionDisconnectedByUser(9),
    	SetupSessionDisconnectedByUser(10),
    	NetworkConnectError(11),
    	OpenLiveSessionError(12),
    	OpenSearchSessionError(13),
    	OpenSetupSessionError(14),
    	OpenMobileSessionError(15);

       SessionEvent(int type) 
       {
    		this.type = type;
       }
        
       public int getValue() 
       {
    		return type;
       }
       
       private final int type;
       
    }
    
    private enum LiveStreamType
    {
    	LIVE_MAIN_STREAM(0),
    	LIVE_SUB_STREAM(1);
    	
    	LiveStreamType(int type) {this.type = type;}
        
        public int getValue() { return type; }
        private final int type;
    }
    
    /**
     * Per-model capability table. The constructor takes the flags in the order alarm control,
     * notification, sub stream, P2P, event search, setup, then max play speed, which differs from
     * the field order. For example, MDSI_MODELID_NCLEBO enables alarm control and sub stream and
     * caps play speed at 4, while the other models use 64.
     */
    public enum MDSIModelID
    {
    	MDSI_MODELID_NETSAFE(1, R.string.netsafe, false, false, true, false, true, true, 64),
		MDSI_MODELID_TRIUM_H(3, R.string.triumh, false, false, true, false, true, true, 64),
		MDSI_MODELID_ADNDX(6, R.string.adndx, false, false, true, false, false, false, 64),
		MDSI_MODELID_LEGACY(7, R.string.legacy, true, true, true, false, true, true, 64),
		MDSI_MODELID_NADATEL(8, R.string.cdeseries, false, false, true, true, false, true, 64),
		MDSI_MODELID_NCLEBO(9, R.string.nclebo, true, false, true, false, false, false, 4);

    	MDSIModelID(int type, int nameResId, boolean alarmControl, boolean notiService, boolean subStream, boolean p2pService, boolean searchEventEnabled, boolean setupEnabled, int maxPlaySpeed)
    	{
    		this.nameResId = nameResId;
    		this.type = type;
    		this.mNotificationService = notiService;
    		this.mP2PService = p2pService;
    		this.mEventSearch = searchEventEnabled;
    		this.mSetup = setupEnabled;
    		this.mAlarmControl = alarmControl;
    		this.mSubStream = subStream;
    		this.mMaxPlaySpeed = maxPlaySpeed;
    	}
    	
    	public boolean getNotificationService() { return mNotificationService; }
    	public boolean getP2PService() { return mP2PService; }
    	public boolean getEventSearch() {  return mEventSearch; }
    	public boolean getSetup() {  return mSetup; }
    	public boolean getAlarmControl() { return mAlarmControl; }
    	public int getName() { return nameResId; }
    	public int getType() { return type; }
    	public boolean getSubStream() { return mSubStream; }
    	public int getMaxPlaySpeed() { return mMaxPlaySpeed; }
    	
    	private final int type;
    	private final int nameResId;
    	private final boolean mNotificationService;
    	private final boolean mP2PService;
    	private final boolean mEventSearch;
    	private final boolean mSetup;
    	private final boolean mAlarmControl;
    	private final boolean mSubStream;
    	private final int mMaxPlaySpeed;
    }
    
    /**
     * The masks here put Sensor at 1 and Motion at 2. SearchEventType swaps these two, so a mask
     * built from one enum must not be read with the other.
     */
    public enum NotiEventType
    {
    	All(-1, 0),
		Sensor(1, R.drawable.event_sensor_icon),
		Motion(2, R.drawable.event_motion_icon),
		VideoLoss(4, R.drawable.event_videoloss_icon),
		Panic(-8, R.drawable.event_emergency_icon);
    	
    	NotiEventType(int eventMask, int icon) 
    	{
    		this.eventMask = eventMask;
    		this.icon = icon;
    	}
    	
    	public int getMask() { return eventMask; }
    	public int getIcon() { return icon; }
    	
    	private final int eventMask;
    	private final int icon;
    }
    
    public enum SearchEventType
    {
    	All(-1, 0), 
    	Motion(1, R.drawable.event_motion_icon), 
    	Sensor(2, R.drawable.event_sensor_icon), 
    	VideoLoss(4, R.drawable.event_videoloss_icon), 
    	Panic(-8, R.drawable.event_emergency_icon);
    	
    	SearchEventType(int eventMask, int icon) 
    	{
    		this.eventMask = eventMask;
    		this.icon = icon;
    	}
    	
    	public int getMask() { return eventMask; }
    	public int getIcon() { return icon; }
    	
    	private final int eventMask;
    	private final int icon;
    }
    
    public enum PTZ_Command 
    {
    	pSTOP(0),
    	pUP(1),
    	pDOWN(2),
    	pLEFT(3),
    	pRIGHT(4),
    	pUP_RIGHT(5),
    	pUP_LEFT(6),
    	pDOWN_RIGHT(7),
    	pDOWN_LEFT(8),
    	pZOOM_IN(9),
    	pZOOM_OUT(10),
    	pFOCUS_IN(11),
    	pFOCUS_OUT(12),
        pTOUR(13),
        pIRIS_CLOSE(14),
        pIRIS_OPEN(15);
    	
       PTZ_Command(int type) {this.type = type;}
       
       public int getValue() { return type; }
       private final int type;
    }
    
    public enum PlaybackPauseReason
    {
    	Unknown(0),
    	UserRequest(1),
    	NotFound(2),
    	EndOfData(3),
    	Step(4),
    	Overwritten(5),
    	ReadFail(6),
    	NearJump(7),
    	CancelAVI(8),
    	NextRequest(9),
    	EndofRequest(10);
    	
    	PlaybackPauseReason(int type) {this.type = type;}
        
        public int getIndex() { return type; }
        private final int type;
    }

    /**
     * Each entry carries three numbers. index runs 1 to 19, command is always index minus one, and
     * speed is the play multiplier. The N and R pairs share a speed, so NPLAYBACK8 and RPLAYBACK8
     * both carry 8. command is the value handed to nSearchCommand, as the delete and
     * getNewInstance paths do with PAUSEPLAYBACK.
     */
    public enum SearchPlayCommand
    {
        PAUSEPLAYBACK(1, 0, 0),
        NPLAYBACK1(2, 1, 1),
        RPLAYBACK1(3, 1, 2),
        NPLAYBACK2(4, 2, 3),
        RPLAYBACK2(5, 2, 4),
        NPLAYBACK4(6, 4, 5),
        RPLAYBACK4(7, 4, 6),
        NPLAYBACK8(8, 8, 7),
        RPLAYBACK8(9, 8, 8),
        NPLAYBACK16(10, 16, 9),
        RPLAYBACK16(11, 16, 10),
        NPLAYBACK32(12, 32, 11),
        RPLAYBACK32(13, 32, 12),
        NPLAYBACK64(14, 64, 13),
        RPLAYBACK64(15, 64, 14),
        NSTEPPLAYBACK(16, 1, 15),
        RSTEPPLAYBACK(17,  1, 16),   
        DAYENDPLAYBACK(18,  1, 17),
        DAYBEGINPLAYBACK(19,  1, 18);

        SearchPlayCommand(int index, int speed, int command)
        {
            this.index = index;
            this.speed = speed;
            this.command = command;
        }

        public int getCommand()
        {
            return command;
        }

        public int getIndex()
        {
            return index;
        }

        public int getSpeed()
        {
            return speed;
        }

        private final int index;
        private final int speed;
        private final int command;
    }

    //Member Variable.
  	private Object lock = new Object();
  	private final int channelLimit=32;
  	/**
  	 * Target of every posted message. It must be set through setResponseHandler before
  	 * readyFragment is turned on, because sends call it without a null check.
  	 */
  	private Handler handler = null;
  	
  	/**
  	 * Gate for almost every receiving method: while false, incoming data is dropped and no message
  	 * is posted.
  	 */
  	private boolean readyFragment = false;
  	/**
  	 * Defaults to 16000 and is overwritten with the sample rate of each accepted audio block.
  	 */
  	public int mSampleRate = 16*1000;
	
	/**
	 * Stays null until siteInfo runs with readyFragment set. channelInfo reads its channelCount.
	 */
	private SiteInfo siteInfo = null;
	private ArrayList<ChannelList> channelList = new ArrayList<ChannelList>();
  	private ArrayList<Integer> eventDayList = new ArrayList<Integer>();
  	private ArrayList<EventListInfo> eventList = new ArrayList<EventListInfo>();
  	/**
  	 * Running total of event entries already reported. playbackEventList and pushEventListReceived
  	 * compare the list size against this plus the new totalCount to detect when a page is
  	 * complete.
  	 */
  	private int eventListCount = 0;
  	private ArrayList<AlarmInfo> alarmList = new ArrayList<AlarmInfo>();
	
	/**
	 * Site Information
	 * @param channelCount Total Channel count
	 * @param relayCount Total Alarm Count
	 * @param ptzAuth PTZ Authority
	 * @param searchAuth Playback/Search Authority
	 * @param maxFrame Max Frame information.
	 * @param version DVR/NVR info version
	*/
	private class SiteInfo
	{
		int channelCount;
		int relayCount;
		boolean ptzAuth;
		boolean searchAuth;
		short maxFrame;
		short[] version = new short[4];
		
		@Override
		public String toString() 
		{
			return "SiteInfo [channelCount=" + channelCount + ", relayCount="
					+ relayCount + ", ptzAuth=" + ptzAuth + ", searchAuth="
					+ searchAuth + ", maxFrame=" + maxFrame + ", version="
					+ Arrays.toString(version) + "]";
		}
	}
	
	private class ChannelTriple
	{
		int channelNumber;
		int index;
		int flags;
	}
	
	private class ExtraParams
	{
		int fieldA;
		int fieldB;
		int fieldC;
		int fieldD;
		int fieldE;
		int fieldF;
		int fieldG;
		int fieldH;
	}
    /**
     * Declared here and implemented in the library loaded by the static block.
     */
    public native boolean nInitMDSILib();
    public native boolean nUnInitMDSILib();
    public native boolean nConnectSite(int model, String ipaddress, int port, String id, String password, int encType, int streamType);
    public native boolean nConnectSite2(int model, String ipaddress, int port, String id, byte[] password, int encType, int streamType);
    public native byte[] nSendencryptionPW(String pw, int length);
    public native boolean nDisconnectSite();
    public native boolean nOpenLive(int streamType);
    public native boolean nStartDecoding();
    public native boolean nStopDecoding();
    public native boolean nCloseLive();
    public native boolean nOpenSearch();
    public native boolean nCloseSearch();
    public native boolean nOpenSetup();
    public native boolean nCloseSetup();
    public native boolean nSearchCommand(int command);
    public native boolean nSearchReqStatusDay(int year, int month);
    public native boolean nSearchReqStatusMin(int year, int month, int day);
    public native boolean nEventReqStatusDay();
    public native boolean nEventReqList(int year, int month, int day, int hour, int minute, int second, int channelMask, int eventType, int rows);
    public native boolean nEventListContinue(int rows, boolean direction);
    public native boolean nSearchSetTime(int year, int month, int day, int hour, int min, int sec);
    public native boolean nPTZCommand(int command, int channel);
    public native boolean nPresetCommand(int channel, int preset);
    public native boolean nRelayControl(int relayIndex, boolean onOff);
    public native boolean nDrawVideo(int drawDC);
    public native boolean nck_callback_register();
    public native boolean nSetupClick(int x, int y);
    public native boolean nSequenceimageSet(Bitmap image);
    public native boolean nSequenceimageDraw(int drawDC);
    public native boolean nSetAudioChannelMask(int length, int mask);
    public native boolean nSetChannelMask(int type, int direction, int mask, int[] ext);
    public native boolean nSetSearchChannelMask(int type, int length, int mask, int[] ext);
    public native boolean nPushSetDevice(String deviceToken, int eventMask, String deviceName);
    public native boolean nPushQueryStatus(String deviceToken);
    public native boolean nPushQueryEventList(String deviceToken);
    
    /**
     * Creates the instance lazily if none exists, but unlike getNewInstance it does not call
     * nInitMDSILib.
     */
    public static MDSILib getInstance()  
    {
    	if(sInstance == null)
    	{
            synchronized(MDSILib.class)
    		{
	   			NLog.e(TAG, "MdsiLib getInstance is null"); 
	   			sInstance = new MDSILib();
    		}
    	}
    	
    	return sInstance;
    }
    
    /**
     * Same lazy creation as getInstance(). The context is stored in sContext on every call, even
     * when the instance already existed.
     */
    public static MDSILib getInstance(Context context)  
    {
    	if(sInstance == null)
    	{
            synchronized(MDSILib.class)
    		{
	   			NLog.e(TAG, "MdsiLib getInstance is null"); 
	   			sInstance = new MDSILib();
    		}
    	}
    	
    	sContext = context;
    	
    	return sInstance;
    }
    
    /**
     * Never creates an instance, so callers must handle null.
     */
    public static MDSILib getMDSIInstance()
    {
    	if (sInstance == null)
    		return null;
    	
    	return sInstance;
    }
    
    /**
     * Before building a new instance, any existing one closes live, search (after the pause
     * command) and setup. Only then is nInitMDSILib called.
     */
    public static MDSILib getNewInstance()  
    {
    	if(sInstance != null)
    	{   		
	   		NLog.e(TAG, "MdsiLib getNewInstance networkStatus ==> status_Live_ConnectedMDSI= %b,  status_Search_ConnectedMDSI = %b, status_Setup_ConnectedMDSI = %b, status_Site_ConnectedMDSI = %b", status_Live_ConnectedMDSI, status_Search_ConnectedMDSI, status_Setup_ConnectedMDSI, status_Site_ConnectedMDSI);
	   		sInstance.nCloseLive();
			NLog.e(TAG, "MdsiLib getNewInstance status_Site_ConnectedMDSI -> nCloseLive is call ================ !!");
			
			sInstance.nSearchCommand(SearchPlayCommand.PAUSEPLAYBACK.getCommand());
	   		sInstance.nCloseSearch();
	   		NLog.e(TAG, "MdsiLib getNewInstance status_Site_ConnectedMDSI -> nCloseSearch is call ================ !!");
	   		
	   		sInstance.nCloseSetup();
	   		NLog.e(TAG, "MdsiLib getNewInstance status_Site_ConnectedMDSI -> nCloseSetup is call ================ !!");
	   		
	   		sInstance = null;
    	}
    	
    	synchronized(MDSILib.class)
		{
    		sInstance = new MDSILib();
    		
    		sInstance.nInitMDSILib();
		}

    	return sInstance;
    }
    
    /**
     * When an instance exists and the network check fails, this returns null and leaves the old
     * instance and its sessions untouched. Otherwise it closes live, search and setup in the same
     * order as getNewInstance(), builds a fresh instance and stores the context.
     */
    public static MDSILib getNewInstance(Context context)  
    {
    	if(sInstance != null)
    	{
    		
    		if(!NNetworkUtils.isAvailableNetwork(context))
    		{
    			NLog.e(TAG, "MdsiLib getNewInstance is not available Network (Wifi, 3/4G) !!");
    			return null;
    		}
    		
	   		sInstance.nCloseLive();
	   		NLog.e(TAG, "MdsiLib getNewInstance status_Site_ConnectedMDSI -> nCloseLive is call ================ !!");
			
			sInstance.nSearchCommand(SearchPlayCommand.PAUSEPLAYBACK.getCommand());
	   		sInstance.nCloseSearch();
	   		NLog.e(TAG, "MdsiLib getNewInstance status_Site_ConnectedMDSI -> nCloseSearch is call ================ !!");
	   		
	   		sInstance.nCloseSetup();
	   		NLog.e(TAG, "MdsiLib getNewInstance status_Site_ConnectedMDSI -> nCloseSetup is call ================ !!");
	   		sInstance = null;

    	}
    	
    	synchronized(MDSILib.class)
		{
			sInstance = new MDSILib();
		}
	   		
        sContext = context;
    	return sInstance;
    }
    
    /**
     * Requires sInstance to be non-null. Live is closed unconditionally, nUnInitMDSILib runs only
     * while the site flag is true, and the shared instance is then dropped.
     */
    public static void live_deleteInstance()
    {
    	sInstance.nCloseLive();
   		NLog.e(TAG, "MdsiLib getNewInstance status_Site_ConnectedMDSI -> nCloseLive is call ================ !!");
		
   		if(status_Site_ConnectedMDSI == true)
   		{
	   		sInstance.nUnInitMDSILib();	   		
	   		NLog.e(TAG, "MdsiLib getNewInstance status_Site_ConnectedMDSI -> nUnInitMDSILib is call ================ !!");	
   		}
    	sInstance = null;
    }
    
    /**
     * The pause command is sent before the search session is closed, the same order getNewInstance
     * uses. It requires sInstance to be non-null.
     */
    public static void search_deleteInstance()
    {
   		// The pause goes out before the search session is closed; setup follows, then library
   		// teardown only while the site flag is true.
   		sInstance.nSearchCommand(SearchPlayCommand.PAUSEPLAYBACK.getCommand());
   		sInstance.nCloseSearch();
   		NLog.e(TAG, "MdsiLib getNewInstance status_Site_ConnectedMDSI -> nCloseSearch is call ================ !!");
   		
   		sInstance.nCloseSetup();
   		NLog.e(TAG, "MdsiLib getNewInstance status_Site_ConnectedMDSI -> nCloseSetup is call ================ !!");
   		
   		if(status_Site_ConnectedMDSI == true)
   		{
	   		sInstance.nUnInitMDSILib();	   		
	   		NLog.e(TAG, "MdsiLib getNewInstance status_Site_ConnectedMDSI -> nUnInitMDSILib is call ================ !!");	
   		}
    	sInstance = null;
    }

    /**
     * Requires an existing instance; it only forwards to the native registration.
     */
    public static void setCallbackRegister()
    {
    	sInstance.nck_callback_register();
    }
    
	/**
	 * Posts the six date-time parts as an int array {year, month, day, hour, min, sec} under
	 * PlaybackTimeUpdate, the same message PlaybackDateUpdate sends. The readiness check here runs
	 * outside the lock.
	 */
	public void AudioDateUpdate(int year, int month, int day, int hour, int min, int sec) 
	{
		NLog.d(TAG, "AudioDateUpdate year = "+year+" month = "+month+" day = "+day);
		NLog.d(TAG, "AudioDateUpdate hour = "+hour+" minute = "+min+" second = "+sec);
		if(sInstance == null)
			return;
    	
    	if(sInstance.readyFragment == false)
    		return;
    	
		int[] pDateTime = {year, month, day, hour, min, sec};
    	
		synchronized(sInstance.lock)
		{
			Message msg = new Message();
            msg.what = Handler_Type.PlaybackTimeUpdate.getIndex();
            msg.obj = pDateTime;
            sInstance.handler.sendMessage(msg); 
		}
	}
	
	/**
	 * Same message as AudioDateUpdate, but the readiness check is made while holding the lock.
	 */
	public void PlaybackDateUpdate(int year, int month, int day, int hour, int min, int sec) 
	{
		if(sInstance == null)
			return;
		
		int[] pDateTime = {year, month, day, hour, min, sec};
    	
		synchronized(sInstance.lock)
		{
	    	if(sInstance.readyFragment == false){
	    		NLog.e(TAG, "PlaybackDateUpdate Fail! => MdsiLib.readyFragment = "+sInstance.readyFragment);
	    		return;
	    	}
	    	
			Message msg = new Message();
            msg.what = Handler_Type.PlaybackTimeUpdate.getIndex();
            msg.obj = pDateTime;
            sInstance.handler.sendMessage(msg);
			NLog.d(TAG, "PlaybackDateUpdate pDateTime = "+pDateTime[5]);
		}
	}
	
	/**
	 * Forwards the raw reason code, boxed to an Integer in msg.obj, under PlaybackPauseReason.
	 */
	public void PlaybackPauseReason(int msgType) 
	{
		if(sInstance == null)
			return;
    	
    	if(sInstance.readyFragment == false){
    		NLog.e(TAG, "playbackEventCalendar Fail! => MdsiLib.readyFragment = "+sInstance.readyFragment);
    		return;
    	}
    	
		Message msg = new Message();
        msg.what = Handler_Type.PlaybackPauseReason.getIndex();
        msg.obj = msgType;
        sInstance.handler.sendMessage(msg); 
        NLog.d(TAG, "PlaybackPauseReason msgType = "+msgType);
	}

	/**
	 * pAudioData must be non-null, because its length is read in the first log line before any
	 * other check.
	 */
	public void audioDecodedDataUpdate(int iChannelNumber, byte[] pAudioData, int iDataLen, int iSampleRate, int iBitsPerSample, boolean bMono)
	{
		NLog.d(TAG, "Received audio data size = "+pAudioData.length + " length = " + iDataLen);
		NLog.d(TAG, "Received audio sampleSize = "+iSampleRate + " bitPerSample = "+iBitsPerSample + " isMono = "+bMono);
		if(sInstance == null)
			return;
    	
    	if(sInstance.readyFragment == false){
    		NLog.e(TAG, "audioDecodedDataUpdate Fail ! => "+"MdsiLib"+".readyFragment = "+sInstance.readyFragment);
    		return;
    	}
    	
    	// Written on the receiver, while the message below goes through sInstance's handler.
    	mSampleRate = iSampleRate;
    	
    	synchronized(sInstance.lock)
		{
	    	// This path uses obtainMessage from the handler's pool. arg1 carries bits per sample,
	    	// arg2 the sample rate, and obj the raw PCM bytes. The channel number travels
	    	// separately through a static field of SharedPreferenceData, set just before the send.
	    	Message pmsg = sInstance.handler.obtainMessage();
			pmsg.what = Handler_Type.AudioUpdate.getIndex();
			pmsg.obj = pAudioData;
			pmsg.arg1 = iBitsPerSample; 
			pmsg.arg2 = iSampleRate; 
			
			SharedPreferenceData.receive_audio_channel = iChannelNumber;
			
			sInstance.handler.sendMessage(pmsg);
		}
	}
	
	/**
	 * All three arguments are ignored.
	 */
	public void backupStatus(int codes, int total, int current) 
	{
		NLog.e(TAG, "backupStatus is not used method.... ~~~");
	}
	
	/**
	 * Appends one channel record per call. Both sInstance.siteInfo and the handler must already be
	 * set, since channelCount is read and a message may be posted.
	 */
	public void channelInfo( int channelNum, int isExist	, int isHide,	int isPTZ	,  int reserved,	String title)
	{
		NLog.d(TAG, "channelInfo channel = "+channelNum+" channelExist = "+isExist+" channelHidden = "+isHide+" channelPTZ = "
				+isPTZ+" channelReserved = "+reserved+" name = "+title);
		
		if(sInstance == null)
			return;
    	
    	if(sInstance.readyFragment == false){
    		NLog.e(TAG, "channelInfo "+"MdsiLib"+".readyFragment = "+sInstance.readyFragment);
    		return;
    	}
    	
   		ChannelList list = new ChannelList(channelNum,isExist,isHide,isPTZ,reserved,title);
   		sInstance.channelList.add(list);    
		
		// Notification fires once the list reaches the site's channel count, or when channel
		// number 31 arrives, whichever comes first. With channelCount 4, the call that adds the
		// fourth record posts the message.
		if(sInstance.channelList.size() == sInstance.siteInfo.channelCount || channelNum == 31)
		{
			// all channels received: notify after a short delay
			Message msg = new Message();
			msg.what = Handler_Type.GetChannelInfo.getIndex();
			// GetChannelInfo carries no payload and is delivered 1000 ms later; the handler reads
			// the records through getChannel().
			sInstance.handler.sendMessageDelayed(msg, 1000);
		}
		else 
		{
			NLog.d(TAG, "MdsiLib.channelList.size() = "+sInstance.channelList.size()+" channelCount = "+sInstance.siteInfo.channelCount+" channel = "+channelNum);
		}
	}	

	/**
	 * These clear methods swap in a new list. A list obtained earlier from a getter is emptied,
	 * but later additions go only to the new one.
	 */
	public void clearAlarmList()
	{
		sInstance.alarmList.clear();
		sInstance.alarmList = null;
		sInstance.alarmList = new ArrayList<AlarmInfo>();
	}
	
	public void clearEventDayList()
	{
		sInstance.eventDayList.clear();
		sInstance.eventDayList = null;
		sInstance.eventDayList = new ArrayList<Integer>();
	}	
	
	public void clearEventList()
	{
		// Resetting the running total keeps the page-complete test in playbackEventList aligned
		// with the now empty list.
		eventListCount = 0;
		
		sInstance.eventList.clear();
		sInstance.eventList = null;
		sInstance.eventList = new ArrayList<EventListInfo>();
	}
	
	/**
	 * A drawDC of -1 means no surface, so only a log line is produced. Any other value posts a
	 * Resize message whose obj packs width, height, codes and drawDC into an ImageFrameInfo.
	 */
	public void decodedDataUpdate(int codes, int width, int height, int drawDC)
	{
		NLog.d(TAG, "Received width = "+width+", height = "+height+", surfaceNum = "+drawDC);
		
		if(sInstance == null)
			return;
    	
    	if(sInstance.readyFragment == false){
    		NLog.e(TAG, "decodedDataUpdate Fail! => "+"MdsiLib"+".readyFragment  = "+sInstance.readyFragment);
    		return;
    	}
    	
    	if(drawDC != -1)
		{
			NLog.d(TAG, "surfaceNum = "+drawDC);
			
			ImageFrameInfo info = new ImageFrameInfo(width, height, codes, drawDC);
			
			synchronized(sInstance.lock)
			{
				Message msg = new Message();
				msg.what = Handler_Type.Resize.getIndex();
				msg.obj = info;
				sInstance.handler.sendMessage(msg);
			}
		}
    	else
    	{
    		NLog.d(TAG, "surfaceNum = "+drawDC);
    	}
	}
	
	/**
	 * Combines two messages: first PlaybackTimeUpdate with the six-part date array, then, when
	 * drawDC is not -1, a Resize with the frame size, as decodedDataUpdate does.
	 */
	public void decodedMediaDataUpdate(int codes, int width, int height, int drawDC, int year, int month, int day, int hour, int min, int sec)
	{
		int[] pDateTime = {year, month, day, hour, min, sec};
		
		if(sInstance == null)
			return;
    	
    	if(sInstance.readyFragment == false)
    	{
    		NLog.e(TAG, "decodedMediaDataUpdate Fail ! => "+"MdsiLib"+".readyFragment  = "+sInstance.readyFragment);
    		return;
    	}
		
		synchronized(sInstance.lock)
		{
			Message msg = new Message();
            msg.what = Handler_Type.PlaybackTimeUpdate.getIndex();
            msg.obj = pDateTime;
            sInstance.handler.sendMessage(msg);
		}
		NLog.d(TAG, "decodedMediaDataUpdate pDateTime = "+pDateTime[4]+" : "+pDateTime[5]);
		
		NLog.d(TAG, "Received width = "+width+", height = "+height+", surfaceNum = "+drawDC);
    	if(sInstance.readyFragment == false){
    		NLog.e(TAG, "decodedMediaDataUpdate Fail! => "+"MdsiLib"+".readyFragment  = "+sInstance.readyFragment);
    		return;
    	}
    	
    	if(drawDC != -1)
		{
			NLog.d(TAG, "surfaceNum = "+drawDC);
			
			ImageFrameInfo info = new ImageFrameInfo(width, height, codes, drawDC);
			
			synchronized(sInstance.lock)
			{
				Message msg = new Message();
				msg.what = Handler_Type.Resize.getIndex();
				msg.obj = info;
				sInstance.handler.sendMessage(msg);
			}
		}
    	else
    	{
    		NLog.d(TAG, " else surfaceNum = "+drawDC);
    	}
	}
	
	/**
	 * These getters return the live list objects owned by sInstance, not copies, so the handler
	 * sees entries as they are added.
	 */
	public ArrayList<AlarmInfo> getAlarmList() 
	{
		return sInstance.alarmList;
	}
	
	public ArrayList<ChannelList> getChannel()
	{
		return sInstance.channelList;
	}	

	public ArrayList<Integer> getEventDayList() 
	{
		return sInstance.eventDayList;
	}
	
	public ArrayList<EventListInfo> getEventList() 
	{
		return sInstance.eventList;
	}
	
	/**
	 * Works in two passes. The first runs whenever an instance exists: it keeps the static status
	 * flags current and, on any open-session error, calls nDisconnectSite. The second runs only
	 * when readyFragment is true and posts the matching Handler_Type message. An unknown
	 * connectType changes nothing and posts nothing.
	 */
	public void networkMessage(int connectType) 
	{
		NLog.d(TAG, "MdsiLib networkMessage msgType = "+connectType);

		if(sInstance == null){
    		NLog.e(TAG, "MdsiLib networkMessage MdsiLib is null !!");
    		return;
		}
		else 
		{
			String strlog = null;
			if(connectType == SessionEvent.SiteConnected.getValue())
			{
				status_Site_ConnectedMDSI = true;
				strlog = "MdsiLib NetworkMessag SiteConnected~~~~~";
			}
			else if(connectType == SessionEvent.SiteDisconnected.getValue())
			{
				status_Site_ConnectedMDSI = false;
				strlog = "MdsiLib NetworkMessag SiteDisconnected~~~~~";
			}
			else if(connectType == SessionEvent.LiveSessionConnected.getValue())
			{
				status_Live_ConnectedMDSI = true;
				strlog = "MdsiLib NetworkMessag LiveSessionConnected~~~~~";
			}
			else if(connectType == SessionEvent.LiveSessionDisconnected.getValue())
			{
				status_Live_ConnectedMDSI = false;
				strlog = "MdsiLib NetworkMessag LiveSessionDisconnected~~~~~";
			}
			else if(connectType == SessionEvent.SearchSessionConnected.getValue())
			{
				status_Search_ConnectedMDSI = true;
				strlog = "MdsiLib NetworkMessag SearchSessionConnected~~~~~";
			}
			else if(connectType == SessionEvent.SearchSessionDisconnected.getValue())
			{
				status_Search_ConnectedMDSI = false;
				strlog = "MdsiLib NetworkMessag SearchSessionDisconnected~~~~~";
			}
			else if(connectType == SessionEvent.SetupSessionConnected.getValue())
			{
				status_Setup_ConnectedMDSI = true;
				strlog = "MdsiLib NetworkMessag SetupSessionConnected~~~~~";
			}
			else if(connectType == SessionEvent.SetupSessionDisconnected.getValue())
			{
				status_Setup_ConnectedMDSI = false;
				strlog = "MdsiLib NetworkMessag SetupSessionDisconnected~~~~~";
			}
			else if(connectType == SessionEvent.LiveSessionDisconnectedByUser.getValue())
			{
				status_Live_ConnectedMDSI = false;
				strlog = "MdsiLib NetworkMessag LiveSessionDisconnectedByUser~~~~~";
			}
			else if(connectType == SessionEvent.SearchSessionDisconnectedByUser.getValue())
			{
				status_Search_ConnectedMDSI = false;
				strlog = "MdsiLib NetworkMessag SearchSessionDisconnectedByUser~~~~~";
			}
			else if(connectType == SessionEvent.SetupSessionDisconnectedByUser.getValue())
			{
				status_Setup_ConnectedMDSI = false;
				strlog = "MdsiLib NetworkMessag SetupSessionDisconnectedByUser~~~~~";
			}
			else if(connectType == SessionEvent.NetworkConnectError.getValue())
			{
				// NetworkConnectError changes no status flag here; only the second pass reacts to
				// it, with a message.
				strlog = "MdsiLib NetworkMessag ==========> NetworkConnectError~~~~~ all true...";
			}
			else if(connectType == SessionEvent.OpenLiveSessionError.getValue())
			{
				NLog.e(TAG, "MdsiLib NetworkMessag OpenLiveSessionError~~~~~");
				// Each of the three open-session errors tears the site connection down at once,
				// before the UI is told in the second pass.
				nDisconnectSite();
			}
			else if(connectType == SessionEvent.OpenSearchSessionError.getValue())
			{
				NLog.e(TAG, "MdsiLib NetworkMessag OpenSearchSessionError~~~~~");
				nDisconnectSite();
			}
			else if(connectType == SessionEvent.OpenSetupSessionError.getValue())
			{
				NLog.e(TAG, "MdsiLib NetworkMessag OpenSetupSessionError~~~~~");
				nDisconnectSite();
			}
			else if(connectType == SessionEvent.OpenMobileSessionError.getValue())
			{
				// This event is posted before the readiness gate, so the handler must be set even
				// while readyFragment is false. The second pass has no branch for it, so it is
				// posted once.
				Message msg = new Message();
				msg.what = Handler_Type.OpenMobileSessionError.getIndex();
				sInstance.handler.sendMessage(msg);
				
				strlog = "MdsiLib NetworkMessag OpenMobileSessionError";
			}
			
			if(strlog != null)
				NLog.e(TAG, strlog);
		}		

    	// Only events with a UI message continue past here; flags were already updated above.
    	if(sInstance.readyFragment == false){
    		NLog.e(TAG, "MdsiLib networkMessage Fail ! => "+"MdsiLib"+".readyFragment = "+sInstance.readyFragment);
    		return;
    	}
		
		// SiteDisconnected only sets the flag again and posts nothing. Every other branch posts
		// the Handler_Type counterpart of its event.
		if(connectType == SessionEvent.SiteConnected.getValue())
		{
	   		status_Site_ConnectedMDSI = true;
   			Message msg = new Message();
   			msg.what = Handler_Type.SiteConnected.getIndex();
   			sInstance.handler.sendMessage(msg);
   			NLog.e(TAG, "MdsiLib NetworkMessag SiteConnected");
		}
		else if(connectType == SessionEvent.SiteDisconnected.getValue())
		{
			status_Site_ConnectedMDSI = false;
			NLog.e(TAG, "MdsiLib NetworkMessag SiteDisconnected");
		}
		else if(connectType == SessionEvent.LiveSessionConnected.getValue())
		{
			status_Live_ConnectedMDSI = true;
			Message msg = new Message();
			msg.what = Handler_Type.LiveConnected.getIndex();
   			sInstance.handler.sendMessage(msg);
			NLog.e(TAG, "MdsiLib NetworkMessag LiveSessionConnected");
		}
		else if(connectType == SessionEvent.LiveSessionDisconnected.getValue())
		{
			status_Live_ConnectedMDSI = false; 
			Message msg = new Message();
			msg.what = Handler_Type.LiveDisconnected.getIndex();
   			sInstance.handler.sendMessage(msg);			
			NLog.e(TAG, "MdsiLib NetworkMessag LiveSessionDisconnected");
		}
		else if(connectType == SessionEvent.SearchSessionConnected.getValue())
		{
			status_Search_ConnectedMDSI = true;
			Message msg = new Message();
			msg.what = Handler_Type.PlaybackConnected.getIndex();
   			sInstance.handler.sendMessage(msg);
			NLog.e(TAG, "MdsiLib NetworkMessag SearchSessionConnected");
		}
		else if(connectType == SessionEvent.SearchSessionDisconnected.getValue())
		{
			status_Search_ConnectedMDSI = false;
			Message msg = new Message();
			msg.what = Handler_Type.PlaybackDisconnected.getIndex();
   			sInstance.handler.sendMessage(msg);
			NLog.e(TAG, "MdsiLib NetworkMessag SearchSessionDisconnected");
		}
		else if(connectType == SessionEvent.SetupSessionConnected.getValue())
		{
			status_Setup_ConnectedMDSI = true;
			Message msg = new Message();
			msg.what = Handler_Type.SetupConnected.getIndex();
   			sInstance.handler.sendMessage(msg);
			NLog.e(TAG, "MdsiLib NetworkMessag SetupSessionConnected");
		}
		else if(connectType == SessionEvent.SetupSessionDisconnected.getValue())
		{
			status_Setup_ConnectedMDSI = false;
			Message msg = new Message();
			msg.what = Handler_Type.SetupDisconnected.getIndex();
   			sInstance.handler.sendMessage(msg);
			NLog.e(TAG, "MdsiLib NetworkMessag SetupSessionDisconnected");
		}
		else if(connectType == SessionEvent.LiveSessionDisconnectedByUser.getValue())
		{
			status_Live_ConnectedMDSI = false;
			Message msg = new Message();
			msg.what = Handler_Type.LiveDisconnectedByUser.getIndex();
   			sInstance.handler.sendMessage(msg);
			NLog.e(TAG, "MdsiLib NetworkMessag LiveSessionDisconnectedByUser");
		}
		else if(connectType == SessionEvent.SearchSessionDisconnectedByUser.getValue())
		{
			status_Search_ConnectedMDSI = false;
			Message msg = new Message();
			msg.what = Handler_Type.PlaybackDisconnectedByUser.getIndex();
   			sInstance.handler.sendMessage(msg);
			NLog.e(TAG, "MdsiLib NetworkMessag SearchSessionDisconnectedByUser");
		}
		else if(connectType == SessionEvent.SetupSessionDisconnectedByUser.getValue())
		{
			status_Setup_ConnectedMDSI = false;
			Message msg = new Message();
			msg.what = Handler_Type.SetupDisconnectedByUser.getIndex();
   			sInstance.handler.sendMessage(msg);
			NLog.e(TAG, "MdsiLib NetworkMessag SetupSessionDisconnectedByUser");
		}
		else if(connectType == SessionEvent.NetworkConnectError.getValue())
		{
			Message msg = new Message();
			msg.what = Handler_Type.NetworkConnectError.getIndex();
   			sInstance.handler.sendMessage(msg);
			NLog.e(TAG, "MdsiLib NetworkMessag ==========> NetworkConnectError");
		}
		else if(connectType == SessionEvent.OpenLiveSessionError.getValue())
		{
			Message msg = new Message();
			msg.what = Handler_Type.OpenLiveSessionError.getIndex();
   			sInstance.handler.sendMessage(msg);
			NLog.e(TAG, "MdsiLib NetworkMessag OpenLiveSessionError");
		}		
		else if(connectType == SessionEvent.OpenSearchSessionError.getValue())
		{
			Message msg = new Message();
			msg.what = Handler_Type.OpenSearchSessionError.getIndex();
   			sInstance.handler.sendMessage(msg);
			NLog.e(TAG, "MdsiLib NetworkMessag OpenSearchSessionError");
		}		
		else if(connectType == SessionEvent.OpenSetupSessionError.getValue())
		{
			Message msg = new Message();
			msg.what = Handler_Type.OpenSetupSessionError.getIndex();
   			sInstance.handler.sendMessage(msg);
			NLog.e(TAG, "MdsiLib NetworkMessag OpenSetupSessionError");
		}
	}
	
	/**
	 * Collects days that have events into eventDayList as encoded integers and posts
	 * GetEventCalendar, with the total in obj, once all days have arrived.
	 */
	public void playbackEventCalendar(int totalCount, int currentCount, short year, short month, short day) 
	{
		NLog.d(TAG, "playbackEventCalendar");
		
		if(sInstance == null)
			return;
    	
    	if(sInstance.readyFragment == false){
    		NLog.e(TAG, "playbackEventCalendar Fail! => "+"MdsiLib"+".readyFragment = "+sInstance.readyFragment);
    		return;
    	}
    	
    	NLog.d(TAG, "totalCount = "+totalCount+" curCount = "+currentCount+" year = "+year+" month = "+month+" day = "+day);
		
    	// Encodes the day as year*10000 + month*100 + day; month 3, day 9 adds 309. Nothing is
    	// added when totalCount is 0 or currentCount has reached totalCount.
    	if(totalCount != 0 && totalCount > currentCount)
    		sInstance.eventDayList.add( (year*10000) + (month*100) + day );
    		
    	
    	// With totalCount 0 the list is normally empty, so the message fires at once with 0. With
    	// totalCount 3, it fires on the call that adds the third day.
    	if(sInstance.eventDayList.size() == totalCount)
    	{
   			Message msg = new Message();
   			msg.what = Handler_Type.GetEventCalendar.getIndex();
   			msg.obj = totalCount;
   			sInstance.handler.sendMessage(msg);
    	}
	}
	
	/**
	 * Adds one event entry per call and posts GetEventList when the current page is complete.
	 * Pages accumulate in the same list across calls to nEventListContinue until clearEventList
	 * resets it.
	 */
	public void playbackEventList(int totalCount, int curCount, boolean isNext, boolean isPrev, byte event, short[] pDateTime, int channelMask) 
	{
		NLog.d(TAG, "playbackEventList");
		NLog.d(TAG, "totalCount = "+totalCount+" curCount = "+curCount+" hasNext = "+isNext+" hasPrev = "+isPrev+" type = "+event);
		NLog.d(TAG, "date = "+pDateTime+" channelMsk = "+channelMask);
		
		if(sInstance == null)
			return;
    	
    	if(sInstance.readyFragment == false){
    		NLog.e(TAG, "playbackEventList Fail! => "+"MdsiLib"+".readyFragment = "+sInstance.readyFragment);
    		return;
    	}

    	
    	if(totalCount != 0 && totalCount > curCount)
    	{
    		// 1-based number of the lowest set bit in the mask, 0 if the mask is empty
	    	int channelNumber = 1;
			
			// For a mask of 12 (binary 1100) the loop shifts twice and stops at channel 3. A mask
			// of 0 yields 0, and a mask of 1 yields 1.
			while(channelNumber != 0)
			{
				if(channelMask != 0)
				{
					if ((channelMask & 1) != 0)
						break;
					
					channelMask >>= 1;
					
		    		channelNumber++;
				}
				else
				{
					channelNumber = 0;
					break;
				}
			}
		    
	    	sInstance.eventList.add( new EventListInfo(isNext, isPrev, event, pDateTime, channelNumber) );
			 	
    	}
    	
    	// With eventListCount 0 and totalCount 5, the fifth entry completes the page and raises
    	// the running total to 5. A following page with totalCount 3 then completes at list size
    	// 8.
    	if(sInstance.eventList.size() == eventListCount + totalCount)
    	{
    		
    		eventListCount += totalCount;
    		
   			Message msg = new Message();
   			msg.what = Handler_Type.GetEventList.getIndex();
   			msg.obj = totalCount;
   			sInstance.handler.sendMessage(msg);
    	}
		
	}
	
	/**
	 * Passes the day list bytes through unchanged in obj and playbackPossible in arg1. The year,
	 * month and day count only reach the log.
	 */
	public void playbackRecordDayStatus(byte[] pDayList, int currentYear, int currentMonth, int dayCount, int playbackPossible) 
	{
		if(sInstance == null)
			return;
    	
    	if(sInstance.readyFragment == false){
    		NLog.e(TAG, "playbackRecordDayStatus Fail! => "+"MdsiLib"+".readyFragment = "+sInstance.readyFragment);
    		return;
    	}
		
		Message msg = new Message();
		msg.what = Handler_Type.GetPlaybackDayStatus.getIndex();
		msg.obj = pDayList;
		msg.arg1 = playbackPossible;
		sInstance.handler.sendMessage(msg);
		NLog.d(TAG, "playbackRecordDayStatus dayStatus.length = "+pDayList.length+" year = "+currentYear+" month = "+currentMonth+" day = "+dayCount+" sectionCount = "+playbackPossible);
	}
	
	/**
	 * Only activationStatus reaches the handler, in arg1; year and month are logged.
	 */
	public void playbackRecordMonthStatus(int activationStatus, int currentYear, int currentMonth) 
	{
		if(sInstance == null)
			return;
    	
    	if(sInstance.readyFragment == false)
    	{
    		NLog.e(TAG, "playbackRecordMonthStatus Fail ! => "+"MdsiLib"+".readyFragment = "+sInstance.readyFragment);
    		return;
    	}
		
		Message msg = new Message();
		msg.what = Handler_Type.GetPlaybackMonthStatus.getIndex();
		msg.arg1 = activationStatus;
		sInstance.handler.sendMessage(msg);
		NLog.d(TAG, "playbackRecordMonthStatus monthStatus = "+activationStatus+" year = "+currentYear+" month = "+currentMonth);
	}
	
	/**
	 * Shares eventList and eventListCount with playbackEventList, so push entries and search
	 * entries append to the same list, and the same page-size arithmetic decides when
	 * GetPushEventList is posted.
	 */
	public void pushEventListReceived(int totalCount, int curCount, int dwEventType, short[] pDateTime, int dwChannel) 
	{
		NLog.d(TAG, "pushEventListReceived");
		NLog.d(TAG, "totalCount = "+totalCount+" curCount = "+curCount+" type = "+dwEventType);
		NLog.d(TAG, "date = "+pDateTime+" channel = "+dwChannel);
		
		if(sInstance == null)
			return;
    	
    	if(sInstance.readyFragment == false){
    		NLog.e(TAG, "pushEventListReceived Fail! => "+"MdsiLib"+".readyFragment = "+sInstance.readyFragment);
    		return;
    	}
    	
    	if(totalCount != 0 && totalCount > curCount)
	    	sInstance.eventList.add( new EventListInfo(dwEventType, pDateTime, dwChannel) );
    	
    	if(sInstance.eventList.size() == eventListCount + totalCount)
    	{
    		eventListCount += totalCount;
    		
			Message msg = new Message();
			msg.what = Handler_Type.GetPushEventList.getIndex();
			msg.obj = totalCount;
			sInstance.handler.sendMessage(msg);
    	}
	}	
	
	/**
	 * The handler receives the device key in obj and the event mask in arg1. The token is only
	 * logged.
	 */
	public void pushStatusReceived(String deviceToken, String deviceKey, int eventMask) 
	{
		NLog.d(TAG, "setRelayEvent");
		NLog.d(TAG, "deviceToken = "+deviceToken+" identifier = "+deviceKey+" eventMask = "+eventMask);		
		
		if(sInstance == null)
			return;
    	
    	if(sInstance.readyFragment == false)
    	{
    		NLog.e(TAG, "playbackEventCalendar Fail! => "+"MdsiLib"+".readyFragment = "+sInstance.readyFragment);
    		return;
    	}    	
    	
    	Message msg = new Message();
		msg.what = Handler_Type.GetPushStatus.getIndex();
		msg.obj = deviceKey;
		msg.arg1 = eventMask;
		sInstance.handler.sendMessage(msg);
	}
	
	public void receivePlaybackPaused() 
	{
		NLog.e(TAG, "receivePlaybackPaused is not used method....~~~");
	}
	
	/**
	 * Turning this on opens the gate for every receiving method, so the response handler should be
	 * set first. It requires an existing instance.
	 */
	public void setReadyFragment(boolean isSet)
	{
		NLog.d(TAG, "MdsiLib.readyFragment setReadyFragment isSet = "+isSet);
		sInstance.readyFragment = isSet;
	}
	
	/**
	 * onOff is boxed to a Boolean in obj, and the relay channel goes in arg1. relayName and
	 * isEnabled stay out of the message.
	 */
	public void setRelayEvent(int channel, String relayName, boolean onOff, boolean isEnabled) 
	{
		NLog.d(TAG, "setRelayEvent");
		NLog.d(TAG, "channel = "+channel+" relayName = "+relayName+" bOn = "+onOff+" enable = "+isEnabled);		
		
		if(sInstance == null)
			return;
    	
    	if(sInstance.readyFragment == false)
    	{
    		NLog.e(TAG, "playbackEventCalendar Fail! => "+"MdsiLib"+".readyFragment = "+sInstance.readyFragment);
    		return;
    	}    	
    	
    	Message msg = new Message();
		msg.what = Handler_Type.GetAlarmEvent.getIndex();
		msg.obj = onOff;
		msg.arg1 = channel;
		sInstance.handler.sendMessage(msg);
	}
	
	public void setRelayList(int listSize, int channel, String relayName, boolean onOff, boolean isEnabled) 
	{
		NLog.d(TAG, "setRelayList");
		NLog.d(TAG, "channel = "+channel+" relayName = "+relayName+" bOn = "+onOff+" enable = "+isEnabled);		
		
		if(sInstance == null)
			return;
    	
    	if(sInstance.readyFragment == false)
    	{
    		NLog.e(TAG, "playbackEventCalendar Fail! => "+"MdsiLib"+".readyFragment = "+sInstance.readyFragment);
    		return;
    	}    	
    	
    	// Records accumulate until the list holds listSize entries; clearAlarmList must run before
    	// a new listing or the count check overshoots.
    	sInstance.alarmList.add(new AlarmInfo(channel, relayName, onOff, isEnabled));
    	
    	if(sInstance.alarmList.size() == listSize)
    	{
    		Message msg = new Message();
    		msg.what = Handler_Type.GetAlarmList.getIndex();
    		msg.obj = listSize;
			sInstance.handler.sendMessage(msg);
    	}
	}
	
	/**
	 * Does nothing when no instance exists, so the handler and context are only stored once an
	 * instance exists.
	 */
	public void setResponseHandler(Handler handler, Context context) {
		if(sInstance != null)
		{
			sInstance.handler = handler;
			sContext = context;
		}
	}
	
	public void setResponseHandler(Handler handler) {
		if(sInstance != null)
		{
			sInstance.handler = handler;
		}
	}
	
	/**
	 * obj holds the ARGB bytes, with width in arg1 and height in arg2. stride is not forwarded, so
	 * the receiver must infer row length from the width.
	 */
	public void setupOSDImage(byte[] pArgb, int stride, int width, int height)
	{
		NLog.d(TAG, "setupOSDImage data.length = "+pArgb.length+" length = "+stride+" offsetX = "+width+" offsetY = "+height);
		
		if(sInstance == null)
			return;
    	
    	if(sInstance.readyFragment == false)
    	{
    		NLog.e(TAG, "playbackEventCalendar Fail! => "+"MdsiLib"+".readyFragment = "+sInstance.readyFragment);
    		return;
    	}    	
    	
    	Message msg = new Message();
		msg.what = Handler_Type.GetSetupImage.getIndex();
		msg.obj = pArgb;
		msg.arg1 = width;
		msg.arg2 = height;
		sInstance.handler.sendMessage(msg);
	}
	
	/**
	 * Only the full screen size reaches the handler, in arg1 and arg2. The four clap values are
	 * logged and dropped.
	 */
	public void setupOSDSize(int sizeW, int sizeH, int clapX, int clapY, int clapW, int clapH) 
	{
		NLog.d(TAG, "setupOSDSize screenWidth = "+sizeW+" screenHeight = "+sizeH);
		NLog.d(TAG, "dialogLeft = "+clapX+" dialogTop = "+clapY+" dialogWidth = "+clapW+" dialogHeight = "+clapH);
		
		if(sInstance == null)
			return;
    	
    	if(sInstance.readyFragment == false)
    	{
    		NLog.e(TAG, "playbackEventCalendar Fail! => "+"MdsiLib"+".readyFragment = "+sInstance.readyFragment);
    		return;
    	}
    	
    	Message msg = new Message();
		msg.what = Handler_Type.GetSetupSize.getIndex();
		msg.arg1 = sizeW;
		msg.arg2 = sizeH;
		sInstance.handler.sendMessage(msg);
	}	
	
	/**
	 * version must not be null, because version[0] is read in the log line before any check.
	 */
	public void siteInfo(int channelSize, int relaySize, boolean ptzAuth, boolean searchAuth, short maxFrameType, short[] version) 
	{
		NLog.d(TAG, "siteInfo channelCount = "+channelSize+" relayCount = "+relaySize+" ptzAuth = "+ptzAuth+" searchAuth = "+
		searchAuth+" maxFrame = "+maxFrameType+" version = "+version[0]);		
		
		if(sInstance == null)
			return;
    	
    	if(sInstance.readyFragment == false)
    	{
    		NLog.e(TAG, "SiteInfo "+"MdsiLib"+".readyFragment = "+sInstance.readyFragment);
    		return;
    	}
    	
    	// A fresh SiteInfo replaces any previous one, and the caller's version array is stored by
    	// reference.
    	sInstance.siteInfo = new SiteInfo();
    	sInstance.siteInfo.channelCount = channelSize ;
    	sInstance.siteInfo.relayCount = relaySize;
    	sInstance.siteInfo.ptzAuth = ptzAuth;
    	sInstance.siteInfo.searchAuth = searchAuth;
    	sInstance.siteInfo.maxFrame = maxFrameType;
    	sInstance.siteInfo.version = version;
    	
		NLog.d(TAG, "MdsiLib SiteInfo = "+sInstance.siteInfo);
		
		// Only a site reporting zero channels triggers GetSiteInfo here. Otherwise the handler is
		// notified by channelInfo once the channel records are complete.
		if(sInstance.siteInfo.channelCount == 0)
		{
			Message msg = new Message();
			msg.what = Handler_Type.GetSiteInfo.getIndex();
			sInstance.handler.sendMessage(msg);
		}
	}
}

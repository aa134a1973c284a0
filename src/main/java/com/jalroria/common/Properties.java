package com.jalroria.common;

import android.os.Environment;

import com.jalroria.hellocctvp1.DVRVueMain;

/**
 * App-wide settings and shared state: storage paths, the connect port and device flags set by the
 * sysinfo probes, the target site and the app's normal-finish flag.
 */
public class Properties {
	/**
	 * The port every connect sends; the sysinfo probe sets it from the DVR or its stored port.
	 */
	public static int m_iConnectPort = 0;
	/**
	 * These four flags are set by the sysinfo probes and read wherever connect behaviour depends
	 * on the device kind.
	 */
	public static boolean m_bConnectCheck = false;
	public static boolean m_bGDDeviceCheck = false;
	public static boolean m_bGDXFDXDeviceCheck = false;
	public static boolean m_bGDAFDADeviceCheck = false;

	public static final String DIR_NAME = "DVRViewer";
	public static final String IMAGE_DIR = "Image";
	/**
	 * Not final: AppSetDBManager moves both paths to an external files folder when the database
	 * cannot be opened here.
	 */
	public static String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DIR_NAME;
	/**
	 * Built once, from FILE_PATH, when the class loads. Assigning FILE_PATH later does not change
	 * this, so the two paths must always be set together.
	 */
	public static String IMAGE_PATH = FILE_PATH + "/" + IMAGE_DIR + "/";
	/**
	 * The capture folder as the screenshot message shows it to the user.
	 */
	public static final String CAPTURE_PATH = DIR_NAME + "/" + IMAGE_DIR + "/";

	public static enum GetSite {
		/**
		 * Only HELLOCCTV shows the DVR model.
		 */
		HELLOCCTV(true), TOA(false), TBT(false);
		private final boolean dvrTypeUse;
		private GetSite(boolean dvrTypeUse) {
			this.dvrTypeUse = dvrTypeUse;
		}
		/**
		 * Whether the DVR's model is shown on the detail screen.
		 */
		public boolean getDVRTypeUse() {
			return dvrTypeUse;
		}
	}
	/**
	 * Fixed at compile time. Changing it switches every site-dependent branch at once.
	 */
	public static final GetSite TargetSite = GetSite.HELLOCCTV;

	/**
	 * The "SearchMode" extra SearchPlayer reads; 0 is neither.
	 */
	public static enum SearchPlaybackMode {
		/**
		 * These numbers are what travels in the intent extra, so they must match what SearchPlayer
		 * compares against.
		 */
		SearchEvent(1), SearchDate(2);
		private final int mode;
		private SearchPlaybackMode(int mode) {
			this.mode = mode;
		}
		public int getMode() {
			return mode;
		}
	}

	/**
	 * The "EditType" extra of EditDvrContents: 1 add, 2 edit.
	 */
	public static enum DrvEditType {
		/**
		 * These numbers travel in the intent extra. Any other value, 0 included, is treated as an
		 * add by FragEditDvrContents.saveContents.
		 */
		AddDrv(1), EditDrv(2);
		private final int type;
		private DrvEditType(int type) {
			this.type = type;
		}
		public int type() {
			return type;
		}
	}

	/**
	 * Event notifications shown since the user last opened one.
	 */
	public static int noti_eventmsgcnt = 0;
	public static final int noti_event_type = 1;

	/**
	 * Cleared when a player or event list is left by any route other than its own exit.
	 */
	public static boolean normalFinish = true;

	public static void setAppNormalFinish(boolean finish) {
		normalFinish = finish;
	}

	public static boolean getAppNormalFinish() {
		return normalFinish;
	}

	/**
	 * A literal, unlike baseClassName below, so it has to be changed by hand if the package moves.
	 */
	public static final String pakageName = "com.jalroria.hellocctvp1";
	/**
	 * Taken from the class itself, so it follows a rename or move of DVRVueMain.
	 */
	public static final String baseClassName = DVRVueMain.class.getName();
}

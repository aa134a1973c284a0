/*
 * Shows a three-page month calendar that marks the days a DVR has recordings or events, and opens
 * playback or an event list for a tapped day. onCreate reads the DvrInfo extra and gets an MDSILib
 * instance. onResume registers messageHandler with the library and either re-requests the month or
 * starts ConnectTask. Library replies arrive as messages in handleMdsiMessage, which drives the
 * chain: SiteConnected starts OpenSearchTask, site or channel info sets connectStatus to
 * OpenSearch and requests month status, and month or day replies draw icons or start SearchPlayer.
 * connectStatus, the selected date fields and progressDialog are shared by the tasks, listeners
 * and handler, and onPause tears the session down unless a child screen is opening.
 */
package com.jalroria.hellocctvp1.search;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalroria.common.DialogUtils;
import com.jalroria.common.DvrInfo;
import com.jalroria.common.NLog;
import com.jalroria.common.NNetworkUtils;
import com.jalroria.common.PriorityAsyncTask;
import com.jalroria.common.Properties;
import com.jalroria.common.Utils;
import com.jalroria.hellocctvp1.MDSILib;
import com.jalroria.hellocctvp1.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * selectedMonth follows java.util.Calendar and is zero-based, so every request to the library and
 * the event-list intent add one to it.
 */
public class SearchCalendar extends Activity {
	/* **************************************************************************
	 * UI Variables 
	 * **************************************************************************/
	// UI
	private static final String TAG = "SearchCalendar";
    private TextView titleText, yearText, monthText;
    private Button backButton, recordButton, eventButton, prevMonthButton, nextMonthButton;
    private ViewFlipper monthFlipper;
    private static Context appContext;

	/* **************************************************************************
	 * Private Variables 
	 * **************************************************************************/
	// Private
    private MDSILib mdsiLib = null;
	/**
	 * Stays null when onCreate stops at the network check, and onResume returns early in that
	 * case; otherwise it is passed on to each child screen.
	 */
	private DvrInfo dvrInfo = null;
	// 좌, 우, 가운데 달력
	private OneMonthView[] monthViews = new OneMonthView[3];
	/**
	 * Index of the OneMonthView that day clicks consult; setupViews sets it to 1, and the nav
	 * buttons rotate it through 0..2 with wraparound, in step with the flipper's displayed child.
	 */
	private int displayedIndex = 0;

	/**
	 * Year and month of the page in the centre, set from the current date in setupViews and moved
	 * by the nav buttons.
	 */
	private int selectedYear = 0;
	private int selectedMonth = 0;
	/**
	 * Day of month (1-based) taken from the tapped cell's tag; the day index used by OneMonthView
	 * is this value minus one.
	 */
	private int selectedDay = 0;
	/**
	 * Holds -1 until the first day click.
	 */
	private int lastSelectedDay = -1;

	/**
	 * Null whenever no dialog is shown, because dismissProgressDialog resets it;
	 * refreshCalendarMode opens a new dialog only when this is null.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Receives each task started through the thread pool executor: connect, open search, month
	 * status or day status.
	 */
	private AsyncTask<Void, Void, Void> currentTask;
    private final int initialRequestId = 11111;
    private final int modeSearch = 1;
    private final int modeEvent = 2;
	/**
	 * Switched by modeClickListener; it chooses which request SearchMonthStatusTask sends and
	 * whether a day tap loads recordings or opens the event list.
	 */
	private int calendarMode = modeSearch; // 1(searchRecord), 2(searchEvent)
    /**
     * Both flags are cleared in SearchMonthStatusTask.onPreExecute and set when the matching month
     * or event reply arrives.
     */
    private boolean monthStatusReceived = false;
	private boolean eventStatusReceived = false;
	/**
	 * True for the one second a DelayTask sleeps; day clicks are ignored while it is set.
	 */
	private boolean busy = false;

    /**
     * Registered with the library on each onResume; navClickListener also posts GetChannelInfo to
     * it directly to request the new month.
     */
    private final MessageHandler messageHandler = new MessageHandler(this);
    /**
     * Moves None to RegisterSite in ConnectTask, then to OpenSearch on a site or channel info
     * message; it returns to None when the progress dialog is canceled, when onPause releases the
     * library, or in releaseMdsiSession.
     */
    private ConnectStatus connectStatus = ConnectStatus.None;
	/**
	 * Set true just before SearchPlayer or SearchEventList starts, so the onPause that follows
	 * keeps the library connected; onResume clears it again.
	 */
	private boolean openingSubScreen = false;

	/**
	 * Request codes for the two child screens; onActivityResult does not check which one returned.
	 */
	private final int requestCodePlayer = 111;
	private final int requestCodeEventList = 222;
	/**
	 * Kept for showExitDialog, whose click listener passes it to finishAffinity.
	 */
	private Activity activity = null;

	/* **************************************************************************
	 * Activity Override Method
	 * . onCreate
	 * . onResume
	 * . onPause
	 * . onDestroy
	 * . onActivityResult
	 * **************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.searchcalendar);
        activity = this;

		// The check runs before the intent is read or any view is set up, so on failure dvrInfo
		// stays null and initActivity is never called.
		if(NNetworkUtils.isAvailableNetwork(this) == false){
			NLog.e(TAG, "SearchCalendar onCreate is not available Network (Wifi, 3/4G) !!");
			showExitDialog(R.string.network_connectopenfail);
			return;
		}


		Intent intent = getIntent();
		if (intent != null) {
			// The intent extra "DvrInfo" must hold a DvrInfo; initActivity and ConnectTask
			// dereference it.
			dvrInfo = (DvrInfo) intent.getSerializableExtra("DvrInfo");
            NLog.d(TAG, "SearchCalendar onCreate > getIntent > dvrInfo : %s", dvrInfo);
		} else {
			NLog.e(TAG, "SearchCalendar onCreate > getIntent > dvrInfo is null");
		}

        // A fresh activity instance has a null field, so the first branch runs; the else path
        // uninitialises the existing library and takes the shared instance instead.
        if (mdsiLib == null) {
            mdsiLib = MDSILib.getNewInstance();
            if (mdsiLib == null) {
                NLog.e(TAG, "SearchCalendar MDSILib is null ");
            } else {
                // The callback registration is made only when getNewInstance returned a library.
                MDSILib.setCallbackRegister();
                NLog.d(TAG, "SearchCalendar MDSILib.getNewInstance() nInitMDSILib called");
            }
        } else {
            mdsiLib.nUnInitMDSILib();
            NLog.d(TAG, "SearchCalendar OnCreate 1 libMdsi.nUnInitMDSILib");
            mdsiLib = MDSILib.getInstance();
            NLog.d(TAG, "SearchCalendar MDSILib.getInstance() called");
        }

		// UI 초기화 및 세팅
		initActivity();
	}

	/* *******************************************************************************************
     * onResume
     * set handler
     * connect site or refresh calendar
     * *******************************************************************************************/
	@Override
	protected void onResume() {
		super.onResume();
		Utils.dLog(TAG, "SearchCalendar onResume");

		// 자식 화면 비정상 종료시 복귀 체크
		openingSubScreen = false;

        // Without a network onCreate only offered to exit and read no DVR, so nothing is connected.
        if (dvrInfo == null) {
            return;
        }
        // A pause released the library, so a new one is made for connecting again.
        if (mdsiLib == null) {
            mdsiLib = MDSILib.getNewInstance();
            MDSILib.setCallbackRegister();
        }

        // The handler is registered on every resume so that replies reach this instance after a
        // child screen returns.
        if (mdsiLib != null) {
            mdsiLib.setResponseHandler(messageHandler);
            mdsiLib.setReadyFragment(true);
            NLog.d(TAG, "SearchCalendar onResume  libMdsi.setReadyFragment is true");
        }

        // If the search session survived (for example, a child screen closed without the session
        // being released), only the month is requested again; otherwise a cancelable connecting
        // dialog is shown and a full connect starts.
        if (connectStatus == ConnectStatus.OpenSearch) {
            refreshCalendarMode(calendarMode);
        } else {
            // Site 연결
            showProgressDialog(R.string.connecting, R.string.progress_connectingwait, true);
            // The connect runs off the UI thread; its result arrives later as a SiteConnected or
            // error message.
            currentTask = new ConnectTask().executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		NLog.d(TAG, "SearchCalendar onPause");
		// Activity Background 체크
        if (isAppInBackground(this)) {
            if (mdsiLib != null) {
                mdsiLib.setReadyFragment(false);

                mdsiLib.nDisconnectSite();
                MDSILib.search_deleteInstance();
				mdsiLib = null;
            }

			moveTaskToBack(true); // 태스크를 백그라운드로 이동
			finish(); // 액티비티 종료 + 태스크 리스트에서 지우기
			return;
		}

		// 자식 화면이 열려있는지 체크
		if (openingSubScreen == false) {
			// Any pause that is not for a child screen closes the dialog and the site session;
			// while SearchPlayer or SearchEventList is opening, the session stays open.
			dismissProgressDialog();

			if (mdsiLib != null) {
                mdsiLib.setReadyFragment(false);

                mdsiLib.nDisconnectSite();
                MDSILib.search_deleteInstance();
				mdsiLib = null;
				// The search closed with the site, so onResume connects from scratch.
				connectStatus = ConnectStatus.None;
			}
		}
	}

	@Override
	protected void onDestroy() {
        NLog.d(TAG, "SearchCalendar onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        NLog.d(TAG, "resultCode = " + resultCode);
		// A non-OK result from either child screen also closes this calendar.
		if (resultCode != Activity.RESULT_OK) {
			finish();
		}
	}

	/* **************************************************************************
	 * Handler
	 **************************************************************************/
    // 이벤트 처리.
	private static class MessageHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected while messages are still queued;
		 * messages that arrive after collection are dropped at the null check below.
		 */
		private final WeakReference<SearchCalendar> activityRef;

		public MessageHandler(SearchCalendar activity) {
			activityRef = new WeakReference<SearchCalendar>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
            SearchCalendar activity = activityRef.get();
            if (activity != null) {
                activity.handleMdsiMessage(msg);
            }
		}
	}

	/**
	 * Async Part (Task)
	 * 
	 */
	private class ConnectTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
            // The views are built here, on the first connect only, so they exist before any
            // server response tries to draw icons on them; a connect after a pause keeps them.
            if (monthFlipper == null) {
                setupViews();
            }
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The library model comes from the DVR type; for a null model the library is not
			// called and connectStatus is left unchanged.
			MDSILib.MDSIModelID model = Utils.getMDSIDvrModel(SearchCalendar.this, dvrInfo.DvrType);

			if (model != null) {
                // Set before connecting so that the site or channel info handler, which ignores
                // messages while the status is None, accepts the reply.
                connectStatus = ConnectStatus.RegisterSite;
                NLog.d(TAG, "LivePlayerFour mMDSIResponseHandler pStatus = RegisterSite : " + connectStatus);
				int result = 0;
                if (mdsiLib != null) {
					// With AutoLogin "0", the trimmed password goes through the library's
					// nSendencryptionPW and Base64 NO_WRAP, and the bytes of that text are sent;
					// otherwise the stored password bytes are sent untrimmed.
					if (dvrInfo.AutoLogin.equals("0")) {
						String password = dvrInfo.DvrPwd.trim();
						byte[] encryptedPW = mdsiLib.nSendencryptionPW(password, password.length());
						String encodedPW = Base64.encodeToString(encryptedPW, Base64.NO_WRAP);
                        mdsiLib.nConnectSite2(model.getType(), dvrInfo.DvrIp, Properties.m_iConnectPort, dvrInfo.DvrId, encodedPW.getBytes(), 2, result);
					} else {
                        mdsiLib.nConnectSite2(model.getType(), dvrInfo.DvrIp,Properties.m_iConnectPort, dvrInfo.DvrId, dvrInfo.DvrPwd.getBytes(), 2, result);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	// open search(현재 달력 체크용)
	private class OpenSearchTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
            if (mdsiLib != null) {
                // The request runs off the UI thread; the library reports its outcome through
                // messageHandler, with site or channel info on success or OpenSearchSessionError
                // on failure.
                mdsiLib.nOpenSearch();
            }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	// 월 클릭, 모드 변경 클릭 시 달력 정보 확인
	private class SearchMonthStatusTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
            monthStatusReceived = false;
            eventStatusReceived = false;

			// Icons are cleared on the page the flipper shows at this moment, before the request,
			// so marks from the previous month or mode do not remain.
			int index = monthFlipper.getDisplayedChild();
            monthViews[index].clearIconImage();
            NLog.d(TAG, "SelectMonthAsyncTask index = " + index);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
            // Nothing is sent unless the search session is open.
            if (connectStatus == ConnectStatus.OpenSearch) {
                NLog.d(TAG, "SearchCalendar fragCalendarMode = " + calendarMode);
                if (mdsiLib != null) {
                    if (calendarMode == modeSearch) {
                        // The month is converted to 1-based; for example, selectedMonth 0 asks for
                        // month 1. The reply is GetPlaybackMonthStatus.
                        mdsiLib.nSearchReqStatusDay(selectedYear, selectedMonth+1);
                        NLog.d(TAG, "curYear = " + selectedYear + " curMonth = " + selectedMonth + "+1");
                    } else if (calendarMode == modeEvent) {
                        // The library's event day list is emptied first, so the GetEventCalendar
                        // handler reads only the days from this reply.
                        mdsiLib.clearEventDayList();
                        mdsiLib.nEventReqStatusDay();
                    }
                }
            }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	// 일 클릭 시 달력 정보 확인
	private class SearchDayStatusTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
            // Only search mode asks for per-minute status; the reply GetPlaybackDayStatus carries
            // it.
            if (calendarMode == modeSearch) {
                if (mdsiLib != null) {
                    mdsiLib.nSearchReqStatusMin(selectedYear, selectedMonth+1, selectedDay);
                }
            }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

    // 1초 동안 버튼을 비활성화하여 중복 클릭을 막음
    private class DelayTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the sleep, so the buttons are disabled right away; day
            // cells are not disabled and are guarded by busy instead.
            busy = true;
            setNavButtonsEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // One second of sleep on a worker thread; onPostExecute enables the buttons again
                // whether or not the sleep was interrupted.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            busy = false;
            setNavButtonsEnabled(true);
            super.onPostExecute(result);
        }
    }

	/* **************************************************************************
	 * Button Click Listener
	 **************************************************************************/
    // 좌, 우 조절 버튼 처리 > 달력 전환
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Read before showPrevious or showNext, so this is the page shown before the move.
            int displayedChild = monthFlipper.getDisplayedChild();
            // Started before the view id is checked, so every click on this listener locks the
            // buttons for a second.
            new DelayTask().execute();
            int index = 0;
            int reqYear = 0;
            int reqMonth = 0;

            switch (view.getId()) {
                case R.id.btnViewPagerLeft:
                    monthFlipper.setInAnimation(AnimationUtils.loadAnimation(SearchCalendar.this, R.anim.push_right_in));
                    monthFlipper.setOutAnimation(AnimationUtils.loadAnimation(SearchCalendar.this, R.anim.push_right_out));
                    monthFlipper.showPrevious();

                    // After moving back, the page behind the new centre is refilled with the month
                    // before it. Examples: selectedMonth 0 becomes December of the previous year
                    // and the refill is November (10) of that year; selectedMonth 1 becomes 0 and
                    // the refill is December of the previous year; selectedMonth 5 becomes 4 and
                    // the refill is 3.
                    if (selectedMonth == 0) {
                        selectedYear -= 1;
                        selectedMonth = 11;
                        reqYear = selectedYear;
                        reqMonth = 10;
                    } else if (selectedMonth == 1) {
                        selectedMonth -= 1;
                        reqYear = selectedYear - 1;
                        reqMonth = 11;
                    } else {
                        selectedMonth -= 1;
                        reqYear = selectedYear;
                        reqMonth = selectedMonth - 1;
                    }

                    if (displayedIndex == 0) {
                        displayedIndex = 2;
                    } else {
                        displayedIndex -= 1;
                    }

                    showMonthHeader(selectedYear, selectedMonth);
                    // After showPrevious from child c, the page before the new one is (c+1) mod 3:
                    // child 0 gives 1, child 1 gives 2, and child 2 keeps the default 0.
                    if (displayedChild == 0) {
                        index = 1;
                    } else if (displayedChild == 1) {
                        index = 2;
                    }
                    setMonthViewDate(index, reqYear, reqMonth);
                    break;
                case R.id.btnViewPagerRight:
                    monthFlipper.setInAnimation(AnimationUtils.loadAnimation(SearchCalendar.this, R.anim.push_left_in));
                    monthFlipper.setOutAnimation(AnimationUtils.loadAnimation(SearchCalendar.this, R.anim.push_left_out));
                    monthFlipper.showNext();

                    // After moving forward, the page after the new centre gets the following
                    // month. Examples: selectedMonth 10 becomes 11 and the refill is January of
                    // the next year; selectedMonth 11 rolls to 0 of the next year and the refill
                    // is 1; selectedMonth 4 becomes 5 and the refill is 6.
                    if (selectedMonth == 10) {
                        selectedMonth += 1;
                        reqYear = selectedYear + 1;
                        reqMonth = 0;
                    } else {
                        if (selectedMonth == 11) {
                            selectedYear += 1;
                            selectedMonth = 0;
                        } else {
                            selectedMonth += 1;
                        }
                        reqYear = selectedYear;
                        reqMonth = selectedMonth + 1;
                    }

                    if (displayedIndex == 2) {
                        displayedIndex = 0;
                    } else {
                        displayedIndex += 1;
                    }
                    showMonthHeader(selectedYear, selectedMonth);
                    // After showNext from child c, the page after the new one is (c+2) mod 3:
                    // child 0 gives 2, child 2 gives 1, and child 1 keeps the default 0.
                    if (displayedChild == 0) {
                        index = 2;
                    } else if (displayedChild == 2) {
                        index = 1;
                    }
                    setMonthViewDate(index, reqYear, reqMonth);
                    break;
                default:
                    return;
            }

            // Posting GetChannelInfo to this screen's own handler reuses the info branch of
            // handleMdsiMessage, which calls refreshCalendarMode and requests status for the month
            // now shown.
            Message msg = new Message();
            msg.what = MDSILib.Handler_Type.GetChannelInfo.getIndex();
            messageHandler.sendMessage(msg);
        }
    };

    // 일 선택 처리
    private View.OnClickListener dayClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Day clicks are dropped while a DelayTask is running, and on blank cells (tag 0).
            if (busy || (Integer) view.getTag() == 0) {
                return;
            }
            new DelayTask().execute();
            // Cell tags hold the day of month, from 1 upward.
            selectedDay = (Integer) view.getTag(); // tag
            lastSelectedDay = selectedDay;          // 선택한 날짜 저장
            if (lastSelectedDay == selectedDay) {
                if (calendarMode == modeSearch) {
                    // Only days marked with a recording start a request; a day without a mark does
                    // nothing. The loading dialog stays until the GetPlaybackDayStatus reply.
                    if (monthViews[displayedIndex].hasRecordData(lastSelectedDay - 1) == true) {
                        showProgressDialog(R.string.waiting, R.string.progress_dataloadingwait, false);
                        currentTask = new SearchDayStatusTask().executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else if (calendarMode == modeEvent) {
                    if (monthViews[displayedIndex].hasEventData(lastSelectedDay - 1) == true) {
                        // Set before the child starts, so the onPause it causes keeps the session
                        // open.
                        openingSubScreen = true;

                        Intent intent = new Intent();
                        intent.setClass(SearchCalendar.this, SearchEventList.class);
                        intent.putExtra("DvrInfo", dvrInfo);
                        intent.putExtra("selYear", selectedYear);
                        // This intent gets a one-based month, while the SearchPlayer intent in
                        // handleMdsiMessage receives selectedMonth zero-based.
                        intent.putExtra("selMonth", selectedMonth + 1);
                        intent.putExtra("selDay", selectedDay);
                        startActivityForResult(intent, requestCodeEventList);
                    }
                }
            } else { // 선택된 날짜가 아닐 경우 해당 날짜로 변경, 선택된 날짜 변경
                // 기존 선택한 날짜에서 새로 선택한 날짜로 전경 이미지 변경
                monthViews[displayedIndex].setSelectDayImage(lastSelectedDay - 1, selectedDay - 1);
                lastSelectedDay = selectedDay;
            }
        }
    };

	// back button
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.titlebtnback: {
                    // The session is released before finish, so the onPause that follows finds
                    // mdsiLib null and skips its own teardown.
                    releaseMdsiSession();
                    finish();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

	// record, event button
	private View.OnClickListener modeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
            // The lock starts even when the click then changes nothing.
            new DelayTask().execute();
            // initActivity gives the two soft bar buttons ids 16384 and 16385, so the subtraction
            // yields 0 for record and 1 for event. A click on the mode already active returns
            // without refreshing.
            switch (view.getId() - 16384) {
                case 0: { // search event > search record
                    if (calendarMode != modeEvent) {
                        return;
                    }
                    calendarMode = modeSearch;
                }
                break;
                case 1: { // search record > search event
                    if (calendarMode != modeSearch) {
                        return;
                    }
                    calendarMode = modeEvent;
                }
                break;
                default: {
                    return;
                }
            }
            refreshCalendarMode(calendarMode);
        }
	};

	/* ******************************************************************************
	 * Setup Handler Message Method
	 * ******************************************************************************/
    // 수신 메세지 처리(Async Task 등을 이용해서 Site, Record 등의 장비 정보와 연결, 데이터 수신하는 동작의 결과를 처리하도록 함.)
    private void handleMdsiMessage(Message msg) {
        // Site 접속 및 Search(Site 이후) 오픈 완료 상태(SiteConnected)
        if (msg.what == MDSILib.Handler_Type.SiteConnected.getIndex()) {
            // The progress dialog stays open through this step; it is updated or closed when the
            // info or status replies arrive.
            currentTask = new OpenSearchTask().executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        // Search 세션 종료를 확인한 경우
        else if (msg.what == MDSILib.Handler_Type.PlaybackDisconnected.getIndex()) {
            // A disconnect is reported only while the search is open. After OK, a lost network
            // leads to the exit dialog and a live network just closes this screen.
            if (connectStatus == ConnectStatus.OpenSearch) {
                dismissProgressDialog();
                DialogUtils.DialogOK(SearchCalendar.this, R.string.progress_disconnectedfinish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(NNetworkUtils.isAvailableNetwork(SearchCalendar.this) == false){
                            NLog.e(TAG, "SearchPlayer PlaybackDisconnected  is not available Network (Wifi, 3/4G) !!");
                            showExitDialog(R.string.network_connectopenfail);
                        } else {
                            finish();
                        }
                    }
                });
            }
            return;
        }
        // Open Search 세션에 대해서 오류가 오는 경우
        else if (msg.what == MDSILib.Handler_Type.OpenSearchSessionError.getIndex()) {
            dismissProgressDialog();
            DialogUtils.DialogOK(SearchCalendar.this, R.string.progress_connectopenfail, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }
        // Site, Channel 정보를 수신하는 경우
        else if (msg.what == MDSILib.Handler_Type.GetSiteInfo.getIndex()
				|| msg.what == MDSILib.Handler_Type.GetChannelInfo.getIndex()) {
            // Ignored while the status is None, which covers canceled connects and teardown.
            // Otherwise this marks the search open and requests the month; navClickListener sends
            // GetChannelInfo for the same reason.
            if (connectStatus != ConnectStatus.None) {
                if (progressDialog != null) {
                    progressDialog.setMessage(getString(R.string.progress_dataloadingwait));
                }

                connectStatus = ConnectStatus.OpenSearch;

                NLog.d(TAG, "SearchCalendar mMDSIResponseHandler pStatus = OpenSearch : " + connectStatus);
                refreshCalendarMode(calendarMode);
            }
            return;
        }
        // 네트워크 접속 오류로 인해 MDSILib에서 예외처리 가 되는 경우
        else if (msg.what == MDSILib.Handler_Type.NetworkConnectError.getIndex()) {
            dismissProgressDialog();
            DialogUtils.DialogOK(SearchCalendar.this, R.string.progress_connectopenfail, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }
        // Calendar에서 Monthly Report 정보를 Open되어 있고 있는 경우
        else if (msg.what == MDSILib.Handler_Type.GetPlaybackMonthStatus.getIndex()) {
            // arg1 is a bit field with bit n for day index n, that is, day n+1. Example: 5 (binary
            // 101) marks indices 0 and 2, days 1 and 3. The loop stops once no set bits remain,
            // and then control falls through to close the dialog.
            monthStatusReceived = true;

            int index = monthFlipper.getDisplayedChild(); // get current view page

            int monthStatus = msg.arg1;    // each day status (bit flag)
            int day = 0;

            NLog.d(TAG, "monthStatus = " + monthStatus);
            while (monthStatus != 0) {
                if ((monthStatus & 0x1) != 0) {
                    monthViews[index].setIconImage(day, true, false);
                }
                monthStatus = monthStatus >> 1;
                day += 1;
            }
        }
        // Calendar에서 Dayly Report 정보를 Open되어 있고 있는 경우(Selected Event)
        else if (msg.what == MDSILib.Handler_Type.GetPlaybackDayStatus.getIndex()) {
            // msg.obj holds 1440 bytes (24*60) per channel, one per minute, and arg1 is the
            // channel count. A nonzero byte at offset 615 within a channel becomes hour 10, minute
            // 15, stored as 1015. Channel 2 starts at byte 2880.
            HashMap<String, ArrayList<Integer>> recordChannelandTime = new HashMap<String, ArrayList<Integer>>();

            byte[] dayStatus = (byte[]) msg.obj;
            for(int i = 0; i < msg.arg1; i++) {
                ArrayList<Integer> recordTimes = new ArrayList<Integer>();
                int minuteOfDay = 0;
                int channelStart = i * 24 *60;
                boolean hasRecord = false;

                for(int j = channelStart; j < channelStart + (24*60); j++) {
                    if(dayStatus[j] != 0x00) {
                        minuteOfDay = j - channelStart;
                        int hour = minuteOfDay / 60;
                        int min = minuteOfDay % 60;
                        recordTimes.add(hour*100 + min);
                        hasRecord = true;
                    }
                }
                if(hasRecord) {
                    NLog.d(TAG, "i = " + i);
                    // Keys are channel numbers as strings, and only channels with at least one
                    // recorded minute are added.
                    recordChannelandTime.put("" + i, recordTimes);
                }
            }

            NLog.d(TAG, "recordChannelandTime.size = " + recordChannelandTime.size());
            dismissProgressDialog();
            // With no recorded minutes on any channel, the dialog just closes and no player
            // starts.
            if (recordChannelandTime.size() != 0) {
                openingSubScreen = true;

                Intent intent = new Intent();
                intent.setClass(SearchCalendar.this, SearchPlayer.class);
                intent.putExtra("DvrInfo", dvrInfo);
                intent.putExtra("selYear", selectedYear);
                // The player receives the zero-based month along with the channel-to-times map.
                intent.putExtra("selMonth", selectedMonth);
                intent.putExtra("selDay", selectedDay);
                intent.putExtra("ChannelList", recordChannelandTime);
                intent.putExtra("SearchMode", Properties.SearchPlaybackMode.SearchDate.getMode());
                startActivityForResult(intent, requestCodePlayer);
            }
            return;
        }
        // Calendar에서 Event Monthly Report 정보를 Open되어 있고 있는 경우
        else if (msg.what == MDSILib.Handler_Type.GetEventCalendar.getIndex()) {
            eventStatusReceived = true;

            int index = monthFlipper.getDisplayedChild();

            final int numberOfData = (Integer) msg.obj;
            // Each entry reads as yyyymmdd: /10000 gives the year, (x%10000)/100 the 1-based
            // month, and x%100 the day, minus one for the cell index; for example, a day part of
            // 07 gives index 6.
            ArrayList<Integer> eventDayList = mdsiLib.getEventDayList();

            for (int i = 0; i < eventDayList.size(); i++) {
                int date = eventDayList.get(i);
                int year = date / 10000;        // year
                int month = (date % 10000) / 100;// month + 1
                int day = (date % 100) - 1;     // day index
                // Only days in the displayed month are drawn, so the 1-based month is compared
                // with selectedMonth + 1.
                if (selectedYear == year && selectedMonth + 1 == month) {
                    monthViews[index].setIconImage(day, false, true);
                }
            }
        }
        else {
            return;
        }

        // Reached only by the month and event status branches, after their icons are drawn.
        dismissProgressDialog();
    }

	/* ******************************************************************************
	 * Setup View Method
	 * ******************************************************************************/
    // 화면 활성화 또는 초기화시 UI 셋팅 프로세스
    private void setupViews() {
		yearText = (TextView) findViewById(R.id.txYear);
		monthText = (TextView) findViewById(R.id.txMonth);
		prevMonthButton = (Button) findViewById(R.id.btnViewPagerLeft);
		prevMonthButton.setOnClickListener(navClickListener);
		nextMonthButton = (Button) findViewById(R.id.btnViewPagerRight);
		nextMonthButton.setOnClickListener(navClickListener);

		// month viewpager
		monthFlipper = (ViewFlipper) findViewById(R.id.flipper);
		// The size is read at this moment and handed to each OneMonthView.
		int viewWidth = monthFlipper.getWidth();
		int viewHeight = monthFlipper.getHeight();

        // Page 0 holds the previous month, page 1 the current month and page 2 the next month; the
        // middle page is shown first.
        monthViews[0] = new OneMonthView(SearchCalendar.this, dayClickListener, viewWidth, viewHeight);
        monthFlipper.addView(monthViews[0]);

        monthViews[1] = new OneMonthView(SearchCalendar.this, dayClickListener, viewWidth, viewHeight);
        monthFlipper.addView(monthViews[1]);

        monthViews[2] = new OneMonthView(SearchCalendar.this, dayClickListener, viewWidth, viewHeight);
        monthFlipper.addView(monthViews[2]);

        monthFlipper.setDisplayedChild(1);
		displayedIndex = 1;

		Calendar now = Calendar.getInstance();
		selectedYear = now.get(Calendar.YEAR);
		selectedMonth = now.get(Calendar.MONTH);
		updateMonthViews(selectedYear, selectedMonth);
		showMonthHeader(selectedYear, selectedMonth);
	}

    // Search, Event 모드 변경시 호출 >
    private void refreshCalendarMode(int mode) {
        // Both branches differ only in the mode they compare; the title and buttons use the
        // calendarMode field. Any mode value still starts the month request below.
        if (mode == modeSearch) {
            setTitleForMode(calendarMode);
            updateSoftBarButtons(calendarMode);
            // An existing dialog, such as the connecting one, is kept, and no second dialog is
            // stacked on it.
            if (progressDialog == null) {
                showProgressDialog(R.string.waiting, R.string.progress_dataloadingwait, false);
            }
        } else if (mode == modeEvent) {
            setTitleForMode(calendarMode);
            updateSoftBarButtons(calendarMode);
            if (progressDialog == null) {
                showProgressDialog(R.string.waiting, R.string.progress_dataloadingwait, false);
            }
        }

        currentTask = new SearchMonthStatusTask().executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void updateMonthViews(int year, int month) {
		// Fills the three pages around a month. Example: year Y, month 0 gives page 0 December of
		// Y-1, page 1 January of Y and page 2 February of Y; month 11 wraps page 2 to January of
		// Y+1.
		if (month == 0) {
			setMonthViewDate(0, year - 1, 11);
		} else {
			setMonthViewDate(0, year, month - 1);
		}
		setMonthViewDate(1, year, month);
		if (month == 11) {
			setMonthViewDate(2, year + 1, 0);
		} else {
			setMonthViewDate(2, year, month + 1);
		}
	}

	// 월 데이터 세팅(달 화살표 클릭 시)
    private void setMonthViewDate(int index, int year, int month) {
        monthViews[index].setCalendarDay(year, month);
    }

	// monthflipper 옆에 표시되는 해당연월 표시 메소드
    private void showMonthHeader(int year, int month) {
		yearText.setText(year + ".");
		// The padding test reads the selectedMonth field while the text uses the month argument;
		// every caller passes selectedMonth. Example: 8 shows "09", while 9 shows "10".
		if (selectedMonth < 9) {
			monthText.setText("0" + (month + 1));
		} else {
			monthText.setText("" + (month + 1));
		}
	}

    // 진행 Dialog 표시
    private void showProgressDialog(int title, int message, boolean connecting) {
        // The connecting dialog has a Cancel button and a cancel listener; both set the status
        // back to None and close the screen.
        if (connecting == true) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(title));
            progressDialog.setMessage(getString(message));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissProgressDialog();
                    connectStatus = ConnectStatus.None;

                    NLog.d(TAG, "SearchCalendar mMDSIResponseHandler pStatus = None : " + connectStatus);
                    finish();
                }
            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    connectStatus = ConnectStatus.None;

                    NLog.d(TAG, "SearchCalendar mMDSIResponseHandler pStatus = None : " + connectStatus);
                    finish();
                }
            });
            progressDialog.show();
        } else {
            // The dialog is created non-cancelable and then made cancelable, so the back key
            // cancels it and the listener resets the status and finishes.
            progressDialog = ProgressDialog.show(this, getString(title), getString(message), false, false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    connectStatus = ConnectStatus.None;

                    NLog.d(TAG, "SearchCalendar mMDSIResponseHandler pStatus = None : " + connectStatus);
                    dialog.cancel();
                    finish();
                }
            });
        }
	}

    //////////////////////////////////////////////////////// utill ////////////////////////////////////////////////////////
    private void setNavButtonsEnabled(boolean enabled) {
        // Record and event buttons exist only for models with event search, and prev and next
        // exist only after setupViews, so each one is null-checked.
        if (backButton != null) {
            backButton.setEnabled(enabled);
        }
        if (recordButton != null) {
            recordButton.setEnabled(enabled);
        }
        if (eventButton != null) {
            eventButton.setEnabled(enabled);
        }
        if (prevMonthButton != null) {
            prevMonthButton.setEnabled(enabled);
        }
        if (nextMonthButton != null) {
            nextMonthButton.setEnabled(enabled);
        }
    }

    // App Background 상태 체크
    private boolean isAppInBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // On versions above KitKat, the app counts as foreground when any process with foreground
        // importance lists this package. On older versions, the top activity of the first running
        // task is checked instead. If nothing matches, the result is true.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    String[] activeProcesses = procInfo.pkgList;
                    for (String activeProcess : activeProcesses) {
                        if (activeProcess.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        } else {
            ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName()) == true) {
                return false;
            }
        }
        return true;
    }

    // MDSILib Stop(뒤로가기 시)
    private void releaseMdsiSession() {
        // The exit dialog is shown without stopping; the teardown below still runs.
        if (NNetworkUtils.isAvailableNetwork(this) == false) {
            NLog.e(TAG, "SearchCalendar onDestroy checkNetworkStatus is not available Network (Wifi, 3/4G) !!");
            showExitDialog(R.string.network_connectopenfail);
        }

        if (mdsiLib != null) {
            // 검색 모드에서 진입한 경우 검색모드 닫기
            if(connectStatus == ConnectStatus.OpenSearch) {
                if (MDSILib.status_Search_ConnectedMDSI == true) {
                    mdsiLib.nCloseSearch();
                    NLog.d(TAG, "SearchCalendar onDestroy1 libMdsi.nCloseSearch");
                    connectStatus = ConnectStatus.RegisterSite;
                    NLog.d(TAG, "SearchCalendar mMDSIResponseHandler pStatus = RegisterSite : " + connectStatus);
                }
            } else {
                NLog.e(TAG, "SearchCalendar onDestroy1 libMdsi.nCloseSearch Fail!!");
            }

            if (connectStatus == ConnectStatus.RegisterSite) {
                connectStatus = ConnectStatus.None;

                NLog.d(TAG, "SearchCalendar mMDSIResponseHandler pStatus = None : " + connectStatus);
                NLog.d(TAG, "SearchCalendar onDestroy2");
            }

            // 디코딩 중지 및 MDSILib 해제
            if (connectStatus == ConnectStatus.None) {
                if(mdsiLib != null) {
                    if (MDSILib.status_Site_ConnectedMDSI == true) {
                        mdsiLib.nStopDecoding();
                        mdsiLib.nUnInitMDSILib();
                        NLog.d(TAG, "SearchCalendar onDestroy3  libMdsi.nUnInitMDSILib");
                    }
                } else {
                    NLog.e(TAG, "SearchCalendar onDestroy3  libMdsi.nUnInitMDSILib Fail!!!");
                }
            }
            // Site 연결 해제
            if(mdsiLib != null) {

                // Runs whatever the earlier steps did, and nulling the field makes a second call,
                // such as from onBackPressed after the back button, do nothing.
                mdsiLib.nDisconnectSite();
                MDSILib.search_deleteInstance();
                mdsiLib = null;
            }
        }
    }

    // Soft Bar Button UI 업데잍(Search Record, Search Event 모드 변경 시 해당 함수로 변경)
    private void updateSoftBarButtons(int mode) {
        // The "_ro" background marks the active mode. Only models with event search have these
        // buttons.
        if (Utils.getMDSIDvrModel(this, dvrInfo.DvrType).getEventSearch() == true) {
            if (mode == modeSearch) {
                recordButton.setBackgroundResource(R.drawable.softbar_left_empty_ro);
                eventButton.setBackgroundResource(R.drawable.softbar_right_empty_nor);
            } else {
                recordButton.setBackgroundResource(R.drawable.softbar_left_empty_nor);
                eventButton.setBackgroundResource(R.drawable.softbar_right_empty_ro);
            }
        }
    }

    private void dismissProgressDialog() { // 진행 Dialog를 종료하는 메소드
        // Resetting to null tells refreshCalendarMode that a new dialog may be opened.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

	private void setTitleForMode(int mode) { // 모드에 따른 타이틀 설정
		if (mode == modeSearch) {
			titleText.setText(R.string.dvrsearch_title);
		} else {
			titleText.setText(R.string.dvrevent_title);
		}
	}

	/* ******************************************************************************
	 * Activity/Title/SoftBar 초기화 함수
	 * ******************************************************************************/
    private void initActivity() {
		NLog.d(TAG, "SearchCalendar initActivity");

		/********** Title Bar **********/
		View viewTitleBar = findViewById(R.id.TitleBar);
		titleText = (TextView) viewTitleBar.findViewById(R.id.PageTitle);
		titleText.setText(R.string.dvrsearch_title);

		backButton = (Button) findViewById(R.id.titlebtnback);
		backButton.setOnClickListener(backClickListener);

		View viewMenu = findViewById(R.id.titlebtnmenu);
		viewMenu.setVisibility(View.GONE);

		View viewRight1 = findViewById(R.id.titlebtn1);
		viewRight1.setVisibility(View.GONE);

		View viewRight2 = findViewById(R.id.titlebtn2);
		viewRight2.setVisibility(View.GONE);

		/********** Soft Bar **********/
		View softBar = findViewById(R.id.SoftBar); // Main Soft Bar
		// Reached only after onCreate has read dvrInfo. Without event search the soft bar is
		// hidden and recordButton and eventButton stay null.
		if (Utils.getMDSIDvrModel(this, dvrInfo.DvrType).getEventSearch() == true) {
			LinearLayout viewSoftBack = (LinearLayout) softBar.findViewById(R.id.softbarBG);
			// Weight sum 2 with weight 1 per button gives each button half the bar.
			viewSoftBack.setWeightSum(2.0f);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1.0f;

			recordButton = new Button(this);
			// These ids are what modeClickListener subtracts 16384 from.
			recordButton.setId(16384);
			recordButton.setBackgroundResource(R.drawable.softbar_left_empty_nor);
			recordButton.setGravity(Gravity.CENTER);
			recordButton.setText(R.string.searchrecord);
			recordButton.setTextColor(getResources().getColor(R.color.white_default));
			recordButton.setOnClickListener(modeClickListener);
			viewSoftBack.addView(recordButton, params);

			eventButton = new Button(this);
			eventButton.setId(16385);
			eventButton.setBackgroundResource(R.drawable.softbar_right_empty_nor);
			eventButton.setGravity(Gravity.CENTER);
			eventButton.setText(R.string.searchevent);
			eventButton.setTextColor(getResources().getColor(R.color.white_default));
			eventButton.setOnClickListener(modeClickListener);
			viewSoftBack.addView(eventButton, params);
		} else {
			softBar.setVisibility(View.GONE);
		}
	}

    private void showExitDialog(int msg) {
        // Yes finishes every activity in the task and then ends the process; the second listener
        // is null.
        DialogUtils.DialogYesNo(SearchCalendar.this, R.string.end, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.finishAffinity(activity);
                System.runFinalizersOnExit(true);
                System.exit(0);
            }
        }, null);
    }

    @Override
    public void onBackPressed() {
		// super finishes the activity first; the release then runs, and a lost network brings up
		// the exit dialog.
		super.onBackPressed();
		releaseMdsiSession();
    }

    /**
     * Connection states in the order the connect moves through them; teardown steps back down the
     * same order.
     */
    private enum ConnectStatus {
        None, RegisterSite, OpenSearch;
        private ConnectStatus() {
        }
    }
}

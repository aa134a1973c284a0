/*
 * Shows one DVR's details from the fragment arguments and lets the user pick main or sub stream
 * and IP or P2P addressing, which the host reads back through getSelectStream and getSelectP2P.
 * onCreate resets the shared device flags in Properties, unpacks the DvrInfo and starts
 * SysInfoTask, which fetches sysinfo.xml from the DVR's IP and port on a background thread.
 * onCreateView inflates the layout, and onActivityCreated then shows, hides or wires each section
 * according to the model's capabilities. When the fetch succeeds, parseSystemInfo runs on the UI
 * thread, sets the Properties flags and connect port, and can lock the stream choice to main.
 * Alarm and notification buttons forward to the DvrDetailCallback given to setCallback.
 */
package com.jalroria.hellocctvp1.frag;

import android.app.Fragment;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalroria.common.DvrInfo;
import com.jalroria.common.NLog;
import com.jalroria.common.Properties;
import com.jalroria.common.Utils;
import com.jalroria.hellocctvp1.MDSILib;
import com.jalroria.hellocctvp1.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FragDvrDetail extends Fragment {
    private static final String LOG_TAG = "FragDvrDetail";
    private View rootView = null;
    private DvrInfo dvrInfo = null;
    private RadioGroup streamGroup, p2pGroup;
    private RadioButton mainStreamRadio, subStreamRadio, ipAddressRadio, p2pRadio;

    /**
     * Starts as main stream. initViews switches it to sub stream when the model supports one, and
     * parseSystemInfo forces it back to main for names starting with "GD".
     */
    StreamType streamType = StreamType.MAINSTREAM;

    /**
     * Starts as IP. initViews can force either mode when the DVR lacks what the other mode needs,
     * and the radio listener changes it when the user picks.
     */
    AddressMode addressMode = AddressMode.IPADDRESS;

    /**
     * The values 0 and 1 are what getSelectStream hands to the host.
     */
    private enum StreamType {
        MAINSTREAM(0), SUBSTREAM(1);
        private final int value;
        private StreamType(int value){
            this.value = value;
        }
        public int getValue(){
            return this.value;
        }
    }

    /**
     * The values 0 and 1 are what getSelectP2P hands to the host.
     */
    private enum AddressMode {
        IPADDRESS(0), P2PADDRESS(1);
        private final int value;
        private AddressMode(int value){
            this.value = value;
        }
        public int getValue(){
            return this.value;
        }
    }

    /**
     * Implemented by the host. clickListener calls btnAlarmCb for the alarm control button and
     * btnNotificationCb for the notification setup button.
     */
    public interface DvrDetailCallback {
        public void btnAlarmCb();

        public void btnNotificationCb();
    }

    private DvrDetailCallback callback;

    /**
     * Needs rootView from onCreateView and dvrInfo from onCreate, so it runs from
     * onActivityCreated. Each capability of the model either wires its section or hides it with
     * GONE.
     */
    private void initViews() {

        // The model, and with it every capability checked below, is looked up from the DVR's type
        // string.
        MDSILib.MDSIModelID model = Utils.getMDSIDvrModel(getActivity(), dvrInfo.DvrType);
        NLog.d(LOG_TAG, "FragDvrDetail setInit MDSIModelID getModel = %s", model);

        if (Properties.TargetSite.getDVRTypeUse()) {
            ((TextView) rootView.findViewById(R.id.txdvrtype)).setText(dvrInfo.DvrType);
        } else {
            rootView.findViewById(R.id.rldvrtype).setVisibility(View.GONE);
        }

        // The radio fields stay null when the model has no sub stream; parseSystemInfo then
        // leaves them alone.
        if (model.getSubStream()) {
            streamGroup = (RadioGroup) rootView.findViewById(R.id.rg_selectstream);
            mainStreamRadio = (RadioButton) rootView.findViewById(R.id.rbMain);
            subStreamRadio = (RadioButton) rootView.findViewById(R.id.rbSub);
            streamGroup.setOnCheckedChangeListener(checkChangeListener);

            // A model with a sub stream starts on the sub stream.
            streamType = StreamType.SUBSTREAM;

        } else {
            rootView.findViewById(R.id.llselectradio).setVisibility(View.GONE);
        }

        if (model.getP2PService()) {
            p2pGroup = (RadioGroup) rootView.findViewById(R.id.rg_selectp2p);
            ipAddressRadio = (RadioButton) rootView.findViewById(R.id.rbAddr);
            p2pRadio = (RadioButton) rootView.findViewById(R.id.rbP2P);
            p2pGroup.setOnCheckedChangeListener(checkChangeListener);


            // With no P2P contents the selector is hidden and IP is forced. With P2P contents but
            // an empty IP, port or ID, it is hidden and P2P is forced. Only when both kinds of
            // address are filled in does the user get the choice, starting from IPADDRESS.
            if ("".equals(dvrInfo.p2pContents)) {
                rootView.findViewById(R.id.llselectp2p).setVisibility(View.GONE);
                addressMode = AddressMode.IPADDRESS;
            } else if (("".equals(dvrInfo.DvrIp)) || ("".equals(dvrInfo.DvrPort)) || ("".equals(dvrInfo.DvrId))) {
                rootView.findViewById(R.id.llselectp2p).setVisibility(View.GONE);
                addressMode = AddressMode.P2PADDRESS;
            }
        } else {
            rootView.findViewById(R.id.llselectp2p).setVisibility(View.GONE);
        }

        if (model.getAlarmControl()) {
            rootView.findViewById(R.id.btnalarmcontrol).setOnClickListener(clickListener);
        } else {
            rootView.findViewById(R.id.llalarm).setVisibility(View.GONE);
        }

        if (model.getNotificationService()) {
            rootView.findViewById(R.id.btnnotisetup).setOnClickListener(clickListener);
        } else {
            rootView.findViewById(R.id.llnotisetup).setVisibility(View.GONE);
        }

        ((TextView) rootView.findViewById(R.id.txdvrname)).setText(dvrInfo.DvrName);
        ((TextView) rootView.findViewById(R.id.txdvrip)).setText(dvrInfo.DvrIpDp);

        rootView.findViewById(R.id.btnalarmcontrol).setOnClickListener(clickListener);
    }

    /**
     * Dispatches on the clicked view's id, and ignores any other id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btnalarmcontrol:
                    callback.btnAlarmCb();
                    break;
                case R.id.btnnotisetup:
                    callback.btnNotificationCb();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Compares the group by identity with the stored groups, which stay null when their section is
     * hidden. Picking the mode already held returns without change.
     */
    private RadioGroup.OnCheckedChangeListener checkChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (group == streamGroup) {
                switch (checkedId) {
                    case R.id.rbMain:
                        if (streamType == StreamType.MAINSTREAM) {
                            return;
                        } else {
                            streamType = StreamType.MAINSTREAM;
                        }
                        break;
                    case R.id.rbSub:
                        if (streamType == StreamType.SUBSTREAM) {
                            return;
                        } else {
                            streamType = StreamType.SUBSTREAM;
                        }
                        break;
                }
            } else if (group == p2pGroup) {
                switch (checkedId) {
                    case R.id.rbAddr:
                        if (addressMode == AddressMode.IPADDRESS) {
                            return;
                        } else {
                            addressMode = AddressMode.IPADDRESS;
                        }
                        break;
                    case R.id.rbP2P:
                        if (addressMode == AddressMode.P2PADDRESS) {
                            return;
                        } else {
                            addressMode = AddressMode.P2PADDRESS;
                        }
                        break;
                }
            }
        }

    };

    /**
     * The execute parameters are ignored; the URL comes from dvrInfo. doInBackground yields either
     * the response body or the marker "NotConnected", and onPostExecute branches on that.
     */
    private class SysInfoTask extends AsyncTask<String, Void, String> {
        HttpHandler httpHandler;

        protected String doInBackground(String... Params) {
            String urlString;
            urlString = "http://" + dvrInfo.DvrIp + ":" + dvrInfo.DvrPort + "/sysinfo.xml";

            httpHandler = new HttpHandler();

            InputStream in = httpHandler.openStream(urlString);
            String stringFromStream = null;

            if (in != null) {
                stringFromStream = httpHandler.readStream(in);
            } else {
                // No stream means a bad URL, an IO error or a status other than 200; all of them
                // are reported as "NotConnected".
                return "NotConnected";
            }

            return stringFromStream;
        }

        // onPostExecute - 호출된 메소드가 끝났을 때 결과 값을 사용
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // On success the connect check is set and parseSystemInfo may also set the connect
            // port from the XML.
            if (!result.equals("NotConnected")) {
                parseSystemInfo(result);

                Properties.m_bConnectCheck = true;
            } else {

                Properties.m_bConnectCheck = false;
                // On failure the stored port becomes the connect port; a DVR stored with only P2P
                // contents has an empty port, and then the connect port is 0.
                Properties.m_iConnectPort = "".equals(dvrInfo.DvrPort) ? 0 : Integer.parseInt(dvrInfo.DvrPort);
            }
        }
    }

    private class HttpHandler {
        String tag = "HttpHandler";

        /**
         * Returns null on a bad URL, an IO error or any status other than 200, with 5 second
         * connect and read timeouts. A status other than 200 disconnects the connection; the
         * stream returned for 200 is closed by readStream.
         */
        public InputStream openStream(String urlString) {
            InputStream stream = null;

            URL url;
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return stream;
            }

            try {
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // getResponseCode sends the request and waits, within the timeouts set above.
                int resCode = conn.getResponseCode();
                if(resCode == HttpURLConnection.HTTP_OK) {
                    stream = conn.getInputStream();
                } else {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return stream;
        }

        /**
         * Joins the lines with their line breaks dropped, which the XML parser accepts. A read
         * error returns what was read up to that point, and the finally block closes the stream in
         * every case.
         */
        public String readStream(InputStream in) {

            // Buffered Reader 사용
            BufferedReader streamReader = new BufferedReader(
                    new InputStreamReader(in));

            StringBuilder responseStrBuilder = new StringBuilder();
            try {
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    responseStrBuilder.append(inputStr);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(tag, "Error in StreamToString", e);
            } finally { // InputStream 종료
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(tag, "Error in StreamToString", e);
                } catch (Exception e) {
                    Log.e(tag, "Error in StreamToString", e);
                }
            }

            // String parsing 한다.
            // 이 result 를 onPostExecute 에서 처리한다.
            return responseStrBuilder.toString();
        }
    }

    /**
     * Walks the parse events and acts on only two tags: the name attribute of systemmodel and the
     * port attribute of specificprotocol. A parse error is printed and leaves the flags as far as
     * they were set. For example, "GD08X" sets the GD flag, main stream, the X flag true and the A
     * flag false. "FD16A" clears the GD flag and sets the A flag true. A name in neither list
     * leaves the X and A flags as they were.
     */
    private void parseSystemInfo(String xml) {

        String start_tag = null;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    System.out.println("eventType = START_TAG calling");

                    start_tag = xpp.getName();

                    if (start_tag.equals("systemmodel")) {
                        String modelName = xpp.getAttributeValue(null, "name");

                        if (modelName.substring(0, 2).equals("GD")) {
                            Properties.m_bGDDeviceCheck = true;
                            streamType = StreamType.MAINSTREAM;
                            // The radios exist only if initViews has run for a model with a sub
                            // stream; mainStreamRadio is set together with subStreamRadio, so one
                            // check covers both. Checking the main radio fires
                            // checkChangeListener, which finds MAINSTREAM already set and returns.
                            if (subStreamRadio != null) {
                                mainStreamRadio.setChecked(true);
                                subStreamRadio.setEnabled(false);
                                subStreamRadio.setTextColor(Color.GRAY);
                            }
                            if (xpp.getAttributeValue(null, "name").equals("GD04X") ||
                                    xpp.getAttributeValue(null, "name").equals("GD08X") ||
                                    xpp.getAttributeValue(null, "name").equals("GD16X")) {
                                Properties.m_bGDXFDXDeviceCheck = true;
                                Properties.m_bGDAFDADeviceCheck = false;
                            }
                            if (xpp.getAttributeValue(null, "name").equals("GD04A") ||
                                    xpp.getAttributeValue(null, "name").equals("GD08A") ||
                                    xpp.getAttributeValue(null, "name").equals("GD16A")) {
                                Properties.m_bGDXFDXDeviceCheck = false;
                                Properties.m_bGDAFDADeviceCheck = true;
                            }
                        } else {
                            Properties.m_bGDDeviceCheck = false;
                            if (xpp.getAttributeValue(null, "name").equals("FD04X") ||
                                    xpp.getAttributeValue(null, "name").equals("FD08X") ||
                                    xpp.getAttributeValue(null, "name").equals("FD16X")) {
                                Properties.m_bGDXFDXDeviceCheck = true;
                                Properties.m_bGDAFDADeviceCheck = false;
                            }
                            if (xpp.getAttributeValue(null, "name").equals("FD04A") ||
                                    xpp.getAttributeValue(null, "name").equals("FD08A") ||
                                    xpp.getAttributeValue(null, "name").equals("FD16A")) {
                                Properties.m_bGDXFDXDeviceCheck = false;
                                Properties.m_bGDAFDADeviceCheck = true;
                            }
                        }
                    } else if (start_tag.equals("specificprotocol")) {
                        // The DVR's reported port replaces the connect port.
                        Properties.m_iConnectPort = Integer.parseInt(xpp.getAttributeValue(null, "port"));
                    }
                }
                eventType = xpp.next();
            }

        } catch (XmlPullParserException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        }
    }

    /**
     * Returns 0 for IP address and 1 for P2P.
     */
    public int getSelectP2P() {

        return addressMode.getValue();
    }

    public int getSelectStream() {
        return streamType.getValue();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        NLog.d(LOG_TAG, "FragDvrDetail onActivityCreated > setInit call");
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flags are cleared so that values left by an earlier DVR do not remain before this
        // DVR's sysinfo is parsed.
        Properties.m_bGDDeviceCheck = false;
        Properties.m_bGDXFDXDeviceCheck = false;
        Properties.m_bGDAFDADeviceCheck = false;

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            dvrInfo = (DvrInfo) bundle.getSerializable("DvrInfo");
        } else {
            NLog.e(LOG_TAG, "FragDvrDetail > onCreate > getArguments is null !");
        }

        // Started before any view exists, so the result can arrive before or after initViews has
        // set up the radios.
        SysInfoTask task = new SysInfoTask();
        task.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        NLog.e(LOG_TAG, "FragDvrDetail onCreateView");
        rootView = inflater.inflate(R.layout.dvrdetail, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        NLog.d(LOG_TAG, "FragDvrDetail onResume");
    }

    /**
     * clickListener calls this callback with no null check, so it has to be set before the buttons
     * can be pressed.
     */
    public void setCallback(DvrDetailCallback cb) {
        callback = cb;
    }

}

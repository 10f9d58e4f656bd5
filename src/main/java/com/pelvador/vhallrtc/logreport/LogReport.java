/*
 * Builds event reports for the RTC SDK and sends each one as an asynchronous HTTP GET. A lazily
 * created singleton holds room identity, a session hash, and a base JSON set by setLogDataInfo.
 * setLogDataInfo must receive a host entry first, because reports are dropped while reportUrl is
 * null. Each report copies the base JSON and adds identity, a counter id and a timestamp. It is
 * then Base64-encoded into a token parameter and sent to either the main URL or the /monitor URL,
 * depending on the key. A map from stream id to StreamLogReport tracks per-stream reporting from
 * streamStart until streamStop, streamError or streamAllStop.
 */
package com.pelvador.vhallrtc.logreport;

import android.util.Base64;

import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.client.VHTool;
import com.pelvador.vhallrtc.common.HttpRequest;
import com.pelvador.vhallrtc.common.LogManager;
import com.pelvador.vhallrtc.common.Tool;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LogReport {

    public static final String kSession = "s";
    public static final String kHost = "host";
    public static final String kBU = "bu";
    public static final String kPublishTime = "release_date";
    public static final String kVer = "ver";
    public static final String kDT = "dt";
    public static final String kOSV = "osv";
    /**
     * Taken from the host entry given to setLogDataInfo; while it is null, no report is sent.
     */
    public String reportUrl;
    /**
     * Same protocol, host and optional port as reportUrl, with the path replaced by /monitor. It
     * receives every key except the two signaling connect/disconnect keys.
     */
    public String reportMonitorUrl;
    public String userid;
    public String aid;
    public String cid;
    public String sessionId;
    public String localstreamid;
    public int bu = 0;
    /**
     * Replaced only by setLogRoominfo, and only with a non-negative value.
     */
    public int pf = 5;
    /**
     * Base fields copied into every report. setLogDataInfo stores the caller's object here and
     * edits that same object in place.
     */
    public JSONObject logDataInfo;
    /**
     * Keyed by stream id as a string; the stream methods access it under synchronized(this).
     */
    public HashMap<String, StreamLogReport> mStreamLogReportDic = new HashMap<String, StreamLogReport>();
    /**
     * Incremented before use, so the first report carries id 1.
     */
    private long mLogId = 0;
    private static LogReport mInstance = null;

    /**
     * Each key carries a numeric event code, sent as the k query parameter of the report URL.
     */
    public enum PelvadorLogReportKey {

        /*** 连接 socket */
        kSignalingConnectSuccess(182001),
        /*** 连接 socket 断开*/
        kSignalingDisconnect(182002),
        /*** 执行publish操作 */
        kCallPublishMethod(182005),
        /*** 发送publish信令 */
        kSendPublishSignaling(182006),
        /*** 发送publish成功信令 */
        kSendPublishSignalingSuccess(182007),
        /*** 创建本地流 PeerConnection */
        kLocalStreamCreatePeerconnection(182008),
        kLocalStreamSendOffer(182009),
        //绑定remoteDescription成功
        kLocalStreamRecvAndHandleAnswer(182010),
        kLocalStreamSendCandidate(182011),
        kLocalStreamRecvReadySignaling(182012),
        /*** 执行subscribe方法*/
        kCallSubscribeMethod(182013),
        kSendSubscribeSignaling(182014),
        kSendSubscribeSignalingSuccess(182015),
        kRemoteStreamCreatePeerconntion(182016),
        kRemoteStreamSendOffer(182017),
        kRemoteStreamRecvAndHandleAnswer(182018),
        kRemoteStreamSendCandidate(182019),
        kRemoteStreamRecvReadySignaling(182020),
        kNewStreamEnterRoom(182021),
        kSubscribeInfo(182003),
        kPublishInfo(182004),
        kCallUnpublishMethod(182022),
        kSendUnpublishSignaling(182023),
        kSendUnpublishSignalingSuccess(182024),
        kCallUnsubscribeMethod(182025),
        kSendUnsubscribeSignaling(182026),
        kCallSignalingDisconnectionMethod(182027),
        kRemoteStreamLeaveRoom(182028),
        kSendUnsubscribeSignalingSuccess(182029),
        /*** 音视频流初始化参数*/
        kInitLocalStreamParam(182030),
        kMinitorPublishInfo(182100),
        kMinitorSubscribeInfo(182101),
        kConfigRoomBroadCast(182201),
        kConfigRoomBroadCastSuccess(182202),
        kMixLayoutModeBroadCast(182203),
        kMixLayoutModeBroadCastSuccess(182204),
        kMixLayoutMainScreenBroadCast(182205),
        kMixLayoutMainScreenBroadCastSuccess(182206),
        kStartRoomBroadCast(182207),
        kStartRoomBroadCastSuccess(182208),
        kStopRoomBroadCast(182209),
        kStopRoomBroadCastSuccess(182210),
        kInitLocalStream(182501),
        kInitLocalStreamFail(184501),
        kStartRender(182502),
        kStopRender(182503),
        kCallMuteAudioMethod(182504),
        kCallMuteVideoMethod(182505),
        kConfigVioceChange(182508),
        // 上报版本信息
        kReportVersionInfo(182601),
        /*** 连接 socket 失败 */
        kSignalingConnectFailure(184001),
        kCallPublishMethodFail(184002),
        kSendPublishSignalingFail(184003),
        kLocalStreamPeerconnectionDisconnected(184004),
        kRemoteUserQuitRoom(184005),
        kCallSubscribeMethodFail(184006),
        kSendSubscribeSignalingFail(184007),
        kRemoteStreamPeerconnectionDisconnected(184008),
        kCallUnpublishMethodFail(184009),
        kSendUnpublishSignalingFail(184010),
        kCallUnsubscribeMethodFail(184011),
        kSendUnsubcribeSignalingFail(184012),
        kSignalingServerDisconnected(184013),
        kConfigRoomBroadCastFail(184201),
        kMixLayoutModeBroadCastFail(184202),
        kMixLayoutMainScreenBroadCastFail(184203),

        kStartRoomBroadCastFail(184204),
        kStopRoomBroadCastFail(184205);

        private int _value;

        PelvadorLogReportKey(int value) {
            _value = value;
        }

        public int getValue() {
            return this._value;
        }
    }

    public enum PelvadorLogType {
        kInfoLogType(5001),
        kLiveInfoLogType(5002);
        private int _value;

        PelvadorLogType(int value) {
            _value = value;
        }

        public int getValue() {
            return this._value;
        }
    }

    public enum PelvadorLogReportErrorCode {

        kNoneError(-1),
        kSubscribeError(4001),
        kSubscribeSuccess(2002),
        kPublishError(4002),
        kPublishSuccess(2003);


        private int _value;

        PelvadorLogReportErrorCode(int value) {
            _value = value;
        }

        public int getValue() {
            return this._value;
        }
    }

    /**
     * Handed on to StreamLogReport.streamStart when a stream's reporting begins.
     */
    public interface LogReportDelegate {
        void onAudioLevel(String audioLevel,int level);
    }

    /*** 单例模式 */
    public static LogReport instance() {
        // Creates the singleton under the class lock. The session id is the MD5 hex of a random
        // UUID followed by the current time in milliseconds, so it stays fixed for the life of the
        // instance.
        synchronized (LogReport.class) {
            if (mInstance == null) {
                mInstance = new LogReport();
                String sessionId = UUID.randomUUID().toString();
                sessionId = sessionId + System.currentTimeMillis();
                mInstance.sessionId = LogReport.md5(sessionId);
            }
            return mInstance;
        }
    }

    private LogReport() {
        logDataInfo = new JSONObject();
    }

    /**
     * Returns 32 lowercase hex characters, two per digest byte. Null or empty input gives "", and
     * so does a missing MD5 algorithm.
     */
    public static String md5(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }

        String md5Code = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = s.getBytes();

            md.update(buf);
            byte[] digest = md.digest();

            for (byte b : digest) {
                //b & 0xff 的作用：如果为负数，那么就会转换为一个0x80带头的数值,
                //本身就是32个bit,去掉一个符号位，就是8bit的情况下，就是0x80 +...,也就是超过128的值，应该要取它。
                String byteHex = Integer.toHexString(b & 0xFF);
                // Pads single-digit values so each byte takes two characters; for example, byte
                // 0x0a gives "a", which becomes "0a".
                if (byteHex.length() == 1) {
                    byteHex = "0" + byteHex;
                }
                md5Code += byteHex;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md5Code;
    }

    /**
     * Pre-increments, so ids run 1, 2, 3 and so on for each report of this instance.
     */
    long getLogId() {
        mLogId++;
        return mLogId;
    }

    /**
     * Empty strings leave the stored value as it is, and a negative pf keeps the old pf. A null
     * string throws NullPointerException at isEmpty. Always returns true.
     */
    public boolean setLogRoominfo(String userid, String aid, String cid, int pf) {
        if (!userid.isEmpty()) {
            this.userid = userid;
        }
        if (!aid.isEmpty()) {
            this.aid = aid;
        }
        if (!cid.isEmpty()) {
            this.cid = cid;
        }
        if (pf >= 0) {
            this.pf = pf;
        }
        return true;
    }

    public void setLocalstreamid(String localstreamid) {
        this.localstreamid = localstreamid;
    }

    /**
     * Returns false only for null data; a JSONException is logged and the method still returns
     * true.
     */
    public boolean setLogDataInfo(JSONObject data) {
        if (data == null) {
            return false;
        }
        logDataInfo = data;
        try {
            //report data setting
            if (logDataInfo.has(kHost)) {
                reportUrl = logDataInfo.getString(kHost);
                try {
                    URL murl = new URL(reportUrl);
                    if (murl.getPort() > 0) {
                        reportMonitorUrl = murl.getProtocol() + "://" + murl.getHost() + ":" + murl.getPort() + "/monitor";
                    } else {
                        reportMonitorUrl = murl.getProtocol() + "://" + murl.getHost() + "/monitor";
                    }
                } catch (MalformedURLException e) {
                    // For a malformed host, reportMonitorUrl keeps its earlier value while
                    // reportUrl is still set to the raw host string.
                    e.printStackTrace();
                }
                LogManager.i("reportMonitorUrl:" + reportMonitorUrl);
                // Reports copy logDataInfo, so removing host keeps the endpoint out of every
                // payload.
                logDataInfo.remove(kHost);
            } else {
                LogManager.e("data info is not contain host.");
            }

            if (logDataInfo.has(kBU)) {
                // optInt yields 0 when the value is not a number.
                bu = logDataInfo.optInt(kBU);
            } else {
                LogManager.w("bu field is empty.");
            }

            // The device, version, release date and session fields overwrite any same-named
            // entries the caller supplied.
            String osv = VHTool.getSystemVersion();
            if (osv != null) {
                logDataInfo.put(kOSV, "android " + osv);
            }

            String dt = VHTool.getSystemModel();
            if (dt != null) {
                logDataInfo.put(kDT, dt);
            }
            logDataInfo.put(kVer, Tool.getSDKVersion());
            logDataInfo.put(kPublishTime, Tool.getPublishTime());
            logDataInfo.put(kSession, sessionId);
        } catch (JSONException e) {
            e.printStackTrace();
            LogManager.e("JSONException catch.");
        }
        return true;
    }

    public void reportLogWithKey(PelvadorLogReportKey key) {
        // The overloads fill in defaults: no stream id, no message, others of -1, and no extra
        // JSON.
        reportLogWithKeyAndStreamId(key, null, null);
    }

    public void reportLogWithKeyAndStreamId(PelvadorLogReportKey key, String streamId) {
        reportLogWithKeyAndStreamId(key, streamId, null);
    }

    public void reportLogWithKeyAndStreamId(PelvadorLogReportKey key, String streamId, String message) {
        reportLogWithKeyAndStreamId(key, streamId, message, -1);
    }

    public void reportLogWithKeyAndStreamId(PelvadorLogReportKey key, String streamId, String message, int others) {
        reportLogWithKeyAndStreamId(key, streamId, message, others, null);
    }

    public void reportLogWithKeyAndStreamId(PelvadorLogReportKey key, String streamId, String message, int others, JSONObject json_others) {
        // Nothing is sent until setLogDataInfo has stored a host.
        if (logDataInfo == null || reportUrl == null) {
            return;
        }
        JSONObject paramVal = null;
        try {
            // Copies the base by re-parsing its text, so per-report fields never modify
            // logDataInfo.
            paramVal = new JSONObject(logDataInfo.toString());
            paramVal.put("uid", userid);
            paramVal.put("aid", aid);
            paramVal.put("cid", cid);
            paramVal.put(kSession, sessionId);
            paramVal.put("id", getLogId());
            paramVal.put(kBU, bu);
            paramVal.put("pf", pf);
            paramVal.put("ld", System.currentTimeMillis());
            paramVal.put(kVer, Tool.getSDKVersion());
            if (streamId != null) {
                paramVal.put("p", streamId);
            }
            if (message != null) {
                // An others value of -1 means none. For example, message "x" with others 3 is sent
                // as "x:3".
                if (others != -1) {
                    message += ":" + others;
                }
                paramVal.put("_m", message);
            } else {
                paramVal.put("_m", "");
            }
            // Extra entries are applied last and override any same-named field, including uid or
            // id.
            if (json_others != null) {
                Iterator iterator = json_others.keys();
                while (iterator.hasNext()) {
                    String appendKey = (String) iterator.next();
                    paramVal.put(appendKey, json_others.get(appendKey));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonStr = paramVal.toString();
        String tempReportUrl;
        // Only the signaling connect and disconnect keys go to reportUrl; every other key goes to
        // the /monitor URL.
        if (key == PelvadorLogReportKey.kSignalingConnectSuccess ||
                key == PelvadorLogReportKey.kSignalingDisconnect
        ) {
            tempReportUrl = reportUrl;
        } else {
            tempReportUrl = reportMonitorUrl;
        }
        String url = null;
        try {
            // The token is the payload JSON encoded as Base64 without line breaks, then
            // URL-encoded because Base64 output can contain +, / and =.
            url = tempReportUrl + "?k=" + key.getValue() + "&token=" +
                    URLEncoder.encode(new String(Base64.encode(jsonStr.getBytes(), Base64.NO_WRAP), "UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        LogManager.d("report url:" + url + "token:" + jsonStr);
        // The request is sent asynchronously and its result is not inspected here.
        HttpRequest.httpGetAsyncRequest(url);
    }

    public void streamStart(LogReportDelegate delegate, Stream stream) {
        if (stream == null) {
            return;
        }
        StreamLogReport report;
        // Lookup and insert happen under the instance lock, so concurrent calls for one stream
        // share a single StreamLogReport. The report itself is started outside the lock.
        synchronized (this) {
            if (mStreamLogReportDic.containsKey(stream.streamId)) {
                report = mStreamLogReportDic.get("" + stream.streamId);
            } else {
                report = new StreamLogReport();
                mStreamLogReportDic.put("" + stream.streamId, report);
            }
        }
        report.stream = stream;
        report.streamStart(delegate, stream.streamId);
    }

    /**
     * Stops the stream's report and drops it from the map; an unknown id does nothing.
     */
    public void streamStop(String streamId) {
        if (streamId == null) {
            return;
        }
        synchronized (this) {
            if (mStreamLogReportDic.containsKey("" + streamId)) {
                StreamLogReport report = mStreamLogReportDic.get("" + streamId);
                report.streamStop();
                mStreamLogReportDic.remove("" + streamId);
            }
        }
    }

    /**
     * Like streamStop, except the report is told about an error before it is removed.
     */
    public void streamError(String streamId) {
        if (streamId == null) {
            return;
        }
        synchronized (this) {
            if (mStreamLogReportDic.containsKey("" + streamId)) {
                StreamLogReport report = mStreamLogReportDic.get("" + streamId);
                report.streamError();
                mStreamLogReportDic.remove("" + streamId);
            }
        }
    }

    /**
     * Stops each report while iterating and clears the map only afterwards, so the iterator never
     * sees removals.
     */
    public void streamAllStop() {
        synchronized (this) {
            Iterator<String> iter = mStreamLogReportDic.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                StreamLogReport report = mStreamLogReportDic.get(key);
                if (report != null) {
                    report.streamStop();
                }
            }
            mStreamLogReportDic.clear();
        }
    }
}

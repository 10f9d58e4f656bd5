/*
 * Periodically samples a stream's legacy WebRTC statistics, turns the summed byte counters into
 * bitrates against stored baselines, and sends each result as a Base64 JSON token in the query of
 * an HTTP GET. streamStart puts two tasks on one Timer: a 30-second general report and a 3-second
 * monitor report that splits audio from video. streamStop and streamError each send one final
 * general report. Every gather pass asks the stream for stats, sums its callbacks in shared
 * fields, and reports once the last callback arrives. The timer thread then waits on a shared lock
 * for up to one second. NV21ToBitmap is a separate RenderScript helper that converts NV21 camera
 * frames to ARGB bitmaps.
 */
package com.pelvador.vhallrtc.logreport;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.common.HttpRequest;
import com.pelvador.vhallrtc.common.LogManager;
import com.pelvador.vhallrtc.common.Tool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamLogReport {
    private static final int PelvadorStreamStatusTypeStart = 0;
    private static final int PelvadorStreamStatusTypesStop = 1;
    /**
     * Delay and repeat interval in milliseconds for the general report (30 s); infoPeriod is the
     * same for the monitor report (3 s).
     */
    private static final long period = 30000;
    private static final long infoPeriod = 3000;

    /**
     * Key under which each baseline map keeps its single previous-sample entry, holding a byte
     * count and a timestamp.
     */
    private static final String kRTCStatsBytesKey = "bytesKey";
    private static final String kRTCStatsLastDate = "lastDate";
    private static final String kRTCStatsBytes = "bytes";
    private static final String kGoogFrameHeightSent = "googFrameHeightSent";
    private static final String kGoogFrameHeightReceived = "googFrameHeightReceived";
    private static final String kGoogFrameWidthSent = "googFrameWidthSent";
    private static final String kGoogFrameWidthReceived = "googFrameWidthReceived";

    private static final String kRTCStatsBytesReceived = "bytesReceived";
    private static final String kRTCStatsBytesSent = "bytesSent";
    private static final String kRTCStatsMediaTypeKey = "mediaType";

    private static final String KDizDes02 = "biz_des02";

    public static final String kWidth = "videoWidth";
    public static final String kHeight = "videoHeight";

    private static final String kRTCStatsTypeSSRC = "ssrc";

    /**
     * Must be set before streamStart, streamStop or streamError, because the gather methods
     * dereference it without a null check; only getRTCAudioInfo checks for null.
     */
    public Stream stream;
    private Timer mStatsTimer;
    private TimerTask timerTask;

    /**
     * Baseline for the 30-second report; mInfoStatsBySSRC, mVideoStatsBySSRC and mAudioStatsBySSRC
     * are the total, video and audio baselines for the 3-second report.
     */
    private HashMap<String, HashMap<String, String>> mStatsBySSRC = new HashMap<>();
    private HashMap<String, HashMap<String, String>> mInfoStatsBySSRC = new HashMap<>();

    /**
     * Every stats entry from one general pass merged into one map, so a key repeated across
     * reports keeps the last value seen.
     */
    private HashMap<String, String> mAllSSRC = new HashMap<>();

    private HashMap<String, HashMap<String, String>> mVideoStatsBySSRC = new HashMap<>();
    private HashMap<String, HashMap<String, String>> mAudioStatsBySSRC = new HashMap<>();

    /**
     * Entries merged from the audio and video reports of one monitor pass, used to pick fields for
     * the JSON; cleared at the start of each pass.
     */
    private HashMap<String, String> mAudioSSRC = new HashMap<>();
    private HashMap<String, String> mVideoSSRC = new HashMap<>();

    /**
     * Running byte sums for the current pass: infobytes, videobytes and audiobytes for the monitor
     * report, bytes for the general report.
     */
    private long infobytes;
    private long bytes;
    private long videobytes;
    private long audiobytes;
    /**
     * Monitor shared by the timer thread, which waits on it, and the stats callback, which
     * notifies it once a report has been sent.
     */
    private Object lock = new Object();
    private TimerTask InfotimerTask;

    public static final String kUF = "uf";
    public static final String kErrorCode = "errorcode";
    public static final String kTF = "tf";
    public static final String kTT = "tt";
    public static final String kOS = "os";
    public static final String kBitRate = "bitrate";
    private LogReport.LogReportDelegate mLogReportDelegate;
    private NV21ToBitmap bitmapConverter;
    public static final String kStreamId = "p";

    /**
     * Starts periodic reporting and seeds all four baselines at zero bytes, timed now, so the
     * first bitrate is measured from this call.
     */
    public void streamStart(LogReport.LogReportDelegate delegate,String streamId){
        // A second call keeps the running Timer and schedules nothing new, but it still resets the
        // baselines and may replace the delegate.
        if (mStatsTimer == null){
            mStatsTimer =  new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    gatherTrackStats(LogReport.PelvadorLogReportErrorCode.kNoneError, PelvadorStreamStatusTypeStart);
                }
            };
            // The first general report runs 30 s after start and then every 30 s.
            mStatsTimer.schedule(timerTask, period, period);

            InfotimerTask = new TimerTask() {
                @Override
                public void run() {
                    gatherAVTrackStats(LogReport.PelvadorLogReportErrorCode.kNoneError, PelvadorStreamStatusTypeStart);
                }
            };
            // Both tasks share this Timer's single thread, so they never overlap. A long wait in
            // one pass delays the other.
            mStatsTimer.schedule(InfotimerTask, infoPeriod, infoPeriod);
        }

        // A null delegate leaves any earlier delegate in place.
        if (delegate != null){
            this.mLogReportDelegate = delegate;
        }

        // The one map is stored as all four baselines. Each baseline is later replaced by a fresh
        // map, never edited, so the four do not affect each other.
        HashMap<String, String> baseline = new HashMap<String, String>();
        baseline.put(kRTCStatsBytes, "0");
        baseline.put(kRTCStatsLastDate, "" + System.currentTimeMillis());
        mStatsBySSRC.put(kRTCStatsBytesKey, baseline);
        mInfoStatsBySSRC.put(kRTCStatsBytesKey, baseline);
        mVideoStatsBySSRC.put(kRTCStatsBytesKey,baseline);
        mAudioStatsBySSRC.put(kRTCStatsBytesKey,baseline);

    }

    /**
     * Stops periodic reporting, then sends one final general report that carries the publish or
     * subscribe success code.
     */
    public void streamStop(){
        if (mStatsTimer != null){
            // Timer.cancel drops every task scheduled on it, including the 3-second monitor task.
            mStatsTimer.cancel();
            mStatsTimer = null;
        }
        if (timerTask != null){
            timerTask.cancel();
            timerTask = null;
        }

        // Runs on the calling thread, which may block for up to one second waiting for the
        // callback.
        gatherTrackStats(stream.isLocal ? LogReport.PelvadorLogReportErrorCode.kPublishSuccess : LogReport.PelvadorLogReportErrorCode.kSubscribeSuccess, PelvadorStreamStatusTypesStop);
    }

    /**
     * Sends a final general report with the publish or subscribe error code, chosen by
     * stream.isLocal. It leaves the timers running.
     */
    public void streamError(){
        gatherTrackStats(stream.isLocal ? LogReport.PelvadorLogReportErrorCode.kPublishError : LogReport.PelvadorLogReportErrorCode.kSubscribeError, PelvadorStreamStatusTypesStop);
    }

    /**
     * Asks the stream for audio stats and passes the level to the delegate: the input level for a
     * local stream, the output level for a remote one.
     */
    public void getRTCAudioInfo(final String streamId){
        if (stream == null || mLogReportDelegate == null)
            return;

        stream.getRTCAudioInfo(new Stream.StatsReportCallback() {
            @Override
            public void onResponse(int reportNum, int returnNum, Map<String, String> stats) {
                // An empty stats map produces no callback to the delegate.
                if (stats.size() <= 0)
                    return;
                if (stream.isLocal){
                    if (mLogReportDelegate != null && stats.containsKey("audioInputLevel"))
                        mLogReportDelegate.onAudioLevel(streamId,Integer.parseInt(stats.get("audioInputLevel")));
                }else {
                    if (mLogReportDelegate != null && stats.containsKey("audioOutputLevel"))
                        mLogReportDelegate.onAudioLevel(streamId,Integer.parseInt(stats.get("audioOutputLevel")));
                }
            }
        });
    }


    /**
     * Builds the 3-second monitor report. Callbacks add up the byte counters, split them into
     * audio and video by mediaType, and the last callback computes three bitrates and sends the
     * JSON.
     */
    private void gatherAVTrackStats(final LogReport.PelvadorLogReportErrorCode errorCode, final int statusType){
        // These fields are reused across runs, so the per-run maps and the totals are cleared
        // first.
        mAudioSSRC.clear();
        mVideoSSRC.clear();
        infobytes = videobytes = audiobytes = 0;
        // The callback runs once for each stats report. reportNum and returnNum decide which call
        // is treated as the last.
        stream.getRTCLegacyStatsReport(new Stream.StatsReportCallback() {
            @Override
            public void onResponse(int reportNum, int returnNum, Map<String, String> stats) {
                String type = null;
                if (stream.isLocal) {
                    type = kRTCStatsBytesSent;
                } else {
                    type = kRTCStatsBytesReceived;
                }
                // Every report must carry the byte counter as a decimal. A missing value makes
                // Long.valueOf throw.
                infobytes += Long.valueOf(stats.get(type));

                // A report without mediaType still counts toward the total but toward neither
                // audio nor video. Any value other than the video kind counts as audio.
                if (stats.containsKey(kRTCStatsMediaTypeKey)) {
                    if (stats.get(kRTCStatsMediaTypeKey).equals(Stream.kVHVideoTrackKind)) {
                        // Several video reports are merged into one map, and the later report's
                        // value wins for a shared key.
                        mVideoSSRC.putAll(stats);
                        videobytes += Long.valueOf(stats.get(type));
                    } else {
                        mAudioSSRC.putAll(stats);
                        audiobytes += Long.valueOf(stats.get(type));
                    }
                }

                // Fires once returnNum reaches reportNum - 1; for example, with reportNum 3 it
                // fires when returnNum is 2 or more.
                if (reportNum - 1 <= returnNum) {
                    // Each bitrate is measured against the previous baseline before that baseline
                    // is replaced, so the next pass measures only the bytes added since now.
                    ArrayList<Long> values = calculateBitrateForStatsReport(infobytes,mInfoStatsBySSRC);
                    HashMap<String, String> baseline = new HashMap<String,String>();
                    baseline.put(kRTCStatsBytes, "" + infobytes);
                    baseline.put(kRTCStatsLastDate, "" + System.currentTimeMillis());
                    mInfoStatsBySSRC.put(kRTCStatsBytesKey, baseline);

                    ArrayList<Long> videoValues = calculateBitrateForStatsReport(videobytes, mVideoStatsBySSRC);
                    baseline = new HashMap<String,String>();
                    baseline.put(kRTCStatsBytes, "" + videobytes);
                    baseline.put(kRTCStatsLastDate, "" + System.currentTimeMillis());
                    mVideoStatsBySSRC.put(kRTCStatsBytesKey,baseline);

                    ArrayList<Long> audioValues = calculateBitrateForStatsReport(audiobytes, mAudioStatsBySSRC);
                    baseline = new HashMap<>();
                    baseline.put(kRTCStatsBytes, "" + audiobytes);
                    baseline.put(kRTCStatsLastDate, "" + System.currentTimeMillis());
                    mAudioStatsBySSRC.put(kRTCStatsBytesKey, baseline);

                    LogReport logReport = LogReport.instance();
                    LogReport.PelvadorLogReportKey keyLog = LogReport.PelvadorLogReportKey.kMinitorPublishInfo;
                    try {
                        JSONObject tJson = null;
                        // Rebuilding from the string gives a separate JSONObject, so the fields
                        // added below do not change logReport.logDataInfo.
                        tJson = new JSONObject(logReport.logDataInfo.toString());
                        tJson.put(kStreamId, stream.streamId);
                        tJson.put(LogReport.kSession, logReport.sessionId);
                        tJson.put("ld", System.currentTimeMillis());
                        tJson.put("uid", logReport.userid);
                        tJson.put("aid", logReport.aid);
                        tJson.put("pf", logReport.pf);
                        tJson.put(LogReport.kVer, Tool.getSDKVersion());
                        tJson.put("vtype", stream.getStreamType());
                        if (stream.isLocal) {
                            tJson.put("type", "sent");// recv sent 视频流类型（创建流）
                        } else {
                            tJson.put("type", "recv");
                        }
                        // Fields with no value are still sent as empty strings so the report
                        // always has them.
                        tJson.put("avbw", "");
                        // Video fields are written only when at least one report was of the video
                        // kind; v_kbitrate is index 1 of the calculation, in kbit/s.
                        if (!mVideoSSRC.isEmpty()) {
                            if (mVideoSSRC.containsKey(kRTCStatsTypeSSRC)){
                                tJson.put("v_ssrc", mVideoSSRC.get(kRTCStatsTypeSSRC));// 视频流唯一标识
                            }
                            tJson.put("v_kbytes", videobytes);
                            tJson.put("v_kbitrate", videoValues.get(1));
                            if (stream.isLocal) {
                                if (mVideoSSRC.containsKey(kGoogFrameHeightSent))
                                    tJson.put(kHeight,mVideoSSRC.get(kGoogFrameHeightSent));
                                if (mVideoSSRC.containsKey(kGoogFrameWidthSent))
                                    tJson.put(kWidth,mVideoSSRC.get(kGoogFrameWidthSent));
                                if (mVideoSSRC.containsKey("hugeFramesSent"))
                                    tJson.put("v_fmcount",mVideoSSRC.get("hugeFramesSent"));// 分片(包)个数
                                if (mVideoSSRC.containsKey("googFrameRateSent"))
                                    tJson.put("v_fmrate",mVideoSSRC.get("googFrameRateSent"));// 分片(包)速率
                                if (mVideoSSRC.containsKey("packetsSent"))
                                    tJson.put("v_pkt", mVideoSSRC.get("packetsSent"));
                                if (mVideoSSRC.containsKey("packetsLost"))
                                    tJson.put("v_pkt_lost", mVideoSSRC.get("packetsLost"));
                                if (mVideoSSRC.containsKey("framesEncoded"))
                                    tJson.put("v_fmenc", mVideoSSRC.get("framesEncoded"));// 视频流发送的总帧数
                                tJson.put("v_tet", "");// 视频流编解码时间(暂无)
                                tJson.put("v_avget", "");// 视频编码均值
                                if (mVideoSSRC.containsKey("qpSum"))
                                    tJson.put("v_qpsum", mVideoSSRC.get("qpSum"));
                                tJson.put("v_tpsd", "");// 视频帧处理延迟最大时间
                                tJson.put("v_srcw", "");// 推流端摄像头捕获分辨率宽(暂无)
                                tJson.put("v_srch", "");// 推流端摄像头捕获分辨率高(暂无)
                                tJson.put("v_srcfmt", "");// 视频帧格式，即ARGB\NV21\YUV等编码类型(暂无)
                                tJson.put("v_jit", "");// 视频流抖动(暂无)
                            }else {
                                //订阅端展示的
                                if (mVideoSSRC.containsKey(kGoogFrameHeightReceived))
                                    tJson.put(kHeight,mVideoSSRC.get(kGoogFrameHeightReceived));
                                if (mVideoSSRC.containsKey(kGoogFrameWidthReceived))
                                    tJson.put(kWidth,mVideoSSRC.get(kGoogFrameWidthReceived));
                                if (mVideoSSRC.containsKey("hugeFramesRecv"))
                                    tJson.put("v_fmcount",mVideoSSRC.get("hugeFramesRecv"));// 分片(包)个数
                                if (mVideoSSRC.containsKey("googFrameRateRecv"))
                                    tJson.put("v_fmrate",mVideoSSRC.get("googFrameRateRecv"));// 分片(包)速率
                                if (mVideoSSRC.containsKey("packetsReceived"))
                                    tJson.put("v_pkt", mVideoSSRC.get("packetsReceived"));
                                if (mVideoSSRC.containsKey("packetsLost"))
                                    tJson.put("v_pkt_lost", mVideoSSRC.get("packetsLost"));
                                if (mVideoSSRC.containsKey("googFramesDropped"))
                                    tJson.put("v_drop", mVideoSSRC.get("googFramesDropped"));
                                if (mVideoSSRC.containsKey("googFreezeCount"))
                                    tJson.put("v_freeze", mVideoSSRC.get("googFreezeCount"));
                            }

                            // Feedback and round-trip counters are copied for both directions when
                            // present.
                            if (mVideoSSRC.containsKey("googNacksReceived"))
                                tJson.put("v_nack", mVideoSSRC.get("googNacksReceived"));
                            if (mVideoSSRC.containsKey("googPlisReceived"))
                                tJson.put("v_pli", mVideoSSRC.get("googPlisReceived"));
                            if (mVideoSSRC.containsKey("googFrisReceived"))
                                tJson.put("v_fir", mVideoSSRC.get("googFrisReceived"));
                            if (mVideoSSRC.containsKey("googRtt"))
                                tJson.put("v_rtt", mVideoSSRC.get("googRtt"));
                        }

                        if (!mAudioSSRC.isEmpty()) {
                            tJson.put("a_exist", "1");
                            if (mAudioSSRC.containsKey(kRTCStatsTypeSSRC))
                                tJson.put("a_ssrc", mAudioSSRC.get(kRTCStatsTypeSSRC));// 音频流唯一标识
                            // If both levels are present, the output level written next replaces
                            // the input level under a_level.
                            if (mAudioSSRC.containsKey("audioInputLevel"))
                                tJson.put("a_level", mAudioSSRC.get("audioInputLevel"));// 音频流音量
                            if (mAudioSSRC.containsKey("audioOutputLevel"))
                                tJson.put("a_level", mAudioSSRC.get("audioOutputLevel"));// 音频流音量
                            tJson.put("a_kbytes", audiobytes);
                            tJson.put("a_kbitrate", audioValues.get(1));
                            if (stream.isLocal) {
                                if (mAudioSSRC.containsKey("packetsSent"))
                                    tJson.put("a_pkt", mAudioSSRC.get("packetsSent"));
                                if (mAudioSSRC.containsKey("packetsLost"))
                                    tJson.put("a_pkt_lost", mAudioSSRC.get("packetsLost"));
                            }else {
                                if (mAudioSSRC.containsKey("packetsReceived"))
                                    tJson.put("a_pkt", mAudioSSRC.get("packetsReceived"));
                                if (mAudioSSRC.containsKey("packetsLost"))
                                    tJson.put("a_pkt_lost", mAudioSSRC.get("packetsLost"));
                            }
                            if (mAudioSSRC.containsKey("googRtt"))
                                tJson.put("a_rtt", mAudioSSRC.get("googRtt"));
                            if (mAudioSSRC.containsKey("googJitterReceived"))
                                tJson.put("a_jit", mAudioSSRC.get("googJitterReceived"));// 音频流抖动
                        }

                        // Total over all reports, whatever their media type; t_kbitrate is the
                        // total bitrate in kbit/s.
                        tJson.put("t_kbytes","" + infobytes);
                        tJson.put("t_kbitrate",values.get(1));
                        // NO_WRAP keeps line breaks out of the Base64 token, which is URL-encoded
                        // into the query.
                        String token = tJson.toString();

                        LogManager.i("____" + token);
                        String SSURL = null;
                        try {
                            // k is the monitor report key and id comes from logReport.getLogId().
                            // Unlike the general report, no s session parameter is added, since
                            // the session is already inside the token.
                            SSURL = logReport.reportMonitorUrl + "?k=" + keyLog.getValue() + "&id=" + logReport.getLogId() + "&bu=" + logReport.bu + "&token=" +
                                    URLEncoder.encode(new String(android.util.Base64.encode(token.getBytes(), android.util.Base64.NO_WRAP), "UTF-8"), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        HttpRequest.httpGetAsyncRequest(SSURL);
                        // Wakes the timer thread if it is still inside lock.wait below.
                        synchronized (lock) {
                            lock.notify();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        });

        // Holds the timer thread for up to one second, or until the callback notifies. After that
        // the method returns even if no report was sent.
        synchronized (lock) {
            try {
                lock.wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the general report. Every stats report is merged, its byte counter added to bytes,
     * and on the last callback one bitrate is computed and the JSON is sent to
     * logReport.reportUrl.
     */
    private void gatherTrackStats(final LogReport.PelvadorLogReportErrorCode errorCode, final int statusType) {
        bytes = 0;
        mAllSSRC.clear();
        stream.getRTCLegacyStatsReport(new Stream.StatsReportCallback() {

            @Override
            public void onResponse(int reportNum, int returnNum, Map<String, String> stats) {

                String type = null;
                if (stream.isLocal) {
                    type = kRTCStatsBytesSent;
                } else {
                    type = kRTCStatsBytesReceived;
                }

                // Reports are merged regardless of media type, so width and height come from
                // whichever report carried them last.
                mAllSSRC.putAll(stats);
                bytes += Long.valueOf(stats.get(type));
                if (reportNum - 1 <= returnNum) {
                    ArrayList<Long> values = calculateBitrateForStatsReport(bytes,mStatsBySSRC);
                    HashMap<String, String> baseline = new HashMap<>();
                    baseline.put(kRTCStatsBytes, "" + bytes);
                    baseline.put(kRTCStatsLastDate, "" + System.currentTimeMillis());
                    mStatsBySSRC.put(kRTCStatsBytesKey, baseline);
                    LogReport logReport = LogReport.instance();
                    // Placeholder only; both branches below replace it with the publish or
                    // subscribe info key.
                    LogReport.PelvadorLogReportKey keyLogReport = LogReport.PelvadorLogReportKey.kSignalingConnectSuccess;
                    String token = null;
                    try {
                        JSONObject tJson = new JSONObject(logReport.logDataInfo.toString());
                        tJson.put(kStreamId, stream.streamId);
                        if (stream.isLocal) {
                            // uf (local) or tf (remote) is index 0: bytes added since the previous
                            // general report.
                            tJson.put(StreamLogReport.kUF,values.get(0));
                            if (mAllSSRC.containsKey(StreamLogReport.kGoogFrameHeightSent))
                                tJson.put(kHeight,mAllSSRC.get(StreamLogReport.kGoogFrameHeightSent));
                            if (mAllSSRC.containsKey(StreamLogReport.kGoogFrameWidthSent))
                                tJson.put(kWidth,mAllSSRC.get(StreamLogReport.kGoogFrameWidthSent));
                            keyLogReport = LogReport.PelvadorLogReportKey.kPublishInfo;
                        } else {
                            tJson.put(StreamLogReport.kTF,values.get(0));
                            if (mAllSSRC.containsKey(StreamLogReport.kGoogFrameHeightReceived))
                                tJson.put(kHeight,mAllSSRC.get(StreamLogReport.kGoogFrameHeightReceived));
                            if (mAllSSRC.containsKey(StreamLogReport.kGoogFrameWidthReceived))
                                tJson.put(kWidth,mAllSSRC.get(StreamLogReport.kGoogFrameWidthReceived));
                            keyLogReport = LogReport.PelvadorLogReportKey.kSubscribeInfo;
                        }

                        // 1: periodic report, 2: final report on stop or error
                        if (statusType == StreamLogReport.PelvadorStreamStatusTypeStart) {
                            tJson.put(StreamLogReport.KDizDes02,1);
                        }else {
                            tJson.put(StreamLogReport.KDizDes02,2);
                        }
                        // Sends the stream's isOverseas flag together with the bitrate in kbit/s
                        // (index 1).
                        tJson.put(StreamLogReport.kOS,stream.isOverseas);
                        tJson.put(StreamLogReport.kBitRate,values.get(1));
                        // tt is index 2: the milliseconds since the previous baseline.
                        tJson.put(StreamLogReport.kTT, values.get(2));
                        // Added only for positive codes, so periodic passes, which pass
                        // kNoneError, have no errorcode field unless that enum's value is
                        // positive.
                        if (errorCode.getValue() > 0){
                            tJson.put(StreamLogReport.kErrorCode, errorCode.getValue());
                        }

                        token = tJson.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String SSURL = null;
                    try {
                        // Like the monitor URL, but with the general report key and an added s
                        // session parameter.
                        SSURL = logReport.reportUrl + "?k=" + keyLogReport.getValue() + "&s=" + logReport.sessionId + "&id=" + logReport.getLogId() + "&bu=" + logReport.bu + "&token=" +
                                URLEncoder.encode(new String(android.util.Base64.encode(token.getBytes(), android.util.Base64.NO_WRAP), "UTF-8"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    LogManager.d("report url:" + SSURL + "token:" + token);
                    HttpRequest.httpGetAsyncRequest(SSURL);
                    synchronized (lock) {
                        lock.notify();
                    }
                }

            }
        });

        synchronized (lock) {
            try {
                lock.wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns [bytes added, kbit/s, elapsed ms] measured against the baseline in statsBySSRC, or
     * null when that map has no bytesKey entry.
     */
    private  ArrayList<Long> calculateBitrateForStatsReport(long bytes,HashMap<String, HashMap<String, String>> statsBySSRC) {
        ArrayList<Long> values = null;
        if (statsBySSRC.containsKey(kRTCStatsBytesKey)) {
            HashMap<String,String> oldReport = statsBySSRC.get(kRTCStatsBytesKey);
            // The baseline stores both values as decimal strings, written by streamStart or by the
            // previous pass.
            long oldBytes = Long.valueOf(oldReport.get(kRTCStatsBytes));
            long oldDate = Long.valueOf(oldReport.get(kRTCStatsLastDate));
            long uploadBytes = 0;
            // A counter that is lower than the baseline counts as zero added bytes instead of a
            // negative delta.
            if (bytes > oldBytes) {
                uploadBytes = bytes - oldBytes;
            }
            // Elapsed time in seconds as a double; 1,500 ms gives 1.5.
            double duration = (double)(System.currentTimeMillis() - oldDate) / 1000;

            // Example: baseline 1,000,000 bytes, now 1,375,000 after 3.0 s gives 375,000 bytes,
            // then 8 * 375,000 / 3.0 = 1,000,000 bit/s, truncated and divided to 1000 kbit/s. With
            // zero elapsed time, 0 / 0.0 is NaN and casts to 0.
            long bitRate = (long) (8 * uploadBytes / Math.abs(duration));
            bitRate = bitRate / 1000;

            values = new ArrayList<>();
            values.add(uploadBytes);
            values.add(bitRate);
            // Converted back to whole milliseconds, for example 3.0 s becomes 3000.
            values.add((long) (duration * 1000));
        }
        return values;
    }

    /**
     * Converts NV21 frames to ARGB_8888 bitmaps with the RenderScript YUV-to-RGB intrinsic,
     * reusing its allocations between calls.
     */
    public static class NV21ToBitmap {
        private RenderScript renderScript;
        private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
        private Type.Builder yuvType, rgbaType;
        private Allocation in, out;
        /**
         * Creates the RenderScript context and the intrinsic once for this converter.
         */
        public NV21ToBitmap(Context context) {
            renderScript = RenderScript.create(context);
            yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
        }
        public Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
            // Allocations are sized from the first call's array length, width and height and then
            // reused, so later frames must have the same size.
            if (yuvType == null) {
                yuvType = new Type.Builder(renderScript, Element.U8(renderScript)).setX(nv21.length);
                in = Allocation.createTyped(renderScript, yuvType.create(), Allocation.USAGE_SCRIPT);

                rgbaType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(width).setY(height);
                out = Allocation.createTyped(renderScript, rgbaType.create(), Allocation.USAGE_SCRIPT);
            }
            // Loads the NV21 bytes, runs the conversion into out, and copies the RGBA result into
            // a new bitmap.
            in.copyFrom(nv21);
            yuvToRgbIntrinsic.setInput(in);
            yuvToRgbIntrinsic.forEach(out);
            // A new Bitmap is made on every call. The caller owns it and releases it.
            Bitmap bmpout = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            out.copyTo(bmpout);
            return bmpout;
        }
    }

}

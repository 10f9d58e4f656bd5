/*
 * Wraps one media stream for the RTC client. It is either a local stream built from camera, screen
 * capture and microphone tracks, or a remote stream identified by an ID and described by an info
 * JSON from signaling. A local stream resolves its capture size, frame rate and bitrate from a
 * preset table and the caller's options, writes the result into the streamOption JSON, and then
 * creates its tracks through the peer connection factory. On the way to the video source, camera
 * frames can be rescaled to a fixed aspect ratio. Mute calls change track state locally and send
 * the shared muteStream object through the signaling channel. Bitrate comes from per-track stats
 * by diffing byte counters against the previous sample stored per SSRC, either on demand or every
 * two seconds from a timer.
 */
package com.pelvador.vhallrtc.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.projection.MediaProjection;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvador.vhallrtc.common.LogManager;
import com.pelvador.vhallrtc.common.Tool;
import com.pelvador.vhallrtc.logreport.LogReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.vhwebrtc.AudioSource;
import org.vhwebrtc.AudioTrack;
import org.vhwebrtc.Camera1Enumerator;
import org.vhwebrtc.CameraVideoCapturer;
import org.vhwebrtc.CapturerObserver;
import org.vhwebrtc.EglBase;
import org.vhwebrtc.MediaConstraints;
import org.vhwebrtc.MediaStream;
import org.vhwebrtc.MediaStreamTrack;
import org.vhwebrtc.PeerConnectionFactory;
import org.vhwebrtc.StatsObserver;
import org.vhwebrtc.StatsReport;
import org.vhwebrtc.SurfaceTextureHelper;
import org.vhwebrtc.VideoFrame;
import org.vhwebrtc.VideoSource;
import org.vhwebrtc.VideoTrack;

/**
 * It provides publish tracks high-level operations.
 */
public class Stream {

    /**
     * Only the local constructors set the application context, EGL root and factory; a remote
     * stream leaves them null.
     */
    private Context mApplicationContext;
    private EglBase mRootEglBase;
    private PeerConnectionFactory mPeerFactory = null;
    /**
     * Used to send mute state, dual-stream switches and mix-layout requests; each of those calls
     * does nothing while it is null.
     */
    public SignalingChannel signalingChannel = null;
    /**
     * The public constructors always pass null for both constraints, so a local stream gets fresh
     * empty ones; audioConstraints is the one handed to createAudioSource.
     */
    public MediaConstraints videoConstraints;
    public MediaConstraints audioConstraints;
    /**
     * Set by createLocalStream for local streams; muteAudio, addRenderView and several other
     * methods read its track lists directly, so they expect it to be set.
     */
    public MediaStream mediaStream = null;
    /**
     * Source of all stats: the stats methods return early while it is null.
     */
    public Client client = null;
    public String streamId = "";
    /**
     * Filled only from the user object in a remote stream's info.
     */
    public String userId;
    public boolean isLocal = false;
    public boolean isPublish = false;
    public boolean isSubscribe = false;
    public boolean isOverseas = false;
    /**
     * An independent copy of the user object from a remote stream's info, or null if the info had
     * none.
     */
    public JSONObject userDic;
    /**
     * Options for this stream: the audio, video and data flags, the stream type, bitrate and
     * simulcast hints, and any extra caller keys. Its muteStream entry is the same object as
     * muteStream, so mute changes show up here too.
     */
    public JSONObject streamOption;
    /**
     * Mute state reported for a remote stream, present only if its info had a muteStream object.
     */
    public JSONObject remoteMuteStream;
    /**
     * Local mute flags for audio and video, both false at first; each mute or unmute call updates
     * one flag and sends the whole object.
     */
    public JSONObject muteStream;
    /**
     * Target aspect ratio for camera frames. The pair 0 and 0 means frames pass through unscaled,
     * which is also the state before setPublishProportion is called.
     */
    private int mPublishProportionWidth;
    private int mPublishProportionHeight;

    /**
     * Called once per SSRC report with its media type and the bitrate derived against the previous
     * sample for that SSRC, or 0 when there is no previous sample.
     */
    public interface StatsCallback {
        void onResponse(String strMediaTypeKey, long statsBitrateKbps, Map<String, String> stats);
    }

    /**
     * Receives each raw SSRC report as a name-to-value map, together with the number of tracks
     * queried and the position of the track that produced the report.
     */
    public interface StatsReportCallback {
        void onResponse(int totalTracks, int trackIndex, Map<String, String> stats);
    }
    
    /**
     * Keys used inside streamOption and the remote stream info JSON.
     */
    public static final String kStreamOptionAudio = "audio";
    public static final String kStreamOptionVideo = "video";
    public static final String kStreamOptionData = "data";
    public static final String kStreamOptionMuteStream = "muteStream";
    public static final String kStreamOptionStreamType = "streamType";
    public static final String kStreamOptionMinVideoBW = "minVideoBW";
    public static final String kStreamOptionMaxVideoBW = "maxVideoBW";

    /**
     * Keys of the per-SSRC sample kept between stats rounds, and of the raw report fields read
     * from it.
     */
    private static final String kRTCStatsLastDate = "lastDate";
    private static final String kRTCStatsBytesSent = "bytesSent";
    private static final String kRTCStatsBytesReceived = "bytesReceived";
    private static final String kRTCStatsMediaTypeKey = "mediaType";
    private static final String kRTCStatsTypeSSRC = "ssrc";

    /**
     * Period of the stats timer in milliseconds.
     */
    private static final int TimeInterval = 2000;

    private Timer mStatsTimer;
    private TimerTask mTimerTask;
    /**
     * The last byte count and wall-clock time in milliseconds for each SSRC.
     * calculateBitrateForStatsReport diffs against this entry, and gatherTrackStats replaces it
     * after each report.
     */
    private HashMap<String, HashMap<String, String>> mStatsBySSRC = new HashMap<>();
    private StatsCallback mStatsCallback;

    /**
     * Created in createLocalVideoTrack and given to whichever capturer runs; dispose releases it
     * after both capturers.
     */
    private SurfaceTextureHelper mSurfaceTextureHelper;
    /**
     * Camera capturer, present only for camera-based local streams. Beautify, switchCamera and
     * format changes do nothing without it.
     */
    private VHCameraCapturer mVideoCapturerAndroid;
    /**
     * Set only when a MediaProjection is passed to the constructor.
     */
    private ScreenRecorder mScreenRecorder = null;
    /**
     * Fixed IDs given to the local media stream and to its video and audio tracks.
     */
    public static final String kVHMediaStreamId = "LCMS";
    public static final String kVHVideoTrackId = "LCMSv0";
    public static final String kVHAudioTrackId = "LCMSa0";
    public static final String kVHVideoTrackKind = "video";

    /**
     * Capture defaults used when the options set no size, rate or bitrate: 176x114 at 15 fps, with
     * 180 kbps current and a range of 100 to 200.
     */
    private int mVideoHeight = 114;
    private int mVideoWidth = 176;
    private int mFps = 15;

    /**
     * Stays 1 unless the options or the remote info give a spatial layer count; a local count
     * above 1 also adds a simulcast entry to streamOption.
     */
    private int mSimulcastLayers = 1;
    /**
     * Stream type as an int from PelvadorStreamType. It is audio and video unless a screen
     * projection, the options or the remote info change it.
     */
    private int mStreamType = PelvadorStreamType.PelvadorStreamTypeAudioAndVideo.getValue();
    private int mMaxBitrateKbps = 200;
    private int mCurrentBitrateKbps = 180;
    private int mMinBitrateKbps = 100;

    public static final String kMaxBitrateKey = "maxBitrateKbps";
    public static final String kCurrentBitrateKey = "currentBitrateKbps";
    public static final String kMinBitrateKbpsKey = "minBitrateKbps";
    public static final String kFrameResolutionTypeKey = "frameResolutionType";
    public static final String kVideoWidthKey = "videoWidth";
    public static final String kVideoHeightKey = "videoHeight";
    public static final String kVideoFpsKey = "videoFps";
    public static final String kVideoCodecPreferenceKey = "videoCodecPreference";
    //Number of simulcast layers
    public static final String kNumSpatialLayersKey = "numSpatialLayers";
    //Dual stream configuration
    public static final String kDualKey = "dual";
    //Simulcast configuration
    private static final String kSimulcastKey = "simulcast";
    /**
     * Free-form attribute strings for the stream and its user, stored as given.
     */
    private String mStreamAttributes;
    private String mUserAttributes;

    public void setAttributes(@NonNull String attribute){
        mStreamAttributes = attribute;
    }
    public String getAttributes(){
        return mStreamAttributes;
    }
    public String getUserAttributes(){
        return mUserAttributes;
    }
    
    public int getSimulcastLayers() {
        return mSimulcastLayers;
    }

    public int getStreamType() {
        return mStreamType;
    }

    public int getMaxBitrateKbps() {
        return mMaxBitrateKbps;
    }

    public int getCurrentBitrateKbps() {
        return mCurrentBitrateKbps;
    }

    public int getMinBitrateKbps() {
        return mMinBitrateKbps;
    }

    /**
     * Sets the aspect ratio captured frames are cropped to: unchanged for
     * {@link Room.VHPublishProportion#PUBLIS_STREAM_ROW}, 16:9, or 4:3 otherwise.
     */
    public void setPublishProportion(Room.VHPublishProportion proportion){
        if(proportion == Room.VHPublishProportion.PUBLIS_STREAM_ROW){
            mPublishProportionWidth = 0;
            mPublishProportionHeight = 0;
        }else if(proportion == Room.VHPublishProportion.PUBLIS_STREAM_16_9){
            mPublishProportionWidth = 16;
            mPublishProportionHeight = 9;
        }else{
            mPublishProportionWidth = 4;
            mPublishProportionHeight = 3;
        }
    }

    public void setUserAttributes(@NonNull String attribute){
        mUserAttributes = attribute;
    }

    /**
     * Frame rotation values in degrees.
     */
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 90;
    public static final int ROTATION_180 = 180;
    public static final int ROTATION_270 = 270;

    /**
     * beauty mode
     * @param enable
     */
    public void setEnableBeautify(boolean enable){
        // Does nothing for screen, audio-only or remote streams, and after dispose, because none
        // of these has a camera capturer.
        if(mVideoCapturerAndroid != null){
            mVideoCapturerAndroid.setEnableBeautify(enable);
        }
    }
    public void setBeautifyLevel(int level){
        if (mVideoCapturerAndroid != null){
            mVideoCapturerAndroid.setBeautifyLevel(level);
        }
    }

    /**
     * Builds a remote stream from its ID and the info JSON from signaling; no tracks are created
     * here.
     */
    public Stream(@NonNull String streamId, @NonNull JSONObject userInfoDict, @NonNull SignalingChannel signalingChannel){
        // Sets up muteStream and streamOption with their defaults; with a null projection the type
        // stays audio and video until it is read from the info below.
        this(0, null);
        this.streamId = streamId;
        this.signalingChannel = signalingChannel;
        this.isLocal = false;
        try {
            if(userInfoDict.has(kStreamOptionMuteStream)){
                remoteMuteStream = userInfoDict.getJSONObject(kStreamOptionMuteStream);
            }

            // A remote stream starts with dual set to 0 in its options.
            streamOption.put(kDualKey, 0);

            JSONObject user = userInfoDict.optJSONObject("user");
            // Copied through a string round-trip, so later changes to the info object do not reach
            // userDic.
            userDic = user == null ? null : new JSONObject(user.toString());

            // optInt returns 0 when the key is missing. That value equals
            // PelvadorStreamTypeOnlyAudio.
            mStreamType = userInfoDict.optInt(kStreamOptionStreamType);

            // Without a user object, userId and the user attributes stay null; a user object
            // without an id gives an empty userId.
            if(userDic != null){
                userId = userDic.optString("id");
                mUserAttributes = userDic.optString("attributes");
            }
            mStreamAttributes = userInfoDict.optString("attributes");
            // Only a nested simulcast object counts, and its numSpatialLayers reads as 0 when
            // absent.
            if(userInfoDict.optJSONObject(kSimulcastKey) != null && userInfoDict.optJSONObject(kSimulcastKey) instanceof JSONObject){
                mSimulcastLayers = userInfoDict.optJSONObject(kSimulcastKey).optInt(kNumSpatialLayersKey);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * local stream
     * @param applicationContext          The context of your application
     * @param rootEglBase                 The {@link EglBase} object used to create a rendering context
     * @param peerFactory                 Factory used to create the media stream and its tracks
     * @param options                     json stream param
     * @param attributes                  stream attributes
     */
    public Stream(@NonNull Context applicationContext, @NonNull EglBase rootEglBase, @NonNull PeerConnectionFactory peerFactory, @Nullable JSONObject options, @Nullable String attributes){
        // Camera-based local stream: with no projection, the type stays audio and video unless the
        // options change it.
        this(0, null,  applicationContext, rootEglBase, peerFactory, options, attributes, null, null);
    }

    public Stream(@NonNull int resultCode, @NonNull MediaProjection mediaProjection, @NonNull Context applicationContext, @NonNull EglBase rootEglBase, @NonNull PeerConnectionFactory peerFactory, @Nullable JSONObject options, @Nullable String attributes){
        // Screen-capture local stream: the projection makes the base constructor set the screen
        // type and create a ScreenRecorder.
        this(resultCode, mediaProjection,  applicationContext, rootEglBase, peerFactory, options, attributes, null, null);
    }

    private Stream(@Nullable int resultCode, @Nullable MediaProjection mediaProjection, @NonNull Context applicationContext, @NonNull EglBase rootEglBase, @NonNull PeerConnectionFactory peerFactory, @Nullable JSONObject options, @Nullable String attributes, @Nullable MediaConstraints videoConstraints, @Nullable MediaConstraints audioConstraints){
        // The base setup runs first, so mStreamType already reflects a projection when it is
        // written into streamOption below.
        this(resultCode, mediaProjection);

        this.mApplicationContext = applicationContext;
        this.mRootEglBase = rootEglBase;
        this.mPeerFactory = peerFactory;

        //Default param
        try {
            // These defaults are written before the options are read; minVideoBW 0 and VP8 can be
            // replaced by caller keys in the copy loop.
            streamOption.put(kStreamOptionStreamType, mStreamType);
            streamOption.put(kStreamOptionMinVideoBW, 0);
            streamOption.put(kVideoCodecPreferenceKey, Tool.VIDEO_CODEC_VP8);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(options != null){

            // Preset values are applied first, so the explicit width, height and bitrate keys read
            // afterwards override them. Example: frameResolutionType 3 with videoWidth 400 gives
            // 400x360 at 275 kbps current, 350 max and 170 min.
            if(options.has(kFrameResolutionTypeKey)){
                try {
                    int frameType = options.getInt(kFrameResolutionTypeKey);
                    // An index outside the table, or a type that is not an int, throws here; the
                    // catch leaves the earlier defaults in place, and the key is still removed.
                    JSONObject frameObject = new JSONArray(kDefualtFrameResolutionTable).getJSONObject(frameType);
                    if(frameObject != null){
                        if(frameObject.has(kVideoWidthKey)){
                            mVideoWidth = frameObject.optInt(kVideoWidthKey);
                        }
                        if(frameObject.has(kVideoHeightKey)){
                            mVideoHeight = frameObject.optInt(kVideoHeightKey);
                        }
                        if(frameObject.has(kMaxBitrateKey)){
                            mMaxBitrateKbps = frameObject.optInt(kMaxBitrateKey);
                        }
                        if(frameObject.has(kCurrentBitrateKey)){
                            mCurrentBitrateKbps = frameObject.optInt(kCurrentBitrateKey);
                        }
                        if(frameObject.has(kMinBitrateKbpsKey)){
                            mMinBitrateKbps = frameObject.optInt(kMinBitrateKbpsKey);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Each key consumed here is removed from the caller's own JSONObject, so the copy
                // loop below does not put it into streamOption.
                options.remove(kFrameResolutionTypeKey);
            }

            // optInt yields 0 when a value cannot be read as a number, so a malformed entry sets
            // the field to 0.
            if(options.has(kVideoWidthKey)){
                mVideoWidth = options.optInt(kVideoWidthKey);
                options.remove(kVideoWidthKey);
            }

            if(options.has(kVideoHeightKey)){
                mVideoHeight = options.optInt(kVideoHeightKey);
                options.remove(kVideoHeightKey);
            }

            if(options.has(kMaxBitrateKey)){
                mMaxBitrateKbps = options.optInt(kMaxBitrateKey);
                options.remove(kMaxBitrateKey);
            }

            if(options.has(kCurrentBitrateKey)){
                mCurrentBitrateKbps = options.optInt(kCurrentBitrateKey);
                options.remove(kCurrentBitrateKey);
            }

            if(options.has(kMinBitrateKbpsKey)){
                mMinBitrateKbps = options.optInt(kMinBitrateKbpsKey);
                options.remove(kMinBitrateKbpsKey);
            }

            if(options.has(kVideoFpsKey)){
                mFps = options.optInt(kVideoFpsKey);
                options.remove(kVideoFpsKey);
            }

            if(options.has(kNumSpatialLayersKey)){
                mSimulcastLayers = options.optInt(kNumSpatialLayersKey);
                options.remove(kNumSpatialLayersKey);
                // A count of 1 or less adds no simulcast entry, but the layer count itself is
                // still kept.
                if(mSimulcastLayers > 1){
                    JSONObject simulcastDic = new JSONObject();
                    try {
                        simulcastDic.put(kNumSpatialLayersKey, mSimulcastLayers);
                        streamOption.put(kSimulcastKey, simulcastDic);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Type 0 turns video off and type 1 turns audio off; types 2, 3 and 4 turn both on.
            // Any other value changes no flag but is still stored as the stream type.
            if(options.has(kStreamOptionStreamType)){
                try {
                    int customStreamType = options.optInt(kStreamOptionStreamType);

                    if(customStreamType == PelvadorStreamType.PelvadorStreamTypeOnlyAudio.getValue()){
                        streamOption.put(kStreamOptionVideo, false);
                    }else if(customStreamType == PelvadorStreamType.PelvadorStreamTypeOnlyVideo.getValue()){
                        streamOption.put(kStreamOptionAudio, false);
                    }else if(customStreamType == PelvadorStreamType.PelvadorStreamTypeAudioAndVideo.getValue() || customStreamType == PelvadorStreamType.PelvadorStreamTypeScreen.getValue() || customStreamType == PelvadorStreamType.PelvadorStreamTypeFile.getValue()){
                        streamOption.put(kStreamOptionVideo, true);
                        streamOption.put(kStreamOptionAudio, true);
                    }

                    mStreamType  = customStreamType;
                    streamOption.put(kStreamOptionStreamType, mStreamType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Every key still left in the options is copied as is, after the flags above, so a
            // caller's own audio, video, data or muteStream key replaces the value set earlier.
            try {
                Iterator<String> optionIter = options.keys();
                while (optionIter.hasNext()){
                    String key = optionIter.next();
                    streamOption.putOpt(key, options.opt(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Simulcast stays only with VP8: a different codec preference, which can only come
            // from the options, drops the simulcast entry.
            if(streamOption.has(kVideoCodecPreferenceKey) && !streamOption.optString(kVideoCodecPreferenceKey).equals(Tool.VIDEO_CODEC_VP8)){
                streamOption.remove(kSimulcastKey);
            }
            // Logged only when options were given.
            LogManager.i("option: " + streamOption.toString() + " width: " + mVideoWidth + " height: " + mVideoHeight + " kMaxBitrateKey: " + mMaxBitrateKbps + " kCurrentBitrateKey: " + mCurrentBitrateKbps + " kMinBitrateKbpsKey: " + mMinBitrateKbps);
        }

        // A null attributes argument leaves mStreamAttributes null, as the base constructor set
        // it.
        if(attributes != null){
            mStreamAttributes = attributes;
        }
        if(videoConstraints == null){
            this.videoConstraints = new MediaConstraints();
        }else{
            this.videoConstraints = videoConstraints;
        }
        if(audioConstraints == null){
            this.audioConstraints = new MediaConstraints();
        }else{
            this.audioConstraints = audioConstraints;
        }
        // The stats code reads this flag to choose bytesSent over bytesReceived, and
        // sendMuteStreamMsg includes it as localStream.
        this.isLocal = true;

        // The report key depends on whether the factory returned a stream.
        if(createLocalStream() != null){
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kInitLocalStream, streamId);
        }
        else{
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kInitLocalStreamFail, streamId);
        }
    }

    /**
     * Returns true if the stream has an audio track.
     */
    public boolean hasAudio() {
        return mediaStream != null && mediaStream.audioTracks.size() > 0;
    }

    /**
     * Returns true if the stream has a video track.
     */
    public boolean hasVideo() {
        return mediaStream != null && mediaStream.videoTracks.size() > 0;
    }

    /**
     * Stream has data channel
     * @return true: data, false no data
     */
    public boolean hasData(){
        // Reads the data flag in streamOption, which starts true and changes only through a data
        // key in the caller's options.
        return streamOption.optBoolean(kStreamOptionData);
    }

    /**
     * Turns an AudioTrack off.
     */
    public boolean muteAudio(@Nullable FinishCallback finish) {
        // The tracks are turned off before the flag is sent, so local audio stops even when there
        // is no signaling channel.
        for (AudioTrack track : mediaStream.audioTracks) {
            track.setEnabled(false);
        }
        try {
			muteStream.put(kStreamOptionAudio, true);
        } catch (JSONException e) {
            e.printStackTrace();
            // On this path the tracks are already off, but no message is sent.
            return false;
        }
        // Sends the whole muteStream object, so the message also carries the current video flag.
        sendMuteStreamMsg(muteStream, finish);
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kCallMuteAudioMethod, streamId,"set audio mute: true");
        return true;
    }

    /**
     * Turns an AudioTrack on.
     */
    public boolean unmuteAudio(@Nullable FinishCallback finish) {
        // Same steps as muteAudio in reverse, without the log report.
        for (AudioTrack track : mediaStream.audioTracks) {
            track.setEnabled(true);
        }
        try {
            muteStream.put(kStreamOptionAudio, false);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        sendMuteStreamMsg(muteStream, finish);
        return true;
    }

    /**
     * Turns an VideoTrack off.
     */
    public boolean muteVideo(@Nullable FinishCallback finish) {
        // Disables every video track locally before sending the updated flags.
        for (VideoTrack track : mediaStream.videoTracks) {
            track.setEnabled(false);
        }
        try {
			muteStream.put(kStreamOptionVideo, true);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        sendMuteStreamMsg(muteStream, finish);
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kCallMuteVideoMethod, streamId,"set video mute: true");
        return true;
    }

    /**
     * Turns an VideoTrack on.
     */
    public boolean unmuteVideo(@Nullable FinishCallback finish) {
        for (VideoTrack track : mediaStream.videoTracks) {
            track.setEnabled(true);
        }
        try {
            muteStream.put(kStreamOptionVideo, false);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        sendMuteStreamMsg(muteStream, finish);
        return true;
    }

    /**
     * Switch Camera
     */
    public boolean switchCamera(){
        // Does nothing for streams without a camera capturer. The result of the switch is only
        // logged from the handler, and the method returns true either way.
        if(mVideoCapturerAndroid != null){
            mVideoCapturerAndroid.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    LogManager.d("onCameraSwitchDone: " + isFrontCamera);
                }

                @Override
                public void onCameraSwitchError(String error) {
                    LogManager.e("onCameraSwitchError: " + error);
                }
            });
        }
        return true;
    }

    public void switchDualStream(@NonNull int dualStream, @Nullable FinishCallback finish) {
        // Only remote streams are switched; for a local stream or a missing channel, finish is
        // never called.
        if(signalingChannel != null && !isLocal){
            signalingChannel.switchDualStream(streamId, dualStream, finish);
        }
    }

    /**
     * Sets the video stream to be displayed in the main screen.
     * @param screenId        ID of the video stream you want to display in the main screen.
     */
    public void setMixLayoutMainScreen(String screenId, @Nullable FinishCallback finish){
        // Without a signaling channel nothing is sent and finish is never called.
        if(signalingChannel != null){
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kMixLayoutMainScreenBroadCast, this.streamId, "Call setMixLayoutMainScreen api: \"711609438571733200\"");
            // The wrapper logs success or failure from the result code, then passes code and error
            // on to the caller's finish.
            signalingChannel.setMixLayoutMainScreen(this.streamId, screenId, new FinishCallback() {
                @Override
                public void onFinish(int code, @Nullable String error) {
                    if(code == SignalingChannel.CODE_SUCCESS){
                        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kMixLayoutMainScreenBroadCastSuccess, null, " setMixLayoutMainScreen success");
                    }else{
                        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kMixLayoutMainScreenBroadCastFail, null, error, code);
                    }
                    if(finish != null){
                        finish.onFinish(code, error);
                    }
                }
            });
        }
    }

    /**
     * Attaches the view to every current video track. The list keeps duplicates, so a view added
     * twice needs two removals.
     */
    public synchronized void addRenderView(VHRenderView renderView) {
        mRenderViews.add(renderView);
        for (VideoTrack track : mediaStream.videoTracks) {
            track.addSink(renderView);
        }
        // This back reference is cleared again when the view is removed.
        renderView.stream = this;
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kStartRender, this.streamId);
    }

    public synchronized void removeRenderView(VHRenderView renderView) {
        // Views not in the list are ignored, with no log report.
        if (mRenderViews.contains(renderView)) {
            mRenderViews.remove(renderView);
            for (VideoTrack track : mediaStream.videoTracks) {
                // clearImage runs once per video track, so with no video track the view keeps its
                // last image.
                renderView.clearImage();
                track.removeSink(renderView);
            }
            renderView.stream = null;
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kStopRender, this.streamId);
        }
    }

    public synchronized void removeAllRenderView(){
        // Loops over the list and clears it only afterwards, so no entry is removed during
        // iteration; the stop report is sent even when the list is empty.
        for (VHRenderView renderView : mRenderViews) {
            for (VideoTrack track : mediaStream.videoTracks) {
                renderView.clearImage();
                track.removeSink(renderView);
            }
            renderView.stream = null;
        }
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kStopRender, this.streamId);
        mRenderViews.clear();
    }

    public synchronized ArrayList<VHRenderView> getRenderViews() {
        // Returns the live list, so callers see later adds and removes.
        return this.mRenderViews;
    }

    /**
     * Initialised with the other fields before any constructor body runs, even though it is
     * declared after the methods.
     */
    private ArrayList<VHRenderView> mRenderViews = new ArrayList<>();

    public void setVolume(double volume) {
        // Applies the volume to every audio track; with no stream it does nothing.
        if(mediaStream != null){
            for (AudioTrack track : mediaStream.audioTracks) {
                track.setVolume(volume);
            }
        }
    }

    public void changeVoiceType(int voiceType) {
        if (this.mPeerFactory != null) {
			LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kConfigVioceChange, this.streamId);
        }
    }

    public int getVoiceChangeType(){
        return 0;
    }

    public void setPitchChange(double change){
    }

    /**
     * A second call only swaps the callback; the running timer keeps its schedule, which fires
     * once immediately and then every two seconds.
     */
    public void startStats(@NonNull StatsCallback callback) {
        mStatsCallback = callback;
        if (mStatsTimer == null) {
            mStatsTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    gatherTrackStats();
                }
            };
            // The Timer runs gatherTrackStats on its own background thread every TimeInterval
            // milliseconds.
            mStatsTimer.schedule(mTimerTask, 0, TimeInterval);
        }
    }

    /**
     * Both references are dropped because a cancelled Timer cannot be scheduled again; the next
     * startStats creates a new one.
     */
    public void stopStats() {
        if (mStatsTimer != null) {
            mStatsTimer.cancel();
            mStatsTimer = null;
        }
        if(mTimerTask != null){
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    @TargetApi(21)
    public void dispose() {
        // Both capturers are stopped before the tracks are removed, and the surface texture helper
        // they were initialised with is released last.
        if(mVideoCapturerAndroid != null){
            mVideoCapturerAndroid.stopCapture();
            mVideoCapturerAndroid.dispose();
            mVideoCapturerAndroid = null;
        }
        if (mScreenRecorder != null) {
            mScreenRecorder.stopCapture();
            mScreenRecorder.dispose();
            mScreenRecorder = null;
        }
        // Removing the tracks detaches them from mediaStream, but the mediaStream reference itself
        // is kept.
        removeAudioTracks();
        removeVideoTracks();
        if(mSurfaceTextureHelper != null){
            mSurfaceTextureHelper.dispose();
            mSurfaceTextureHelper = null;
        }
    }

    /**
     * Runs one round of stats through the same path as the timer; the callback stays set for later
     * timer rounds.
     */
    public void getSsrcStats(@NonNull StatsCallback callback){
        mStatsCallback = callback;
        gatherTrackStats();
    }

    /**
     * Unlike getRTCLegacyStatsReport, this queries only audio tracks, and every response reports 0
     * for both total and index.
     */
    public void getRTCAudioInfo(@NonNull final StatsReportCallback callback){
        LinkedList<MediaStreamTrack> tracks = new LinkedList<>();

        for (AudioTrack audioTrack : mediaStream.audioTracks) {
            tracks.add(audioTrack);
        }

        // client is checked for each track, and a null client ends the loop before any further
        // request.
        for (MediaStreamTrack track : tracks) {
            if(client == null){
                return;
            }
            if (!client.getStats(new StatsObserver(){

                @Override
                public void onComplete(StatsReport[] reports) {
                    for (StatsReport report : reports) {
                        // Only SSRC reports are forwarded, one callback per report, so a single
                        // track can produce several calls.
                        if(report.type.equals(kRTCStatsTypeSSRC)){
                            HashMap<String, String> dic = new HashMap<>();
                            for (StatsReport.Value value : report.values) {
                                dic.put(value.name, value.value);
                            }
                            if(callback != null){
                                callback.onResponse(0,0, dic);
                            }
                        }
                    }
                }
            }, track)) {
                LogManager.e("peerConnection.getStats error.");
            }
        }
    }

    public void getRTCLegacyStatsReport(@NonNull final StatsReportCallback callback) {

        // Video tracks are listed before audio tracks, so trackIndex counts the video tracks
        // first.
        if (mediaStream == null) {
            return;
        }

        LinkedList<MediaStreamTrack> tracks = new LinkedList<>();
        for (VideoTrack videoTrack : mediaStream.videoTracks) {
            tracks.add(videoTrack);
        }
        for (AudioTrack audioTrack : mediaStream.audioTracks) {
            tracks.add(audioTrack);
        }

        final int totalTracks = tracks.size();

        for (MediaStreamTrack track : tracks) {
            if(client == null){
                return;
            }
            // indexOf returns this track's position in the list built above, which is the index
            // passed to the callback.
            final int trackIndex = tracks.indexOf(track);
            // A false result from getStats is only logged; the remaining tracks are still queried.
            if (!client.getStats(new StatsObserver() {
                @Override
                public void onComplete(StatsReport[] reports) {
                    for (StatsReport report : reports) {
                        if (report.type.equals(kRTCStatsTypeSSRC)) {
                            HashMap<String, String> dic = new HashMap<>();
                            for (StatsReport.Value value : report.values) {
                                dic.put(value.name, value.value);
                            }
                            if (callback != null) {
                                callback.onResponse(totalTracks, trackIndex, dic);
                            }
                        }
                    }
                }
            }, track)) {
                LogManager.e("peerConnection.getStats error.");
            }
        }
    }

    @Override
    public String toString() {
        // Works on a copy of streamOption, so the numeric settings are added without changing the
        // stream's options; on failure an empty JSON object is returned.
        JSONObject dic;
        try {
            dic = new JSONObject(streamOption.toString());
            dic.put(kMinBitrateKbpsKey, mMinBitrateKbps);
            dic.put(kCurrentBitrateKey, mCurrentBitrateKbps);
            dic.put(kMaxBitrateKey, mMaxBitrateKbps);
            dic.put(kVideoWidthKey, mVideoWidth);
            dic.put(kVideoHeightKey, mVideoHeight);
            dic.put(kVideoFpsKey, mFps);
            dic.put(kNumSpatialLayersKey, mSimulcastLayers);
        } catch (JSONException e) {
            e.printStackTrace();
            dic = new JSONObject();
        }
        return dic.toString();
    }
    
    /**
     * Shared base of every constructor: sets up the mute flags and default stream options, plus
     * the screen type and recorder when a projection is given.
     */
    private Stream(@Nullable int resultCode, @Nullable MediaProjection mediaProjection) {
        if (mediaProjection != null) {
            mStreamType = PelvadorStreamType.PelvadorStreamTypeScreen.getValue();
            mScreenRecorder = new ScreenRecorder(resultCode, mediaProjection);
        }

		muteStream = new JSONObject();
		streamOption = new JSONObject();
        mStreamAttributes = null;
        try {
            // Both mute flags start false, and streamOption starts with audio, video and data
            // enabled.
            muteStream.put(kStreamOptionVideo, false);
			muteStream.put(kStreamOptionAudio, false);
            streamOption.put(kStreamOptionVideo, true);
            streamOption.put(kStreamOptionAudio, true);
            streamOption.put(kStreamOptionData, true);
            // streamOption holds a reference to muteStream, so later mute calls change both.
            streamOption.put(kStreamOptionMuteStream, muteStream);
        } catch (JSONException e) {
			e.printStackTrace();
			LogManager.e("localMuteStream json object error.");
        }
    }
    
    private void gatherTrackStats() {
        // Goes through getRTCLegacyStatsReport, so nothing happens without a client or a stream.
        getRTCLegacyStatsReport(new StatsReportCallback() {
            @Override
            public void onResponse(int totalTracks, int trackIndex, Map<String, String> stats) {
                // The bitrate is computed before this report is stored, so it is measured against
                // the previous sample; the first report for each SSRC gives 0.
                processRTCLegacyStatsReport(stats);

                String kStatsBytes;
                if (isLocal) {
                    kStatsBytes = kRTCStatsBytesSent;
                } else {
                    kStatsBytes = kRTCStatsBytesReceived;
                }

                // Only the byte count and the current time are kept for each SSRC, replacing the
                // earlier entry.
                HashMap<String, String> currentReport = new HashMap<>();
                currentReport.put(kStatsBytes, stats.get(kStatsBytes));
                currentReport.put(kRTCStatsLastDate, "" + System.currentTimeMillis());

                mStatsBySSRC.put(stats.get(kRTCStatsTypeSSRC), currentReport);
            }
        });
    }

    private void processRTCLegacyStatsReport(Map<String, String> report) {
        String strMediaTypeKey = report.get(kRTCStatsMediaTypeKey);
        long statsBitrateKbps = calculateBitrateForStatsReport(report);
        if(mStatsCallback != null){
            mStatsCallback.onResponse(strMediaTypeKey, statsBitrateKbps, report);
        }
    }
    
    /**
     * Returns kbps from the byte delta over the elapsed wall-clock seconds. Example: 50000 more
     * bytes sent over 2000 ms gives 50000 * 8 / 2.0 / 1000 = 200.
     */
    private long calculateBitrateForStatsReport(Map<String, String> report) {
        String bytesKeyStr;

        if (isLocal) {
            bytesKeyStr = kRTCStatsBytesSent;
        } else {
            bytesKeyStr = kRTCStatsBytesReceived;
        }

        String ssrcKeyStr = report.get(kRTCStatsTypeSSRC);
        long currentBytesNumber;

        currentBytesNumber = Long.valueOf(report.get(bytesKeyStr));

        if (mStatsBySSRC.containsKey(ssrcKeyStr)) {

            HashMap<String, String> oldReport = mStatsBySSRC.get(ssrcKeyStr);

            // A stored sample missing either field yields 0.
            if (!oldReport.containsKey(bytesKeyStr)) {
                return 0;
            }
            long oldBytesNumber = Long.valueOf(oldReport.get(bytesKeyStr));

            if (!oldReport.containsKey(kRTCStatsLastDate)) {
                return 0;
            }
            long oldDateNumber = Long.valueOf(oldReport.get(kRTCStatsLastDate));

            long newDateNumber = System.currentTimeMillis();

            // bits per second, divided down to kbps
            return (long) ((currentBytesNumber - oldBytesNumber) * 8L / Math.abs((newDateNumber - oldDateNumber) / 1000.0) / 1000.0);

        } else {
            // Returns 0 when there is no earlier sample for this SSRC.
            return 0;
        }
    }

    /**
     * Reset the height and width of the collected video
     * @param width
     * @param height
     * @param fps
     */
    public void ChangeCarameFormat(int width, int height, int fps){
        // The capture format changes only while the stream is published.
        // Screen and audio-only streams have no camera capturer.
        if(isPublish && mVideoCapturerAndroid != null){
            mVideoCapturerAndroid.changeCaptureFormat(width, height, fps);
        }
    }
    
    private MediaStream createLocalStream() {
        // Video is created before audio, each only if its streamOption flag is true.
        mediaStream = mPeerFactory.createLocalMediaStream(kVHMediaStreamId);
        if(streamOption.optBoolean(kStreamOptionVideo)){
            generateVideoTracks();
        }
        if(streamOption.optBoolean(kStreamOptionAudio)){
            generateAudioTracks();
        }
        return mediaStream;
    }

    private VideoTrack createLocalVideoTrack() {

        VideoTrack videoTrack = null;

        // The helper is created on every call, before the stream type is checked, so an audio-only
        // type gets one too; dispose releases it.
        mSurfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", mRootEglBase.getEglBaseContext());

        if(mStreamType == PelvadorStreamType.PelvadorStreamTypeOnlyAudio.getValue()){
            return null;
        }
        else if(mStreamType == PelvadorStreamType.PelvadorStreamTypeAudioAndVideo.getValue() || mStreamType == PelvadorStreamType.PelvadorStreamTypeOnlyVideo.getValue()){
            // Picks the first front-facing camera, and falls back to the first listed device if
            // there is none.
            Camera1Enumerator enumerator = new Camera1Enumerator(false);
            final String[] deviceNames = enumerator.getDeviceNames();
            String frontDeviceName = deviceNames[0];
            for (String name : deviceNames) {
                if(enumerator.isFrontFacing(name)){
                    frontDeviceName = name;
                    break;
                }
            }

            mVideoCapturerAndroid = new VHCameraCapturer(frontDeviceName, null, false);

            final VideoSource videoSource = mPeerFactory.createVideoSource(false);

            // Start and stop events are forwarded unchanged; only captured frames may be rescaled.
            mVideoCapturerAndroid.initialize(mSurfaceTextureHelper, mApplicationContext, new CapturerObserver() {
                @Override
                public void onCapturerStarted(boolean success) {
                    videoSource.getCapturerObserver().onCapturerStarted(success);
                }

                @Override
                public void onCapturerStopped() {
                    videoSource.getCapturerObserver().onCapturerStopped();
                }

                @Override
                public void onFrameCaptured(VideoFrame frame) {
                    // Scaling applies only after setPublishProportion has chosen 16:9 or 4:3.
                    if(mPublishProportionHeight != 0 && mPublishProportionWidth != 0){
                        int width = 0, height = 0;
                        // For 90 and 270 degrees the rotated dimensions are swapped back, so
                        // width and height are always the buffer's.
                        switch (frame.getRotation()) {
                            case ROTATION_0:
                            case ROTATION_180:
                                width = frame.getRotatedWidth();
                                height = frame.getRotatedHeight();
                                break;
                            case ROTATION_90:
                            case ROTATION_270:
                                width = frame.getRotatedHeight();
                                height = frame.getRotatedWidth();
                                break;
                        }

                        // The ratio of the buffer's own width to its height, compared against the
                        // target. Example: 640x480 gives 1.333 against 1.778 for 16:9.
                        double frameProportionF = (double) width / height;
                        int newWidth = width;
                        int newHeight = height;
                        // Within 0.05 of the target the size is kept, and the frame still goes
                        // through cropAndScale at its own size. Example: 1280x720 gives 1.778,
                        // which matches 16:9.
                        if (Math.abs(frameProportionF - (double) mPublishProportionWidth / mPublishProportionHeight) < 0.05){

                        }
                        else{
                            if (width > height) {
                                newWidth = MEMALIGN(width, 2);
                                // Landscape: the width is kept and the height comes from the
                                // target ratio, both rounded down to even. Example: 642x480 at
                                // 16:9 gives 642 * 9 / 16 = 361, which rounds down to 360.
                                newHeight = MEMALIGN(newWidth * mPublishProportionHeight / mPublishProportionWidth, 2);
                            } else {// 竖屏
                                // Portrait: the height is kept and the width is the height times
                                // the ratio's height over its width. Example: 480x640 at 16:9
                                // gives 640 tall and 640 * 9 / 16 = 360 wide.
                                newHeight = MEMALIGN(height, 2);
                                newWidth = MEMALIGN(newHeight*mPublishProportionHeight/mPublishProportionWidth, 2);
                            }
                        }
                        // The crop region is the whole buffer from 0,0, so nothing is cut; the
                        // full frame is resampled to the new size, keeping its rotation and
                        // timestamp.
                        VideoFrame.Buffer buffer = frame.getBuffer().cropAndScale(0, 0, width, height, newWidth, newHeight);
                        VideoFrame croppedFrame = new VideoFrame(buffer, frame.getRotation(), frame.getTimestampNs());
                        videoSource.getCapturerObserver().onFrameCaptured(croppedFrame);
                        // Releases the reference the new frame was created with, once the source
                        // has received it.
                        croppedFrame.release();
                    }else{
                        // Unscaled frames go through untouched and are not released here.
                        videoSource.getCapturerObserver().onFrameCaptured(frame);
                    }
                }
            });

            // Capture starts at the resolved size and frame rate.
            mVideoCapturerAndroid.startCapture(mVideoWidth, mVideoHeight, mFps);

            videoTrack = mPeerFactory.createVideoTrack(kVHVideoTrackId, videoSource);
        }else if(mStreamType == PelvadorStreamType.PelvadorStreamTypeScreen.getValue()){
            // The video source is created as a screencast, and the recorder feeds it directly with
            // no aspect scaling.
            VideoSource videoSource = mPeerFactory.createVideoSource(true);
            mScreenRecorder.initialize(mSurfaceTextureHelper, mApplicationContext, videoSource.getCapturerObserver());
            mScreenRecorder.startCapture(mVideoWidth, mVideoHeight, mFps);
            videoTrack = mPeerFactory.createVideoTrack(kVHVideoTrackId, videoSource);
        }else {
            return null;
        }
        return videoTrack;

    }

    private AudioTrack createLocalAudioTrack() {
        // Every type except video-only gets an audio track built with audioConstraints.
        if(mStreamType == PelvadorStreamType.PelvadorStreamTypeOnlyVideo.getValue()){
            return null;
        }
        AudioSource audioSource = mPeerFactory.createAudioSource(this.audioConstraints);
        return mPeerFactory.createAudioTrack(kVHAudioTrackId, audioSource);
    }

    private void removeVideoTracks(){
        if (mediaStream == null) {
            return;
        }
        // Iterates over a copy because removeTrack shrinks the list being read.
        for (VideoTrack track : new ArrayList<>(mediaStream.videoTracks)) {
            mediaStream.removeTrack(track);
        }
    }

    private void removeAudioTracks(){
        if (mediaStream == null) {
            return;
        }
        for (AudioTrack track : new ArrayList<>(mediaStream.audioTracks)) {
            mediaStream.removeTrack(track);
        }
    }

    private void generateVideoTracks() {
        // Old tracks are removed first, so these methods leave at most one track of each kind in
        // the stream.
        removeVideoTracks();
        VideoTrack videoTrack = createLocalVideoTrack();

        if(videoTrack != null){
            mediaStream.addTrack(videoTrack);
        }
    }

    private void generateAudioTracks() {
        removeAudioTracks();
        AudioTrack audioTrack = createLocalAudioTrack();

        if(audioTrack != null){
            mediaStream.addTrack(audioTrack);
        }
    }

    /**
     * Sends the mute flags with localStream set from isLocal; with no signaling channel nothing is
     * sent and finish is not called.
     */
    private void sendMuteStreamMsg(JSONObject jsonObject, FinishCallback finish){
        if(jsonObject == null){
            LogManager.e("muteStream==null");
            return;
        }
        JSONObject paramJson = new JSONObject();
        try {
            paramJson.put(kStreamOptionMuteStream, jsonObject);
            paramJson.put("localStream", isLocal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(signalingChannel != null){
            signalingChannel.sendMuteStream(streamId, paramJson, finish);
        }
    }
    
    /**
     * Rounds value down to a multiple of divide by clearing its low bits, which holds when divide
     * is a power of two. Example: MEMALIGN(361, 2) clears bit 0 and gives 360.
     */
    private int MEMALIGN(int value, int divide){
        return ~(divide-1) & value;
    }

    /**
     * These ints are what streamOption stores and what remote info is compared against, so
     * changing them changes how stream types are read.
     */
    public enum PelvadorStreamType {
        PelvadorStreamTypeOnlyAudio(0),
        PelvadorStreamTypeOnlyVideo(1),
        PelvadorStreamTypeAudioAndVideo(2),
        PelvadorStreamTypeScreen(3),
        PelvadorStreamTypeFile(4);

        private int _value;

        PelvadorStreamType(int value) {
            this._value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Each value is the row index into the frame resolution table that frameResolutionType
     * selects.
     */
    public enum PelvadorFrameResolutionValue {
        PelvadorFrameResolution192x144(0),
        PelvadorFrameResolution240x160(1),
        PelvadorFrameResolution320x240(2),
        PelvadorFrameResolution480x360(3),
        PelvadorFrameResolution570x432(4),
        PelvadorFrameResolution640x480(5);
        private int _value;

        PelvadorFrameResolutionValue(int value) {
            this._value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Row i holds the defaults for frameResolutionType i, in the order of
     * PelvadorFrameResolutionValue. For example, type 3 gives 480x360 at 275 kbps current, 350 max
     * and 170 min. Adding or reordering rows shifts what each type means.
     */
    private static final String kDefualtFrameResolutionTable =
            "[" +
                    "{\"currentBitrateKbps\":200,\"maxBitrateKbps\":225,\"minBitrateKbps\":125,\"videoHeight\":144,\"videoWidth\":192}," +
                    "{\"currentBitrateKbps\":200,\"maxBitrateKbps\":250,\"minBitrateKbps\":150,\"videoHeight\":160,\"videoWidth\":240}," +
                    "{\"currentBitrateKbps\":230,\"maxBitrateKbps\":270,\"minBitrateKbps\":160,\"videoHeight\":240,\"videoWidth\":320}," +
                    "{\"currentBitrateKbps\":275,\"maxBitrateKbps\":350,\"minBitrateKbps\":170,\"videoHeight\":360,\"videoWidth\":480}," +
                    "{\"currentBitrateKbps\":400,\"maxBitrateKbps\":500,\"minBitrateKbps\":185,\"videoHeight\":432,\"videoWidth\":570}," +
                    "{\"currentBitrateKbps\":450,\"maxBitrateKbps\":550,\"minBitrateKbps\":200,\"videoHeight\":480,\"videoWidth\":640}" +
                    "]";
}

package com.pelvador.vhallrtc.client;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pelvador.vhallrtc.common.LogManager;
import com.pelvador.vhallrtc.logreport.LogReport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.vhwebrtc.AudioTrack;
import org.vhwebrtc.MediaConstraints;
import org.vhwebrtc.MediaStream;
import org.vhwebrtc.PeerConnectionFactory;
import org.vhwebrtc.VideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An RTC room: its signalling connection, the local streams published into it and the remote
 * streams other members publish. Everything is reported to the {@link RoomDelegate}, on the
 * signalling thread; the delegate moves UI work to the main thread itself. A stream's log report
 * (LogReport.streamStart) runs from its publish or subscribe until it leaves the room.
 *
 * <p>The message names and payloads are documented on {@link SignalingChannel}.
 */
public class Room {

    /**
     * Aspect ratio that published camera frames are cropped to.
     */
    public enum VHPublishProportion {
        /** Frames are sent as captured. */
        PUBLIS_STREAM_ROW,
        PUBLIS_STREAM_16_9,
        PUBLIS_STREAM_4_3
    }

    public enum VHRoomStatus {
        /** Created, not connected yet. */
        VHRoomStatusReady,
        VHRoomStatusConnecting,
        VHRoomStatusConnected,
        /** The connection dropped and is being made again. */
        VHRoomStatusReconnecting,
        VHRoomStatusDisconnected,
        /** The room cannot be used any more (connection or join failed for good). */
        VHRoomStatusError
    }

    public enum VHRoomErrorStatus {
        /** The signalling server could not be reached. */
        VHRoomErrorStatusConnectFailed,
        /** The server refused the join. */
        VHRoomErrorStatusJoinFailed,
        /** The server closed the connection. */
        VHRoomErrorStatusDisconnected,
        VHRoomErrorStatusPublishFailed,
        VHRoomErrorStatusUnpublishFailed,
        VHRoomErrorStatusSubscribeFailed
    }

    public interface RoomDelegate {
        /**
         * Joined. attributes are the room attributes from the join answer (never null).
         */
        void onDidConnect(Room room, JSONObject attributes);

        void onDidError(Room room, VHRoomErrorStatus errorStatus, String reason);

        void onDidPublishStream(Room room, Stream stream);

        void onDidUnPublishStream(Room room, Stream stream);

        void onDidSubscribeStream(Room room, Stream stream);

        void onDidUnSubscribeStream(Room room, Stream stream);

        void onDidChangeStatus(Room room, VHRoomStatus status);

        /**
         * Another member published a stream; it is in {@link #getRemoteStreams()} and can be
         * subscribed.
         */
        void onDidAddStream(Room room, Stream stream);

        void onDidRemoveStream(Room room, Stream stream);

        /**
         * A remote stream changed, for example its mute state. stateData is the server's message.
         */
        void onDidUpdateOfStream(Stream stream, JSONObject stateData);

        /**
         * The connection dropped; reconnection attempt time of max.
         */
        void onReconnect(int time, int max);

        /**
         * The server mixed a published stream into the room's layout.
         */
        void onStreamMixed(JSONObject data);
    }

    /**
     * Output profiles for the mixed (broadcast) picture, by preset index. Indices outside the
     * table are clamped to it.
     */
    private static final int[][] PROFILES = {
            // width, height, fps, bitrate kbps
            {320, 180, 15, 200},
            {320, 240, 15, 250},
            {480, 270, 15, 350},
            {480, 360, 15, 400},
            {640, 360, 15, 500},
            {640, 480, 15, 600},
            {640, 360, 25, 800},
            {960, 540, 25, 1000},
            {1280, 720, 15, 1000},
            {1280, 720, 25, 1500},
            {1920, 1080, 25, 2500},
    };

    private final RoomDelegate mDelegate;
    private final SignalingChannel mSignalingChannel;
    private final PeerConnectionFactory mPeerFactory;
    private final List<Stream> mRemoteStreams = new CopyOnWriteArrayList<>();
    private final List<Stream> mLocalStreams = new CopyOnWriteArrayList<>();
    private final List<Stream> mPublishing = new CopyOnWriteArrayList<>();
    private final List<Stream> mUnpublishAfterPublish = new CopyOnWriteArrayList<>();
    private final List<Stream> mSubscribing = new CopyOnWriteArrayList<>();

    private volatile VHRoomStatus mStatus = VHRoomStatus.VHRoomStatusReady;
    private volatile VHPublishProportion mPublishProportion = VHPublishProportion.PUBLIS_STREAM_ROW;
    private volatile boolean mLeft = false;
    private String mRoomId = "";
    private JSONObject mUser = new JSONObject();
    private volatile String mUserId = "";

    /**
     * @param delegate         receives every room event
     * @param signalingChannel the channel this room connects; local streams created for the room
     *                         carry the same channel
     * @param peerFactory      makes the media of subscribed remote streams
     */
    public Room(RoomDelegate delegate, SignalingChannel signalingChannel, PeerConnectionFactory peerFactory) {
        mDelegate = delegate;
        mSignalingChannel = signalingChannel;
        mPeerFactory = peerFactory;
    }

    /**
     * Connects to the signalling server at url and joins roomId as user. The result comes as
     * onDidConnect, or as onDidError and the status VHRoomStatusError.
     */
    public void connect(String url, String roomId, String accessToken, JSONObject user) {
        mLeft = false;
        mRoomId = roomId == null ? "" : roomId;
        mUser = user == null ? new JSONObject() : user;
        mUserId = mUser.optString("join_uid", mUser.optString("id", ""));
        changeStatus(VHRoomStatus.VHRoomStatusConnecting);
        mSignalingChannel.connect(url, mRoomId, accessToken, mChannelObserver);
    }

    /**
     * Leaves the room: closes the signalling connection. The server drops this member's streams.
     */
    public void disconnect() {
        if (mLeft) {
            return;
        }
        mLeft = true;
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kCallSignalingDisconnectionMethod, null);
        mSignalingChannel.disconnect();
        for (Stream stream : mLocalStreams) {
            stream.isPublish = false;
            LogReport.instance().streamStop(stream.streamId);
        }
        mLocalStreams.clear();
        mPublishing.clear();
        mUnpublishAfterPublish.clear();
        mSubscribing.clear();
        for (Stream stream : mRemoteStreams) {
            closeRemote(stream);
        }
        mRemoteStreams.clear();
        changeStatus(VHRoomStatus.VHRoomStatusDisconnected);
    }

    public VHRoomStatus getStatus() {
        return mStatus;
    }

    /**
     * The id of this member in the room, from the join answer.
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * Applies to the streams published from now on and to those already published.
     */
    public void setPublishProportion(VHPublishProportion proportion) {
        if (proportion == null) {
            return;
        }
        mPublishProportion = proportion;
        for (Stream stream : mLocalStreams) {
            stream.setPublishProportion(proportion);
        }
    }

    /**
     * A snapshot of the streams other members publish.
     */
    public List<Stream> getRemoteStreams() {
        return new ArrayList<>(mRemoteStreams);
    }

    /**
     * Publishes a local stream. Ignored for a remote stream, or one that is published or being
     * published.
     */
    public void publish(final Stream stream) {
        if (stream == null || !stream.isLocal || stream.isPublish || mPublishing.contains(stream)) {
            return;
        }
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kCallPublishMethod, stream.streamId);
        if (mStatus != VHRoomStatus.VHRoomStatusConnected) {
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kCallPublishMethodFail, stream.streamId, "room not connected");
            reportError(VHRoomErrorStatus.VHRoomErrorStatusPublishFailed, "room is not connected");
            return;
        }
        stream.setPublishProportion(mPublishProportion);
        stream.signalingChannel = mSignalingChannel;
        JSONObject options;
        try {
            options = new JSONObject(stream.toString());
        } catch (JSONException e) {
            options = new JSONObject();
        }
        mPublishing.add(stream);
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSendPublishSignaling, stream.streamId, options.toString());
        mSignalingChannel.publish(options, stream.getAttributes(), stream.getUserAttributes(), new SignalingChannel.ResponseCallback() {
            @Override
            public void onResponse(int code, @Nullable String error, @Nullable JSONObject data) {
                mPublishing.remove(stream);
                boolean unpublishNow = mUnpublishAfterPublish.remove(stream);
                if (mLeft) {
                    return;
                }
                String streamId = data == null ? "" : data.optString("stream_id", "");
                if (code != SignalingChannel.CODE_SUCCESS || TextUtils.isEmpty(streamId)) {
                    String reason = error != null ? error : "no stream id in the publish answer";
                    LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSendPublishSignalingFail, stream.streamId, reason, code);
                    reportError(VHRoomErrorStatus.VHRoomErrorStatusPublishFailed, reason);
                    return;
                }
                stream.streamId = streamId;
                stream.isPublish = true;
                if (!mLocalStreams.contains(stream)) {
                    mLocalStreams.add(stream);
                }
                LogReport.instance().setLocalstreamid(streamId);
                LogReport.instance().streamStart(null, stream);
                LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSendPublishSignalingSuccess, streamId);
                LogManager.i("Room: published " + streamId);
                mDelegate.onDidPublishStream(Room.this, stream);
                if (unpublishNow) {
                    unpublish(stream);
                }
            }
        });
    }

    /**
     * Stops publishing a local stream. A publish still in flight is undone once it is answered.
     * The stream is counted as unpublished even when the server's answer is an error.
     */
    public void unpublish(final Stream stream) {
        if (stream == null || !stream.isLocal) {
            return;
        }
        if (mPublishing.contains(stream)) {
            if (!mUnpublishAfterPublish.contains(stream)) {
                mUnpublishAfterPublish.add(stream);
            }
            return;
        }
        if (!stream.isPublish) {
            return;
        }
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kCallUnpublishMethod, stream.streamId);
        stream.isPublish = false;
        mLocalStreams.remove(stream);
        LogReport.instance().streamStop(stream.streamId);
        mSignalingChannel.unpublish(stream.streamId, new FinishCallback() {
            @Override
            public void onFinish(int code, @Nullable String error) {
                if (code == SignalingChannel.CODE_SUCCESS) {
                    LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSendUnpublishSignalingSuccess, stream.streamId);
                } else {
                    LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSendUnpublishSignalingFail, stream.streamId, error, code);
                }
                if (mLeft) {
                    return;
                }
                if (code != SignalingChannel.CODE_SUCCESS && code != SignalingChannel.CODE_NOT_CONNECTED) {
                    reportError(VHRoomErrorStatus.VHRoomErrorStatusUnpublishFailed, error);
                }
                mDelegate.onDidUnPublishStream(Room.this, stream);
            }
        });
    }

    /**
     * Subscribes a remote stream of this room. When the server agrees the stream gets its media
     * (tracks matching its stream type and mute state) and onDidSubscribeStream follows.
     */
    public void subscribe(final Stream stream) {
        if (stream == null || stream.isLocal || stream.isSubscribe || mSubscribing.contains(stream)
                || !mRemoteStreams.contains(stream)) {
            return;
        }
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kCallSubscribeMethod, stream.streamId);
        mSubscribing.add(stream);
        int dual = stream.streamOption == null ? 0 : stream.streamOption.optInt(Stream.kDualKey, 0);
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSendSubscribeSignaling, stream.streamId);
        mSignalingChannel.subscribe(stream.streamId, dual, new SignalingChannel.ResponseCallback() {
            @Override
            public void onResponse(int code, @Nullable String error, @Nullable JSONObject data) {
                mSubscribing.remove(stream);
                if (mLeft || !mRemoteStreams.contains(stream)) {
                    return;
                }
                if (code != SignalingChannel.CODE_SUCCESS) {
                    LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSendSubscribeSignalingFail, stream.streamId, error, code);
                    reportError(VHRoomErrorStatus.VHRoomErrorStatusSubscribeFailed, error);
                    return;
                }
                attachRemoteMedia(stream);
                stream.isSubscribe = true;
                LogReport.instance().streamStart(null, stream);
                LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSendSubscribeSignalingSuccess, stream.streamId);
                mDelegate.onDidSubscribeStream(Room.this, stream);
            }
        });
    }

    /**
     * The output profile for a preset index: {"index", "width", "height", "fps", "bitrate"} with
     * the bitrate in kbps. Index 9 is 1280x720 at 25 fps and 1500 kbps.
     */
    public static JSONObject getProfile(int index) {
        int clamped = Math.max(0, Math.min(PROFILES.length - 1, index));
        int[] row = PROFILES[clamped];
        JSONObject profile = new JSONObject();
        try {
            profile.put("index", clamped);
            profile.put("width", row[0]);
            profile.put("height", row[1]);
            profile.put("fps", row[2]);
            profile.put("bitrate", row[3]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return profile;
    }

    private final SignalingChannel.SignalingChannelObserver mChannelObserver = new SignalingChannel.SignalingChannelObserver() {
        @Override
        public void onConnected(boolean reconnected) {
            if (mLeft) {
                return;
            }
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSignalingConnectSuccess, null);
            join();
        }

        @Override
        public void onReconnecting(int attempt, int maxAttempts) {
            if (mLeft) {
                return;
            }
            changeStatus(VHRoomStatus.VHRoomStatusReconnecting);
            mDelegate.onReconnect(attempt, maxAttempts);
        }

        @Override
        public void onDisconnected(String reason, boolean willReconnect) {
            if (mLeft) {
                return;
            }
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSignalingServerDisconnected, null, reason);
            // The server forgets this member's streams with the connection, so everything is
            // dropped; a reconnection joins afresh and onDidConnect is called again.
            dropAllStreams();
            if (willReconnect) {
                changeStatus(VHRoomStatus.VHRoomStatusReconnecting);
            } else {
                changeStatus(VHRoomStatus.VHRoomStatusDisconnected);
                reportError(VHRoomErrorStatus.VHRoomErrorStatusDisconnected, reason);
            }
        }

        @Override
        public void onConnectFailed(String reason) {
            if (mLeft) {
                return;
            }
            LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kSignalingConnectFailure, null, reason);
            dropAllStreams();
            reportError(VHRoomErrorStatus.VHRoomErrorStatusConnectFailed, reason);
            changeStatus(VHRoomStatus.VHRoomStatusError);
        }

        @Override
        public void onStreamAdded(JSONObject streamInfo) {
            if (mLeft || mStatus != VHRoomStatus.VHRoomStatusConnected) {
                return;
            }
            Stream stream = addRemoteStream(streamInfo);
            if (stream != null) {
                LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kNewStreamEnterRoom, stream.streamId);
                mDelegate.onDidAddStream(Room.this, stream);
            }
        }

        @Override
        public void onStreamRemoved(JSONObject data) {
            if (mLeft) {
                return;
            }
            Stream stream = findRemoteStream(data.optString("stream_id", data.optString("id", "")));
            if (stream != null) {
                removeRemoteStream(stream);
            }
        }

        @Override
        public void onStreamUpdated(JSONObject data) {
            if (mLeft) {
                return;
            }
            Stream stream = findRemoteStream(data.optString("stream_id", data.optString("id", "")));
            if (stream == null) {
                return;
            }
            JSONObject mute = data.optJSONObject(Stream.kStreamOptionMuteStream);
            if (mute != null) {
                stream.remoteMuteStream = mute;
                applyRemoteMute(stream);
            }
            if (data.has("attributes")) {
                stream.setAttributes(data.optString("attributes"));
            }
            mDelegate.onDidUpdateOfStream(stream, data);
        }

        @Override
        public void onStreamMixed(JSONObject data) {
            if (mLeft) {
                return;
            }
            mDelegate.onStreamMixed(data);
        }
    };

    private void join() {
        mSignalingChannel.join(mUser, new SignalingChannel.ResponseCallback() {
            @Override
            public void onResponse(int code, @Nullable String error, @Nullable JSONObject data) {
                if (mLeft) {
                    return;
                }
                if (code != SignalingChannel.CODE_SUCCESS) {
                    LogManager.e("Room: join refused: " + code + " " + error);
                    reportError(VHRoomErrorStatus.VHRoomErrorStatusJoinFailed, error);
                    changeStatus(VHRoomStatus.VHRoomStatusError);
                    return;
                }
                JSONObject answer = data == null ? new JSONObject() : data;
                String userId = answer.optString("user_id", "");
                if (!TextUtils.isEmpty(userId)) {
                    mUserId = userId;
                }
                dropAllStreams();
                JSONArray streams = answer.optJSONArray("streams");
                if (streams != null) {
                    for (int i = 0; i < streams.length(); i++) {
                        addRemoteStream(streams.optJSONObject(i));
                    }
                }
                changeStatus(VHRoomStatus.VHRoomStatusConnected);
                JSONObject attributes = answer.optJSONObject("attributes");
                mDelegate.onDidConnect(Room.this, attributes == null ? new JSONObject() : attributes);
            }
        });
    }

    /**
     * Builds a remote stream from a StreamInfo and keeps it, unless it is this member's own, is
     * already known, or has no id.
     */
    @Nullable
    private Stream addRemoteStream(@Nullable JSONObject streamInfo) {
        if (streamInfo == null) {
            return null;
        }
        String streamId = streamInfo.optString("id", streamInfo.optString("stream_id", ""));
        if (TextUtils.isEmpty(streamId) || findRemoteStream(streamId) != null) {
            return null;
        }
        for (Stream local : mLocalStreams) {
            if (streamId.equals(local.streamId)) {
                return null;
            }
        }
        JSONObject info;
        try {
            info = new JSONObject(streamInfo.toString());
            // The remote constructor reads "user" unconditionally.
            if (info.optJSONObject("user") == null) {
                info.put("user", new JSONObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String owner = info.optJSONObject("user").optString("id", "");
        if (!TextUtils.isEmpty(mUserId) && mUserId.equals(owner)) {
            return null;
        }
        Stream stream = new Stream(streamId, info, mSignalingChannel);
        mRemoteStreams.add(stream);
        return stream;
    }

    @Nullable
    private Stream findRemoteStream(String streamId) {
        if (TextUtils.isEmpty(streamId)) {
            return null;
        }
        for (Stream stream : mRemoteStreams) {
            if (streamId.equals(stream.streamId)) {
                return stream;
            }
        }
        return null;
    }

    private void removeRemoteStream(Stream stream) {
        mRemoteStreams.remove(stream);
        mSubscribing.remove(stream);
        boolean wasSubscribed = stream.isSubscribe;
        closeRemote(stream);
        LogReport.instance().reportLogWithKeyAndStreamId(LogReport.PelvadorLogReportKey.kRemoteStreamLeaveRoom, stream.streamId);
        if (wasSubscribed) {
            mDelegate.onDidUnSubscribeStream(this, stream);
        }
        mDelegate.onDidRemoveStream(this, stream);
    }

    /**
     * Forgets every stream: local ones count as unpublished and remote ones are removed, each with
     * its delegate calls.
     */
    private void dropAllStreams() {
        mPublishing.clear();
        mUnpublishAfterPublish.clear();
        mSubscribing.clear();
        for (Stream local : mLocalStreams) {
            local.isPublish = false;
            mLocalStreams.remove(local);
            LogReport.instance().streamStop(local.streamId);
            mDelegate.onDidUnPublishStream(this, local);
        }
        for (Stream remote : mRemoteStreams) {
            removeRemoteStream(remote);
        }
    }

    /**
     * Ends a remote stream's media: its tracks stop, and render views stay attached until the app
     * removes them.
     */
    private void closeRemote(Stream stream) {
        LogReport.instance().streamStop(stream.streamId);
        stream.isSubscribe = false;
        if (stream.mediaStream != null) {
            for (AudioTrack track : stream.mediaStream.audioTracks) {
                track.setEnabled(false);
            }
            for (VideoTrack track : stream.mediaStream.videoTracks) {
                track.setEnabled(false);
            }
        }
        if (stream.client != null) {
            stream.client.close();
        }
    }

    /**
     * Gives a subscribed remote stream its media: a media stream with the tracks its stream type
     * carries, enabled unless muted, and a receiving client.
     */
    private void attachRemoteMedia(Stream stream) {
        MediaStream media = mPeerFactory.createLocalMediaStream(stream.streamId);
        int type = stream.getStreamType();
        boolean hasVideo = type != Stream.PelvadorStreamType.PelvadorStreamTypeOnlyAudio.getValue();
        boolean hasAudio = type != Stream.PelvadorStreamType.PelvadorStreamTypeOnlyVideo.getValue();
        if (hasVideo) {
            media.addTrack(mPeerFactory.createVideoTrack(stream.streamId + "v0", mPeerFactory.createVideoSource(
                    type == Stream.PelvadorStreamType.PelvadorStreamTypeScreen.getValue())));
        }
        if (hasAudio) {
            media.addTrack(mPeerFactory.createAudioTrack(stream.streamId + "a0", mPeerFactory.createAudioSource(new MediaConstraints())));
        }
        stream.mediaStream = media;
        stream.client = new Client(false);
        applyRemoteMute(stream);
    }

    private void applyRemoteMute(Stream stream) {
        if (stream.mediaStream == null) {
            return;
        }
        JSONObject mute = stream.remoteMuteStream;
        boolean audioMuted = mute != null && mute.optBoolean(Stream.kStreamOptionAudio, false);
        boolean videoMuted = mute != null && mute.optBoolean(Stream.kStreamOptionVideo, false);
        for (AudioTrack track : stream.mediaStream.audioTracks) {
            track.setEnabled(!audioMuted);
        }
        for (VideoTrack track : stream.mediaStream.videoTracks) {
            track.setEnabled(!videoMuted);
        }
    }

    private void changeStatus(VHRoomStatus status) {
        if (mStatus == status) {
            return;
        }
        mStatus = status;
        LogManager.i("Room: status " + status);
        mDelegate.onDidChangeStatus(this, status);
    }

    private void reportError(VHRoomErrorStatus status, @Nullable String reason) {
        LogManager.e("Room: " + status + " " + reason);
        mDelegate.onDidError(this, status, reason == null ? "" : reason);
    }
}

/*
 * Shared codes and keys for the player: message ids, error codes, a playback state enum, video
 * drawing modes, player event ids, and the resolution and stream-type strings that LocalDispatch
 * passes to its dispatch switch.
 */
package com.pelvador.player;

/**
 * 播放器所有常量定义文件
 */
public class Constants {

    public static final class Message {
        public static final int MSG_INIT_FAILED = 0x01;
        public static final int MSG_INIT_SUCCESS = 0x02;
        public static final int MSG_START_PLAY = 0x03;
        public static final int MSG_RESOLUTION_CHANGED = 0x04;
        public static final int MSG_RESOLUTION_LIST = 0x05;
        public static final int MSG_RELEASE_PLAYER = 0x06;
    }

    public static final class ErrorCode {
        public static final int ERROR_CONNECT = -1;
        public static final int ERROR_INIT = -1;
        public static final int ERROR_REC = -2;
        public static final int ERROR_INIT_FIRST = -2;
        public static final int ERROR_NET = -3;
        public static final int ERROR_PUSH = 0x1;
        public static final int ERROR_SEND = 0x2;
        public static final int ERROR_PARAM = 0x3;
        public static final int ERROR_AUDIO_CAPTURE = 0x3;
        public static final int ERROR_VIDEO_CAPTURE = 0x2;
    }

    public enum State {
        NONE, IDLE, START, PAUSE, STOP, BUFFER, END
    }

    public static final class VideoMode {
        public static final int DRAW_MODE_NONE = 0x00;//默认
        public static final int DRAW_MODE_ASPECTFIT = 0x01;//等比缩放
        public static final int DRAW_MODE_ASPECTFILL = 0x02;//等比填充
    }

    /**
     * LocalDispatch sends EVENT_DPI_CHANGED to its listener with the new resolution and its play
     * URL, and EVENT_DPI_LIST with the supported-resolutions string and an empty URL.
     */
    public static final class Event {
        /**
         * 地址已解析
         */
        public static final int EVENT_URL = -4096;
        /**
         * 没有输入数据
         */
        public static final int EVENT_NO_STREAM = -275;
        public static final int EVENT_STATUS_STARTING = -257;
        /**
         * 网络慢
         */
        public static final int EVENT_NETWORK_UNOBS = 0x06;
        /**
         * 网络恢复
         */
        public static final int EVENT_NETWORK_OBS = 0x05;
        /**
         * 实时下载速度（越高代表网速越好）
         */
        public static final int EVENT_DOWNLOAD_SPEED = -262;
        public static final int EVENT_UPLOAD_SPEED = 0x04;
        /**
         * 消息
         */
        public static final int EVENT_STREAM_MSG = -274;
        /**
         * 开始
         */
        public static final int EVENT_STREAM_START = -272;
        /**
         * 停止
         */
        public static final int EVENT_STREAM_STOP = -273;
        /**
         * 初始化成功
         */
        public static final int EVENT_INIT_SUCCESS = -273;
        /**
         * cue point 播放打点
         */
        public static final int EVENT_CUE_POINT = -259;
        /**
         * 切换清晰度
         */
        public static final int EVENT_DPI_CHANGED = -260;
        /**
         * 提供了分辨率
         */
        public static final int EVENT_DPI_LIST = -261;
        /**
         * 实时字幕更新
         */
        public static final int EVENT_SUBTITLE_INFO = -263;
        /**
         * 实时字幕开关
         */
        public static final int EVENT_REALTIME_SUBTITLE = -264;
        public static final int EVENT_STOP_BUFFER = -264;
        public static final int EVENT_VIDEO_SIZE_CHANGED = -265;
    }

    /**
     * The DPI values are the resolution names LocalDispatch hands to the dispatch switch; DPI_CROP
     * also makes it initialize the switch in its no-switch original-resolution model before
     * starting.
     */
    public static final class Rate {
        public static final String DPI_SAME     = "same";      // 原画
        public static final String DPI_CROP     = "916crop";   // 裁剪
        public static final String DPI_SD       = "360p";      // 标清
        public static final String DPI_HD       = "480p";      // 高清
        public static final String DPI_XHD      = "720p";      // 超清
        public static final String DPI_AUDIO    = "a";         // 纯音频

        /**
         * With live subtitles on, LocalDispatch splits a stream-type key at the underscore and
         * inserts "subtitle", so "rtmp_url" becomes "rtmp_subtitle_url" and MP4_URL becomes
         * "mp4_subtitle_domainname".
         */
        public static final String RTMP_URL = "rtmp_url";
        public static final String FLV_URL = "httpflv_url";    //  flv 直播
        public static final String HLS_LIVE_URL = "hls_url";       //  hls 直播

        public static final String HLS_URL = "hls_domainname";    // 回放  hls
        public static final String MP4_URL = "mp4_domainname";    //回放  mp4
        /**
         * Has no underscore, so the subtitle form keeps the whole word and appends, giving
         * "timeshift_subtitle".
         */
        public static final String TIME_SHIFT_URL = "timeshift";  //时移
    }
}

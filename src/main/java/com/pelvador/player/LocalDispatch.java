/*
 * Acts as the delegate of a DispatchSwitch: onStart stores a dispatch URL and fallback URLs and
 * asks the switch to start with the current resolution and stream type; the switch calls back
 * through the delegate methods, and results reach a DispatchListener as events. When the switch
 * passes a URL to OnDispatchWithUrl, it is fetched with AsyncHttpsURLConnection, and the body, or
 * on error the stored fallback URLs, goes back through SetDispatchData. release stops, deletes and
 * nulls the switch, after which onStart, stop and setPlayEvent do nothing.
 */
package com.pelvador.player;

import android.text.TextUtils;

import com.pelvador.dispatchswitch.DispatchSwitch;

/** 连接本地调度SDK的类
 *
 */
public class LocalDispatch implements DispatchSwitch.DispatchSwitchDelegate {
    private static final String TAG = "LocalDispatch";
    private DispatchListener dispatchListener;
    private DispatchSwitch mDispatchSwitch = null;
    /**
     * Subtitle streams are requested only when this is true and live_subtitle is 1.
     */
    public boolean support_live_subtitle = false;
    public int live_subtitle = 1;
    //调度地址
    public String mDispatchURL = "";
    //地址
    public String mDefaultURLS = "";
    public String mCurrentDPI = Constants.Rate.DPI_SAME;
    public String mCurrentStreamType = Constants.Rate.RTMP_URL;
    private int mBufferSeconds = 10;

    public LocalDispatch() {
        this.mDispatchSwitch = new DispatchSwitch();
        this.mDispatchSwitch.SetDelegate(this);
    }

    public void setDispatchListener(DispatchListener dispatchListener) {
        this.dispatchListener = dispatchListener;
    }

    /**链接调度
     * @param dispatch 调度地址
     * @param defalt   默认地址（调度不成功时使用）
     */
    public void onStart(String dispatch, String defalt) {
        // TextUtils.equals also treats two nulls as equal. A new dispatch URL resets the switch
        // and stores both URLs; repeating the same one keeps the earlier default URLs even if
        // defalt differs.
        if (!TextUtils.equals(mDispatchURL, dispatch)) {
            reSet();//重置调度信息
            this.mDispatchURL = dispatch;
            this.mDefaultURLS = defalt;
        }
        onStart();
    }

    public void onStart(String dpi) {
        mCurrentDPI = dpi;
        onStart();
    }

    public void onStart() {
        if (mDispatchSwitch != null) {
            synchronized (mDispatchSwitch) {
                // A release that held the lock first has deleted the switch.
                if (mDispatchSwitch == null) {
                    return;
                }
                if (mCurrentDPI.equals(Constants.Rate.DPI_CROP)) {
                    mDispatchSwitch.Init(DispatchSwitch.PelvaDorDispatchSwitchModel.kPelvaDorNoSwitchOriginalResolutionModel.getValue());
                }
                String streamType = mCurrentStreamType;
                // Example: "httpflv_url" splits into two pieces and becomes
                // "httpflv_subtitle_url"; a key without an underscore gets "_subtitle" appended,
                // and with three or more pieces only the first is kept.
                if (support_live_subtitle && live_subtitle == 1) {
                    String[] streamTypes = streamType.split("_");
                    if (streamTypes != null) {
                        if (streamTypes.length == 2) {
                            streamType = streamTypes[0] + "_subtitle_" + streamTypes[1];
                        } else {
                            streamType = streamTypes[0] + "_subtitle";
                        }
                    }
                }
                mDispatchSwitch.Start(mCurrentDPI, streamType);
            }
        }
    }

    public void stop() {
        if (mDispatchSwitch != null) {
            mDispatchSwitch.Stop();
        }
    }

    /**
     * Clearing mDispatchURL makes resumeAble false, and the next onStart with any non-empty
     * dispatch URL counts as a change.
     */
    public void reSet() {
        mDispatchURL = "";
        mDefaultURLS = "";
        if (mDispatchSwitch != null) {
            mDispatchSwitch.Reset();
        }
    }

    public void release() {
        if (mDispatchSwitch != null) {
            synchronized (mDispatchSwitch) {
                // Re-checked under the lock so two releases cannot both delete the switch; onStart
                // locks the same object and re-checks too.
                if (mDispatchSwitch != null) {
                    mDispatchSwitch.Stop();
                    reSet();
                    mDispatchSwitch.DeleteDispatchSwitch();
                    mDispatchSwitch = null;
                }
            }
        }
    }

    public void setPlayEvent(int playerEvent, String args) {
        if (mDispatchSwitch != null) {
            mDispatchSwitch.SetPlayEvent(playerEvent, args);
        }
    }

    //delegate
    @Override
    public void OnStartWithUrl(String url, String dpi) {
        mCurrentDPI = dpi;
        sendEvent(Constants.Event.EVENT_DPI_CHANGED, dpi, url);
    }

    /** 获取文件的原始地址
     */
    public String getOriginalUrl() {
        // Needs a switch that release has not deleted; unlike onStart this makes no null check.
        return mDispatchSwitch.GetOriginalUrl();
    }

    @Override
    public void OnDispatchWithUrl(String url) {

        // The fallback is mDefaultURLS as it stands when the switch asks, not when onStart was
        // called.
        getDispatchURL(url, mDefaultURLS);
    }

    @Override
    public void OnStopPlay() {
        if (null != dispatchListener) {
            dispatchListener.onStop();
        }
    }

    @Override
    public void OnSupportResolutions(String resolution) {
        sendEvent(Constants.Event.EVENT_DPI_LIST, resolution, "");
    }

    @Override
    public void OnPlayEvent(int event, String args) {
        if (null != dispatchListener) {
            dispatchListener.onEvent(event, args, "");
        }
    }

    @Override
    public String GetDispatchUrl() {
        return mDispatchURL;
    }

    @Override
    public String GetDefaultPlayUrls() {
        // Default URLs are not given to the switch here; they serve only as fallback dispatch data
        // in getDispatchURL.
        return "";
    }

    @Override
    public int GetBufferTimeSec() {
        // Ten seconds; nothing here changes mBufferSeconds.
        return mBufferSeconds;
    }

    private void sendEvent(int event, String message, String url) {
        if (null != dispatchListener) {
            dispatchListener.onEvent(event, message, url);
        }
    }

    public void pushMsgInfo() {
        mDispatchSwitch.PushMsgInfo();
    }

    private void getDispatchURL(String dispatchURL, final String defaultURLS) {
        new AsyncHttpsURLConnection(dispatchURL, new AsyncHttpsURLConnection.VhHttpsURLCallBack() {
            @Override
            public void onError(int code, String message) {
                if (mDispatchSwitch != null) {// null once release has run
                    mDispatchSwitch.SetDispatchData(defaultURLS);
                }
            }

            @Override
            public void onSuccess(String data) {
                if (mDispatchSwitch != null) {// null once release has run
                    mDispatchSwitch.SetDispatchData(data);
                }
            }
        }).get();
    }

    public boolean resumeAble(){
       // True while a dispatch URL is stored; reSet and release clear it to empty.
       return !TextUtils.isEmpty(mDispatchURL);
    }
}

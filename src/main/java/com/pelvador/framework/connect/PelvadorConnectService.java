/*
 * Bound Android service that keeps a message-server socket and a chat-server connection open for
 * the live-room channels its clients join, and routes what those servers send back to the matching
 * clients. The first join that carries an access token starts an init request. The first channel
 * whose id starts with "ch_" or "inav_" starts a 5-second timer task that retries the
 * joinChannelId request until it succeeds. That request's response supplies the socket URL,
 * connection token and chat URL, after which the same timer reconnects whichever server reads
 * STATE_DISCONNECT. The timer thread, HTTP callback threads and binder callers share the channel
 * sets, URLs and flags.
 */
package com.pelvador.framework.connect;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.pelvador.framework.VHAPI;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.logmanager.L;
import com.pelvador.logmanager.LogInfo;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.message.ChatServer;
import com.pelvador.message.ConnectServer;
import com.pelvador.message.MessageServer;

import java.io.IOException;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * chat通道断线重连的处理
 */

public class PelvadorConnectService extends Service {

    /**
     * Passed as connectType to onConnectStateChanged so a listener can tell which of the two
     * servers changed state.
     */
    public final static int SERVER_MSG = 1;
    public final static int SERVER_CHAT = 2;

    private final static String TAG = "PelvadorConnectService";

    // 重连检查的间隔毫秒数
    private final static int PROTECT_MIL_SECONDS = 5000;

    /**
     * Returned from onBind; clients call getService on it to reach this instance directly.
     */
    public ConnectBinder mBinder;

    /**
     * Copy-on-write so the main-thread dispatch loops can iterate while join, leave or the timer
     * change the sets; duplicates are ignored by add.
     */
    private CopyOnWriteArraySet<IVHService> services = new CopyOnWriteArraySet<>();
    /**
     * Channel ids currently joined, in insertion order; used for join/leave payloads and as the
     * path of the chat URL.
     */
    private CopyOnWriteArraySet<String> channels = new CopyOnWriteArraySet<>();

    private MessageServer mMsgServer;
    private ChatServer mChatServer;

    // 用来防止断线重连
    private ProtectTask mProTask;
    /**
     * Daemon timer that runs ProtectTask; replaced on every startProtect.
     */
    private Timer mTimer;
    /**
     * Bound to the main looper, so every onMessage and onConnectStateChanged on a client runs on
     * the main thread.
     */
    private Handler mDelivery;

    private String mUserId = "";
    /**
     * Empty until a successful joinChannelId or updateUserId response fills the URLs and the token
     * in dealResult; connect2MsgServer does nothing while the token or the URL is empty.
     */
    private String mMsgServerURL = "";
    private String mChatServerURL = "";
    private String mMsgToken = "";

    /**
     * Set by a successful init response, and also set early by setUserId/setUserInfo just before
     * they call attemptInit; failures set it back to false.
     */
    private boolean isInited = false;
    /**
     * While false, each ProtectTask tick retries joinChannelId; once a join response succeeds it
     * turns true and the ticks switch to reconnect checks.
     */
    private boolean isFirstJoinChannel = false;

    //用户附加信息和隐藏参数
    private String userInfoStr ="";
    private boolean hide = false;

    //第一次加入的id和token
    private String firstJoinChannelID = "";
    /**
     * Set from the first join with a token and overwritten by the first "ch_"/"inav_" channel;
     * cleared when the last client leaves, which also ends the retry loops in the HTTP callbacks.
     */
    private String firstJoinAccessToken = "";

    //是否请求过init接口
    private boolean requestInit = false;

    /**
     * Tells dealResult which request produced the response, since only join and update responses
     * carry connection details.
     */
    private static final int EVENT_TYPE_INIT = 0;

    private static final int EVENT_TYPE_JOIN_CHANNEL_ID = 1;

    private static final int EVENT_TYPE_UPDATE_USER_ID = 2;

    //子线程请求第一次加入直播间接口
    private ExecutorService joinChannelService;

    //子线程请求init接口
    private ExecutorService initService;

    //子线程请求UpdateUserID接口
    private ExecutorService updateUserIdService;

    /**
     * Notified from dealResult after every request type, not only after init.
     */
    private PelvadorSDK.InitCallback initCallback;

    ConnectServer.EventCallback msgCallback = new ConnectServer.EventCallback() {
        @Override
        public void onStateChanged(ConnectServer.State state) {
            // Forwards the state first, then on STATE_CONNECTED re-sends a join for every channel
            // so a fresh socket regains its memberships.
            Log.e(TAG, "onStateChanged: " + state.toString() + "   mMsgServerURL=     " + mMsgServer.getUrl());
            sendConnectEvent(state, SERVER_MSG);
            switch (state){
                case STATE_CONNECTED:
                    joinAllChannel();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onMsg(String message) {
            disPatchMsg(message);
        }
    };

    /**
     * Only forwards state changes; the chat connection has no join step because its URL already
     * lists the channels.
     */
    ConnectServer.EventCallback chatCallback = new ConnectServer.EventCallback() {
        @Override
        public void onStateChanged(ConnectServer.State state) {
            sendConnectEvent(state, SERVER_CHAT);
        }

        @Override
        public void onMsg(String message) {
            disPatchMsg(message);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Servers, binder and executors are created once here; the executors are later replaced by
        // the attempt methods after shutdownNow.
        mBinder = new ConnectBinder();
        mDelivery = new Handler(getMainLooper());

        mMsgServer = new MessageServer();
        mMsgServer.setEventCallback(msgCallback);

        mChatServer = new ChatServer();
        mChatServer.setEventCallback(chatCallback);

        joinChannelService = Executors.newSingleThreadExecutor();
        initService = Executors.newSingleThreadExecutor();
        updateUserIdService = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every bind resets the user identity from the Intent and drops both connections before
     * handing out the binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        init(intent);

        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        init(intent);
    }

    /**
     * 初始化
     *
     * @param intent 携带用户id、附加信息和隐藏参数
     */
    private void init(Intent intent){
        // An absent extra leaves mUserId or userInfoStr empty.
        mUserId = intent.hasExtra("third_party_user_id") ? intent.getStringExtra("third_party_user_id") : "";
        userInfoStr = intent.hasExtra("userInfo") ? intent.getStringExtra("userInfo") : "";
        // A missing "hide" extra defaults to false.
        hide = intent.getBooleanExtra("hide",false);
        // Both flags are cleared so the next channel join must pass init and joinChannelId again.
        isInited = false;
        isFirstJoinChannel = false;
        // Connections opened under the previous identity are dropped.
        disConnect();
    }

    private void startProtect() {
        // Cancels any running timer first, so at most one ProtectTask schedule is active.
        stopProtect();

        mProTask = new ProtectTask();
        mTimer = new Timer(true);
        // Delay 0 makes the first tick run at once, then every 5000 ms.
        mTimer.schedule(mProTask, 0, PROTECT_MIL_SECONDS);
    }

    /**
     * Synchronized because it is reached from binder calls, the timer thread and HTTP callback
     * threads; purge removes the cancelled tasks from the old timer.
     */
    private synchronized void stopProtect() {
        if (mProTask != null) {
            mProTask.cancel();
            mProTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    private void disConnect() {
        if (mMsgServer != null){
            // The message socket is closed with disconnectForce, the chat connection with the
            // plain disconnect.
            mMsgServer.disconnectForce();
        }

        if (mChatServer != null){
            mChatServer.disconnect();
        }
    }

    private void reConnect(){
        // 消息的重连，主要是断线后再次joinchannel
        if (mMsgServer.getState() == ConnectServer.State.STATE_DISCONNECT){
            joinAllChannel();
        }else{
            connect2MsgServer();
        }

        // chat的重连
        connect2ChatServer();
    }

    @Deprecated
    private void reConnectForUpdaeUserInfo(){
        // 消息的重连，主要是断线后再次joinchannel
        if (mMsgServer.getState() == ConnectServer.State.STATE_DISCONNECT){
            connect2MsgServer();
        }else{
            leaveAllChannelForInfoChange();
            joinAllChannel();
        }
    }

    /**
     * Clearing the flag makes the immediate first tick of the new timer send the joinChannelId
     * request.
     */
    private void reConnectTestWhenFirstJoin(){
        isFirstJoinChannel = false;
        startProtect();
    }

    /**
     * 连接消息服务器
     */
    private void connect2MsgServer(){
        // The old socket is always dropped, even when the token check below then returns without
        // reconnecting.
        if (mMsgServer != null){
            mMsgServer.disconnectForce();
        }

        // 缺少token或地址时不连接
        if (TextUtils.isEmpty(mMsgToken) || TextUtils.isEmpty(mMsgServerURL))
            return;

        // The token is set before connect, so the new socket uses the token from the latest join
        // or update response.
        mMsgServer.setToken(mMsgToken);
        mMsgServer.connect(mMsgServerURL);
    }

    /**
     * 连接聊天服务器
     */
    private void connect2ChatServer(){
        // The URL is rebuilt on each call, so it lists the channels joined at that moment, and it
        // can be null when no chat URL or channel is known yet.
        mChatServer.connect(getChatURL());
    }

    //重新设置用户id
    public void setUserId(String userId){
        // Same id returns early without touching the connections.
        if (this.mUserId.equals(userId)){
            return;
        }
        // With a live session, the channels are left under the old id first, so the leave payloads
        // still carry it; the updateUserId response then triggers reConnect through dealResult.
        if (judgeMsg()){
            leaveAllChannelForInfoChange();
            this.mUserId = userId;
            try {
                // userInfoStr must hold a JSON object; an empty string, the value init stores when
                // the extra is missing, throws here, and userInfoStr keeps its old value.
                JSONObject object = new JSONObject(userInfoStr);
                object.put("third_party_user_id",mUserId);
                userInfoStr = object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            attemptUpdateUserId(firstJoinChannelID,firstJoinAccessToken);
        }else{
              this.mUserId = userId;
            try {
                JSONObject object = new JSONObject(userInfoStr);
                object.put("third_party_user_id",mUserId);
                userInfoStr = object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Init is re-run with the first-join token when one is known; isInited is set true before
        // the response arrives, and a failed response sets it back to false.
        isInited = false;
        if (!TextUtils.isEmpty(firstJoinAccessToken)) {
            isInited = true;
            attemptInit(firstJoinAccessToken);
        }
    }

    //是否隐藏注册
    public void setHide(Boolean hide){
        // The Boolean argument is unboxed for this comparison, so a null argument throws
        // NullPointerException.
        if (this.hide == hide){
            return;
        }
        // With a live session the channels are left, the flag is changed, and both connections are
        // rebuilt so the next join sends the new hide value.
        if (judgeMsg()){
            leaveAllChannelForInfoChange();
            this.hide = hide;
            reConnect();
        }else{
             this.hide = hide;
        }
    }

    /**
     * Returns false only when the argument is not a JSON object, and true in every other case.
     */
    public boolean setUserInfo(String userInfoStr){
        try {
            JSONObject object = new JSONObject(userInfoStr);
            // optString yields an empty string when the key is missing, which then counts as a
            // user-id change unless mUserId is also empty.
            String userId = object.optString("third_party_user_id");
            // When the id is unchanged, only the context changes, so re-sending the joins is
            // enough.
            if (TextUtils.equals(userId,mUserId)){
                //二者相同，直接重新加入频道
                this.userInfoStr = userInfoStr;
                if (judgeMsg()){
                    joinAllChannel();
                }
                return true;
            }
            if (judgeMsg()){
                leaveAllChannelForInfoChange();
                this.mUserId = userId;
                this.userInfoStr = userInfoStr;
                attemptUpdateUserId(firstJoinChannelID,firstJoinAccessToken);
            }else{
                this.mUserId = userId;
                this.userInfoStr = userInfoStr;
            }
            isInited = false;
            // Stops any running init, which also makes a pending onFailure stop retrying, even
            // when no token is available to start a new one.
            initService.shutdownNow();
            if (!TextUtils.isEmpty(firstJoinAccessToken)) {
                isInited = true;
                attemptInit(firstJoinAccessToken);
            }
            return true;

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the context without checking the user id and always returns true.
     */
    public boolean updateUserInfo(String userInfoStr){
        this.userInfoStr=userInfoStr;
        if (judgeMsg()){
            joinAllChannel();
        }
        return true;
    }

    /**
     * True only when the message server does not read STATE_DISCONNECT and at least one client and
     * one channel are registered.
     */
    private boolean judgeMsg(){
        return  mMsgServer != null && mMsgServer.getState() != ConnectServer.State.STATE_DISCONNECT
                && services.size() > 0 && channels.size() > 0;
    }

    private void joinAllChannel(){
        if (channels.size()>0){
            for (String channelId : channels){
                try {
                    JSONObject object = new JSONObject();
                    // "context" carries userInfoStr as a string value, not as a nested object.
                    object.put("channel",channelId)
                            .put("third_party_user_id",mUserId)
                            .put("context",userInfoStr)
                            .put("hide",hide);
                    mMsgServer.join(object);
                    L.i(TAG,"emit:" +object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void leaveAllChannelForInfoChange(){
        if (channels.size()>0){
            for (String channelId : channels){
                try {
                    JSONObject object = new JSONObject();
                    // Leave payloads carry no "hide" key.
                    object.put("channel",channelId)
                            .put("third_party_user_id",mUserId)
                            .put("context",userInfoStr);
                    mMsgServer.leave(object);
                    L.i(TAG,"service leave:" + channelId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取聊天服务器URL
     * @return String
     */
    private String getChatURL() {
        // Returns null until a chat URL is known or while no channel is joined.
        if (TextUtils.isEmpty(mChatServerURL) || channels.size() <= 0)
            return null;

        String channelIDs = "";

        if (channels.size() > 0){
            for (String channelID : channels){
                channelIDs += "/" + channelID;
            }
        }

        // For example, base B with channels a then b gives "B/ws/a/b?_=<current
        // millis>&tag=0&time=&eventid="; the timestamp makes each URL distinct.
        return mChatServerURL + "/ws" + channelIDs  + "?_=" + System.currentTimeMillis() +"&tag=0&time=&eventid=";
    }

    public void disPatchMsg(final String message){
        // Empty messages are dropped before anything is posted.
        if (TextUtils.isEmpty(message))
            return;

        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonMsg = new JSONObject(message);
                    // optString returns "" when "channel" is missing, and join only registers
                    // clients with a non-empty channel id, so such a message reaches no one;
                    // invalid JSON is logged and dropped.
                    String channelId = jsonMsg.optString("channel");
                    for (IVHService service : services){
                        if (service.getChannelId().equals(channelId)){
                            service.onMessage(message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 添加直播间
     *
     * @param service
     */
    public synchronized void join(IVHService service) {

        // Synchronized, so the 500 ms sleep below holds the monitor and blocks concurrent join and
        // leave calls.
        if (service == null)
            return;

        if (TextUtils.isEmpty(service.getAccessToken())){
            return;
        }

        // requestInit is never reset, so init is requested only on the first tokened join in this
        // service's lifetime.
        if (!requestInit){
            requestInit = true;
            firstJoinAccessToken = service.getAccessToken();
            //首次加入时发起init请求
            attemptInit(service.getAccessToken());
        }

        // A join with an empty channel id can still have started init above before it returns
        // here.
        if (TextUtils.isEmpty(service.getChannelId()) || TextUtils.isEmpty(service.getAccessToken())){
            return;
        }

        // A duplicate client does nothing; a second client on an already joined channel is
        // registered and will receive its messages, but no join is sent for it.
        if (services.add(service) && channels.add(service.getChannelId())) {
            // The first "ch_"/"inav_" channel becomes the anchor whose id and token drive
            // joinChannelId and updateUserId; its token replaces the one saved for init.
            if (TextUtils.isEmpty(firstJoinChannelID) && ((service.getChannelId().startsWith("ch_") || service.getChannelId().startsWith("inav_")))){
                firstJoinChannelID = service.getChannelId();
                firstJoinAccessToken = service.getAccessToken();
                //加入的第一个频道，启动守护任务请求joinChannel接口
                reConnectTestWhenFirstJoin();
            }else{
                // MessageServer尚未连接时稍作延时
                if (mMsgServer.getState() == ConnectServer.State.STATE_DISCONNECT) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // If it is still not connected, the channel is already in the set, so the
                // STATE_CONNECTED callback's joinAllChannel will join it later.
                if (mMsgServer.getState() == ConnectServer.State.STATE_CONNECTED) {
                    // 直接进入房间
                    try {
                        JSONObject object = new JSONObject();
                        object.put("channel", service.getChannelId())
                                .put("third_party_user_id", mUserId)
                                .put("context", userInfoStr)
                                .put("hide", hide);
                        mMsgServer.join(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The chat connection is rebuilt so its URL includes the new channel.
                connect2ChatServer();
            }
        }
    }

    /**
     * 离开某个直播间
     *
     * @param service
     */
    public synchronized void leave(IVHService service) {

        if (service == null)
            return;

        if (TextUtils.isEmpty(service.getChannelId()))
            return;

        // Only registered clients are handled; the channel is released only when no other client
        // still uses it.
        if (services.remove(service)) {
            boolean isHaveChannelId = false;
            for (IVHService ivhService : services) {
                if (ivhService.getChannelId().equals(service.getChannelId())) {
                    isHaveChannelId = true;
                    break;
                }
            }
            if (!isHaveChannelId) {
                if (channels.contains(service.getChannelId()))
                    channels.remove(service.getChannelId());

                // When disconnected no leave is sent; the reconnect's rejoin skips this channel
                // because it was removed from the set above.
                if (mMsgServer.getState() == ConnectServer.State.STATE_DISCONNECT){
                    // 断线状态下不发送leave，直接重连
                    connect2MsgServer();
                }else{
                    try {
                        JSONObject object = new JSONObject();
                        object.put("channel", service.getChannelId())
                                .put("third_party_user_id", mUserId)
                                .put("context",userInfoStr);
                        mMsgServer.leave(object);
                        L.i(TAG,"service leave:" + service.getChannelId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The chat connection is dropped because its URL still lists the removed channel;
                // the timer reconnects it with the new URL once it reads STATE_DISCONNECT.
                if (mChatServer != null)
                    mChatServer.disconnect();
            }

            // 与直播间断开连接
            if (services.size() <= 0) {
                firstJoinChannelID = "";
                firstJoinAccessToken = "";
                isFirstJoinChannel = false;
                mMsgToken = "";
                stopProtect();
                if (mMsgServer != null)
                    mMsgServer.disconnectForce();
                if (mChatServer != null)
                    mChatServer.disconnect();
                initService.shutdownNow();
                joinChannelService.shutdownNow();
                updateUserIdService.shutdownNow();
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops the timer and the connections but keeps the registered clients and channels.
        stopProtect();
        disConnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // The callback is cleared first so late HTTP responses cannot notify it.
        initCallback = null;
        disConnect();
        stopProtect();
        isInited = false;
        isFirstJoinChannel = false;
        initService.shutdownNow();
        joinChannelService.shutdownNow();
        updateUserIdService.shutdownNow();
        super.onDestroy();
    }

    /**
     * Used to skip retries and reconnects while no active network is available.
     */
    private boolean checkConnect() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    public void sendConnectEvent(final ConnectServer.State state, final int connectType) {
        // Nothing is posted when no client is registered; the state is delivered to every client
        // on the main thread.
        if (services.size() <= 0)
            return;

        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                Iterator<IVHService> iterator = services.iterator();
                while (iterator.hasNext()) {
                    IVHService s = iterator.next();
                    s.onConnectStateChanged(state, connectType);
                }
            }
        });
    }

    public class ConnectBinder extends Binder {
        /**
         * Gives clients in the same process the service instance itself.
         */
        public PelvadorConnectService getService() {
            return PelvadorConnectService.this;
        }
    }

    /**
     * Runs on the timer thread, first retrying joinChannelId until it succeeds and then
     * reconnecting dropped servers on each tick while clients exist and a network is available.
     */
    class ProtectTask extends TimerTask {

        @Override
        public void run() {
            if (!isFirstJoinChannel){
                // Each tick replaces the join executor, so a request still in flight from the
                // previous tick is shut down.
                attemptJoinChannelId(firstJoinChannelID,firstJoinAccessToken);
            }else{
                if (services.size() > 0){
                    if (checkConnect()) {
                        if (mMsgServer.getState() == ConnectServer.State.STATE_DISCONNECT) {
                            connect2MsgServer();
                        }
                        if (mChatServer.getState() == ConnectServer.State.STATE_DISCONNECT) {
                            connect2ChatServer();
                        }
                    }
                }
            }
        }
    }

    /**
     * Any running init task is interrupted and replaced, as in attemptJoinChannelId.
     */
    private void attemptInit(final String accessToken){
        // shutdownNow interrupts the previous worker before a new single-thread executor takes
        // over the field.
        initService.shutdownNow();
        initService = Executors.newSingleThreadExecutor();
        initService.execute(new Runnable() {
            @Override
            public void run() {
                VHAPI.initSDK(accessToken, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // This reads the current field, so retrying stops once the token is
                        // cleared or the current executor is shut down; otherwise the call is
                        // retried at once, with no delay, while a network is available.
                        if (TextUtils.isEmpty(firstJoinAccessToken) || initService.isShutdown()) {
                            isInited = false;
                            return;
                        }
                        // 网络可用时重试
                        if (checkConnect()) {
                            // Retries use the saved first-join token, not the token this attempt
                            // was made with.
                            attemptInit(firstJoinAccessToken);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful()) {
                            try {
                                String result = response.body().string();
                                dealResult(result, EVENT_TYPE_INIT);
                            } catch (IOException e) {
                                e.printStackTrace();
                                isInited = false;
                            }
                        }else{
                            // A non-2xx response marks init as failed and is not retried.
                            isInited = false;
                        }

                    }
                });
            }
        });
    }

    private void attemptJoinChannelId(final String channelId,final String accessToken){
        joinChannelService.shutdownNow();
        joinChannelService = Executors.newSingleThreadExecutor();
        joinChannelService.execute(new Runnable() {
            @Override
            public void run() {
                VHAPI.joinChannelId(channelId,accessToken, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Failures here clear the flag, and without a network no immediate retry
                        // is made; the next ProtectTask tick still resends because the flag stays
                        // false.
                        if (TextUtils.isEmpty(firstJoinAccessToken) || TextUtils.isEmpty(firstJoinChannelID) || joinChannelService.isShutdown()) {
                            isFirstJoinChannel = false;
                            return;
                        }
                        // 网络可用时重试
                        if (checkConnect()) {
                            attemptJoinChannelId(firstJoinChannelID,firstJoinAccessToken);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful()) {
                            try {
                                String result = response.body().string();
                                dealResult(result, EVENT_TYPE_JOIN_CHANNEL_ID);
                            } catch (IOException e) {
                                e.printStackTrace();
                                isFirstJoinChannel = false;
                            }
                        }else{
                            isFirstJoinChannel = false;
                        }

                    }
                });
            }
        });
    }

    /**
     * Unlike the other two requests, no flag tracks this one, and a non-2xx response or a failure
     * without a network is dropped.
     */
    private void attemptUpdateUserId(final String channelId,final String accessToken){
        updateUserIdService.shutdownNow();
        updateUserIdService = Executors.newSingleThreadExecutor();
        updateUserIdService.execute(new Runnable() {
            @Override
            public void run() {
                VHAPI.updateUserId(channelId,accessToken, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (TextUtils.isEmpty(firstJoinAccessToken) || TextUtils.isEmpty(firstJoinChannelID) || updateUserIdService.isShutdown()) {
                            return;
                        }
                        // 网络可用时重试
                        if (checkConnect()) {
                            attemptUpdateUserId(firstJoinChannelID,firstJoinAccessToken);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful()) {
                            try {
                                String result = response.body().string();
                                dealResult(result, EVENT_TYPE_UPDATE_USER_ID);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    private void dealResult(String result,int eventType) {
        try {
            JSONObject json = new JSONObject(result);
            String msg = json.optString("msg");
            int code = json.optInt("code");
            // Success needs code 200 and a "data" object; anything else falls through to the
            // failure path, where a missing code reads as 0.
            if (code == 200) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    // The hosts are stored on the SDK singleton for every request type, before the
                    // type is checked.
                    PelvadorSDK.getInstance().mDocHost = data.optString("document_server");
                    PelvadorSDK.getInstance().mLogHost = data.optString("log_server");
                    JSONObject configData = data.optJSONObject("document_config");
                    if (configData != null) {
                        // A config without an "ext" array throws NullPointerException here, and
                        // the outer catch reports the request as failed.
                        PelvadorSDK.getInstance().documentExt = configData.optJSONArray("ext").toString();
                        PelvadorSDK.getInstance().documentMaxSize = configData.optInt("maxSize");
                    }

                    // Runs after mLogHost is stored above, because initLogInfo reads it back from
                    // the SDK.
                    initLogInfo(data.optJSONObject("log_info"));

                    if (eventType != EVENT_TYPE_INIT) {
                        // getString throws when any of the three keys is missing, so the
                        // connection fields are never set from an incomplete response.
                        mMsgServerURL = data.getString("socket_server");
                        mMsgToken = data.getString("connection_token");
                        mChatServerURL = data.getString("nginx_server");

                        // Join success: the flag moves ProtectTask into its reconnect phase, and
                        // restarting the timer makes its immediate tick connect the message server
                        // with the new token.
                        if (eventType == EVENT_TYPE_JOIN_CHANNEL_ID){
                            trackInitEvent();
                            isFirstJoinChannel = true;
                            connect2ChatServer();
                            startProtect();
                        }else if (eventType == EVENT_TYPE_UPDATE_USER_ID){
                            // After an id update the new token and URLs take effect through
                            // reConnect.
                            reConnect();
                        }
                    }else {
                        isInited = true;
                    }
                    L.i(TAG, "SDK消息初始化完成！");
                    if (initCallback != null){
                        initCallback.onSuccess();
                    }
                    return;
                }
            }

            L.e(TAG, "初始化消息失败:" + msg);
            if (initCallback != null){
                initCallback.onFailure(msg);
            }
            if (eventType == EVENT_TYPE_INIT){
                isInited = false;
            }else if (eventType == EVENT_TYPE_JOIN_CHANNEL_ID){
                isFirstJoinChannel = false;
                // Join failures are reported as "code:msg", for example "500:error".
                trackInitEvent( code + ":" + msg);
            }

        } catch (Exception e) {
            if (initCallback != null){
                initCallback.onFailure(e.getMessage());
            }
            L.e(TAG, "初始化消息失败:" + e.getMessage());
            if (eventType == EVENT_TYPE_INIT){
                isInited = false;
            }else if (eventType == EVENT_TYPE_JOIN_CHANNEL_ID){
                isFirstJoinChannel = false;
                // A response that cannot be parsed is reported with "-2".
                trackInitEvent("-2");
            }
            e.printStackTrace();
        }
    }


    /**
     * Sets the error on the reporter before collecting the event, then collects it with false.
     */
    private void trackInitEvent(String err){
        //errCode 错误码
        LogReporter.getInstance().setErr(err);
        JSONObject reportBaseInfo = new JSONObject();
        try {
            reportBaseInfo.put("firstChannelId",firstJoinChannelID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogReporter.getInstance().onCollection("2001",false,reportBaseInfo);
    }

    /**
     * Success variant: collects the same event id and channel info without setting an error.
     */
    private void trackInitEvent(){
        JSONObject reportBaseInfo = new JSONObject();
        try {
            reportBaseInfo.put("firstChannelId",firstJoinChannelID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogReporter.getInstance().onCollection("2001",reportBaseInfo);
    }

    public boolean isInited() {
        return isInited;
    }

    /**
     * 存储baseInfo中的动态数据
     * @param baseInfoData
     */
    private void initLogInfo(JSONObject baseInfoData){
        // Nothing is recorded when the response has no "log_info" object.
        LogInfo logInfo = LogInfo.getInstance();
        if (baseInfoData != null){
            logInfo.initStaticData(PelvadorSDK.getInstance().getAPP_ID(),PelvadorSDK.getInstance().mIMEI,PelvadorSDK.getInstance().mLogHost,5, 1);
            logInfo.initBaseData(baseInfoData);
        }
    }

    /**
     * Holds a single callback; a later call replaces the earlier one.
     */
    public void setInitCallback(PelvadorSDK.InitCallback initCallback) {
        this.initCallback = initCallback;
    }

    public interface OnConnectStateChangedListener {
        void onStateChanged(ConnectServer.State state, int serviceType);
    }
}

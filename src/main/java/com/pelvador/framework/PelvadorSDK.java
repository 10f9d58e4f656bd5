package com.pelvador.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.pelvador.framework.connect.IVHService;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.zhike.R;

import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entry point of the SDK: keeps the app id, the API host, the hosts and settings the server hands
 * out, and the current user info, and binds PelvadorConnectService for the message clients.
 * join, leave and setUserInfo are meant for the main thread.
 */
public class PelvadorSDK {

    private static final String TAG = "PelvadorSDK";

    private static volatile PelvadorSDK instance;

    // Filled from the server's init and join answers (see PelvadorConnectService.dealResult).
    public String mDocHost = "";
    public String mLogHost = "";
    public String documentExt = "";
    public int documentMaxSize;
    // Device id sent with the logs.
    public String mIMEI = "";

    // User info as JSON object text. Not final: it is also written by reflection.
    private String mUserInfo = "{}";

    private Context mContext;
    private String mAppId = "";

    private PelvadorConnectService mConnectService;
    private boolean mBinding = false;
    // Clients that have joined and not left, in join order; joined again after a reconnect.
    private final Set<IVHService> mServices = new LinkedHashSet<>();

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof PelvadorConnectService.ConnectBinder)) {
                Log.e(TAG, "unexpected binder for " + name);
                return;
            }
            mConnectService = ((PelvadorConnectService.ConnectBinder) binder).getService();
            for (IVHService service : mServices.toArray(new IVHService[0])) {
                mConnectService.join(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays; the system connects again when the service is back.
            mConnectService = null;
        }
    };

    private PelvadorSDK() {
    }

    public static PelvadorSDK getInstance() {
        if (instance == null) {
            synchronized (PelvadorSDK.class) {
                if (instance == null) {
                    instance = new PelvadorSDK();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the application context and the app id. No network work.
     */
    public void init(Context context, String appId) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAppId = appId == null ? "" : appId;
        String deviceId = null;
        try {
            deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.e(TAG, "no device id: " + e.getMessage());
        }
        mIMEI = deviceId == null ? "" : deviceId;
    }

    public String getAPP_ID() {
        return mAppId;
    }

    public String getmUserInfo() {
        return mUserInfo;
    }

    /**
     * Stores the user info (JSON object text with at least third_party_user_id) and hands it to the
     * bound connect service, which rejoins or updates the user as needed.
     */
    public void setUserInfo(String userInfo) {
        mUserInfo = userInfo == null ? "{}" : userInfo;
        if (mConnectService != null) {
            mConnectService.setUserInfo(mUserInfo);
        }
    }

    /**
     * Joins a message client's channel. The connect service is bound on the first join, with the
     * current user info; clients that join before it is bound are joined once it is.
     */
    public void join(IVHService service) {
        if (service == null) {
            return;
        }
        mServices.add(service);
        if (mConnectService != null) {
            mConnectService.join(service);
            return;
        }
        bind();
    }

    /**
     * Leaves a message client's channel. When the last client has left, the connect service is
     * unbound.
     */
    public void leave(IVHService service) {
        if (service == null) {
            return;
        }
        mServices.remove(service);
        if (mConnectService != null) {
            mConnectService.leave(service);
        }
        if (mServices.isEmpty() && mBinding) {
            mContext.unbindService(mConnection);
            mBinding = false;
            mConnectService = null;
        }
    }

    private void bind() {
        if (mBinding) {
            return;
        }
        if (mContext == null) {
            Log.e(TAG, "init was not called; cannot bind the connect service");
            return;
        }
        Intent intent = new Intent(mContext, PelvadorConnectService.class);
        intent.putExtra("third_party_user_id", getThirdPartyUserId());
        intent.putExtra("userInfo", mUserInfo);
        intent.putExtra("hide", false);
        mBinding = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        if (!mBinding) {
            Log.e(TAG, "bindService failed");
        }
    }

    /**
     * third_party_user_id of the current user info, "" when absent.
     */
    String getThirdPartyUserId() {
        if (TextUtils.isEmpty(mUserInfo)) {
            return "";
        }
        try {
            return new JSONObject(mUserInfo).optString("third_party_user_id");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Base URL of the SDK API, ending in "/", worked out on every call like the app server's (the
     * zhike.server property wins over server_url). Before init only the property can give it.
     */
    String getApiHost() {
        String host = System.getProperty("zhike.server", mContext == null ? null : mContext.getString(R.string.server_url));
        if (host == null) {
            throw new IllegalStateException("PelvadorSDK.init was not called");
        }
        return withSlash(host);
    }

    private static String withSlash(String host) {
        return host.endsWith("/") ? host : host + "/";
    }

    public interface InitCallback {
        void onSuccess();

        void onFailure(String msg);
    }
}

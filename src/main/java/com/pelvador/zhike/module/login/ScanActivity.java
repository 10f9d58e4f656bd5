/*
 * Turns a scanned QR code into an activity id, looks the broadcast up through a ScanPresent, and
 * opens the broadcast screen when the room is open. Scan results arrive in getResult from
 * ScanBaseActivity, and the presenter answers through getBroadcastInfoFinish. Most failure paths
 * end by calling continuePreview(true), usually after a 2000 ms delay, so scanning goes on.
 */
package com.pelvador.zhike.module.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.Toast;

import com.mss.libzxing.zxing.activities.ScanBaseActivity;
import com.pelvador.zhike.R;
import com.pelvador.zhike.data.BroadcastInfoResponse;
import com.pelvador.zhike.module.broadcast.view.BroadcastActivity;
import com.pelvador.zhike.module.login.present.IScanContract;
import com.pelvador.zhike.module.login.present.ScanPresent;
import com.pelvador.zhike.widget.OutDialogBuilder;

import java.util.HashMap;
import java.util.Map;

public class ScanActivity extends ScanBaseActivity implements IScanContract.IScanView {

    /**
     * Request code shared by requestPermissions and the check in onRequestPermissionsResult.
     */
    private final static int REQUEST_PUSH = 0;
    private IScanContract.IScanPresent present;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, ScanActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once, after super.onCreate; getResult relies on it when sending the lookup.
        if (present == null) {
            present = new ScanPresent(this);
        }

    }

    @Override
    protected void getResult(String result, Bitmap bitmap) {
        // The marker may sit anywhere in the text. replace removes every occurrence, so any text
        // before the marker stays part of the id; "PelvadorParams:activity_id=123" gives "123".
        if (!TextUtils.isEmpty(result) && result.contains("PelvadorParams:activity_id=")) {
            String activityId = result.replace("PelvadorParams:activity_id=", "");
            // A code holding only the marker leaves an empty id, which is handled like an
            // unrecognised code.
            if (TextUtils.isEmpty(activityId)) {
                showToast(R.string.scan_error);
                //延迟重新扫二维码
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        continuePreview(true);
                    }
                }, 2000);
            } else {
                // When camera or microphone is missing, this scan is dropped after the request,
                // and onRequestPermissionsResult restarts the preview so the code can be scanned
                // again.
                if(getPushPermission()){
                    // Drops everything from the first '&'. Example:
                    // "PelvadorParams:activity_id=123&x=1" gives "123".
                    if(activityId.contains("&")){
                        activityId = activityId.substring(0,activityId.indexOf("&"));
                    }
                    present.getBroadcastInfoFromScan(broadcast(activityId));
                }
            }
        } else {
            showToast(R.string.scan_error);
            //延迟重新扫二维码
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    continuePreview(true);
                }
            }, 2000);
        }
    }

    /**
     * Builds the single-entry map passed to the presenter, keyed activity_id.
     */
    private Map<String, String> broadcast(String activity_id) {
        Map<String, String> map = new HashMap();
        map.put("activity_id", activity_id);
        return map;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean getPushPermission() {
        // Requests both permissions if either is missing and returns true only when both are
        // already granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // 此行代码用来向系统申请权限。
            requestPermissions(new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO}, REQUEST_PUSH);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PUSH) {
            // Both results must be present and granted. Scanning resumes either way, after 2000 ms
            // on a refusal; a grant scans again at once.
            if (grantResults.length != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                showToast(R.string.voice_video_limits);
                new Handler().postDelayed(() -> continuePreview(true), 2000);
                return;
            }
            continuePreview(true);
        }
    }

    @Override
    public void getBroadcastInfoFinish(BroadcastInfoResponse broadcastInfoResponse, String errMsg) {
        // An empty errMsg is taken as success, and only then is broadcastInfoResponse read.
        if (TextUtils.isEmpty(errMsg)) {
            // The room counts as closed when admin_closed is "Y" or user_closed is "2". A dialog
            // is then shown, and scanning resumes 2000 ms after its button is clicked.
            if (TextUtils.equals("Y", broadcastInfoResponse.getActivity().admin_closed) || TextUtils.equals("2", broadcastInfoResponse.getActivity().user_closed)) {
                new OutDialogBuilder().layout(R.layout.dialog_title_hint).tv1(getResources().getString(R.string.know_time)).infoTitle(getResources().getString(R.string.forbid_room_in)).title(getResources().getString(R.string.hint)).delayTime(10).clickLister1(() -> {
                    //延迟重新扫二维码
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            continuePreview(true);
                        }
                    }, 2000);
                }).build(ScanActivity.this).show();
                return;
            }
            // Passes whether delay_status is "Y", the activity id and the portrait flag. finish()
            // then removes the scanner from the back stack.
            BroadcastActivity.startActivity(this,false, true, TextUtils.equals("Y", broadcastInfoResponse.getActivity().delay_status), broadcastInfoResponse.getActivity().getId(), broadcastInfoResponse.getActivity().getIs_portrait());
            finish();
        } else {
            // Lookup errors show the error text and resume scanning after 2000 ms.
            showToast(errMsg);
            //延迟重新扫二维码
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    continuePreview(true);
                }
            }, 2000);
        }
    }

    @Override
    public void showToast(String s) {
        Toast toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Resolves a string resource and shows it through the String overload.
     */
    public void showToast(@StringRes int res) {
        showToast(getResources().getString(res));
    }
}

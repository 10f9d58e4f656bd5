/*
 * Runs the host side of a live broadcast: it loads the room info, shows an info panel, counts
 * down, pushes camera and microphone, shows chat and audience events, and ends on a statistics
 * screen. The noDelay flag picks one of two push paths: an RTC room whose local stream is
 * published and then mixed into a bypass broadcast, or a VHLivePusher fed by a capture view.
 * BroadcastPresent makes the server calls and answers through the IBroadcastView callbacks here,
 * such as getBroadcastInfoFinish, starBroadcastSuccess and getBroadcastResult. Control therefore
 * moves between user clicks, presenter callbacks and SDK listeners. Shared flags such as finish,
 * isPush, isResume, networkError and forbid tell those callbacks which phase the room is in. Chat
 * arrives through MsgListener and is sent either through a server API or through the IM channel,
 * depending on auth_chat.
 */
package com.pelvador.zhike.module.broadcast.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.ilss.VHInteractive;
import com.pelvador.ims.VHIM;
import com.pelvador.logmanager.LogInfo;
import com.pelvador.lss.push.VHLivePusher;
import com.pelvador.message.ConnectServer;
import com.pelvador.player.Constants;
import com.pelvador.player.VHPlayerListener;
import com.pelvador.push.VHAudioCapture;
import com.pelvador.push.VHLivePushConfig;
import com.pelvador.push.VHVideoCaptureView;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.client.VHRenderView;
import com.pelvador.zhike.R;
import com.pelvador.zhike.base.AppConstants;
import com.pelvador.zhike.base.BaseActivity;
import com.pelvador.zhike.base.UserManger;
import com.pelvador.zhike.data.BroadcastInfoResponse;
import com.pelvador.zhike.data.BroadcastStatisticInfoResponse;
import com.pelvador.zhike.data.ImChatData;
import com.pelvador.zhike.data.MessageChatData;
import com.pelvador.zhike.data.QuestionAnswerListDataBean;
import com.pelvador.zhike.data.QuestionAnswerPushData;
import com.pelvador.zhike.data.ResponseImMessageInfo;
import com.pelvador.zhike.data.UserInfoData;
import com.pelvador.zhike.http.ApiFactory;
import com.pelvador.zhike.http.ResponseTransformer;
import com.pelvador.zhike.http.schedulers.SchedulerProvider;
import com.pelvador.zhike.module.broadcast.present.BroadcastPresent;
import com.pelvador.zhike.module.broadcast.present.IBroadcastContract;
import com.pelvador.zhike.module.broadcast.widget.CardDialog;
import com.pelvador.zhike.module.broadcast.widget.ISendMsg;
import com.pelvador.zhike.module.broadcast.widget.PhotoPreviewDialog;
import com.pelvador.zhike.module.broadcast.widget.ProDialog;
import com.pelvador.zhike.module.broadcast.widget.QuestionAnswerDialog;
import com.pelvador.zhike.module.broadcast.widget.QuestionDialog;
import com.pelvador.zhike.utils.BaseUtil;
import com.pelvador.zhike.utils.CommonUtil;
import com.pelvador.zhike.utils.DensityUtils;
import com.pelvador.zhike.utils.InternalUtils;
import com.pelvador.zhike.utils.ListUtils;
import com.pelvador.zhike.utils.OnNoDoubleClickListener;
import com.pelvador.zhike.utils.WeakHandler;
import com.pelvador.zhike.utils.net.NetBroadcastReceiver;
import com.pelvador.zhike.utils.net.NetUtil;
import com.pelvador.zhike.widget.BannedDialog;
import com.pelvador.zhike.widget.FlowImageLayout;
import com.pelvador.zhike.widget.GlideRoundTransform;
import com.pelvador.zhike.widget.MyImageSpan;
import com.pelvador.zhike.widget.OutDialog;
import com.pelvador.zhike.widget.OutDialogBuilder;
import com.pelvador.zhike.widget.emoji.EmojiUtils;
import com.pelvador.zhike.widget.emoji.InputUser;
import com.pelvador.zhike.widget.emoji.InputView;
import com.pelvador.zhike.widget.emoji.KeyBoardManager;
import com.pelvador.zhike.widget.pushView.PushViewUtils;

import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.vhwebrtc.SurfaceViewRenderer;

/**
 * 直播间
 */
public class BroadcastActivity extends BaseActivity implements IBroadcastContract.IBroadcastView, View.OnClickListener {
    /**
     * Used by dateToString both to parse and to format, so its output is cut to minutes.
     */
    public static final String TIME_PATTERN = "yyyy-MM-dd HH:mm";
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Chat rows shown in recyclerView. MsgListener appends to it and removes from it on
     * DELETE_MESSAGE.
     */
    private ChatAdapter adapter = new ChatAdapter();
    /**
     * Chooses getBroadcastInfoFromScan over getBroadcastInfo, and sets the live_method value sent
     * when the broadcast ends.
     */
    private boolean scan = false;//true表示扫码进入
    /**
     * Chooses between two push paths: true uses the RTC room (pelvadorRTC and localStream), false
     * uses the VHLivePusher and its capture view.
     */
    private boolean noDelay = false;//无延迟直播
    /**
     * Activity id from the intent. It is the only entry in the maps built by broadcast() and is
     * also handed to every tool dialog.
     */
    private String broadcastId;
    /**
     * Set only by a successful info load that was not triggered by the start button. It is read by
     * chat sending, IM setup, pushing and the message filter, so those all need the first info
     * load to have succeeded.
     */
    private BroadcastInfoResponse broadcastInfoResponse;
    private IBroadcastContract.IBroadcastPresent present;
    private VHLivePusher pusher;//直推流对象
    private VHVideoCaptureView captureView;//直推流view
    private boolean formCreate;//从创建页面跳转
    /**
     * True while the network listener reports loss. The retry buttons in netError and playError
     * refuse to resume while it is set.
     */
    private boolean networkError = false;//网络不通
    private FrameLayout flPlay;
    private ConstraintLayout clInfo;
    private ImageView ivTopAvatar, iv_card, iv_qe, iv_pro, iv_more, iv_like, iv_close, iv_spread, iv_camera, iv_voice;
    private ImageView iv_beauty, ivOverAvatar;
    private FrameLayout flRoot, fl_question;
    private LinearLayout chat_container;
    private ConstraintLayout clOver;
    private TextView tvWel, tvTopTime, tvTimeNum, tvLookNum, tvOverTime, tvChatNum, tvLookOverNum, tvOverLikeNum, tvShareNum, tvInviteNum, tvOverName, tvLikeNum;
    private ProgressBar progressBar;
    private CountDownTimer mCount;
    /**
     * Elapsed live time in milliseconds. It grows by 1000 per timer tick and feeds the top time
     * label.
     */
    private long time = 0;
    private VHIM mIm;
    /**
     * "Y" means portrait and "N" means landscape. It drives the capture setup, the stream size and
     * the screen rotation.
     */
    private String orientation = "Y";
    /**
     * Sent as default_reply when ending. It is overwritten with the activity's is_playback value
     * once info loads.
     */
    private String default_reply = "Y";
    private String avatar;
    private String nickName;
    /**
     * Seeded from give_like when the start call succeeds, then raised by one for each TOAST_NUM
     * message.
     */
    private int likeNum = 0;
    private OutDialog outDialog;
    /**
     * Set once the host ends or the broadcast is disabled. onResume and the countdown's onFinish
     * check it, so a finished room is never restarted.
     */
    private boolean finish = false;
    private BannedDialog bannedDialog;
    /**
     * Initial state passed to BannedDialog on its first creation. It is kept in sync by the
     * GAG_ALL and DISABLE_GAG_ALL messages.
     */
    private boolean isBanned = false;
    /**
     * Single-thread executor that ticks the live timer. It is created at most once by
     * handleTimePosition and shut down on end or destroy.
     */
    private ScheduledThreadPoolExecutor timeService;

    /**
     * Each message adds 1000 ms to time before showing it, so the label advances one second per
     * tick. After the third tick time is 3000 and CommonUtil converts that value for display.
     */
    private WeakHandler handler = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            tvTopTime.setText(CommonUtil.converLongTimeToStr(time += 1000));
            return false;
        }
    });
    private PushViewUtils joinView;
    /**
     * The latest info response, kept even when that response carries an error message. The RTC
     * path in the countdown reads its room ids and token from here.
     */
    private BroadcastInfoResponse roomInfo;
    private OutDialog netError;
    private CardDialog cardDialog;
    private QuestionDialog questionDialog;
    private ProDialog proDialog;
    private NetUtil netUtil;
    private OutDialog playError;
    /**
     * True between onResume and onPause. onDidConnect publishes only if it is still true when its
     * posted task runs.
     */
    private boolean isResume = false;//是否在onResume中
    /**
     * Marks that the next getBroadcastInfoFinish came from the start button, so that callback
     * starts the countdown instead of filling the info panel again.
     */
    private boolean info_start = false;//信息面板中点击了开始
    private InputView inputView;
    /**
     * Flipped on every switchCamera call on the pusher path. initCamera uses it to decide whether
     * to switch after building a new capture view.
     */
    private boolean preposition = true;//默认前置
    private boolean voice = true;
    /**
     * Either 3 (beauty on) or 0 (off). The beauty button toggles between the two, and new capture
     * views start at the current value.
     */
    private int beautyLevel = 3;
    private VHInteractive pelvadorRTC;
    /**
     * Set once the RTC bypass broadcast has started. It stops onStreamMixed from starting the
     * bypass twice and enables the unpublish and republish in onPause and onResume.
     */
    private boolean isPush = false;
    private VHVideoCaptureView captureView2;
    private View qa_an_point;
    private VHRenderView render_view;
    private Stream localStream;
    /**
     * Chooses sendMsgByAuthChat over sendMsgByPaas. It starts from the activity's auth_chat value
     * of "1" and can be changed live by CHAT_ADGED messages.
     */
    private boolean auth_chat = false;//是否鉴权聊天
    private String userId;//发起者用户ID
    private QuestionAnswerDialog questionAnswerDialog;
    /**
     * Set when the room is disabled remotely, so later pusher errors no longer open the retry
     * dialog.
     */
    private boolean forbid = false;//强制停播
    private View at_notice_container;
    private TextView at_content, nick_name;

    /**
     * Convenience overload that starts the broadcast as not coming from a scan.
     */
    public static void startActivity(Context context, boolean formCreate, boolean noDelay, String id, String orientation) {
        startActivity(context, formCreate, false, noDelay, id, orientation);
    }

    public static void startActivity(Context context, boolean formCreate, boolean formScan, boolean noDelay, String id, String orientation) {
        // These extra keys must match the ones initView reads back. A missing orientation extra
        // leaves orientation null, which takes the landscape branches.
        Intent intent = new Intent(context, BroadcastActivity.class);
        intent.putExtra("formCreate", formCreate);
        intent.putExtra("scan", formScan);
        intent.putExtra("id", id);
        intent.putExtra("orientation", orientation);
        intent.putExtra("noDelay", noDelay);
        context.startActivity(intent);
    }

    /**
     * Request body shared by most presenter calls. It holds only the activity id.
     */
    private Map<String, String> broadcast() {
        Map<String, String> map = new HashMap<>();
        map.put("activity_id", broadcastId);
        return map;
    }

    /**
     * Body for ending the broadcast. It adds the playback choice and how the room was entered,
     * based on scan.
     */
    private Map<String, String> finishBroadcast() {
        Map<String, String> map = new HashMap<>();
        map.put("activity_id", broadcastId);
        map.put("default_reply", default_reply);
        map.put("live_method", scan ? "qrcode" : "list");//两者值固定
        return map;
    }

    @Override
    protected void setContentView(Bundle savedInstanceState) {
        // Keeps the screen on for the whole session, because the camera preview and push must not
        // be cut by the screen sleeping.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_broadcast);
        present = new BroadcastPresent(this);
        netUtil = new NetUtil();
        // Network watcher that is active for the life of the activity and released in onDestroy.
        netUtil.open(mContext, new NetBroadcastReceiver.NetChangeListener() {
            @Override
            public void onChangeListener(int status) {
                // Status -1 is handled as lost connectivity. The RTC path gives up and closes,
                // while the pusher path only flags the loss and may prompt for a retry.
                if (status == -1) {
                    if (noDelay) {
                        baseShowToast("当前网络异常");
                        finish();
                    } else {
                        networkError = true;
                        // The retry dialog is offered only after the countdown has shown the live
                        // controls. Before that, the loss is only recorded in networkError.
                        if (tvLikeNum.getVisibility() != View.VISIBLE) {
                            return;
                        }
                        // A new dialog is built on each loss and stays open on click (dismiss2
                        // false), so it can only close through a successful retry.
                        netError = new OutDialogBuilder()
                                .layout(R.layout.dialog_hint)
                                .infoTitle("直播异常，请检查网络设置")
                                .tv2("重新推流")
                                .color2(R.color.color_FC5659)
                                .dismiss2(false)
                                .clickLister2(new OutDialog.ClickLister() {
                                    @Override
                                    public void click() {
                                        // Retrying is blocked while networkError is still true.
                                        // Once the network is back, the pusher resumes if it can,
                                        // and then the dialog closes.
                                        if (networkError) {
                                            baseShowToast("请检查网络设置");
                                        } else {
                                            if (!noDelay && pusher != null && pusher.resumeAble()) {
                                                pusher.resume();
                                            }
                                            netError.dismiss();
                                        }
                                    }
                                })
                                .build(mContext);
                        netError.show();
                    }
                } else {
                    // Any non -1 status clears the flag, with a toast only if a loss had been seen
                    // before.
                    if (networkError) {
                        baseShowToast("网络连接成功");
                    }
                    networkError = false;
                }
            }
        });
    }

    @Override
    protected void initView() {
        // Reads back the extras written by startActivity. The branches below depend on orientation
        // and noDelay being set before anything else.
        formCreate = getIntent().getBooleanExtra("formCreate", false);
        scan = getIntent().getBooleanExtra("scan", false);
        noDelay = getIntent().getBooleanExtra("noDelay", false);
        broadcastId = getIntent().getStringExtra("id");
        orientation = getIntent().getStringExtra("orientation");
        recyclerView = findViewById(R.id.recycle_view);
        iv_pro = findViewById(R.id.iv_pro);
        iv_card = findViewById(R.id.iv_card);
        iv_qe = findViewById(R.id.iv_qe);
        iv_more = findViewById(R.id.iv_more);
        fl_question = findViewById(R.id.fl_question);
        iv_camera = findViewById(R.id.iv_camera);
        iv_voice = findViewById(R.id.iv_voice);
        qa_an_point = findViewById(R.id.qa_an_point);
        chat_container = findViewById(R.id.chat_container);

        linearLayoutManager = new LinearLayoutManager(mContext);
        // Stacking from the end keeps the newest chat rows at the bottom next to the input bar.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        flPlay = findViewById(R.id.fl_play);
        ivTopAvatar = findViewById(R.id.iv_top_avatar);
        ivOverAvatar = findViewById(R.id.over_avatar);
        tvWel = findViewById(R.id.tv_wel);
        tvTopTime = findViewById(R.id.tv_top_time);
        tvTimeNum = findViewById(R.id.tv_time_num);
        tvLookNum = findViewById(R.id.tv_look_num);
        tvOverTime = findViewById(R.id.tv_over_time);
        tvChatNum = findViewById(R.id.tv_over_chat_num);
        tvLookOverNum = findViewById(R.id.tv_over_person_num);
        tvOverLikeNum = findViewById(R.id.tv_over_like_num);
        tvShareNum = findViewById(R.id.tv_over_share_num);
        tvInviteNum = findViewById(R.id.tv_over_invite_num);
        tvOverName = findViewById(R.id.tv_error_name);
        clOver = findViewById(R.id.cl_over);
        tvLikeNum = findViewById(R.id.tv_like_num);
        progressBar = findViewById(R.id.pr_time);
        flRoot = findViewById(R.id.fl_root);
        clInfo = findViewById(R.id.cl_info);
        iv_beauty = findViewById(R.id.iv_beauty);
        iv_like = findViewById(R.id.iv_like);
        iv_close = findViewById(R.id.iv_close);
        tv_chat = findViewById(R.id.tv_chat);
        at_notice_container = findViewById(R.id.at_notice_container);
        nick_name = findViewById(R.id.nick_name);
        iv_spread = findViewById(R.id.iv_spread);
        at_content = findViewById(R.id.at_content);
        // The first info load. Its answer goes to getBroadcastInfoFinish, which fills the info
        // panel.
        if (scan) {
            present.getBroadcastInfoFromScan(broadcast());
        } else {
            present.getBroadcastInfo(broadcast());
        }
        // Queue for the welcome and purchase banners. Its show callback fills tvWel through
        // showWelView, and its dismiss callback hides tvWel again.
        joinView = new PushViewUtils(mContext);
        joinView.setDismissCallBack(new PushViewUtils.DismissCallBack() {
            @Override
            public void viewDismiss() {
                tvWel.setVisibility(View.GONE);
            }
        });
        joinView.setShowCallBack(new PushViewUtils.ShowCallBack() {
            @Override
            public void viewShow(View view, Object obj) {
                showWelView(view, obj);
            }
        });
        showLoadProgress();
        // Sets up the preview for the chosen push path and orientation before the room info
        // arrives, so the camera runs behind the info panel.
        if ("Y".equals(orientation)) {//竖屏
            if (noDelay) {
                render_view = findViewById(R.id.render_view);
                // The RTC path renders the local stream into render_view, aspect-filled, and
                // initLocalStream attaches the stream to it.
                render_view.init(null, null);
                render_view.setScalingMode(SurfaceViewRenderer.VHRenderViewScalingMode.kVHRenderViewScalingModeAspectFill);
                initLocalStream();
            } else {
                captureView = findViewById(R.id.captureView);
                initCamera();
            }
            initInputView();
        } else {
            if (noDelay) {
                render_view = findViewById(R.id.render_view);
                render_view.init(null, null);
                render_view.setScalingMode(SurfaceViewRenderer.VHRenderViewScalingMode.kVHRenderViewScalingModeAspectFill);
                initLocalStream();
            } else {
                // In landscape, the pusher path first previews through captureView2.
                // startCountDown later swaps it for a fresh capture view built by initCamera.
                captureView2 = findViewById(R.id.captureView);
                initCamera2();
            }
            //横屏的时候，所有问答功能隐藏
            fl_question.setVisibility(View.GONE);
            // In landscape the card, question and product tools are hidden.
            iv_card.setVisibility(View.GONE);
            iv_qe.setVisibility(View.GONE);
            iv_pro.setVisibility(View.GONE);
            // The landscape chat area is set to half the screen width. On a screen 1080 px wide
            // this gives 540 px.
            ViewGroup.LayoutParams params = chat_container.getLayoutParams();
            params.height = DensityUtils.getScreenWidth() / 2;
            chat_container.setLayoutParams(params);
        }
        // Click listeners are wired last, after every view they use has been found.
        initLister();
    }

    /**
     * Called by joinView for each queued PushData. Type 1 shows the plain join style; any other
     * type uses the purchase background with a shop icon on the left.
     */
    public void showWelView(View welView, Object obj) {
        PushData pushInfo = (PushData) obj;
        tvWel.setVisibility(View.VISIBLE);
        tvWel.setText(pushInfo.text);
        if (pushInfo.type == 1) {
            tvWel.setBackgroundResource(R.drawable.shape_in_wel);
            tvWel.setCompoundDrawables(null, null, null, null);
        } else {
            tvWel.setBackgroundResource(R.drawable.shape_in_buy);
            Drawable drawable = getResources().getDrawable(R.mipmap.icon_shop);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            tvWel.setCompoundDrawablePadding(10);
            tvWel.setCompoundDrawables(drawable, null, null, null);
        }
    }

    @Override
    public void onClick(View v) {
        // The RTC stream switches cameras on its own. The pusher path switches whichever capture
        // view exists and flips preposition each time, so initCamera can restore the same camera
        // later.
        if (v == iv_camera) {
            if (noDelay) {
                if (localStream != null) {
                    localStream.switchCamera();
                }
            } else {
                if (captureView != null) {
                    captureView.switchCamera();
                    preposition = !preposition;
                }
                if (captureView2 != null) {
                    captureView2.switchCamera();
                    preposition = !preposition;
                }
            }
        } else if (v == iv_close) {
            // Before going live (info panel showing) close just leaves; after that it asks for
            // confirmation through the lazily built outDialog.
            if (clInfo.getVisibility() == View.VISIBLE) {
                finish();
            } else {
                if (outDialog == null) {
                    initOutDialog();
                }
                outDialog.show();
            }
        } else if (v == iv_beauty) {//美颜开关
            // Toggles between level 3 and 0 and applies the level to whichever push path is
            // active.
            if (beautyLevel == 3) {
                beautyLevel = 0;
                iv_beauty.setBackgroundResource(R.mipmap.icon_beauty_off);
                baseShowToast("已关闭美颜");
            } else {
                beautyLevel = 3;
                iv_beauty.setBackgroundResource(R.mipmap.icon_beauty_open);
                baseShowToast("已开启美颜");
            }
            if (noDelay) {
                if (localStream != null) {
                    localStream.setBeautifyLevel(beautyLevel);
                }
            } else {
                if (captureView != null) {
                    captureView.setBeautyLevel(beautyLevel);
                }
                if (captureView2 != null) {
                    captureView2.setBeautyLevel(beautyLevel);
                }
            }

        } else if (v == iv_voice) {//开启关闭麦克风
            // The RTC path mutes or unmutes the stream's audio, while the pusher path enables or
            // disables the shared VHAudioCapture created in initCamera or initCamera2.
            voice = !voice;
            if (noDelay) {
                if (localStream != null) {
                    if (voice) {
                        localStream.unmuteAudio(null);
                    } else {
                        localStream.muteAudio(null);
                    }
                }
            } else {
                // Depends on mAudioCapture already being created by initCamera or initCamera2 in
                // initView.
                mAudioCapture.setEnable(voice);
            }
            if (!voice) {
                iv_voice.setBackgroundResource(R.mipmap.icon_voice_close);
                baseShowToast("已关闭麦克风");
            } else {
                iv_voice.setBackgroundResource(R.mipmap.icon_voice_open);
                baseShowToast("已开启麦克风");
            }
        } else if (v == iv_spread) {
            // The @ notice works in two steps: the first tap reveals a non-empty hidden message
            // and swaps in the close icon; any other tap hides the whole notice.
            if (!at_content.isShown() && !TextUtils.isEmpty(at_content.getText())) {
                at_content.setVisibility(View.VISIBLE);
                iv_spread.setImageResource(R.drawable.chat_close);
            } else {
                at_content.setVisibility(View.GONE);
                at_notice_container.setVisibility(View.GONE);
            }

        } else if (v == fl_question) {//问答
            // Clears the new-question dot and fetches the lists. getQuestionAnswerListResult then
            // opens the dialog.
            showLoadProgress();
            qa_an_point.setVisibility(View.GONE);
            present.getQuestionAnswerList(broadcastId);
        } else if (v == clOver) {
        } else if (v == iv_card) {
            // Card, product and question dialogs are rebuilt on each tap. They send through
            // SendCustomMsg, so they follow the current auth_chat choice, and MsgListener forwards
            // messages to them while they are shown.
            cardDialog = new CardDialog(mContext, broadcastId, new SendCustomMsg());
            cardDialog.show();
        } else if (v == iv_pro) {
            proDialog = new ProDialog(mContext, broadcastId, new SendCustomMsg());
            proDialog.show();
        } else if (v == iv_qe) {
            questionDialog = new QuestionDialog(mContext, broadcastId, new SendCustomMsg());
            questionDialog.show();
        } else if (v == iv_more) {
            // Built once with the ban state at that moment. Later changes reach it through
            // setBanned in MsgListener.
            if (bannedDialog == null) {
                bannedDialog = new BannedDialog(mContext, isBanned, broadcastId);
            }
            bannedDialog.show();
        } else if (v == tv_chat) {//输入框
            // Opens the chat input. inputView exists once initInputView has run, either in
            // portrait setup or in startCountDown.
            if (inputView != null) {
                inputView.show(false, null);
            }
        }
    }

    private void initLister() {//初始化监听
        iv_camera.setOnClickListener(this);
        iv_voice.setOnClickListener(this);
        iv_beauty.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        iv_spread.setOnClickListener(this);
        fl_question.setOnClickListener(this);
        iv_card.setOnClickListener(this);
        iv_pro.setOnClickListener(this);
        iv_qe.setOnClickListener(this);
        iv_more.setOnClickListener(this);
        tv_chat.setOnClickListener(this);
        clOver.setOnClickListener(this);
        // Start goes through a fresh info request with info_start set, so the countdown begins
        // only after the server has answered again.
        findViewById(R.id.tv_info_start).setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                showLoadProgress();
                info_start = true;
                if (scan) {
                    present.getBroadcastInfoFromScan(broadcast());
                } else {
                    present.getBroadcastInfo(broadcast());
                }
            }
        });
        // The error screen's button only closes the activity.
        findViewById(R.id.iv_error_btn).setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    public void initInputView() {
        if (inputView == null) {
            // The input view is sized from the keyboard heights saved earlier for portrait and
            // landscape, and is built only once.
            inputView = new InputView(this, KeyBoardManager.getKeyboardHeight(this), KeyBoardManager.getKeyboardHeightLandspace(this));
            inputView.add2Window(this);
            inputView.setClickCallback(new InputView.ClickCallback() {
                @Override
                public void onEmojiClick() {

                }
            });
            inputView.setOnSendClickListener(new InputView.SendMsgClickListener() {
                @Override
                public void onSendClick(String text, InputUser inputUser) {
                    // Empty input is refused with a toast; anything else goes to scheduleSendMsg.
                    if (TextUtils.isEmpty(text)) {
                        baseShowToast("请输入内容");
                    } else {
                        scheduleSendMsg(text);
                    }
                }
            });
            inputView.setOnHeightReceivedListener(new InputView.KeyboardHeightListener() {
                @Override
                public void onHeightReceived(int orientation, int height) {
                    // Orientation 1 is saved as the portrait keyboard height and any other value
                    // as the landscape one, so the next InputView starts at the right size.
                    if (orientation == 1) {
                        KeyBoardManager.setKeyboardHeight(BroadcastActivity.this, height);
                    } else {
                        KeyBoardManager.setKeyboardHeightLandspace(BroadcastActivity.this, height);
                    }
                }
            });
        }
    }

    /**
     * The single send entry point for typed chat and the tool dialogs. auth_chat picks the route
     * on each call, so a CHAT_ADGED change takes effect on the next message.
     */
    private void scheduleSendMsg(String content) {
        if (auth_chat) {
            sendMsgByAuthChat(content);
        } else {
            sendMsgByPaas(content);
        }
    }

    /**
     * Requires broadcastInfoResponse to be loaded. Success is ignored; a failure shows its
     * message.
     */
    private void sendMsgByAuthChat(String content) {
        // The context payload names the sender as host, with the activity's user id, the name and
        // avatar loaded in getBroadcastInfoFinish, and the text.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "app_android");
            jsonObject.put("role", "host");
            jsonObject.put("third_party_user_id", broadcastInfoResponse.getActivity().getUser_id());
            jsonObject.put("nick_name", nickName);
            jsonObject.put("avatar", avatar);
            jsonObject.put("txt", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("activity_id", broadcastId);
        map.put("context", jsonObject.toString());
        // The body carries the activity id and the context JSON as a string, and the request is
        // tracked with addDisposable.
        addDisposable(ApiFactory.getApiSingleton().sendMsg(AppConstants.getRequestBody(map)).compose(ResponseTransformer.handleResult()).compose(SchedulerProvider.getInstance().applySchedulers()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String result) throws Exception {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                baseShowToast(throwable.getMessage());
            }
        }));
    }

    private void sendMsgByPaas(String content) {
        // Without a joined IM room the message is dropped without notice; mIm is set only after
        // the start call succeeds.
        if (mIm != null) {
            try {
                // Builds on the user info string that getBroadcastInfoFinish stored in PelvadorSDK
                // and adds the message text to it.
                JSONObject jsonObject = new JSONObject(PelvadorSDK.getInstance().getmUserInfo());
                jsonObject.put("txt", content);
                try {
                    // Rewrites PelvadorSDK's private mUserInfo field by reflection with the user info
                    // plus "txt". A failure here is only logged, and the message is still sent
                    // below.
                    Field mUserInfoField = PelvadorSDK.class.getDeclaredField("mUserInfo");
                    mUserInfoField.setAccessible(true);
                    mUserInfoField.set(PelvadorSDK.getInstance(), jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A failed send shows the SDK's message, or a generic chat failure text when the
            // message is empty.
            mIm.sendMsg(content, new VHIM.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int code, String msg) {
                    baseShowToast(TextUtils.isEmpty(msg) ? "聊天发送失败" : msg);
                }
            });
        }
    }

    private void handleTimePosition() {
        // Returns if the timer already exists, so repeated start successes do not speed the clock
        // up.
        if (timeService != null) return;
        timeService = new ScheduledThreadPoolExecutor(1);
        TimerTask scheduleSeek = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        // First tick after 1 s, then every 1 s at a fixed rate. Each tick posts to handler, which
        // updates the label.
        timeService.scheduleAtFixedRate(scheduleSeek, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    private void intiIm() {
        // The IM room is joined at most once per activity, on the first start success.
        if (mIm != null) return;
        // Uses the channel room and access token from the loaded info. The same channel is used in
        // MsgListener to drop messages from other rooms.
        mIm = new VHIM(broadcastInfoResponse.getActivity().getChannel_room(), broadcastInfoResponse.getActivity().getAccess_token());
        mIm.setOnMessageListener(new MsgListener());
        // The message listener is set before join so that messages arriving right after joining
        // are not missed.
        mIm.join();
        mIm.setOnConnectChangedListener(new PelvadorConnectService.OnConnectStateChangedListener() {
            @Override
            public void onStateChanged(ConnectServer.State state, int serviceType) {
                // Only the chat server's state reports are logged; all others are ignored.
                if (serviceType == PelvadorConnectService.SERVER_CHAT) {
                    if (state == ConnectServer.State.STATE_CONNECTED) {
                        Log.e("message", "连接成功");
                    } else if (state == ConnectServer.State.STATE_DISCONNECT) {
                        Log.e("message", "连接失败");
                    } else if (state == ConnectServer.State.STATE_CONNECTIONG) {
                        Log.e("message", "连接中");
                    }
                }
            }
        });
    }

    private void initOutDialog() {
        // Confirmation for ending the broadcast. The first button only dismisses it (continue),
        // and the second one ends the broadcast.
        outDialog = new OutDialogBuilder()
                .infoTitle("确定结束当前直播?")
                .tv1("继续直播")
                .tv2("结束直播")
                .clickLister2(new OutDialog.ClickLister() {
                    @Override
                    public void click() {
                        // Set first so that onResume and a pending countdown finish do not restart
                        // the push while ending.
                        finish = true;
                        // While flRoot is visible the room never went live (panel or countdown),
                        // so the activity just closes without calling the server.
                        if (flRoot.getVisibility() == View.VISIBLE) {
                            finish();
                        } else {
                            // A landscape room rotates back to portrait and shows the image view
                            // behind the statistics screen.
                            if ("N".equals(orientation)) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                findViewById(R.id.image).setVisibility(View.VISIBLE);
                            }
                            iv_like.setVisibility(View.GONE);
                            iv_close.setVisibility(View.GONE);
                            iv_camera.setVisibility(View.GONE);
                            findViewById(R.id.tv_wel).setVisibility(View.GONE);
                            findViewById(R.id.tv_like_num).setVisibility(View.GONE);
                            iv_beauty.setVisibility(View.GONE);
                            findViewById(R.id.rl_user).setVisibility(View.GONE);
                            tv_chat.setVisibility(View.GONE);
                            findViewById(R.id.recycle_view).setVisibility(View.GONE);
                            // Asks the server to end the broadcast. overBroadcastSuccess then
                            // stops the push and loads the statistics shown in clOver.
                            present.overBroadcast(finishBroadcast());
                            clOver.setVisibility(View.VISIBLE);
                            showLoadProgress();
                            // Stops the live timer so the shown time freezes at the moment of
                            // ending.
                            if (timeService != null) {
                                timeService.shutdown();
                            }
                        }
                    }
                }).build(mContext);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Once finished, resuming does nothing, so neither path can restart.
        if (finish) return;
        isResume = true;
        // The RTC path unpublished in onPause, so returning rebuilds the stream on render_view and
        // asks the server whether the room is still live. getBroadcastStatus then either
        // republishes or shows the end screen.
        if (isPush && render_view != null && noDelay && pelvadorRTC != null && localStream != null) {
            localStream.removeAllRenderView();
            // initLocalStream disposes of the old stream and returns the new one. The mute state
            // is reapplied from voice because the new stream does not know it.
            localStream = initLocalStream();
            localStream.removeAllRenderView();
            localStream.addRenderView(render_view);
            if (voice) {
                localStream.unmuteAudio(null);
            } else {
                localStream.muteAudio(null);
            }
            showLoadProgress();
            present.getBroadcastStatus(broadcast());
        } else {
            // The pusher path resumes on its own only when it was paused and is not already
            // pushing.
            if (!noDelay && pusher != null && pusher.resumeAble() && pusher.getState() != Constants.State.START) {
                showLoadProgress();
                pusher.resume();
            }
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Pushing pauses while in the background; onResume resumes it.
        if (!noDelay && pusher != null && pusher.getState() == Constants.State.START) {
            pusher.pause();
        }
        // The RTC path stops publishing in the background. isPush limits this to rooms whose
        // bypass broadcast has started.
        if (isPush && render_view != null && noDelay && pelvadorRTC != null) {
            pelvadorRTC.unpublish();
        }
        isResume = false;
    }

    /**
     * Called by starBroadcastSuccess on the pusher path. An active push is paused; otherwise a
     * paused pusher resumes, or a new push starts into the live room with the access token.
     */
    public void startBroadcast() {
        if (pusher.getState() == Constants.State.START) {//开始直播
            pusher.pause();
            return;
        } else {
            if (!noDelay && pusher.resumeAble()) {
                pusher.resume();
            } else {
                pusher.start(broadcastInfoResponse.getActivity().getLive_room(), broadcastInfoResponse.getActivity().getAccess_token());
            }
        }
    }

    /**
     * Hides the info panel and shows a 3-second countdown over flRoot. When it ends, the chosen
     * push path starts and the live controls appear.
     */
    private void startCountDown() {
        clInfo.setVisibility(View.GONE);
        flRoot.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        tvTimeNum.setVisibility(View.VISIBLE);
        if (broadcastInfoResponse != null) {
            if (noDelay) {
                // The RTC path only needs the screen rotated; its stream size was already chosen
                // from orientation.
                if ("N".equals(orientation)) {// 横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
                }
            } else {
                // The landscape pusher path drops the preview capture view and rotates the screen,
                // then initCamera builds a new capture view and pusher in flPlay with the
                // landscape setting.
                if ("N".equals(orientation)) {//横屏
                    captureView2.setVisibility(View.GONE);
                    captureView2.release();
                    captureView2 = null;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
                    initCamera();//初始化摄像头
                }
            }
        }
        // Makes sure the input view exists. In landscape this is its first creation, after the
        // rotation.
        initInputView();
        // The timer is made once and restarted on later calls; onFinish checks finish, so a timer
        // that completes after ending does nothing.
        if (mCount == null) {
            mCount = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Shows whole seconds rounded up: about 2990 ms left shows 3, about 1990 shows
                    // 2 and about 990 shows 1.
                    tvTimeNum.setText(String.valueOf(millisUntilFinished / 1000 + 1));
                }

                @Override
                public void onFinish() {
                    // Skips the start if the host ended or the room was disabled during the
                    // countdown.
                    if (finish) return;
                    if (noDelay) {
                        // RTC start, step one: init with the room ids and token from roomInfo as
                        // administrator. The chain then runs enterRoom, onDidConnect (publish),
                        // onStreamMixed (bypass broadcast) and finally present.starBroadcast.
                        pelvadorRTC.init(roomInfo.activity.getHd_room(), roomInfo.activity.getAccess_token(), roomInfo.activity.getLive_room(), "live", "administrator", new VHInteractive.InitCallback() {
                            @Override
                            public void onSuccess() {
                                JSONObject params = new JSONObject();
                                try {
                                    // The join id is the user id with "_host" appended, so an id
                                    // of 42 joins as 42_host.
                                    params.put("join_uid", roomInfo.activity.getUser_id() + "_host");
                                    params.put("join_uname", roomInfo.activity.getSponsor());
                                    params.put("join_role", "host");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Entering the room leads to MyRtcLister.onDidConnect, which
                                // publishes the local stream.
                                pelvadorRTC.enterRoom(params.toString());
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                baseShowToast(msg);
                            }
                        });
                    } else {
                        // Pusher start: the server call answers in starBroadcastSuccess, which
                        // starts the pusher itself.
                        present.starBroadcast(broadcast());
                    }
                    // Swaps the countdown overlay for the live controls, chat list and input bar
                    // while the start is in progress.
                    showLoadProgress();
                    progressBar.setVisibility(View.GONE);
                    tvTimeNum.setVisibility(View.GONE);
                    flRoot.setVisibility(View.GONE);
                    iv_like.setVisibility(View.VISIBLE);
                    iv_close.setVisibility(View.VISIBLE);
                    iv_beauty.setVisibility(View.VISIBLE);
                    iv_camera.setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_like_num).setVisibility(View.VISIBLE);
                    findViewById(R.id.rl_user).setVisibility(View.VISIBLE);
                    tv_chat.setVisibility(View.VISIBLE);
                    findViewById(R.id.recycle_view).setVisibility(View.VISIBLE);
                }
            };
        }
        mCount.start();
    }

    /**
     * Preview-only setup for the landscape pusher path while the info panel shows. It creates the
     * audio capture the voice button uses and configures captureView2 through a throwaway pusher.
     */
    private void initCamera2() {//横屏初始化摄像头
        mAudioCapture = new VHAudioCapture();
        // Same bitrate and stream type as initCamera, but screenOri 1, the value initCamera uses
        // for portrait.
        VHLivePushConfig livePushConfig = new VHLivePushConfig(3);
        livePushConfig.videoBitrate = 1300;
        livePushConfig.screenOri = 1;
        livePushConfig.streamType = 1;
        // 不保留引用，推流对象在initCamera中重新创建
        new VHLivePusher(captureView2, mAudioCapture, livePushConfig);
        // Draw mode 2 and one camera switch, matching what initCamera does when preposition is
        // true.
        captureView2.setCameraDrawMode(2);
        captureView2.switchCamera();
        captureView2.setBeautyLevel(beautyLevel);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back follows the same rule as the close button and is always consumed, so the system
        // never closes the activity by itself here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (clInfo.getVisibility() == View.VISIBLE) {
                finish();
            } else {
                if (outDialog == null) {
                    initOutDialog();
                }
                outDialog.show();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Replaces any existing local stream (disposing the old one) and creates pelvadorRTC on first
     * use. Returns the new stream, or the unchanged current one when the parameters cannot be
     * built.
     */
    public Stream
    initLocalStream() {
        //设置用户信息
        JSONObject info = new JSONObject();
        try {
            info.put("nickName", UserManger.getUserResponseName());
            info.put("role", "host");
            info.put("avatar", UserManger.getUserResponsePic());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject params = new JSONObject();
        try {
            // Stream shape: 25 fps, 720x1280 in portrait or 1280x720 in landscape, with the
            // bitrate allowed between 1000 and 2000 kbps and starting at 1500.
            params.put("videoFps", 25);
            if ("Y".equals(orientation)) {//竖屏
                params.put("videoWidth", 720);
                params.put("videoHeight", 1280);
            } else {
                params.put("videoWidth", 1280);
                params.put("videoHeight", 720);
            }
            params.put("minBitrateKbps", 1000);
            params.put("currentBitrateKbps", 1500);
            params.put("maxBitrateKbps", 2000);
            // Audio and video together, with two spatial layers.
            params.put("streamType", Stream.PelvadorStreamType.PelvadorStreamTypeAudioAndVideo.getValue());
            params.put("numSpatialLayers", 2);
        } catch (JSONException e) {
            e.printStackTrace();
            return localStream;
        }
        // The old stream is disposed of before a new one is created, so at most one local stream
        // is held.
        if (localStream != null) {
            localStream.dispose();
            localStream = null;
        }
        // The RTC client is built once and reused; MyRtcLister receives its room events.
        if (pelvadorRTC == null) {
            pelvadorRTC = new VHInteractive(this, new MyRtcLister());
        }
        // The info JSON carries the account name, the host role and the avatar to the room.
        localStream = pelvadorRTC.createLocalStream(params, info.toString());
        localStream.removeAllRenderView();
        localStream.addRenderView(render_view);
        // Beautify is enabled here, while the beauty button sets the level.
        localStream.setEnableBeautify(true);
        return localStream;
    }

    /**
     * Builds the pusher for the non-RTC path, creating a capture view in flPlay when none exists,
     * which is the landscape case after captureView2 was dropped.
     */
    private void initCamera() {
        // flPlay is cleared first so only the new capture view sits in it.
        if (captureView == null) {
            captureView = new VHVideoCaptureView(mContext);
            flPlay.removeAllViews();
            flPlay.addView(captureView);
        }
        mAudioCapture = new VHAudioCapture();
        VHLivePushConfig livePushConfig = new VHLivePushConfig(3);
        livePushConfig.videoBitrate = 1300;
        // screenOri is 0 for landscape ("N") and 1 otherwise.
        if ("N".equals(orientation)) {
            livePushConfig.screenOri = 0;
        } else {
            livePushConfig.screenOri = 1;
        }
        livePushConfig.streamType = 1;
        // A new audio capture and pusher replace any earlier ones, and the voice button then
        // toggles this audio capture.
        pusher = new VHLivePusher(captureView, mAudioCapture, livePushConfig);
        captureView.setCameraDrawMode(2);
        // Switches camera when preposition is true, matching the preview's camera choice.
        if (preposition) {
            captureView.switchCamera();
        }
        captureView.setBeautyLevel(beautyLevel);
        // The pusher's state drives the loading indicator and closes retry dialogs once pushing
        // starts.
        pusher.setListener(new VHPlayerListener() {
            @Override
            public void onStateChanged(Constants.State state) {
                switch (state) {
                    // Reaching START means pushing works again, so any network or error retry
                    // dialog is dismissed.
                    case START:
                        if (netError != null && netError.isShowing()) {
                            netError.dismiss();
                        }
                        if (playError != null && playError.isShowing()) {
                            playError.dismiss();
                        }
                        baseShowToast("直播开始");
                        hideLoadProgress();
                        break;
                    case STOP:
                        hideLoadProgress();
                        break;
                    // Idle and buffering both show the loading indicator until START or STOP hides
                    // it.
                    case IDLE:
                    case BUFFER:
                        showLoadProgress();
                        break;
                }
            }

            @Override
            public void onEvent(int eventCode, String msg) {
                switch (eventCode) {

                }
            }

            @Override
            public void onError(int type, int code, String msg) {
                // Errors after a remote disable are ignored, since the room is already ending.
                if (forbid) return;
                hideLoadProgress();
                // While a retry dialog is already showing, later errors only toast their type and
                // code, so dialogs do not stack.
                if (netError != null && netError.isShowing()) {
                    showToast("直播错误(" + type + "_" + code + ")");
                } else if (playError != null && playError.isShowing()) {
                    showToast("直播错误(" + type + "_" + code + ")");
                } else {
                    // Error dialog titled with type and code, for example type 2 and code 5 give
                    // "直播错误(2_5)". It stays open on click and closes only when a retry goes ahead.
                    playError = new OutDialogBuilder()
                            .layout(R.layout.dialog_hint)
                            .infoTitle("直播错误(" + type + "_" + code + ")")
                            .tv2("重新推流")
                            .color2(R.color.color_FC5659)
                            .dismiss2(false)
                            .clickLister2(new OutDialog.ClickLister() {
                                @Override
                                public void click() {
                                    // Blocked while the network is down; otherwise it closes and
                                    // resumes the pusher if it can.
                                    if (networkError) {
                                        baseShowToast("请检查网络设置");
                                    } else {
                                        playError.dismiss();
                                        if (!noDelay && pusher != null && pusher.resumeAble()) {
                                            pusher.resume();
                                        }
                                    }
                                }
                            })
                            .build(mContext);
                    playError.show();
                }
            }
        });
    }

    @Override
    public void starBroadcastSuccess(String data) {//发起开始广播成功
        // The start answer is JSON. An optional give_like count seeds the like counter.
        com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(data);
        if (jsonObject.containsKey("give_like")) {
            likeNum = jsonObject.getInteger("give_like");
            tvLikeNum.setText(BaseUtil.intChange2Str(likeNum));
        }
        if (!noDelay) {
            // Only the pusher path needs starting here, since the RTC stream is already published
            // by this point.
            startBroadcast();
        }
        // Joins chat and starts the live timer; both guard against running twice.
        intiIm();
        handleTimePosition();
        hideLoadProgress();
    }

    @Override
    public void overBroadcastSuccess(String message) {//发起结束广播成功
        // Loads the statistics for the end screen and answers in getBroadcastResult.
        present.getBroadcastResult(broadcast());
        showLoadProgress();
        if (!TextUtils.isEmpty(message)) {
            showToast(message);
        }
        // The RTC path stops publishing and calls broadcastRoom with 2, where onStreamMixed used 1
        // to start the bypass.
        if (noDelay && pelvadorRTC != null) {
            pelvadorRTC.unpublish();
            pelvadorRTC.broadcastRoom(2, null);
        }
        if (!noDelay) {
            if (pusher != null) {
                pusher.stop();
            }
        }
    }

    @Override
    public void getBroadcastInfoFinish(BroadcastInfoResponse data, String msg) {
        // Handles both info loads. An error message closes the activity; a start-button reload
        // goes to the countdown; the first load fills the user info and the info panel.
        hideLoadProgress();
        // Stored before the checks, so the start-button reload refreshes the room ids used by the
        // RTC init.
        roomInfo = data;
        if (!TextUtils.isEmpty(msg)) {
            showToast(msg);
            finish();
        } else {
            // The reload returns before touching broadcastInfoResponse, which keeps the data from
            // the first load.
            if (info_start) {
                info_start = false;
                startCountDown();
                return;
            }
            if (data.report_data != null) {
                LogInfo.getInstance().setExtraData(data.report_data.report_extra);
            }
            // The logged-in user's profile wins; the host info from the response is used only when
            // no user response is held.
            if (UserManger.mUserResponse != null) {//用户信息
                avatar = getImageUrl(UserManger.getUserResponsePic());
                nickName = UserManger.getUserResponseName();
            } else if (data.getHost() != null) {
                avatar = getImageUrl(data.getHost().getAvatar());
                nickName = data.getHost().getNickname();
            }
            // This string is what sendMsgByPaas later extends with the message text.
            PelvadorSDK.getInstance().setUserInfo(new UserInfoData(data.getActivity().getUser_id(), nickName, avatar, "host", "3", "1", "0").toString());
            userId = data.getActivity().getUser_id();
            Glide.with(this).load(avatar).apply(new RequestOptions().placeholder(R.mipmap.ic_avatar).error(R.mipmap.ic_avatar).transforms(new CircleCrop())).into(ivTopAvatar);
            Glide.with(this).load(avatar).apply(new RequestOptions().placeholder(R.mipmap.ic_avatar).error(R.mipmap.ic_avatar).transforms(new CircleCrop())).into(ivOverAvatar);
            tvOverName.setText(BaseUtil.getLimitString(nickName));
            // From here on, chat, IM, pushing and the message filter can read the activity data.
            broadcastInfoResponse = data;
            // The server's playback flag becomes the default_reply sent when ending.
            default_reply = data.getActivity().getIs_playback();
            clInfo.setVisibility(View.VISIBLE);
            flRoot.setVisibility(View.VISIBLE);
            initInfo();
        }
    }

    @Override
    public void getBroadcastStatus(String status, String msg) {
        hideLoadProgress();
        if (!TextUtils.isEmpty(msg)) {
            baseShowToast(msg);
        } else {
            // A room the server already ended or moved to playback gets the end screen and
            // statistics, with a toast saying it ended after too long in the background.
            if ("FINISH".equals(status) || "PLAYBACK".equals(status)) {
                showToast("切到后台超时，已自动结束直播");
                if ("N".equals(orientation)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    findViewById(R.id.image).setVisibility(View.VISIBLE);
                }
                iv_like.setVisibility(View.GONE);
                iv_close.setVisibility(View.GONE);
                iv_camera.setVisibility(View.GONE);
                findViewById(R.id.tv_wel).setVisibility(View.GONE);
                findViewById(R.id.tv_like_num).setVisibility(View.GONE);
                iv_beauty.setVisibility(View.GONE);
                findViewById(R.id.rl_user).setVisibility(View.GONE);
                tv_chat.setVisibility(View.GONE);
                findViewById(R.id.recycle_view).setVisibility(View.GONE);
                present.getBroadcastResult(broadcast());
                clOver.setVisibility(View.VISIBLE);
                showLoadProgress();
            } else {
                // A room that is still live republishes the stream rebuilt in onResume.
                pelvadorRTC.publish();
            }
        }
    }

    /**
     * Normalizes a time string to the TIME_PATTERN form. Parsing ignores trailing text, so a value
     * with seconds comes back cut to minutes, and a value that cannot be parsed comes back
     * unchanged.
     */
    public static String dateToString(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_PATTERN);
        String formatted = date;
        try {
            Date parsed = sdf.parse(date);
            formatted = sdf.format(parsed.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatted;
    }

    /**
     * Fills the info panel and reads the chat and ban settings; without loaded info the activity
     * closes.
     */
    private void initInfo() {
        if (broadcastInfoResponse == null) {
            finish();
            return;
        }
        BroadcastInfoResponse.ActivityBean activityBean = broadcastInfoResponse.getActivity();
        // Only the exact string "1" turns on auth chat; any other value, null included, leaves it
        // off.
        auth_chat = TextUtils.equals(activityBean.getAuth_chat(), "1");
        if (broadcastInfoResponse.setting != null) {
            // The ban state is read only when a setting block is present, and only "Y" counts as
            // banned.
            isBanned = TextUtils.equals(broadcastInfoResponse.setting.gag, "Y");
        }
        TextView tvTag = findViewById(R.id.tv_info_tag);
        TextView tvTime = findViewById(R.id.tv_info_time);
        TextView tvTitle = findViewById(R.id.tv_info_title);
        TextView tvName = findViewById(R.id.tv_info_name);
        TextView tvOrientation = findViewById(R.id.tv_info_orientation);
        TextView tvDelay = findViewById(R.id.tv_info_delay);
        tvTime.setText(dateToString(activityBean.getStart_time()));
        tvTitle.setText(activityBean.getTitle());
        tvName.setText(BaseUtil.getLimitString(activityBean.getSponsor()));
        tvOrientation.setText(TextUtils.equals("Y", activityBean.getIs_portrait()) ? "竖屏" : "横屏");
        // The delay label reads delay_status "Y" as no delay; any other value shows the delay
        // text.
        tvDelay.setText(getString(TextUtils.equals("Y", activityBean.delay_status) ? R.string.no_delay : R.string.delay));
        if ("LIVING".equals(activityBean.getStatus())) {
            tvTag.setBackgroundResource(R.drawable.shape_tag_blue);
            MyImageSpan myImageSpan = new MyImageSpan(mContext, R.mipmap.icon_live);
            // The two leading spaces leave room for the live icon, which replaces the first
            // character through the span over 0..1.
            SpannableString spannableString = new SpannableString("  直播中");
            spannableString.setSpan(myImageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tvTag.setText(spannableString);
        } else if ("FINISH".equals(activityBean.getStatus())) {
            tvTag.setText("结束");
            tvTag.setBackgroundResource(R.drawable.shape_tag_gray);
        } else if ("PLAYBACK".equals(activityBean.getStatus())) {
            tvTag.setText("回放");
            tvTag.setBackgroundResource(R.drawable.shape_tag_gray);
        } else if ("PREPARE".equals(activityBean.getStatus())) {
            tvTag.setText("预告");
            tvTag.setBackgroundResource(R.drawable.shape_tag_gray);
        }
    }

    @Override
    public void starBroadcastFail(int code, String msg) {
        hideLoadProgress();
        if (code == 60203) {
            OutDialog outDialog = new OutDialogBuilder()
                    .layout(R.layout.dialog_hint)
                    .infoTitle("您的直播套餐已用尽，无法发起直播。")
                    .clickLister2(new OutDialog.ClickLister() {
                        @Override
                        public void click() {
                            finish();
                        }
                    })
                    .build(mContext);
            outDialog.show();
        } else {
            baseShowToast(msg);
            finish();
        }
    }

    @Override
    public void getBroadcastResult(BroadcastStatisticInfoResponse data) {
        hideLoadProgress();
        tvOverTime.setText(CommonUtil.converLongTimeToStr(Long.parseLong(data.getLIVE_TIME()) * 1000));
        tvChatNum.setText(data.getCHAT_NUM());
        tvOverLikeNum.setText(data.getGIVE_LIKE());
        tvLookOverNum.setText(data.getUSER_TOTAL());
        tvShareNum.setText(data.getSHARE_NUM());
        tvInviteNum.setText(data.getINVITE_NUM());
    }

    @Override
    public void getQuestionAnswerListResult(boolean isSuccess, String message, QuestionAnswerListDataBean answerListData, QuestionAnswerListDataBean questionListData) {//获取直播间的问答列表
        hideLoadProgress();
        List<QuestionAnswerListDataBean.ListsBean> questionAnswerLists = new ArrayList<>();
        List<QuestionAnswerListDataBean.ListsBean> questionLists = new ArrayList<>();
        if (isSuccess) {
            if (answerListData == null) {
                showToast("没有更多问答数据");
            } else {
                questionAnswerLists = answerListData.lists;
            }
            if (questionListData != null) {
                questionLists = questionListData.lists;
            }
            if (ListUtils.isEmpty(questionAnswerLists)) {
                showToast("没有更多问答数据");
            }
            // The dialog's show flag is true only when the answer list exists and its show value
            // is "1".
            boolean show = answerListData != null && TextUtils.equals("1", answerListData.show);
            // Kept in a field so MsgListener can forward messages to it and check whether it is
            // open.
            questionAnswerDialog = new QuestionAnswerDialog(mContext, broadcastId, show, questionAnswerLists, questionLists);
            questionAnswerDialog.show();
        } else {
            showToast(message);
        }
    }

    @Override
    public void showToast(String msg) {
        hideLoadProgress();
        baseShowToast(msg);
    }

    /**
     * Renders each chat row as one span-built line: optional role icon, yellow name, blue @ names,
     * white text, then up to two lines of image thumbnails.
     */
    public class ChatAdapter extends BaseQuickAdapter<MessageChatData, BaseViewHolder> {

        public ChatAdapter() {
            super(R.layout.item_chat_list);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder helper, MessageChatData item) {
            TextView tvText = helper.getView(R.id.tv_text);
            ImageView ivIcon = helper.getView(R.id.image);
            // Two leading spaces are kept even without a name, so a role icon always has a
            // character to replace.
            String nickName = "  ";
            if (!TextUtils.isEmpty(item.getNickname())) {
                nickName = "  " + BaseUtil.getLimitString(item.getNickname()) + "：";
            }
            SpannableStringBuilder ssb = new SpannableStringBuilder(nickName);
            if (!TextUtils.isEmpty(nickName)) {
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#FEF5B1"));
                // The name color covers the whole prefix, including the two spaces.
                ssb.setSpan(fcs, 0, nickName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ImChatData data = item.imChatData;
            ivIcon.setVisibility(View.GONE);
            helper.getView(R.id.tv_hint).setVisibility(View.GONE);
            helper.getView(R.id.tv_num).setVisibility(View.GONE);
            // Gift and reward rows use a separate layout: one leading space is removed, the item
            // image is loaded, and the hint shows the gift name (up to 6 chars) or the amount. The
            // method returns early, skipping role icons and images.
            if (data != null && !TextUtils.isEmpty(data.type)) {
                ivIcon.setVisibility(View.VISIBLE);
                helper.getView(R.id.tv_hint).setVisibility(View.VISIBLE);
                // Leaves one space before the name in this layout.
                ssb.delete(0, 1);
                tvText.setText(ssb);
                Glide.with(mContext).load(getImageUrl(data.image_url)).into(ivIcon);
                if (TextUtils.equals(data.type, "gift")) {
                    helper.setText(R.id.tv_hint, "赠送" + BaseUtil.getLimitString(data.name, 6));
                    helper.setText(R.id.tv_num, "x" + data.num + " ");
                    helper.getView(R.id.tv_num).setVisibility(View.VISIBLE);
                } else if (TextUtils.equals(data.type, "reward")) {
                    helper.setText(R.id.tv_hint, "打赏 " + data.money + "元");
                }
                return;
            }
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#C7D1FF"));
            String spanTxt = "";
            // The @ text is trimmed and given one trailing space before it is colored.
            if (item.getAtData() != null) {
                spanTxt = item.getAtData().trim() + " ";
            }
            if (!TextUtils.isEmpty(spanTxt)) {
                ssb.append(spanTxt);
                // The blue span starts right after the name prefix and covers exactly the appended
                // @ text.
                ssb.setSpan(fcs, nickName.length(), spanTxt.length() + nickName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ForegroundColorSpan fcs2 = new ForegroundColorSpan(Color.parseColor("#FFFFFF"));
            // The trimmed length sets the white span's end, while the appended text goes through
            // EmojiUtils.
            String textTxt = item.getText_content().trim();
            if (!TextUtils.isEmpty(textTxt)) {
                ssb.append(EmojiUtils.getEmojiText(mContext, item.getText_content()));
                // The white span starts after both the prefix and the @ text.
                ssb.setSpan(fcs2, nickName.length() + spanTxt.length(), textTxt.length() + nickName.length() + spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Host, assistant and admin rows, in lower or upper case, get an icon over the first
            // space. Any other role removes both leading spaces, which shifts every span left by
            // two.
            switch (item.getRole()) {

                case "host":
                case "HOST":
                    ssb.setSpan(new MyImageSpan(mContext, R.drawable.icon_chat_main), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    break;
                case "assistant":
                case "ASSISTANT":
                    ssb.setSpan(new MyImageSpan(mContext, R.drawable.icon_chat_assistant), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    break;
                case "admin":
                case "ADMIN":
                    ssb.setSpan(new MyImageSpan(mContext, R.drawable.icon_chat_admin), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    break;
                default:
                    // Removing the spaces keeps the line from starting with blank space when no
                    // icon is drawn.
                    ssb.delete(0, 2);
                    break;
            }
            tvText.setText(ssb);
            FlowImageLayout fl_image = helper.getView(R.id.fl_image);
            // Thumbnails wrap onto at most two lines.
            fl_image.setMaxLines(2);
            if (!ListUtils.isEmpty(item.images)) {
                ViewGroup.LayoutParams params = fl_image.getLayoutParams();
                // The width is 55 dp per image for up to four images, so 6 images give 220 dp and
                // the rest wrap below.
                params.width = DensityUtils.dpToPxInt(55 * Math.min(item.images.size(), 4));
                fl_image.setLayoutParams(params);
                fl_image.setVisibility(View.VISIBLE);
                helper.getView(R.id.image_line).setVisibility(View.VISIBLE);
                // Rows are recycled, so old thumbnails are removed before adding this row's
                // images.
                fl_image.removeAllViews();
                for (int i = 0; i < item.images.size(); i++) {
                    ImageView imageView = new ImageView(mContext);
                    imageView.setBackgroundResource(R.drawable.chat_bg_image);
                    Glide.with(mContext).load(item.images.get(i)).apply(new RequestOptions().transforms(new GlideRoundTransform(mContext, 2))).into(imageView);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(DensityUtils.dpToPxInt(50), DensityUtils.dpToPxInt(50)));
                    fl_image.addView(imageView);
                    // Each thumbnail opens the preview at its own index in the row's image list.
                    int finalI = i;
                    imageView.setOnClickListener(new OnNoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View view) {
                            PhotoPreviewDialog previewDialog = new PhotoPreviewDialog(mContext, item.images, finalI);
                            previewDialog.show();
                        }
                    });
                }
            } else {
                helper.getView(R.id.image_line).setVisibility(View.GONE);
                fl_image.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Handles every IM message in the room: it drops incomplete or foreign ones, passes each to
     * any open tool dialog, then acts on its type.
     */
    private class MsgListener implements VHIM.OnMessageListener {
        /**
         * Holds the image list of the latest text or image message.
         */
        JSONArray array;

        @Override
        public void onMessage(String data) {
            try {
                ResponseImMessageInfo messageInfo = JSON.parseObject(data, ResponseImMessageInfo.class);
                // Messages without data or service type are skipped.
                if (TextUtils.isEmpty(messageInfo.getData())
                        || TextUtils.isEmpty(messageInfo.getService_type())) {
                    return;
                }
                // Messages from another channel are ignored; this reads broadcastInfoResponse,
                // which is loaded before the IM room is joined.
                if (!TextUtils.equals(messageInfo.getChannel(), broadcastInfoResponse.getActivity().getChannel_room()))
                    return;
                JSONObject jsonObject = null;
                JSONObject contextObject = null;
                String role = "1";
                String type = "-1";
                String nick_name = "";
                try {
                    // The type comes from the data JSON. If that data is not JSON, type stays "-1"
                    // and no case below matches.
                    jsonObject = new JSONObject(messageInfo.getData());
                    type = jsonObject.optString("type");
                } catch (Exception e) {

                }
                // The context gives the sender's name (nick_name, else nickname) and role; role
                // stays "1" when there is no context.
                if (!TextUtils.isEmpty(messageInfo.getContext())) {
                    contextObject = new JSONObject(messageInfo.getContext());
                    if (TextUtils.isEmpty(nick_name))
                        nick_name = contextObject.optString("nick_name");
                    if (TextUtils.isEmpty(nick_name))
                        nick_name = contextObject.optString("nickname");
                    role = contextObject.optString("role");
                }
                // Each open tool dialog gets the raw message and its type, whatever the type is.
                if (cardDialog != null && cardDialog.isShowing()) {
                    cardDialog.setMsgData(messageInfo, type);
                }
                if (questionDialog != null && questionDialog.isShowing()) {
                    questionDialog.setMsgData(messageInfo, type);
                }
                if (proDialog != null && proDialog.isShowing()) {
                    proDialog.setMsgData(messageInfo, type);
                }
                if (questionAnswerDialog != null && questionAnswerDialog.isShowing()) {
                    questionAnswerDialog.setMsgData(messageInfo, type);
                }
                // The viewer count carried by the message; 0 leaves the shown count unchanged.
                int uv = messageInfo.getUv();
                switch (type) {
                    // Only custom-service messages count. A TOAST_NUM body adds one like to the
                    // counter.
                    case "MARKET_TOOL":
                        if (!TextUtils.equals("service_custom", messageInfo.getService_type()))
                            return;
                        if (!TextUtils.isEmpty(jsonObject.optString("body"))) {
                            QuestionAnswerPushData fromData = JSON.parseObject(jsonObject.optString("body"), QuestionAnswerPushData.class);
                            if (TextUtils.equals(fromData.type, "TOAST_NUM")) {
                                likeNum++;
                                tvLikeNum.setText(BaseUtil.intChange2Str(likeNum));
                            }
                        }
                        break;
                    // A pushed question shows the new-question dot unless the question dialog is
                    // open.
                    case "QUESTION_PUSH":
                        if (!TextUtils.equals("service_custom", messageInfo.getService_type()))
                            return;
                        if (!TextUtils.isEmpty(jsonObject.optString("body"))) {
                            QuestionAnswerPushData fromData = JSON.parseObject(jsonObject.optString("body"), QuestionAnswerPushData.class);
                            if (fromData != null && fromData.question_field != null) {
                                if (questionAnswerDialog != null) {
                                    if (!questionAnswerDialog.isShowing()) {
                                        qa_an_point.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    qa_an_point.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;
                    // An answered question uses the same dot rule, keyed on the body's question
                    // field.
                    case "QUESTION_ANSWER":
                        if (!TextUtils.equals("service_custom", messageInfo.getService_type()))
                            return;
                        if (!TextUtils.isEmpty(jsonObject.optString("body"))) {
                            QuestionAnswerPushData fromData = JSON.parseObject(jsonObject.optString("body"), QuestionAnswerPushData.class);
                            if (fromData != null && fromData.question != null) {
                                if (questionAnswerDialog != null) {
                                    if (!questionAnswerDialog.isShowing()) {
                                        qa_an_point.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    qa_an_point.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;
                    // A purchase with a buyer name queues a type 2 banner that says the buyer
                    // bought goods.
                    case "ORDER_PAY":
                        if (!TextUtils.isEmpty(jsonObject.optString("body"))) {
                            com.alibaba.fastjson.JSONObject fromData = JSON.parseObject(jsonObject.optString("body"));
                            if (fromData.containsKey("nick_name")) {
                                joinView.intoShowEnter(tvWel, new PushData(BaseUtil.getLimitString(fromData.getString("nick_name")) + "  购买了商品", 2));
                            }
                        }
                        break;
                    // The host's own join is ignored entirely, including its viewer count. Others
                    // update the count and, if named, queue a type 1 welcome banner.
                    case "Join":
                        if ("host".equals(role)) return;
                        if (uv != 0) {
                            tvLookNum.setText(String.format("%s次观看", BaseUtil.intChange2Str(uv)));
                        }
                        if (TextUtils.isEmpty(nick_name)) return;
                        joinView.intoShowEnter(tvWel, new PushData(BaseUtil.getLimitString(nick_name) + " 来了", 1));
                        break;
                    // Leaving only updates the viewer count.
                    case "Leave":
                        if (uv != 0) {
                            tvLookNum.setText(String.format("%s次观看", BaseUtil.intChange2Str(uv)));
                        }
                        break;
                    // Shows a notice dialog with the no_flow string text.
                    case "ONLINE_USER_PASS":
                        new OutDialogBuilder()
                                .layout(R.layout.dialog_hint)
                                .infoTitle(getResources().getString(R.string.no_flow))
                                .build(mContext).show();
                        break;
                    // Room-wide mute on: records it and updates the mute dialog if one exists.
                    case "GAG_ALL":
                        baseShowToast(R.string.banned_open);
                        isBanned = true;
                        if (bannedDialog != null) {
                            bannedDialog.setBanned(true);
                        }
                        break;
                    case "DISABLE_GAG_ALL":
                        isBanned = false;
                        baseShowToast(R.string.banned_close);
                        if (bannedDialog != null) {
                            bannedDialog.setBanned(false);
                        }
                        break;
                    // Removes the first row equal to a probe row built from the deleted message's
                    // id, as decided by MessageChatData's equals.
                    case "DELETE_MESSAGE":
                        if (!TextUtils.isEmpty(jsonObject.optString("body"))) {
                            com.alibaba.fastjson.JSONObject fromData = JSON.parseObject(jsonObject.optString("body"));
                            if (fromData.containsKey("msg_id")) {
                                String msgId = fromData.getString("msg_id");
                                MessageChatData deleted = new MessageChatData(msgId);
                                if (adapter.getData().contains(deleted)) {
                                    adapter.remove(adapter.getData().indexOf(deleted));
                                }
                            }
                        }
                        break;
                    // These two types are received but cause no action here.
                    case "LIVE_FLOW_PASS":
                    case "FINISH_LIVE":
                        break;
                    // Chat text and images, accepted only from the IM service.
                    case "text":
                    case "image":
                        if (!TextUtils.equals("service_im", messageInfo.getService_type())) return;
                        String content = jsonObject.optString("text_content");
                        String atData = "";
                        List<String> images = new ArrayList<>();
                        // Image URLs come from the context's img_list.
                        array = contextObject.optJSONArray("img_list");
                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                images.add((String) array.get(i));
                            }
                        }
                        // The @ list from the raw message; null when the context has no at_list.
                        List<AtWhoBean> atMsg = getAtMsg(data);
                        if (atMsg != null && atMsg.size() > 0) {
                            for (int i = 0; i < atMsg.size(); i++) {
                                AtWhoBean atWhoBean = atMsg.get(i);
                                // Each name is put in front, so the list [A, B] gives "@B @A ".
                                atData = "@" + BaseUtil.getLimitString(atWhoBean.nick_name) + " " + atData;
                                // A mention of the host shows the @ notice with this message's
                                // text.
                                if (TextUtils.equals(atMsg.get(i).user_id, userId)) {
                                    atWhoBean.text = content;
                                    processAtMsg(atWhoBean);
                                }
                            }
                        }
                        // A row is added if there is text, an @ part or images.
                        if (!TextUtils.isEmpty(content) || !TextUtils.isEmpty(atData) || !ListUtils.isEmpty(images)) {
                            MessageChatData chatData = new MessageChatData(content, nick_name, role, messageInfo.getMsg_id(), atData);
                            chatData.images = images;
                            // Content wrapped in braces is read as ImChatData. Reward and gift
                            // become a gift-style row, and the push types become fixed assistant
                            // notices. A parsed object with any other type adds no row, while a
                            // parse failure falls back to a plain row with the raw content.
                            if (content.startsWith("{") && content.endsWith("}")) {
                                try {
                                    ImChatData imChatData = JSON.parseObject(content, ImChatData.class);
                                    if (imChatData != null && ("reward".equals(imChatData.getType()) || "gift".equals(imChatData.getType()))) {
                                        MessageChatData chatData2 = new MessageChatData();
                                        chatData2.setNickname(imChatData.nickname);
                                        chatData2.imChatData = imChatData;
                                        adapter.addData(chatData2);
                                        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                                    } else if (imChatData != null && "GOODS_PUSH".equals(imChatData.getType())) {
                                        adapter.addData(new MessageChatData("推送了 商品，赶快看看吧", nick_name, "assistant"));
                                        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                                    } else if (imChatData != null && "RED_PACKET_PUSH".equals(imChatData.getType())) {
                                        adapter.addData(new MessageChatData("发送了一波 红包", nick_name, "assistant"));
                                        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                                    } else if (imChatData != null && "RECOMMEND_CARD_PUSH".equals(imChatData.getType())) {
                                        adapter.addData(new MessageChatData("推送了 卡片，赶快看看吧", nick_name, "assistant"));
                                        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                                    } else if (imChatData != null && "NAIRE".equals(imChatData.getType())) {
                                        adapter.addData(new MessageChatData("推送了 问卷，赶快参与吧", nick_name, "assistant"));
                                        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                                    } else if (imChatData != null && TextUtils.equals(imChatData.getType(), "LOTTERY_PUSH")) {
                                        adapter.addData(new MessageChatData("推送了 抽奖", nick_name, "assistant"));
                                        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                                    }
                                } catch (Exception e) {
                                    // The fallback row carries no @ part or images.
                                    adapter.addData(new MessageChatData(content, nick_name, role));
                                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                                }
                            } else {
                                // Plain content is added with its @ part and images.
                                adapter.addData(chatData);
                                recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                            }
                        }
                        break;
                    // A remote disable blocks further pusher error dialogs and shows a dialog; its
                    // button runs the same end-screen steps as the host's own end, but without
                    // calling overBroadcast.
                    case "ADMIN_DISABLE_LIVE":
                    case "DISABLE_LIVE":
                        forbid = true;
                        new OutDialogBuilder()
                                .layout(R.layout.dialog_title_hint)
                                .clickLister1(() -> {
                                    // Marks the room finished so onResume and the countdown do
                                    // nothing more.
                                    finish = true;
                                    if ("N".equals(orientation)) {
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                        findViewById(R.id.image).setVisibility(View.VISIBLE);
                                    }
                                    iv_like.setVisibility(View.GONE);
                                    iv_close.setVisibility(View.GONE);
                                    iv_camera.setVisibility(View.GONE);
                                    findViewById(R.id.tv_wel).setVisibility(View.GONE);
                                    findViewById(R.id.tv_like_num).setVisibility(View.GONE);
                                    iv_beauty.setVisibility(View.GONE);
                                    findViewById(R.id.rl_user).setVisibility(View.GONE);
                                    tv_chat.setVisibility(View.GONE);
                                    findViewById(R.id.recycle_view).setVisibility(View.GONE);
                                    clOver.setVisibility(View.VISIBLE);
                                    if (timeService != null) {
                                        timeService.shutdown();
                                    }
                                    showLoadProgress();
                                    present.getBroadcastResult(broadcast());
                                })
                                .build(mContext).show();
                        break;
                    // Switches between the two chat send routes at runtime.
                    case "CHAT_ADGED":
                        processAuthChat(data);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onChannelStatus(String state) {

        }
    }

    /**
     * Reads the inner data string of the message; a body of "1" turns auth chat on and any other
     * body turns it off.
     */
    private void processAuthChat(String data) {
        try {
            JSONObject object = new JSONObject(data);
            object = new JSONObject(object.optString("data"));
            auth_chat = TextUtils.equals(object.optString("body"), "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Parses context.at_list from the raw message into beans. A missing list or bad JSON ends in
     * the catch, and the method returns null.
     */
    private List<AtWhoBean> getAtMsg(String data) {
        try {
            org.json.JSONObject jsonObject = new org.json.JSONObject(data);
            org.json.JSONObject contextObject = new org.json.JSONObject(jsonObject.optString("context"));
            JSONArray array = contextObject.optJSONArray("at_list");
            return JSON.parseArray(array.toString(), AtWhoBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * One @ target filled by fastjson from at_list; text is set locally when the target is the
     * host.
     */
    static class AtWhoBean {
        String nick_name;
        String text;

        public void setNick_name(String nick_name) {
            this.nick_name = nick_name;
        }

        String user_id;

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

    }

    /**
     * Shows the @ notice with the sender's name and keeps the message hidden until iv_spread is
     * tapped.
     */
    private void processAtMsg(AtWhoBean bean) {
        at_notice_container.setVisibility(View.VISIBLE);
        at_content.setVisibility(View.GONE);
        // The name is passed through handleEllipsizeStr with a limit of 8 before it is shown with
        // a trailing colon.
        bean.nick_name = InternalUtils.handleEllipsizeStr(bean.nick_name, 8);
        at_content.setText(bean.text);
        nick_name.setText(String.format("%s：", bean.nick_name));
        // An empty message shows the close icon, so the next tap just hides the notice; a message
        // shows the arrow to expand it.
        if (TextUtils.isEmpty(bean.text)) {
            iv_spread.setImageResource(R.drawable.chat_close);
        } else {
            iv_spread.setImageResource(R.drawable.chat_arrows_up);
        }
    }

    /**
     * Shared by initCamera and initCamera2, and toggled by the voice button on the pusher path.
     */
    private VHAudioCapture mAudioCapture;
    private TextView tv_chat;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pusher != null) {
            pusher.release();
        }
        if (pelvadorRTC != null) {
            pelvadorRTC.release();
        }
        if (localStream != null) {
            localStream.removeAllRenderView();
        }
        if (render_view != null) {
            render_view.release();
        }
        if (mIm != null) {
            mIm.leave();
        }
        if (mCount != null) {
            mCount.cancel();
        }
        if (timeService != null) {
            timeService.shutdown();
        }
        if (inputView != null) {
            inputView.destroyed();
        }
        // Releases the network watcher opened in setContentView.
        netUtil.release(mContext);
    }

    /**
     * Banner item for joinView: type 1 is a join and 2 is a purchase.
     */
    class PushData {
        String text;
        int type;//1进入，2购买

        public PushData(String text, int type) {
            this.text = text;
            this.type = type;
        }
    }

    /**
     * Receives RTC room events. Most handlers post to the main looper before touching streams or
     * views, and it drives publishing and the bypass start.
     */
    private class MyRtcLister implements Room.RoomDelegate {

        void addStream(Stream stream) {

        }

        /**
         * Detaches a leaving stream's render views; errors there are only logged.
         */
        void removeStream(Stream stream) {
            if (stream != null) {
                try {
                    stream.removeAllRenderView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        void updateStream(Stream stream) {
            Log.d("RtcLister", "updateStream: ");
        }

        @Override
        public void onDidConnect(Room room, JSONObject attributes) {
            Log.d("RtcLister", "onDidConnect: ");
            room.setPublishProportion(Room.VHPublishProportion.PUBLIS_STREAM_ROW);
            List<Stream> list = room.getRemoteStreams();
            for (Stream p : list) {
                room.subscribe(p);
            }
            if (pelvadorRTC != null && localStream != null) {
                // Publishing is posted to the main looper, and isResume is checked there rather
                // than at connect time.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isResume) {
                            pelvadorRTC.publish();
                        }
                    }
                });
            }
        }


        @Override
        public void onDidError(Room room, Room.VHRoomErrorStatus errorStatus, String reason) {
            Log.d("RtcLister", "onDidError: ");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    List<Stream> list = room.getRemoteStreams();
                    for (Stream p : list) {
                        removeStream(p);
                    }
                }
            });
        }

        @Override
        public void onDidPublishStream(Room room, Stream stream) {
            Log.d("RtcLister", "onDidPublishStream: ");
        }

        @Override
        public void onDidUnPublishStream(Room room, final Stream stream) {
            Log.d("RtcLister", "onDidUnPublishStream: ");
        }

        @Override
        public void onDidSubscribeStream(Room room, final Stream stream) {
            Log.d("RtcLister", "onDidSubscribeStream: ");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    addStream(stream);
                }
            });
        }

        @Override
        public void onDidUnSubscribeStream(Room room, final Stream stream) {
            Log.d("RtcLister", "onDidUnSubscribeStream: ");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    removeStream(stream);
                }
            });
        }

        @Override
        public void onDidChangeStatus(final Room room, Room.VHRoomStatus status) {
            Log.d("RtcLister", "onDidChangeStatus: " + status);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    switch (status) {
                        case VHRoomStatusError:
                            Log.e("rtc", "VHRoomStatusError");
                            baseShowToast("当前房间异常");
                            finish();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onDidAddStream(Room room, Stream stream) {
            Log.d("RtcLister", "onDidAddStream: ");
            room.subscribe(stream);
        }

        @Override
        public void onDidRemoveStream(Room room, final Stream stream) {
            Log.d("RtcLister", "onDidRemoveStream: ");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    removeStream(stream);
                }
            });
        }

        @Override
        public void onDidUpdateOfStream(final Stream stream, JSONObject stateData) {
            Log.d("RtcLister", "onDidUpdateOfStream: ");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateStream(stream);
                }
            });
        }

        @Override
        public void onReconnect(int time, int max) {
            Log.d("RtcLister", "onReconnect: ");
        }

        @Override
        public void onStreamMixed(JSONObject data) {
            Log.d("RtcLister", "onStreamMixed: ");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!isPush) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("profile", Room.getProfile(9));
                            jsonObject.put("adaptiveLayoutMode", 2);
                            jsonObject.put("precast_pic_exist", false);
                            // Mode 1 with profile 9 and layout mode 2 starts the bypass. The
                            // okhttp callback then either reports failure or tells the server the
                            // broadcast started.
                            pelvadorRTC.broadcastRoom(1, jsonObject, new okhttp3.Callback() {//开启旁路直播

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    hideLoadProgress();
                                    baseShowToast(e.getMessage());
                                    isPush = false;
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // okhttp calls this for any HTTP response: an error status
                                    // fails as onFailure does, and only success starts on the server.
                                    response.close();
                                    if (!response.isSuccessful()) {
                                        hideLoadProgress();
                                        baseShowToast(response.code() + " " + response.message());
                                        return;
                                    }
                                    // Only a successful response reports the start to the server,
                                    // which leads to starBroadcastSuccess, and marks the push as
                                    // running.
                                    present.starBroadcast(broadcast());
                                    isPush = true;
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }

    /**
     * Lets the tool dialogs send chat through scheduleSendMsg, so they follow the current
     * auth_chat route.
     */
    class SendCustomMsg implements ISendMsg {
        @Override
        public void sendMsg(String content) {
            scheduleSendMsg(content);
        }
    }
}

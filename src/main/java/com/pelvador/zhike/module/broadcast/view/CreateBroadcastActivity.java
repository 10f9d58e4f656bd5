/*
 * Drives the screen where a live broadcast is set up before it starts. It shows a camera preview
 * and gathers title, start time, cover image, orientation, playback and delay choices into one
 * BroadcastInfoData, which it hands to the presenter. On launch it prefills the form from settings
 * saved locally after the last successful create. It then asks the presenter for the delay status,
 * which enables or disables the delay picker. Pressing create either sends the settings map at
 * once or first uploads the compressed cover as Base64; uploadImageFinish then stores the returned
 * URL and creates the broadcast. createBroadcastFinish saves the settings, opens BroadcastActivity
 * and closes this screen.
 */
package com.pelvador.zhike.module.broadcast.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.bilibili.boxing.Boxing;
import com.bilibili.boxing.model.entity.BaseMedia;
import com.bilibili.boxing.model.entity.impl.ImageMedia;
import com.bilibili.boxing.utils.BoxingFileHelper;
import com.bilibili.boxing_impl.ui.BoxingActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelvador.lss.push.VHLivePusher;
import com.pelvador.push.VHAudioCapture;
import com.pelvador.push.VHLivePushConfig;
import com.pelvador.push.VHVideoCaptureView;
import com.pelvador.zhike.R;
import com.pelvador.zhike.base.BaseActivity;
import com.pelvador.zhike.base.CreateSettingManger;
import com.pelvador.zhike.data.BroadcastInfoData;
import com.pelvador.zhike.data.TagData;
import com.pelvador.zhike.module.broadcast.present.CreateBroadcastPresent;
import com.pelvador.zhike.module.broadcast.present.ICreateBroadcastContract;
import com.pelvador.zhike.utils.ListUtils;
import com.pelvador.zhike.utils.OnNoDoubleClickListener;
import com.pelvador.zhike.utils.image.BoxingConfigHelper;
import com.pelvador.zhike.utils.image.ImageUtils;
import com.pelvador.zhike.widget.ChooseTypeDialog;
import com.pelvador.zhike.widget.GlideRoundTransform;
import com.pelvador.zhike.widget.OutDialog;
import com.pelvador.zhike.widget.OutDialogBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class CreateBroadcastActivity extends BaseActivity implements ICreateBroadcastContract.ICreateBroadcastView {

    /**
     * Passed to the title editor so onActivityResult can tell its result apart from the image
     * picker's.
     */
    private final int REQUEST_CODE_TITLE = 100;

    /**
     * Passed to the image picker started from ivChoose; onActivityResult uses it to run the
     * compression branch.
     */
    private final int REQUEST_CODE_CAMERA = 102;

    /**
     * Minute precision with no seconds; the same string is shown in tvTime and sent as start_time.
     */
    public static final String TIME_PATTERN = "yyyy-MM-dd HH:mm";

    private VHVideoCaptureView captureView;

    private ICreateBroadcastContract.ICreateBroadcastPresent present;

    private OutDialog showClear;

    private ImageView ivChoose;

    private TextView tvTime;

    private ImageView ivCamera;

    private TextView tvTitle;

    private Switch swSave;

    private Switch swOrientation;

    private Switch swPlayBack;

    private TextView tvNoDelay;

    /**
     * The working settings object. setSaveData swaps it for the saved copy and clearData swaps it
     * for a fresh one, so listeners must read this field at call time rather than keep a
     * reference.
     */
    private BroadcastInfoData createSettingData = new BroadcastInfoData();

    private List<TagData> tagData = new ArrayList<>();

    /**
     * Base64 text of the compressed cover. While it is null, create sends the settings without
     * uploading an image first.
     */
    private String imageFile = null;

    /**
     * Built on the first tap of tvTime and reused on later taps.
     */
    private TimePickerView pvTime;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, CreateBroadcastActivity.class));
    }

    /**
     * Builds the request parameters. Image, title and start time are put only when non-empty. The
     * playback, delay and orientation flags are always put, and notice is fixed to "N".
     */
    private Map<String, String> create(BroadcastInfoData data) {
        Map<String, String> createData = new HashMap<>();
        if (!TextUtils.isEmpty(data.getImg_url())) {
            createData.put("img_url", data.getImg_url());
        }
        if (!TextUtils.isEmpty(data.getTitle())) {
            createData.put("title", data.getTitle());
        }
        if (!TextUtils.isEmpty(data.getStart_time())) {
            createData.put("start_time", data.getStart_time());
        }
        createData.put("is_playback", data.getPlayback());
        createData.put("notice", "N");
        createData.put("delay_status", data.getDelay_status());
        createData.put("is_portrait", data.getPortrait());
        return createData;
    }

    @Override
    protected void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_create_broadcast);
        // The presenter must exist before initEvent calls getDelay at the end of initView.
        present = new CreateBroadcastPresent(this);
    }

    @Override
    protected void initView() {
        // Binds captureView from the layout and starts the preview before the other views are
        // wired.
        initCamera();
        ivChoose = findViewById(R.id.iv_choose);
        tvTime = findViewById(R.id.tv_info_time);
        ivCamera = findViewById(R.id.iv_camera);
        tvTitle = findViewById(R.id.tv_info_title);
        swSave = findViewById(R.id.sw_save);
        swOrientation = findViewById(R.id.sw_orientation);
        swPlayBack = findViewById(R.id.sw_back_play);
        tvNoDelay = findViewById(R.id.tv_info_delay);

        // These defaults apply when nothing was saved; setSaveData, called at the end of
        // initEvent, replaces the whole object if a saved copy exists.
        createSettingData.setPortrait("Y"); // 默认竖屏
        createSettingData.setPlayback("Y");//默认回放
        createSettingData.setDelay_status("N");// 默认状态延迟

        initEvent();
    }

    private void initEvent() {
        ivChoose.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The picker needs a cache directory; without one the tap does nothing.
                String dir = BoxingFileHelper.getCacheDir(mContext);
                if (TextUtils.isEmpty(dir)) {
                    return;
                }
                Boxing.of(BoxingConfigHelper.getPersonConfig(dir)).withIntent(mContext, BoxingActivity.class).start(CreateBroadcastActivity.this, REQUEST_CODE_CAMERA);
            }
        });

        swSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On uncheck a confirm dialog is built once and reused. Cancel sets the switch
                // back to checked, which fires this listener again and reloads the saved settings.
                // Confirm clears the form instead.
                if (isChecked) {
                    setSaveData();
                } else {
                    if (showClear == null) {
                        showClear = new OutDialogBuilder().infoTitle("关闭后会将清空以下所有活动信息，是否关闭？").tv1("取消").tv2("关闭").clickLister1(new OutDialog.ClickLister() {
                            @Override
                            public void click() {
                                swSave.setChecked(true);
                            }
                        }).clickLister2(new OutDialog.ClickLister() {
                            @Override
                            public void click() {
                                clearData();
                            }
                        }).build(mContext);
                    }
                    showClear.show();
                }
            }
        });

        findViewById(R.id.iv_close).setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                closeWindow();
            }
        });

        swOrientation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    swOrientation.setText(R.string.vertical_);
                } else {
                    swOrientation.setText(R.string.horizontal_);
                }
                // Checked means portrait ("Y"); this mirrors the label change above.
                createSettingData.setPortrait(isChecked ? "Y" : "N");
            }
        });

        swPlayBack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                createSettingData.setPlayback(isChecked ? "Y" : "N");
            }
        });
        //默认时间选取
        Calendar calendar = Calendar.getInstance();
        // The default start time is one hour from now; setSaveData recomputes the same value.
        calendar.add(Calendar.HOUR, 1);
        tvTime.setText(dateToString(calendar.getTime()));
        createSettingData.setStart_time(dateToString(calendar.getTime()));
        tvTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The range and initial date are only applied when the picker is first built, so
                // they come from the time of the first tap.
                Calendar calendarNow = Calendar.getInstance();
                calendarNow.add(Calendar.HOUR, 1);
                if (pvTime == null) {
                    pvTime = new TimePickerBuilder(mContext, new OnTimeSelectListener() {
                        @Override
                        public void onTimeSelect(Date date, View v) {//选中事件回调
                            Calendar cal = Calendar.getInstance();
                            cal.add(Calendar.HOUR, 1);
                            // Any choice earlier than one hour from now is replaced by that bound.
                            // For example, at 09:50 the bound is 10:50, so picking 10:20 shows and
                            // stores 10:50.
                            if (date.before(cal.getTime())) {
                                tvTime.setText(dateToString(cal.getTime()));
                                createSettingData.setStart_time(dateToString(cal.getTime()));
                            } else {
                                tvTime.setText(dateToString(date));
                                createSettingData.setStart_time(dateToString(date));
                            }
                        }
                    }).setType(new boolean[]{true, true, true, true, true, false})
                            .setLabel("年", "月", "日", "时", "分", "秒")
                            .setSubmitColor(ContextCompat.getColor(mContext, R.color.color_FFD021))
                            .setCancelColor(ContextCompat.getColor(mContext, R.color.black))
                            .setLineSpacingMultiplier(2.2f)
                            .setItemVisibleCount(6)
                            .setRangDate(calendarNow, null)
                            .setDate(calendarNow)
                            .setLayoutRes(R.layout.item_time_choose, new CustomListener() {
                                @Override
                                public void customLayout(View v) {
                                    // The custom layout supplies its own buttons: cancel just
                                    // closes the picker.
                                    v.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            pvTime.dismiss();
                                        }
                                    });
                                    v.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // returnData delivers the wheel's date to onTimeSelect
                                            // above before the picker closes.
                                            pvTime.returnData();
                                            pvTime.dismiss();
                                        }
                                    });
                                }

                            }).build();
                }
                pvTime.show();
            }
        });

        tvNoDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> items = new ArrayList<>();
                items.add(getString(R.string.no_delay));
                items.add(getString(R.string.delay));
                ChooseTypeDialog dialog = new ChooseTypeDialog(mContext, items);
                dialog.setOnItemClickLister(new ChooseTypeDialog.onItemClickLister() {
                    @Override
                    public void onItemClick(int pos) {
                        // Positions 1 and 2 set both the label and delay_status; any other
                        // position leaves both unchanged.
                        switch (pos) {
                            case 1:
                                tvNoDelay.setText(getString(R.string.no_delay));
                                createSettingData.setDelay_status("Y");
                                break;
                            case 2:
                                tvNoDelay.setText(getString(R.string.delay));
                                createSettingData.setDelay_status("N");
                                break;
                        }
                    }
                });
                dialog.show();
            }
        });

        ivCamera.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (captureView != null) {
                    captureView.switchCamera();
                }
            }
        });

        tvTitle.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Passes the current title so the editor opens with it; the edited text comes back
                // under REQUEST_CODE_TITLE.
                EditTextActivity.startActivityForResult(CreateBroadcastActivity.this, tvTitle.getText().toString(), REQUEST_CODE_TITLE);
            }
        });

        ivCamera.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (captureView != null) {
                    captureView.switchCamera();
                }
            }
        });

        findViewById(R.id.tv_create).setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Validation reads the displayed text rather than createSettingData. After
                // clearData empties tvTime, the time check stops creation until a time is picked.
                if (TextUtils.isEmpty(tvTitle.getText().toString().trim())) {
                    showToast("请填写直播标题");
                    return;
                }
                if (TextUtils.isEmpty(tvTime.getText().toString().trim())) {
                    showToast("请选择直播时间");
                    return;
                }
                // The progress indicator is hidden by uploadImageFinish, createBroadcastFinish or
                // showToast.
                showLoadProgress();
                if (TextUtils.isEmpty(imageFile)) {
                    present.createBroadcast(create(createSettingData));
                } else {
                    Map<String, String> paramMap = new HashMap<>();
                    paramMap.put("file", imageFile);
                    present.uploadImage(paramMap);
                }
            }
        });

        // Prefills from the saved settings, then shows progress until getDelayStatusFinish or
        // showToast hides it.
        setSaveData();
        showLoadProgress();
        present.getDelay();
    }

    private void closeWindow() {
        finish();
    }

    /**
     * Resets the views and data to their launch defaults. The switches are set before the new
     * object is made, so their listeners write to the old one; that is why portrait and playback
     * are set again on the new object.
     */
    private void clearData() {
        tvTitle.setText("");
        swOrientation.setChecked(true);
        swPlayBack.setChecked(true);
        tvTime.setText("");
        createSettingData = new BroadcastInfoData();
        createSettingData.setPortrait("Y"); // 默认竖屏
        createSettingData.setPlayback("Y");//默认回放
        tvNoDelay.setText(getString(R.string.delay));
        createSettingData.setDelay_status("N");// 默认状态延迟
        createSettingData.setTags(null);
        tagData.clear();
        imageFile = null;
        // Restores the placeholder cover with the same rounded transform used for chosen images.
        Glide.with(mContext).load(R.mipmap.icon_change_image_bg)
                .apply(new RequestOptions()
                        .transforms(new GlideRoundTransform(mContext, 4)))
                .into(ivChoose);
    }


    /**
     * true enables the delay picker in the active colour with a trailing arrow. false greys it
     * out, forces the delay label and removes the arrow, because drawable stays null.
     */
    private void setNoDelayClick(boolean status) {
        Drawable drawable = null;
        if (status) {
            tvNoDelay.setTextColor(ContextCompat.getColor(mContext, R.color.color_E2));
            drawable = getResources().getDrawable(R.drawable.svg_ic_more_aa);
            // setCompoundDrawables draws using the drawable's bounds, so they must be set before
            // the call.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        } else {
            tvNoDelay.setTextColor(ContextCompat.getColor(mContext, R.color.color_AA));
            tvNoDelay.setText(getString(R.string.delay));
        }
        tvNoDelay.setCompoundDrawables(null, null, drawable, null);

        tvNoDelay.setEnabled(status);
    }

    /**
     * The start time is always reset to one hour from now, even when a saved copy exists, so a
     * saved time is never reused. When nothing is saved, only the time changes and the rest of the
     * form is kept.
     */
    private void setSaveData() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, 1);
        tvTime.setText(dateToString(calendar.getTime()));
        createSettingData.setStart_time(dateToString(calendar.getTime()));
        BroadcastInfoData saveSetting = CreateSettingManger.getFromLocal(mContext);
        if (saveSetting == null) {
            return;
        }
        // From here the saved object is the working object, and later edits change it directly.
        createSettingData = saveSetting;

        createSettingData.setStart_time(dateToString(calendar.getTime()));

        if (!TextUtils.isEmpty(saveSetting.getImg_url())) {
            Glide.with(mContext).load(getImageUrl(saveSetting.getImg_url()))
                    .apply(new RequestOptions()
                            .transforms(new GlideRoundTransform(mContext, 4)))
                    .into(ivChoose);
        }

        tvTitle.setText(saveSetting.getTitle());
        // Only an exact "Y" checks a switch; a missing value leaves it unchecked.
        swOrientation.setChecked("Y".equals(saveSetting.getPortrait()));
        swPlayBack.setChecked("Y".equals(saveSetting.getPlayback()));
        // The delay choice is never restored from the saved copy; it always starts as "N".
        tvNoDelay.setText(getString(R.string.delay));
        createSettingData.setDelay_status("N");
    }

    /**
     * Formats with TIME_PATTERN and returns "" if formatting throws. A new formatter is made on
     * each call.
     */
    public static String dateToString(Date date) {
        SimpleDateFormat format;
        Locale locale = new Locale("zh", "ZN");
        String strTime = "";
        try {
            format = new SimpleDateFormat(TIME_PATTERN, locale);
            strTime = format.format(date);

        } catch (Exception e) {
        }
        return strTime;
    }

    /**
     * Creates the pusher with the preview view, a new audio capture and a push config, sets the
     * preview draw mode and switches the camera once.
     */
    private void initCamera() {
        captureView = findViewById(R.id.captureView);
        VHAudioCapture audioCapture = new VHAudioCapture();
        //创建推流Config
        VHLivePushConfig liveConfig = new VHLivePushConfig(3);
        liveConfig.screenOri = 1;
        liveConfig.streamType = 1;
        //创建推流实例
        VHLivePusher mPusher = new VHLivePusher(captureView, audioCapture, liveConfig);
        //设置视频填充模式
        captureView.setCameraDrawMode(2);
        captureView.switchCamera();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data are ignored for both request codes.
        if (data == null || resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_TITLE) {
            String title = data.getStringExtra("title");
            tvTitle.setText(title);
            // The title goes into both the view and the settings, so create validates one and
            // sends the other.
            createSettingData.setTitle(title);
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            final List<BaseMedia> medias = Boxing.getResult(data);

            if (ListUtils.isEmpty(medias)) {
                return;
            }
            // Only the first selected item is used, and it must be an image.
            final BaseMedia baseMedia = medias.get(0);
            if (!(baseMedia instanceof ImageMedia)) {
                return;
            }
            final ImageMedia imageMedia = (ImageMedia) baseMedia;
            // Luban skips compressing files under 1024 KB. It writes its output to the same cache
            // directory the picker uses and reports the file asynchronously.
            Luban.with(this).load(imageMedia.getPath())
                    .ignoreBy(1024)
                    .setTargetDir(BoxingFileHelper.getCacheDir(mContext))
                    .setCompressListener(new OnCompressListener() { //设置回调
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(File file) {
                            // This Base64 text is what the create button uploads as "file". The
                            // preview shows the compressed file.
                            imageFile = ImageUtils.imageToBase64(file.getPath());
                            Glide.with(mContext).load(file.getPath())
                                    .apply(new RequestOptions()
                                            .transforms(new GlideRoundTransform(mContext, 4)))
                                    .into(ivChoose);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A compression failure leaves imageFile unchanged, so create still
                            // uses any earlier cover.
                            showToast(e.getMessage());
                        }
                    }).launch();
        }
    }

    @Override
    public void createBroadcastFinish(String id) {
        hideLoadProgress();
        // Settings are saved only after a successful create, so the next launch prefills from
        // them.
        CreateSettingManger.saveToLocal(createSettingData, mContext);
        // The delay flag passed on is true only when delay_status is exactly "Y".
        BroadcastActivity.startActivity(this,
                true,
                TextUtils.equals("Y", createSettingData.getDelay_status()),
                id, createSettingData.getPortrait());
        finish();
    }

    @Override
    public void getDelayStatusFinish(String status) {
        hideLoadProgress();
        // Only an exact "Y" enables the delay picker; any other value, null included, disables it.
        if (TextUtils.equals("Y", status)) {
            setNoDelayClick(true);
        } else {
            setNoDelayClick(false);
        }
    }

    @Override
    public void uploadImageFinish(boolean success, String message) {
        hideLoadProgress();
        if (success) {
            // On success the message carries the uploaded image URL, which create then sends as
            // img_url.
            createSettingData.setImg_url(message);
            present.createBroadcast(create(createSettingData));
        } else {
            baseShowToast(message);
        }
    }

    @Override
    public void showToast(String message) {
        // Hiding progress here ends the loading state whenever the presenter reports an error as a
        // toast.
        hideLoadProgress();
        baseShowToast(message);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preview is hidden while paused and shown again in onResume.
        if (captureView != null) {
            captureView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (captureView != null) {
            captureView.setVisibility(View.VISIBLE);
        }
    }
}

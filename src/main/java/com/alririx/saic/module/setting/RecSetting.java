/*
 * Drives a recorder settings screen that keeps the recorder's options in local preferences and
 * changes them by sending HTTP GET commands to VLCApplication.DVR_IP through the shared Volley
 * queue VLCApplication.queue. Switches and labels are filled from PreferenceUtil in init and again
 * on every onResume. The audio preference is written only after the recorder answers Status 0,
 * while the automatic switch is stored locally with no request at all. Each XML reply is converted
 * by XmlToJson and read from its Function object, and the shared kProgressHUD field is created by
 * showProgress and dismissed by whichever callback ends the flow. Factory reset and SD formatting
 * each run a chain: a confirmation dialog, a command, and then either a delayed full state read
 * through closeHandler or a second command in formatNow.
 */
package com.alririx.saic.module.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.saic.R;
import com.alririx.saic.base.BaseActivity;
import com.alririx.saic.common.utils.PreferenceUtil;
import com.alririx.saic.common.utils.XmlToJson;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.sevenheaven.iosswitch.ShSwitchView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

/**
 * Settings screen for the recorder. Switches and labels are filled from local preferences, and
 * changes are sent as HTTP GET commands to the recorder.
 */
public class RecSetting extends BaseActivity {

    /**
     * Confirmation dialog created by showTipDialog; restoreFactorySettings and formatSD attach
     * their button listeners to it right after that call, so showTipDialog must run first or the
     * listeners would land on an older dialog or on null.
     */
    private NormalDialog dialog;
    /**
     * Two button labels filled in init, index 0 from R.string.queding and index 1 from
     * R.string.quxiao; btnText takes them in this order, and the two OnBtnClickL listeners are
     * passed in the same order.
     */
    private String[] mStringBts;
    /**
     * Progress overlay shared by all commands: showProgress replaces it on each call, and a reply
     * dismisses whichever instance is in the field when the reply arrives.
     */
    private KProgressHUD kProgressHUD;
    /**
     * voiceSet follows both the "audio" preference and the recorder's answers; automaticSwitchover
     * follows only the "automatic" preference.
     */
    private ShSwitchView voiceSet, automaticSwitchover;
    /**
     * The first three labels show the resolution, subsection and gravity values kept in
     * preferences; the last two are filled by getDvrVersionNumber.
     */
    private TextView pictureShow, subsectionShow, gravityInductionShow, app_version_number, dvr_version_number;
    private Resources resources;
    private Configuration config;
    private DisplayMetrics dm;
    /**
     * Set in getDvrVersionNumber before the request is queued, and read later in the reply
     * callback for its versionName.
     */
    private PackageInfo packageInfo;

    @Override
    protected int setViewId() {
        return R.layout.daza_setting;
    }

    @Override
    protected void findView() {
        // Each id comes from the layout returned by setViewId, and each cast assumes the widget
        // type that layout declares for the id.
        voiceSet = (ShSwitchView) findViewById(R.id.voice_setting);
        automaticSwitchover = (ShSwitchView) findViewById(R.id.automatic_switchover);
        pictureShow = (TextView) findViewById(R.id.picture_show);
        subsectionShow = (TextView) findViewById(R.id.subsection_show);
        gravityInductionShow = (TextView) findViewById(R.id.gravity_induction_show);
        app_version_number = (TextView) findViewById(R.id.app_version_number);
        dvr_version_number = (TextView) findViewById(R.id.dvr_version_number);
    }

    @Override
    protected void init() {

        resources = getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();

        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);

        // 音频初始化
        if (PreferenceUtil.getString("audio", "on").equals("on")) {
            // Any stored value other than the exact string "on" leaves the switch off; when
            // nothing is stored, the default "on" turns it on.
            voiceSet.setOn(true);
        } else {
            voiceSet.setOn(false);
        }

        // 守车模式初始化
        if (PreferenceUtil.getString("automatic", "on").equals("on")) {
            // Same rule as the audio switch: nothing stored or "on" turns it on, any other string
            // turns it off.
            automaticSwitchover.setOn(true);
        } else {
            automaticSwitchover.setOn(false);
        }

        // The request runs asynchronously, so both version labels keep their layout text until the
        // reply arrives, which can be after init returns.
        getDvrVersionNumber();

    }

    /**
     * Reads the app's own PackageInfo, then asks the recorder with custom=1&cmd=3012.
     * Function.Status 0 puts Function.String into dvr_version_number and "Ver " plus versionName
     * into app_version_number; any other Status shows R.string.nobanben and leaves both labels as
     * they were.
     */
    private void getDvrVersionNumber(){
        PackageManager pm = getPackageManager();
        try {
            // Flag 0 requests no extra package details; only versionName is read later.
            packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // No port is given, so HTTP's default port 80 is used, the same port the other commands
        // name explicitly.
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=3012", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The XML reply becomes nested JSONObjects, so the reply's elements are reached as
                // keys under "Function".
                JSONObject object = XmlToJson.convertXml2Json(response);
                try {
                    JSONObject function = object.getJSONObject("Function");
                    int status = function.getInt("Status");
                    if(status == 0){
                        // Both labels are set together and only on Status 0, so the app version is
                        // never shown without the recorder version.
                        dvr_version_number.setText(function.getString("String"));
                        app_version_number.setText("Ver " + packageInfo.versionName);
                    }else{
                        Toast.makeText(RecSetting.this, R.string.nobanben, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A reply missing Function, Status or String ends here with only a log entry:
                    // no toast is shown and both labels stay unchanged.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and the timeout end here; because the policy below allows no
                // retries, a single failed attempt is enough to show R.string.lianjieshibai.
                Toast.makeText(RecSetting.this, R.string.lianjieshibai, Toast.LENGTH_SHORT).show();
            }
        });
        // Volley's DefaultRetryPolicy takes timeout, retries and backoff: 50000 * 10 gives a
        // 500000 ms (500 s) timeout, 0 retries means one attempt only, and backoff 1.0 would keep
        // the timeout unchanged on a retry. Every command in this class uses the same policy.
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(50000 * 10, 0, 1.0f));
        // Volley runs the request off the main thread and delivers both listeners on the main
        // thread, which is why the callbacks can change views directly.
        VLCApplication.queue.add(stringrequest);

    }

    @Override
    protected void initEvents() {

        // Registers the audio listener, which sends commands to the recorder, and then the
        // automatic listener, which only stores a preference.
        setVoice();

        modeSwitchover();

    }

    /**
     * Writes the switch's new state straight into "automatic" as "on" or "off". No command reaches
     * the recorder, and a successful getDvrState later forces the value back to "on".
     */
    private void modeSwitchover() {

        automaticSwitchover.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean on) {
                if (on) {
                    PreferenceUtil.commitString("automatic", "on");
                } else {
                    PreferenceUtil.commitString("automatic", "off");
                }
            }
        });

    }

    @Override
    protected void loadData() {

    }

    /**
     * @function 警告弹出框
     */
    private void showTipDialog(String lable) {

        // A new dialog is built on every call and replaces the field, so listeners set before this
        // call would belong to the previous dialog.
        dialog = new NormalDialog(this);
        dialog.title(getString(R.string.tip));

        // The content is the caller's message, and the two buttons take their labels from
        // mStringBts in order.
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(lable)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts);
        dialog.show();
        // Tapping outside the dialog does not close it, so the user has to pick one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);

    }

    /**
     * @param label
     *            提示信息
     * @function 显示提示框
     */
    private void showProgress(String label) {

        // Each call creates and shows a fresh HUD in kProgressHUD; the request callbacks that
        // follow are expected to dismiss it.
        kProgressHUD = KProgressHUD.create(RecSetting.this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(label);
        kProgressHUD.setCancellable(true);// 设置是否可以按退回键取消
        kProgressHUD.setAnimationSpeed(2);// 设置动画速度
        kProgressHUD.setDimAmount(0.5f);// 设置灰暗度
        kProgressHUD.show();

    }

    /**
     * @function 设置声音
     */
    private void setVoice() {

        // Each flip of the switch sends the matching command; the "audio" preference changes only
        // when the recorder confirms, and every failure puts the switch back to its previous
        // position.
        voiceSet.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean on) {
                if (on) {

                    // The HUD stays up until one of the three outcomes below (success, non-zero
                    // Status, or error) dismisses it.
                    showProgress(getString(R.string.vioceNowOpen));

                    // par=1 requests the on state, while the close branch below sends par=0;
                    // success means Function.Status is 0.
                    StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2007&par=1", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JSONObject object = XmlToJson.convertXml2Json(response);
                            try {
                                int status = object.getJSONObject("Function").getInt("Status");
                                if (status == 0) {
                                    kProgressHUD.dismiss();
                                    // Because the preference is written only on success, the next
                                    // init starts from the state the recorder confirmed.
                                    PreferenceUtil.commitString("audio", "on");
                                    Toast.makeText(RecSetting.this, R.string.vioceOpenSuccess, Toast.LENGTH_SHORT).show();
                                } else {
                                    // A non-zero Status turns the switch back off so it doesn't
                                    // show a state the recorder did not accept.
                                    voiceSet.setOn(false);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A reply without Function or Status is handled like a failed
                                // command: the switch is reverted, the HUD closed and the failure
                                // toast shown.
                                voiceSet.setOn(false);
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network errors and timeouts revert the switch the same way a
                            // non-zero Status does.
                            voiceSet.setOn(false);
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                        }
                    }); // 创建一个请求对象

                    // 不让他重新请求
                    stringrequest.setRetryPolicy(new DefaultRetryPolicy(50000 * 10, 0, 1.0f));
                    VLCApplication.queue.add(stringrequest);

                } else {
                    // 发送关闭语音命令
                    showProgress(getString(R.string.vioceNowClose));
                    // Mirror of the open branch with par=0: success stores "off", and each failure
                    // path turns the switch back on.
                    StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2007&par=0", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JSONObject object = XmlToJson.convertXml2Json(response);
                            try {
                                int status = object.getJSONObject("Function").getInt("Status");
                                if (status == 0) {
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.vioceCloseSuccess, Toast.LENGTH_SHORT).show();
                                    PreferenceUtil.commitString("audio", "off");
                                } else {
                                    voiceSet.setOn(true);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                voiceSet.setOn(true);
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            voiceSet.setOn(true);
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                        }
                    }); // 创建一个请求对象

                    // 不让他重新请求
                    stringrequest.setRetryPolicy(new DefaultRetryPolicy(50000 * 10, 0, 1.0f));
                    VLCApplication.queue.add(stringrequest);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceUtil.commitBoolean("isRecVideoPlayer", false);

        // 分辨率
        if (PreferenceUtil.getString("picture", "1080").equals("1080")) {
            // Only "1080", or nothing stored, shows 1080p; any other value, such as the "720"
            // written by getDvrState, shows 720p.
            pictureShow.setText("1920*1080p");
        } else {
            pictureShow.setText("1280*720p");
        }

        // 分段录影
        String subsectionState = PreferenceUtil.getString("subsection", "3");
        // The stored value is a minute count, not the recorder's code: getDvrState turns code 2
        // into "3", which shows R.string.threeMinutes here. A string other than "0", "1", "3" or
        // "5" matches no case and leaves the label as it was.
        switch (subsectionState) {
            case "3":
                subsectionShow.setText(R.string.threeMinutes);
                break;
            case "0":
                subsectionShow.setText(R.string.close);
                break;
            case "1":
                subsectionShow.setText(R.string.oneMinutes);
                break;
            case "5":
                subsectionShow.setText(R.string.fiveMinutes);
                break;
        }

        // 重力感应
        String gravityState = PreferenceUtil.getString("gravity", "mid");
        // The stored words "close", "low", "mid" and "gao" match getDvrState's codes 0 to 3. With
        // nothing stored, "mid" selects R.string.zhonglinmin, and an unknown word leaves the label
        // unchanged.
        switch (gravityState) {
            case "close":
                gravityInductionShow.setText(R.string.close);
                break;
            case "low":
                gravityInductionShow.setText(R.string.dilinmin);
                break;
            case "mid":
                gravityInductionShow.setText(R.string.zhonglinmin);
                break;
            case "gao":
                gravityInductionShow.setText(R.string.gaolinmin);
                break;
        }

    }

    /**
     * @function 关闭Activity
     */
    public void colseSetting(View view) {

        // No setting is saved on close, because each change is stored at the moment it happens.
        finish();

    }

    /**
     * @function 获取行车记录仪如今的状态
     */
    private void getDvrState() {

        // Reads the recorder's full state with custom=1&cmd=3014, whose Function.Status is an
        // array rather than the single int other commands read, and copies it into views and
        // preferences. In this class only closeHandler calls it, which is why its outcome uses the
        // factory reset toasts and dismisses the HUD that restoreFactorySettings left showing.
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80?custom=1&cmd=3014", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject object = XmlToJson.convertXml2Json(response);
                try {
                    // 分段录影
                    JSONArray status = object.getJSONObject("Function").getJSONArray("Status");
                    // Element 3 sets the subsection: codes 0 to 3 are stored as "0", "1", "3" and
                    // "5". For example, code 3 stores "5" and shows R.string.fiveMinutes. A code
                    // outside 0 to 3 matches no case and changes nothing.
                    int subsectionStatus = status.getInt(3);
                    switch (subsectionStatus) {
                        case 0:
                            subsectionShow.setText(R.string.close);
                            PreferenceUtil.commitString("subsection", "0");
                            break;
                        case 1:
                            subsectionShow.setText(R.string.oneMinutes);
                            PreferenceUtil.commitString("subsection", "1");
                            break;
                        case 2:
                            subsectionShow.setText(R.string.threeMinutes);
                            PreferenceUtil.commitString("subsection", "3");
                            break;
                        case 3:
                            subsectionShow.setText(R.string.fiveMinutes);
                            PreferenceUtil.commitString("subsection", "5");
                            break;
                    }
                    // 重力感应灵敏度
                    int gravityStatus = status.getInt(11);
                    switch (gravityStatus) {
                        case 0:
                            gravityInductionShow.setText(R.string.close);
                            PreferenceUtil.commitString("gravity", "close");
                            break;
                        case 1:
                            gravityInductionShow.setText(R.string.dilinmin);
                            PreferenceUtil.commitString("gravity", "low");
                            break;
                        case 2:
                            gravityInductionShow.setText(R.string.zhonglinmin);
                            PreferenceUtil.commitString("gravity", "mid");
                            break;
                        case 3:
                            gravityInductionShow.setText(R.string.gaolinmin);
                            PreferenceUtil.commitString("gravity", "gao");
                            break;
                    }
                    // 分辨率
                    int qualityStatus = status.getInt(2);
                    if (qualityStatus == 1) {
                        pictureShow.setText("1280*720p");
                        PreferenceUtil.commitString("picture", "720");
                    } else {
                        pictureShow.setText("1920*1080p");
                        PreferenceUtil.commitString("picture", "1080");
                    }
                    // 音频
                    int voiceStatus = status.getInt(7);
                    if (voiceStatus == 1) {
                        voiceSet.setOn(true);
                        PreferenceUtil.commitString("audio", "on");
                    } else {
                        voiceSet.setOn(false);
                        PreferenceUtil.commitString("audio", "off");
                    }
                    // 守车模式
                    PreferenceUtil.commitString("automatic", "on");
                    automaticSwitchover.setOn(true);

                    // The success toast comes only after every field above was read and applied
                    // without an exception.
                    kProgressHUD.dismiss();
                    Toast.makeText(RecSetting.this, R.string.factoryResetSuccess, Toast.LENGTH_SHORT).show();

                } catch (JSONException e) {
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
            }
        }); // 创建一个请求对象

        // 不让他重新请求
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(50000 * 10, 0, 1.0f));
        VLCApplication.queue.add(stringrequest);

    }

    /**
     * @function 恢复出厂设置
     */
    public void restoreFactorySettings(View view) {

        // Creates the dialog that the following setOnBtnClickL wires up, so this call must come
        // first.
        showTipDialog(getString(R.string.factoryReset));

        // The first listener belongs to the button labelled mStringBts[0] and starts the reset;
        // the second only closes the dialog.
        dialog.setOnBtnClickL(new OnBtnClickL() {
            @Override
            public void onBtnClick() {

                dialog.dismiss();

                // This HUD stays up through the reset reply, the one-second delay and the state
                // read, until a getDvrState callback or a failure path below dismisses it.
                showProgress(getString(R.string.factoryResetNow));

                // 发送恢复出厂设置命令
                StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3011", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            int status = object.getJSONObject("Function").getInt("Status");
                            if (status == 0) {

                                // A one-shot Timer delays the state read by 1000 ms. Its task
                                // cancels the timer after the single run, so the Timer's thread
                                // does not stay alive.
                                final Timer closeTimer = new Timer();

                                closeTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // The task runs on the Timer's own thread, so it only
                                        // posts message 1. closeHandler then calls getDvrState on
                                        // its own thread, where views may be changed.
                                        closeHandler.sendEmptyMessage(1);
                                        closeTimer.cancel();

                                    }
                                }, 1000);

                            } else {
                                // A non-zero Status stops the flow here: no state read happens and
                                // all preferences keep their old values.
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        kProgressHUD.dismiss();
                        Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                    }
                }); // 创建一个请求对象

                // 不让他重新请求
                stringrequest.setRetryPolicy(new DefaultRetryPolicy(50000 * 10, 0, 1.0f));
                VLCApplication.queue.add(stringrequest);

            }
        }, new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                // The second button only closes the dialog; nothing is sent to the recorder.
                dialog.dismiss();
            }
        });

    }

    /**
     * @function 设置录像像素分辨率
     */
    public void setPicture(View view) {

        // When this screen comes back to the front, onResume reloads pictureShow from the
        // "picture" preference.
        Intent intent = new Intent(this, PictureSetting.class);
        startActivity(intent);

    }

    /**
     * @function 设置分段录像
     */
    public void setSubsection(View view) {
        // When this screen comes back to the front, onResume reloads subsectionShow from the
        // "subsection" preference.
        Intent intent = new Intent(this, VideoSegmentation.class);
        startActivity(intent);
    }

    /**
     * @function 设置重力感应
     */
    public void gravitySetting(View view) {

        // When this screen comes back to the front, onResume reloads gravityInductionShow from the
        // "gravity" preference.
        Intent intent = new Intent(this, GravityInduction.class);
        startActivity(intent);

    }

    /**
     * @function 格式化SD卡
     */
    public void formatSD(View view) {

        // Creates the dialog that the following setOnBtnClickL wires up, as in
        // restoreFactorySettings.
        showTipDialog(getString(R.string.formatSDCard));

        dialog.setOnBtnClickL(new OnBtnClickL() {
            @Override
            public void onBtnClick() {

                dialog.dismiss();

                showProgress(getString(R.string.formatSDCardNow));

                StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3024", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            // This precheck reads "Value". Only 1 goes on to
                            // formatNow, and the HUD stays up until formatNow's callbacks dismiss
                            // it. Any other value ends the flow as a failure.
                            int value = object.getJSONObject("Function").getInt("Value");
                            if (value == 1) {
                                formatNow();
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error or timeout on the precheck ends the flow before
                        // formatNow is ever sent.
                        kProgressHUD.dismiss();
                        Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                    }
                }); // 创建一个请求对象

                // 不让他重新请求
                stringrequest.setRetryPolicy(new DefaultRetryPolicy(50000 * 10, 0, 1.0f));
                VLCApplication.queue.add(stringrequest);

            }
        }, new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                dialog.dismiss();
            }
        });

    }

    /**
     * @function 立即进行格式化sd卡
     */
    private void formatNow() {

        // This is the second step of formatting and is reached only after the precheck returned
        // Value 1. It dismisses the HUD left up by formatSD in every outcome.
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3010&par=1", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject object = XmlToJson.convertXml2Json(response);
                try {
                    int status = object.getJSONObject("Function").getInt("Status");
                    // Only Status 0 counts as success. The toast is the only feedback: no
                    // preference or label changes after a format.
                    if (status == 0) {
                        kProgressHUD.dismiss();
                        Toast.makeText(RecSetting.this, R.string.formatSDCardSuccess, Toast.LENGTH_SHORT).show();

                    } else {
                        kProgressHUD.dismiss();
                        Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
            }
        });

        // 不让他重新请求
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(50000 * 10, 0, 1.0f));
        VLCApplication.queue.add(stringrequest);

    }

    /**
     * @function 设置拍照模式
     */
    public void setCaptureMode(View view) {

        // This screen shows no capture value, so returning from CaptureMode refreshes nothing
        // here.
        Intent intent = new Intent(this, CaptureMode.class);
        startActivity(intent);

    }

    /**
     * @function 设置语言
     */
    public void setLanguage(View view) {

        // This screen shows no language value, so returning from LanguageSettings refreshes
        // nothing here.
        Intent intent = new Intent(this, LanguageSettings.class);
        startActivity(intent);

    }

    /**
     * Built as a field initializer, so it binds to the Looper of the main thread, where the
     * activity is constructed. The reset flow's TimerTask posts to it to get back onto that
     * thread.
     */
    Handler closeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            // The message's what value is not checked, so any message sent here starts a full
            // state read.
            getDvrState();

        }

    };

}

/*
 * Shows a live preview from a recording device at VLCApplication.DVR_IP and controls the device
 * with HTTP GET requests that carry a cmd number. Each XML reply is converted to JSON and checked
 * for a Status or Value. The preview is either LibVLC playing RTSP on a SurfaceView or an MJPEG
 * stream over HTTP drawn by MjpegView. A tap stops the preview, shows a progress HUD and starts a
 * request chain; most failure branches dismiss the HUD, restart the preview and show a toast.
 * recState, recBtnState and oneCome carry the mode and recording state from one chain to the next.
 * Timer and socket threads reach the UI only by posting numbered messages to timerHandler.
 */
package com.alririx.saic.module.recording.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.alririx.saic.module.files_manager.FilesManager;
import com.alririx.saic.module.setting.RecSetting;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.Util;
import org.videolan.libvlc.VLCApplication;

/**
 * Implements SurfaceHolder.Callback so that creating, changing and destroying the RTSP SurfaceView
 * attaches and detaches LibVLC output. It also implements IVideoPlayer, which lets LibVLC report
 * the video size through the six-argument setSurfaceSize.
 */
public class RecVideoPlayer extends BaseActivity implements SurfaceHolder.Callback, IVideoPlayer {
    //全屏的标题和底部
    private RelativeLayout head, foot;
    //视频播放器
    private MjpegView httpPlayer;
    //本地播放器
    private LibVLC rtspPlayer;
    //屏幕设置
    private Configuration config;
    /**
     * Display metrics and resources are captured in init. onConfigurationChanged writes the chosen
     * locale into config and applies it through resources.updateConfiguration with these metrics.
     */
    private DisplayMetrics dm;
    private Resources resources;
    //全屏和退出全屏
    private Button fullScreen, exit_fullScreen;
    //摄像头切换,声音
    private Button switch_camera, open_voice, close_voice;
    //载入时间和日期
    private TextView load_data, load_time;
    //录制的分和秒
    private TextView rec_minute, rec_second;
    //录制的时间和开始停止拍照的图标
    private LinearLayout rec_time, start_take_photo, take_photo;
    //停止录制和开始录制的按钮
    private LinearLayout video_start, video_stop;
    /**
     * The tag_view element. It is hidden with head and foot in landscape and shown again in
     * portrait.
     */
    private View view;
    /**
     * Always the most recent HUD, because showProgress replaces it on each call without dismissing
     * the old one. The sync chain's callbacks and stopRec's actions 3 and 4 call dismiss without a
     * null check, so showProgress must run before those requests start.
     */
    private KProgressHUD kProgressHUD;
    /**
     * The tip dialog built by showTipDialog. enterSetting and enterFilesManager attach the button
     * listeners after it is shown, and those listeners dismiss it through this field.
     */
    private NormalDialog dialog;
    /**
     * The two button labels for the tip dialog, read from string resources in init.
     */
    private String[] mStringBts;
    /**
     * True while the screen shows a recording in progress. startRecTap1, startRecTap2 and the
     * backstage path in onResume set it, and every stopRecTap method clears it. startRecTap1,
     * startRecTap2 and stopRecTap2 check it first, so a repeated start or stop is ignored.
     */
    private boolean recBtnState = false;
    //语音
    private SoundPool sp;
    /**
     * Untyped map from the keys 1, 2 and 3 to the SoundPool sample ids returned by load. Because
     * of the raw type, playSound reads each value back through toString and parseInt.
     */
    private HashMap spMap;
    /**
     * Sample aspect ratio numerator and denominator reported by LibVLC. changeSurfaceSize divides
     * one by the other to widen or narrow the video width. Both stay 0 until a report arrives.
     */
    private int mSarDen;
    private int mSarNum;
    /**
     * The last system UI visibility seen by the listener in init. Starting at -1 means the first
     * callback always differs from it and triggers a resize.
     */
    private int mUiVisibility = -1;
    /**
     * Selects the branch taken in changeSurfaceSize. Nothing in this class reassigns it, so
     * resizing always takes the best-fit branch.
     */
    private int mCurrentSize = SURFACE_BEST_FIT;
    /**
     * Set to 1 when the screen leaves for RecSetting or FilesManager. In video mode, onResume
     * resets it to 0 and restarts recording if no recording is shown.
     */
    int oneCome = 0;
    /**
     * Time of the last counted back press, compared with the next press in onBackPressed.
     */
    private long lastTime;
    /**
     * Fitting modes for changeSurfaceSize, chosen through mCurrentSize.
     */
    private final static int SURFACE_BEST_FIT = 0;
    private final static int SURFACE_FIT_HORIZONTAL = 1;
    private final static int SURFACE_FIT_VERTICAL = 2;
    private final static int SURFACE_FILL = 3;
    private final static int SURFACE_16_9 = 4;
    private final static int SURFACE_4_3 = 5;
    private final static int SURFACE_ORIGINAL = 6;
    /**
     * The video size as last reported. surfaceChanged, both setSurfaceSize overloads and
     * changeSurfaceSize read and write these values.
     */
    private int mVideoHeight;
    private int mVideoWidth;
    private int mVideoVisibleHeight;
    private int mVideoVisibleWidth;
    //录像还是拍照
    private String recOrPhoto;
    //更新画面
    private Timer refreshTimer;
    //切换时间
    private Timer modeTimer;
    //载入时间
    private Timer loadTimer;
    //录制时间
    private Timer recTimer;
    /**
     * The counter shown in rec_minute and rec_second. countRecTime sets its start value, and each
     * recTimer tick handled by timerHandler advances it by one second.
     */
    private int minute, second;
    //记录状态，全局
    private int recState = 1;
    //记录分段
    private int subsection;
    /**
     * True until the first back press. After that, every press is measured against lastTime.
     */
    private boolean isFirst = true;
    /**
     * The next value sent as par to cmd 3028. switchCamera advances it through 0, 1, 2, 3 and back
     * to 0, but only after a Status of 0.
     */
    int switchCameraOrder = 0;
    /**
     * what codes for mHandler: loading shown, loading hidden, surface resize.
     */
    private static final int HANDLER_BUFFER_START = 1;
    private static final int HANDLER_BUFFER_END = 2;
    private static final int HANDLER_SURFACE_SIZE = 3;
    /**
     * Has the same value as HANDLER_SURFACE_SIZE, so the resize posted by the six-argument
     * setSurfaceSize reaches the changeSurfaceSize branch of mHandler.
     */
    private static final int SURFACE_SIZE = 3;
    /**
     * Milliseconds that DataLoadingTask uses for both the connect timeout and the socket read
     * timeout; 10000 ms is 10 s.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private SurfaceView showRtsp;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Spinner over the RTSP view. init shows it before RTSP starts, and mVlcHandler events hide
     * it.
     */
    private ProgressBar mLoadingView;
    /**
     * Icon shown when a notice carries status 14. It is hidden in onResume, after a successful
     * stop, and by the recording tick handlers when a minute completes or wraps.
     */
    private ImageView lockRec;
    //状态通知的连接
    private volatile Socket noticeSocket;

    @Override
    protected int setViewId() {
        return R.layout.video_player;
    }

    /**
     * Binds the view fields by id. init and the tap handlers use these fields without null checks,
     * so this must run before them.
     */
    @Override
    protected void findView() {
        fullScreen = (Button) findViewById(R.id.fullScreen);
        switch_camera = (Button) findViewById(R.id.switch_camera);
        load_data = (TextView) findViewById(R.id.load_data);
        load_time = (TextView) findViewById(R.id.load_time);
        rec_minute = (TextView) findViewById(R.id.rec_minute);
        rec_second = (TextView) findViewById(R.id.rec_second);
        close_voice = (Button) findViewById(R.id.close_voice);
        open_voice = (Button) findViewById(R.id.open_voice);
        exit_fullScreen = (Button) findViewById(R.id.exit_fullScreen);
        foot = (RelativeLayout) findViewById(R.id.foot);
        head = (RelativeLayout) findViewById(R.id.head);
        view = findViewById(R.id.tag_view);
        mLoadingView = (ProgressBar) findViewById(R.id.video_loading_progress);
        showRtsp = (SurfaceView) findViewById(R.id.show_rtsp);
        httpPlayer = (MjpegView) findViewById(R.id.http_player);
        video_start = (LinearLayout) findViewById(R.id.video_start);
        video_stop = (LinearLayout) findViewById(R.id.video_stop);
        rec_time = (LinearLayout) findViewById(R.id.rec_time);
        start_take_photo = (LinearLayout) findViewById(R.id.start_take_photo);
        take_photo = (LinearLayout) findViewById(R.id.take_photo);
        lockRec = (ImageView) findViewById(R.id.lockRec);
    }

    @Override
    protected void init() {
        // Clears backstage_rec so that a stale value cannot make onResume rebuild a running
        // recording.
        PreferenceUtil.commitInt("backstage_rec", 0);
        // Confirm and cancel labels, passed to every tip dialog.
        mStringBts = new String[]{getString(R.string.queding), getString(R.string.quxiao)};
        // Either check hides the camera switch. The first is getWifiSsid() returning 1, the same
        // value that later selects the RTSP preview; the second is getWifiName() returning true.
        if (VLCApplication.getWifiSsid() == 1) {
            switch_camera.setVisibility(View.GONE);
        }
        if (VLCApplication.getWifiName()) {
            switch_camera.setVisibility(View.GONE);
        }
        // One stream on the music channel, so at most one of the three sounds plays at a time.
        // onDestroy releases it.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        spMap = new HashMap();
        // playSound uses key 1 in photoBtnTap before a photo, key 2 when recBtnTap starts
        // recording, and key 3 when it stops recording.
        spMap.put(1, sp.load(this, R.raw.xiangjishengyin, 1));
        spMap.put(2, sp.load(this, R.raw.begin_record, 1));
        spMap.put(3, sp.load(this, R.raw.end_record, 1));

        //加载loading界面的时间
        loadTimer = new Timer();
        // Ticks every second after a one-second delay and only posts message 1, because a Timer
        // thread must not touch views. timerHandler then writes the phone date and time into the
        // labels.
        loadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerHandler.sendEmptyMessage(1);
            }
        }, 1000, 1000);
        //屏幕设置
        resources = getResources();
        // Kept in fields for onConfigurationChanged, which reapplies the locale on each rotation.
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();

        // The code shows noDvrWifiConnect whenever getWifiSsid() is 0. For any other value, the
        // sync chain getDvrState, setDVRData, setDVRTime runs, and whichever step ends it
        // dismisses the HUD shown here.
        if (VLCApplication.getWifiSsid() != 0) {
            showProgress(getString(R.string.synchronizationTimeNow));
            getDvrState();
        }
        try {
            // If LibVLC fails to load, the exception is only printed and rtspPlayer stays null.
            // Every RTSP call below checks for null, so those calls do nothing. Volume 0 mutes
            // RTSP audio.
            rtspPlayer = Util.getLibVlcInstance();
            rtspPlayer.setVolume(0);
        } catch (LibVlcException e) {
            e.printStackTrace();
        }
        mSurfaceHolder = showRtsp.getHolder();
        mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
        // When Util.isICSOrLater() holds, a change in system UI visibility re-runs the
        // four-argument setSurfaceSize with the stored size, which posts a resize. The flags are
        // remembered so that an unchanged value is ignored.
        if (Util.isICSOrLater())
            getWindow().getDecorView().findViewById(android.R.id.content)
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if (visibility != mUiVisibility) {
                                setSurfaceSize(mVideoWidth, mVideoHeight, mSarNum, mSarDen);
                                mUiVisibility = visibility;
                            }
                        }
                    });
        // From here on, surfaceCreated, surfaceChanged and surfaceDestroyed attach and detach
        // LibVLC output on this surface.
        mSurfaceHolder.addCallback(this);
        //注册播放器的信息监听
        EventHandler em = EventHandler.getInstance();
        // mVlcHandler receives LibVLC player events for the loading spinner. onDestroy and both
        // teardown paths of backToHome remove it again.
        em.addHandler(mVlcHandler);
        //设置视频比例
        httpPlayer.setDisplayMode(MjpegView.SIZE_RESOLUTION);
        httpPlayer.showFps(false);
        // The starting intent must carry recOrPhoto, because equals is called on it without a null
        // check here, in onResume and in several callbacks. Only "video" selects video mode; any
        // other value gives photo mode.
        recOrPhoto = getIntent().getStringExtra("recOrPhoto");
        //设置流
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // In video mode with a device, checkSDAndStartRec(1) leads to startRec(1) and then
        // startRecTap1. That path starts the counter from a seconds value the device returns, not
        // from zero.
        if (recOrPhoto.equals("video")) {
            if (VLCApplication.getWifiSsid() != 0) {
                checkSDAndStartRec(1);
            } else {
                Toast.makeText(RecVideoPlayer.this, R.string.noDvrWifiConnect, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Photo mode hides the sound and record controls and sets recState to 0. As a result,
            // photoBtnTap takes a photo at once instead of switching mode first.
            open_voice.setVisibility(View.GONE);
            close_voice.setVisibility(View.GONE);
            video_stop.setVisibility(View.GONE);
            video_start.setVisibility(View.GONE);
            recState = 0;
        }
        // Preview choice: in video mode, getWifiSsid() of 1 uses the RTSP surface with the
        // spinner. Any other value, and photo mode in every case, uses the MJPEG stream.
        if (recOrPhoto.equals("video")) {
            if (VLCApplication.getWifiSsid() == 1) {
                showRtsp.setVisibility(View.VISIBLE);
                showLoading();
                playRtsp();
            } else {
                httpPlayer.setVisibility(View.VISIBLE);
                playHttp();
            }
        } else {
            httpPlayer.setVisibility(View.VISIBLE);
            playHttp();
        }
    }

    /**
     * Reads the device settings with cmd 3014 and copies four entries of the Status array into
     * preferences before chaining to setDVRData. Index 3 maps 0, 1, 2, 3 to subsection "0", "1",
     * "3", "5". Index 11 maps 0 to 3 to the gravity strings. Index 2 equal to 1 stores "720",
     * otherwise "1080". Index 7 equal to 1 stores audio "on" and shows open_voice. An out-of-range
     * value in either switch leaves that preference unchanged.
     */
    private void getDvrState() {
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80?custom=1&cmd=3014",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //解析数据
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            JSONArray status = object.getJSONObject("Function").getJSONArray("Status");
                            int subsectionStatus = status.getInt(3);
                            // Example: Status[3] of 2 stores "3", which countRecTime later reads
                            // as a three-minute wrap for the segmented counter.
                            switch (subsectionStatus) {
                                case 0:
                                    PreferenceUtil.commitString("subsection", "0");
                                    break;
                                case 1:
                                    PreferenceUtil.commitString("subsection", "1");
                                    break;
                                case 2:
                                    PreferenceUtil.commitString("subsection", "3");
                                    break;
                                case 3:
                                    PreferenceUtil.commitString("subsection", "5");
                                    break;
                                default:
                                    break;
                            }
                            int gravityStatus = status.getInt(11);
                            switch (gravityStatus) {
                                case 0:
                                    PreferenceUtil.commitString("gravity", "close");
                                    break;
                                case 1:
                                    PreferenceUtil.commitString("gravity", "low");
                                    break;
                                case 2:
                                    PreferenceUtil.commitString("gravity", "mid");
                                    break;
                                case 3:
                                    PreferenceUtil.commitString("gravity", "gao");
                                    break;
                                default:
                                    break;
                            }
                            int qualityStatus = status.getInt(2);
                            if (qualityStatus == 1) {
                                PreferenceUtil.commitString("picture", "720");
                            } else {
                                PreferenceUtil.commitString("picture", "1080");
                            }
                            int voiceStatus = status.getInt(7);
                            if (voiceStatus == 1) {
                                open_voice.setVisibility(View.VISIBLE);
                                close_voice.setVisibility(View.GONE);
                                PreferenceUtil.commitString("audio", "on");
                            } else {
                                open_voice.setVisibility(View.GONE);
                                close_voice.setVisibility(View.VISIBLE);
                                PreferenceUtil.commitString("audio", "off");
                            }
                            // Reached only if every index read succeeded. A missing index throws
                            // JSONException, which ends the chain with synchronizationTimeFail;
                            // preferences written before that read stay written.
                            setDVRData();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        kProgressHUD.dismiss();
                        Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                    }
                });
        // 500000 ms timeout with 0 retries: the request is sent once and may wait up to 500 s
        // before the error listener runs. Every request in this class uses the same policy.
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley's shared queue delivers both listeners on the main thread, so they can update
        // views and the HUD directly.
        VLCApplication.queue.add(stringrequest);
    }

    /**
     * Second step of the sync chain: sends the phone date, formatted yyyy-MM-dd, as str to cmd
     * 3005. Status 0 continues to setDVRTime. Any other status, a parse error or a network error
     * dismisses the HUD and ends the chain with synchronizationTimeFail.
     */
    private void setDVRData() {
        String date = getPhoneDate();
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3005&str=" + date,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //解析数据
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            int status = object.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                setDVRTime();
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        kProgressHUD.dismiss();
                        Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                    }
                });
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringrequest);
    }

    /**
     * Last step of the sync chain: sends the phone time as HH:mm:ss to cmd 3006. Every outcome
     * dismisses the HUD, and only Status 0 shows the success toast.
     */
    private void setDVRTime() {
        String time = getPhoneTime();
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3006&str=" + time,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //解析数据
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            int status = object.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                kProgressHUD.dismiss();
                                Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeSuccess, Toast.LENGTH_SHORT).show();
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        kProgressHUD.dismiss();
                        Toast.makeText(RecVideoPlayer.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                    }
                });
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringrequest);
    }

    //第二次点击退出
    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms end the whole process with System.exit(1) rather than
        // finishing the activity. Example: presses at 0 ms and 1500 ms exit. Presses at 0 ms and
        // 2500 ms only show the toast again, and the window restarts from 2500 ms.
        if (isFirst) {
            Toast.makeText(this, R.string.zaiantuichu, Toast.LENGTH_SHORT).show();
            lastTime = System.currentTimeMillis();
            isFirst = false;
        } else {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastTime <= 2000) {
                System.exit(1);
            } else {
                Toast.makeText(this, R.string.zaiantuichu, Toast.LENGTH_SHORT).show();
                lastTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Closes the previous notice connection, then returns at once. The thread's own IOException
     * never escapes, because the thread catches it and only prints it.
     */
    private void connectSocket() throws IOException {
        // Closing the old socket makes its blocked readLine throw in the old reader thread. That
        // thread prints the exception and ends, so one reader is left listening.
        if (noticeSocket != null) {
            noticeSocket.close();
        }
        // Runs on a new thread because Android rejects network I/O on the main thread, and
        // onResume calls this method from the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    connectTcpSocket();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Opens a plain TCP connection to port 3333 and listens for status notices until either side
     * closes it. It runs on the thread started in connectSocket, never on the main thread.
     */
    protected void connectTcpSocket() throws IOException {
        Socket socket = null;
        // Port 3333 on the device. The constructor blocks until the connection is made or throws;
        // if it throws, noticeSocket keeps its previous value.
        socket = new Socket(VLCApplication.DVR_IP, 3333);
        // Published before reading starts so the main thread can close it and end the loop below.
        // The field is volatile because this thread writes it and the main thread reads it in
        // connectSocket and onDestroy.
        noticeSocket = socket;
        //拿到数据通路得到输入流
        InputStream inputStream = socket.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        //读数据
        String line;
        // Each pass reads one line and then three more, joining the four without separators; lines
        // a, b, c, d give abcd. If the stream ends inside a group, each missing line adds the text
        // null, and the next loop test ends the loop.
        while ((line = br.readLine()) != null) {
            //接收数据
            final String after = line + br.readLine() + br.readLine() + br.readLine();
            // Tested in order, and the first match wins. The surrounding tags make each match
            // exact: <Status>19</Status> does not contain <Status>9</Status>. Status 14 posts 6
            // (lock icon), 10 and 6 post 7 (recording display stopped), and 9 posts 8 (recording
            // display started).
            if (after.contains("<Status>14</Status>")) {
                // timerHandler runs the matching case on the main thread, since this reader thread
                // must not touch views.
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(6);
                    }
                }.start();
            } else if (after.contains("<Status>10</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(7);
                    }
                }.start();
            } else if (after.contains("<Status>9</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(8);
                    }
                }.start();
            } else if (after.contains("<Status>6</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(7);
                    }
                }.start();
            }
        }
        // Reached when readLine returns null at end of stream. If connectSocket or onDestroy
        // closes the socket, the resulting exception skips this line and reaches the thread
        // started in connectSocket.
        socket.close();
    }

    //Rtsp
    private void playRtsp() {
        // Does nothing when LibVLC failed to load in init. Callers restart both players without
        // checking which one is shown.
        if (rtspPlayer == null) return;
        rtspPlayer.playMyMRL("rtsp://" + VLCApplication.DVR_IP + "/XXXX.mov");
        rtspPlayer.setPosition(50);
    }

    //检查SD卡并启动录像
    private void checkSDAndStartRec(final int action) {
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3024",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //解析数据
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            int value = object.getJSONObject("Function").getInt("Value");
                            if (value == 1) {
                                startRec(action);
                            } else {
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                // Both previews restart because the tap that led here stopped
                                // them. playRtsp does nothing without LibVLC, and playHttp always
                                // opens a new MJPEG connection.
                                playRtsp();
                                playHttp();
                                Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            video_start.setEnabled(true);
                            video_stop.setEnabled(true);
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            playRtsp();
                            playHttp();
                            Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        playRtsp();
                        playHttp();
                        Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                    }
                });
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringrequest);
    }

    /**
     * Cancels refreshTimer and sets it to null so that onResume builds a new one. The clock,
     * recording and mode timers keep running while the screen is stopped, and onResume restarts
     * the players stopped here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (rtspPlayer != null && rtspPlayer.isPlaying())
            rtspPlayer.stop();
        if (httpPlayer.isStreaming())
            httpPlayer.stopPlayback();
    }

    @Override
    protected void onDestroy() {
        // Tears down in the same order as backToHome: player, VLC handler, every timer, the MJPEG
        // stream; then releases the sounds and closes the notice connection.
        super.onDestroy();
        //释放RTSP
        if (rtspPlayer != null) {
            rtspPlayer.stop();
            EventHandler em = EventHandler.getInstance();
            em.removeHandler(mVlcHandler);
        }
        if (loadTimer != null) {
            loadTimer.cancel();
        }
        if (recTimer != null) {
            recTimer.cancel();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (modeTimer != null) {
            modeTimer.cancel();
        }
        if (httpPlayer != null && httpPlayer.isStreaming()) {
            httpPlayer.stopPlayback();
        }
        showRtsp.setKeepScreenOn(false);
        httpPlayer.setKeepScreenOn(false);
        // Frees the loaded sounds; playSound must not run after this.
        sp.release();
        // Closing the notice socket makes the reader thread's readLine throw, which ends that
        // thread. A failure to close is ignored.
        if (noticeSocket != null) {
            try {
                noticeSocket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there.
     * Message codes: 1 clock, 2 unsegmented recording tick, 3 segmented tick, 4 automatic return
     * to video mode, 5 MJPEG restart, 6 lock icon, 7 stop the recording display, 8 start the
     * recording display.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted by loadTimer once per second.
                case 1:
                    //时间
                    load_data.setText(getPhoneDate());
                    load_time.setText(getPhoneTime());
                    break;
                case 2:
                    // The counter becomes visible on its first tick, one second after countRecTime
                    // starts the timer.
                    rec_time.setVisibility(View.VISIBLE);
                    // Continuous count with no segments. The tick that reaches 60 shows 00 and adds
                    // one minute, so 59 is followed by 00.
                    second = second + 1;
                    if (second < 10) {
                        rec_second.setText("0" + second);
                    } else {
                        rec_second.setText(second + "");
                    }
                    if (second >= 60) {
                        second = 0;
                        rec_second.setText("0" + second);
                        minute = minute + 1;
                        lockRec.setVisibility(View.GONE);
                    }
                    // Written on every tick, as in case 3, and padded to two digits here, because
                    // an unsegmented count can pass 9.
                    if (minute < 10) {
                        rec_minute.setText("0" + minute);
                    } else {
                        rec_minute.setText(minute + "");
                    }
                    break;
                // Segmented tick. Example with subsection 3: from 02:59, the next tick shows
                // 03:00. The tick after that finds minute 3 >= 3, resets it to 0 and shows 00:01.
                // The minute text is always prefixed with 0, so it reads as two digits only while
                // the count stays below 10.
                case 3:
                    //分段
                    rec_time.setVisibility(View.VISIBLE);
                    // The wrap check runs before the second advances, so the minute equal to
                    // subsection is shown for one tick before it resets. lockRec is hidden at each
                    // wrap.
                    if (minute >= subsection) {
                        lockRec.setVisibility(View.GONE);
                        minute = 0;
                    }
                    rec_minute.setText("0" + minute);
                    second = second + 1;
                    if (second < 10) {
                        rec_second.setText("0" + second);
                    } else {
                        rec_second.setText(second + "");
                    }
                    if (second >= 60) {
                        second = 0;
                        rec_second.setText("0" + second);
                        minute = minute + 1;
                        rec_minute.setText("0" + minute);
                    }
                    break;
                // Posted by modeTimer, a one-shot timer, ten seconds after a photo or a switch to
                // photo mode. The timer is cancelled once switchVideoMode has started.
                case 4:
                    switchVideoMode();
                    if (modeTimer != null) {
                        modeTimer.cancel();
                    }
                    break;
                // Posted by refreshTimer every second. playHttp's task stops the current MJPEG
                // stream in onPreExecute and opens a new one, so the HTTP preview reconnects once
                // per second while the screen is resumed.
                case 5:
                    playHttp();
                    break;
                // Posted for notice status 14 from the socket thread.
                case 6:
                    lockRec.setVisibility(View.VISIBLE);
                    break;
                // Posted for notice status 10 or 6, or when refreshTimer finds no device.
                // stopRecTap2 only updates the display and sends no request.
                case 7:
                    stopRecTap2();
                    break;
                // Posted for notice status 9. startRecTap2 starts the counter from 00:00 unless a
                // recording is already shown.
                case 8:
                    startRecTap2();
                    break;
                default:
                    break;
            }
        }
    };

    //启动录像
    private void startRec(final int action) {
        // Sends cmd 2001 with par 1. On Status 0 it stores automatic_rec 1 and then continues by
        // action. Action 1 continues to startRecTap1. Action 2 restarts the preview (RTSP when
        // getWifiSsid() is 1, otherwise HTTP), re-enables the record controls and calls
        // startRecTap2. Any other action stops after storing the preference. The failure branches
        // match checkSDAndStartRec but show startRecFail.
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2001&par=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //解析数据
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            int status = object.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                PreferenceUtil.commitInt("automatic_rec", 1);
                                switch (action) {
                                    case 1:
                                        startRecTap1();
                                        break;
                                    case 2:
                                        if (VLCApplication.getWifiSsid() == 1) {
                                            httpPlayer.setVisibility(View.GONE);
                                            showRtsp.setVisibility(View.VISIBLE);
                                            playRtsp();
                                        } else {
                                            playHttp();
                                        }
                                        video_start.setEnabled(true);
                                        video_stop.setEnabled(true);
                                        startRecTap2();
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                playRtsp();
                                playHttp();
                                Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            video_start.setEnabled(true);
                            video_stop.setEnabled(true);
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            playRtsp();
                            playHttp();
                            Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        playRtsp();
                        playHttp();
                        Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                    }
                });
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringrequest);
    }

    //第二布录制操作
    private void startRecTap2() {
        // Starts the counter from 0:00 and shows video_start, the control that is visible while
        // recording. The recBtnState guard keeps a repeated status 9 notice from starting a second
        // recTimer. The HUD is dismissed only when the guard passes.
        if (!recBtnState) {
            countRecTime(0, 0);
            video_stop.setVisibility(View.GONE);
            video_start.setVisibility(View.VISIBLE);
            recBtnState = true;
            if (kProgressHUD != null) {
                kProgressHUD.dismiss();
            }
        }
    }

    //第一步录制操作
    private void startRecTap1() {
        // Sets recBtnState at once, but the counter waits for getFinishRecTime's reply. If that
        // request fails, no counter starts and rec_time stays hidden, since only a tick makes it
        // visible. The HUD is not dismissed here.
        if (!recBtnState) {
            getFinishRecTime();
            video_start.setVisibility(View.VISIBLE);
            video_stop.setVisibility(View.GONE);
            recBtnState = true;
        }
    }

    //获取录像完成当前时间
    private void getFinishRecTime() {
        // Asks cmd 2016 for a seconds count and starts the counter from it. Example: Value 125
        // gives 125 / 60 = 2 minutes and 125 % 60 = 5 seconds, so the first tick shows 02:06. The
        // URL has no port, so HTTP's default port 80 is used, as in the other requests. Errors are
        // only printed or logged.
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=2016",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //解析数据
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            int value = object.getJSONObject("Function").getInt("Value");
                            int Min = value / 60;
                            int Sec = value % 60;
                            countRecTime(Min, Sec);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("state", "获取录像状态失败");
                    }
                });
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringrequest);
    }

    //计算录制时间
    private void countRecTime(int min, int sec) {
        // Maps the subsection preference to minutes: "0", "1", "3" and "5" become the same
        // numbers, and a missing or other value keeps the 3 assigned first. Any previous recTimer
        // must already be cancelled, because this method replaces the field. onResume cancels it
        // before calling getFinishRecTime, and recBtnState keeps the startRecTap methods from
        // reaching here twice.
        subsection = 3;
        String videoSegmentation = PreferenceUtil.getString("subsection", "3");
        switch (videoSegmentation) {
            case "3":
                subsection = 3;
                break;
            case "0":
                subsection = 0;
                break;
            case "1":
                subsection = 1;
                break;
            case "5":
                subsection = 5;
                break;
            default:
                break;
        }
        // 0 picks message 2, a count that never wraps; any other value picks message 3, which
        // wraps at subsection minutes. Both timers start one second later and tick every second
        // from the given minute and second.
        if (subsection == 0) {
            minute = min;
            second = sec;
            recTimer = new Timer();
            recTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(2);
                }
            }, 1000, 1000);
        } else {
            minute = min;
            second = sec;
            recTimer = new Timer();
            recTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(3);
                }
            }, 1000, 1000);

        }
    }

    /**
     * Formats the current time as yyyy-MM-dd in the default locale. Used for the clock label and
     * the cmd 3005 request.
     */
    private String getPhoneDate() {
        SimpleDateFormat formatterDate = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        return formatterDate.format(curDate);
    }

    /**
     * 24-hour HH:mm:ss, used for the clock label and the cmd 3006 request.
     */
    private String getPhoneTime() {
        SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        return formatterTime.format(curDate);
    }

    //Http
    private void playHttp() {
        // Each call starts a new DataLoadingTask against port 8192. The task's onPreExecute stops
        // any stream running at that moment.
        httpPlayer.setResolution(1080, 720);
        new DataLoadingTask().execute("http://" + VLCApplication.DVR_IP + ":8192");
    }

    //点击返回按钮
    public void backToHome(View view) {
        //暂停播放，进入待机模式
        if (rtspPlayer != null && rtspPlayer.isPlaying()) {
            rtspPlayer.stop();
        }
        if (httpPlayer.isStreaming()) {
            httpPlayer.stopPlayback();
        }
        // In photo mode (recState 0), the device is first sent cmd 3001 with par 1, the same
        // request switchVideoMode sends before setting recState to 1. Only Status 0 tears down and
        // finishes; otherwise the preview restarts and backToHomeFail is shown. In video mode the
        // screen tears down and finishes at once. onDestroy repeats the teardown after finish, and
        // Timer.cancel has no effect on a timer already cancelled.
        if (recState == 0) {
            showProgress(getString(R.string.backToHomeNow));
            //进入待机
            StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3001&par=1",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            //解析数据
                            JSONObject object = XmlToJson.convertXml2Json(response);
                            try {
                                int status = object.getJSONObject("Function").getInt("Status");
                                if (status == 0) {
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    if (rtspPlayer != null) {
                                        rtspPlayer.stop();
                                        EventHandler em = EventHandler.getInstance();
                                        em.removeHandler(mVlcHandler);
                                    }
                                    if (loadTimer != null) {
                                        loadTimer.cancel();
                                    }
                                    if (recTimer != null) {
                                        recTimer.cancel();
                                    }
                                    if (refreshTimer != null) {
                                        refreshTimer.cancel();
                                    }
                                    if (modeTimer != null) {
                                        modeTimer.cancel();
                                    }
                                    if (httpPlayer != null && httpPlayer.isStreaming()) {
                                        httpPlayer.stopPlayback();
                                    }
                                    showRtsp.setKeepScreenOn(false);
                                    httpPlayer.setKeepScreenOn(false);
                                    finish();
                                } else {
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    playRtsp();
                                    playHttp();
                                    Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                playRtsp();
                                playHttp();
                                Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            playRtsp();
                            playHttp();
                            Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                        }
                    });
            stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VLCApplication.queue.add(stringrequest);
        } else {
            if (rtspPlayer != null) {
                rtspPlayer.stop();
                EventHandler em = EventHandler.getInstance();
                em.removeHandler(mVlcHandler);
            }
            if (loadTimer != null) {
                loadTimer.cancel();
            }
            if (recTimer != null) {
                recTimer.cancel();
            }
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            if (modeTimer != null) {
                modeTimer.cancel();
            }
            if (httpPlayer != null && httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
            showRtsp.setKeepScreenOn(false);
            httpPlayer.setKeepScreenOn(false);
            finish();
        }
    }

    /**
     * Builds a new spinning HUD on each call. It can be cancelled by the user, dims the background
     * by half and animates at double speed. The field keeps only the newest HUD, so callers
     * dismiss through it when their request ends.
     */
    private void showProgress(String label) {
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(label);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    //声音开启
    public void setVoice(View view) {
        // Toggles device audio from the stored preference: "off" sends cmd 2007 with par 1, and
        // any other value (default "on") sends par 0. Only Status 0 swaps open_voice and
        // close_voice and writes the new value. Every other outcome dismisses the HUD, shows the
        // open or close failure toast and leaves the state unchanged.
        if (PreferenceUtil.getString("audio", "on").equals("off")) {
            showProgress(getString(R.string.vioceNowOpen));
            StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2007&par=1",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            //解析数据
                            JSONObject object = XmlToJson.convertXml2Json(response);
                            try {
                                int status = object.getJSONObject("Function").getInt("Status");
                                if (status == 0) {
                                    open_voice.setVisibility(View.VISIBLE);
                                    close_voice.setVisibility(View.GONE);
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    PreferenceUtil.commitString("audio", "on");
                                } else {
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    Toast.makeText(RecVideoPlayer.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            Toast.makeText(RecVideoPlayer.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                        }
                    });
            stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VLCApplication.queue.add(stringrequest);
        } else {
            showProgress(getString(R.string.vioceNowClose));
            StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2007&par=0",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            //解析数据
                            JSONObject object = XmlToJson.convertXml2Json(response);
                            try {
                                int status = object.getJSONObject("Function").getInt("Status");
                                if (status == 0) {
                                    open_voice.setVisibility(View.GONE);
                                    close_voice.setVisibility(View.VISIBLE);
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    PreferenceUtil.commitString("audio", "off");
                                } else {
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    Toast.makeText(RecVideoPlayer.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            Toast.makeText(RecVideoPlayer.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                        }
                    });
            stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VLCApplication.queue.add(stringrequest);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-syncs the sound controls with the stored audio value, which getDvrState or setVoice
        // may have changed since the last resume.
        if (PreferenceUtil.getString("audio", "on").equals("on")) {
            open_voice.setVisibility(View.VISIBLE);
            close_voice.setVisibility(View.GONE);
        } else {
            open_voice.setVisibility(View.GONE);
            close_voice.setVisibility(View.VISIBLE);
        }
        PreferenceUtil.commitBoolean("isRecVideoPlayer", true);
        // Built only when the field is null, and onStop clears it. When getWifiSsid() reads 0, the
        // task posts 7 and cancels its own timer but leaves the field set. No new refresh timer
        // then starts until the next onStop and onResume.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(5);
                    if (VLCApplication.getWifiSsid() == 0) {
                        timerHandler.sendEmptyMessage(7);
                        // Timer allows a task to cancel its own timer. The current run finishes
                        // and no further runs are scheduled.
                        refreshTimer.cancel();
                    }
                }
            }, 1000, 1000);
        }
        lockRec.setVisibility(View.GONE);
        // Keeps the screen on while either preview can show. onDestroy and backToHome turn it off
        // again.
        showRtsp.setKeepScreenOn(true);
        httpPlayer.setKeepScreenOn(true);
        // When backstage_rec is 1, the screen is in video mode and recState is not 0, the
        // recording display is rebuilt. The old counter is cancelled, getFinishRecTime starts it
        // again from the device's value, the recording control is shown and the preview restarts.
        // The flag is reset to 0 whether or not that path ran.
        if (PreferenceUtil.getInt("backstage_rec", 0) == 1) {
            if (recOrPhoto.equals("video")) {
                if (recState != 0) {
                    if (recTimer != null) {
                        recTimer.cancel();
                    }
                    getFinishRecTime();
                    video_start.setVisibility(View.VISIBLE);
                    video_stop.setVisibility(View.GONE);
                    recBtnState = true;
                    if (VLCApplication.getWifiSsid() == 1) {
                        httpPlayer.setVisibility(View.GONE);
                        showRtsp.setVisibility(View.VISIBLE);
                        playRtsp();
                    } else {
                        playHttp();
                    }
                }
            }
            PreferenceUtil.commitInt("backstage_rec", 0);
        }
        if (recOrPhoto.equals("video")) {
            try {
                // A new socket thread is started on every resume in video mode, after the
                // previous connection is closed.
                connectSocket();
            } catch (IOException e) {
            }
            // oneCome is 1 after visiting settings or the file manager, and stopping the recording
            // on the way out cleared recBtnState. This restarts recording on that return only.
            if (oneCome == 1) {
                oneCome = 0;
                // If recBtnState is already true, for example from a status 9 notice or the
                // backstage path above, no second start request is sent.
                if (!recBtnState) {
                    showProgress(getString(R.string.recNowOpen));
                    toVideoModeAndStartRec();
                }
            }
        }
        // Restarts whichever players onStop stopped.
        if (rtspPlayer != null && !rtspPlayer.isPlaying()) {
            playRtsp();
        }
        if (!httpPlayer.isStreaming()) {
            playHttp();
        }
    }

    //进入录像模式并录像
    private void toVideoModeAndStartRec() {
        // Sends cmd 3001 with par 1. On Status 0 it sets recState to 1 and continues to
        // checkSDAndStartRec(2), which ends in startRecTap2. Any failure here only dismisses the
        // HUD shown by onResume and shows startRecFail.
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3001&par=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //解析数据
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            int status = object.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                recState = 1;
                                checkSDAndStartRec(2);
                            } else {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                    }
                });
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringrequest);
    }

    //切换摄像头
    public void switchCamera(View view) {
        // Sends the current switchCameraOrder as par to cmd 3028. On Status 0, the toast names the
        // value just sent and the order advances. Example: successive taps send 0 (frontCamera), 1
        // (pipCamera), 2 (afterCamera), 3 (pipCamera), then 0 again. A failure leaves the order
        // unchanged, so the next tap resends the same value.
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=3028&par=" + switchCameraOrder,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //解析数据
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            int status = object.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                switch (switchCameraOrder) {
                                    case 0:
                                        Toast.makeText(RecVideoPlayer.this, R.string.frontCamera, Toast.LENGTH_SHORT).show();
                                        break;
                                    case 1:
                                        Toast.makeText(RecVideoPlayer.this, R.string.pipCamera, Toast.LENGTH_SHORT).show();
                                        break;
                                    case 2:
                                        Toast.makeText(RecVideoPlayer.this, R.string.afterCamera, Toast.LENGTH_SHORT).show();
                                        break;
                                    case 3:
                                        Toast.makeText(RecVideoPlayer.this, R.string.pipCamera, Toast.LENGTH_SHORT).show();
                                        break;
                                    default:
                                        break;
                                }
                                switchCameraOrder++;
                                if (switchCameraOrder > 3) {
                                    switchCameraOrder = 0;
                                }
                            } else {
                                Toast.makeText(RecVideoPlayer.this, R.string.switchVideoModeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(RecVideoPlayer.this, R.string.switchVideoModeFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(RecVideoPlayer.this, R.string.switchVideoModeFail, Toast.LENGTH_SHORT).show();
                    }
                });
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringrequest);
    }

    //切换全屏
    public void setFullScreen(View view) {
        // Flips the requested orientation between portrait and landscape; onConfigurationChanged
        // does the layout work. Any other orientation value leaves the request unchanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the chosen language first: "english" or "german" sets the matching locale. Any
        // other value, including the default "cn", leaves the configuration's locale as it is.
        String language = PreferenceUtil.getString("language", "cn");
        if (language.equals("english")) {
            config.locale = Locale.ENGLISH;
            resources.updateConfiguration(config, dm);
        } else if (language.equals("german")) {
            config.locale = Locale.GERMAN;
            resources.updateConfiguration(config, dm);
        }
        // In landscape, the MJPEG view gets the full display size with no margins, and the title,
        // footer and tag view are hidden. In portrait, it keeps the same size with 70 dp margins
        // at top and bottom, and those views are shown again.
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();
            int height = display.getHeight();
            int width = display.getWidth();
            // RelativeLayout.LayoutParams must match the type of the view's parent layout.
            RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(width, height);
            playerParams.setMargins(0, 0, 0, 0);
            httpPlayer.setLayoutParams(playerParams);
            fullScreen.setVisibility(View.GONE);
            exit_fullScreen.setVisibility(View.VISIBLE);
            view.setVisibility(View.GONE);
            head.setVisibility(View.GONE);
            foot.setVisibility(View.GONE);
        } else if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();
            int height = display.getHeight();
            int width = display.getWidth();
            RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(width, height);
            playerParams.setMargins(0, dp2px(70), 0, dp2px(70));
            httpPlayer.setLayoutParams(playerParams);
            fullScreen.setVisibility(View.VISIBLE);
            exit_fullScreen.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            head.setVisibility(View.VISIBLE);
            foot.setVisibility(View.VISIBLE);
        }
        // Posts a resize with the stored size so the RTSP surface fits the new orientation.
        setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth, mVideoVisibleHeight, mSarNum, mSarDen);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Converts dp to pixels using the current density and truncates the result. Example: at
     * density 2.0, 70 dp gives 140 px.
     */
    private int dp2px(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources()
                .getDisplayMetrics());
    }

    //按键音
    public void playSound(int sound) {
        // Plays the sample stored under sound at the music stream's current level as a fraction of
        // its maximum. Example: volume 9 of 15 plays at 0.6 on both channels, with priority 1, no
        // loop and normal rate. sound must be a key put in init (1, 2 or 3); any other key returns
        // null from the map, and toString then throws.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);   //实例化AudioManager对象
        float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);    //返回当前AudioManager对象的最大音量值
        float audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);   //返回当前AudioManager对象的音量值
        float volumnRatio = audioCurrentVolumn / audioMaxVolumn;
        sp.play(Integer.parseInt(spMap.get(sound).toString()),      //播放音频
                volumnRatio,
                volumnRatio,
                1,
                0,
                1
        );
    }

    //录制按钮
    public void recBtnTap(View view) {
        // Both record controls are disabled at once so a second tap cannot start another request.
        // The success and failure branches of the chains started here re-enable them.
        video_start.setEnabled(false);
        video_stop.setEnabled(false);
        // recState is 1 in video mode and 0 in photo mode. In video mode, a running recording is
        // stopped through checkSDAndStopRec(2), and a stopped one is started through
        // checkSDAndStartRec(2). Each path plays its sound and stops the preview first. In photo
        // mode the tap switches back to video mode, which continues into starting a recording.
        if (recState == 1) {
            if (recBtnState) {
                playSound(3);
                if (rtspPlayer != null && rtspPlayer.isPlaying()) {
                    rtspPlayer.stop();
                }
                if (httpPlayer.isStreaming()) {
                    httpPlayer.stopPlayback();
                }
                showProgress(getString(R.string.recNowClose));
                checkSDAndStopRec(2);
            } else {
                playSound(2);
                if (rtspPlayer != null && rtspPlayer.isPlaying()) {
                    rtspPlayer.stop();
                }
                if (httpPlayer.isStreaming()) {
                    httpPlayer.stopPlayback();
                }
                showProgress(getString(R.string.recNowOpen));
                checkSDAndStartRec(2);
            }
        } else {
            switchVideoMode();
        }
    }

    //切换模式
    private void switchVideoMode() {
        // Stops the preview, then sends cmd 3001 with par 1. On Status 0 it sets recState to 1,
        // cancels any pending automatic return, shows the RTSP view when getWifiSsid() is 1, and
        // continues to checkSDAndStartRec(2). Failures re-enable the record controls, restart the
        // preview and show switchModeFail. Callers are recBtnTap in photo mode and timerHandler
        // case 4.
        showProgress(getString(R.string.switchVideoMode));
        if (rtspPlayer != null && rtspPlayer.isPlaying()) {
            rtspPlayer.stop();
        }
        if (httpPlayer.isStreaming()) {
            httpPlayer.stopPlayback();
        }
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3001&par=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //解析数据
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            int status = object.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                recState = 1;
                                if (modeTimer != null) {
                                    modeTimer.cancel();
                                }

                                if (VLCApplication.getWifiSsid() == 1) {
                                    httpPlayer.setVisibility(View.GONE);
                                    showRtsp.setVisibility(View.VISIBLE);
                                    playRtsp();
                                }
                                checkSDAndStartRec(2);
                            } else {
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                playRtsp();
                                playHttp();
                                Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            video_start.setEnabled(true);
                            video_stop.setEnabled(true);
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            playRtsp();
                            playHttp();
                            Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        playRtsp();
                        playHttp();
                        Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                    }
                });
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringrequest);
    }

    //检查SD卡并停止录像
    private void checkSDAndStopRec(final int action) {
        // Checks cmd 3024 like checkSDAndStartRec, then routes by action. Action 10 comes from
        // photoBtnTap when nothing is recording and goes straight to stopRecTap1, skipping the
        // stop request. Actions 1 to 4 go to stopRec. Callers: photoBtnTap passes 1 or 10,
        // recBtnTap 2, enterSetting 3 and enterFilesManager 4.
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3024",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //解析数据
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            int value = object.getJSONObject("Function").getInt("Value");
                            if (value == 1) {
                                if (action == 10) {
                                    stopRecTap1();
                                } else {
                                    stopRec(action);
                                }
                            } else {
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                playRtsp();
                                playHttp();
                                Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            video_start.setEnabled(true);
                            video_stop.setEnabled(true);
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            playRtsp();
                            playHttp();
                            Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        playRtsp();
                        playHttp();
                        Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                    }
                });
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringrequest);
    }

    //停止录制
    private void stopRec(final int action) {
        // Cancels the counter before sending cmd 2001 with par 0. On Status 0 it stores
        // automatic_rec 0, hides lockRec and continues by action: 1 switches to photo mode, 2
        // re-enables the controls and restarts the preview, 3 opens settings, and 4 opens the file
        // manager. Actions 3 and 4 dismiss the HUD shown by enterSetting or enterFilesManager.
        // Failures show stopRecFail.
        if (recTimer != null) {
            recTimer.cancel();
        }
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2001&par=0",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //解析数据
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            int status = object.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                PreferenceUtil.commitInt("automatic_rec", 0);
                                lockRec.setVisibility(View.GONE);
                                switch (action) {
                                    case 1:
                                        stopRecTap1();
                                        break;
                                    case 2:
                                        video_start.setEnabled(true);
                                        video_stop.setEnabled(true);
                                        playRtsp();
                                        playHttp();
                                        stopRecTap2();
                                        break;
                                    case 3:
                                        kProgressHUD.dismiss();
                                        stopRecTap3();
                                        break;
                                    case 4:
                                        kProgressHUD.dismiss();
                                        stopRecTap4();
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                playRtsp();
                                playHttp();
                                Toast.makeText(RecVideoPlayer.this, R.string.stopRecFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            video_start.setEnabled(true);
                            video_stop.setEnabled(true);
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            playRtsp();
                            playHttp();
                            Toast.makeText(RecVideoPlayer.this, R.string.stopRecFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        playRtsp();
                        playHttp();
                        Toast.makeText(RecVideoPlayer.this, R.string.stopRecFail, Toast.LENGTH_SHORT).show();
                    }
                });
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringrequest);
    }

    //录制停止成功
    private void stopRecTap4() {
        // Resets the recording display, opens FilesManager and sets oneCome so the next onResume
        // restarts recording.
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {
            recTimer.cancel();
        }
        video_stop.setVisibility(View.VISIBLE);
        video_start.setVisibility(View.GONE);
        recBtnState = false;
        Intent intent = new Intent(this, FilesManager.class);
        startActivity(intent);
        oneCome = 1;
    }

    /**
     * Same as stopRecTap4, but opens RecSetting.
     */
    private void stopRecTap3() {
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {
            recTimer.cancel();
        }
        video_stop.setVisibility(View.VISIBLE);
        video_start.setVisibility(View.GONE);
        recBtnState = false;
        Intent intent = new Intent(this, RecSetting.class);
        startActivity(intent);
        oneCome = 1;
    }

    /**
     * Resets the recording display first, then sends cmd 3001 with par 0. On Status 0 it shows the
     * MJPEG view and sets recState to 0. For a video intent with the automatic preference on
     * (default "on"), it also schedules the return to video mode after ten seconds. On failure
     * recState keeps its value, the display stays reset, and switchModeFail is shown.
     */
    private void stopRecTap1() {
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {
            recTimer.cancel();
        }
        video_start.setVisibility(View.GONE);
        video_stop.setVisibility(View.VISIBLE);
        recBtnState = false;
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3001&par=0",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //解析数据
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            int status = object.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                httpPlayer.setVisibility(View.VISIBLE);
                                showRtsp.setVisibility(View.GONE);
                                playHttp();
                                recState = 0;
                                if (recOrPhoto.equals("video") && PreferenceUtil.getString("automatic", "on").equals("on")) {
                                    automaticReturnVideoMode();
                                }

                            } else {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                playRtsp();
                                playHttp();
                                Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            playRtsp();
                            playHttp();
                            Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        playRtsp();
                        playHttp();
                        Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                    }
                });
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringrequest);
    }

    //自动回到视频模式
    private void automaticReturnVideoMode() {
        // One-shot timer: 10000 ms later it posts message 4, and timerHandler runs
        // switchVideoMode. The field is replaced without cancelling an earlier timer. takePhoto,
        // enterSetting, enterFilesManager and switchVideoMode cancel it.
        modeTimer = new Timer();
        modeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerHandler.sendEmptyMessage(4);
            }
        }, 10000);
    }

    /**
     * Display-only stop: hides the counter, cancels recTimer, shows video_stop and clears
     * recBtnState without sending a request. The recBtnState guard makes repeated notices do
     * nothing.
     */
    private void stopRecTap2() {
        if (recBtnState) {
            rec_time.setVisibility(View.GONE);
            if (recTimer != null) {
                recTimer.cancel();
            }
            video_stop.setVisibility(View.VISIBLE);
            video_start.setVisibility(View.GONE);
            recBtnState = false;
            if (kProgressHUD != null) {
                kProgressHUD.dismiss();
            }
        }
    }

    //拍照按钮
    public void photoBtnTap(View view) {
        // In video mode the tap only switches to photo mode. A running recording is stopped first
        // (action 1); otherwise the mode changes directly (action 10). A second tap then takes the
        // photo. In photo mode the tap plays sound 1, shows start_take_photo and calls takePhoto.
        if (recState == 1) {
            showProgress(getString(R.string.switchPhotoMode));
            if (rtspPlayer != null && rtspPlayer.isPlaying()) {
                rtspPlayer.stop();
            }
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
            if (recBtnState) {
                checkSDAndStopRec(1);
            } else {
                checkSDAndStopRec(10);
            }
        } else {
            playSound(1);
            take_photo.setVisibility(View.GONE);
            start_take_photo.setVisibility(View.VISIBLE);
            takePhoto();
        }
    }

    //执行拍照
    private void takePhoto() {
        // Cancels a pending automatic return so the ten seconds start over after this photo, stops
        // the preview and sends cmd 1001. Every outcome restores the photo control, dismisses the
        // HUD and restarts the preview. For a video intent with automatic on, every outcome also
        // schedules the return again. Only non-success outcomes show takePhotoFail.
        if (modeTimer != null) {
            modeTimer.cancel();
        }
        showProgress(getString(R.string.takePhotoNow));
        if (rtspPlayer != null && rtspPlayer.isPlaying()) {
            rtspPlayer.stop();
        }
        if (httpPlayer.isStreaming()) {
            httpPlayer.stopPlayback();
        }
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=1001",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //解析数据
                        JSONObject object = XmlToJson.convertXml2Json(response);
                        try {
                            int status = object.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                take_photo.setVisibility(View.VISIBLE);
                                start_take_photo.setVisibility(View.GONE);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                playRtsp();
                                playHttp();
                                if (recOrPhoto.equals("video") && PreferenceUtil.getString("automatic", "on").equals("on")) {
                                    automaticReturnVideoMode();
                                }

                            } else {
                                take_photo.setVisibility(View.VISIBLE);
                                start_take_photo.setVisibility(View.GONE);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                playRtsp();
                                playHttp();
                                Toast.makeText(RecVideoPlayer.this, R.string.takePhotoFail, Toast.LENGTH_SHORT).show();
                                if (recOrPhoto.equals("video") && PreferenceUtil.getString("automatic", "on").equals("on")) {
                                    automaticReturnVideoMode();
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            take_photo.setVisibility(View.VISIBLE);
                            start_take_photo.setVisibility(View.GONE);
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            playRtsp();
                            playHttp();
                            Toast.makeText(RecVideoPlayer.this, R.string.takePhotoFail, Toast.LENGTH_SHORT).show();
                            if (recOrPhoto.equals("video") && PreferenceUtil.getString("automatic", "on").equals("on")) {
                                automaticReturnVideoMode();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        take_photo.setVisibility(View.VISIBLE);
                        start_take_photo.setVisibility(View.GONE);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        playRtsp();
                        playHttp();
                        Toast.makeText(RecVideoPlayer.this, R.string.takePhotoFail, Toast.LENGTH_SHORT).show();
                        if (recOrPhoto.equals("video") && PreferenceUtil.getString("automatic", "on").equals("on")) {
                            automaticReturnVideoMode();
                        }
                    }
                });
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringrequest);
    }

    /**
     * Builds a new dialog on each call, and the caller attaches the button listeners after it is
     * shown. Touching outside does not close it, so one of the two buttons must be used.
     */
    private void showTipDialog(String lable) {
        dialog = new NormalDialog(RecVideoPlayer.this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)
                .cornerRadius(5)//设置对话框的圆角
                .content(lable)//设置显示的内容
                .contentGravity(Gravity.CENTER)//显示的内容居中对齐
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
                .show();
        dialog.setCanceledOnTouchOutside(false);
    }

    //进入设置界面
    public void enterSetting(View view) {
        // While recording, settings open only through the dialog. The first button's listener
        // stops the preview and runs checkSDAndStopRec(3), which ends in stopRecTap3; the second
        // button only dismisses. When not recording and a device is connected, the method cancels
        // a pending automatic return, stops the preview, opens RecSetting and sets oneCome.
        // Without a device it shows noDvrWifiConnect.
        if (recBtnState) {
            showTipDialog(getString(R.string.settingTip));
            dialog.setOnBtnClickL(
                    new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    showProgress(getString(R.string.openSettingNow));
                                    if (rtspPlayer != null && rtspPlayer.isPlaying()) {
                                        rtspPlayer.stop();
                                    }
                                    if (httpPlayer.isStreaming()) {
                                        httpPlayer.stopPlayback();
                                    }
                                    checkSDAndStopRec(3);
                                }
                            });
                        }
                    },
                    new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.dismiss();
                        }
                    });
        } else {
            if (VLCApplication.getWifiSsid() != 0) {
                if (modeTimer != null) {
                    modeTimer.cancel();
                }
                if (rtspPlayer != null && rtspPlayer.isPlaying()) {
                    rtspPlayer.stop();
                }
                if (httpPlayer.isStreaming()) {
                    httpPlayer.stopPlayback();
                }
                Intent intent = new Intent(this, RecSetting.class);
                startActivity(intent);
                oneCome = 1;
            } else {
                Toast.makeText(RecVideoPlayer.this, R.string.noDvrWifiConnect, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //进入文件管理界面
    public void enterFilesManager(View view) {
        // Same flow as enterSetting, but with action 4 and FilesManager.
        if (recBtnState) {
            showTipDialog(getString(R.string.filesManager));
            dialog.setOnBtnClickL(
                    new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    showProgress(getString(R.string.filesManagerNow));
                                    if (rtspPlayer != null && rtspPlayer.isPlaying()) {
                                        rtspPlayer.stop();
                                    }
                                    if (httpPlayer.isStreaming()) {
                                        httpPlayer.stopPlayback();
                                    }
                                    checkSDAndStopRec(4);
                                }
                            });
                        }
                    },
                    new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.dismiss();
                        }
                    });
        } else {
            if (VLCApplication.getWifiSsid() != 0) {
                if (modeTimer != null) {
                    modeTimer.cancel();
                }
                if (rtspPlayer != null && rtspPlayer.isPlaying()) {
                    rtspPlayer.stop();
                }
                if (httpPlayer.isStreaming()) {
                    httpPlayer.stopPlayback();
                }
                Intent intent = new Intent(this, FilesManager.class);
                startActivity(intent);
                oneCome = 1;
            } else {
                Toast.makeText(RecVideoPlayer.this, R.string.noDvrWifiConnect, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {

    }

    /**
     * doInBackground opens the HTTP stream on a worker thread. onPreExecute and onPostExecute run
     * on the main thread, which is why they can touch httpPlayer.
     */
    public class DataLoadingTask extends AsyncTask<String, Void, MjpegInputStream> {
        @Override
        protected void onPreExecute() {
            // Stops the current stream before reconnecting, so the view is fed by one stream.
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
        }

        @Override
        protected MjpegInputStream doInBackground(String... url) {
            HttpResponse result;
            MjpegInputStream mis = null;
            try {
                // Each task creates a new client, with CONNECT_TIMEOUT applied to both the
                // connection and each read.
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpParams httpParams = httpclient.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParams, CONNECT_TIMEOUT);
                HttpGet method = new HttpGet(URI.create(url[0]));
                result = httpclient.execute(method);
                // 401 means the camera requires authentication
                if (result.getStatusLine().getStatusCode() != 401) {
                    // Any status other than 401, including error codes, wraps the response body as
                    // an MJPEG stream.
                    mis = new MjpegInputStream(result.getEntity().getContent());
                }
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // Null after a protocol or I/O error or a 401. onPostExecute then does nothing, and
            // the view stays stopped until the next playHttp, which refreshTimer triggers every
            // second while resumed.
            return mis;
        }

        @Override
        protected void onPostExecute(MjpegInputStream result) {
            // Only a non-null stream replaces the view's source.
            if (result != null) {
                result.setSkip(1);
                httpPlayer.setSource(result);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Attaches only when LibVLC loaded, passing this activity as the IVideoPlayer that
        // receives size reports.
        if (rtspPlayer != null) {
            mSurfaceHolder = surfaceHolder;
            rtspPlayer.attachSurface(surfaceHolder.getSurface(), this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Reattaches to the changed surface. The width and height here are surface pixels, stored
        // only when the width is positive and replaced once LibVLC reports the video size.
        mSurfaceHolder = surfaceHolder;
        if (rtspPlayer != null)
            rtspPlayer.attachSurface(surfaceHolder.getSurface(), this);
        if (width > 0) {
            mVideoHeight = height;
            mVideoWidth = width;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Detaches LibVLC before the surface is destroyed.
        if (rtspPlayer != null)
            rtspPlayer.detachSurface();
    }

    /**
     * Called from the UI visibility listener with stored values. A size with zero area, such as 0
     * x 0 before any report, is ignored. Otherwise the size and aspect parts are stored and a
     * resize is posted to mHandler; the visible width and height keep their previous values.
     */
    public void setSurfaceSize(int width, int height, int sar_num, int sar_den) {
        if (width * height == 0)
            return;
        // store video size
        mVideoHeight = height;
        mVideoWidth = width;
        mSarNum = sar_num;
        mSarDen = sar_den;
        Message msg = mHandler.obtainMessage(HANDLER_SURFACE_SIZE);
        mHandler.sendMessage(msg);
    }

    /**
     * The IVideoPlayer method, also called by onConfigurationChanged. It stores every value, then
     * removes a pending resize before posting a new one, so several reports before the main thread
     * runs produce a single changeSurfaceSize.
     */
    @Override
    public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
        // store video size
        mVideoHeight = height;
        mVideoWidth = width;
        mVideoVisibleHeight = visible_height;
        mVideoVisibleWidth = visible_width;
        mSarNum = sar_num;
        mSarDen = sar_den;
        mHandler.removeMessages(SURFACE_SIZE);
        mHandler.sendEmptyMessage(SURFACE_SIZE);
    }

    /**
     * Fits the RTSP view to the window using the video's display aspect ratio. Example in portrait
     * with a 1080 x 1920 window and 1280 x 720 video at a 1:1 sample ratio: ar = 1.78 and dar =
     * 0.5625 < ar, so dh = 1080 / 1.78 = 607 and the view becomes 1080 x 607.
     */
    private void changeSurfaceSize() {
        // get screen size
        int dw = getWindow().getDecorView().getWidth();
        int dh = getWindow().getDecorView().getHeight();

        // After the swap below, dw is never smaller than dh in landscape and never larger in
        // portrait, whichever way the decor view was measured.
        boolean isPortrait = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;

        // swap the values when they don't match the orientation
        if (dw > dh && isPortrait || dw < dh && !isPortrait) {
            int d = dw;
            dw = dh;
            dh = d;
        }

        // sanity check
        if (dw * dh == 0) {
            // A decor view that has not been laid out yet measures 0, so nothing is resized.
            return;
        }
        // compute the aspect ratio
        double ar, vw;
        // Example with a non-square sample ratio: 720 x 576 video with mSarNum 16 and mSarDen 15
        // gives density 1.067, vw = 768 and ar = 768 / 576 = 1.33.
        double density = (double) mSarNum / mSarDen;
        if (density == 1.0) {
            /* No indication about the density, assuming 1:1 */
            vw = mVideoWidth;
            ar = (double) mVideoWidth / (double) mVideoHeight;
        } else {
            /* Use the specified aspect ratio */
            vw = mVideoWidth * density;
            ar = vw / mVideoHeight;
        }

        // compute the display aspect ratio
        double dar = (double) dw / (double) dh;

        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                // Best fit: when the window is narrower than the video (dar < ar), the width is
                // kept and the height shrinks. Otherwise the height is kept and the width shrinks,
                // so the whole frame shows without cropping.
                if (dar < ar)
                    dh = (int) (dw / ar);
                else
                    dw = (int) (dh * ar);
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = (int) (dw / ar);
                break;
            case SURFACE_FIT_VERTICAL:
                dw = (int) (dh * ar);
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = (int) (dw / ar);
                else
                    dw = (int) (dh * ar);
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = (int) (dw / ar);
                else
                    dw = (int) (dh * ar);
                break;
            case SURFACE_ORIGINAL:
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }
        // The surface buffer keeps the video's own pixel size, while the layout params below set
        // the size it is scaled to on screen.
        mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

        ViewGroup.LayoutParams lp = showRtsp.getLayoutParams();
        lp.width = dw;
        lp.height = dh;
        showRtsp.setLayoutParams(lp);
        showRtsp.invalidate();
    }

    private void showLoading() {
        mLoadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * LibVLC's EventHandler delivers player events as Messages whose data bundle carries an int
     * under "event". Event 260 hides the spinner through mHandler, replacing any pending hide.
     * Event 266 hides it directly. All other events are ignored.
     */
    private Handler mVlcHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg == null || msg.getData() == null)
                return;
            switch (msg.getData().getInt("event")) {
                case 260:
                    mHandler.removeMessages(HANDLER_BUFFER_END);
                    mHandler.sendEmptyMessage(HANDLER_BUFFER_END);
                    break;
                case 266:
                    hideLoading();
                    break;
            }
        }
    };

    /**
     * Runs loading and resize work on the main thread for the code that posts to it: mVlcHandler
     * and both setSurfaceSize overloads.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_BUFFER_START:
                    showLoading();
                    break;
                case HANDLER_BUFFER_END:
                    hideLoading();
                    break;
                case HANDLER_SURFACE_SIZE:
                    changeSurfaceSize();
                    break;
            }
        }
    };

}

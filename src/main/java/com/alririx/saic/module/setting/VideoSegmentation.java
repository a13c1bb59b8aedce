/*
 * Lets the user pick one of four recording-segment options on a DVR reached over HTTP, and shows a
 * check mark beside the option in use. init reads the saved "subsection" preference and shows the
 * matching mark. Each option handler shows a spinner, sends a GET with cmd=2003 and a par value
 * from 0 to 3 to VLCApplication.DVR_IP, and on a reply Status of 0 moves the mark and saves the
 * preference. The kProgressHUD field is shared: showProgress sets it and every reply or error path
 * dismisses it. The saved codes (0, 1, 3, 5) differ from the par values sent (0, 1, 2, 3).
 */
package com.alririx.saic.module.setting;

import android.view.View;
import android.widget.ImageView;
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
import com.kaopiz.kprogresshud.KProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

public class VideoSegmentation extends BaseActivity {
    /**
     * Check marks, one per option; a successful reply handler makes its own mark VISIBLE and sets
     * the other three to GONE.
     */
    private ImageView gou_close, gou_three, gou_five, gou_ten;

    /**
     * Replaced on every showProgress call, so a reply handler dismisses whichever spinner the
     * field holds when its reply arrives.
     */
    private KProgressHUD kProgressHUD;

    @Override
    protected int setViewId() {
        return R.layout.video_segmentation;
    }

    @Override
    protected void findView() {
        gou_close = (ImageView) findViewById(R.id.gou_close);
        gou_three = (ImageView) findViewById(R.id.gou_three);
        gou_five = (ImageView) findViewById(R.id.gou_five);
        gou_ten = (ImageView) findViewById(R.id.gou_ten);
    }

    @Override
    protected void init() {
        // With nothing saved, the default "3" shows the five mark. Saved codes map 0 to close, 1
        // to three, 3 to five and 5 to ten; any other value shows no mark.
        String subsection = PreferenceUtil.getString("subsection", "3");
        switch (subsection) {
            case "0":
                gou_close.setVisibility(View.VISIBLE);
                break;
            case "1":
                gou_three.setVisibility(View.VISIBLE);
                break;
            case "3":
                gou_five.setVisibility(View.VISIBLE);
                break;
            case "5":
                gou_ten.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * No listeners are registered here; the option handlers below are public methods taking the
     * clicked View.
     */
    @Override
    protected void initEvents() {

    }

    /**
     * Builds a new spinner on each call and stores it where the reply handlers will dismiss it.
     */
    private void showProgress(String label) {
        kProgressHUD = KProgressHUD.create(this);
        // With setCancellable(true) the user can dismiss the spinner, but the queued request is
        // not cancelled, so its handler still runs and shows a toast.
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(label)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    /**
     * Only finishes the activity and sends nothing to the device.
     */
    public void colseVideoSegmentation(View view) {
        finish();
    }

    /**
     * Nothing is fetched from the device on open; the shown mark comes only from the saved
     * preference read in init.
     */
    @Override
    protected void loadData() {

    }

    /**
     * Sends par=0 and, on success, saves code "0". The View argument is not read.
     */
    public void closeSegmentation(View view) {
        showProgress(getString(R.string.settingNow));
        // Volley delivers this listener on the main thread, so it can change views directly.
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2003&par=0", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The device replies in XML, which is converted so the result can be read as
                // Function.Status; 0 counts as accepted and any other number as failure.
                JSONObject jsonObject = XmlToJson.convertXml2Json(response);
                try {
                    JSONObject ObjectJson = jsonObject.getJSONObject("Function");
                    int Result = ObjectJson.getInt("Status");
                    if (Result == 0) {
                        gou_close.setVisibility(View.VISIBLE);
                        gou_three.setVisibility(View.GONE);
                        gou_five.setVisibility(View.GONE);
                        gou_ten.setVisibility(View.GONE);
                        kProgressHUD.dismiss();
                        // The preference is written only after the device accepts, so the next
                        // init shows the option the device last confirmed.
                        PreferenceUtil.commitString("subsection", "0");
                        Toast.makeText(VideoSegmentation.this, R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                    } else {
                        kProgressHUD.dismiss();
                        Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Reached when Function or Status is missing or Status is not an int; marks
                    // and preference stay unchanged.
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a timeout, network or HTTP error, marks and preference keep their previous
                // state.
                kProgressHUD.dismiss();
                Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
            }
        });
        // A 500000 ms timeout with 0 retries gives a slow DVR one long attempt and sends no
        // duplicate GET. The spinner stays up until a reply or the timeout.
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, 1.0f));// 设置超时时间，默认是2500毫秒
        VLCApplication.queue.add(stringrequest);

    }

    /**
     * Same flow as closeSegmentation, but it sends par=1 and on success saves code "1".
     */
    public void threeSegmentation(View view) {
        showProgress(getString(R.string.settingNow));
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2003&par=1", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(response);
                try {
                    JSONObject ObjectJson = jsonObject.getJSONObject("Function");
                    int Result = ObjectJson.getInt("Status");
                    if (Result == 0) {
                        gou_close.setVisibility(View.GONE);
                        gou_three.setVisibility(View.VISIBLE);
                        gou_five.setVisibility(View.GONE);
                        gou_ten.setVisibility(View.GONE);
                        kProgressHUD.dismiss();
                        // "1" matches the case init maps to the three mark.
                        PreferenceUtil.commitString("subsection", "1");
                        Toast.makeText(VideoSegmentation.this, R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                    } else {
                        kProgressHUD.dismiss();
                        Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, 1.0f));// 设置超时时间，默认是2500毫秒
        VLCApplication.queue.add(stringrequest);

    }

    /**
     * Sends par=2 but saves code "3", because init maps "3" to the five mark.
     */
    public void fiveSegmentation(View view) {
        showProgress(getString(R.string.settingNow));
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2003&par=2", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(response);
                try {
                    JSONObject ObjectJson = jsonObject.getJSONObject("Function");
                    int Result = ObjectJson.getInt("Status");
                    if (Result == 0) {
                        gou_close.setVisibility(View.GONE);
                        gou_three.setVisibility(View.GONE);
                        gou_five.setVisibility(View.VISIBLE);
                        gou_ten.setVisibility(View.GONE);
                        kProgressHUD.dismiss();
                        // Saving "2" here would show no mark on the next open, because init has no
                        // case for "2".
                        PreferenceUtil.commitString("subsection", "3");
                        Toast.makeText(VideoSegmentation.this, R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                    } else {
                        kProgressHUD.dismiss();
                        Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, 1.0f));// 设置超时时间，默认是2500毫秒
        VLCApplication.queue.add(stringrequest);

    }

    /**
     * Sends par=3 but saves code "5", which init maps to the ten mark.
     */
    public void tenSegmentation(View view) {
        showProgress(getString(R.string.settingNow));
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2003&par=3", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(response);
                try {
                    JSONObject ObjectJson = jsonObject.getJSONObject("Function");
                    int Result = ObjectJson.getInt("Status");
                    if (Result == 0) {
                        gou_close.setVisibility(View.GONE);
                        gou_three.setVisibility(View.GONE);
                        gou_five.setVisibility(View.GONE);
                        gou_ten.setVisibility(View.VISIBLE);
                        kProgressHUD.dismiss();
                        // Saves "5", the only code init maps to the ten mark.
                        PreferenceUtil.commitString("subsection", "5");
                        Toast.makeText(VideoSegmentation.this, R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                    } else {
                        kProgressHUD.dismiss();
                        Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
            }
        });
        // Same single long attempt as the other handlers, so one tap sends at most one command.
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, 1.0f));// 设置超时时间，默认是2500毫秒
        VLCApplication.queue.add(stringrequest);

    }

}

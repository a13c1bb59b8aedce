/*
 * Lets the user pick one of four levels (close, low, mid or gao) and keeps the device and the
 * stored preference in step. init reads the "gravity" preference and shows the matching check
 * image. Each level handler opens a spinner through showProgress and sends a GET with cmd=2011 and
 * par 0 to 3 to the device at VLCApplication.DVR_IP, then waits for the queued request to call
 * back. A reply whose converted Function.Status is 0 moves the check to that level and saves its
 * name. Any other status, a JSON error or a network error only dismisses the spinner and shows a
 * failure toast.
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

public class GravityInduction extends BaseActivity{
	
	/**
	 * Shared between showProgress and the request callbacks: each showProgress call replaces it
	 * with a new HUD, and a callback dismisses whichever HUD the field holds when it runs.
	 */
	private KProgressHUD kProgressHUD;

	/**
	 * Check images, one per level. The handlers make one visible and hide the other three, while
	 * init only makes the stored one visible and relies on findView having assigned them first.
	 */
	private ImageView gou_close_gravity,gou_low_gravity,gou_mid_gravity,gou_gao_gravity;
	@Override
	protected int setViewId() {
		return R.layout.gravity_induction;
	}

	@Override
	protected void findView() {
		gou_close_gravity = (ImageView) findViewById(R.id.gou_close_gravity);
		gou_low_gravity = (ImageView) findViewById(R.id.gou_low_gravity);
		gou_mid_gravity = (ImageView) findViewById(R.id.gou_mid_gravity);
		gou_gao_gravity = (ImageView) findViewById(R.id.gou_gao_gravity);
	}

	@Override
	protected void init() {
		// Defaults to "mid" when nothing has been saved yet, so a first visit shows the mid check.
		String gravity_state = PreferenceUtil.getString("gravity", "mid");

		switch (gravity_state) {
		case "close":
			gou_close_gravity.setVisibility(View.VISIBLE);
			break;
		case "low":
			gou_low_gravity.setVisibility(View.VISIBLE);
			break;
		case "mid":
			gou_mid_gravity.setVisibility(View.VISIBLE);
			break;
		case "gao":
			gou_gao_gravity.setVisibility(View.VISIBLE);
			break;

		// A stored value other than the four names leaves every check as the layout set it.
		default:
			break;
		}
	}
	

	@Override
	protected void loadData() {
		
	}

	/**
	 * Builds a fresh spinning, cancellable HUD with the given label and a half-dimmed background,
	 * and shows it at once; cancelling it only closes the HUD, since nothing here cancels the
	 * queued request.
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
	
	@Override
	protected void initEvents() {
		
	}
    /*
     * 关闭
     * */
	public void closeGravity(View view){
		showProgress(getString(R.string.settingNow));
		// The par value picks the level: 0 here for close, matching the "close" string saved on
		// success.
		StringRequest request = new StringRequest(Request.Method.GET,
				"http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2011&par=0",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						JSONObject responseJson = XmlToJson
								.convertXml2Json(response);
						try {
							// Reads Status inside the Function object of the converted reply; if
							// either is missing or Status is not an int, getJSONObject or getInt
							// throws and the catch below reports failure.
							int statusState = responseJson.getJSONObject("Function")
									.getInt("Status");

							// The marks and the preference change only after the device answers 0,
							// so the stored level follows what the device accepted; for example, a
							// reply with Status 1 leaves the previous check and preference
							// untouched.
							if (statusState == 0) {
								gou_close_gravity.setVisibility(View.VISIBLE);
								gou_low_gravity.setVisibility(View.GONE);
								gou_mid_gravity.setVisibility(View.GONE);
								gou_gao_gravity.setVisibility(View.GONE);
								kProgressHUD.dismiss();
								PreferenceUtil.commitString("gravity", "close");
								Toast.makeText(GravityInduction.this,
										R.string.settingSuccess, Toast.LENGTH_SHORT)
										.show();

							} else {
								kProgressHUD.dismiss();
								Toast.makeText(GravityInduction.this,
										R.string.settingFail, Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							kProgressHUD.dismiss();
							Toast.makeText(GravityInduction.this, R.string.settingFail,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Timeouts and connection failures end here; as with a nonzero status, the
						// marks and preference stay unchanged.
						kProgressHUD.dismiss();
						Toast.makeText(GravityInduction.this, R.string.settingFail,
								Toast.LENGTH_SHORT).show();
					}
				});
		// A 500000 ms timeout with 0 retries and backoff multiplier 1 means a single attempt that
		// may wait up to 500 seconds before the error listener runs.
		request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, 1));
		// Enqueuing returns immediately; the spinner stays up until one of the two listeners runs.
		VLCApplication.queue.add(request);
	}
    /*
     * 低
     * */
	public void lowGravity(View view){
		showProgress(getString(R.string.settingNow));
		// Sends par=1 and, on Status 0, shows only the low check and saves "low"; reopening the
		// screen afterwards then makes init show the low check.
		StringRequest request = new StringRequest(Request.Method.GET,
				"http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2011&par=1",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						JSONObject responseJson = XmlToJson
								.convertXml2Json(response);
						try {
							int statusState = responseJson.getJSONObject("Function")
									.getInt("Status");

							if (statusState == 0) {
								gou_close_gravity.setVisibility(View.GONE);
								gou_low_gravity.setVisibility(View.VISIBLE);
								gou_mid_gravity.setVisibility(View.GONE);
								gou_gao_gravity.setVisibility(View.GONE);
								kProgressHUD.dismiss();
								PreferenceUtil.commitString("gravity", "low");
								Toast.makeText(GravityInduction.this,
										R.string.settingSuccess, Toast.LENGTH_SHORT)
										.show();

							} else {
								kProgressHUD.dismiss();
								Toast.makeText(GravityInduction.this,
										R.string.settingFail, Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							kProgressHUD.dismiss();
							Toast.makeText(GravityInduction.this, R.string.settingFail,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
						kProgressHUD.dismiss();
						Toast.makeText(GravityInduction.this, R.string.settingFail,
								Toast.LENGTH_SHORT).show();
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, 1));
		VLCApplication.queue.add(request);
	}
    /*
     * 中
     * */
	public void midGravity(View view){
		showProgress(getString(R.string.settingNow));
		// Same flow with par=2, saving "mid", the same value init falls back to.
		StringRequest request = new StringRequest(Request.Method.GET,
				"http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2011&par=2",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						JSONObject responseJson = XmlToJson
								.convertXml2Json(response);
						try {
							int statusState = responseJson.getJSONObject("Function")
									.getInt("Status");

							if (statusState == 0) {
								gou_close_gravity.setVisibility(View.GONE);
								gou_low_gravity.setVisibility(View.GONE);
								gou_mid_gravity.setVisibility(View.VISIBLE);
								gou_gao_gravity.setVisibility(View.GONE);
								kProgressHUD.dismiss();
								PreferenceUtil.commitString("gravity", "mid");
								Toast.makeText(GravityInduction.this,
										R.string.settingSuccess, Toast.LENGTH_SHORT)
										.show();

							} else {
								kProgressHUD.dismiss();
								Toast.makeText(GravityInduction.this,
										R.string.settingFail, Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							kProgressHUD.dismiss();
							Toast.makeText(GravityInduction.this, R.string.settingFail,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						kProgressHUD.dismiss();
						Toast.makeText(GravityInduction.this, R.string.settingFail,
								Toast.LENGTH_SHORT).show();
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, 1));
		VLCApplication.queue.add(request);
	}
    /*
     * 高
     * */
	public void gaoGravity(View view){
		showProgress(getString(R.string.settingNow));
		// Same flow with par=3, saving "gao".
		StringRequest request = new StringRequest(Request.Method.GET,
				"http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2011&par=3",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						JSONObject responseJson = XmlToJson
								.convertXml2Json(response);
						try {
							int statusState = responseJson.getJSONObject("Function")
									.getInt("Status");

							if (statusState == 0) {
								gou_close_gravity.setVisibility(View.GONE);
								gou_low_gravity.setVisibility(View.GONE);
								gou_mid_gravity.setVisibility(View.GONE);
								gou_gao_gravity.setVisibility(View.VISIBLE);
								kProgressHUD.dismiss();
								PreferenceUtil.commitString("gravity", "gao");
								Toast.makeText(GravityInduction.this,
										R.string.settingSuccess, Toast.LENGTH_SHORT)
										.show();

							} else {
								kProgressHUD.dismiss();
								Toast.makeText(GravityInduction.this,
										R.string.settingFail, Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							kProgressHUD.dismiss();
							Toast.makeText(GravityInduction.this, R.string.settingFail,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						kProgressHUD.dismiss();
						Toast.makeText(GravityInduction.this, R.string.settingFail,
								Toast.LENGTH_SHORT).show();
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, 1));
		VLCApplication.queue.add(request);
	}
	
	/**
	 * Only finishes the activity; no request or preference change is made here.
	 */
	public void closeGravityInduction(View view){
		finish();
	}

}

/*
 * Lets the user choose between two picture options, 1080 and 720, sending the choice to the device
 * and storing it only once the device confirms. init reads the "picture" preference and shows the
 * matching check image. set_1080p and set_720p each show a spinner and send a GET with cmd=2002 to
 * the device at VLCApplication.DVR_IP. On a converted reply with Function.Status 0 they swap the
 * checks and save the new value. Other statuses, JSON errors and network errors only dismiss the
 * spinner and show a failure toast.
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

public class PictureSetting extends BaseActivity {

	private ImageView gou_1080, gou_720;
	private KProgressHUD kProgressHUD;

	@Override
	protected int setViewId() {
		return R.layout.picture_setting;
	}

	@Override
	protected void findView() {
		gou_720 = (ImageView) findViewById(R.id.gou_720);
		gou_1080 = (ImageView) findViewById(R.id.gou_1080);
	}

	@Override
	protected void init() {
		// With nothing saved the default is "1080"; any value other than "1080" marks 720.
		String picture_state = PreferenceUtil.getString("picture", "1080");

		if (picture_state.equals("1080")) {
			gou_1080.setVisibility(View.VISIBLE);
		} else {
			gou_720.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void loadData() {

	}

	@Override
	protected void initEvents() {

	}

	/*
	 * 退出
	 */
	public void colsePictureSetting(View view) {
		finish();
	}

	/**
	 * Each call replaces kProgressHUD with a new cancellable spinner, so the callbacks dismiss
	 * whichever HUD was shown last.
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

	/*
	 * 1080p
	 */
	public void set_1080p(View view) {
		showProgress(getString(R.string.settingNow));
		// par=0 selects 1080 and is paired with saving "1080"; set_720p sends par=1 and saves
		// "720".
		StringRequest request = new StringRequest(Request.Method.GET,
				"http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2002&par=0",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						JSONObject responseJson = XmlToJson
								.convertXml2Json(response);
						try {
							// A reply without a Function object or an int Status throws here and
							// lands in the catch, where it is reported like any other failure.
							int statusState = responseJson.getJSONObject(
									"Function").getInt("Status");
							// Only Status 0 changes the checks and the preference; for example,
							// Status 2 leaves the 1080 and 720 marks as they were.
							if (statusState == 0) {
								gou_1080.setVisibility(View.VISIBLE);
								gou_720.setVisibility(View.GONE);
								kProgressHUD.dismiss();

								PreferenceUtil.commitString("picture", "1080");

								Toast.makeText(PictureSetting.this,
										R.string.settingSuccess,
										Toast.LENGTH_SHORT).show();

							} else {
								kProgressHUD.dismiss();
								Toast.makeText(PictureSetting.this,
										R.string.settingFail,
										Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							kProgressHUD.dismiss();
							Toast.makeText(PictureSetting.this,
									R.string.settingFail, Toast.LENGTH_SHORT)
									.show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						kProgressHUD.dismiss();
						Toast.makeText(PictureSetting.this,
								R.string.settingFail, Toast.LENGTH_SHORT)
								.show();
					}
				});
		// A 500000 ms timeout with no retries and multiplier 1 gives one attempt that may wait up
		// to 500 seconds.
		request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, 1));
		VLCApplication.queue.add(request);
	}
	/*
	 * 720p
	 */
	public void set_720p(View view){
		showProgress(getString(R.string.settingNow));
		// Same flow as set_1080p with par=1; on success the 720 check is shown and "720" saved, so
		// init marks 720 next time.
		StringRequest request = new StringRequest(Request.Method.GET,
				"http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2002&par=1",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						JSONObject responseJson = XmlToJson
								.convertXml2Json(response);
						try {
							int statusState = responseJson.getJSONObject(
									"Function").getInt("Status");
							if (statusState == 0) {
								gou_1080.setVisibility(View.GONE);
								gou_720.setVisibility(View.VISIBLE);
								kProgressHUD.dismiss();

								PreferenceUtil.commitString("picture", "720");

								Toast.makeText(PictureSetting.this,
										R.string.settingSuccess,
										Toast.LENGTH_SHORT).show();

							} else {
								kProgressHUD.dismiss();
								Toast.makeText(PictureSetting.this,
										R.string.settingFail,
										Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							kProgressHUD.dismiss();
							Toast.makeText(PictureSetting.this,
									R.string.settingFail, Toast.LENGTH_SHORT)
									.show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network failures and timeouts leave the stored picture value unchanged.
						kProgressHUD.dismiss();
						Toast.makeText(PictureSetting.this,
								R.string.settingFail, Toast.LENGTH_SHORT)
								.show();
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, 1));
		VLCApplication.queue.add(request);
	}

}

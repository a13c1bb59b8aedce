/*
 * Drives a home screen that controls a device at VLCApplication.DVR_IP through HTTP GET requests
 * added to VLCApplication.queue, each reply converted from XML to JSON and judged by
 * Function.Status, or Function.Value for the card check. On the first resume, and again after the
 * Wi-Fi picker returns, it sends a date request and, only on success, a time request. On later
 * resumes a stored automatic_rec of 0 brings up a prompt that chains cmd 3001 par 1 into cmd 2001
 * par 1. The four navigation buttons first check Value from cmd 3024, then in most cases send cmd
 * 2001 par 0 before opening their screen. One kProgressHUD field and one dialog field are shared
 * by all of these, and each new showProgress or showTipDialog call replaces the reference.
 */
package com.alririx.saic;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.saic.base.BaseActivity;
import com.alririx.saic.common.utils.PreferenceUtil;
import com.alririx.saic.common.utils.XmlToJson;
import com.alririx.saic.module.files_manager.FilesManager;
import com.alririx.saic.module.recording.ui.RecVideoPlayer;
import com.alririx.saic.module.setting.RecSetting;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

public class HomeActivity extends BaseActivity {
	/**
	 * True until the first back press; after that onBackPressed compares each press against
	 * lastTime.
	 */
	private boolean isFirst=true;
	private NormalDialog dialog;
	/**
	 * Labels for both buttons of every tip dialog; init fills them before any showTipDialog call,
	 * since btnText reads this array.
	 */
	private String[] mStringBts;
	/**
	 * Holds the newest HUD; every success, failure and error callback dismisses whatever this
	 * field refers to when it runs.
	 */
	private KProgressHUD kProgressHUD;
	/**
	 * Set when the Wi-Fi picker is launched, so the next onResume checks the connection once and
	 * then clears it.
	 */
	private boolean isWifiButton=false;
	private Button btnOpenAudio,btnCloseAudio;
	/**
	 * While true, the next onResume tries the date and time sync instead of the recording prompt;
	 * conectWifi sets it again so the sync repeats after the picker closes.
	 */
	private boolean isOne=true;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast.
	 */
	private long lastTime;
	@Override
	protected int setViewId() {
		
		return R.layout.home_activity;
	}

	@Override
	protected void findView() {
		btnOpenAudio=(Button) findViewById(R.id.daza_voice_open);
		btnCloseAudio=(Button) findViewById(R.id.daza_voice_close);
	}

	@Override
	protected void initEvents() {

	
	}
	@Override
	protected void loadData() {
		
	}
	

	@Override
	protected void init() {
		/* 软件第一次启动，设置可以自动录像 */
		PreferenceUtil.commitInt("automatic_rec", 1);
		// Two entries, matching the order of the two click listeners set on the dialog.
		mStringBts=new String[2];
		mStringBts[0]=getString(R.string.queding);
		mStringBts[1]=getString(R.string.quxiao);
		
		// A result of 0 brings up the noDvrWifi tip; its first button opens the system Wi-Fi
		// picker and the second only closes the dialog.
		if(VLCApplication.getWifiSsid()==0){
			showTipDialog(getString(R.string.noDvrWifi));

			// Must come after showTipDialog, because that call assigns the dialog field these
			// listeners attach to.
			dialog.setOnBtnClickL(
					new OnBtnClickL() {
						@Override
						public void onBtnClick() {
							dialog.dismiss();
							conectWifi();
						}
					},
					new OnBtnClickL() {
						@Override
						public void onBtnClick() {
							dialog.dismiss();
						}
					});
		}
	}
	/**
	 * 得到手机日期
	 */
	private String getPhoneDate() {
		// The yyyy-MM-dd pattern uses the device's default time zone, giving a ten-character
		// string for four-digit years.
		SimpleDateFormat formatterdate = new SimpleDateFormat("yyyy-MM-dd");  
		Date curDate = new Date(System.currentTimeMillis());
		String dateStr = formatterdate.format(curDate);
		return dateStr;
	}
	/**
	 * 网络请求，设置DVR日期
	 */
	private void setDVRData() {
		String str=getPhoneDate();
		
		// The date string is appended unencoded as the str parameter of cmd 3005.
		StringRequest stringrequest=new StringRequest(Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3005&str="+ str,
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						JSONObject jsobj = XmlToJson.convertXml2Json(response);
						try {
							// Status 0 continues to setDVRTime and leaves the HUD up; any other
							// status, a missing Function or Status key, or a network error
							// dismisses the HUD and shows the failure toast.
							int Status = jsobj.getJSONObject("Function").getInt("Status");
							if (Status==0) {
								setDVRTime();
							}else{
								kProgressHUD.dismiss();
								Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							kProgressHUD.dismiss();
							Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						kProgressHUD.dismiss();
						Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
					}
				});
		// 5*100000 is a 500000 ms timeout with 0 retries and backoff 1.0, so a device that never
		// answers keeps the HUD up for as long as 500 seconds unless the user cancels it.
		stringrequest.setRetryPolicy(new DefaultRetryPolicy(5*100000, 0, 1.0f));
		VLCApplication.queue.add(stringrequest);
	}
	/**
	 * 得到手机时间
	 */
	private String getPhoneTime() {
		// The HH pattern is the 24-hour clock, always eight characters with leading zeros.
		SimpleDateFormat formattertime = new SimpleDateFormat("HH:mm:ss");  
		Date curDate = new Date(System.currentTimeMillis());
		String timeStr = formattertime.format(curDate);
		return timeStr;
	}
	/**
	 * 设置DVR时间
	 */
	private void setDVRTime() {
		String time=getPhoneTime();
		// Sent with cmd 3006 only after the date request succeeded; as the last step of the chain,
		// every outcome dismisses the HUD.
		StringRequest stringrequest=new StringRequest(Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3006&str="+time,
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						JSONObject jsobj = XmlToJson.convertXml2Json(response);
						try {
							int Status = jsobj.getJSONObject("Function").getInt("Status");
							if (Status==0) {
								kProgressHUD.dismiss();
								Toast.makeText(HomeActivity.this, R.string.synchronizationTimeSuccess, Toast.LENGTH_SHORT).show();
							}else{
								kProgressHUD.dismiss();
								Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							kProgressHUD.dismiss();
							Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyerror) {
						kProgressHUD.dismiss();
						Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
					}
				});
		stringrequest.setRetryPolicy(new DefaultRetryPolicy(5*100000, 0, 1.0f));
		VLCApplication.queue.add(stringrequest);
	}
	private void showTipDialog(String describe) {
		// A new dialog is built on each call and stored in the field, so listeners set by the
		// caller afterwards attach to this newest dialog.
		dialog=new NormalDialog(this);
		dialog.title(getString(R.string.tip));
		dialog.isTitleShow(true)//
		.cornerRadius(5)//
		.content(describe)//
		.contentGravity(Gravity.CENTER)//
		.btnTextSize(15.5f, 15.5f)//
		.widthScale(0.85f)//
		.btnText(mStringBts)//
		.show();
		// Touches outside the dialog do not close it.
		dialog.setCanceledOnTouchOutside(false);	
	}
	/**
	 * 连接WIFI
	 * @param view
	 */
	public void homeWifi(View view){

		// Takes the same path as the first button of the no-Wi-Fi dialog.
		conectWifi();
		
	}
	private void conectWifi() {
		// Both flags are read by the next onResume: isOne repeats the time sync and isWifiButton
		// produces the one-time success toast.
		isOne=true;
		isWifiButton=true;
		// Wi-Fi is switched on before the picker is started; the two extras are passed to it as
		// booleans.
		VLCApplication.wifiManager.setWifiEnabled(true);
		Intent intent = new Intent();
		intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
		intent.putExtra("extra_prefs_show_button_bar", true);
		intent.putExtra("wifi_enable_next_on_connect", true);
		startActivity(intent);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// An unset audio key counts as on, so the open button is shown.
		if(PreferenceUtil.getString("audio", "on").equals("on")){
			btnOpenAudio.setVisibility(View.VISIBLE);
			btnCloseAudio.setVisibility(View.GONE);
		}else{
			btnOpenAudio.setVisibility(View.GONE);
			btnCloseAudio.setVisibility(View.VISIBLE);
		}	
		if(isWifiButton){
			// The toast appears only if a connection is found; the flag is cleared either way, so
			// it is reported once per launch of the picker.
			if(VLCApplication.getWifiSsid()!=0){
				Toast.makeText(this, R.string.wifiSuccess, Toast.LENGTH_SHORT).show();
			}
			isWifiButton=false;
		}
		if(isOne){
			isOne=false;
			/* 有网络时就更改DVR时间 */
			if(VLCApplication.getWifiSsid()!=0){
				showProgress(getString(R.string.synchronizationTimeNow));
				setDVRData();
			}
		}else{
			// Reached on resumes after the first; 0 is stored only by a successful stopRec, so
			// coming back from a screen opened through stopRec offers to restart recording.
			if(PreferenceUtil.getInt("automatic_rec", 0)==0){
				showTipDialog(getString(R.string.isRecTip));
				dialog.setOnBtnClickL(
						new OnBtnClickL() {
							@Override
							public void onBtnClick() {
								dialog.dismiss();
								// The HUD is shown before the chain starts; startRec or any
								// failure along the way dismisses it.
								showProgress(getString(R.string.openRecNow));
								automaticSwitchVideoModeAndStartRec();
							}
						},
						new OnBtnClickL() {
							@Override
							public void onBtnClick() {
								dialog.dismiss();
							}
						});
			}
		}
	}
	private void automaticSwitchVideoModeAndStartRec() {
		// cmd 3001 par 1 must succeed before startRec sends cmd 2001 par 1;
		// switchPhotoModeAndInActivity sends the same cmd with par 0.
		StringRequest stringrequest=new StringRequest(Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3001&par=1",
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						JSONObject jsobj = XmlToJson.convertXml2Json(response);
						try {
							int Status = jsobj.getJSONObject("Function").getInt("Status");
							if (Status==0) {
								startRec();
							}else{
								kProgressHUD.dismiss();			
								Toast.makeText(HomeActivity.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							kProgressHUD.dismiss();
							Toast.makeText(HomeActivity.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						kProgressHUD.dismiss();			
						Toast.makeText(HomeActivity.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
					}
				});
		stringrequest.setRetryPolicy(new DefaultRetryPolicy(5*100000, 0, 1.0f));
		VLCApplication.queue.add(stringrequest);
	}
	private void startRec() {
		StringRequest stringrequest=new StringRequest(Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2001&par=1",
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						JSONObject jsobj = XmlToJson.convertXml2Json(response);
						try {
							int Status = jsobj.getJSONObject("Function").getInt("Status");
							if (Status==0) {

								// Restored to 1 so later resumes stop prompting.
								PreferenceUtil.commitInt("automatic_rec", 1);
								kProgressHUD.dismiss();			
								Toast.makeText(HomeActivity.this, R.string.startRecSuccess, Toast.LENGTH_SHORT).show();
							}else{
								kProgressHUD.dismiss();			
								Toast.makeText(HomeActivity.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							kProgressHUD.dismiss();
							Toast.makeText(HomeActivity.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						kProgressHUD.dismiss();			
						Toast.makeText(HomeActivity.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
					}
				});
		stringrequest.setRetryPolicy(new DefaultRetryPolicy(5*100000, 0, 1.0f));
		VLCApplication.queue.add(stringrequest);
	}
	/**
	 * 打开关闭声音
	 */
	public void homeVoice(View view){
		
		// Only the exact value off takes this branch; any other stored value, including the
		// default on, sends par 0.
		if(PreferenceUtil.getString("audio", "on").equals("off")){
			
			showProgress(getString(R.string.vioceNowOpen));
			StringRequest stringrequest=new StringRequest(Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2007&par=1",
					new Listener<String>() {

						@Override
						public void onResponse(String response) {
							JSONObject jsobj = XmlToJson.convertXml2Json(response);
							try {
								int Status = jsobj.getJSONObject("Function").getInt("Status");
								if (Status==0) {
									btnOpenAudio.setVisibility(View.VISIBLE);
									btnCloseAudio.setVisibility(View.GONE);
									kProgressHUD.dismiss();	
									// The preference and the button visibility change only when
									// Status is 0, so a failed request leaves both as they were.
									PreferenceUtil.commitString("audio", "on");
									Toast.makeText(HomeActivity.this, R.string.vioceOpenSuccess, Toast.LENGTH_SHORT).show();
								}else{
									kProgressHUD.dismiss();			
									Toast.makeText(HomeActivity.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								kProgressHUD.dismiss();
								Toast.makeText(HomeActivity.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							kProgressHUD.dismiss();			
							Toast.makeText(HomeActivity.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
						}
					});
			stringrequest.setRetryPolicy(new DefaultRetryPolicy(5*100000, 0, 1.0f));
			VLCApplication.queue.add(stringrequest);
		}else{
			
			showProgress(getString(R.string.vioceNowClose));
			StringRequest stringrequest=new StringRequest(Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2007&par=0",
					new Listener<String>() {

						@Override
						public void onResponse(String response) {
							JSONObject jsobj = XmlToJson.convertXml2Json(response);
							try {
								int Status = jsobj.getJSONObject("Function").getInt("Status");
								if (Status==0) {
									btnOpenAudio.setVisibility(View.GONE);
									btnCloseAudio.setVisibility(View.VISIBLE);
									kProgressHUD.dismiss();			
									Toast.makeText(HomeActivity.this, R.string.vioceCloseSuccess, Toast.LENGTH_SHORT).show();
									PreferenceUtil.commitString("audio", "off");
								}else{
									kProgressHUD.dismiss();			
									Toast.makeText(HomeActivity.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								kProgressHUD.dismiss();
								Toast.makeText(HomeActivity.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							kProgressHUD.dismiss();			
							Toast.makeText(HomeActivity.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
						}
					});
			stringrequest.setRetryPolicy(new DefaultRetryPolicy(5*100000, 0, 1.0f));
			VLCApplication.queue.add(stringrequest);
		}

	}
	private void showProgress(String label) {

		// Each call builds a new HUD in the shared field; setCancellable lets the user close it
		// while the request keeps running, and the callback later dismisses it again.
		kProgressHUD=KProgressHUD.create(this);		
		kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)	
		.setLabel(label)
		.setCancellable(true)
		.setAnimationSpeed(2)
		.setDimAmount(0.5f);
		kProgressHUD.show();		
	}
	/**
	 * 打开设置界面
	 * @param v
	 */
	public void inSetting(View v){
		
		// Code 1 goes through isInsertSD and stopRec and ends in RecSetting.
		showProgress(getString(R.string.openSettingNow));
		isInsertSD(1);

	}
	/**
	 * isInPage picks the destination: 1 is settings, 2 the file manager, 3 photo mode and then the
	 * player, 4 the player in video mode. A Value of 1 lets the request proceed; any other value,
	 * a missing key or a network error shows noSDCard.
	 */
	private void isInsertSD(final int isInPage){
		StringRequest stringrequest=new StringRequest(Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3024",
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						JSONObject jsobj = XmlToJson.convertXml2Json(response);
						try {

							int Value= jsobj.getJSONObject("Function").getInt("Value");
							if (Value==1) {

								// Cases 2 and 3 and the default case all call stopRec with the
								// same code; only case 4 skips the stop request.
								switch (isInPage) {
								case 2:
									stopRec(isInPage);
									break;
								case 3:
									stopRec(isInPage);
									break;
								case 4:
									kProgressHUD.dismiss();			
									Intent intent2 =new Intent();
									intent2.setClass(getApplicationContext(), RecVideoPlayer.class);
									intent2.putExtra("recOrPhoto", "video");
									startActivity(intent2);
									break;
								default:
									stopRec(isInPage);
									break;
								}
							}else{
								kProgressHUD.dismiss();	
								Toast.makeText(HomeActivity.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							kProgressHUD.dismiss();
							Toast.makeText(HomeActivity.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						kProgressHUD.dismiss();	
						Toast.makeText(HomeActivity.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
					}
				});
		stringrequest.setRetryPolicy(new DefaultRetryPolicy(5*100000, 0, 1.0f));
		VLCApplication.queue.add(stringrequest);
	}

	private void stopRec(final int isInPage) {

		/* 网络请求 停止录像*/
		StringRequest stringrequest=new StringRequest(Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=2001&par=0",
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						JSONObject jsobj = XmlToJson.convertXml2Json(response);
						try {
							int Status = jsobj.getJSONObject("Function").getInt("Status");
							if (Status==0) {
								// Stored as 0 before navigating, so returning to this screen
								// brings up the recording prompt.
								PreferenceUtil.commitInt("automatic_rec", 0);
								switch (isInPage) {
								// Each screen opens only after Status 0; codes other than 1 to 3
								// fall through to the default case with no navigation.
								case 1:
									kProgressHUD.dismiss();			
									Intent intent1 =new Intent(HomeActivity.this,RecSetting.class);
									startActivity(intent1);
									break;
								case 2:
									kProgressHUD.dismiss();			
									Intent intentSD =new Intent(HomeActivity.this,FilesManager.class);
									startActivity(intentSD);
									break;
								case 3:
									switchPhotoModeAndInActivity();
									break;				
								default:
									break;
								}

							}else{
								kProgressHUD.dismiss();			
								Toast.makeText(HomeActivity.this, R.string.inPageFail, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							kProgressHUD.dismiss();
							Toast.makeText(HomeActivity.this, R.string.inPageFail, Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						kProgressHUD.dismiss();			
						Toast.makeText(HomeActivity.this, R.string.inPageFail, Toast.LENGTH_SHORT).show();
					}
				});
		stringrequest.setRetryPolicy(new DefaultRetryPolicy(5*100000, 0, 1.0f));
		VLCApplication.queue.add(stringrequest);
	}
	private void switchPhotoModeAndInActivity() {
		// Reached only from stopRec with code 3; it opens the player with recOrPhoto set to photo
		// once cmd 3001 par 0 succeeds.
		StringRequest stringrequest=new StringRequest(Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3001&par=0",
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						JSONObject jsobj = XmlToJson.convertXml2Json(response);
						try {
							int Status = jsobj.getJSONObject("Function").getInt("Status");
							if (Status==0) {
								kProgressHUD.dismiss();			
								Intent intent1 =new Intent();
								intent1.setClass(getApplicationContext(), RecVideoPlayer.class);
								intent1.putExtra("recOrPhoto", "photo");
								startActivity(intent1);

							}else{
								kProgressHUD.dismiss();			
								Toast.makeText(HomeActivity.this, R.string.inPageFail, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							kProgressHUD.dismiss();
							Toast.makeText(HomeActivity.this, R.string.inPageFail, Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						kProgressHUD.dismiss();			
						Toast.makeText(HomeActivity.this, R.string.inPageFail, Toast.LENGTH_SHORT).show();
					}
				});
		stringrequest.setRetryPolicy(new DefaultRetryPolicy(5*100000, 0, 1.0f));
		VLCApplication.queue.add(stringrequest);
	}
	
	@Override
	public void onBackPressed() {
		// The first press only records the time. Any later press within 2000 ms of the last
		// recorded press calls System.exit(1); otherwise it shows the toast again and resets the
		// time. For example, presses at 0 and 1500 ms exit, while presses at 0 and 2500 ms show
		// the toast twice.
		if(isFirst){
			
			lastTime=System.currentTimeMillis();
			Toast.makeText(this, R.string.zaiantuichu, Toast.LENGTH_SHORT).show();

			isFirst=false;
		}else{
			long currentTime=System.currentTimeMillis();

			if(currentTime-lastTime<=2000){
				System.exit(1);
			}else{
				Toast.makeText(this, R.string.zaiantuichu, Toast.LENGTH_SHORT).show();
				
				lastTime=System.currentTimeMillis();
			}
		}

	}
	/* 打开文件管理 */
	public void inFileManager(View view){
		showProgress(getString(R.string.filesManagerNow));
		isInsertSD(2);
	}
	/* 打开拍照模式 */
	public void inPhoto(View view){
		showProgress(getString(R.string.openPhotoNow));
		isInsertSD(3);
	}
	/* 打开录像模式 */
	public void inVideo(View view){
		// Code 4 opens the player after the card check alone, with no stop request.
		showProgress(getString(R.string.inRecorderNow));
		isInsertSD(4);
	}
}

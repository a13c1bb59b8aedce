/*
 * Shows the capture_mode layout with no setup, data loading or event wiring; closeCaptureMode only
 * finishes the activity, returning to the screen beneath it.
 */
package com.alririx.saic.module.setting;

import android.view.View;

import com.alririx.saic.R;
import com.alririx.saic.base.BaseActivity;

public class CaptureMode extends BaseActivity{

	@Override
	protected int setViewId() {
		return R.layout.capture_mode;
	}

	@Override
	protected void findView() {
		
	}

	@Override
	protected void init() {
		
	}

	@Override
	protected void loadData() {
		
	}

	@Override
	protected void initEvents() {
		
	}
	
	/*
	 * 退出
	 * */
	public void closeCaptureMode(View view){
		finish();
	}

}

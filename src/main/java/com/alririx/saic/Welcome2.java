/*
 * Shows the welcome2 layout for 1500 ms, then a timer task opens RecVideoPlayer with recOrPhoto
 * set to video, plays the slide transition and finishes this screen.
 */
package com.alririx.saic;

import android.content.Intent;

import com.alririx.saic.base.BaseActivity;
import com.alririx.saic.module.recording.ui.RecVideoPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class Welcome2 extends BaseActivity{
	private Timer timer;
	@Override
	protected int setViewId() {
		
		return R.layout.welcome2;
	}

	@Override
	protected void findView() {
		
		
	}

	@Override
	protected void initEvents() {
		
	}

	@Override
	protected void loadData() {
		
	}

	@Override
	protected void init() {
	  	 timer = new Timer();
         // run executes on the Timer's own background thread; the cancel inside it ends that
         // thread after this single task.
         timer.schedule(new TimerTask() {
             @Override
             public void run() {
             	Intent intent =new Intent(Welcome2.this,RecVideoPlayer.class);
             	intent.putExtra("recOrPhoto", "video");
       			startActivity(intent);
       			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
       			finish();
       			timer.cancel();
             }
         }, 1500);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving within the 1500 ms opens nothing.
		timer.cancel();
	}
	
}

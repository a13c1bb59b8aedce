/*
 * Hosts two tabs, video and photo, that swap LoadEditVideoList and LoadEditPhotoList inside
 * R.id.load_edit_layout. Fragments are created on first use, kept in fragmentMap under the tab's
 * view id, and afterwards only hidden and shown, with lastFragment tracking the visible one. Each
 * tab click colours its own label and underline and resets the other tab's. initEvents registers
 * both listeners and then clicks the tab named by the saved "userSelect" preference.
 */
package com.alririx.saic.module.load_files_edit;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.alririx.saic.R;
import com.alririx.saic.base.BaseActivity;
import com.alririx.saic.base.BaseFragment;
import com.alririx.saic.common.utils.PreferenceUtil;

import java.util.HashMap;

public class LoadFilesEdit extends BaseActivity {

  private TextView load_edit_video;
  private TextView load_edit_photo;
  private FragmentManager v4FragmentManager;
  /**
   * Maps a tab's view id to its fragment; an id present here means the fragment was already added,
   * so a click only shows it.
   */
  private HashMap<Object, Object> fragmentMap;
  /**
   * The fragment currently shown; it is hidden in the same transaction that shows or adds the next
   * one.
   */
  private BaseFragment lastFragment;
  private View load_edit_video_line;
  private View load_edit_photo_line;

  @Override
  protected int setViewId() {
    return R.layout.load_edit;
  }

  @Override
  protected void findView() {
	  load_edit_video = (TextView) findViewById(R.id.load_edit_video);
	  load_edit_photo = (TextView) findViewById(R.id.load_edit_photo);
	  load_edit_video_line = findViewById(R.id.load_edit_video_line);
	  load_edit_photo_line = findViewById(R.id.load_edit_photo_line);
  }

  @Override
  protected void init() {
    v4FragmentManager = getSupportFragmentManager();
    fragmentMap = new HashMap<Object, Object>();
    // Reuses the lists restored after a recreation (see BaseFragment.restoreTabs).
    lastFragment = BaseFragment.restoreTabs(v4FragmentManager, fragmentMap, R.id.load_edit_video, R.id.load_edit_photo);
  }

  @Override
  protected void initEvents() {
	  load_edit_video.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  load_edit_video.setTextColor(getResources().getColor(R.color.switch_color));
			  load_edit_video_line.setBackgroundColor(getResources().getColor(R.color.switch_color));
			  BaseFragment showFragment = null;
			  FragmentTransaction v4Transaction = v4FragmentManager.beginTransaction();
			  if (fragmentMap.containsKey(v.getId())) {
				  if (lastFragment != null) {
					  v4Transaction.hide(lastFragment);
				  }
				  showFragment = (BaseFragment) fragmentMap.get(v.getId());
				  lastFragment = showFragment;
				  v4Transaction.show(showFragment);
			  } else {
				  switch (v.getId()) {
					  case R.id.load_edit_video:
						  showFragment = new LoadEditVideoList();
						  break;
					  case R.id.load_edit_photo:
						  showFragment = new LoadEditPhotoList();
						  break;
					  default:
						  break;
				  }
				  // Tagged with the tab's view id as text, mirroring the fragmentMap key.
				  v4Transaction.add(R.id.load_edit_layout, showFragment, String.valueOf(v.getId()));
				  fragmentMap.put(v.getId(), showFragment);
				  if (lastFragment != null) {
					  v4Transaction.hide(lastFragment);
				  }
				  lastFragment = showFragment;
			  }
			  // Hide, show and add all take effect together in this single commit.
			  v4Transaction.commit();
			  load_edit_photo.setTextColor(getResources().getColor(R.color.black));
			  load_edit_photo_line.setBackgroundColor(getResources().getColor(R.color.button_color));
		  }
	  });
	  load_edit_photo.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  // Same steps as the video tab's listener, with the roles of the two tabs swapped.
			  load_edit_photo.setTextColor(getResources().getColor(R.color.switch_color));
			  load_edit_photo_line.setBackgroundColor(getResources().getColor(R.color.switch_color));
			  BaseFragment showFragment = null;
			  FragmentTransaction v4Transaction = v4FragmentManager.beginTransaction();
			  if (fragmentMap.containsKey(v.getId())) {
				  if (lastFragment != null) {
					  v4Transaction.hide(lastFragment);
				  }
				  showFragment = (BaseFragment) fragmentMap.get(v.getId());
				  lastFragment = showFragment;
				  v4Transaction.show(showFragment);
			  } else {
				  switch (v.getId()) {
					  case R.id.load_edit_video:
						  showFragment = new LoadEditVideoList();
						  break;
					  case R.id.load_edit_photo:
						  showFragment = new LoadEditPhotoList();
						  break;
					  default:
						  break;
				  }
				  v4Transaction.add(R.id.load_edit_layout, showFragment, String.valueOf(v.getId()));
				  fragmentMap.put(v.getId(), showFragment);
				  if (lastFragment != null) {
					  v4Transaction.hide(lastFragment);
				  }
				  lastFragment = showFragment;
			  }
			  v4Transaction.commit();
			  load_edit_video.setTextColor(getResources().getColor(R.color.black));
			  load_edit_video_line.setBackgroundColor(getResources().getColor(R.color.button_color));
		  }
	  });
	  // Runs after both listeners are set, since performClick only fires a listener already
	  // registered; any value other than "loadImage", including the "loadVideo" default, opens the
	  // video tab.
	  if  (PreferenceUtil.getString("userSelect", "loadVideo").equals("loadImage")){
		  load_edit_photo.performClick();
	  }else {
		  load_edit_video.performClick();
	  }

  }


  @Override
  protected void loadData() {

  }
  
  /**
	 * 关闭加载编辑界面
	 */
	public void closeLoadEdit(View v) {
			// The public (View) signature is the form Android requires for a method named in a
			// layout's onClick attribute.
			finish();
	}

}

/*
 * Hosts the files screen as an activity whose two bottom menus switch the content area between the
 * DVR files fragment and the loaded files fragment. selete takes the clicked BottomMenu and marks
 * it. It then runs one fragment transaction that shows a cached fragment or creates, adds and
 * caches a new one, hiding the previous fragment when there is one. fragmentMap, lastFragment and
 * mLastMenu carry that state between selections. The remaining public methods close the screen or
 * open the two edit screens.
 */
package com.alririx.saic.module.files_manager;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.alririx.saic.R;
import com.alririx.saic.base.BaseActivity;
import com.alririx.saic.base.BaseFragment;
import com.alririx.saic.common.utils.BottomMenu;
import com.alririx.saic.common.utils.PreferenceUtil;
import com.alririx.saic.module.dvr_files_edit.DvrFilesEdit;
import com.alririx.saic.module.load_files_edit.LoadFilesEdit;

import java.util.HashMap;

public class FilesManager extends BaseActivity {
	private BottomMenu dvr_files;
	private BottomMenu load_files;
	private HashMap<Object, Object> fragmentMap;
	private FragmentManager v4FragmentManager;
	private BottomMenu mLastMenu;
	private BaseFragment lastFragment;
	@Override
	protected int setViewId() {
		return R.layout.files_manager;
	}

	@Override
	protected void findView() {
		dvr_files=(BottomMenu)findViewById(R.id.dvr_files);
		load_files=(BottomMenu)findViewById(R.id.load_files);

	}

	@Override
	protected void init() {
		// Resets "isClickPhoto" to "off" each time the activity is set up.
		PreferenceUtil.commitString("isClickPhoto", "off");
		v4FragmentManager = getSupportFragmentManager();
		fragmentMap = new HashMap<Object, Object>();
		// Reuses the lists restored after a recreation (see BaseFragment.restoreTabs).
		lastFragment = BaseFragment.restoreTabs(v4FragmentManager, fragmentMap, R.id.dvr_files, R.id.load_files);
		// Starts on the DVR menu; fragmentMap and v4FragmentManager are set just above because a
		// selection reads both.
		dvr_files.performClick();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears "isRecVideoPlayer" every time the activity returns to the foreground.
		PreferenceUtil.commitBoolean("isRecVideoPlayer", false);
	}

	@Override
	protected void initEvents() {

	}

	@Override
	protected void loadData() {

	}
	/**
	 * v must be a BottomMenu because of the cast. The first time a menu is chosen, a fragment
	 * tagged with the menu id is added to neirong and cached; after that it is only shown.
	 */
	public void selete(View v) {
		BottomMenu selete=(BottomMenu)v;
		selete.onSelete();
		FragmentTransaction v4Transaction = v4FragmentManager.beginTransaction();
		BaseFragment show = null;
		if (fragmentMap.containsKey(v.getId())) {
			if (lastFragment != null) {
				v4Transaction.hide(lastFragment);
			}
			show = (BaseFragment) fragmentMap.get(v.getId());
			lastFragment = show;
			v4Transaction.show(show);
		} else {
			switch(v.getId()){
			case R.id.dvr_files:
				show = new DvrFiles();
				break;
			case R.id.load_files:
				show = new LoadFiles();
				break;
			}
			v4Transaction.add(R.id.neirong, show, String.valueOf(v.getId()));
			fragmentMap.put(v.getId(), show);
			if (lastFragment != null) {
				v4Transaction.hide(lastFragment);
			}
			lastFragment = show;
		}
		v4Transaction.commit();
		// Only a previously selected, different menu gets onSuoFang; choosing the same menu again
		// leaves it untouched, and the first selection has no earlier menu.
		if (mLastMenu != null && !mLastMenu.equals(selete)) {
			mLastMenu.onSuoFang();
		}
		mLastMenu = (BottomMenu) v;
	}

    public void closeFilesManager(View view) {
        finish();
    }

    /**
     * The view argument is unused; each edit method only starts its edit activity on top of this
     * one.
     */
    public void loadEdit(View view) {
        Intent intent = new Intent(FilesManager.this, LoadFilesEdit.class);
        startActivity(intent);
    }

    public void dvrEdit(View view) {
        Intent intent = new Intent(FilesManager.this, DvrFilesEdit.class);
        startActivity(intent);
    }
}

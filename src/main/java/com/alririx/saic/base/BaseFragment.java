/*
 * Gives the app's fragments a fixed setup: onCreateView inflates the layout from setViewId, then
 * calls the four hooks. A static helper rebuilds a tab host's fragment map after the activity is
 * recreated. The hooks run every time the view is created, so a subclass whose view is rebuilt
 * gets all four again, loadData included.
 */
package com.alririx.saic.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/**
 * Base fragment with the same setup order as BaseActivity: the layout is inflated, then
 * findView, init, initEvents and loadData run, in that order.
 */
public abstract class BaseFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View view = inflater.inflate(setViewId(), container, false); // 绑定布局
		// Order matters: views, then state, then listeners, then data.
		findView(view);
		init();
		initEvents();
		loadData();
		return view;
	}

	/**
	 * layout布局id
	 */
	protected abstract int setViewId();

	/**
	 * 绑定控件id, from the inflated layout
	 */
	protected abstract void findView(View view);

	/**
	 * 业务操作
	 */
	protected abstract void init();

	/**
	 * 监听事件
	 */
	protected abstract void initEvents();

	/**
	 * 载入数据
	 */
	protected abstract void loadData();

	/**
	 * After a recreation the manager has restored the tabs' fragments, each added with its tab's
	 * id as tag: they are put in fragmentMap, to be reused and not added again.
	 *
	 * @return the restored one that is shown, for the first tab click to hide, or null
	 */
	public static BaseFragment restoreTabs(FragmentManager manager, Map<Object, Object> fragmentMap, int... tabIds) {
		BaseFragment shown = null;
		for (int id : tabIds) {
			BaseFragment restored = (BaseFragment) manager.findFragmentByTag(String.valueOf(id));
			if (restored != null) {
				// The id is boxed to an Integer key, the same key type DvrFilesEdit's clicks use
				// with v.getId(), so later lookups match.
				fragmentMap.put(id, restored);
				// If several restored fragments are visible, the last one in tabIds order wins;
				// e.g. tabs (video, photo) with video hidden and photo shown return photo.
				shown = restored.isHidden() ? shown : restored;
			}
		}
		return shown;
	}
}

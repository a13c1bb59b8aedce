/*
 * Switches the loaded files area between a phone video list and a phone photo list, driven by two
 * text tabs with underline views. Each tab handler stores the selection in preferences and
 * highlights its own tab. It then shows the cached list, or creates and caches a new one in
 * load_layout, while hiding the list shown before, and finally resets the other tab's colors.
 * fragmentMap and lastFragment hold that state across clicks and are prepared in init, which has
 * to run before any tab is clicked. onResume reapplies an English locale when the saved language
 * asks for it.
 */
package com.alririx.saic.module.files_manager;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.alririx.saic.R;
import com.alririx.saic.base.BaseFragment;
import com.alririx.saic.common.utils.PreferenceUtil;
import com.alririx.saic.module.load_files.ui.Phone_PhotoList;
import com.alririx.saic.module.load_files.ui.Phone_VideoList;

import java.util.HashMap;
import java.util.Locale;

public class LoadFiles extends BaseFragment {
	private TextView load_video;
	private TextView load_photo;
	private View load_video_line;
	private View load_photo_line;
	/**
	 * Tab view id to its list fragment; each list is created on the first click of its tab and
	 * reused after that.
	 */
	private HashMap<Object, Object> fragmentMap;
	private FragmentManager v4FragmentManager;
	/**
	 * The visible list, hidden at the next switch; it may be null before any selection.
	 */
	private BaseFragment lastFragment;
	private Resources resources;
	private Configuration config;
	private DisplayMetrics dm;

	@Override
	protected int setViewId() {
		return R.layout.phone;
	}

	@Override
	protected void loadData() {

	}

	@Override
	protected void findView(View view) {
		load_video=(TextView)view.findViewById(R.id.load_video);
		load_photo=(TextView)view.findViewById(R.id.load_photo);
		load_video_line=view.findViewById(R.id.load_video_line);
		load_photo_line=view.findViewById(R.id.load_photo_line);
	}

	@Override
	protected void init() {
		resources=getResources();
		config=resources.getConfiguration();
		dm=resources.getDisplayMetrics();
		v4FragmentManager = getActivity().getSupportFragmentManager();
		fragmentMap=new HashMap<Object, Object>();
		// Reuses the lists restored after a recreation (see BaseFragment.restoreTabs).
		lastFragment = BaseFragment.restoreTabs(v4FragmentManager, fragmentMap, R.id.load_video, R.id.load_photo);
	}

	@Override
	protected void initEvents() {
		load_video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored value is "loadVideo" here and "loadImage" for the photo tab.
				PreferenceUtil.commitString("userSelect","loadVideo");

				load_video.setTextColor(getResources().getColor(R.color.switch_color));
				load_video_line.setBackgroundColor(getResources().getColor(R.color.switch_color));
				FragmentTransaction v4Transaction = v4FragmentManager.beginTransaction();
				BaseFragment show = null;
				// Hiding happens before lastFragment is reassigned, otherwise the new list would
				// be hidden instead of the old one.
				if (fragmentMap.containsKey(v.getId())) {
					if (lastFragment != null) {
						v4Transaction.hide(lastFragment);
					}
					show = (BaseFragment) fragmentMap.get(v.getId());
					lastFragment = show;
					v4Transaction.show(show);
				} else {
					// Only load_video reaches this handler, so the first case runs and a
					// Phone_VideoList is created.
					switch (v.getId()) {
						case R.id.load_video:
							show = new Phone_VideoList();
							break;
						case R.id.load_photo:
							show = new Phone_PhotoList();
							break;
					}
					// The tag is the id as text, and the same id keys fragmentMap, so the next
					// click on this tab finds the list and only shows it.
					v4Transaction.add(R.id.load_layout, show, String.valueOf(v.getId()));
					fragmentMap.put(v.getId(), show);
					if (lastFragment != null) {
						v4Transaction.hide(lastFragment);
					}
					lastFragment = show;
				}
				v4Transaction.commit();
				load_photo.setTextColor(getResources().getColor(R.color.black));
				load_photo_line.setBackgroundColor(getResources().getColor(R.color.button_color));
			}
		});
		load_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferenceUtil.commitString("userSelect","loadImage");

				load_photo.setTextColor(getResources().getColor(R.color.switch_color));
				load_photo_line.setBackgroundColor(getResources().getColor(R.color.switch_color));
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
					// Here v is load_photo, so a Phone_PhotoList is created on the first visit.
					switch (v.getId()) {
						case R.id.load_video:
							show = new Phone_VideoList();
							break;
						case R.id.load_photo:
							show = new Phone_PhotoList();
							break;
					}
					v4Transaction.add(R.id.load_layout, show, String.valueOf(v.getId()));
					fragmentMap.put(v.getId(), show);
					if (lastFragment != null) {
						v4Transaction.hide(lastFragment);
					}
					lastFragment = show;
				}
				// The add, hide and show take effect together at commit; the video tab's colors
				// return to black and button_color only after it.
				v4Transaction.commit();
				load_video.setTextColor(getResources().getColor(R.color.black));
				load_video_line.setBackgroundColor(getResources().getColor(R.color.button_color));
			}
		});
		// Opens on the video tab by running the handler attached above, so the first list is
		// created and "loadVideo" stored.
		load_video.performClick();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only "english" (as LanguageSettings writes it) switches to English. Other values keep
		// whatever locale is already in place.
		String language = PreferenceUtil.getString("language", "cn");
		if (language.equals("english")){
			// config, resources and dm are the ones read in init, so init must have run before a
			// resume reaches this update.
			config.locale=Locale.ENGLISH;
			resources.updateConfiguration(config, dm);
		}
	}
}

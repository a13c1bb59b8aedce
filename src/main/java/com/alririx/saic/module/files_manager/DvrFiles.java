/*
 * Switches a DVR files screen between a video list and a photo list, using two text tabs that each
 * have an underline view. Each tab's click handler records the choice in preferences and
 * highlights its own tab. It then runs one fragment transaction that either shows a cached list or
 * creates, adds and caches a new one, hiding the list shown before, and finally resets the other
 * tab. The handlers read the fragment manager and map that init sets up, so init has to run before
 * any tab is clicked. onResume reapplies an English locale when the saved language asks for it.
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
import com.alririx.saic.module.dvr_files.ui.PhotoList;
import com.alririx.saic.module.dvr_files.ui.VideoList;

import java.util.HashMap;
import java.util.Locale;

public class DvrFiles extends BaseFragment{
    private TextView dvr_video;
    private TextView dvr_photo;
    private View dvr_video_line;
    private View dvr_photo_line;
    /**
     * The list currently shown in dvr_layout, hidden by the next switch; it stays null until a tab
     * is selected unless restoreTabs returned one.
     */
    private BaseFragment lastFragment;
    private FragmentManager v4FragmentManager;
    /**
     * Maps a tab view's id (a boxed int) to the list fragment created for it, so each list is
     * built once and afterwards only shown or hidden; values are cast back to BaseFragment when
     * read.
     */
    private HashMap<Object,Object>fragmentMap;
    private Resources resources;
    private Configuration config;
    private DisplayMetrics dm;

    @Override
    protected int setViewId() {
        return R.layout.sd_card;
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void findView(View view) {
        dvr_video=(TextView)view.findViewById(R.id.dvr_video);
        dvr_photo=(TextView)view.findViewById(R.id.dvr_photo);
        dvr_video_line=view.findViewById(R.id.dvr_video_line);
        dvr_photo_line=view.findViewById(R.id.dvr_photo_line);
    }

    @Override
    protected void init() {
        resources=getResources();
        config=resources.getConfiguration();
        dm=resources.getDisplayMetrics();
        // Lists are added to the hosting activity's support fragment manager, and their tags are
        // the tab ids written as text.
        v4FragmentManager = getActivity().getSupportFragmentManager();
        fragmentMap=new HashMap<Object, Object>();
        // Reuses the lists restored after a recreation (see BaseFragment.restoreTabs).
        lastFragment = BaseFragment.restoreTabs(v4FragmentManager, fragmentMap, R.id.dvr_video, R.id.dvr_photo);

    }

    @Override
    protected void initEvents() {
        dvr_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the chosen tab under "userSelect"; the photo tab writes "dvrImage"
                // instead.
                PreferenceUtil.commitString("userSelect","dvrVideo");


            	dvr_video.setTextColor(getResources().getColor(R.color.switch_color));
                dvr_video_line.setBackgroundColor(getResources().getColor(R.color.switch_color));
                FragmentTransaction v4Transaction = v4FragmentManager.beginTransaction();
                BaseFragment show = null;
                // Cached path: the old list is hidden before lastFragment is overwritten, then the
                // cached one is shown. Clicking the tab that is already visible queues a hide and
                // a show of the same fragment, with the show last.
                if (fragmentMap.containsKey(v.getId())) {
                    if (lastFragment != null) {
                        v4Transaction.hide(lastFragment);
                    }
                    show = (BaseFragment) fragmentMap.get(v.getId());
                    lastFragment = show;
                    v4Transaction.show(show);
                } else {
                    // This listener is attached only to dvr_video, so v.getId() matches the first
                    // case and a VideoList is created.
                    switch (v.getId()) {
                        case R.id.dvr_video:
                            show = new VideoList();
                            break;
                        case R.id.dvr_photo:
                            show = new PhotoList();
                            break;
                    }
                    // Adds the new list to dvr_layout tagged with its id as text, e.g. an id of 42
                    // gives the tag "42", then caches it so later clicks on this tab take the show
                    // path.
                    v4Transaction.add(R.id.dvr_layout, show, String.valueOf(v.getId()));
                    fragmentMap.put(v.getId(), show);
                    if (lastFragment != null) {
                        v4Transaction.hide(lastFragment);
                    }
                    lastFragment = show;
                }
                // Nothing is hidden, shown or added until this commit, and the photo tab's colors
                // are reset only after it.
                v4Transaction.commit();
                dvr_photo.setTextColor(getResources().getColor(R.color.black));
                dvr_photo_line.setBackgroundColor(getResources().getColor(R.color.button_color));
            }
        });

        dvr_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceUtil.commitString("userSelect","dvrImage");
            	dvr_photo.setTextColor(getResources().getColor(R.color.switch_color));
                dvr_photo_line.setBackgroundColor(getResources().getColor(R.color.switch_color));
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
                    switch (v.getId()) {
                        case R.id.dvr_video:
                            show = new VideoList();
                            break;
                        case R.id.dvr_photo:
                            show = new PhotoList();
                            break;
                    }
                    v4Transaction.add(R.id.dvr_layout, show, String.valueOf(v.getId()));
                    fragmentMap.put(v.getId(), show);
                    if (lastFragment != null) {
                        v4Transaction.hide(lastFragment);
                    }
                    lastFragment = show;
                }
                v4Transaction.commit();
                dvr_video.setTextColor(getResources().getColor(R.color.black));
                dvr_video_line.setBackgroundColor(getResources().getColor(R.color.button_color));
            }
        });
        // Selects the video tab at start-up by running the handler just attached, which builds or
        // shows VideoList and writes "dvrVideo"; it must come after both setOnClickListener calls.
        dvr_video.performClick();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only "english" (as LanguageSettings writes it) changes the locale. The default "cn" or
        // any other value leaves the current configuration untouched.
        String language = PreferenceUtil.getString("language", "cn");
        if (language.equals("english")){
            // config, resources and dm are the ones read in init, so init must have run before a
            // resume reaches this update.
            config.locale= Locale.ENGLISH;
            resources.updateConfiguration(config, dm);
        }
    }
}

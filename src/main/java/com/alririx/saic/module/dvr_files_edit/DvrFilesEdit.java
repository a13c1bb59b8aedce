/*
 * Activity with two tabs, videos and photos, that share one container. Clicking a tab restyles
 * both headers, hides the fragment shown last and shows the clicked tab's fragment, adding it on
 * the first click. fragmentMap and lastFragment carry that state between clicks. init fills them
 * from any fragments restored after a recreation, so none are added twice. The tab opened first
 * follows the "userSelect" setting.
 */
package com.alririx.saic.module.dvr_files_edit;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.alririx.saic.R;
import com.alririx.saic.base.BaseActivity;
import com.alririx.saic.base.BaseFragment;
import com.alririx.saic.common.utils.PreferenceUtil;

import java.util.HashMap;

/**
 * 记录仪文件编辑: hosts DvrEditVideoList and DvrEditPhotoList as two tabs inside dvr_edit_layout,
 * the way LoadFilesEdit hosts the phone lists.
 */
public class DvrFilesEdit extends BaseActivity {

    private TextView dvr_edit_video;
    private TextView dvr_edit_photo;
    private View dvr_edit_video_line;
    private View dvr_edit_photo_line;
    private FragmentManager v4FragmentManager;
    /**
     * Fragments keyed by the id of their tab: made once, then only hidden and shown.
     */
    private HashMap<Object, Object> fragmentMap;
    /**
     * The fragment visible now: null until the first click, unless a visible one was restored.
     */
    private BaseFragment lastFragment;

    @Override
    protected int setViewId() {
        return R.layout.dvr_edit;
    }

    @Override
    protected void findView() {
        dvr_edit_video = (TextView) findViewById(R.id.dvr_edit_video);
        dvr_edit_photo = (TextView) findViewById(R.id.dvr_edit_photo);
        dvr_edit_video_line = findViewById(R.id.dvr_edit_video_line);
        dvr_edit_photo_line = findViewById(R.id.dvr_edit_photo_line);
    }

    @Override
    protected void init() {
        v4FragmentManager = getSupportFragmentManager();
        // init must run before initEvents, whose performClick already reads fragmentMap and
        // lastFragment.
        fragmentMap = new HashMap<Object, Object>();
        // Reuses the lists restored after a recreation (see BaseFragment.restoreTabs).
        lastFragment = BaseFragment.restoreTabs(v4FragmentManager, fragmentMap, R.id.dvr_edit_video, R.id.dvr_edit_photo);
    }

    @Override
    protected void initEvents() {
        View.OnClickListener tabListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both tabs; any view id other than the video tab's is treated
                // as the photo tab.
                boolean video = v.getId() == R.id.dvr_edit_video;
                //选中的标签高亮，另一个复原
                TextView selected = video ? dvr_edit_video : dvr_edit_photo;
                TextView other = video ? dvr_edit_photo : dvr_edit_video;
                View selectedLine = video ? dvr_edit_video_line : dvr_edit_photo_line;
                View otherLine = video ? dvr_edit_photo_line : dvr_edit_video_line;
                selected.setTextColor(getResources().getColor(R.color.switch_color));
                selectedLine.setBackgroundColor(getResources().getColor(R.color.switch_color));

                BaseFragment showFragment;
                FragmentTransaction v4Transaction = v4FragmentManager.beginTransaction();
                if (lastFragment != null) {
                    v4Transaction.hide(lastFragment);
                }
                // v.getId() is boxed to an Integer, the same key type restoreTabs stores, so
                // restored and new fragments are found alike.
                if (fragmentMap.containsKey(v.getId())) {
                    showFragment = (BaseFragment) fragmentMap.get(v.getId());
                    v4Transaction.show(showFragment);
                } else {
                    showFragment = video ? new DvrEditVideoList() : new DvrEditPhotoList();
                    // The tag is the tab id as text, the tag restoreTabs looks up after a
                    // recreation.
                    v4Transaction.add(R.id.dvr_edit_layout, showFragment, String.valueOf(v.getId()));
                    fragmentMap.put(v.getId(), showFragment);
                }
                lastFragment = showFragment;
                // commit is asynchronous: the hide and show take effect when the manager next runs
                // its pending transactions.
                v4Transaction.commit();

                other.setTextColor(getResources().getColor(R.color.black));
                otherLine.setBackgroundColor(getResources().getColor(R.color.button_color));
            }
        };
        dvr_edit_video.setOnClickListener(tabListener);
        dvr_edit_photo.setOnClickListener(tabListener);
        // The tab last chosen on the files screen ("dvrImage" = photos) opens first.
        if (PreferenceUtil.getString("userSelect", "dvrVideo").equals("dvrImage")) {
            // performClick runs the listener at once, so the first tab is shown without a tap.
            dvr_edit_photo.performClick();
        } else {
            dvr_edit_video.performClick();
        }
    }

    @Override
    protected void loadData() {

    }

    /**
     * 关闭编辑界面
     */
    public void closeDvrEdit(View view) {
        // The View parameter gives this the form an android:onClick handler needs.
        finish();
    }
}

/*
 * Shows one photo from a list of file names passed in the intent, with buttons to step back and
 * forward through that list. A "tag" extra of 1 makes each name resolve against the HTTP address
 * VLCApplication.DVR_IP under /CARDV/PHOTO/; any other value, including an absent extra, resolves
 * against the local DVRphoto folder. Every photo shown goes through the same steps: set the title
 * to the name, build the path, show a spinner HUD, then ask the Universal Image Loader singleton
 * to load into the zoomable view. Its listener dismisses the HUD on failure or completion, reading
 * the kProgressHUD field, which each showProgress call replaces.
 */
package com.alririx.saic.module.load_files.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.alririx.saic.R;
import com.alririx.saic.base.BaseActivity;
import com.alririx.saic.common.utils.BitmapUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import org.videolan.libvlc.VLCApplication;

public class Phone_PhotoPlay extends BaseActivity {

    private TextView photo_title;
    private GestureImageView look_image;
    /**
     * File names only; the folder or URL prefix is added each time from tag.
     */
    private List<String> photo_lists;
    /**
     * Index of the photo on screen; the step buttons keep it between 0 and the last index.
     */
    private int photo_position;
    private String path;
    /**
     * 1 selects the remote source, anything else the local folder.
     */
    private int tag;
    private KProgressHUD kProgressHUD;

    @Override
    protected int setViewId() {
        return R.layout.phone_photo_play;
    }

    @Override
    protected void findView() {
       photo_title = (TextView) findViewById(R.id.photo_title);
       look_image = (GestureImageView) findViewById(R.id.look_image);
    }

    @Override
    protected void init() {
        // Zoom is capped at 2x with panning and double tap, rotation and overscroll off, and the
        // image fitted inside the view and centred, so a photo first appears whole.
        look_image.getController().getSettings().setMaxZoom(2f).setPanEnabled(true).setZoomEnabled(true).setDoubleTapEnabled(true).setRotationEnabled(false).setOverscrollDistance(0.0f, 0.0f).setOverzoomFactor(2f).setFillViewport(false).setFitMethod(Settings.Fit.INSIDE).setGravity(Gravity.CENTER);

        Intent intent = getIntent();
        // The caller must supply "photo_list"; the position falls back to 0 when absent.
        photo_lists = (List<String>) intent.getSerializableExtra("photo_list");
        photo_position = intent.getIntExtra("photo_position", 0);
        // Phone_PhotoList sends no "tag", so its photos take the default 0 and the local branch.
        tag = intent.getIntExtra("tag", 0);

        if(tag == 1){
            path = "http://" + VLCApplication.DVR_IP + "/CARDV/PHOTO/" + photo_lists.get(photo_position);
        }else {
            path = "file://" + BitmapUtils.getSDPath() + "/DVRphoto/" + photo_lists.get(photo_position);
        }
        photo_title.setText(photo_lists.get(photo_position));
        // The HUD is shown before the load starts so it covers the whole wait.
        showProgress(getString(R.string.loadingNow));

        ImageLoader.getInstance().displayImage(path, look_image, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // The null check covers the case where no HUD was created.
                if (kProgressHUD != null){
                    kProgressHUD.dismiss();
                }

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                if (kProgressHUD != null){
                    kProgressHUD.dismiss();
                }

            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {

    }

    /**
     * Ends the viewer and returns to the screen that started it.
     */
    public void closePhone_PhotoPlay(View view) {
        finish();
    }

    /**
     * Decrements first, then clamps: at index 0 the value becomes -1, is reset to 0 and a toast is
     * shown, and the current image is left as is.
     */
    public void previousSheet(View view) {
        photo_position--;
        if (photo_position < 0) {
            photo_position = 0;
            Toast.makeText(this, R.string.firstPiece, Toast.LENGTH_SHORT).show();
        }else{
            // The title, path, HUD and load steps repeat those in init for the new index.
            photo_title.setText(photo_lists.get(photo_position));
            if(tag == 1){
                path = "http://" + VLCApplication.DVR_IP + "/CARDV/PHOTO/" + photo_lists.get(photo_position);
            }else {
                path = "file://" + BitmapUtils.getSDPath() + "/DVRphoto/" + photo_lists.get(photo_position);
            }
            showProgress(getString(R.string.loadingNow));

            ImageLoader.getInstance().displayImage(path, look_image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    if (kProgressHUD != null){
                        kProgressHUD.dismiss();
                    }

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    if (kProgressHUD != null){
                        kProgressHUD.dismiss();
                    }

                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
    }

    /**
     * Increments first, then clamps: with 3 names at index 2 the value becomes 3, exceeds 2, is
     * reset to 2 and a toast is shown without reloading.
     */
    public void nextSheet(View view) {
        photo_position++;
        if (photo_position > photo_lists.size() - 1) {
            photo_position = photo_lists.size() - 1;
            Toast.makeText(this, R.string.lastPiece, Toast.LENGTH_SHORT).show();
        }else{
            photo_title.setText(photo_lists.get(photo_position));
            if(tag == 1){
                // The source chosen by tag in init holds for every step.
                path = "http://" + VLCApplication.DVR_IP + "/CARDV/PHOTO/" + photo_lists.get(photo_position);
            }else {
                path = "file://" + BitmapUtils.getSDPath() + "/DVRphoto/" + photo_lists.get(photo_position);
            }
            showProgress(getString(R.string.loadingNow));

            ImageLoader.getInstance().displayImage(path, look_image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    if (kProgressHUD != null){
                        kProgressHUD.dismiss();
                    }

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    if (kProgressHUD != null){
                        kProgressHUD.dismiss();
                    }

                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
    }

    /**
     * Creates a new HUD on each call and stores it in the field the load listeners dismiss; it can
     * be cancelled by the user and dims the screen behind it by half.
     */
    private void showProgress(String label){

        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(label)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }
}

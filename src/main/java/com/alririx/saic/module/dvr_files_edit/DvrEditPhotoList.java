/*
 * Lists the JPEG photos held on the DVR device, downloads selected ones to a local DVRphoto
 * folder, and deletes selected ones from the device, all over HTTP. getPhotoData fetches the
 * device listing as XML, converts it to JSON and fills the shared VLCApplication.dvrPhotoList plus
 * photoList, which holds the names in the same order. The adapter's convert draws each row and,
 * while isDownload is set, starts a download for each checked row. The row and toolbar listeners
 * keep stateMap, selectMap, surplusCount and isDownload in step. A batch is chosen first, then
 * downloaded or deleted; selecting and deleting are refused while a download batch runs.
 */
package com.alririx.saic.module.dvr_files_edit;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.saic.R;
import com.alririx.saic.base.BaseFragment;
import com.alririx.saic.common.adapter.CommonAdapter;
import com.alririx.saic.common.adapter.ViewHolder;
import com.alririx.saic.common.utils.BitmapUtils;
import com.alririx.saic.common.utils.PreferenceUtil;
import com.alririx.saic.common.utils.XmlToJson;
import com.alririx.saic.module.dvr_files.bean.OneVideoListInfo;
import com.alririx.saic.module.dvr_files.bean.VideoListInfo;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

/**
 * init and initEvents use the views that findView looks up, so findView must have run before
 * either of them.
 */
public class DvrEditPhotoList extends BaseFragment {

    /**
     * The row being bound is held in one of these two, as chosen by VLCApplication.noOneFile: the
     * first when the listing was an array of files, the second when it held a single file.
     */
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean_List;
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean_List;
    /**
     * The texts of the two dialog buttons, confirm first and cancel second, set in init and passed
     * to every dialog that showTipDialog builds.
     */
    private String[] mStringBts;
    private NormalDialog dialog;
    private KProgressHUD kProgressHUD;
    private RadioButton dvr_edit_photo_download;
    private RadioButton dvr_edit_photo_canceldowload;
    private RadioButton dvr_edit_photo_selectnone;
    private RadioButton dvr_edit_photo_selectall;
    private RadioButton dvr_edit_photo_delete;
    private ListView photoListView;
    private CommonAdapter adapter;
    /**
     * photoName, size, thumbnail_url and filePath are overwritten at each bind and read only
     * within that bind, so two rows never share them.
     */
    private String photoName;
    private int size;
    private String thumbnail_url;
    private String filePath;
    /**
     * Position to checked state, and the state that convert draws from. A missing key and false
     * both draw the row as unchecked; true draws it checked and, during a download, starts or
     * shows that row's download.
     */
    private HashMap<Integer, Boolean> stateMap;
    /**
     * The selected positions, each mapped to itself. Its size seeds surplusCount for a batch, and
     * its values index photoList to find the names to delete.
     */
    private HashMap<Integer, Integer> selectMap;
    /**
     * Photo names in the same order as VLCApplication.dvrPhotoList, so a list position from
     * selectMap gives the file name used in delete requests.
     */
    private List<String> photoList;
    private String delete_url;
    /**
     * Names captured when a delete is confirmed. deletFiles walks this list from its end toward
     * index 0, one request at a time.
     */
    private ArrayList<String> deleteNameList;
    /**
     * How many items of the current batch, downloads or deletes, are still pending. Each finish,
     * skip, cancel or delete response lowers it by one, and the step that brings it to 0 ends the
     * batch.
     */
    int surplusCount = 0;
    /**
     * Set when the device refuses or misses a delete of the current batch.
     */
    private boolean deleteFail;
    private TextView dvr_edit_photo_selectnone_tip;
    private TextView dvr_edit_photo_selectall_tip;
    private TextView dvr_edit_photo_download_tip;
    private TextView dvr_edit_photo_canceldowload_tip;
    /**
     * True while a download batch runs. Selecting, select all, none and delete check it and
     * refuse; convert checks it to start downloads. Each change is also written to preferences
     * under "isDownload".
     */
    boolean isDownload = false;
    private HttpUtils downloadManager;
    /**
     * Position to the HttpHandler of its running download. convert starts a download only for a
     * position that has no entry here, and the cancel actions stop the handlers found in it.
     */
    private HashMap<Integer, HttpHandler> isInDownloadList;

    @Override
    protected int setViewId() {
        return R.layout.dvr_edit_photo_list;
    }

    @Override
    protected void findView(View view) {
        dvr_edit_photo_download = (RadioButton) view.findViewById(R.id.dvr_edit_photo_download);
        dvr_edit_photo_canceldowload = (RadioButton) view.findViewById(R.id.dvr_edit_photo_canceldowload);
        dvr_edit_photo_selectnone = (RadioButton) view.findViewById(R.id.dvr_edit_photo_selectnone);
        dvr_edit_photo_selectall = (RadioButton) view.findViewById(R.id.dvr_edit_photo_selectall);
        dvr_edit_photo_delete = (RadioButton) view.findViewById(R.id.dvr_edit_photo_delete);
        photoListView = (ListView) view.findViewById(R.id.dvr_edit_photo_list);
        dvr_edit_photo_selectnone_tip = (TextView) view.findViewById(R.id.dvr_edit_photo_selectnone_tip);
        dvr_edit_photo_selectall_tip = (TextView) view.findViewById(R.id.dvr_edit_photo_selectall_tip);
        dvr_edit_photo_download_tip = (TextView) view.findViewById(R.id.dvr_edit_photo_download_tip);
        dvr_edit_photo_canceldowload_tip = (TextView) view.findViewById(R.id.dvr_edit_photo_canceldowload_tip);
    }

    @Override
    protected void init() {
        // One HttpUtils instance starts every download of this screen.
        downloadManager = new HttpUtils();
        isInDownloadList = new HashMap<>();
        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);
        stateMap = new HashMap<>();
        selectMap = new HashMap<>();
        photoList = new ArrayList<>();
        deleteNameList = new ArrayList<>();
        // The adapter is backed by the shared dvrPhotoList itself, so clearing or filling that
        // list and then calling notifyDataSetChanged is how the rows change.
        adapter = new CommonAdapter(getActivity(), VLCApplication.dvrPhotoList, R.layout.dvr_edit_photo_item) {

            @Override
            public void convert(final ViewHolder helper, final int position, Object item) {
                // The listing format decides the element type: noOneFile is set by getPhotoData,
                // and the cast has to match it or the cast fails.
                if (VLCApplication.noOneFile) {
                    fileBean_List = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(position);
                    photoName = fileBean_List.getNAME();
                    size = fileBean_List.getSIZE();
                } else {
                    oneFileBean_List = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(position);
                    photoName = oneFileBean_List.getNAME();
                    size = oneFileBean_List.getSIZE();
                }

                // The image at this address is shown as the row's thumbnail; the photo itself is
                // fetched from the same path without the query.
                thumbnail_url = "http://" + VLCApplication.DVR_IP + "/CARDV/PHOTO/" + photoName + "?custom=1&cmd=4001";
                helper.setImageByUrl(R.id.dvr_edit_photo_img,thumbnail_url,getActivity());
                helper.setText(R.id.dvr_edit_photo_name, photoName);
                // size is divided by 1024 in integer arithmetic before the double division. For
                // example, 3,000,000 bytes gives 2929, then 2.8603…, which is rounded half up to
                // 2.86 and shown as "2.86MB".
                double photoSize = size / 1024 / 1024.0;
                BigDecimal b = new BigDecimal(photoSize);
                double value = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                helper.setText(R.id.dvr_edit_photo_size, value + "MB");
                final Button cancel_download = (Button) helper.getView(R.id.dvr_edit_photo_cancel_download);
                final TextView photoProgress = (TextView) helper.getView(R.id.dvr_edit_photo_progress);
                final ImageView dvr_edit_photo_select = (ImageView) helper.getView(R.id.dvr_edit_photo_select);
                final ImageView dvr_edit_photo_unselect = (ImageView) helper.getView(R.id.dvr_edit_photo_unselect);
                final RelativeLayout dvr_edit_photo_select_layout = (RelativeLayout) helper.getView(R.id.dvr_edit_photo_select_layout);
                dvr_edit_photo_select_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Refused while a download runs, as select all and none are: a row checked
                        // then would download uncounted.
                        if (isDownload) {
                            Toast.makeText(getActivity(), R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                        } else if (dvr_edit_photo_select.getVisibility() == View.GONE) {
                            dvr_edit_photo_select.setVisibility(View.VISIBLE);
                            dvr_edit_photo_unselect.setVisibility(View.GONE);
                            // Checking a row records it in both maps. Unlike unchecking, this does
                            // not switch the select-all and none buttons.
                            selectMap.put(position, position);
                            stateMap.put(position, true);

                        } else {
                            dvr_edit_photo_select.setVisibility(View.GONE);
                            dvr_edit_photo_unselect.setVisibility(View.VISIBLE);
                            selectMap.remove(position);
                            stateMap.put(position, false);
                            // When unchecking empties the selection, the toolbar shows the control
                            // that selects every row again.
                            if (selectMap.size() == 0) {
                                dvr_edit_photo_selectall.setVisibility(View.GONE);
                                dvr_edit_photo_selectall_tip.setVisibility(View.GONE);
                                dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                                dvr_edit_photo_selectnone_tip.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                // Views are recycled, so every branch here sets all four row controls. Otherwise a
                // row would keep the check mark or progress of a position it showed before.
                if (stateMap.get(position) != null) {
                    if (stateMap.get(position)) {
                        dvr_edit_photo_select.setVisibility(View.VISIBLE);
                        dvr_edit_photo_unselect.setVisibility(View.GONE);
                        // Outside a download batch, a checked row only shows its check mark.
                        if (isDownload) {
                            cancel_download.setVisibility(View.VISIBLE);
                            photoProgress.setVisibility(View.VISIBLE);
                            // Rebinding happens on every scroll and every notifyDataSetChanged.
                            // Checking for an existing handler keeps the same position from
                            // starting a second download.
                            if (isInDownloadList.get(position) == null) {
                                filePath = "http://" + VLCApplication.DVR_IP + "/CARDV/PHOTO/" + photoName;
                                // The local target path is built from the device name as given.
                                // isInsideFolder then decides whether that path really lies under
                                // DVRphoto.
                                File dvrFile = new File(BitmapUtils.getSDPath() + "/DVRphoto/" + photoName);
                                boolean inPhotoFolder = isInsideFolder(new File(BitmapUtils.getSDPath() + "/DVRphoto"), dvrFile);
                                double loadValue = 0;
                                double dvrValue = 1;
                                if (inPhotoFolder && dvrFile.exists() && dvrFile.isFile()) {
                                    // Sizes are compared in bytes, so a copy left short by an
                                    // interrupted download is fetched again.
                                    loadValue = dvrFile.length();
                                    dvrValue = size;
                                }
                                // A file is downloaded only when its path resolves inside DVRphoto
                                // and the local size differs from the device size. If the local
                                // file is missing, the values stay 0 and 1, so the download always
                                // starts. A path outside the folder is dropped without a toast.
                                if (!inPhotoFolder || loadValue == dvrValue) {
                                    if (inPhotoFolder) {
                                        Toast.makeText(getContext(), R.string.fileExists, Toast.LENGTH_SHORT).show();
                                    }
                                    photoProgress.setVisibility(View.GONE);
                                    cancel_download.setVisibility(View.GONE);
                                    dvr_edit_photo_select.setVisibility(View.GONE);
                                    dvr_edit_photo_unselect.setVisibility(View.VISIBLE);
                                    stateMap.remove(position);
                                    selectMap.remove(position);
                                    // A skipped file counts as finished. When it is the last
                                    // pending item, the toolbar and the flag are reset just as
                                    // after a download.
                                    surplusCount--;
                                    if (surplusCount == 0) {
                                        dvr_edit_photo_selectall.setVisibility(View.GONE);
                                        dvr_edit_photo_selectall_tip.setVisibility(View.GONE);
                                        dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                                        dvr_edit_photo_selectnone_tip.setVisibility(View.VISIBLE);
                                        dvr_edit_photo_canceldowload.setVisibility(View.GONE);
                                        dvr_edit_photo_canceldowload_tip.setVisibility(View.GONE);
                                        dvr_edit_photo_download.setVisibility(View.VISIBLE);
                                        dvr_edit_photo_download_tip.setVisibility(View.VISIBLE);
                                        isDownload = false;
                                        PreferenceUtil.commitBoolean("isDownload", false);
                                    }
                                } else {
                                    // The download writes straight to the path checked above. Its
                                    // callbacks use the final position captured at this bind, not
                                    // the row view that was passed in.
                                    final HttpHandler downloadHandler = downloadManager.download(filePath, BitmapUtils.getSDPath() + "/DVRphoto/" + photoName,
                                            new RequestCallBack<File>() {
                                                @Override
                                                public void onSuccess(ResponseInfo<File> responseInfo) {
                                                    isInDownloadList.get(position).cancel();
                                                    // Row views are recycled: the row that shows this position
                                                    // now is changed, none while it is off screen.
                                                    View row = photoListView.getChildAt(position - photoListView.getFirstVisiblePosition());
                                                    if (row != null) {
                                                        row.findViewById(R.id.dvr_edit_photo_progress).setVisibility(View.GONE);
                                                        row.findViewById(R.id.dvr_edit_photo_cancel_download).setVisibility(View.GONE);
                                                        row.findViewById(R.id.dvr_edit_photo_select).setVisibility(View.GONE);
                                                        row.findViewById(R.id.dvr_edit_photo_unselect).setVisibility(View.VISIBLE);
                                                    }
                                                    Toast.makeText(getContext(), R.string.downloadSuccessfully, Toast.LENGTH_SHORT).show();
                                                    stateMap.remove(position);
                                                    selectMap.remove(position);
                                                    surplusCount--;
                                                    // The last finished item of the batch restores the
                                                    // download and select-all or none buttons, clears
                                                    // isDownload and writes false to the stored flag.
                                                    if (surplusCount == 0) {
                                                        dvr_edit_photo_selectall.setVisibility(View.GONE);
                                                        dvr_edit_photo_selectall_tip.setVisibility(View.GONE);
                                                        dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                                                        dvr_edit_photo_selectnone_tip.setVisibility(View.VISIBLE);
                                                        dvr_edit_photo_canceldowload.setVisibility(View.GONE);
                                                        dvr_edit_photo_canceldowload_tip.setVisibility(View.GONE);
                                                        dvr_edit_photo_download.setVisibility(View.VISIBLE);
                                                        dvr_edit_photo_download_tip.setVisibility(View.VISIBLE);
                                                        isDownload = false;
                                                        PreferenceUtil.commitBoolean("isDownload", false);
                                                    }
                                                }

                                                @Override
                                                public void onFailure(HttpException error, String msg) {
                                                    // A failed download is handled like a success, but
                                                    // shows no message: the row is unchecked and counted
                                                    // as finished.
                                                    isInDownloadList.get(position).cancel();
                                                    View row = photoListView.getChildAt(position - photoListView.getFirstVisiblePosition());
                                                    if (row != null) {
                                                        row.findViewById(R.id.dvr_edit_photo_progress).setVisibility(View.GONE);
                                                        row.findViewById(R.id.dvr_edit_photo_cancel_download).setVisibility(View.GONE);
                                                        row.findViewById(R.id.dvr_edit_photo_select).setVisibility(View.GONE);
                                                        row.findViewById(R.id.dvr_edit_photo_unselect).setVisibility(View.VISIBLE);
                                                    }
                                                    stateMap.remove(position);
                                                    selectMap.remove(position);
                                                    surplusCount--;
                                                    if (surplusCount == 0) {
                                                        dvr_edit_photo_selectall.setVisibility(View.GONE);
                                                        dvr_edit_photo_selectall_tip.setVisibility(View.GONE);
                                                        dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                                                        dvr_edit_photo_selectnone_tip.setVisibility(View.VISIBLE);
                                                        dvr_edit_photo_canceldowload.setVisibility(View.GONE);
                                                        dvr_edit_photo_canceldowload_tip.setVisibility(View.GONE);
                                                        dvr_edit_photo_download.setVisibility(View.VISIBLE);
                                                        dvr_edit_photo_download_tip.setVisibility(View.VISIBLE);
                                                        isDownload = false;
                                                        PreferenceUtil.commitBoolean("isDownload", false);
                                                    }
                                                }

                                                @Override
                                                public void onLoading(long total, long current, boolean isUploading) {
                                                    int visiblePosition = photoListView.getFirstVisiblePosition();
                                                    // Progress text is written only to the row that shows
                                                    // this position now, none while it is off screen. For
                                                    // example, 512,000 of 2,048,000 bytes shows "25%".
                                                    View row = photoListView.getChildAt(position - visiblePosition);
                                                    if (row != null) {
                                                        ((TextView) row.findViewById(R.id.dvr_edit_photo_progress)).setText((int) (current * 1.0 / total * 100) + "%");
                                                    }
                                                    super.onLoading(total, current, isUploading);
                                                }
                                            });
                                    // The handler is stored after download returns. The callbacks
                                    // and the cancel button read it back from here by position.
                                    isInDownloadList.put(position, downloadHandler);
                                }
                            }
                            // Cancelling a single row stops only that row's handler and counts it
                            // as finished toward surplusCount. Set at every bind, not only where
                            // the download starts, so the button of a recycled row cancels the
                            // position it shows now.
                            cancel_download.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    isInDownloadList.get(position).cancel();
                                    photoProgress.setVisibility(View.GONE);
                                    cancel_download.setVisibility(View.GONE);
                                    dvr_edit_photo_select.setVisibility(View.GONE);
                                    dvr_edit_photo_unselect.setVisibility(View.VISIBLE);
                                    stateMap.remove(position);
                                    selectMap.remove(position);
                                    surplusCount--;
                                    if (surplusCount == 0) {
                                        dvr_edit_photo_selectall.setVisibility(View.GONE);
                                        dvr_edit_photo_selectall_tip.setVisibility(View.GONE);
                                        dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                                        dvr_edit_photo_selectnone_tip.setVisibility(View.VISIBLE);
                                        dvr_edit_photo_canceldowload.setVisibility(View.GONE);
                                        dvr_edit_photo_canceldowload_tip.setVisibility(View.GONE);
                                        dvr_edit_photo_download.setVisibility(View.VISIBLE);
                                        dvr_edit_photo_download_tip.setVisibility(View.VISIBLE);
                                        isDownload = false;
                                        PreferenceUtil.commitBoolean("isDownload", false);
                                    }
                                }
                            });
                        }
                    } else {
                        // A row unchecked on purpose is reset to a clean unchecked look, with its
                        // progress text back at "0%".
                        cancel_download.setVisibility(View.GONE);
                        photoProgress.setText("0%");
                        photoProgress.setVisibility(View.GONE);
                        dvr_edit_photo_select.setVisibility(View.GONE);
                        dvr_edit_photo_unselect.setVisibility(View.VISIBLE);

                    }
                } else {
                    // The same reset for a position that has never been checked, or whose state
                    // was cleared.
                    cancel_download.setVisibility(View.GONE);
                    photoProgress.setText("0%");
                    photoProgress.setVisibility(View.GONE);
                    dvr_edit_photo_select.setVisibility(View.GONE);
                    dvr_edit_photo_unselect.setVisibility(View.VISIBLE);

                }
            }
        };
        photoListView.setAdapter(adapter);
        // "isClickPhoto" is set to "on" after the first fetch, so later calls to init skip the
        // device request and show what dvrPhotoList already holds.
        if (PreferenceUtil.getString("isClickPhoto", "off").equals("off")) {
            showProgress(getResources().getString(R.string.nowGetData));
            // getPhotoData only adds to the lists, so the shared list is emptied before the fetch
            // to avoid listing each photo twice.
            VLCApplication.dvrPhotoList.clear();
            getPhotoData();
            PreferenceUtil.commitString("isClickPhoto", "on");
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a running batch is torn down: every stored handler is cancelled, the selection is
        // dropped, and the stored "isDownload" flag is set back to false.
        if (isDownload) {
            Iterator<Map.Entry<Integer, HttpHandler>> iter = isInDownloadList.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, HttpHandler> entry = iter.next();
                HttpHandler entryValue = entry.getValue();
                entryValue.cancel();
            }
            stateMap.clear();
            selectMap.clear();
            isDownload = false;
            PreferenceUtil.commitBoolean("isDownload", false);
        }
    }
    /**
     * Both paths are made canonical, which resolves ".." parts and links. The folder path gets a
     * trailing separator, so a sibling such as "DVRphoto2/x.jpg" does not count as inside. An
     * IOException yields false, which convert treats as outside the folder.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Each call replaces the dialog field, so callers attach their button listeners to dialog
     * right after calling this. Touching outside the dialog does not close it; only the two
     * buttons do.
     */
    private void showTipDialog(String lable) {
        dialog = new NormalDialog(getContext());
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(lable)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * A new HUD is made at each call, and kProgressHUD keeps only the newest. getPhotoData
     * dismisses that one, which also closes the HUD that a delete opened.
     */
    private void showProgress(String label) {
        kProgressHUD = KProgressHUD.create(getContext());
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(label)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    @Override
    protected void initEvents() {
        // This button selects every row: each index goes into both maps, then the rows are redrawn
        // and the toolbar shows the button that clears the selection.
        dvr_edit_photo_selectnone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDownload) {
                    Toast.makeText(getActivity(), R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                } else {
                    for (int i = 0; i < VLCApplication.dvrPhotoList.size(); i++) {
                        selectMap.put(i, i);
                        stateMap.put(i, true);
                    }
                    adapter.notifyDataSetChanged();
                    dvr_edit_photo_selectall.setVisibility(View.VISIBLE);
                    dvr_edit_photo_selectall_tip.setVisibility(View.VISIBLE);
                    dvr_edit_photo_selectnone.setVisibility(View.GONE);
                    dvr_edit_photo_selectnone_tip.setVisibility(View.GONE);
                }
            }
        });
        // This button clears the whole selection and shows the button that selects every row
        // again.
        dvr_edit_photo_selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDownload) {
                    Toast.makeText(getActivity(), R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                } else {
                    selectMap.clear();
                    stateMap.clear();
                    adapter.notifyDataSetChanged();
                    dvr_edit_photo_selectall.setVisibility(View.GONE);
                    dvr_edit_photo_selectall_tip.setVisibility(View.GONE);
                    dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                    dvr_edit_photo_selectnone_tip.setVisibility(View.VISIBLE);
                }
            }
        });
        dvr_edit_photo_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDownload) {
                    Toast.makeText(getActivity(), R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                } else {
                    // Deleting needs at least one selected row; the requests are sent only after
                    // the dialog is confirmed.
                    if (!selectMap.isEmpty()) {
                        showTipDialog(getString(R.string.isDeleteSelecte));
                        dialog.setOnBtnClickL(new OnBtnClickL() {
                                                  @Override
                                                  public void onBtnClick() {
                                                      dialog.dismiss();
                                                      deleteNameList.clear();
                                                      // For example, with three selected, surplusCount
                                                      // starts at 3 and index 2 is sent first. Each
                                                      // response then lowers it and sends index 1, then
                                                      // index 0, and the response that reaches 0 reloads
                                                      // the list.
                                                      surplusCount = selectMap.size();
                                                      deleteFail = false;
                                                      showProgress(getString(R.string.deleteNow));
                                                      // Names are collected in the HashMap's iteration
                                                      // order, not by position; the order affects only the
                                                      // sequence of requests.
                                                      Iterator iter = selectMap.entrySet().iterator();
                                                      while (iter.hasNext()) {
                                                          Map.Entry entry = (Map.Entry) iter.next();
                                                          int entryValue = (int) entry.getValue();
                                                          String selectName = photoList.get(entryValue);
                                                          deleteNameList.add(selectName);
                                                      }
                                                      deletFiles(deleteNameList.get(surplusCount - 1));
                                                  }
                                              },
                                new OnBtnClickL() {
                                    @Override
                                    public void onBtnClick() {
                                        dialog.dismiss();
                                    }
                                });
                    } else {
                        Toast.makeText(getActivity(), R.string.pleaseSelectedFiles, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        dvr_edit_photo_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The download button is shown only while no batch runs, because starting a batch
                // swaps it for the cancel-all button.
                if (!selectMap.isEmpty()) {
                    // Handlers of earlier batches are dropped so that every selected position can
                    // start a new download.
                    isInDownloadList.clear();
                    dvr_edit_photo_canceldowload.setVisibility(View.VISIBLE);
                    dvr_edit_photo_canceldowload_tip.setVisibility(View.VISIBLE);
                    dvr_edit_photo_download.setVisibility(View.GONE);
                    dvr_edit_photo_download_tip.setVisibility(View.GONE);
                    surplusCount = selectMap.size();
                    isDownload = true;
                    PreferenceUtil.commitBoolean("isDownload", true);
                    // Binding every selected row, on screen or not, is what actually starts the
                    // downloads: convert sees isDownload set. The rebind then shows those on screen.
                    for (Integer position : new ArrayList<>(selectMap.keySet())) {
                        adapter.getView(position, null, photoListView);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity(), R.string.pleaseSelectedFiles, Toast.LENGTH_SHORT).show();
                }
            }
        });
        dvr_edit_photo_canceldowload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming cancels every stored handler, including ones that already finished,
                // then clears the selection and resets the toolbar. The rebind afterwards finds no
                // checked rows, so no download restarts.
                showTipDialog(getString(R.string.cancelAllButton));
                dialog.setOnBtnClickL(new OnBtnClickL() {
                                          @Override
                                          public void onBtnClick() {
                                              dialog.dismiss();
                                              Iterator iter = isInDownloadList.entrySet().iterator();
                                              while (iter.hasNext()) {
                                                  Map.Entry entry = (Map.Entry) iter.next();
                                                  HttpHandler entryValue = (HttpHandler) entry.getValue();
                                                  entryValue.cancel();
                                              }
                                              stateMap.clear();
                                              selectMap.clear();
                                              dvr_edit_photo_canceldowload.setVisibility(View.GONE);
                                              dvr_edit_photo_canceldowload_tip.setVisibility(View.GONE);
                                              dvr_edit_photo_download.setVisibility(View.VISIBLE);
                                              dvr_edit_photo_download_tip.setVisibility(View.VISIBLE);
                                              dvr_edit_photo_selectall.setVisibility(View.GONE);
                                              dvr_edit_photo_selectall_tip.setVisibility(View.GONE);
                                              dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                                              dvr_edit_photo_selectnone_tip.setVisibility(View.VISIBLE);
                                              isDownload = false;
                                              PreferenceUtil.commitBoolean("isDownload", false);
                                              adapter.notifyDataSetChanged();
                                          }
                                      },
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                            }
                        });
            }
        });

    }

    /**
     * Sends one delete request for the given name. Its two listeners chain the next request, so at
     * most one delete is in flight.
     */
    private void deletFiles(String selectName) {
        delete_url = "http://" + VLCApplication.DVR_IP + "/CARDV/PHOTO/" + selectName + "?del=1";
        StringRequest stringrequest = new StringRequest(Request.Method.GET, delete_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The device reply is XML. A missing Function element or a Status other than 0
                // counts as a failure, and the -1 default makes a missing Status count as one too.
                JSONObject function = XmlToJson.convertXml2Json(response).optJSONObject("Function");
                if (function == null || function.optInt("Status", -1) != 0) {
                    deleteFail = true;
                }
                surplusCount--;
                if (surplusCount == 0) {
                    // All lists and the selection are emptied before the reload, because
                    // getPhotoData only adds entries.
                    VLCApplication.dvrPhotoList.clear();
                    photoList.clear();
                    selectMap.clear();
                    stateMap.clear();
                    getPhotoData();

                    dvr_edit_photo_selectall.setVisibility(View.GONE);
                    dvr_edit_photo_selectall_tip.setVisibility(View.GONE);
                    dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                    dvr_edit_photo_selectnone_tip.setVisibility(View.VISIBLE);
                    // The screen may be gone by the last response, and the message with it.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), deleteFail ? R.string.deleteFail : R.string.deleteSuccess, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // After a response, surplusCount already points one past the next name, so
                    // index surplusCount - 1 is the next entry, moving toward index 0.
                    deletFiles(deleteNameList.get(surplusCount - 1));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed delete advances the chain exactly like a success, and when the last one
                // finishes deleteFail is shown instead of the success toast.
                deleteFail = true;
                surplusCount--;
                if (surplusCount == 0) {
                    VLCApplication.dvrPhotoList.clear();
                    photoList.clear();
                    selectMap.clear();
                    stateMap.clear();
                    getPhotoData();

                    dvr_edit_photo_selectall.setVisibility(View.GONE);
                    dvr_edit_photo_selectall_tip.setVisibility(View.GONE);
                    dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                    dvr_edit_photo_selectnone_tip.setVisibility(View.VISIBLE);
                    // The screen may be gone by the last response, and the message with it.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), deleteFail ? R.string.deleteFail : R.string.deleteSuccess, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    deletFiles(deleteNameList.get(surplusCount - 1));
                }
            }
        });

        // Volley's DefaultRetryPolicy takes a timeout in milliseconds, a retry count and a backoff
        // multiplier: here a 500,000 ms timeout and no retries, so each request is sent once.
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringrequest);
    }

    /**
     * Both callers have cleared dvrPhotoList and photoList, and have opened a HUD with
     * showProgress, before this runs. Both listeners dismiss that HUD and redraw the rows.
     */
    private void getPhotoData() {
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=3015",
                new Response.Listener<String>() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = XmlToJson.convertXml2Json(response);
                        String photoStr = json.toString();
                        // A listing whose text holds no "JPG" or "jpg" adds nothing, and the
                        // screen shows an empty list.
                        if (photoStr.contains("JPG") || photoStr.contains("jpg")) {
                            // The converted JSON gives ALLFile as an array only when the device
                            // listed more than one file. The text "[{\"File\"" marks that case,
                            // and noOneFile records which bean type the list now holds.
                            if (photoStr.contains("[{\"File\"")) {
                                VLCApplication.noOneFile = true;
                                Gson gson = new Gson();
                                VideoListInfo videoListInfo = gson.fromJson(photoStr, VideoListInfo.class);
                                List<VideoListInfo.LISTBean.ALLFileBean> allFile = videoListInfo.getLIST().getALLFile();
                                for (int i = 0; i < allFile.size(); i++) {
                                    VideoListInfo.LISTBean.ALLFileBean.FileBean file = allFile.get(i).getFile();
                                    String name = file.getNAME();
                                    boolean isPhotoFile = false;
                                    // Only names containing "JPG" or "jpg" are kept. For example,
                                    // A.JPG, B.MOV and C.JPG give [A, C], and the reverse below
                                    // makes it [C, A].
                                    if (name.contains("JPG") || name.contains("jpg")) {
                                        isPhotoFile = true;
                                    }
                                    if (isPhotoFile) {
                                        VLCApplication.dvrPhotoList.add(file);
                                    }

                                }
                                Collections.reverse(VLCApplication.dvrPhotoList);
                                for (int i = 0; i < VLCApplication.dvrPhotoList.size(); i++) {
                                    VideoListInfo.LISTBean.ALLFileBean.FileBean fileBeanItem = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(i);
                                    String fileBeanItemNAME = fileBeanItem.getNAME();
                                    // photoList is filled after the reverse, so its order matches
                                    // dvrPhotoList index for index.
                                    photoList.add(fileBeanItemNAME);
                                }
                            } else {
                                // A single listed file goes through OneVideoListInfo. Since the
                                // list was cleared first, the loop below adds at most one name.
                                VLCApplication.noOneFile = false;
                                Gson gs = new Gson();
                                OneVideoListInfo oneVideoListInfo = gs.fromJson(photoStr, OneVideoListInfo.class);
                                OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFile = oneVideoListInfo.getLIST().getALLFile().getFile();
                                String oneName = oneFile.getNAME();
                                boolean isPhotoFile = false;
                                if (oneName.contains("JPG") || oneName.contains("jpg")) {
                                    isPhotoFile = true;
                                }
                                if (isPhotoFile) {
                                    VLCApplication.dvrPhotoList.add(oneFile);
                                }
                                for (int i = 0; i < VLCApplication.dvrPhotoList.size(); i++) {
                                    OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBeanItem = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(i);
                                    String oneFileBeanItemNAME = oneFileBeanItem.getNAME();
                                    photoList.add(oneFileBeanItemNAME);
                                }
                            }
                        }
                        // The HUD is dismissed whether or not any photo was found.
                        kProgressHUD.dismiss();
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a failed fetch the emptied list is redrawn. The error message appears only
                // while the fragment is still attached to an activity.
                kProgressHUD.dismiss();
                adapter.notifyDataSetChanged();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.getDataFail, Toast.LENGTH_SHORT).show();
                }

            }
        });
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringrequest);
    }

    @Override
    protected void loadData() {
        if(VLCApplication.noOneFile){
            for (int i = 0; i < VLCApplication.dvrPhotoList.size(); i++) {
                VideoListInfo.LISTBean.ALLFileBean.FileBean fileBeanItem = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(i);
                String fileBeanItemNAME = fileBeanItem.getNAME();
                photoList.add(fileBeanItemNAME);
            }
        }else{
            for (int i = 0; i < VLCApplication.dvrPhotoList.size(); i++) {
                OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBeanItem = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(i);
                String oneFileBeanItemNAME = oneFileBeanItem.getNAME();
                photoList.add(oneFileBeanItemNAME);
            }
        }
    }
}

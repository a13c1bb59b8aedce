/*
 * Shows the videos held in VLCApplication.lockVideoList with a thumbnail, name and size, lets the
 * user pick rows, and downloads the picked files from VLCApplication.DVR_IP into a DVRvideo folder
 * under BitmapUtils.getSDPath(). The selection lives in stateMap and selectMap, keyed by list
 * position. The adapter's convert reads those maps to draw each row and, while isDownload is set,
 * starts that row's download once, keeping its HttpHandler in isInDownloadList. The download
 * button counts the selection into surplusCount and binds every selected row; each skip, success,
 * failure or single cancel decrements the count, and reaching zero swaps the toolbar back and
 * clears isDownload. Cancel-all and onDestroy instead cancel every stored handler at once.
 */
package com.alririx.saic.module.dvr_files.ui;

import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.saic.R;
import com.alririx.saic.base.BaseActivity;
import com.alririx.saic.common.adapter.CommonAdapter;
import com.alririx.saic.common.adapter.ViewHolder;
import com.alririx.saic.common.utils.BitmapUtils;
import com.alririx.saic.module.dvr_files.bean.OneVideoListInfo;
import com.alririx.saic.module.dvr_files.bean.VideoListInfo;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.videolan.libvlc.VLCApplication;

public class LockVideoEdit extends BaseActivity {
    /**
     * Four toolbar buttons, each shown or hidden together with its tip TextView below; the code
     * switches them only by visibility, never by checked state, so which pair is visible is the
     * toolbar state.
     */
    private RadioButton lock_video_selectnone,lock_video_selectall,lock_video_download,lock_video_canceldowload;
    private ListView videoListView;
    /**
     * Bound to VLCApplication.lockVideoList itself, so every position used as a map key in this
     * class is an index into that shared list.
     */
    private CommonAdapter adapter;
    private TextView lock_video_selectnone_tip,lock_video_selectall_tip,lock_edit_video_download_tip,lock_edit_video_canceldowload_tip;
    private NormalDialog dialog;
    /**
     * Overwritten by convert at every bind and read later in that same call; between binds they
     * hold whichever row was bound last, which is why the callbacks created in a bind work from
     * the captured position instead.
     */
    private String videoName;
    private int size;
    private String thumbnail_url;
    /**
     * True from a download click until surplusCount reaches 0, cancel-all or onDestroy. While
     * true, convert starts downloads for selected rows and the three selection controls only show
     * a toast.
     */
    boolean isDownload = false;
    private String[] mStringBts;
    /**
     * Last bound item, cast to whichever of the two bean types VLCApplication.noOneFile selects.
     */
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean_List;
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean_List;
    private HttpUtils downloadManager;
    /**
     * Maps a position to the handler of its download in the current batch; entries stay after
     * success, failure or a single cancel, and the map is cleared only when the next batch starts.
     */
    private HashMap<Integer,HttpHandler> isInDownloadList;
    /**
     * Remote URL of the file whose download the current bind starts.
     */
    private String filePath;
    /**
     * Per-position tick state: true selected, false unselected by a row click, absent never
     * selected or finished in a batch. convert decides each row's tick from this map.
     */
    private HashMap<Integer,Boolean> stateMap;
    /**
     * The key set is the selection; each value repeats its key. Its size seeds surplusCount, and
     * its emptiness blocks the download button and reverts the toolbar after a row click.
     */
    private HashMap<Integer,Integer> selectMap;

    /**
     * Rows of the running batch whose outcome is still pending; set from selectMap.size() when a
     * batch starts and decremented once per row outcome. Cancel-all does not reset it.
     */
    int surplusCount = 0;

    @Override
    protected int setViewId() {
        return R.layout.lock_video_edit;
    }

    @Override
    protected void findView() {
        lock_video_selectnone = (RadioButton)findViewById(R.id.lock_video_selectnone);
        lock_video_selectall = (RadioButton)findViewById(R.id.lock_video_selectall);
        videoListView = (ListView)findViewById(R.id.lock_video_edit);
        lock_video_download = (RadioButton)findViewById(R.id.lock_edit_video_download);
        lock_video_canceldowload = (RadioButton)findViewById(R.id.lock_edit_video_canceldowload);
        lock_video_selectnone_tip = (TextView)findViewById(R.id.lock_video_selectnone_tip);
        lock_video_selectall_tip = (TextView)findViewById(R.id.lock_video_selectall_tip);
        lock_edit_video_download_tip = (TextView)findViewById(R.id.lock_edit_video_download_tip);
        lock_edit_video_canceldowload_tip = (TextView)findViewById(R.id.lock_edit_video_canceldowload_tip);
    }

    @Override
    protected void init() {
        downloadManager = new HttpUtils();
        isInDownloadList = new HashMap<Integer, HttpHandler>();
        stateMap = new HashMap<Integer, Boolean>();
        selectMap = new HashMap<Integer, Integer>();
        // Labels of the two dialog buttons, in the order showTipDialog passes them and cancel-all
        // attaches its listeners.
        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] =  getString(R.string.quxiao);
        // convert runs for each row the list binds and for each explicit getView call from the
        // download button. It rebuilds the row from stateMap, isDownload and isInDownloadList, so
        // the handlers change those first and then rebind to make the change visible.
        adapter = new CommonAdapter(LockVideoEdit.this, VLCApplication.lockVideoList, R.layout.lock_video_edit_item) {

            @Override
            public void convert(final ViewHolder helper, final int position, Object item) {
            	// The element type depends on VLCApplication.noOneFile; the cast must match what
            	// the shared list actually holds, or it throws ClassCastException.
            	if(VLCApplication.noOneFile){
            		fileBean_List = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(position);
            		videoName = fileBean_List.getNAME();
            		size = fileBean_List.getSIZE();
            	}else{
            		oneFileBean_List = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(position);
            		videoName = oneFileBean_List.getNAME();
            		size = oneFileBean_List.getSIZE();
            	}
            	
                //生成缩略图url
                thumbnail_url = "http://" + VLCApplication.DVR_IP + "/CARDV/MOVIE/RO/" + videoName + "?custom=1&cmd=4001";
                helper.setImageByUrl(R.id.lock_edit_video_img,thumbnail_url,LockVideoEdit.this);

                //文件名
                helper.setText(R.id.lock_edit_video_name,videoName);
                //文件大小
                double videoSize = size / 1024 / 1024.0;
                // videoSize above divides by 1024 as integers first, dropping the byte remainder,
                // then by 1024.0. For size 5000000 that gives 4882, then 4.7675..., rounded half
                // up to two places here as 4.77, shown as 4.77MB.
                BigDecimal b1 = new BigDecimal(videoSize);
                double value = b1.setScale (2, BigDecimal.ROUND_HALF_UP).doubleValue();
                helper.setText(R.id.lock_edit_video_size,String .valueOf(value) + "MB");

                // The listeners below capture these views and this position, so they act on the
                // row exactly as it was bound here.
                final Button cancel_download = (Button)helper.getView(R.id.lock_edit_video_cancel_download);
                final TextView videoProgress = (TextView)helper.getView(R.id.lock_edit_video_progress);
                final ImageView lock_video_select = (ImageView)helper.getView(R.id.lock_video_select);
                final ImageView lock_video_unselect = (ImageView)helper.getView(R.id.lock_video_unselect);
                final RelativeLayout lock_video_select_layout = (RelativeLayout)helper.getView(R.id.lock_video_select_layout);

                // Unchecking the last row reverts the toolbar. Checking a row leaves the toolbar
                // unchanged. Refused while a batch runs, as the selection buttons are.
                lock_video_select_layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(isDownload){
                            Toast.makeText(LockVideoEdit.this,R.string.pleaseCancelDownload,Toast.LENGTH_SHORT).show();
                        }else if(lock_video_select.getVisibility() == View.GONE){
                            lock_video_select.setVisibility(View.VISIBLE);
                            lock_video_unselect.setVisibility(View.GONE);
                            selectMap.put(position,position);
                            stateMap.put(position,true);
                        }else{
                            lock_video_select.setVisibility(View.GONE);
                            lock_video_unselect.setVisibility(View.VISIBLE);
                            selectMap.remove(position);
                            // Stored as false rather than removed; convert draws false and absent
                            // alike as unselected.
                            stateMap.put(position,false);
                            // Only an empty selection reverts the toolbar. After the bulk select
                            // button fills selectMap, unchecking a single row leaves the toolbar
                            // as it is.
                            if(selectMap.size() == 0){
                                lock_video_selectall.setVisibility(View.GONE);
                                lock_video_selectall_tip.setVisibility(View.GONE);
                                lock_video_selectnone.setVisibility(View.VISIBLE);
                                lock_video_selectnone_tip.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                // Absent means never selected, or removed once its download ended; such rows are
                // reset to unselected in the last branch.
                if( stateMap.get(position) != null){
                    if(stateMap.get(position)){
                        lock_video_select.setVisibility(View.VISIBLE);
                        lock_video_unselect.setVisibility(View.GONE);
                        // Downloads start here during a bind, not in the download button
                        // handler. That handler binds every selected row, on screen or not.
                        if(isDownload) {
                            cancel_download.setVisibility(View.VISIBLE);
                            videoProgress.setVisibility(View.VISIBLE);
                            // A stored handler means this row already started in this batch;
                            // rebinds from notifyDataSetChanged or scrolling reach here again and
                            // must not start a second download.
                            if (isInDownloadList.get(position) == null) {
                                // The remote folder depends on what VLCApplication.getWifiSsid()
                                // returns: 1 picks /CARDV/RO/, any other value /CARDV/MOVIE/RO/.
                                // The thumbnail URL above always uses the latter.
                                if(VLCApplication.getWifiSsid() == 1){
                                    filePath = "http://" + VLCApplication.DVR_IP + "/CARDV/RO/" + videoName;
                                }else{
                                    filePath = "http://" + VLCApplication.DVR_IP + "/CARDV/MOVIE/RO/" + videoName;
                                }

                                // Start unequal so a missing local file never counts as already
                                // downloaded: 0 against 1 sends the row to the download branch.
                                double loadValue = 0;
                                double dvrValue = 1;

                                File dvrDir = new File(BitmapUtils.getSDPath() + "/DVRvideo/");
                                File dvrFile = new File(BitmapUtils.getSDPath() + "/DVRvideo/"+videoName);
                                // Rejects a file name that resolves outside the DVRvideo folder,
                                // for example one containing ../, before anything is read or
                                // written there.
                                boolean inDvrDir = isInsideDir(dvrDir, dvrFile);
                                if(inDvrDir && dvrFile.exists() && dvrFile.isFile())
                                {
                                    // Both sizes are compared in bytes, so a copy left short by
                                    // an interrupted download is fetched again.
                                    loadValue = dvrFile.length();
                                    dvrValue = size;
                                }

                                // Such a row leaves the batch without a toast or download, but is
                                // still counted as ended like the other outcomes.
                                if (!inDvrDir) {
                                    videoProgress.setVisibility(View.GONE);
                                    cancel_download.setVisibility(View.GONE);
                                    lock_video_select.setVisibility(View.GONE);
                                    lock_video_unselect.setVisibility(View.VISIBLE);
                                    stateMap.remove(position);
                                    selectMap.remove(position);
                                    surplusCount--;
                                    // Whichever outcome brings surplusCount to 0 ends the batch:
                                    // both toolbar pairs revert and isDownload clears. The same
                                    // block follows each of the other outcomes below.
                                    if (surplusCount == 0) {
                                        lock_video_selectall.setVisibility(View.GONE);
                                        lock_video_selectall_tip.setVisibility(View.GONE);
                                        lock_video_selectnone.setVisibility(View.VISIBLE);
                                        lock_video_selectnone_tip.setVisibility(View.VISIBLE);
                                        lock_video_canceldowload.setVisibility(View.GONE);
                                        lock_edit_video_canceldowload_tip.setVisibility(View.GONE);
                                        lock_video_download.setVisibility(View.VISIBLE);
                                        lock_edit_video_download_tip.setVisibility(View.VISIBLE);
                                        isDownload = false;
                                    }
                                } else if (loadValue == dvrValue) {
                                    Toast.makeText(LockVideoEdit.this,R.string.fileExists,Toast.LENGTH_SHORT).show();
                                    videoProgress.setVisibility(View.GONE);
                                    cancel_download.setVisibility(View.GONE);
                                    lock_video_select.setVisibility(View.GONE);
                                    lock_video_unselect.setVisibility(View.VISIBLE);
                                    stateMap.remove(position);
                                    selectMap.remove(position);
                                    surplusCount--;
                                    if (surplusCount == 0) {
                                        lock_video_selectall.setVisibility(View.GONE);
                                        lock_video_selectall_tip.setVisibility(View.GONE);
                                        lock_video_selectnone.setVisibility(View.VISIBLE);
                                        lock_video_selectnone_tip.setVisibility(View.VISIBLE);
                                        lock_video_canceldowload.setVisibility(View.GONE);
                                        lock_edit_video_canceldowload_tip.setVisibility(View.GONE);
                                        lock_video_download.setVisibility(View.VISIBLE);
                                        lock_edit_video_download_tip.setVisibility(View.VISIBLE);
                                        isDownload = false;
                                    }
                                } else {
                                    // The xUtils HttpUtils writes the file to the local path and
                                    // reports through the callbacks below, each acting on the
                                    // position captured from this bind.
                                    HttpHandler<File> downloadHandler = downloadManager.download(filePath,BitmapUtils.getSDPath() + "/DVRvideo/"+videoName, new RequestCallBack<File>() {

                                        @Override
                                        public void onSuccess(ResponseInfo<File> responseInfo) {
                                            isInDownloadList.get(position).cancel();
                                            // Row views are recycled: the row that shows this position
                                            // now is changed, none while it is off screen.
                                            View row = videoListView.getChildAt(position - videoListView.getFirstVisiblePosition());
                                            // getChildAt returns null for an index outside the
                                            // visible children, which is how an off-screen
                                            // position is detected here.
                                            if (row != null) {
                                                row.findViewById(R.id.lock_edit_video_progress).setVisibility(View.GONE);
                                                row.findViewById(R.id.lock_edit_video_cancel_download).setVisibility(View.GONE);
                                                row.findViewById(R.id.lock_video_select).setVisibility(View.GONE);
                                                row.findViewById(R.id.lock_video_unselect).setVisibility(View.VISIBLE);
                                            }

                                            Toast.makeText(LockVideoEdit.this,R.string.downloadSuccessfully,Toast.LENGTH_SHORT).show();
                                            // Removing the position keeps later rebinds from
                                            // drawing it ticked or trying to start it again.
                                            stateMap.remove(position);
                                            selectMap.remove(position);
                                            surplusCount--;
                                            if(surplusCount == 0){
                                                lock_video_selectall.setVisibility(View.GONE);
                                                lock_video_selectall_tip.setVisibility(View.GONE);
                                                lock_video_selectnone.setVisibility(View.VISIBLE);
                                                lock_video_selectnone_tip.setVisibility(View.VISIBLE);
                                                lock_video_canceldowload.setVisibility(View.GONE);
                                                lock_edit_video_canceldowload_tip.setVisibility(View.GONE);
                                                lock_video_download.setVisibility(View.VISIBLE);
                                                lock_edit_video_download_tip.setVisibility(View.VISIBLE);
                                                isDownload = false;
                                            }
                                        }

                                        @Override
                                        public void onFailure(HttpException error, String msg) {
                                            // Same bookkeeping as onSuccess, but without a toast.
                                            isInDownloadList.get(position).cancel();
                                            View row = videoListView.getChildAt(position - videoListView.getFirstVisiblePosition());
                                            if (row != null) {
                                                row.findViewById(R.id.lock_edit_video_progress).setVisibility(View.GONE);
                                                row.findViewById(R.id.lock_edit_video_cancel_download).setVisibility(View.GONE);
                                                row.findViewById(R.id.lock_video_select).setVisibility(View.GONE);
                                                row.findViewById(R.id.lock_video_unselect).setVisibility(View.VISIBLE);
                                            }

                                            stateMap.remove(position);
                                            selectMap.remove(position);
                                            surplusCount--;
                                            if(surplusCount == 0){
                                                lock_video_selectall.setVisibility(View.GONE);
                                                lock_video_selectall_tip.setVisibility(View.GONE);
                                                lock_video_selectnone.setVisibility(View.VISIBLE);
                                                lock_video_selectnone_tip.setVisibility(View.VISIBLE);
                                                lock_video_canceldowload.setVisibility(View.GONE);
                                                lock_edit_video_canceldowload_tip.setVisibility(View.GONE);
                                                lock_video_download.setVisibility(View.VISIBLE);
                                                lock_edit_video_download_tip.setVisibility(View.VISIBLE);
                                                isDownload = false;
                                            }
                                        }

                                        @Override
                                        public void onLoading(long total, long current, boolean isUploading) {
                                            // Text goes only to the row that shows this position
                                            // now, none while it is off screen. For example,
                                            // current 512 of total 2048 shows 25%.
                                            int p = videoListView.getFirstVisiblePosition();
                                            View row = videoListView.getChildAt(position - p);
                                            if(row != null){
                                                ((TextView) row.findViewById(R.id.lock_edit_video_progress)).setText((int)(((double)current / (double)total) * 100) + "%");
                                            }
                                            super.onLoading(total, current, isUploading);
                                        }
                                    });

                                    // Stored by position so onSuccess, onFailure and the row's
                                    // cancel button can find it, and so rebinds skip restarting
                                    // it.
                                    isInDownloadList.put(position,downloadHandler);
                                }
                            }
                            // Cancelling one row counts it finished, like success or failure. Set at
                            // every bind, not only where the download starts, so the button of a
                            // recycled row cancels the position it shows now.
                            cancel_download.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Looks up the handler stored for this position; the button is
                                    // shown only on rows drawn while a batch runs.
                                    isInDownloadList.get(position).cancel();
                                    videoProgress.setVisibility(View.GONE);
                                    cancel_download.setVisibility(View.GONE);

                                    lock_video_select.setVisibility(View.GONE);
                                    lock_video_unselect.setVisibility(View.VISIBLE);

                                    stateMap.remove(position);
                                    selectMap.remove(position);
                                    surplusCount--;
                                    if(surplusCount == 0){
                                        lock_video_selectall.setVisibility(View.GONE);
                                        lock_video_selectall_tip.setVisibility(View.GONE);
                                        lock_video_selectnone.setVisibility(View.VISIBLE);
                                        lock_video_selectnone_tip.setVisibility(View.VISIBLE);
                                        lock_video_canceldowload.setVisibility(View.GONE);
                                        lock_edit_video_canceldowload_tip.setVisibility(View.GONE);
                                        lock_video_download.setVisibility(View.VISIBLE);
                                        lock_edit_video_download_tip.setVisibility(View.VISIBLE);
                                        isDownload = false;
                                    }
                                }
                            });

                        }
                    }else{
                        // A row unselected by a click: the progress text goes back to 0% so a
                        // recycled view does not keep another position's percentage.
                        cancel_download.setVisibility(View.GONE);
                        videoProgress.setText("0%");
                        videoProgress.setVisibility(View.GONE);
                        lock_video_select.setVisibility(View.GONE);
                        lock_video_unselect.setVisibility(View.VISIBLE);
                    }
                }else{
                    cancel_download.setVisibility(View.GONE);
                    videoProgress.setText("0%");
                    videoProgress.setVisibility(View.GONE);
                    lock_video_select.setVisibility(View.GONE);
                    lock_video_unselect.setVisibility(View.VISIBLE);
                }
            }

        };

        videoListView.setAdapter(adapter);

    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isDownload) {
            Iterator iter = isInDownloadList.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                HttpHandler entryValue = (HttpHandler)entry.getValue();
                entryValue.cancel();
            }
            stateMap.clear();
            selectMap.clear();
            isDownload = false;
        }
    }

    /**
     * Shows a confirmation dialog with the two mStringBts labels. The dialog is kept in the field
     * so the caller can attach button listeners after this returns, as cancel-all does.
     */
    private void showTipDialog(String lable) {
        dialog = new NormalDialog(this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(lable)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
                .show();
        // A tap beside the dialog leaves it open, so the user has to answer with one of its
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void initEvents() {
        // Selects every index of lockVideoList, rebinds the rows and swaps the toolbar pair;
        // during a batch it only shows a toast.
        lock_video_selectnone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isDownload){
                    Toast.makeText(LockVideoEdit.this,R.string.pleaseCancelDownload,Toast.LENGTH_SHORT).show();
                }else{
                    for(int i = 0;i < VLCApplication.lockVideoList.size();i++){
                        selectMap.put(i,i);
                        stateMap.put(i,true);
                    }
                    adapter.notifyDataSetChanged();
                    lock_video_selectall.setVisibility(View.VISIBLE);
                    lock_video_selectall_tip.setVisibility(View.VISIBLE);
                    lock_video_selectnone.setVisibility(View.GONE);
                    lock_video_selectnone_tip.setVisibility(View.GONE);
                }
            }
        });

        // Clears the whole selection and rebinds, so every row is drawn unselected; during a batch
        // it only shows a toast.
        lock_video_selectall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isDownload){
                    Toast.makeText(LockVideoEdit.this,R.string.pleaseCancelDownload,Toast.LENGTH_SHORT).show();
                }else{
                    selectMap.clear();
                    stateMap.clear();
                    adapter.notifyDataSetChanged();
                    lock_video_selectall.setVisibility(View.GONE);
                    lock_video_selectall_tip.setVisibility(View.GONE);
                    lock_video_selectnone.setVisibility(View.VISIBLE);
                    lock_video_selectnone_tip.setVisibility(View.VISIBLE);
                }
            }
        });

        // Starts a batch over the current selection; with nothing selected it only shows a toast.
        lock_video_download.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!selectMap.isEmpty()){
                    // Dropping the previous batch's handlers lets convert start rows again that
                    // were already fetched in an earlier batch.
                    isInDownloadList.clear();
                    lock_video_canceldowload.setVisibility(View.VISIBLE);
                    lock_edit_video_canceldowload_tip.setVisibility(View.VISIBLE);
                    lock_video_download.setVisibility(View.GONE);
                    lock_edit_video_download_tip.setVisibility(View.GONE);
                    // Taken before the binds, which may decrement it for skipped rows. Every
                    // selected row is bound, on screen or not, so each starts; the rebind then
                    // shows those on screen.
                    surplusCount = selectMap.size();
                    isDownload = true;
                    // Iterates a copy because binding a skipped row removes it from selectMap, and
                    // changing a HashMap during iteration over its live key set throws
                    // ConcurrentModificationException.
                    for (Integer position : new ArrayList<Integer>(selectMap.keySet())) {
                        adapter.getView(position, null, videoListView);
                    }
                    // Redraws the visible rows; their handlers already exist, so no download
                    // starts twice.
                    adapter.notifyDataSetChanged();
                }else{
                    Toast.makeText(LockVideoEdit.this,R.string.pleaseSelectedFiles,Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Asks for confirmation, then stops the whole batch.
        lock_video_canceldowload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showTipDialog(getString(R.string.cancelAllButton));
                // The first listener answers the first label of mStringBts and the second listener
                // the other one.
                dialog.setOnBtnClickL(new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        // Cancels every handler of the batch, including those already finished.
                        Iterator iter = isInDownloadList.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            HttpHandler entryValue = (HttpHandler)entry.getValue();
                            entryValue.cancel();
                        }
                        stateMap.clear();
                        selectMap.clear();
                        lock_video_canceldowload.setVisibility(View.GONE);
                        lock_edit_video_canceldowload_tip.setVisibility(View.GONE);
                        lock_video_download.setVisibility(View.VISIBLE);
                        lock_edit_video_download_tip.setVisibility(View.VISIBLE);
                        lock_video_selectall.setVisibility(View.GONE);
                        lock_video_selectall_tip.setVisibility(View.GONE);
                        lock_video_selectnone.setVisibility(View.VISIBLE);
                        lock_video_selectnone_tip.setVisibility(View.VISIBLE);
                        isDownload = false;
                        // surplusCount keeps its value here; the next download click sets it
                        // again. The rebind draws every row unselected, with no progress or cancel
                        // button.
                        adapter.notifyDataSetChanged();
                    }
                }, new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Ends the activity without cancelling downloads itself; onDestroy does that while a batch is
     * running.
     */
    public void closeLockVideoEdit(View view) {
        finish();
    }

    /**
     * Compares canonical paths, which resolve . and .. segments and symbolic links. The trailing
     * separator stops a sibling such as /sd/DVRvideoX/a from passing as inside /sd/DVRvideo. A
     * name such as ../x.mp4 resolves to /sd/x.mp4 and gives false. An IOException while resolving
     * also counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }
}

/*
 * Shows the video files listed in VLCApplication.dvrVideoList and lets the user select rows, then
 * download the selected files over HTTP into DVRvideo under the SD path, or delete them on the
 * device at VLCApplication.DVR_IP. Selection is kept in stateMap and selectMap, keyed by list
 * position. videoList holds the file names in the same order, and deletion reads names from it by
 * position. surplusCount counts the files still pending in the current batch, and at zero the
 * bottom buttons revert. Downloads start from row binding while isDownload is true. Deletes run as
 * a chain of Volley requests that ends by reloading the list.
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
 * 可编辑视频列表--Fragment
 */
public class DvrEditVideoList extends BaseFragment {
    /**
     * Clicking selectnone selects every row and clicking selectall clears the selection, and only
     * one of the pair is visible at a time; download and canceldowload swap visibility the same
     * way.
     */
    private RadioButton dvr_edit_video_selectnone, dvr_edit_video_selectall, dvr_edit_video_delete, dvr_edit_video_download, dvr_edit_video_canceldowload;//底部按钮
    /**
     * Each tip is shown and hidden together with the button of the same name; the delete button
     * has no tip.
     */
    private TextView dvr_edit_video_selectnone_tip, dvr_edit_video_selectall_tip, dvr_edit_video_canceldowload_tip, dvr_edit_video_download_tip;//底部按钮所对应的文本说明
    private ListView videoListView;//展示视频列表区域
    private CommonAdapter adapter;//适配器
    /**
     * An entry here marks a position as already started in the current batch, so rebinding that
     * row does not start a second download. Entries are not removed when a download ends; the
     * download button clears the whole map at the start of the next batch.
     */
    private HashMap<Integer, HttpHandler> isInDownloadList;//条目位置与对应的下载任务
    private HttpUtils downloadManager;//Xutils对象
    private NormalDialog dialog;//提示弹框
    private String[] mStringBts;//弹框显示按钮文本
    /**
     * Has three states per position. Absent means never selected or reset, true means selected,
     * and false means deselected by a tap. Binding treats absent and false the same way.
     */
    private HashMap<Integer, Boolean> stateMap;//记录条目选中还是没有选中的集合
    /**
     * Key and value are both the position. Its size sets surplusCount for a batch, and its values
     * index videoList when names are collected for deletion.
     */
    private HashMap<Integer, Integer> selectMap;//记录被选中的条目和所在位置
    /**
     * Rewritten on every bind or every delete request. filePath is read by the download call made
     * later in the same bind, so it holds the current row's URL at that point.
     */
    private String filePath, thumbnail_url, delete_url;//filePath:下载链接   thumbnail_url:缩略图路径   delete_url:删除链接
    /**
     * These entry fields, videoName and size are scratch values overwritten by every convert call
     * and read only within that call. Which of the two entry fields is set depends on
     * VLCApplication.noOneFile.
     */
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean_List;//视频的实体类
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean_List;//只有一个视频的实体类
    private String videoName;//每个条目对应的视频名称
    private int size;//每个视频的大小
    private KProgressHUD kProgressHUD;//进度指示器
    private ArrayList<String> videoList;//视频列表的名称集合
    private ArrayList<String> deleteNameList;//删除list
    /**
     * Set to selectMap.size() when a download or delete batch starts, and lowered by one for each
     * file that ends in any way. For example, with 3 selected files where one already exists
     * locally, the count drops to 2 when that row binds and reaches 0 after the other two finish.
     */
    int surplusCount = 0; //待处理(下载或删除)的剩余文件数
    /**
     * Cleared when a delete batch starts, and set by a request error or a response whose Status is
     * not 0; it is read only once the last request has returned.
     */
    private boolean deleteFail;//本次删除中是否有文件删除失败
    /**
     * True from the download click until surplusCount reaches zero, all downloads are cancelled,
     * or the fragment is destroyed. While it is true, select, deselect, select all, clear and
     * delete are refused, and binding a selected row starts its download. Each change is mirrored
     * to preferences under the key isDownload.
     */
    boolean isDownload = false;//判断是否开始了下载

    @Override
    protected int setViewId() {
        return R.layout.dvr_edit_video_list;
    }

    @Override
    protected void findView(View view) {
        dvr_edit_video_selectnone = (RadioButton) view.findViewById(R.id.dvr_edit_video_selectnone);
        dvr_edit_video_selectall = (RadioButton) view.findViewById(R.id.dvr_edit_video_selectall);
        dvr_edit_video_delete = (RadioButton) view.findViewById(R.id.dvr_edit_video_delete);
        dvr_edit_video_download = (RadioButton) view.findViewById(R.id.dvr_edit_video_download);
        dvr_edit_video_canceldowload = (RadioButton) view.findViewById(R.id.dvr_edit_video_canceldowload);
        videoListView = (ListView) view.findViewById(R.id.dvr_edit_video_list);

        dvr_edit_video_selectnone_tip = (TextView) view.findViewById(R.id.dvr_edit_video_selectnone_tip);
        dvr_edit_video_selectall_tip = (TextView) view.findViewById(R.id.dvr_edit_video_selectall_tip);
        dvr_edit_video_canceldowload_tip = (TextView) view.findViewById(R.id.dvr_edit_video_canceldowload_tip);
        dvr_edit_video_download_tip = (TextView) view.findViewById(R.id.dvr_edit_video_download_tip);
    }

    @Override
    protected void init() {
        // A single HttpUtils instance starts every download, and its handlers are stored in
        // isInDownloadList.
        downloadManager = new HttpUtils();
        isInDownloadList = new HashMap<>();
        stateMap = new HashMap<>();
        selectMap = new HashMap<>();

        // The confirm label comes first and the cancel label second. showTipDialog uses them as
        // the two button texts, and every caller passes its confirm listener first to match.
        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);
        //存放视频的名称
        videoList = new ArrayList<>();
        //删除文件的时候用此集合接收要被删除的视频名称
        deleteNameList = new ArrayList<>();
        // Downloads are started from row binding rather than from the download button. When
        // isDownload is true, every selected row that gets bound and has no entry in
        // isInDownloadList starts its own download. The download button binds every selected row
        // for this, whether the ListView shows it or not.
        adapter = new CommonAdapter(getActivity(), VLCApplication.dvrVideoList, R.layout.dvr_edit_video_item) {

            @Override
            public void convert(final ViewHolder helper, final int position, Object item) {
                // noOneFile decides which bean type the list holds, so the cast matches what
                // getVideoData or the earlier loader stored. Both types supply NAME and SIZE.
                if (VLCApplication.noOneFile) {
                    fileBean_List = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(position);
                    videoName = fileBean_List.getNAME();
                    size = fileBean_List.getSIZE();
                } else {
                    oneFileBean_List = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(position);
                    videoName = oneFileBean_List.getNAME();
                    size = oneFileBean_List.getSIZE();
                }
                //缩略图路径
                thumbnail_url = "http://" + VLCApplication.DVR_IP + "/CARDV/MOVIE/" + videoName + "?custom=1&cmd=4001";
                //填充缩略图
                helper.setImageByUrl(R.id.dvr_edit_video_img, thumbnail_url, getActivity());
                //填充名称
                helper.setText(R.id.dvr_edit_video_name, videoName);
                //填充大小，经过数字运算得出长度
                double videoSize = size / 1024 / 1024.0;
                BigDecimal bigDecimal = new BigDecimal(videoSize);
                // HALF_UP to two places turns 4.767578125 into 4.77, shown as "4.77MB". A value
                // such as 4.70 prints as "4.7MB", because the result is a double.
                double value = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                helper.setText(R.id.dvr_edit_video_size, value + "MB");
                //获取取消下载控件
                final Button cancel_download = (Button) helper.getView(R.id.dvr_edit_video_cancel_download);
                //获取显示下载进度的控件
                final TextView videoProgress = (TextView) helper.getView(R.id.dvr_edit_video_progress);
                //获取显示被选附件的按钮
                final ImageView dvr_edit_video_select = (ImageView) helper.getView(R.id.dvr_edit_video_select);
                //获取显示未选文件的按钮
                final ImageView dvr_edit_video_unselect = (ImageView) helper.getView(R.id.dvr_edit_video_unselect);
                //获取显示点击选择文件的外layout
                RelativeLayout dvr_edit_video_select_layout = (RelativeLayout) helper.getView(R.id.dvr_edit_video_select_layout);
                //点击选择文件所触发的事件
                dvr_edit_video_select_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Selection is toggled by the current icon visibility, and stateMap and
                        // selectMap are updated to match. While a download runs it is refused, as
                        // select all and none are: a row checked then would download uncounted.
                        if (isDownload) {
                            Toast.makeText(getActivity(), R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                        } else if (dvr_edit_video_select.getVisibility() == View.GONE) {
                            dvr_edit_video_select.setVisibility(View.VISIBLE);
                            dvr_edit_video_unselect.setVisibility(View.GONE);
                            selectMap.put(position, position);
                            stateMap.put(position, true);
                        } else {
                            dvr_edit_video_select.setVisibility(View.GONE);
                            dvr_edit_video_unselect.setVisibility(View.VISIBLE);
                            selectMap.remove(position);
                            stateMap.put(position, false);
                            // Only removing the last selection swaps the pair back to the
                            // select-all button. Selecting single rows leaves the buttons as they
                            // are, even when every row ends up selected.
                            if (selectMap.size() == 0) {
                                dvr_edit_video_selectall.setVisibility(View.GONE);
                                dvr_edit_video_selectall_tip.setVisibility(View.GONE);
                                dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                                dvr_edit_video_selectnone_tip.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                //根据被选集合的条目标识对应的项进行显示和隐藏处理
                if (stateMap.get(position) != null) {
                    //选中和下载中
                    if (stateMap.get(position)) {
                        dvr_edit_video_select.setVisibility(View.VISIBLE);
                        dvr_edit_video_unselect.setVisibility(View.GONE);
                        // During a batch, every selected row shows its progress text and cancel
                        // button, whether its download was started in this bind or earlier.
                        if (isDownload) {
                            cancel_download.setVisibility(View.VISIBLE);
                            videoProgress.setVisibility(View.VISIBLE);
                            //请求下载
                            if (isInDownloadList.get(position) == null) {
                                //下载地址
                                filePath = "http://" + VLCApplication.DVR_IP + "/CARDV/MOVIE/" + videoName;
                                // The defaults differ (0 vs 1) so that when no local file exists
                                // the equality test below fails and the download goes ahead. dvrValue
                                // is only overwritten when a local file is found.
                                double loadValue = 0.0;
                                double dvrValue = 1.0;
                                // The target path joins the SD path, /DVRvideo/ and the name the
                                // device reported. isInsideDir confirms that it resolves inside
                                // that folder before the file is read or written.
                                File dvrDir = new File(BitmapUtils.getSDPath() + "/DVRvideo/");
                                File dvrFile = new File(BitmapUtils.getSDPath() + "/DVRvideo/" + videoName);
                                boolean inDvrDir = isInsideDir(dvrDir, dvrFile);
                                //本地已有文件时比较本地与设备上的文件大小(字节)
                                if (inDvrDir && dvrFile.exists() && dvrFile.isFile()) {
                                    // Both sizes are compared in bytes, so a local copy left short
                                    // by an interrupted download is fetched again.
                                    loadValue = dvrFile.length();
                                    dvrValue = size;
                                }
                                // There are three outcomes. Matching sizes skip the file as
                                // already present, a target outside the folder skips it without a
                                // message, and anything else downloads it. For example, a device
                                // size of 10,485,760 and a local length of 10,485,760 are equal,
                                // so the file is skipped; a local length of 4,000,000 triggers a
                                // new download.
                                if (loadValue == dvrValue) {
                                    Toast.makeText(getContext(), R.string.fileExists, Toast.LENGTH_SHORT).show();
                                    videoProgress.setVisibility(View.GONE);
                                    cancel_download.setVisibility(View.GONE);
                                    dvr_edit_video_select.setVisibility(View.GONE);
                                    dvr_edit_video_unselect.setVisibility(View.VISIBLE);
                                    // Removing the entries makes the row bind as unselected from
                                    // now on. Since no handler is stored, a later rebind does not
                                    // reach this branch again because the row is no longer
                                    // selected.
                                    stateMap.remove(position);
                                    selectMap.remove(position);
                                    // A skipped file counts as finished right at bind time. If it
                                    // is the last one pending, the batch ends here and the buttons
                                    // revert without any network request.
                                    surplusCount--;
                                    if (surplusCount == 0) {
                                        dvr_edit_video_selectall.setVisibility(View.GONE);
                                        dvr_edit_video_selectall_tip.setVisibility(View.GONE);
                                        dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                                        dvr_edit_video_selectnone_tip.setVisibility(View.VISIBLE);

                                        dvr_edit_video_canceldowload.setVisibility(View.GONE);
                                        dvr_edit_video_canceldowload_tip.setVisibility(View.GONE);
                                        dvr_edit_video_download.setVisibility(View.VISIBLE);
                                        dvr_edit_video_download_tip.setVisibility(View.VISIBLE);
                                        isDownload = false;
                                        PreferenceUtil.commitBoolean("isDownload", false);
                                    }
                                } else if (!inDvrDir) {
                                    videoProgress.setVisibility(View.GONE);
                                    cancel_download.setVisibility(View.GONE);
                                    dvr_edit_video_select.setVisibility(View.GONE);
                                    dvr_edit_video_unselect.setVisibility(View.VISIBLE);
                                    stateMap.remove(position);
                                    selectMap.remove(position);
                                    surplusCount--;
                                    if (surplusCount == 0) {
                                        dvr_edit_video_selectall.setVisibility(View.GONE);
                                        dvr_edit_video_selectall_tip.setVisibility(View.GONE);
                                        dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                                        dvr_edit_video_selectnone_tip.setVisibility(View.VISIBLE);

                                        dvr_edit_video_canceldowload.setVisibility(View.GONE);
                                        dvr_edit_video_canceldowload_tip.setVisibility(View.GONE);
                                        dvr_edit_video_download.setVisibility(View.VISIBLE);
                                        dvr_edit_video_download_tip.setVisibility(View.VISIBLE);
                                        isDownload = false;
                                        PreferenceUtil.commitBoolean("isDownload", false);
                                    }
                                } else {
                                    // The download writes to the same path that was checked above.
                                    // Its handler is stored at the end of this branch, and the
                                    // callbacks look it up by position.
                                    HttpHandler<File> downloadHandler = downloadManager.download(filePath, BitmapUtils.getSDPath() + "/DVRvideo/" + videoName, new RequestCallBack<File>() {
                                        @Override
                                        public void onSuccess(ResponseInfo<File> responseInfo) {
                                            // The handler stays in isInDownloadList after this
                                            // call, so a rebind of this position later in the same
                                            // batch still sees it as started.
                                            isInDownloadList.get(position).cancel();//取消对应的下载进度
                                            // Row views are recycled: the row that shows this position
                                            // now is changed, none while it is off screen.
                                            View row = videoListView.getChildAt(position - videoListView.getFirstVisiblePosition());
                                            if (row != null) {
                                                row.findViewById(R.id.dvr_edit_video_progress).setVisibility(View.GONE);
                                                row.findViewById(R.id.dvr_edit_video_cancel_download).setVisibility(View.GONE);
                                                row.findViewById(R.id.dvr_edit_video_select).setVisibility(View.GONE);
                                                row.findViewById(R.id.dvr_edit_video_unselect).setVisibility(View.VISIBLE);
                                            }
                                            Toast.makeText(getContext(), R.string.downloadSuccessfully, Toast.LENGTH_SHORT).show();
                                            // The selection entries are removed even if the row is
                                            // off screen, so the row binds as unselected when it
                                            // scrolls back in.
                                            stateMap.remove(position);
                                            selectMap.remove(position);
                                            surplusCount--;
                                            if (surplusCount == 0) {
                                                dvr_edit_video_selectall.setVisibility(View.GONE);
                                                dvr_edit_video_selectall_tip.setVisibility(View.GONE);
                                                dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                                                dvr_edit_video_selectnone_tip.setVisibility(View.VISIBLE);

                                                dvr_edit_video_canceldowload.setVisibility(View.GONE);
                                                dvr_edit_video_canceldowload_tip.setVisibility(View.GONE);
                                                dvr_edit_video_download.setVisibility(View.VISIBLE);
                                                dvr_edit_video_download_tip.setVisibility(View.VISIBLE);
                                                isDownload = false;
                                                PreferenceUtil.commitBoolean("isDownload", false);
                                            }
                                        }

                                        @Override
                                        public void onFailure(HttpException error, String msg) {
                                            // A failure ends the file the same way as a success,
                                            // but shows no message, and the file still counts
                                            // toward surplusCount.
                                            isInDownloadList.get(position).cancel();//取消对应的下载进度
                                            View row = videoListView.getChildAt(position - videoListView.getFirstVisiblePosition());
                                            if (row != null) {
                                                row.findViewById(R.id.dvr_edit_video_progress).setVisibility(View.GONE);
                                                row.findViewById(R.id.dvr_edit_video_cancel_download).setVisibility(View.GONE);
                                                row.findViewById(R.id.dvr_edit_video_select).setVisibility(View.GONE);
                                                row.findViewById(R.id.dvr_edit_video_unselect).setVisibility(View.VISIBLE);
                                            }
                                            // Failed files leave the selection too, so they are
                                            // not retried unless the user selects them again.
                                            stateMap.remove(position);
                                            selectMap.remove(position);
                                            surplusCount--;
                                            if (surplusCount == 0) {
                                                dvr_edit_video_selectall.setVisibility(View.GONE);
                                                dvr_edit_video_selectall_tip.setVisibility(View.GONE);
                                                dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                                                dvr_edit_video_selectnone_tip.setVisibility(View.VISIBLE);

                                                dvr_edit_video_canceldowload.setVisibility(View.GONE);
                                                dvr_edit_video_canceldowload_tip.setVisibility(View.GONE);
                                                dvr_edit_video_download.setVisibility(View.VISIBLE);
                                                dvr_edit_video_download_tip.setVisibility(View.VISIBLE);
                                                isDownload = false;
                                                PreferenceUtil.commitBoolean("isDownload", false);
                                            }
                                        }

                                        //下载百分比
                                        @Override
                                        public void onLoading(long total, long current, boolean isUploading) {
                                            int first = videoListView.getFirstVisiblePosition();
                                            // Progress is written only to the row that shows this
                                            // position now, none while it is off screen.
                                            View row = videoListView.getChildAt(position - first);
                                            if (row != null) {
                                                // For example, current 2,621,440 of total 10,485,760
                                                // gives 0.25, then 25, shown as "25%". The cast
                                                // truncates, so the text reads 99% until the last
                                                // byte arrives.
                                                int pro = (int) ((current / (double) total) * 100);
                                                ((TextView) row.findViewById(R.id.dvr_edit_video_progress)).setText(pro + "%");
                                            }
                                            // The library's own onLoading still runs after the row
                                            // text is updated.
                                            super.onLoading(total, current, isUploading);
                                        }
                                    });
                                    // The handler is stored right after download() returns, and
                                    // the cancel buttons and the end callbacks read it back by
                                    // position.
                                    isInDownloadList.put(position, downloadHandler);
                                }
                            }
                            // Set at every bind, not only where the download starts, so the
                            // button of a recycled row cancels the position it shows now.
                            cancel_download.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Cancelling one row ends that file the same way a finished
                                    // download does. The other downloads keep running, and the
                                    // batch ends when the count reaches zero.
                                    isInDownloadList.get(position).cancel();//取消对应的下载进度
                                    videoProgress.setVisibility(View.GONE);
                                    cancel_download.setVisibility(View.GONE);
                                    dvr_edit_video_select.setVisibility(View.GONE);
                                    dvr_edit_video_unselect.setVisibility(View.VISIBLE);
                                    stateMap.remove(position);
                                    selectMap.remove(position);
                                    surplusCount--;//剩余数量减一
                                    if (surplusCount == 0) {
                                        dvr_edit_video_selectall.setVisibility(View.GONE);
                                        dvr_edit_video_selectall_tip.setVisibility(View.GONE);
                                        dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                                        dvr_edit_video_selectnone_tip.setVisibility(View.VISIBLE);

                                        dvr_edit_video_canceldowload.setVisibility(View.GONE);
                                        dvr_edit_video_canceldowload_tip.setVisibility(View.GONE);
                                        dvr_edit_video_download.setVisibility(View.VISIBLE);
                                        dvr_edit_video_download_tip.setVisibility(View.VISIBLE);
                                        isDownload = false;
                                        PreferenceUtil.commitBoolean("isDownload", false);
                                    }
                                }
                            });
                        }
                    } else {
                        // The progress text is reset to "0%" so a recycled row that showed a
                        // download earlier does not show a stale percentage when it is reused.
                        cancel_download.setVisibility(View.GONE);
                        videoProgress.setText("0%");
                        videoProgress.setVisibility(View.GONE);
                        dvr_edit_video_select.setVisibility(View.GONE);
                        dvr_edit_video_unselect.setVisibility(View.VISIBLE);
                    }
                } else {
                    cancel_download.setVisibility(View.GONE);
                    videoProgress.setText("0%");
                    videoProgress.setVisibility(View.GONE);
                    dvr_edit_video_select.setVisibility(View.GONE);
                    dvr_edit_video_unselect.setVisibility(View.VISIBLE);
                }
            }
        };
        //设置适配器
        videoListView.setAdapter(adapter);
    }

    /**
     * Canonical paths resolve ".", ".." and links before the prefix test. The trailing separator
     * stops a sibling folder such as DVRvideo2 from matching DVRvideo. For example,
     * "/sd/DVRvideo/a.MOV" starts with "/sd/DVRvideo/" and passes, while "/sd/DVRvideo/../x.MOV"
     * resolves to "/sd/x.MOV" and fails. An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    //在页面销毁的时候，取消所有正在下载的任务
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Handlers are cancelled only while a batch is running, and then every stored handler is
        // cancelled, including those of files already finished in this batch.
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
            // The preference is reset so the stored flag does not stay true after the fragment is
            // gone.
            PreferenceUtil.commitBoolean("isDownload", false);
        }
    }

    /**
     * 根据不同的情况 弹出不同的提示框
     */
    private void showTipDialog(String lable) {
        // A new dialog is built on each call and replaces the field. Callers attach their button
        // listeners to the field right after this returns.
        dialog = new NormalDialog(getContext());
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)//
                .cornerRadius(5)//
                .content(lable)//
                .contentGravity(Gravity.CENTER)//
                .btnTextSize(15.5f, 15.5f)//
                .widthScale((float) 0.85)//
                .btnText(mStringBts);
        dialog.show();
        // Touches outside the dialog do not dismiss it, so one of the two buttons must be used.
        dialog.setCanceledOnTouchOutside(false);
    }

    //显示请求刷新
    private void showProgress(String label) {
        // A new HUD is built on each call and replaces the field. getVideoData dismisses whichever
        // HUD the field holds, and because it is cancellable the user can also dismiss it with
        // back.
        kProgressHUD = KProgressHUD.create(getContext());
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(label);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    @Override
    protected void initEvents() {
        //全选文件
        dvr_edit_video_selectnone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selecting everything during a batch is refused, because rows added then would
                // not be counted in surplusCount.
                if (isDownload) {
                    Toast.makeText(getActivity(), R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                } else {
                    // Puts every index from 0 to size-1 into both maps; for example, 4 files give
                    // keys 0 to 3. notifyDataSetChanged then shows the checks on the visible rows.
                    for (int i = 0; i < VLCApplication.dvrVideoList.size(); i++) {
                        selectMap.put(i, i);
                        stateMap.put(i, true);
                    }
                    adapter.notifyDataSetChanged();
                    dvr_edit_video_selectall.setVisibility(View.VISIBLE);
                    dvr_edit_video_selectall_tip.setVisibility(View.VISIBLE);
                    dvr_edit_video_selectnone.setVisibility(View.GONE);
                    dvr_edit_video_selectnone_tip.setVisibility(View.GONE);

                }
            }
        });
        //全部取消
        dvr_edit_video_selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDownload) {
                    Toast.makeText(getActivity(), R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                } else {
                    // The maps are cleared rather than set to false, since an absent entry and
                    // false bind the same way.
                    selectMap.clear();
                    stateMap.clear();
                    adapter.notifyDataSetChanged();
                    dvr_edit_video_selectall.setVisibility(View.GONE);
                    dvr_edit_video_selectall_tip.setVisibility(View.GONE);
                    dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                    dvr_edit_video_selectnone_tip.setVisibility(View.VISIBLE);
                }
            }
        });
        //删除
        dvr_edit_video_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDownload) {
                    Toast.makeText(getActivity(), R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                } else {
                    // With nothing selected, the delete button only shows a message and no dialog
                    // appears.
                    if (!selectMap.isEmpty()) {
                        showTipDialog(getString(R.string.isDeleteSelecte));
                        dialog.setOnBtnClickL(
                                new OnBtnClickL() {
                                    @Override
                                    public void onBtnClick() {
                                        dialog.dismiss();
                                        deleteNameList.clear();
                                        // The count and the failure flag are reset before any
                                        // request is sent. Names are collected from videoList in
                                        // the order the HashMap yields its entries, so the delete
                                        // order need not follow the list order.
                                        surplusCount = selectMap.size();
                                        deleteFail = false;
                                        showProgress(getString(R.string.deleteNow));
                                        Iterator iter = selectMap.entrySet().iterator();
                                        while (iter.hasNext()) {
                                            Map.Entry entry = (Map.Entry) iter.next();
                                            int entryValue = (int) entry.getValue();
                                            //获取被选项目的名称
                                            String selectName = videoList.get(entryValue);
                                            deleteNameList.add(selectName);
                                        }
                                        // The chain starts with the last collected name, and each
                                        // response requests index surplusCount-1. For example, 3
                                        // names are deleted as index 2, then 1, then 0.
                                        deletFiles(deleteNameList.get(surplusCount - 1));
                                    }
                                },
                                new OnBtnClickL() {
                                    @Override
                                    public void onBtnClick() {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    } else {
                        Toast.makeText(getActivity(), R.string.pleaseSelectedFiles, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        //下载
        dvr_edit_video_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!selectMap.isEmpty()) {
                    // Handlers from an earlier batch are forgotten, so every selected row starts
                    // afresh. Binding each selected row, on screen or not, starts the downloads;
                    // notifyDataSetChanged then rebinds the rows shown.
                    isInDownloadList.clear();
                    // The button pair swaps before any row binds, so the cancel button is visible
                    // even if every file is skipped during the loop below.
                    dvr_edit_video_canceldowload.setVisibility(View.VISIBLE);
                    dvr_edit_video_canceldowload_tip.setVisibility(View.VISIBLE);
                    dvr_edit_video_download.setVisibility(View.GONE);
                    dvr_edit_video_download_tip.setVisibility(View.GONE);
                    // surplusCount and isDownload must be set before the rows are bound. convert
                    // starts downloads only while isDownload is true, and a skip may lower the
                    // count and end the batch during the loop.
                    surplusCount = selectMap.size();
                    isDownload = true;
                    PreferenceUtil.commitBoolean("isDownload", true);
                    // The loop runs over a copy of the keys, because binding a skipped row removes
                    // its key from selectMap and would otherwise break iteration of the live key
                    // set.
                    for (Integer position : new ArrayList<>(selectMap.keySet())) {
                        adapter.getView(position, null, videoListView);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity(), R.string.pleaseSelectedFiles, Toast.LENGTH_SHORT).show();
                }
            }
        });
        //取消下载
        dvr_edit_video_canceldowload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTipDialog(getString(R.string.cancelAllButton));
                dialog.setOnBtnClickL(
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                                // Every stored handler is cancelled, finished ones included.
                                // surplusCount is left as it is, since the next batch sets it
                                // again before use.
                                Iterator iter = isInDownloadList.entrySet().iterator();
                                while (iter.hasNext()) {
                                    Map.Entry entry = (Map.Entry) iter.next();
                                    HttpHandler entryValue = (HttpHandler) entry.getValue();
                                    entryValue.cancel();
                                }
                                stateMap.clear();
                                selectMap.clear();
                                dvr_edit_video_canceldowload.setVisibility(View.GONE);
                                dvr_edit_video_canceldowload_tip.setVisibility(View.GONE);
                                dvr_edit_video_download.setVisibility(View.VISIBLE);
                                dvr_edit_video_download_tip.setVisibility(View.VISIBLE);
                                dvr_edit_video_selectall.setVisibility(View.GONE);
                                dvr_edit_video_selectall_tip.setVisibility(View.GONE);
                                dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                                dvr_edit_video_selectnone_tip.setVisibility(View.VISIBLE);
                                isDownload = false;
                                PreferenceUtil.commitBoolean("isDownload", false);
                                // The rebind hides the progress and cancel views on the visible
                                // rows now that stateMap is empty.
                                adapter.notifyDataSetChanged();
                            }
                        },
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                            }
                        }
                );
            }
        });
    }

    //删除文件
    private void deletFiles(String selectName) {
        // Success and error both advance to the next name. After the last request the list is
        // reloaded from the device, and deleteFail is shown if the device refused or missed any.
        // The screen may be gone by then, and the message with it.
        delete_url = "http://" + VLCApplication.DVR_IP + "/CARDV/MOVIE/" + selectName + "?del=1";
        StringRequest stringrequest = new StringRequest(StringRequest.Method.GET, delete_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The XML reply is converted to JSON, and the file counts as deleted only when a
                // Function object is present and its Status is 0. A missing Function, or a missing
                // Status (read as -1), marks the batch as failed.
                JSONObject function = XmlToJson.convertXml2Json(response).optJSONObject("Function");
                if (function == null || function.optInt("Status", -1) != 0) {
                    deleteFail = true;
                }
                // Each reply lowers the count, then either ends the batch or sends the request for
                // the next name, so only one delete request is in flight at a time.
                surplusCount--;
                if (surplusCount == 0) {
                    //清空所有数据
                    VLCApplication.dvrVideoList.clear();
                    videoList.clear();
                    selectMap.clear();
                    stateMap.clear();
                    getVideoData();
                    dvr_edit_video_selectall.setVisibility(View.GONE);
                    dvr_edit_video_selectall_tip.setVisibility(View.GONE);
                    dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                    dvr_edit_video_selectnone_tip.setVisibility(View.VISIBLE);
                    // Both the failure and the success messages are skipped once the fragment is
                    // detached, since there is no activity to show them in.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), deleteFail ? R.string.deleteFail : R.string.deleteSuccess, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    deletFiles(deleteNameList.get(surplusCount - 1));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error marks the batch as failed, but the chain still moves on to the
                // remaining names, and the list is still reloaded at the end.
                deleteFail = true;
                surplusCount--;
                if (surplusCount == 0) {
                    //清空所有数据
                    VLCApplication.dvrVideoList.clear();
                    videoList.clear();
                    selectMap.clear();
                    stateMap.clear();
                    getVideoData();
                    dvr_edit_video_selectall.setVisibility(View.GONE);
                    dvr_edit_video_selectall_tip.setVisibility(View.GONE);
                    dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                    dvr_edit_video_selectnone_tip.setVisibility(View.VISIBLE);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), deleteFail ? R.string.deleteFail : R.string.deleteSuccess, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    deletFiles(deleteNameList.get(surplusCount - 1));
                }
            }
        });
        // Volley's DefaultRetryPolicy arguments here mean a 500,000 ms timeout, 0 retries and a
        // backoff multiplier of 1, so each delete request is sent once and may wait up to 500
        // seconds.
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, 1));
        VLCApplication.queue.add(stringrequest);
    }

    //重新获取设备上的视频列表
    private void getVideoData() {
        // The reply is parsed only when its JSON text mentions MOV, mov or mp4. Otherwise both
        // lists stay empty and the list shows no rows.
        StringRequest stringrequest = new StringRequest(StringRequest.Method.GET, "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=3015", new Response.Listener<String>() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onResponse(String response) {
                JSONObject json = XmlToJson.convertXml2Json(response);
                String videoStr = json.toString();
                if (videoStr.contains("MOV") || videoStr.contains("mov") || videoStr.contains("mp4")) {
                    // The text "[{\"File\"" appears when the entries come as an array, and then
                    // the multi-file bean type is used; otherwise the single-object type is used.
                    // noOneFile is set to match so that convert and loadData cast the entries
                    // correctly.
                    if (videoStr.contains("[{\"File\"")) {
                        //代表有多条数据
                        VLCApplication.noOneFile = true;
                        Gson gson = new Gson();
                        VideoListInfo videoListInfo = gson.fromJson(videoStr, VideoListInfo.class);
                        List<VideoListInfo.LISTBean.ALLFileBean> allFile = videoListInfo.getLIST().getALLFile();
                        for (int i = 0; i < allFile.size(); i++) {
                            VideoListInfo.LISTBean.ALLFileBean.FileBean file = allFile.get(i).getFile();
                            String name = file.getNAME();
                            String fpath = file.getFPATH();
                            // Entries whose FPATH contains "RO", and names containing JPG or jpg,
                            // are left out of the list.
                            if (!fpath.contains("RO")) {
                                boolean jpg = name.contains("JPG") || name.contains("jpg");
                                if (!jpg) {
                                    VLCApplication.dvrVideoList.add(file);
                                }
                            }
                        }
                        //录像文件由新到旧显示
                        Collections.reverse(VLCApplication.dvrVideoList);
                        // videoList is filled after the reverse, so its positions match the rows
                        // shown.
                        for (int i = 0; i < VLCApplication.dvrVideoList.size(); i++) {
                            VideoListInfo.LISTBean.ALLFileBean.FileBean fileBeanItem = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(i);
                            String fileBeanItemNAME = fileBeanItem.getNAME();
                            videoList.add(fileBeanItemNAME);
                        }
                    } else {
                        //代表只有一条数据
                        VLCApplication.noOneFile = false;
                        Gson gs = new Gson();
                        OneVideoListInfo oneVideoListInfo = gs.fromJson(videoStr, OneVideoListInfo.class);
                        OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFile = oneVideoListInfo.getLIST().getALLFile().getFile();
                        String oneName = oneFile.getNAME();
                        String oneFileFPATH = oneFile.getFPATH();
                        // The single entry is filtered by the same two rules as the multi-file
                        // case, so the list may end up empty.
                        if (!oneFileFPATH.contains("RO")) {
                            boolean jpg = oneName.contains("JPG") || oneName.contains("jpg");
                            if (!jpg) {
                                VLCApplication.dvrVideoList.add(oneFile);
                            }
                        }
                        for (int i = 0; i < VLCApplication.dvrVideoList.size(); i++) {
                            OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBeanItem = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(i);
                            String oneFileBeanItemNAME = oneFileBeanItem.getNAME();
                            videoList.add(oneFileBeanItemNAME);
                        }
                    }
                }
                // The HUD dismissed here is the one showProgress created for the delete batch,
                // since this method is called only from deletFiles after that HUD was shown.
                kProgressHUD.dismiss();
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the lists stay empty after the earlier clear, so the list is redrawn
                // with no rows.
                kProgressHUD.dismiss();
                adapter.notifyDataSetChanged();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.getDataFail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, 1));
        VLCApplication.queue.add(stringrequest);
    }

    @Override
    protected void loadData() {
        // Copies the names of the entries already in dvrVideoList into videoList in the same
        // order, casting by noOneFile. It appends without clearing, so it relies on videoList
        // being empty when it runs.
        if (VLCApplication.noOneFile) {
            for (int i = 0; i < VLCApplication.dvrVideoList.size(); i++) {
                VideoListInfo.LISTBean.ALLFileBean.FileBean fileBeanItem = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(i);
                String fileBeanItemNAME = fileBeanItem.getNAME();
                videoList.add(fileBeanItemNAME);
            }
        } else {
            for (int i = 0; i < VLCApplication.dvrVideoList.size(); i++) {
                OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBeanItem = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(i);
                String oneFileBeanItemNAME = oneFileBeanItem.getNAME();
                videoList.add(oneFileBeanItemNAME);
            }
        }
    }
}

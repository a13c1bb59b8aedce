/*
 * Fragment listing the recorder's videos. Every onResume clears the shared lists, shows a spinner
 * and fetches the listing. The reply handler sorts each file bean into the normal or locked list
 * through addFile before the adapter redraws. The static helpers nameOf, sizeOf and sizeMB read
 * either bean class and are also used by PhotoList.
 */
package com.alririx.saic.module.dvr_files.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.saic.R;
import com.alririx.saic.base.BaseFragment;
import com.alririx.saic.common.adapter.CommonAdapter;
import com.alririx.saic.common.adapter.ViewHolder;
import com.alririx.saic.common.utils.XmlToJson;
import com.alririx.saic.module.dvr_files.bean.OneVideoListInfo;
import com.alririx.saic.module.dvr_files.bean.VideoListInfo;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.videolan.libvlc.VLCApplication;

/**
 * 记录仪视频列表--Fragment
 * Fetches the recorder's listing (cmd 3015) into VLCApplication.dvrVideoList (normal videos, newest
 * first) and VLCApplication.lockVideoList (FPATH with "RO"), which DvrEditVideoList and
 * LockVideoEdit then read.
 */
public class VideoList extends BaseFragment {
    private ListView videoListView;//视频列表
    private Button dvr_video_lock;//加锁视频
    /**
     * Raw type: rows are beans of either list class, read through nameOf and sizeOf.
     */
    private CommonAdapter adapter;
    private KProgressHUD kProgressHUD;

    @Override
    protected int setViewId() {
        return R.layout.dvr_video_layout;
    }

    @Override
    protected void findView(View view) {
        videoListView = (ListView) view.findViewById(R.id.dvr_video_list);
        dvr_video_lock = (Button) view.findViewById(R.id.dvr_video_lock);
    }

    @Override
    protected void init() {
        adapter = new CommonAdapter(getActivity(), VLCApplication.dvrVideoList, R.layout.dvr_video_item) {
            @Override
            public void convert(ViewHolder helper, int position, Object item) {
                Object file = VLCApplication.dvrVideoList.get(position);
                String videoName = nameOf(file);
                //缩略图
                helper.setImageByUrl(R.id.dvr_video_img, "http://" + VLCApplication.DVR_IP + "/CARDV/MOVIE/" + videoName + "?custom=1&cmd=4001", getActivity());
                helper.setText(R.id.dvr_video_name, videoName);
                // e.g. 5,000,000 bytes gives 5,000,000 / 1024 = 4882, then 4882 / 1024.0 =
                // 4.767..., shown as 4.77MB.
                helper.setText(R.id.dvr_video_size, sizeMB(sizeOf(file)) + "MB");
            }
        };
        videoListView.setAdapter(adapter);
    }

    @Override
    protected void initEvents() {
        //打开加锁视频界面
        dvr_video_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extras are passed; the locked videos reach that screen through the shared
                // VLCApplication.lockVideoList.
                startActivity(new Intent(getActivity(), LockVideoEdit.class));
            }
        });
    }

    /**
     * Left empty: the fetch runs from onResume, which follows view creation, so it still happens
     * on first display.
     */
    @Override
    protected void loadData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every return too: the edit screen may have read the listing again meanwhile and
        // set noOneFile, by which LockVideoEdit casts the beans in lockVideoList.
        showProgress(getString(R.string.nowGetData));
        getVideoData();
    }

    //获取设备上的视频列表，与DvrEditVideoList.getVideoData同样解析，加锁视频另存
    private void getVideoData() {
        VLCApplication.dvrVideoList.clear();
        VLCApplication.lockVideoList.clear();
        // The ListView must hear of the cleared list before its next layout, or it fails on an
        // adapter whose count changed without notice.
        adapter.notifyDataSetChanged();
        StringRequest stringrequest = new StringRequest(StringRequest.Method.GET, "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=3015", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                boolean ok = true;
                try {
                    String videoStr = XmlToJson.convertXml2Json(response).toString();
                    // Matched anywhere in the JSON text, names and paths alike; a listing without
                    // any match leaves both lists empty and raises no error.
                    if (videoStr.contains("MOV") || videoStr.contains("mov") || videoStr.contains("mp4")) {
                        // An array appears only when the recorder listed several entries, as
                        // XmlToJson.putChild builds it.
                        if (videoStr.contains("[{\"File\"")) {
                            //多条数据
                            VLCApplication.noOneFile = true;
                            List<VideoListInfo.LISTBean.ALLFileBean> allFile = new Gson().fromJson(videoStr, VideoListInfo.class).getLIST().getALLFile();
                            for (int i = 0; i < allFile.size(); i++) {
                                VideoListInfo.LISTBean.ALLFileBean.FileBean file = allFile.get(i).getFile();
                                addFile(file, file.getNAME(), file.getFPATH());
                            }
                            //由新到旧显示
                            Collections.reverse(VLCApplication.dvrVideoList);
                            // Both lists were cleared before the request, so each reverse only
                            // reorders this reply's files.
                            Collections.reverse(VLCApplication.lockVideoList);
                        } else {
                            //只有一条数据
                            VLCApplication.noOneFile = false;
                            // Missing LIST, ALLFile or File throws here and ends in the catch:
                            // both lists are cleared and a failure toast is shown.
                            OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFile = new Gson().fromJson(videoStr, OneVideoListInfo.class).getLIST().getALLFile().getFile();
                            addFile(oneFile, oneFile.getNAME(), oneFile.getFPATH());
                        }
                    }
                } catch (Exception e) {
                    // Drops the beans added before the failure, so no half-read listing is shown.
                    VLCApplication.dvrVideoList.clear();
                    VLCApplication.lockVideoList.clear();
                    ok = false;
                }
                finishLoading(ok);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors and timeouts leave both lists empty, as getVideoData cleared them.
                finishLoading(false);
            }
        });
        // One attempt with a 500,000 ms timeout: with a retry count of 0, the multiplier of 1
        // never applies.
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, 1));
        VLCApplication.queue.add(stringrequest);
    }

    //JPG不要；FPATH含RO的为加锁视频
    private static void addFile(Object file, String name, String fpath) {
        // The name is checked before the path, so a JPG goes to neither list, even under a locked
        // path.
        if (name.contains("JPG") || name.contains("jpg")) {
            return;
        }
        // Case-sensitive: any "RO" in FPATH, not just a folder of that name, marks the file as
        // locked.
        if (fpath.contains("RO")) {
            VLCApplication.lockVideoList.add(file);
        } else {
            VLCApplication.dvrVideoList.add(file);
        }
    }

    private void finishLoading(boolean ok) {
        if (kProgressHUD != null) {
            kProgressHUD.dismiss();
        }
        adapter.notifyDataSetChanged();
        // The reply may come after the fragment has left its activity, hence the null check before
        // the toast.
        if (!ok && getActivity() != null) {
            Toast.makeText(getActivity(), R.string.getDataFail, Toast.LENGTH_SHORT).show();
        }
    }

    private void showProgress(String label) {
        // A new HUD is made on each onResume and the field then points to it, so finishLoading
        // dismisses only the latest one.
        kProgressHUD = KProgressHUD.create(getContext());
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(label);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    /** 文件名: either bean type (one file or several). */
    static String nameOf(Object file) {
        if (file instanceof VideoListInfo.LISTBean.ALLFileBean.FileBean) {
            return ((VideoListInfo.LISTBean.ALLFileBean.FileBean) file).getNAME();
        }
        // Anything that is not a VideoListInfo bean is cast to the OneVideoListInfo bean, so any
        // other type throws ClassCastException.
        return ((OneVideoListInfo.LISTBean.ALLFileBean.FileBean) file).getNAME();
    }

    /** 文件大小(字节): either bean type. */
    static int sizeOf(Object file) {
        if (file instanceof VideoListInfo.LISTBean.ALLFileBean.FileBean) {
            return ((VideoListInfo.LISTBean.ALLFileBean.FileBean) file).getSIZE();
        }
        return ((OneVideoListInfo.LISTBean.ALLFileBean.FileBean) file).getSIZE();
    }

    /** Bytes to MB with two decimals, computed as the edit lists do. */
    static double sizeMB(int size) {
        // size / 1024 is integer division, so the part below one KB is dropped before dividing by
        // 1024.0. BigDecimal then rounds half up to two places, e.g. 1,572,864 bytes gives 1536 /
        // 1024.0 = 1.5.
        return new BigDecimal(size / 1024 / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}

/*
 * Fragment listing the recorder's photos. loadData fetches the recorder's listing, keeps the JPG
 * entries in the shared VLCApplication.dvrPhotoList and refreshes the adapter, which builds each
 * row's image URL and size from the beans there. The list and the "isClickPhoto" flag are shared
 * with other screens, so onResume only redraws whatever the list holds now. A failed or unreadable
 * reply leaves the list empty and shows a toast.
 */
package com.alririx.saic.module.dvr_files.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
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
import com.alririx.saic.common.utils.PreferenceUtil;
import com.alririx.saic.common.utils.XmlToJson;
import com.alririx.saic.module.dvr_files.bean.OneVideoListInfo;
import com.alririx.saic.module.dvr_files.bean.VideoListInfo;
import com.alririx.saic.module.load_files.ui.Phone_PhotoPlay;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.videolan.libvlc.VLCApplication;

/**
 * 记录仪照片列表--Fragment
 * The recorder's JPGs in VLCApplication.dvrPhotoList, fetched (cmd 3015) only while "isClickPhoto"
 * is "off", as DvrEditPhotoList does. A tap opens Phone_PhotoPlay on the recorder's copy (tag 1).
 */
public class PhotoList extends BaseFragment {
    private ListView photoListView;
    /**
     * Raw type, so convert receives items as Object and reads them through VideoList's helpers,
     * which accept either bean class.
     */
    private CommonAdapter adapter;
    private KProgressHUD kProgressHUD;

    @Override
    protected int setViewId() {
        return R.layout.dvr_photo_layout;
    }

    @Override
    protected void findView(View view) {
        photoListView = (ListView) view.findViewById(R.id.dvr_photo_list);
    }

    @Override
    protected void init() {
        adapter = new CommonAdapter(getActivity(), VLCApplication.dvrPhotoList, R.layout.dvr_photo_item) {
            @Override
            public void convert(ViewHolder helper, int position, Object item) {
                Object file = VLCApplication.dvrPhotoList.get(position);
                String photoName = VideoList.nameOf(file);
                // The image comes from the recorder at DVR_IP, built from the photo's name under
                // /CARDV/PHOTO/ with the query custom=1&cmd=4001.
                helper.setImageByUrl(R.id.dvr_photo_img, "http://" + VLCApplication.DVR_IP + "/CARDV/PHOTO/" + photoName + "?custom=1&cmd=4001", getActivity());
                helper.setText(R.id.dvr_photo_name, photoName);
                // e.g. 3,145,728 bytes gives 3072 / 1024.0 = 3.0, shown as "3.0MB".
                helper.setText(R.id.dvr_photo_size, VideoList.sizeMB(VideoList.sizeOf(file)) + "MB");
            }
        };
        photoListView.setAdapter(adapter);
    }

    @Override
    protected void initEvents() {
        photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                //照片名称列表，顺序与列表一致
                ArrayList<String> names = new ArrayList<>();
                for (int i = 0; i < VLCApplication.dvrPhotoList.size(); i++) {
                    names.add(VideoList.nameOf(VLCApplication.dvrPhotoList.get(i)));
                }
                Intent intent = new Intent(getActivity(), Phone_PhotoPlay.class);
                intent.putExtra("photo_list", names);
                intent.putExtra("photo_position", itemPosition);
                // tag 1: the viewer loads the photo from the recorder
                intent.putExtra("tag", 1);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void loadData() {
        // Fetch only while the flag reads "off", the default when it is unset. It is set to "on"
        // as soon as the request is queued, before any reply, so later view creations reuse the
        // list already in memory.
        if (PreferenceUtil.getString("isClickPhoto", "off").equals("off")) {
            showProgress(getString(R.string.nowGetData));
            // Clearing first means the reverse in the reply handler only reorders this reply's
            // photos.
            VLCApplication.dvrPhotoList.clear();
            getPhotoData();
            PreferenceUtil.commitString("isClickPhoto", "on");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The edit screen may have reloaded the shared list meanwhile.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    //获取设备上的照片列表(只要JPG)，同DvrEditPhotoList.getPhotoData
    private void getPhotoData() {
        StringRequest stringrequest = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=3015", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // ok stays true for a reply that lists no JPG at all: the list is just left empty,
                // with no toast.
                boolean ok = true;
                try {
                    String photoStr = XmlToJson.convertXml2Json(response).toString();
                    // A whole-text test: "JPG" or "jpg" anywhere in names or paths lets parsing go
                    // on, and each file is checked again by name below.
                    if (photoStr.contains("JPG") || photoStr.contains("jpg")) {
                        // XmlToJson makes ALLFile an array only for repeated entries, and the
                        // array's first object then opens with its File key, so this text tells
                        // several files from one.
                        if (photoStr.contains("[{\"File\"")) {
                            // noOneFile records which bean class the list holds: true for
                            // VideoListInfo beans.
                            VLCApplication.noOneFile = true;
                            List<VideoListInfo.LISTBean.ALLFileBean> allFile = new Gson().fromJson(photoStr, VideoListInfo.class).getLIST().getALLFile();
                            for (int i = 0; i < allFile.size(); i++) {
                                VideoListInfo.LISTBean.ALLFileBean.FileBean file = allFile.get(i).getFile();
                                if (file.getNAME().contains("JPG") || file.getNAME().contains("jpg")) {
                                    VLCApplication.dvrPhotoList.add(file);
                                }
                            }
                            //由新到旧显示
                            Collections.reverse(VLCApplication.dvrPhotoList);
                        } else {
                            VLCApplication.noOneFile = false;
                            // A reply without LIST, ALLFile or File fails here with a
                            // NullPointerException, which the catch below turns into an empty list
                            // and a toast.
                            OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFile = new Gson().fromJson(photoStr, OneVideoListInfo.class).getLIST().getALLFile().getFile();
                            if (oneFile.getNAME().contains("JPG") || oneFile.getNAME().contains("jpg")) {
                                VLCApplication.dvrPhotoList.add(oneFile);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Drops the beans added before the failure, so no half-read listing is shown.
                    VLCApplication.dvrPhotoList.clear();
                    ok = false;
                }
                finishLoading(ok);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts end here; the list stays as loadData cleared it,
                // empty.
                finishLoading(false);
            }
        });
        // One attempt with a 500,000 ms timeout and no retries, so a slow recorder is not asked
        // twice.
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringrequest);
    }

    private void finishLoading(boolean ok) {
        if (kProgressHUD != null) {
            kProgressHUD.dismiss();
        }
        adapter.notifyDataSetChanged();
        // The reply may arrive after the fragment has left its activity, so the toast needs the
        // null check.
        if (!ok && getActivity() != null) {
            Toast.makeText(getActivity(), R.string.getDataFail, Toast.LENGTH_SHORT).show();
        }
    }

    private void showProgress(String label) {
        kProgressHUD = KProgressHUD.create(getContext());
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(label);
        // Cancellable: back dismisses the spinner, but the request is not cancelled and
        // finishLoading still runs.
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }
}

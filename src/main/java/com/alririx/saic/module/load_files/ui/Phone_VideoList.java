/*
 * Lists the videos kept on the phone in BitmapUtils.getSDPath() + "/DVRvideo". init creates the
 * folder if it is missing and binds an adapter over a list of names. Every onResume empties that
 * list, fills it again from the folder and tells the adapter. Each row shows the name, a size read
 * from the file when the row is bound, and a thumbnail requested from the recorder under the same
 * name. onResume uses the list and adapter that init creates, so init must run first.
 */
package com.alririx.saic.module.load_files.ui;

import android.view.View;
import android.widget.ListView;

import com.alririx.saic.R;
import com.alririx.saic.base.BaseFragment;
import com.alririx.saic.common.adapter.CommonAdapter;
import com.alririx.saic.common.adapter.ViewHolder;
import com.alririx.saic.common.utils.BitmapUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.VLCApplication;

/**
 * Lists the videos saved in the DVRvideo folder under BitmapUtils.getSDPath() (names holding
 * "MOV"), refilled on every resume.
 */
public class Phone_VideoList extends BaseFragment {

    private ListView videoListView;
    private CommonAdapter adapter;
    private List<String> list;

    @Override
    protected int setViewId() {
        return R.layout.phone_video_layout;
    }

    @Override
    protected void findView(View mRootView) {
        videoListView = (ListView) mRootView.findViewById(R.id.phone_video_list);
    }

    @Override
    protected void init() {
        list = new ArrayList<>();
        //存放录像的文件夹，不存在则新建
        File savePath = new File(BitmapUtils.getSDPath() + "/DVRvideo");
        if (!savePath.exists()) {
            savePath.mkdirs();
        }
        // Each bind reads the file again, so the size shown is the file's size when the row is
        // drawn, not when the list was filled.
        adapter = new CommonAdapter<String>(getActivity(), list, R.layout.phone_video_item) {
            @Override
            public void convert(ViewHolder holder, int position, String item) {
                String name = list.get(position);
                holder.setText(R.id.phone_video_name, name);
                String fileSize;
                File file = new File(BitmapUtils.getSDPath() + "/DVRvideo/" + name);
                if (file.exists() && file.isFile()) {
                    long fileS = file.length();
                    DecimalFormat df = new DecimalFormat("#.00");
                    // Units step at powers of 1024 and keep two decimals. For example, 2048 bytes
                    // fall in the second band and show as "2.00KB", and 2 * 1024 * 1024 + 300
                    // bytes show as "2.00MB".
                    if (fileS < 1024) {
                        fileSize = df.format((double) fileS) + "BT";
                    } else if (fileS < 1048576) {
                        fileSize = df.format((double) fileS / 1024) + "KB";
                    } else if (fileS < 1073741824) {
                        fileSize = df.format((double) fileS / 1048576) + "MB";
                    } else {
                        fileSize = df.format((double) fileS / 1073741824) + "GB";
                    }
                } else if (file.exists() && file.isDirectory()) {
                    // A folder under the listed name shows no size; a name that has gone from disk
                    // shows "0BT".
                    fileSize = "";
                } else {
                    fileSize = "0BT";
                }
                holder.setText(R.id.phone_video_size, fileSize);
                //缩略图由记录仪按文件名生成，同LoadEditVideoList
                holder.setImageByUrl(R.id.phone_video_img, "http://" + VLCApplication.DVR_IP + "/CARDV/MOVIE/" + name + "?custom=1&cmd=4001", getActivity());
            }
        };
        videoListView.setAdapter(adapter);
    }

    //只保留文件名包含MOV的视频
    private void getFileName() {
        // File.list gives null when the path is missing or is not a folder, such as a plain file
        // with that name; the list then stays empty.
        String[] videoFile = new File(BitmapUtils.getSDPath() + "/DVRvideo").list();
        if (videoFile == null) {
            return;
        }
        for (int i = 0; i < videoFile.length; i++) {
            // The match is case-sensitive and can be anywhere in the name, so "clip.mov" is left
            // out and "notes.txt" is too.
            if (videoFile[i].contains("MOV")) {
                list.add(videoFile[i]);
            }
        }
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so a return from another screen does not list names twice.
        list.clear();
        getFileName();
        adapter.notifyDataSetChanged();
    }
}

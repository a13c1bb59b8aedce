/*
 * Lists the JPG photos stored in the DVRphoto folder under BitmapUtils.getSDPath(), one row per
 * file with its name, a readable size and a thumbnail read from the local file. init only makes
 * sure the folder exists and creates the empty name list. Each onResume clears that list, rescans
 * the folder and builds a new adapter, so files added or removed while the screen was away show up
 * on return. Tapping a row passes the whole name list and the tapped index to Phone_PhotoPlay
 * without a "tag" extra, so the viewer also reads from the local folder.
 */
package com.alririx.saic.module.load_files.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alririx.saic.R;
import com.alririx.saic.base.BaseFragment;
import com.alririx.saic.common.adapter.CommonAdapter;
import com.alririx.saic.common.adapter.ViewHolder;
import com.alririx.saic.common.utils.BitmapUtils;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Phone_PhotoList extends BaseFragment {

    private ListView photoListView;
    private CommonAdapter adapter;
    private String thumbnail_url;
    /**
     * Bare file names, not paths; the adapter, the click handler and the rescan all work on this
     * one list.
     */
    private List<String> list;

    @Override
    protected int setViewId() {
        return R.layout.phone_photo_layout;
    }

    @Override
    protected void findView(View mRootView) {
        photoListView = (ListView) mRootView.findViewById(R.id.phone_photo_list);
    }

    @Override
    protected void init() {

        list = new ArrayList<>();

        // mkdirs also creates any missing parent folders, so a first scan on a fresh card finds an
        // empty folder.
        File savePath = new File(BitmapUtils.getSDPath() + "/DVRphoto");
        if(!savePath.exists()){
            savePath.mkdirs();
        }

    }

    /**
     * Called from onResume, so a fresh adapter is built for every rescan.
     */
    private void setAdapter() {

        adapter = new CommonAdapter<String>(getActivity(), list, R.layout.phone_photo_item) {
            @Override
            public void convert(ViewHolder holder, int position, String item) {
                holder.setText(R.id.phone_photo_name, list.get(position));
                String fileSize;
                File file = new File(BitmapUtils.getSDPath() + "/DVRphoto/" + list.get(position));
                if (file.exists() && file.isFile()) {
                    long fileS = file.length();//如果是文件，获取文件大小
                    // The "#.00" pattern always prints two decimals and drops a leading zero, so
                    // 1536 bytes gives 1536 / 1024 = 1.5 and shows "1.50KB".
                    DecimalFormat df = new DecimalFormat("#.00");
                    // The thresholds are 1024, 1024 squared and 1024 cubed, so 2,621,440 bytes
                    // falls in the MB branch as "2.50MB".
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
                    fileSize = "";
                } else {
                    // A name whose file has vanished since the scan shows "0BT".
                    fileSize = "0BT";
                }
                holder.setText(R.id.phone_photo_size, fileSize);

                // The thumbnail, like the name and size, comes from the local copy.
                thumbnail_url = "file://" + BitmapUtils.getSDPath() + "/DVRphoto/" + list.get(position);
                holder.setImageByUrl(R.id.phone_photo_img, thumbnail_url, getActivity());

            }
        };

        photoListView.setAdapter(adapter);

    }

    /**
     * Appends to list without clearing it, so the caller must clear first, as onResume does. The
     * "JPG" test is a case-sensitive substring match: "a.jpg" is skipped, while "JPG_1.png" is
     * kept.
     */
    private void getFileName() {
        File f = new File(BitmapUtils.getSDPath() + "/DVRphoto");

        //只保留文件名包含JPG的图片
        String[] fileList = f.list();
        // Null when the folder could not be made or read: the list stays empty.
        if (fileList == null) {
            return;
        }
        for(int i = 0; i < fileList.length; i++ ){
            if(fileList[i].contains("JPG")){
                list.add(fileList[i]);
            }
        }

    }


    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {

        photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int itemPosition, long id) {
                Intent intent = new Intent(getActivity(), Phone_PhotoPlay.class);
                // The cast holds because list is always the ArrayList made in init.
                intent.putExtra("photo_list", (Serializable) list);
                // Index into the list just passed, so the viewer opens on the tapped row.
                intent.putExtra("photo_position", itemPosition);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first stops a second resume from listing every file twice.
        list.clear();
        getFileName();
        setAdapter();

    }
}

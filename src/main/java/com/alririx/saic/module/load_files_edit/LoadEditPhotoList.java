/*
 * Edit mode for the same local DVRphoto JPG list: each row has a tick toggle, two bottom buttons
 * select every row or clear the selection, and a delete button removes the ticked files after a
 * confirmation dialog. Selection lives in two maps keyed by row position: selectMap holds the
 * positions to delete, and stateMap remembers which tick each row should show when the ListView
 * reuses its views. The folder is scanned once in init and rescanned only after a deletion. The
 * button named "selectnone" is shown while nothing is selected and ticks every row; "selectall" is
 * shown after that and clears the selection.
 */
package com.alririx.saic.module.load_files_edit;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.saic.R;
import com.alririx.saic.base.BaseFragment;
import com.alririx.saic.common.adapter.CommonAdapter;
import com.alririx.saic.common.adapter.ViewHolder;
import com.alririx.saic.common.utils.BitmapUtils;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoadEditPhotoList extends BaseFragment {

    private ListView photoListView;
    private CommonAdapter adapter;
    private TextView load_edit_photo_selectall_tip, load_edit_photo_selectnone_tip;
    private String thumbnail_url;
    private RadioButton load_edit_photo_selectnone, load_edit_photo_selectall, load_edit_photo_delete;
    private List<String> list;
    /**
     * Maps a row position to itself; its size is the number of ticked rows and its values are what
     * the delete loop reads.
     */
    private HashMap<Integer, Integer> selectMap;
    /**
     * true for ticked, false for unticked; a row with no entry is drawn unticked.
     */
    private HashMap<Integer, Boolean> stateMap;
    /**
     * The two dialog button labels, in the same order as the two click listeners passed to
     * setOnBtnClickL.
     */
    private String mStringBts[];
    private NormalDialog dialog;
    /**
     * Countdown of files still to handle in one delete pass; reaching 0 starts the rescan.
     */
    int surplusCount = 0;
    private KProgressHUD kProgressHUD;

    @Override
    protected int setViewId() {
        return R.layout.load_edit_photo_list;
    }

    @Override
    protected void findView(View mRootView) {
        load_edit_photo_selectnone = (RadioButton) mRootView.findViewById(R.id.load_edit_photo_selectnone);
        load_edit_photo_selectall = (RadioButton) mRootView.findViewById(R.id.load_edit_photo_selectall);
        load_edit_photo_delete = (RadioButton) mRootView.findViewById(R.id.load_edit_photo_delete);
        photoListView = (ListView) mRootView.findViewById(R.id.load_edit_photo_list);
        load_edit_photo_selectnone_tip = (TextView) mRootView.findViewById(R.id.load_edit_photo_selectnone_tip);
        load_edit_photo_selectall_tip = (TextView) mRootView.findViewById(R.id.load_edit_photo_selectall_tip);
    }

    @Override
    protected void init() {

        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);

        stateMap = new HashMap<>();

        selectMap = new HashMap<>();

        File savePath = new File(BitmapUtils.getSDPath() + "/DVRphoto");
        if(!savePath.exists()){
            savePath.mkdirs();
        }

        // Must run before the adapter is built, because getFileName assigns a new list object and
        // the adapter is given whatever list holds at that moment.
        getFileName();

        adapter = new CommonAdapter<String>(getActivity(), list, R.layout.load_edit_photo_item) {
            @Override
            public void convert(ViewHolder holder, final int position, String item) {
                holder.setText(R.id.load_edit_photo_name, list.get(position));
                String fileSize;
                File file = new File(BitmapUtils.getSDPath() + "/DVRphoto/" + list.get(position));
                if (file.exists() && file.isFile()) {
                    long fileS = file.length();//如果是文件，获取文件大小
                    DecimalFormat df = new DecimalFormat("#.00");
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
                    fileSize = "0BT";
                }
                holder.setText(R.id.load_edit_photo_size, fileSize);

                // The thumbnail, like the name and size, comes from the local copy.
                thumbnail_url = "file://" + BitmapUtils.getSDPath() + "/DVRphoto/" + list.get(position);
                holder.setImageByUrl(R.id.load_edit_photo_img, thumbnail_url, getActivity());

                // Views come from the reusable row holder, so their state must be set on every
                // bind below.
                final ImageView load_edit_photo_select = (ImageView) holder.getView(R.id.load_edit_photo_select);
                final ImageView load_edit_photo_unselect = (ImageView) holder.getView(R.id.load_edit_photo_unselect);
                RelativeLayout load_edit_photo_select_layout = (RelativeLayout) holder.getView(R.id.load_edit_photo_select_layout);

                // The listener is set again on each bind so the captured position matches the row
                // now shown in this reused view.
                load_edit_photo_select_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Whether the tick image is hidden decides the toggle, so the screen state
                        // and the maps change together.
                        if(load_edit_photo_select.getVisibility() == View.GONE){
                            load_edit_photo_select.setVisibility(View.VISIBLE);
                            load_edit_photo_unselect.setVisibility(View.GONE);
                            selectMap.put(position, position);
                            stateMap.put(position, true);

                        }else{
                            load_edit_photo_select.setVisibility(View.GONE);
                            load_edit_photo_unselect.setVisibility(View.VISIBLE);
                            selectMap.remove(position);
                            stateMap.put(position, false);

                            // Only untapping the last ticked row swaps the buttons back to the
                            // nothing-selected pair.
                            if(selectMap.size() == 0){
                                load_edit_photo_selectall.setVisibility(View.GONE);
                                load_edit_photo_selectall_tip.setVisibility(View.GONE);
                                load_edit_photo_selectnone.setVisibility(View.VISIBLE);
                                load_edit_photo_selectnone_tip.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                });

                //根据stateMap恢复该项的选中状态
                if(stateMap.get(position) != null){
                    if(stateMap.get(position)){
                        load_edit_photo_select.setVisibility(View.VISIBLE);
                        load_edit_photo_unselect.setVisibility(View.GONE);
                    }else{
                        load_edit_photo_select.setVisibility(View.GONE);
                        load_edit_photo_unselect.setVisibility(View.VISIBLE);
                    }
                }else{
                    // Rows never toggled have no entry; forcing the unticked state stops a reused
                    // view from keeping the tick of the row it showed before.
                    load_edit_photo_select.setVisibility(View.GONE);
                    load_edit_photo_unselect.setVisibility(View.VISIBLE);
                }

            }
        };

        photoListView.setAdapter(adapter);

    }

    /**
     * Replaces list with a new ArrayList rather than appending, and is called only from init,
     * before the adapter exists.
     */
    private void getFileName() {
        File f = new File(BitmapUtils.getSDPath() + "/DVRphoto");

        //只保留文件名包含JPG的图片
        String[] fileList = f.list();
        // The list is made before the null check, so it is empty rather than null when the folder
        // can't be read.
        list = new ArrayList<>();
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

    /**
     * Builds a new dialog each time and stores it in the field, so the caller must call this
     * before attaching the button listeners; touches outside are ignored so only the buttons close
     * it.
     */
    private void showTipDialog(String lable){

        dialog = new NormalDialog(getContext());
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)//
                .cornerRadius(5)//
                .content(lable)//
                .contentGravity(Gravity.CENTER)//
                .btnTextSize(15.5f, 15.5f)//
                .widthScale(0.85f)//
                .btnText(mStringBts)//
                .show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Same spinner setup as the viewer's, created on each call; the delete pass dismisses the one
     * stored last.
     */
    private void showProgress(String label){

        kProgressHUD = KProgressHUD.create(getContext());
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(label)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {

        load_edit_photo_selectnone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With 3 rows this fills selectMap with {0:0, 1:1, 2:2} and marks each as ticked
                // in stateMap.
                for(int i = 0; i < list.size(); i++){
                    selectMap.put(i, i);
                    stateMap.put(i, true);
                }

                // Redraws every row so the ticks follow stateMap.
                adapter.notifyDataSetChanged();

                load_edit_photo_selectall.setVisibility(View.VISIBLE);
                load_edit_photo_selectall_tip.setVisibility(View.VISIBLE);
                load_edit_photo_selectnone.setVisibility(View.GONE);
                load_edit_photo_selectnone_tip.setVisibility(View.GONE);
            }
        });

        load_edit_photo_selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing both maps makes every row fall back to unticked on redraw.
                selectMap.clear();
                stateMap.clear();

                adapter.notifyDataSetChanged();

                load_edit_photo_selectall.setVisibility(View.GONE);
                load_edit_photo_selectall_tip.setVisibility(View.GONE);
                load_edit_photo_selectnone.setVisibility(View.VISIBLE);
                load_edit_photo_selectnone_tip.setVisibility(View.VISIBLE);
            }
        });

        load_edit_photo_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing ticked, a toast is shown instead of the dialog.
                if(!selectMap.isEmpty()){
                    showTipDialog(getString(R.string.isDeleteSelecte));
                    dialog.setOnBtnClickL(
                            new OnBtnClickL() {
                                @Override
                                public void onBtnClick() {
                                    dialog.dismiss();

                                    // With 3 ticked rows the count goes 3, 2, 1, 0, so the rescan
                                    // runs inside the loop on its third entry.
                                    surplusCount = selectMap.size();
                                    boolean deleteFail = false;

                                    showProgress(getString(R.string.deleteNow));

                                    Iterator iter = selectMap.entrySet().iterator();
                                    //获取HashMap中的所有value
                                    while (iter.hasNext()) {
                                        Map.Entry entry = (Map.Entry) iter.next();
                                        int entryValue = (int) entry.getValue();
                                        // The stored value is the row's position in list, which
                                        // stays unchanged until the loop's last step.
                                        String selectName = list.get(entryValue);
                                        File removeFile = new File(BitmapUtils.getSDPath() + "/DVRphoto/" + selectName);
                                        // Only regular files are removed; a directory entry is
                                        // left in place.
                                        if(removeFile.isFile()){
                                            removeFile.delete();
                                        }

                                        // Success is judged by whether the file still exists
                                        // afterwards, not by delete's return value, so a skipped
                                        // directory also counts as a failure.
                                        if(removeFile.exists()){
                                            deleteFail = true;
                                        }
                                        surplusCount--;

                                        if(surplusCount == 0){
                                            //恢复初始值
                                            list.clear();
                                            selectMap.clear();
                                            stateMap.clear();

                                            File f = new File(BitmapUtils.getSDPath() + "/DVRphoto");

                                            String[] fileList = f.list();
                                            // The null check ends the reload with an empty list
                                            // when the folder can't be read.
                                            for(int j = 0; fileList != null && j < fileList.length; j++ ){
                                                // This reload keeps the names with "JPG", as
                                                // getFileName does.
                                                if(fileList[j].contains("JPG")){
                                                    list.add(fileList[j]);
                                                }
                                            }

                                            adapter.notifyDataSetChanged();

                                            kProgressHUD.dismiss();

                                            // Resets the buttons to the nothing-selected pair,
                                            // matching the cleared maps.
                                            load_edit_photo_selectall.setVisibility(View.GONE);
                                            load_edit_photo_selectall_tip.setVisibility(View.GONE);
                                            load_edit_photo_selectnone.setVisibility(View.VISIBLE);
                                            load_edit_photo_selectnone_tip.setVisibility(View.VISIBLE);

                                            // One toast covers the whole batch: it reports failure
                                            // if any selected file remained.
                                            Toast.makeText(getActivity(), deleteFail ? R.string.deleteFail : R.string.deleteSuccess, Toast.LENGTH_SHORT).show();

                                        }
                                    }

                                }
                            },
                            new OnBtnClickL() {
                                @Override
                                public void onBtnClick() {
                                    dialog.dismiss();
                                }
                            });

                }else{
                    Toast.makeText(getActivity(), R.string.pleaseSelectedFiles, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
}

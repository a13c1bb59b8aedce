/*
 * Lists the files in the DVRvideo folder under BitmapUtils.getSDPath() whose names contain "MOV".
 * Each row shows the name, a size text and a thumbnail loaded from a URL built on
 * VLCApplication.DVR_IP. Row taps and the two bulk buttons record the selection in selectMap and
 * stateMap, both keyed by row position, and the adapter draws each row's icons from stateMap. The
 * delete button asks for confirmation, deletes the file behind each selected position, then
 * rereads the folder, clears both maps and reports the result in a toast. init must run
 * getFileName before building the adapter, since the adapter is handed the list that call fills.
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

import org.videolan.libvlc.VLCApplication;

public class LoadEditVideoList extends BaseFragment {

  //视频播放的SArrayList
  private List<String> list;
  private ListView videoListView;
  private CommonAdapter adapter;
  
  private RadioButton load_edit_video_selectnone;
  private RadioButton load_edit_video_selectall;
  private RadioButton load_edit_video_delete;
  /**
   * Maps row position to a selected flag and is read on every bind to draw the row's icons; a
   * missing key counts as unselected, so clearing the map unselects every row.
   */
  private HashMap<Integer,Boolean> stateMap;  
  /**
   * Holds only selected positions, each mapped to itself; its size drives the empty checks and the
   * delete count, and its values index into list during deletion.
   */
  private HashMap<Integer, Integer> selectMap;  
  /**
   * Rebuilt for each row in convert, so it only holds the URL of the most recently bound row.
   */
  private String thumbnail_url;
  /**
   * Set by showTipDialog; the delete handler attaches its button listeners to this instance right
   * afterwards, so that call must come first.
   */
  private NormalDialog dialog;
  /**
   * Entries left to process in a delete pass; when it reaches zero the last selected file has been
   * handled and the list is rebuilt.
   */
  int surplusCount = 0;
  /**
   * Dialog button texts, confirm then cancel; the delete handler passes its two listeners in the
   * same order.
   */
  private String[] mStringBts;
  private KProgressHUD kProgressHUD;
  private TextView load_edit_video_selectnone_tip;
  private TextView load_edit_video_selectall_tip;

  @Override
  protected int setViewId() {
    return R.layout.load_edit_video_list;
  }

  @Override
  protected void findView(View view) {
    load_edit_video_selectnone = (RadioButton) view.findViewById(R.id.load_edit_video_selectnone);
    load_edit_video_selectall = (RadioButton) view.findViewById(R.id.load_edit_video_selectall);
    load_edit_video_delete = (RadioButton) view.findViewById(R.id.load_edit_video_delete);
    videoListView = (ListView) view.findViewById(R.id.load_edit_video_list);
    load_edit_video_selectnone_tip = (TextView) view.findViewById(R.id.load_edit_video_selectnone_tip);
    load_edit_video_selectall_tip = (TextView) view.findViewById(R.id.load_edit_video_selectall_tip);
  }

  @Override
  protected void init() {
    mStringBts = new String[2];
    mStringBts[0] = getString(R.string.queding);
    mStringBts[1] = getString(R.string.quxiao);
    stateMap = new HashMap<Integer, Boolean>(); 
    selectMap = new HashMap<Integer,Integer>();
    File file = new File(BitmapUtils.getSDPath()+"/DVRvideo");//存放录像的文件夹，不存在则新建
    if(!file.exists()){
        file.mkdirs();
    }
    // Must precede the adapter: it assigns the list field that the adapter receives and that
    // convert reads by position.
    getFileName();
    adapter = new CommonAdapter(getActivity(), list, R.layout.load_edit_video_item) {
    	@Override
    	public void convert(ViewHolder helper, int position, Object item) {
    		helper.setText(R.id.load_edit_video_name, list.get(position));
    		File videoFile = new File(BitmapUtils.getSDPath()+"/DVRvideo/"+list.get(position));
    		String sizeString = "";
    		if (videoFile.exists() && videoFile.isFile()) {    			
    			long fileS = videoFile.length();//获取文件大小
    			// Picks the unit by the thresholds 1024, 1024² and 1024³ and prints two decimals:
    			// 500 bytes gives "500.00BT", 1536 gives 1.5 and so "1.50KB", 3145728 gives
    			// "3.00MB".
    			DecimalFormat df = new DecimalFormat("#.00");
    			if (fileS < 1024) {
    				sizeString = df.format((double) fileS) + "BT";
    			} else if (fileS < 1048576) {
    				sizeString = df.format((double) fileS / 1024) + "KB";
    			} else if (fileS < 1073741824) {
    				sizeString = df.format((double) fileS / 1048576) + "MB";
    			} else {
    				sizeString = df.format((double) fileS / 1073741824) + "GB";
    			}
    		} else if (videoFile.exists() && videoFile.isDirectory()) {    		    
    		} else {
    			// Reached when nothing exists at that path; a directory at the path falls into the
    			// empty branch above and shows no size.
    			sizeString="0BT";
    		}
    		helper.setText(R.id.load_edit_video_size, sizeString);
    		// The thumbnail is fetched over HTTP from the host in VLCApplication.DVR_IP by the
    		// same file name, not read from the local file.
    		thumbnail_url = "http://" + VLCApplication.DVR_IP + "/CARDV/MOVIE/"+list.get(position)+"?custom=1&cmd=4001";
    		helper.setImageByUrl(R.id.load_edit_video_img, thumbnail_url, getActivity());
    		final ImageView load_edit_video_select = (ImageView) helper.getView(R.id.load_edit_video_select);
    		final ImageView load_edit_video_unselect = (ImageView) helper.getView(R.id.load_edit_video_unselect);
    		RelativeLayout load_edit_video_select_layout = (RelativeLayout) helper.getView(R.id.load_edit_video_select_layout);
    		load_edit_video_select_layout.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// The select icon's visibility is the toggle state: gone means the row is
    				// currently unselected, so this tap selects it.
    				if (load_edit_video_select.getVisibility() ==View.GONE) {
    					load_edit_video_select.setVisibility(View.VISIBLE);
    					load_edit_video_unselect.setVisibility(View.GONE);
    					selectMap.put(position, position); 
    					stateMap.put(position, true);  
    				}else {
    					load_edit_video_select.setVisibility(View.GONE);
    					load_edit_video_unselect.setVisibility(View.VISIBLE);
    					selectMap.remove(position);
    					stateMap.put(position, false);  
    					// Only deselection swaps the bulk buttons back, once the last selected row
    					// is cleared; selecting rows one by one leaves the buttons as they were.
    					if (selectMap.size() == 0) {
    						load_edit_video_selectall.setVisibility(View.GONE);
    						load_edit_video_selectall_tip.setVisibility(View.GONE);
    						load_edit_video_selectnone.setVisibility(View.VISIBLE);
    						load_edit_video_selectnone_tip.setVisibility(View.VISIBLE);
    					}
    				}
    			}
    		});
    		// Sets both icons from stateMap on every bind, so the row's look follows the maps
    		// rather than whatever the view showed before.
    		if (stateMap.get(position) != null) { 
          	  if (stateMap.get(position)) {  
          		  load_edit_video_select.setVisibility(View.VISIBLE);
      				load_edit_video_unselect.setVisibility(View.GONE);
          	  }else {
          		  load_edit_video_select.setVisibility(View.GONE);
      				load_edit_video_unselect.setVisibility(View.VISIBLE);
          	  }
            }else {  
            	  load_edit_video_select.setVisibility(View.GONE);
  				load_edit_video_unselect.setVisibility(View.VISIBLE); 
            }  
    	}
    };
	videoListView.setAdapter(adapter);
  }
  private void getFileName() {
        File file = new File(BitmapUtils.getSDPath()+"/DVRvideo");
        String[] fileList = file.list();
        list = new ArrayList<String>();
        // Null when the folder could not be made or read: the list stays empty.
        if (fileList == null) {
            return;
        }
        for(int i = 0 ;i<fileList.length;i++){
        	// Case-sensitive substring test anywhere in the name: "A.MOV" and "MOVIE.txt" both
        	// pass, "a.mov" does not.
        	if(fileList[i].contains("MOV")){
        		list.add(fileList[i]);
        	}
        	
        }
	}
  private void showTipDialog(String lable) {
    	
        dialog = new NormalDialog(getContext());
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)//
				.cornerRadius(5)//
				.content(lable)//
				.contentGravity(Gravity.CENTER)//
				.btnTextSize(15.5f, 15.5f)//
				.widthScale(0.85f)//
				.btnText(mStringBts).show();  
		// Only the buttons close the dialog; touches outside it are ignored.
		dialog.setCanceledOnTouchOutside(false);
  }
  
  private void showProgress(String lable) {
		// Stored so the delete pass can dismiss it after the rebuild; setCancellable(true) lets
		// the user close it sooner.
		kProgressHUD = KProgressHUD.create(getContext())
		.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
		.setLabel(lable)
		.setCancellable(true)
		.setAnimationSpeed(2)
		.setDimAmount(0.5f)
		.show();
	}
  @Override
  protected void initEvents() {
	load_edit_video_selectnone.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Marks every position from 0 to list.size()-1 as selected in both maps, then redraws
			// and hides this button in favour of load_edit_video_selectall.
			for (int i = 0; i < list.size(); i++) {
				selectMap.put(i, i); 
				stateMap.put(i, true); 
			}
			adapter.notifyDataSetChanged();
			load_edit_video_selectall.setVisibility(View.VISIBLE);
			load_edit_video_selectall_tip.setVisibility(View.VISIBLE);
			load_edit_video_selectnone.setVisibility(View.GONE);
			load_edit_video_selectnone_tip.setVisibility(View.GONE);
		}
	});
	load_edit_video_selectall.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Empties both maps, so the redraw shows every row unselected.
			selectMap.clear();
			stateMap.clear(); 
			adapter.notifyDataSetChanged();
			load_edit_video_selectall.setVisibility(View.GONE);
			load_edit_video_selectall_tip.setVisibility(View.GONE);
			load_edit_video_selectnone.setVisibility(View.VISIBLE);
			load_edit_video_selectnone_tip.setVisibility(View.VISIBLE);
		}
	});
	load_edit_video_delete.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) { 
			if (!selectMap.isEmpty()) {
				showTipDialog(getString(R.string.isDeleteSelecte));
				dialog.setOnBtnClickL(
	                  new OnBtnClickL() {
	                      @Override public void onBtnClick() {
	                          dialog.dismiss();
	                          // With three selected entries the count goes 3, 2, 1, 0, so the
	                          // rebuild and toast run once, inside the third iteration.
	                          surplusCount = selectMap.size();
	                          boolean deleteFail = false;
	                          showProgress(getString(R.string.deleteNow));
	                          Iterator iter = selectMap.entrySet().iterator();   
	                          while(iter.hasNext()){
	                      		  Map.Entry<Integer, Integer> entry = (Map.Entry<Integer, Integer>) iter.next();
	                      		  // The value is the row position stored at selection time, used
	                      		  // as an index into list.
	                      		  int entryValue = entry.getValue();
	                      		  String selectName = list.get(entryValue);
	                      		  final File deleteFile = new File(BitmapUtils.getSDPath()+"/DVRvideo/"+selectName);
	                      		  // Only plain files are deleted; the exists check after it covers
	                      		  // both a failed delete and a directory at that path, and either
	                      		  // one marks the pass as failed.
	                      		  if (deleteFile.isFile()) {
	                      			  deleteFile.delete();
	                      		  }
	                      		  if (deleteFile.exists()) {
	                      			  deleteFail = true;
	                      		  }
	                      		  surplusCount--;
	                      		  if (surplusCount == 0) {
	                      			  // The list is rebuilt from the folder, keeping names with
	                      			  // "MOV", as getFileName does.
	                      			  list.clear();
	                      			  // Clearing both maps resets every row to unselected; list is
	                      			  // refilled in place, so the object handed to CommonAdapter
	                      			  // in init is the one that changes.
	                      			  stateMap.clear();
	                      			  selectMap.clear();
	                      			  File file = new File(BitmapUtils.getSDPath()+"/DVRvideo");
	                         		  String[] fileList = file.list();
	                         		  for(int i = 0 ;fileList != null && i<fileList.length;i++){
	                         			if(fileList[i].contains("MOV")){
	                                    		
	                                    		list.add(fileList[i]);
	                                    	}
	                         		  }
	                                    adapter.notifyDataSetChanged();
	                      			  kProgressHUD.dismiss();
	                      			  load_edit_video_selectall.setVisibility(View.GONE);
	                      			  load_edit_video_selectall_tip.setVisibility(View.GONE);
	                      			  load_edit_video_selectnone.setVisibility(View.VISIBLE);
	                      			  load_edit_video_selectnone_tip.setVisibility(View.VISIBLE);
	                      			  // One toast for the whole pass: the failure text if any
	                      			  // selected path still existed afterwards.
	                      			  Toast.makeText(getActivity(), deleteFail ? R.string.deleteFail : R.string.deleteSuccess, Toast.LENGTH_SHORT).show();
	                      		  }
	                          
	                      			}
	                      		}
	                  },
	                  new OnBtnClickL() {
	                      @Override public void onBtnClick() {
	                          dialog.dismiss();
	                      }
	                  });
			}else {
				Toast.makeText(getActivity(), R.string.pleaseSelectedFiles, Toast.LENGTH_SHORT).show();
			}
			
		}
	});
  }

  @Override
  protected void loadData() {

  }

}

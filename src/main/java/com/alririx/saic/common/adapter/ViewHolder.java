/*
 * Row holder for CommonAdapter: get either inflates a row and tags it with a new holder, or
 * returns the holder already in a recycled row's tag. The setters look their views up through a
 * per-row cache before filling them.
 */
package com.alririx.saic.common.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A list row and the views found in it, kept as the row's tag so a recycled row is reused.
 */
public class ViewHolder {
	private final SparseArray<View> mViews = new SparseArray<View>();
	private final View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		mConvertView.setTag(this);
	}

	/**
	 * The holder of convertView, or a new row of layoutId when there is none to recycle.
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		// A missing tag or a tag of another type means the row can't be reused. The layout of a
		// recycled row is not checked, so one adapter should use one row layout.
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			return new ViewHolder(context, parent, layoutId);
		}
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	/**
	 * The view viewId of this row (found once, then kept).
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			// A missing id is cached as null, which SparseArray.get can't tell from absent, so it
			// is searched again next time.
			mViews.put(viewId, view);
		}
		return (T) view;
	}

	public ViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	/**
	 * 加载图片：shows the image at url (http:// or file://) in the ImageView viewId, through
	 * Universal Image Loader.
	 */
	public ViewHolder setImageByUrl(int viewId, String url, Context context) {
		ImageView view = getView(viewId);
		ImageLoader.getInstance().displayImage(url, view);
		return this;
	}
}

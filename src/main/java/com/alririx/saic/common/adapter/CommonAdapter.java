/*
 * Base list adapter that reads straight from the caller's list and leaves row filling to convert,
 * with rows recycled through ViewHolder.
 */
package com.alririx.saic.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over the list it is given (the same instance: callers refill it and call
 * notifyDataSetChanged). Each row is the layout itemLayout, filled by {@link #convert}.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
	protected final Context mContext;
	protected final List<T> mDatas;
	protected final int mItemLayoutId;

	public CommonAdapter(Context context, List<T> datas, int itemLayoutId) {
		mContext = context;
		mDatas = datas;
		mItemLayoutId = itemLayoutId;
	}

	@Override
	public int getCount() {
		// A null list counts as empty here, but getItem still needs a list that is not null.
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is refilled or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId);
		// convert runs for new and recycled rows alike, so it must set every view it uses or the
		// old row's values remain.
		convert(holder, position, getItem(position));
		return holder.getConvertView();
	}

	/**
	 * 填充条目：fills the row of item, at position in the list.
	 */
	public abstract void convert(ViewHolder helper, int position, T item);
}

/*
 * Backs a list view with the given list without copying it, so changes to that list show after
 * notifyDataSetChanged; subclasses supply getView and inflate rows with mLI.
 */
package com.talvirio.perm.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * An adapter over a list; subclasses make the rows with the inflater mLI.
 */
public abstract class SimpleBaseAdapter<T> extends BaseAdapter {

	protected LayoutInflater mLI;
	protected List<T> mData;

	public SimpleBaseAdapter(Context context, List<T> data) {
		mLI = LayoutInflater.from(context);
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when rows move.
		return position;
	}
}

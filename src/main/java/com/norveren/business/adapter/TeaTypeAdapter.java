package com.norveren.business.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norveren.business.R;
import com.norveren.business.entry.TeaType;

public class TeaTypeAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private TeaType[] mItems;

	public TeaTypeAdapter(Context context, TeaType[] items) {
		mInflater = LayoutInflater.from(context);
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lv_tea_type, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv)).setText(mItems[position].getName());
		return convertView;
	}
}

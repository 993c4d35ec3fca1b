/*
 * Fills each list row from a Function, setting its icon and title from the stored resource ids. A
 * new row is the given layout inflated inside a new LinearLayout, and a recycled row is reused as
 * that wrapper.
 */
package com.melvera.echoutility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class FunctionListItemAdapter extends ArrayAdapter<Function> {
	private int mItemLayoutResId = 0;

	public FunctionListItemAdapter(Context context, int resource,
			List<Function> objects) {
		super(context, resource, objects);

		mItemLayoutResId = resource;
	}

	/**
	 * No view holder is kept, so findViewById runs on every bind. The layout must contain
	 * imgFuncItemIcon and txtFuncItemTitle.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout itemView;

		if (convertView == null) {
			itemView = new LinearLayout(getContext());

			String service = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(
					service);
			li.inflate(mItemLayoutResId, itemView, true);
		} else {
			itemView = (LinearLayout) convertView;
		}

		Function func_item = getItem(position);

		ImageView imgFuncItemIcon = (ImageView) itemView
				.findViewById(R.id.imgFuncItemIcon);
		imgFuncItemIcon.setImageResource(func_item.mIconResId);

		TextView txtFuncItemTitle = (TextView) itemView
				.findViewById(R.id.txtFuncItemTitle);
		txtFuncItemTitle.setText(func_item.mTitleResId);

		return itemView;
	}
}

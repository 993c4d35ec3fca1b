/*
 * Shows a list of Feature rows, each with a title and a nested ListView of that feature's options,
 * built with OptionListItemAdapter. getView sizes the nested list to fit every option. It also
 * installs an OnOptionItemClickListener carrying the feature's title resource id, which forwards
 * option clicks to the one listener set through setOnFeatureOptItemClickListener. That callback
 * receives only the title id and the option position.
 */
package com.melvera.echoutility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class FeatureListItemAdapter extends ArrayAdapter<Feature> {

	public FeatureListItemAdapter(Context context, int resource,
			float opt_item_height, List<Feature> objects) {
		super(context, resource, objects);
		
		mItemLayoutResId = resource;
		mOptItemHeight = opt_item_height;
	}

	/**
	 * Field initializers run before the constructor body, so these defaults don't overwrite the
	 * values the constructor sets.
	 */
	private int mItemLayoutResId = 0;
	private float mOptItemHeight;
	private OnFeatureOptItemClickListener mListener = null;

	public interface OnFeatureOptItemClickListener {
		void onFeatureOptItemClick(int feature_title_id, int opt_item_position);
	}

	public void setOnFeatureOptItemClickListener(
			OnFeatureOptItemClickListener listener) {
		mListener = listener;
	}

	private class OnOptionItemClickListener implements AdapterView.OnItemClickListener {
		private int mFeatureTitleId;

		public OnOptionItemClickListener(int feature_title_id) {
			mFeatureTitleId = feature_title_id;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Option clicks that arrive before a listener is set are dropped.
			if (mListener != null) {
				mListener.onFeatureOptItemClick(mFeatureTitleId, position);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout itemView;
		
		if (convertView == null) 
		{
			// A new row wraps the inflated layout in a LinearLayout. A recycled row is that
			// wrapper, which is why the cast below holds.
			itemView = new LinearLayout(getContext());

			String service = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(service);
			li.inflate(mItemLayoutResId, itemView, true);
		} 
		else 
		{
			itemView = (LinearLayout) convertView;
		}

		Feature feature_item = getItem(position);

		TextView txtTitle = (TextView) itemView.findViewById(R.id.txtFeatureTitle);
		txtTitle.setText(feature_item.mTitleResId);

		ListView listOptions = (ListView) itemView.findViewById(R.id.listOptions);

		// A new option adapter is built on every bind, whether or not the row is recycled.
		OptionListItemAdapter itemAdapter = new OptionListItemAdapter(getContext(), R.layout.optlist_item_view, feature_item.mOptionList);
		listOptions.setAdapter(itemAdapter);

		// extend the list view according to the number of items in it.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				Math.round(mOptItemHeight * feature_item.mOptionList.size()));
		// The height is the option count times mOptItemHeight, rounded. For example, 3 options at
		// 48.5 give 145.5, which rounds to 146 pixels.
		listOptions.setLayoutParams(lp);

		listOptions.setOnItemClickListener(new OnOptionItemClickListener(
				feature_item.mTitleResId));

		return itemView;
	}
}

/*
 * Adapts Option items to list rows that show the caption, plus a check image only for checked
 * options.
 */
package com.melvera.echoutility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class OptionListItemAdapter extends ArrayAdapter<Option> {
    private int mItemLayoutResId;
    public OptionListItemAdapter(Context context, int resource, List<Option> objects) {
        super(context, resource, objects);
        mItemLayoutResId = resource;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout itemView;
        // Rows are recycled when given. New rows wrap the inflated item layout in a LinearLayout,
        // which is why convertView can be cast back to LinearLayout.
        if (convertView == null){
            itemView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(mItemLayoutResId, itemView, true);
        } else {
            itemView = (LinearLayout) convertView;
        }
        Option opt_item = getItem(position);
        TextView txtCaption = (TextView)itemView.findViewById(R.id.txtOptCaption);
        txtCaption.setText(opt_item.mCaptionResId);
        View imgChecked = itemView.findViewById(R.id.imgChecked);
        // Both branches set visibility, because a recycled row may still show the check from the
        // option it displayed before.
        if (opt_item.mChecked ) {
            imgChecked.setVisibility(View.VISIBLE);
        } else {
            imgChecked.setVisibility(View.GONE);
        }
        return itemView;
    }
}

/*
 * Adapts a list of Information items to list rows, each showing a caption string resource and an
 * optional content text.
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

public class InfoListItemAdapter extends ArrayAdapter<Information> {
    private int mItemLayoutResId;

    public InfoListItemAdapter(Context context, int resource, List<Information> objects){
        super(context, resource, objects);
        mItemLayoutResId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout itemView;
        // A recycled row is reused as it is. Otherwise a LinearLayout is created and the item
        // layout is inflated into it as a child, so every row this adapter returns, and any
        // convertView handed back to it, is a LinearLayout.
        if (convertView == null){
            itemView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(mItemLayoutResId, itemView, true);
        } else {
            itemView = (LinearLayout) convertView;
        }

        Information info_item = getItem(position);


        TextView txtCaption = (TextView)itemView.findViewById(R.id.txtInfoCaption);
        txtCaption.setText(info_item.mCaptionResId);

        TextView txtContent = (TextView)itemView.findViewById(R.id.txtInfoContent);
        // Null content is shown as empty text, so a recycled row never keeps the previous item's
        // text.
        txtContent.setText(info_item.mContext == null ? "" : info_item.mContext);
        
        return itemView;
    }

}

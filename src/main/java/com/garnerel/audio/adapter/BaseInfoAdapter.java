/*
 * Binds a list of NameValue rows to a ListView. Each row view is inflated once from the given
 * layout, and its two text views are cached in a ViewHolder stored as the view's tag, so recycled
 * rows skip the lookups.
 */
package com.garnerel.audio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garnerel.audio.R;
import com.garnerel.audio.bean.NameValue;

import java.util.List;

/**
 * List adapter showing one NameValue per row: name and value.
 */
public class BaseInfoAdapter extends ArrayAdapter<NameValue> {

    private int resourceId;

    /**
     * textViewResourceId is the row layout. It must contain item_name and item_value.
     */
    public BaseInfoAdapter(Context context, int textViewResourceId, List<NameValue> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NameValue nameValue = getItem(position);
        View view;
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with a null parent, so the layout params on the row's root in XML are not
            // applied.
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            viewHolder = new ViewHolder();
            viewHolder.tvName = view.findViewById(R.id.item_name);
            viewHolder.tvValue = view.findViewById(R.id.item_value);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            // A recycled view is expected to carry the ViewHolder set when it was inflated in the
            // branch above.
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.tvName.setText(nameValue.name);
        viewHolder.tvValue.setText(nameValue.value);
        return view;
    }

    class ViewHolder {
        TextView tvName;
        TextView tvValue;
    }
}

/*
 * Shows each UsbInterfaceInfo as one row with its interface name, class name and endpoint name in
 * three text views. getView reuses recycled rows through a ViewHolder kept in the row's tag, so
 * the views are looked up only once per inflated row.
 */
package com.garnerel.audio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garnerel.audio.R;
import com.garnerel.audio.bean.UsbInterfaceInfo;

import java.util.List;

public class AdditionalInfoAdapter extends ArrayAdapter<UsbInterfaceInfo> {

    /**
     * Layout inflated for every row; it must contain the three ids that getView looks up.
     */
    private int resourceId;

    public AdditionalInfoAdapter(Context context, int textViewResourceId, List<UsbInterfaceInfo> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UsbInterfaceInfo info = getItem(position);
        View view;
        ViewHolder viewHolder;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            viewHolder = new ViewHolder();
            viewHolder.tvInterfaceName = view.findViewById(R.id.item_interfacename);
            viewHolder.tvClassName = view.findViewById(R.id.item_classname);
            viewHolder.tvEndpointName = view.findViewById(R.id.item_endpointname);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            // A recycled row was inflated here, so its tag is always this adapter's ViewHolder.
            viewHolder = (ViewHolder) view.getTag();
        }
        // All three texts are set on every call, so a reused row never keeps the previous item's
        // text.
        viewHolder.tvInterfaceName.setText(info.interfaceName);
        viewHolder.tvClassName.setText(info.className);
        viewHolder.tvEndpointName.setText(info.endpointName);
        return view;
    }

    class ViewHolder {
        TextView tvInterfaceName;
        TextView tvClassName;
        TextView tvEndpointName;
    }
}

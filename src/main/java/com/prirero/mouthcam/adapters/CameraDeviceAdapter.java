/*
 * Renders each camera device as a row whose icon depends on the camera type and whose spinner or
 * tick depends on the connection state. getView reuses a recycled row when one is passed in and
 * keeps its child views in an ItemHolder tag, so lookups happen only when a row is first inflated.
 * The adapter reads the same list the caller passed in, so changes to that list show after
 * notifyDataSetChanged.
 */
package com.prirero.mouthcam.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirero.mouthcam.R;
import com.prirero.mouthcam.common.CameraManager;
import com.prirero.mouthcam.models.CameraDevice;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.ArrayList;

public class CameraDeviceAdapter extends ArrayAdapter<CameraDevice> {
    Context context;
    ArrayList<CameraDevice> data;

    public CameraDeviceAdapter(Context context, int resourceId,
                                          ArrayList<CameraDevice> data) {
        super(context, resourceId, data);
        this.context = context;
        // Kept so getView can read items by position. It is the same list given to the superclass,
        // so both see the same edits.
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder = null;

        if (row == null) {
            // The context is cast to Activity to get its inflater, so this adapter has to be built
            // with an Activity context.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // The layout is fixed here, so the resource id given to the constructor only reaches
            // the superclass.
            row = inflater.inflate(R.layout.family_member_list_item, parent, false);
            holder = new ItemHolder();
            holder.imgIcon = row.findViewById(R.id.icon);
            holder.txtName = row.findViewById(R.id.title);
            holder.progress = row.findViewById(R.id.progress);
            holder.iv_tick = row.findViewById(R.id.iv_tick);
            row.setTag(holder);
        } else {
            holder = (ItemHolder) row.getTag();
        }

        // The new-camera type shows a fixed label instead of a device name, and both Wi-Fi
        // versions share the Wi-Fi icon. A type that matches no branch keeps the name and icon
        // left from the row's previous use.
        if(data.get(position).getCameraType() == CameraManager.CAMERA_TYPE_NEW){
            holder.txtName.setText("Add New Camera");
            holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.ic_add_24));
        }else
        if(data.get(position).getCameraType() == CameraManager.CAMERA_TYPE_USB){
            CameraDevice member = data.get(position);
            holder.txtName.setText(member.getName());
            holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.ic_cable_24));
        }else if(data.get(position).getCameraType() == CameraManager.CAMERA_TYPE_WIFI_VERSION_1){
            CameraDevice member = data.get(position);
            holder.txtName.setText(member.getName());
            holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.ic_wifi_24));
        }else if(data.get(position).getCameraType() == CameraManager.CAMERA_TYPE_WIFI_VERSION_2){
            CameraDevice member = data.get(position);
            holder.txtName.setText(member.getName());
            holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.ic_wifi_24));
        }else if(data.get(position).getCameraType() == CameraManager.CAMERA_TYPE_PHONE){
            CameraDevice member = data.get(position);
            holder.txtName.setText(member.getName());
            holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.ic_camera_back_24));
        }

        // Each of the three known states sets both indicators, because a recycled row may still
        // show another device's spinner or tick.
        if(data.get(position).getConnectionState() == CameraManager.CAMERA_CONNECTION_STATE_NOT_CONNECTED){
            holder.progress.setVisibility(View.GONE);
            holder.iv_tick.setVisibility(View.GONE);
        }else if(data.get(position).getConnectionState() == CameraManager.CAMERA_CONNECTION_STATE_CONNECTING){
            holder.progress.setVisibility(View.VISIBLE);
            holder.iv_tick.setVisibility(View.GONE);
        }else if(data.get(position).getConnectionState() == CameraManager.CAMERA_CONNECTION_STATE_CONNECTED){
            holder.progress.setVisibility(View.GONE);
            holder.iv_tick.setVisibility(View.VISIBLE);
        }

        return row;
    }

    /**
     * Caches a row's child views on the row itself through setTag.
     */
    public static class ItemHolder {
        public ImageView imgIcon;
        TextView txtName;
        CircularProgressIndicator progress;
        public ImageView iv_tick;
    }
}

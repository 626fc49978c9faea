/*
 * Fills a list of family members. Each row shows a round badge with the name's initials, the name,
 * and a tick for the member whose user id matches the selected profile in SessionManager. Rows
 * flagged as add-new show a plus icon and no tick. Row views are recycled through ItemHolder, so
 * every bind sets each view afresh.
 */
package com.prirero.mouthcam.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.prirero.mouthcam.R;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.Utils;
import com.prirero.mouthcam.db.Person;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.ArrayList;

/**
 * One row per family member, plus the leading "add new" row. The member currently selected in the
 * session carries the tick.
 */
public class FamilyMemberAdapter extends ArrayAdapter<Person> {
    Context context;
    /**
     * This is the same list the ArrayAdapter holds; getView reads rows from it by position, so
     * changes to it show after notifyDataSetChanged.
     */
    ArrayList<Person> data;

    public FamilyMemberAdapter(Context context, int resourceId,
                               ArrayList<Person> data) {
        super(context, resourceId, data);
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder = null;

        // A new row is inflated and its child views are looked up once; reused rows take them from
        // the tag.
        if (row == null) {
            // Like CameraDeviceAdapter, the context has to be an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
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

        Person member = data.get(position);
        // Nothing is loading in this list, so the spinner never shows.
        holder.progress.setVisibility(View.GONE);

        if (member.isAddNewType()) {
            holder.txtName.setText("Add New Member");
            holder.imgIcon.setImageDrawable(context.getDrawable(R.drawable.ic_add_24));
            // The tick is set in both branches so that a recycled row never keeps the tick of the
            // member it showed before.
            holder.iv_tick.setVisibility(View.GONE);
        } else {
            // A null name is shown as empty text and gives an empty badge.
            String name = member.getName() == null ? "" : member.getName();
            holder.txtName.setText(name);
            // Initials are upper-cased here because getNameInitial keeps the case it finds: "ann
            // lee" shows "AL".
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .bold()
                    .fontSize(40)
                    .textColor(Color.parseColor("#2757C3"))
                    .endConfig()
                    .buildRound(Utils.getNameInitial(name).toUpperCase(), Color.parseColor("#E9F1FF"));
            holder.imgIcon.setImageDrawable(drawable);
            holder.iv_tick.setVisibility(isSelectedProfile(member) ? View.VISIBLE : View.GONE);
        }

        return row;
    }

    /**
     * A missing or unreadable selected profile counts as no selection.
     */
    boolean isSelectedProfile(Person member) {
        try {
            Person selected = SessionManager.getInstance(context).getSelected_Profile();
            // The profile is read from preferences and parsed on each row bind, and members match
            // by user id alone.
            return selected != null && selected.getUser_id() == member.getUser_id();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Holds the looked-up child views of one row, stored as that row's tag.
     */
    public static class ItemHolder {
        public ImageView imgIcon;
        TextView txtName;
        CircularProgressIndicator progress;
        public ImageView iv_tick;
    }
}

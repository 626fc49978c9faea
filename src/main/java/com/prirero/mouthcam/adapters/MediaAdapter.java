/*
 * Shows media items as thumbnails with a checkbox for multi-select, and opens images in a
 * swipeable viewer or videos in a player. Selection changes come from several places: a tap while
 * anything is selected, a long press when nothing is, a tap on the checkbox area, and selected
 * flags on the gallery fragments' static lists. Each change reports to the MediaSelection listener
 * and animates the item's inset margin. showViewer builds its image list from whichever gallery
 * tab GalleryFragment reports as current.
 */
package com.prirero.mouthcam.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.prirero.mouthcam.R;
import com.prirero.mouthcam.VideoPlayer;
import com.prirero.mouthcam.common.OnSwipeTouchListener;
import com.prirero.mouthcam.db.Media;
import com.prirero.mouthcam.listeners.MediaSelection;
import com.prirero.mouthcam.v2.AviPlayer;
import com.prirero.mouthcam.v2.Home;
import com.prirero.mouthcam.v2.fragments.GalleryFragment;
import com.prirero.mouthcam.v2.fragments.GalleryLocalFragment;
import com.prirero.mouthcam.v2.fragments.GalleryOnlineFragment;
import com.prirero.mouthcam.views.FilesView;
import com.stfalcon.imageviewer.StfalconImageViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaAdapter extends ArrayAdapter<Media> {

    Context ctx;
    /**
     * Keys are media URLs. A URL present here makes the item show as checked when its view is
     * bound.
     */
    HashMap<String, Boolean> selection;
    MediaSelection selectionListener;

    public MediaAdapter(Context context, ArrayList<Media> mediaList, HashMap<String, Boolean> curSelection, MediaSelection listener) {
        super(context, 0, mediaList);
        this.ctx = context;
        selection = curSelection;
        selectionListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are recycled, so each child view below is set again and its listeners are
        // reattached on every call, replacing the ones bound to the earlier item.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.media_item, parent, false);
        }

        Media mediaModel = getItem(position);
        ImageView iv_thumbnail = convertView.findViewById(R.id.media_thumbnail);
        CheckBox checkbox = convertView.findViewById(R.id.checkbox);
        FrameLayout fl_container = convertView.findViewById(R.id.fl_container);
        FrameLayout fl_container_checkbox = convertView.findViewById(R.id.fl_container_checkbox);
        ImageView iv_play_icon = convertView.findViewById(R.id.iv_play_icon);

        // A null or empty thumbnail URL both count as missing, and then Glide loads the full media
        // URL instead.
        if(mediaModel.getThumbnail_url() != null && !mediaModel.getThumbnail_url().equals(""))
            Glide.with(ctx).load(mediaModel.getThumbnail_url()).into(iv_thumbnail);
        else
            Glide.with(ctx).load(mediaModel.getUrl()).into(iv_thumbnail);

        // Any file type other than "image" is treated as video and gets the play overlay.
        if(mediaModel.getFileType().equals("image")){
            iv_play_icon.setVisibility(View.GONE);
        }else
            iv_play_icon.setVisibility(View.VISIBLE);

        // The checked state comes from the selection map first, and checkIfAlreadySelectedOrNot
        // may then turn it on from the gallery lists.
        checkbox.setChecked(selection.containsKey(mediaModel.getUrl()));

        if(checkbox.isChecked())
            setMargins(fl_container, 50);
        else
            setMargins(fl_container, 0);

        // Setting performClick before the programmatic click lets the checked-change listener
        // below accept it, since isPressed is false for a click not made by touch.
        fl_container_checkbox.setOnClickListener(view -> {
            performClick = true;
            checkbox.performClick();
        });

        iv_thumbnail.setOnClickListener(view -> {
            // While any item is selected, in this adapter's map or by the shared count in Home, a
            // tap toggles selection instead of opening the media.
            if(selection.size() > 0 || Home.selectionCount.getValue() > 0){
                if(checkbox.isChecked())
                    checkbox.setChecked(false);
                else
                    checkbox.setChecked(true);

                selectionListener.OnSelected(mediaModel.getMedia_id(), checkbox.isChecked(), true);

                if(checkbox.isChecked())
                    setMargins(fl_container, 50);
                else
                    setMargins(fl_container, 0);

            }else{
                if(mediaModel.getFileType().equals("image")) {
                    showViewer(mediaModel.getUrl());
                }else{
                    Log.e("URL", mediaModel.getUrl());
                    // A URL ending in ".avi" goes to AviPlayer; the rest go to VideoPlayer.
                    if(mediaModel.getUrl().toLowerCase().endsWith(".avi")){
                        Intent intent = new Intent(ctx, AviPlayer.class);
                        intent.putExtra("videoPath", mediaModel.getUrl());
                        ctx.startActivity(intent);
                    }else {
                        Intent intent = new Intent(ctx, VideoPlayer.class);
                        intent.putExtra("url", mediaModel.getUrl());
                        ctx.startActivity(intent);
                    }
                }
            }
        });


        // The swipe listener takes the touches, so its onClick forwards to the thumbnail's click
        // handler above. A long press starts selection only when the map is empty.
        iv_thumbnail.setOnTouchListener(new OnSwipeTouchListener(ctx) {
            public void onLongClick() {
                super.onLongClick();
                if(selection.size() == 0){
                    checkbox.setChecked(true);
                    selectionListener.OnSelected(mediaModel.getMedia_id(), checkbox.isChecked(), true);

                    if(checkbox.isChecked())
                        setMargins(fl_container, 50);
                    else
                        setMargins(fl_container, 0);
                }
            }
            public void onClick(){
                super.onClick();
                iv_thumbnail.performClick();
            }
        });

        // Only real presses or flagged programmatic clicks are handled, so setChecked calls made
        // during binding do not notify the listener again. The flag is reset here so the next
        // unflagged change is ignored.
        checkbox.setOnCheckedChangeListener((compoundButton, b) -> {
            if(compoundButton.isPressed() || performClick){
                performClick = false;
                if(b)
                    setMargins(fl_container, 50);
                else
                    setMargins(fl_container, 0);

                selectionListener.OnSelected(mediaModel.getMedia_id(), b, true);
            }
        });

        checkIfAlreadySelectedOrNot(checkbox, mediaModel, fl_container);
        return convertView;
    }

    /**
     * Shared by all rows: a checkbox-area tap sets it, and the next accepted checked change clears
     * it.
     */
    boolean performClick = false;
    /**
     * Last margin written by any running animation. Rows share it, so a deselect animates from
     * whatever margin was most recently set on any item.
     */
    int previousMargin = 0;
    ValueAnimator animator;
    FilesView filesView;
    boolean isSelectionMode = false;

    /**
     * Marks the item checked when a matching URL in either gallery list has its selected flag set,
     * and reports it with a last argument of false, unlike the true passed on user taps. Items
     * without the flag keep their current state.
     */
    public void checkIfAlreadySelectedOrNot(CheckBox checkbox, Media mediaModel, FrameLayout fl_container){
        if(GalleryLocalFragment.localFilesList != null) {
            for (int i = 0; i < GalleryLocalFragment.localFilesList.size(); i++) {
                if (GalleryLocalFragment.localFilesList.get(i).getUrl().equals(mediaModel.getUrl()))
                    if(GalleryLocalFragment.localFilesList.get(i).isSelected()) {
                        checkbox.setChecked(true);
                        selectionListener.OnSelected(mediaModel.getMedia_id(), checkbox.isChecked(), false);

                        if (checkbox.isChecked())
                            setMargins(fl_container, 50);
                        else
                            setMargins(fl_container, 0);
                    }
            }
        }

        if(GalleryOnlineFragment.onlineFilesList != null) {
            for (int i = 0; i < GalleryOnlineFragment.onlineFilesList.size(); i++) {
                if (GalleryOnlineFragment.onlineFilesList.get(i).getUrl().equals(mediaModel.getUrl()))
                    if(GalleryOnlineFragment.onlineFilesList.get(i).isSelected()) {
                        checkbox.setChecked(true);
                        selectionListener.OnSelected(mediaModel.getMedia_id(), checkbox.isChecked(), false);

                        if (checkbox.isChecked())
                            setMargins(fl_container, 50);
                        else
                            setMargins(fl_container, 0);
                    }
            }
        }
    }

    /**
     * Animates all four margins over 100 ms. A target of 50 runs from 0 up to 50, and any other
     * value runs from previousMargin down to 0, so 0 and 50 are the only targets that behave as
     * named. Nothing is animated when the view's layout params carry no margins.
     */
    private void setMargins(View v, int newMargin) {

        if(newMargin == 50)
            animator = ValueAnimator.ofInt(0,50);
        else
            animator = ValueAnimator.ofInt(previousMargin,0);

        animator.setDuration(100);

        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams =
                    (ViewGroup.MarginLayoutParams) v.getLayoutParams();

            animator.addUpdateListener(valueAnimator -> {
                int animatedValue = (int) valueAnimator.getAnimatedValue();
                marginLayoutParams.setMargins(animatedValue, animatedValue, animatedValue, animatedValue);
                previousMargin = animatedValue;
                v.requestLayout();
            });
            animator.start();
        }
    }

    private void showViewer(String imgUrl){
        List<String> images = new ArrayList<>();
        int selectedPos = 0;
        // Screen 1 draws from the local list, and any other value draws from the online list. Only
        // image entries are counted, so the start position skips videos: for image, video, image
        // with the second image tapped, the viewer gets two URLs and starts at 1.
        if(GalleryFragment.currentScreen == 1){
            if(GalleryLocalFragment.localFilesList != null){
                int i = 0;
                for(Media media : GalleryLocalFragment.localFilesList){
                    if(media.getFileType().equals("image")){
                        images.add(media.getUrl());
                        if(media.getUrl().equals(imgUrl)){
                            selectedPos = i;
                        }
                        i++;
                    }
                }
            }
        }else{
            if(GalleryOnlineFragment.onlineFilesList != null){
                int i = 0;
                for(Media media : GalleryOnlineFragment.onlineFilesList){
                    if(media.getFileType().equals("image")){
                        images.add(media.getUrl());
                        if(media.getUrl().equals(imgUrl)){
                            selectedPos = i;
                        }
                        i++;
                    }
                }
            }
        }

        // Each viewer page loads its URL through Glide into the viewer's image view.
        new StfalconImageViewer.Builder<>(ctx, images, (view, image) -> Glide.with(ctx).load(image).into(view)).withStartPosition(selectedPos).show();
    }
}

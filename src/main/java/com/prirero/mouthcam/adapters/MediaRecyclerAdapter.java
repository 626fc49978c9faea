package com.prirero.mouthcam.adapters;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.mouthcam.models.FileViewModel;
import com.prirero.mouthcam.views.FilesView;

import java.util.ArrayList;

/**
 * Gallery list with one row per date group; each row is a FilesView showing that group's
 * thumbnails.
 */
public class MediaRecyclerAdapter extends RecyclerView.Adapter<MediaRecyclerAdapter.ViewHolder> {

    ArrayList<FileViewModel> viewModelList;

    public MediaRecyclerAdapter(ArrayList<FileViewModel> viewModelList) {
        this.viewModelList = viewModelList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A plain FrameLayout row lets each bind swap in a new FilesView.
        FrameLayout container = new FrameLayout(parent.getContext());
        container.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(container);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // FilesView.setData inflates its layout into the view each time it is called, so a
        // recycled row gets a fresh FilesView instead of a second setData on the old one.
        FileViewModel model = viewModelList.get(position);
        FilesView filesView = new FilesView(holder.container.getContext(), model);
        filesView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        filesView.setData(model);
        // Clearing first keeps exactly one FilesView per row. Without it, recycled rows would
        // stack old groups.
        holder.container.removeAllViews();
        holder.container.addView(filesView);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return viewModelList == null ? 0 : viewModelList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        FrameLayout container;

        public ViewHolder(@NonNull FrameLayout itemView) {
            super(itemView);
            container = itemView;
        }
    }
}

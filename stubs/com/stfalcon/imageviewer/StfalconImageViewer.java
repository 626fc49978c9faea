// Stand-in for the StfalconImageViewer library (com.stfalcon.imageviewer), which is not served.
// new StfalconImageViewer.Builder<>(context, images, loader).withStartPosition(n).show() opens a
// full-screen dialog with a ViewPager of ImageViews over the images, starting at position n, each
// page loaded through the ImageLoader. Back closes it.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Each page is a plain ImageView in a ViewPager, so this stub has no pinch zoom and no
 * swipe-to-dismiss, unlike the library; only back closes the dialog.
 */
public class StfalconImageViewer<T> {

    private final Dialog dialog;

    private StfalconImageViewer(Builder<T> builder) {
        Context context = builder.context;
        final List<T> images = builder.images;
        final ImageLoader<T> loader = builder.loader;

        ViewPager pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                container.addView(imageView);
                if (loader != null) {
                    loader.loadImage(imageView, images.get(position));
                }
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        int start = Math.max(0, Math.min(builder.startPosition, images.size() - 1));
        pager.setCurrentItem(start, false);

        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(pager, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setCancelable(true);
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> loader;
        private int startPosition;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = images == null ? new ArrayList<>() : new ArrayList<>(images);
            this.loader = imageLoader;
        }

        public Builder<T> withStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public StfalconImageViewer<T> show() {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<>(this);
            viewer.dialog.show();
            return viewer;
        }
    }
}

/*
 * Shows one date group of media in a grid, with a checkbox that selects or clears the whole group.
 * setData must be called before anything else: it inflates the layout, creates the selection map,
 * formats the date, copies the media into files and attaches a MediaAdapter that shares the map.
 * Selection changes come from the group checkbox, the date label or the adapter's OnSelected
 * callback. Each change updates the map, the static file lists of GalleryLocalFragment and
 * GalleryOnlineFragment, and the shared counter Home.selectionCount.
 */
package com.prirero.mouthcam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirero.mouthcam.R;
import com.prirero.mouthcam.adapters.MediaAdapter;
import com.prirero.mouthcam.common.WrappingGridView;
import com.prirero.mouthcam.db.Media;
import com.prirero.mouthcam.listeners.MediaSelection;
import com.prirero.mouthcam.models.FileViewModel;
import com.prirero.mouthcam.v2.Home;
import com.prirero.mouthcam.v2.fragments.GalleryLocalFragment;
import com.prirero.mouthcam.v2.fragments.GalleryOnlineFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FilesView extends LinearLayout implements MediaSelection {

    /**
     * Counts entries in the selection map, which exists only after setData.
     */
    public int getSelectionCount() {
        return selection.size();
    }


    MediaAdapter adapter;
    ArrayList<Media> files;
    /**
     * Keyed by media id and handed to MediaAdapter in setData, so both read the same map.
     */
    HashMap<String, Boolean> selection;
    CheckBox checkbox;

    WrappingGridView gv_media;
    FileViewModel data;
    Context ctx;
    // Date
    TextView tv_date;

    /**
     * Set by a tap on the date label, so the checkbox listener treats that programmatic click like
     * a user press; the listener resets it.
     */
    boolean performClick = false;


    public FilesView(Context context, FileViewModel data) {
        this(context, null, data);
    }

    public FilesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.ctx = context;
    }

    public FilesView(Context context, AttributeSet attrs, FileViewModel data) {
        this(context, attrs, 0);
        this.ctx = context;
        this.data = data;
    }

    public FilesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.ctx = context;
    }

    public FilesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // adding my data to my object


    public void setData(FileViewModel data) {
        // The map and the child views are created here rather than in the constructors; init
        // inflates the layout again on every call.
        selection = new HashMap<>();
        init();
        this.data = data;

        files = new ArrayList<>();

        tv_date.setText(data.getDate());

        try {
            // Rewrites a day-month-year string as abbreviated month, day and year; the month name
            // follows the default locale.
            DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            // Strict parsing makes out-of-range parts such as month 13 throw, so the raw string is
            // kept.
            df.setLenient(false);
            Date date = df.parse(data.getDate());

            SimpleDateFormat newFormat = new SimpleDateFormat("MMM dd, yyyy");
            tv_date.setText(newFormat.format(date));

        } catch (Exception ex) {
            tv_date.setText(data.getDate());
        }

        for (int i = 0; i < data.getFilesList().size(); i++) {
            // Only the thumbnail url, url and media id are copied into each new Media.
            Media tmp = new Media();
            tmp.setThumbnail_url(data.getFilesList().get(i).getThumbnail_url());
            tmp.setUrl(data.getFilesList().get(i).getUrl());
            tmp.setMedia_id(data.getFilesList().get(i).getMedia_id());

            files.add(tmp);
        }

        adapter = new MediaAdapter(getContext(), files, selection, this);
        gv_media.setAdapter(adapter);

    }


    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Only ACTION_UP triggers performClick; every other action returns true, so the view
        // consumes the whole gesture.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            return performClick();

        } else {
            return true;
        }

    }

    public ArrayList<Media> getFiles() {
        return files;
    }

    private void init() {
        inflate(getContext(), R.layout.file_view_model, this);
        gv_media = findViewById(R.id.gv_media);
        checkbox = findViewById(R.id.checkbox);
        tv_date = findViewById(R.id.tv_date);

        gv_media.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming ACTION_MOVE keeps the grid from handling drags, while taps and other
                // actions still reach it.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        tv_date.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                performClick = true;
                // A tap on the date toggles the group checkbox as if it had been pressed.
                checkbox.performClick();
            }
        });

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // isPressed covers a direct touch and performClick covers a date tap; changes from
                // setChecked in OnSelected match neither and are ignored, so they never select or
                // clear the whole group.
                if (compoundButton.isPressed() || performClick) {
                    performClick = false;
                    // Sizes are compared before and after, e.g. 2 of 5 selected and then checked
                    // gives 5, so the counter grows by 3.
                    int before = selection.size();
                    for (int i = 0; i < files.size(); i++) {
                        if (b) {
                            selection.put(files.get(i).getMedia_id(), true);
                        } else {
                            selection.remove(files.get(i).getMedia_id());
                        }
                        // Each file's new state is mirrored into the fragment lists.
                        selectFileInMainActivity(files.get(i).getMedia_id(), b);
                    }
                    // The shared counter moves only by the files really added or removed.
                    Home.selectionCount.setValue(Home.selectionCount.getValue() + selection.size() - before);
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * Scans both static lists in full, skipping whichever is null, and sets the flag on every
     * entry whose id matches.
     */
    public void selectFileInMainActivity(String media_id, boolean b) {
        if (GalleryLocalFragment.localFilesList != null) {
            for (int k = 0; k < GalleryLocalFragment.localFilesList.size(); k++) {
                if (GalleryLocalFragment.localFilesList.get(k).getMedia_id().equals(media_id)) {
                    GalleryLocalFragment.localFilesList.get(k).setSelected(b);
                }
            }
        }

        if (GalleryOnlineFragment.onlineFilesList != null) {
            for (int k = 0; k < GalleryOnlineFragment.onlineFilesList.size(); k++) {
                if (GalleryOnlineFragment.onlineFilesList.get(k).getMedia_id().equals(media_id)) {
                    GalleryOnlineFragment.onlineFilesList.get(k).setSelected(b);
                }
            }
        }
    }

    public void clearSelection() {
        // Removes this group's entries from the shared counter before dropping them, e.g. counter
        // 7 with 3 here becomes 4.
        int count = Home.selectionCount.getValue();
        count = count - selection.size();
        Home.selectionCount.setValue(count);

        selection = new HashMap<>();
        adapter.notifyDataSetChanged();
    }


    @Override
    public void OnSelected(String media_id, boolean b, boolean counterincrement) {
        if (selection.containsKey(media_id) && b == false) {
            selection.remove(media_id);
            if (counterincrement) {
                int count = Home.selectionCount.getValue();
                count = count - 1;
                Home.selectionCount.setValue(count);
            }
            selectFileInMainActivity(media_id, b);

        } else {
            // Only ids not yet in the map raise the counter, so selecting an item again does not
            // count it twice.
            boolean added = !selection.containsKey(media_id);
            selection.put(media_id, b);
            if (counterincrement && added) {
                int count = Home.selectionCount.getValue();
                count = count + 1;
                Home.selectionCount.setValue(count);
            }
            selectFileInMainActivity(media_id, b);
        }

        // Checked only when the entry count equals the file count; setChecked does not press the
        // box, so the listener above leaves the selection alone.
        checkbox.setChecked(selection.size() == files.size());
    }
}

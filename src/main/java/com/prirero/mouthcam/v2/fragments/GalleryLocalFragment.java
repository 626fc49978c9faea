/*
 * Lists the selected profile's locally stored media, grouped by day and filtered to photos or
 * videos, and lets the user start an upload or delete selected items. loadPatientFiles is the main
 * path: it resets every panel, and shows the sync panel instead if upload work named
 * "mouthcam_upload" is scheduled. Otherwise it reads media through Utils.getMediaFromDB on a
 * worker thread, rewrites each timestamp to dd-MM-yyyy, fills the static localFilesList and
 * GalleryFragment.selectionList, and groups the filtered items into arrangedFiles and
 * viewModelList for processFilesAndCreateViews. switchViews regroups the same list when a chip
 * changes. Reloads come from Home.clearSelection, Home.selectionCount reaching zero, the retry
 * button and the "MOUTHCAM_COMPLETED" broadcast.
 */
package com.prirero.mouthcam.v2.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.mouthcam.R;
import com.prirero.mouthcam.Utils;
import com.prirero.mouthcam.adapters.MediaRecyclerAdapter;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Media;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.models.FileViewModel;
import com.prirero.mouthcam.models.OnlineFileModel;
import com.prirero.mouthcam.v2.Home;
import com.prirero.mouthcam.v2.internal.NetworkStatusManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GalleryLocalFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    RecyclerView rv_media_container;
    LinearLayout ll_no_filter_data, ll_no_local_data, ll_connection_issue, ll_storage_issue, ll_sync_in_progress, ll_loading;
    CardView card_sync_info;
    MaterialButton btn_sync_now, btn_sync_skip;
    Button btn_retry_connection, btn_retry_upload;
    ChipGroup chip_group;
    Chip chip_photos, chip_videos;

    /**
     * showPhotos selects the chip filter: true keeps files Utils.isImageFile accepts, false keeps
     * all others. showAll is passed on to getMediaFromDB and initiateMouthCamUpload.
     */
    boolean showPhotos = true, showAll = false;

    /**
     * Static, so every instance shares it. Selection, the sync card count and the filters all read
     * this unfiltered list, which stays null until the first successful load.
     */
    public static ArrayList<Media> localFilesList;

    /**
     * Day key to the media of that day. LinkedHashMap keeps insertion order, so groups appear in
     * the order each day first occurs in the filtered list.
     */
    LinkedHashMap<String, ArrayList<Media>> arrangedFiles;
    ArrayList<FileViewModel> viewModelList;

    TextView tv_sync_info_title;

    /**
     * The system recreates the fragment through this one; showAll then keeps its default.
     */
    public GalleryLocalFragment() {
    }

    public GalleryLocalFragment(boolean showAll) {
        this.showAll = showAll;
    }

    /**
     * Instance method that copies this fragment's showAll into the new one and stores the two
     * params under ARG_PARAM1 and ARG_PARAM2.
     */
    public GalleryLocalFragment newInstance(String param1, String param2) {
        GalleryLocalFragment fragment = new GalleryLocalFragment(showAll);
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Tied to the fragment's own lifecycle; a true value reloads the current profile's files,
        // a false value does nothing.
        Home.clearSelection.observe(this, aBoolean -> {
            if (aBoolean) {
                loadPatientFiles(Home.selectedProfile);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gallery_local, container, false);

        rv_media_container = view.findViewById(R.id.rv_media_container);
        ll_no_filter_data = view.findViewById(R.id.ll_no_filter_data);
        ll_no_local_data = view.findViewById(R.id.ll_no_local_data);
        ll_connection_issue = view.findViewById(R.id.ll_connection_issue);
        ll_storage_issue = view.findViewById(R.id.ll_storage_issue);
        ll_sync_in_progress = view.findViewById(R.id.ll_sync_in_progress);
        ll_loading = view.findViewById(R.id.ll_loading);
        card_sync_info = view.findViewById(R.id.card_sync_info);
        tv_sync_info_title = view.findViewById(R.id.tv_sync_info_title);
        btn_sync_skip = view.findViewById(R.id.btn_sync_skip);
        btn_sync_now = view.findViewById(R.id.btn_sync_now);
        btn_retry_connection = view.findViewById(R.id.btn_retry_connection);
        btn_retry_upload = view.findViewById(R.id.btn_retry_upload);
        chip_group = view.findViewById(R.id.chip_group);
        chip_photos = view.findViewById(R.id.chip_photos);
        chip_videos = view.findViewById(R.id.chip_videos);

        // Runs only after every view above is bound, because loadPatientFiles changes their
        // visibility.
        loadPatientFiles(Home.selectedProfile);

        addFunctionalities();


        // All three receivers are registered on each onCreateView and removed in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("MOUTHCAM_REFRESH"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMouthCamCompleted, new IntentFilter("MOUTHCAM_COMPLETED"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mOutOfStorageReceiver, new IntentFilter("MOUTHCAM_OUT_OF_STORAGE"));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the three registrations in onCreateView, so recreating the view does not leave
        // extra receivers behind.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMouthCamCompleted);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOutOfStorageReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };


    private BroadcastReceiver mOutOfStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Out of storage during upload: the progress panel is swapped for the storage panel,
            // whose retry button restarts the upload.
            ll_sync_in_progress.setVisibility(View.GONE);
            ll_storage_issue.setVisibility(View.VISIBLE);
        }
    };

    private BroadcastReceiver mMouthCamCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Upload finished: reloading also clears the sync panel, because loadPatientFiles
            // hides it before rechecking scheduled work.
            loadPatientFiles(Home.selectedProfile);
        }
    };


    /**
     * Rebuilds the groups from localFilesList for the given filter and redraws the list; it does
     * not reread the database.
     */
    public void switchViews(boolean showPhotos) {

        ll_no_filter_data.setVisibility(View.GONE);

        arrangedFiles = new LinkedHashMap<>();

        // Filtering works on a copy, so localFilesList keeps every file for selection and the sync
        // card count.
        ArrayList<Media> _localFilesList = new ArrayList<Media>(localFilesList);

        // showPhotos does not change inside the loop, so exactly one of the two checks applies to
        // each item.
        Iterator<Media> iterator = _localFilesList.iterator();
        while (iterator.hasNext()) {
            Media value = iterator.next();
            if (showPhotos) {
                if (!Utils.isImageFile(value.getUrl())) {
                    iterator.remove();
                }
            }

            if (!showPhotos) {
                if (Utils.isImageFile(value.getUrl())) {
                    iterator.remove();
                }
            }

        }

        for (int i = 0; i < _localFilesList.size(); i++) {

            // A null date ends the method here: later items stay ungrouped and the adapter and
            // panels below are not updated.
            if (_localFilesList.get(i).getDate_modified() == null)
                return;

            // The key is the text before the first space; loadPatientFiles already stores
            // dd-MM-yyyy values with no space, so the whole value is the key.
            if (arrangedFiles.containsKey(_localFilesList.get(i).getDate_modified().split(" ")[0])) {

                Objects.requireNonNull(
                                arrangedFiles.get(
                                        _localFilesList.get(i).getDate_modified().split(" ")[0]))
                        .add(_localFilesList.get(i));
            } else {
                ArrayList<Media> mediaList = new ArrayList<>();
                mediaList.add(_localFilesList.get(i));
                arrangedFiles.put(_localFilesList.get(i).getDate_modified().split(" ")[0], mediaList);
            }
        }

        viewModelList = new ArrayList<>();

        for (String key : arrangedFiles.keySet()) {
            FileViewModel fileViewModel = new FileViewModel();
            fileViewModel.setDate(key);
            fileViewModel.setFilesList(arrangedFiles.get(key));
            viewModelList.add(fileViewModel);
        }

        // When the fragment is detached, getActivity() is null and the adapter is not rebuilt.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                processFilesAndCreateViews();
            });
        }

        // Chip listeners call this on the main thread, so runOnUiThread above has already run
        // processFilesAndCreateViews by this point.
        ll_loading.setVisibility(View.GONE);
        rv_media_container.setVisibility(View.VISIBLE);

        // Files exist, but none match the chosen filter, so the "no filter data" panel replaces
        // the list.
        if (_localFilesList.size() == 0) {
            ll_no_filter_data.setVisibility(View.VISIBLE);
            ll_loading.setVisibility(View.GONE);
            rv_media_container.setVisibility(View.GONE);
        }
    }

    void addFunctionalities() {

        chip_photos.setOnCheckedChangeListener((compoundButton, b) -> {
            // isPressed limits reactions to user touches, not programmatic check changes; an
            // unchecking chip (b false) is ignored, so only the newly checked chip switches.
            if (compoundButton.isPressed()) {
                if (b) {
                    showPhotos = true;
                    switchViews(showPhotos);
                }
            }
        });

        chip_videos.setOnCheckedChangeListener((compoundButton, b) -> {
            if (compoundButton.isPressed()) {
                if (b) {
                    showPhotos = false;
                    switchViews(showPhotos);
                }
            }
        });

        // Sync is disabled while items are selected. When the count returns to zero, including
        // after a delete sets it, the list reloads.
        Home.selectionCount.observe(getViewLifecycleOwner(), integer -> {
            if (integer > 0) {
                btn_sync_now.setEnabled(false);
            } else {
                btn_sync_now.setEnabled(true);
                loadPatientFiles(Home.selectedProfile);
            }
        });

        btn_sync_skip.setOnClickListener(view -> {
            card_sync_info.setVisibility(View.GONE);
        });

        btn_retry_connection.setOnClickListener(view -> {
            loadPatientFiles(Home.selectedProfile);
        });

        // Restarts the upload after a storage failure and returns to the progress panel.
        btn_retry_upload.setOnClickListener(view -> {
            Utils.initiateMouthCamUpload(getActivity(), showAll);
            ll_sync_in_progress.setVisibility(View.VISIBLE);
            ll_storage_issue.setVisibility(View.GONE);
        });

        btn_sync_now.setOnClickListener(view -> {
            // Any network state other than UNAVAILABLE counts as online. The upload then starts,
            // and the list and chips are hidden behind the sync panel.
            if (NetworkStatusManager.getImmediateNetworkState() != NetworkStatusManager.NetworkState.UNAVAILABLE) {
                card_sync_info.setVisibility(View.GONE);
                Utils.initiateMouthCamUpload(getActivity(), showAll);
                rv_media_container.setVisibility(View.GONE);
                ll_sync_in_progress.setVisibility(View.VISIBLE);
                ll_connection_issue.setVisibility(View.GONE);
                ll_loading.setVisibility(View.GONE);
                chip_group.setVisibility(View.GONE);
            } else {
                Utils.showShortToast(getActivity(), "No internet connection");
            }
        });
    }

    /**
     * Sorts the list in place, newest first, and returns the same list. When a date cannot be
     * parsed, the two values are compared as text, also in descending order.
     */
    public ArrayList<OnlineFileModel.ImageValues> sortNewestFirst(ArrayList<OnlineFileModel.ImageValues> inputList) {

        // Sort the list in reverse order
        Collections.sort(inputList, (lhs, rhs) -> {
            // "HH" is the 0–23 hour field, so 12:30 reads as half past noon.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date left = formatter.parse(lhs.getCreated_date());
                Date right = formatter.parse(rhs.getCreated_date());
                return right.compareTo(left);
            } catch (ParseException e) {
                e.printStackTrace();
                // For zero-padded values in this pattern, a descending text comparison gives the
                // same order as comparing the times.
                return rhs.getCreated_date().compareToIgnoreCase(lhs.getCreated_date());
            }
        });

        return inputList;
    }

    /**
     * Converts "yyyy-MM-dd HH:mm:ss" text to "dd-MM-yyyy". It returns null when the input cannot
     * be parsed, because str keeps its initial value.
     */
    public String parseDateToddMMyyyy(String time) {
        String inputPattern = "yyyy-MM-dd HH:mm:ss";
        String outputPattern = "dd-MM-yyyy";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

        Date date = null;
        String str = null;

        try {
            date = inputFormat.parse(time);
            str = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    public void showEmptyLocalGallery() {
        ll_no_local_data.setVisibility(View.VISIBLE);
        rv_media_container.setVisibility(View.GONE);
        card_sync_info.setVisibility(View.GONE);
    }

    void showSyncInfoCard(int size) {
        card_sync_info.setVisibility(View.VISIBLE);
        // The plural form is chosen by size, and size is also the format argument, so 1 and 3 can
        // get different wording.
        tv_sync_info_title.setText(getResources().getQuantityString(R.plurals.sync_pending_item, size, size));
    }

    /**
     * Both lists are null before the first successful load, so early calls do nothing.
     */
    void processFilesAndCreateViews() {

        if (localFilesList == null || viewModelList == null)
            return;

        // The card counts the whole unfiltered list, not just the files shown under the active
        // chip.
        showSyncInfoCard(localFilesList.size());

        rv_media_container.setLayoutManager(
                new LinearLayoutManager(getContext()));

        // A new adapter is built on every call, so the view always shows the current
        // viewModelList.
        MediaRecyclerAdapter dataAdapter = new MediaRecyclerAdapter(viewModelList);
        rv_media_container.setAdapter(dataAdapter);
    }

    /**
     * Keeps the list order of localFilesList; the list must already be loaded, since it is read
     * without a null check.
     */
    public ArrayList<Media> getSelectedFilesList() {

        ArrayList<Media> selectedFilesList = new ArrayList<>();

        for (int i = 0; i < localFilesList.size(); i++) {
            if (localFilesList.get(i).isSelected()) {
                selectedFilesList.add(localFilesList.get(i));
            }
        }

        return selectedFilesList;
    }

    void showDeleteDialog() {

        ArrayList<Media> selectedList = getSelectedFilesList();

        // With nothing selected, a toast is shown and no dialog opens.
        if (selectedList.size() < 1) {
            Utils.showToast(getActivity(), "Please select any file to delete");
            return;
        }

        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(getActivity());
        materialAlertDialogBuilder.setTitle("Delete?");
        materialAlertDialogBuilder.setMessage(
                getResources().getQuantityString(R.plurals.delete_item, selectedList.size(), selectedList.size())
        );
        materialAlertDialogBuilder.setPositiveButton("Yes, Delete", (dialogInterface, i) -> {

            // Database deletes run one per selected item on a single background thread, off the
            // main thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < selectedList.size(); i++) {
                        DatabaseClient.getInstance(getActivity()).getAppDatabase()
                                .mediaDao().delete(selectedList.get(i));
                    }

                    getActivity().runOnUiThread(() -> {
                        // Setting the count to 0 triggers the selectionCount observer in
                        // addFunctionalities, which reloads the list without the deleted items.
                        Home.selectionCount.setValue(0);
                        Utils.showToast(getActivity(), "Deleted successfully");
                    });
                }
            });
            // shutdown lets the submitted delete task finish, then lets the thread end.
            executor.shutdown();
        });
        materialAlertDialogBuilder.setNegativeButton("Cancel", (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        materialAlertDialogBuilder.show();
    }

    public void loadPatientFiles(Person selectedProfile) {

        // Every panel is reset first, so only the one chosen below stays visible.
        chip_group.setVisibility(View.GONE);
        rv_media_container.setVisibility(View.GONE);
        ll_no_filter_data.setVisibility(View.GONE);
        ll_no_local_data.setVisibility(View.GONE);
        ll_connection_issue.setVisibility(View.GONE);
        ll_sync_in_progress.setVisibility(View.GONE);
        ll_storage_issue.setVisibility(View.GONE);
        ll_loading.setVisibility(View.VISIBLE);

        // While upload work is scheduled, the database is not read and only the sync panel is
        // shown.
        if (Utils.isWorkScheduled(getActivity(), "mouthcam_upload")) {
            ll_sync_in_progress.setVisibility(View.VISIBLE);
            ll_no_local_data.setVisibility(View.GONE);
            ll_connection_issue.setVisibility(View.GONE);
            ll_loading.setVisibility(View.GONE);
            rv_media_container.setVisibility(View.GONE);
            return;
        }

        ExecutorService executor = Executors.newFixedThreadPool(1);

        executor.submit(() -> {

            Utils.getMediaFromDB(getActivity(), selectedProfile.getUser_id(), showAll).addOnSuccessListener(files -> {

                        ll_loading.setVisibility(View.GONE);

                        localFilesList = new ArrayList<>();
                        // The selection map is rebuilt so that each loaded media id maps to false,
                        // with no item selected.
                        GalleryFragment.selectionList = new HashMap<>();

                        // No stored media at all for this profile, so the empty panel is shown and
                        // the sync card is hidden.
                        if (files.size() < 1) {
                            showEmptyLocalGallery();
                            return;
                        }

                        chip_group.setVisibility(View.VISIBLE);
                        ll_no_local_data.setVisibility(View.GONE);
                        rv_media_container.setVisibility(View.VISIBLE);

                        for (Media media : files) {

                            // date_modified holds epoch seconds as text; multiplying by 1000L
                            // gives the milliseconds Date expects, which are then formatted in the
                            // device time zone.
                            Date date = new Date(Long.parseLong(media.getDate_modified()) * 1000L);
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                            String dateStr = sdf.format(date);

                            // From here on the field holds dd-MM-yyyy text, which switchViews uses
                            // as its grouping key.
                            media.setDate_modified(dateStr);

                            localFilesList.add(media);
                            GalleryFragment.selectionList.put(media.getMedia_id(), false);

                        }

                        arrangedFiles = new LinkedHashMap<>();

                        ArrayList<Media> _localFilesList = new ArrayList<Media>(localFilesList);

                        Iterator<Media> iterator = _localFilesList.iterator();
                        while (iterator.hasNext()) {
                            Media value = iterator.next();
                            if (showPhotos) {
                                if (!Utils.isImageFile(value.getUrl())) {
                                    iterator.remove();
                                }
                            }

                            if (!showPhotos) {
                                if (Utils.isImageFile(value.getUrl())) {
                                    iterator.remove();
                                }
                            }

                        }

                        arrangedFiles = new LinkedHashMap<>();
                        for (int i = 0; i < _localFilesList.size(); i++) {

                            if (_localFilesList.get(i).getDate_modified() == null)
                                return;

                            // The whole date text is the key here, which gives the same groups as
                            // switchViews' split on space for these values.
                            if (arrangedFiles.containsKey(_localFilesList.get(i).getDate_modified())) {

                                Objects.requireNonNull(
                                                arrangedFiles.get(
                                                        _localFilesList.get(i).getDate_modified()))
                                        .add(_localFilesList.get(i));
                            } else {
                                ArrayList<Media> mediaList = new ArrayList<>();
                                mediaList.add(_localFilesList.get(i));
                                arrangedFiles.put(_localFilesList.get(i).getDate_modified(), mediaList);
                            }
                        }

                        viewModelList = new ArrayList<>();

                        for (String key : arrangedFiles.keySet()) {
                            FileViewModel fileViewModel = new FileViewModel();
                            fileViewModel.setDate(key);
                            fileViewModel.setFilesList(arrangedFiles.get(key));
                            viewModelList.add(fileViewModel);
                        }

                        // Files exist but none match the current chip, so the filter-empty panel
                        // is shown and the adapter is left unchanged.
                        if (_localFilesList.size() == 0) {
                            ll_no_filter_data.setVisibility(View.VISIBLE);
                            ll_loading.setVisibility(View.GONE);
                            rv_media_container.setVisibility(View.GONE);
                            return;
                        }

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                processFilesAndCreateViews();
                            });
                        }

                    })
                    .addOnFailureListener(e -> {
                        // Any read failure shows the connection panel, whose retry button calls
                        // loadPatientFiles again.
                        e.printStackTrace();
                        ll_loading.setVisibility(View.GONE);
                        ll_connection_issue.setVisibility(View.VISIBLE);
                    });
        });
        // The pool accepts no new tasks but still runs the one submitted above.
        executor.shutdown();
    }
}

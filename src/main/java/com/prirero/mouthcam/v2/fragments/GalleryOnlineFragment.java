/*
 * Shows the online media stored for the selected profile as a list of date groups, with a photo or
 * video filter, and lets the user delete or share the selected items. loadPatientFilesNew reads
 * the stored rows off the main thread, sorts them newest first and copies them into the static
 * onlineFilesList. It resets GalleryFragment.selectionList, drops the items of the other media
 * type, groups the rest by day, and hands one FileViewModel per day to a MediaRecyclerAdapter.
 * Reloads come from the retry button, the Home.clearSelection value, the local refresh broadcast
 * and the end of a delete. The views must be bound in onCreateView before any load runs, because
 * every load writes to them.
 */
package com.prirero.mouthcam.v2.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.mouthcam.Login;
import com.prirero.mouthcam.R;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.Utils;
import com.prirero.mouthcam.adapters.MediaRecyclerAdapter;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Media;
import com.prirero.mouthcam.db.OnlineMedia;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.models.BasicModel;
import com.prirero.mouthcam.models.FileViewModel;
import com.prirero.mouthcam.models.OnlineFileModel;
import com.prirero.mouthcam.v2.Home;
import com.prirero.mouthcam.v2.internal.NetworkRequest;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rilixtech.widget.countrycodepicker.Country;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GalleryOnlineFragment extends Fragment {

    /**
     * Static, so it is shared by every instance of this fragment. Each load replaces it with a new
     * list rather than clearing the old one. Its Media objects carry the selection flags that
     * getSelectedFilesList reads.
     */
    public static ArrayList<Media> onlineFilesList;

    /**
     * Keys under which newInstance stores its two strings in the arguments bundle. onCreate reads
     * them back under the same keys.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    RecyclerView rv_media_container;
    /**
     * One entry per day of arrangedFiles, in the same order. It is rebuilt before every call to
     * processFilesAndCreateViews.
     */
    ArrayList<FileViewModel> viewModelList;

    LinearLayout ll_no_online_data, ll_connection_issue, ll_loading, ll_delete_selection, ll_clear_selection, ll_share_selection;
    Button btn_retry_connection;

    /**
     * A LinkedHashMap keeps its keys in insertion order. Because the files are sorted newest first
     * before grouping, the day groups also come out newest day first.
     */
    LinkedHashMap<String, ArrayList<Media>> arrangedFiles;

    ChipGroup chip_group;
    Chip chip_photos, chip_videos;

    /**
     * Current chip filter, with photos as the default. It is kept here so that a later
     * loadPatientFilesNew applies the same filter the user last chose.
     */
    boolean showPhotos = true;
    public GalleryOnlineFragment() {
    }

    /**
     * Java runs field initializers before the constructor body, so the showAll = false declared
     * below does not overwrite the value set here.
     */
    public GalleryOnlineFragment(boolean showAll) {
        this.showAll=showAll;
    }

    /**
     * Passed to Utils.getOnlineMediaFromDB on each load. When the system recreates the fragment it
     * uses the no-argument constructor, so the value is then false.
     */
    boolean showAll = false;

    /**
     * Each broadcast reloads the list for Home.selectedProfile, the profile read at the moment the
     * broadcast arrives.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadPatientFilesNew(Home.selectedProfile);
        }
    };


    /**
     * An instance method. The new fragment takes this instance's showAll value, and the two
     * strings go into its arguments bundle.
     */
    public GalleryOnlineFragment newInstance(String param1, String param2) {
        GalleryOnlineFragment fragment = new GalleryOnlineFragment(showAll);
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There are no arguments when the fragment was built directly through a constructor, and
        // then both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Tied to this fragment's lifecycle, so the observer is removed when the fragment is
        // destroyed. A false value is ignored, and only true triggers a reload.
        Home.clearSelection.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean){
                    GalleryOnlineFragment.this.loadPatientFilesNew(Home.selectedProfile);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_gallery_online, container, false);
        rv_media_container = view.findViewById(R.id.rv_media_container);
        ll_no_online_data = view.findViewById(R.id.ll_no_online_data);
        ll_connection_issue = view.findViewById(R.id.ll_connection_issue);
        ll_loading = view.findViewById(R.id.ll_loading);


        chip_group = view.findViewById(R.id.chip_group);
        chip_photos = view.findViewById(R.id.chip_photos);
        chip_videos = view.findViewById(R.id.chip_videos);

        btn_retry_connection = view.findViewById(R.id.btn_retry_connection);

        // Must follow the findViewById calls above, since the load changes the visibility of
        // chip_group, the list and the status panels at once.
        loadPatientFilesNew(Home.selectedProfile);
        addFunctionalities();

        return view;
    }

    /**
     * Re-filters the list already loaded, without querying again. It needs onlineFilesList to be
     * non-null, which holds once a load has run. The chips are shown only after a non-empty load.
     */
    public void switchViews(boolean showPhotos) {
        arrangedFiles = new LinkedHashMap<>();
        // The filter works on a copy, so removing items never shrinks the shared onlineFilesList,
        // and the selection flags on its Media objects stay intact.
        ArrayList<Media> filesList = new ArrayList<>(onlineFilesList);
        Iterator<Media> iterator = filesList.iterator();
        while (iterator.hasNext()) {
            Media file = iterator.next();
            if (showPhotos) {
                //Show only photos
                if (!Utils.isImageFile(file.getUrl())) {
                    //remove videos
                    iterator.remove();
                }
            }
            if (!showPhotos) {
                //Show only videos
                if (Utils.isImageFile(file.getUrl())) {
                    //remove photos
                    iterator.remove();
                }
            }
        }

        // Files are in newest-first order here, so each day's list is filled in time order and the
        // first file seen starts its group.
        for (int i = 0; i < filesList.size(); i++) {
            // A file with no date ends the method at once. No view models are built, and the
            // loading panel and the current adapter stay as they were.
            if (filesList.get(i).getDate_modified() == null) {
                return;
            }
            // The key is the part before the first space. For a stored value in the form
            // dd-MM-yyyy HH:mm:ss, that is the dd-MM-yyyy day. All files of one day therefore
            // share a group.
            if (arrangedFiles.containsKey(filesList.get(i).getDate_modified().split(" ")[0])) {
                ArrayList<Media> files = arrangedFiles.get(filesList.get(i).getDate_modified().split(" ")[0]);
                files.add(filesList.get(i));
            } else {
                ArrayList<Media> files = new ArrayList<>();
                files.add(filesList.get(i));
                arrangedFiles.put(filesList.get(i).getDate_modified().split(" ")[0], files);
            }
        }


        viewModelList = new ArrayList<>();
        // Iterates in insertion order, so the view models follow the newest-first order of the
        // groups.
        for (String key : arrangedFiles.keySet()) {
            FileViewModel viewModel = new FileViewModel();
            viewModel.setDate(key);
            viewModel.setFilesList(arrangedFiles.get(key));
            viewModelList.add(viewModel);
        }

        // The adapter is set only while the fragment is attached to an activity. Without one, the
        // new view models are built but never shown.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                processFilesAndCreateViews();
            });
        }

        ll_loading.setVisibility(View.GONE);
        rv_media_container.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so "MOUTHCAM_REFRESH" broadcasts reload
        // the list only while the fragment is visible.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((mMessageReceiver),
                new IntentFilter("MOUTHCAM_REFRESH")
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    void addFunctionalities() {
        btn_retry_connection.setOnClickListener(view -> {
            loadPatientFilesNew(Home.selectedProfile);
        });

        // isPressed is true only for a touch by the user, so checking a chip from code does not
        // reload the list. Only the chip being checked acts, and unchecking is ignored.
        chip_photos.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.isPressed()) {
                if (isChecked) {
                    showPhotos = true;
                    switchViews(true);
                }
            }
        });

        chip_videos.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.isPressed()) {
                if (isChecked) {
                    showPhotos = false;
                    switchViews(false);
                }
            }
        });
    }

    /**
     * Sorts the given list in place and returns that same list. A new formatter is built for each
     * comparison, and the time is read in the device's default time zone.
     */
    public ArrayList<OnlineFileModel.ImageValues> sortNewestFirst(ArrayList<OnlineFileModel.ImageValues> files) {
        Collections.sort(files, (file1, file2) -> {
            // The "HH" pattern reads a 24-hour clock, so 12:30 is half past noon.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date t1 = formatter.parse(file1.getCreated_date());
                Date t2 = formatter.parse(file2.getCreated_date());
                return t2.compareTo(t1);
            } catch (ParseException e) {
                e.printStackTrace();
                // When either date does not parse, the order falls back to a case-insensitive text
                // comparison, also in descending order like the parsed branch.
                return file2.getCreated_date().compareToIgnoreCase(file1.getCreated_date());
            }
        });
        return files;
    }

    /**
     * Sorts the rows from the local store in place, newest first, reading dates in the form
     * dd-MM-yyyy HH:mm:ss. The result is the list that was passed in.
     */
    public List<OnlineMedia> sortOnlineNewestFirst(List<OnlineMedia> files) {
        Collections.sort(files, (file1, file2) -> {
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            try {
                Date t1 = formatter.parse(file1.getDate_modified());
                Date t2 = formatter.parse(file2.getDate_modified());
                return t2.compareTo(t1);
            } catch (ParseException e) {
                e.printStackTrace();
                return file1.getDate_modified().compareToIgnoreCase(file2.getDate_modified());
            }
        });
        return files;
    }


    /**
     * Touches only the empty-state panel and the list, so each caller hides the loading panel
     * itself.
     */
    public void showEmptyOnlineGallery() {
        ll_no_online_data.setVisibility(View.VISIBLE);
        rv_media_container.setVisibility(View.GONE);
    }

    /**
     * Walks onlineFilesList in its stored order, newest first. With nothing selected it returns an
     * empty list, never null.
     */
    public ArrayList<Media> getSelectedFilesList() {
        ArrayList<Media> files = new ArrayList<>();
        for (int i = 0; i < onlineFilesList.size(); i++) {
            if (onlineFilesList.get(i).isSelected()) {
                files.add(onlineFilesList.get(i));
            }
        }

        return files;
    }

    /**
     * Asks for confirmation only when at least one file is selected. On confirm it sends the
     * delete request to the server and removes the same ids from the local table, then reloads the
     * list.
     */
    void showDeleteDialog() {
        ArrayList<Media> file_delete = getSelectedFilesList();
        if (file_delete.size() >= 1) {
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getActivity());
            dialog.setTitle("Delete?");
            // Uses the plural resource with the selection count as both the quantity and the
            // format argument. One file and several files can therefore get different wording.
            dialog.setMessage(getResources().getQuantityString(R.plurals.delete_item, file_delete.size(), file_delete.size()));
            dialog.setPositiveButton("Yes, Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ProgressDialog pDialog = new ProgressDialog(getActivity());
                    pDialog.setMessage("Deleting");
                    pDialog.setCancelable(false);
                    pDialog.setCanceledOnTouchOutside(false);
                    pDialog.show();

                    JsonArray selected_ids = new JsonArray();
                    // Sent as an empty array, since only individual files are collected for
                    // deletion here.
                    JsonArray selected_folders = new JsonArray();
                    for (int i = 0; i < file_delete.size(); i++) {
                        selected_ids.add(file_delete.get(i).getMedia_id());
                    }


                    JsonObject object = new JsonObject();
                    // The acting user comes from the session, while the patient is the profile
                    // currently chosen in Home.
                    object.addProperty("user_id", SessionManager.getInstance(getActivity()).getUserID());
                    object.addProperty("patient_id", Home.selectedProfile.getUser_id());
                    object.add("selected_ids", selected_ids);
                    object.add("selected_folders", selected_folders);
                    object.addProperty("timeZone", TimeZone.getDefault().getID());
                    NetworkRequestManager.performRequest(new NetworkRequest(getActivity(), NetworkRequest.REQUEST_MOUTHCAM_DELETE_IMAGE, object))
                            .addOnSuccessListener(response -> {
                                // The local deletes run on a separate single thread. The UI work
                                // after them is posted back with runOnUiThread.
                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                executor.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int j = 0; j < file_delete.size(); j++) {
                                            DatabaseClient.getInstance(getActivity()).getAppDatabase().onlineMediaDao().delete(file_delete.get(j).getMedia_id());
                                        }
                                        getActivity().runOnUiThread(() -> {
                                            pDialog.dismiss();
                                            // Reset before the reload, because the reload builds
                                            // new Media objects with no selection.
                                            Home.selectionCount.setValue(0);
                                            loadPatientFilesNew(Home.selectedProfile);
                                            Utils.showToast(getActivity(), "Deleted successfully");
                                        });


                                    }
                                });
                                // shutdown lets the task already submitted finish but accepts no
                                // new ones. Each delete creates its own executor.
                                executor.shutdown();


                            }).addOnFailureListener(e -> {
                        // On failure the local rows are kept, but the selection count is still
                        // reset and the list reloaded, so the user starts again from no selection.
                        pDialog.dismiss();
                        Utils.showToast(getActivity(), "Unable to delete, please try again");
                        Home.selectionCount.setValue(0);
                        loadPatientFilesNew(Home.selectedProfile);
                    });
                }
            });
            dialog.setNegativeButton("Cancel", (dialogInterface, i) -> {
                dialogInterface.dismiss();
            });
            dialog.show();

        } else {
            Utils.showToast(getActivity(), "Please select any file to delete");
        }

    }

    public void deleteFilesFromDB() {
        getSelectedFilesList();
    }

    /**
     * Loads the list straight from the server, not from the local store. It converts each entry
     * into a Media and groups them by their converted date, without the photo or video filter and
     * without showing the chips.
     */
    public void loadPatientFiles(Person selectedProfile) {
        rv_media_container.setVisibility(View.GONE);
        ll_no_online_data.setVisibility(View.GONE);

        ll_connection_issue.setVisibility(View.GONE);
        ll_loading.setVisibility(View.VISIBLE);
        JsonObject object = new JsonObject();
        // Both fields carry the selected profile's user id, sent as strings.
        object.addProperty("user_id", "" + selectedProfile.getUser_id());
        object.addProperty("patient_id", "" + selectedProfile.getUser_id());
        object.addProperty("api_type", "App");
        object.addProperty("timeZone", TimeZone.getDefault().getID());
        NetworkRequestManager.performRequest(new NetworkRequest(getActivity(), NetworkRequest.REQUEST_MOUTHCAM_GET_IMAGES_LIST, object))
                .addOnSuccessListener(response -> {
                    ll_loading.setVisibility(View.GONE);
                    // A null response is shown as a connection problem, the same as a failed
                    // request.
                    if (response == null) {
                        ll_loading.setVisibility(View.GONE);
                        ll_connection_issue.setVisibility(View.VISIBLE);
                        return;
                    }
                    OnlineFileModel onlineFiles = new Gson().fromJson(response, OnlineFileModel.class);
                    if (onlineFiles != null) {

                        // Status "401" closes the current activity and opens Login. This block
                        // does not return, so the checks below still run on the same response.
                        if (onlineFiles.getStatus().equals("401")) {
                            //Token expired
                            getActivity().finish();
                            startActivity(new Intent(getActivity(), Login.class));
                        }
                        // Status "0" with a total count of zero shows the empty gallery. Any
                        // status other than "0", "1" or "401" only leaves the loading panel
                        // hidden.
                        if (onlineFiles.getStatus().equals("0") && onlineFiles.getTotal_count() == 0) {
                            showEmptyOnlineGallery();
                            return;
                        }

                        // With status "1", a zero total count or an empty list of entries both
                        // lead to the empty gallery.
                        if (onlineFiles.getStatus().equals("1")) {

                            if (onlineFiles.getTotal_count() == 0) {
                                showEmptyOnlineGallery();
                            } else {
                                onlineFilesList = new ArrayList<>();
                                // Rebuilt together with onlineFilesList, so every media id of this
                                // load maps to false, meaning not selected. A repeated id keeps a
                                // single entry.
                                GalleryFragment.selectionList = new HashMap<>();
                                if (onlineFiles.getImagesValues().size() < 1) {
                                    showEmptyOnlineGallery();
                                    return;
                                }
                                ll_no_online_data.setVisibility(View.GONE);
                                rv_media_container.setVisibility(View.VISIBLE);
                                ArrayList<OnlineFileModel.ImageValues> files = sortNewestFirst(onlineFiles.getImagesValues());
                                for (OnlineFileModel.ImageValues onlineFile : files) {
                                    Media file = new Media();
                                    file.setUrl(onlineFile.getFull_url());
                                    file.setName(onlineFile.getName());
                                    file.setParent_id(onlineFile.getUser_id());
                                    file.setMedia_id(onlineFile.getId());
                                    // The server's created date goes through
                                    // Utils.parseDateToddMMyyyy. The whole converted string then
                                    // serves as the group key below.
                                    file.setDate_modified(Utils.parseDateToddMMyyyy(onlineFile.getCreated_date()));
                                    onlineFilesList.add(file);
                                    GalleryFragment.selectionList.put(file.getMedia_id(), false);
                                }
                                arrangedFiles = new LinkedHashMap<>();
                                for (int i = 0; i < onlineFilesList.size(); i++) {
                                    if (onlineFilesList.get(i).getDate_modified() == null) {
                                        //Invalid date
                                        return;
                                    }
                                    // Unlike switchViews, the key here is the full date string
                                    // with nothing split off. The grouping therefore relies on the
                                    // value Utils.parseDateToddMMyyyy returns.
                                    if (arrangedFiles.containsKey(onlineFilesList.get(i).getDate_modified())) {
                                        ArrayList<Media> dateFiles = arrangedFiles.get(onlineFilesList.get(i).getDate_modified());
                                        dateFiles.add(onlineFilesList.get(i));
                                    } else {
                                        ArrayList<Media> dateFiles = new ArrayList<>();
                                        dateFiles.add(onlineFilesList.get(i));
                                        arrangedFiles.put(onlineFilesList.get(i).getDate_modified(), dateFiles);
                                    }
                                }


                                viewModelList = new ArrayList<>();
                                for (String key : arrangedFiles.keySet()) {
                                    FileViewModel viewModel = new FileViewModel();
                                    viewModel.setDate(key);
                                    viewModel.setFilesList(arrangedFiles.get(key));
                                    viewModelList.add(viewModel);
                                }

                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        processFilesAndCreateViews();
                                    });
                                }
                            }
                        }
                    }

                }).addOnFailureListener(e -> {
            // A failed request hides the loading panel and shows the retry panel, whose button
            // calls loadPatientFilesNew.
            ll_loading.setVisibility(View.GONE);
            ll_connection_issue.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Shows the loading state and then fills the list from the local store. It also brings back
     * the chips for a non-empty result, keeps the current showPhotos filter and groups files by
     * day as switchViews does.
     */
    public void loadPatientFilesNew(Person selectedProfile) {
        chip_group.setVisibility(View.GONE);
        rv_media_container.setVisibility(View.GONE);
        ll_no_online_data.setVisibility(View.GONE);

        ll_connection_issue.setVisibility(View.GONE);
        ll_loading.setVisibility(View.VISIBLE);

        // Each call makes its own single-thread executor. The task only starts the query and
        // registers the listeners.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            // showAll is passed through to the query unchanged. The profile is the one given to
            // this call, not a later value of Home.selectedProfile.
            Utils.getOnlineMediaFromDB(getActivity(), selectedProfile.getUser_id(), showAll).addOnSuccessListener(onlineMedia -> {
                // An empty result empties onlineFilesList, so no file of the previous load stays
                // selected.
                if (onlineMedia.size() == 0) {
                    onlineFilesList = new ArrayList<>();
                    ll_loading.setVisibility(View.GONE);
                    showEmptyOnlineGallery();
                    return;
                }

                // The chips appear only when there is at least one row, so switchViews never runs
                // before onlineFilesList is set.
                chip_group.setVisibility(View.VISIBLE);
                onlineFilesList = new ArrayList<>();
                GalleryFragment.selectionList = new HashMap<>();
                ll_no_online_data.setVisibility(View.GONE);
                // Sorts the returned list in place, newest first, so the Media list and the day
                // groups built below keep that order.
                List<OnlineMedia> files = sortOnlineNewestFirst(onlineMedia);
                for (OnlineMedia onlineFile : files) {
                    Media file = new Media();
                    file.setUrl(onlineFile.getUrl());
                    file.setName(onlineFile.getName());
                    file.setParent_id(onlineFile.getParent_id());
                    file.setMedia_id(onlineFile.getMedia_id());
                    file.setDate_modified(onlineFile.getDate_modified());
                    onlineFilesList.add(file);
                    GalleryFragment.selectionList.put(file.getMedia_id(), false);
                }

                arrangedFiles = new LinkedHashMap<>();
                // Same filter as in switchViews. For example, with showPhotos true and five rows
                // of which two are videos, three files go on to grouping. onlineFilesList still
                // holds all five.
                ArrayList<Media> filesList = new ArrayList<>(onlineFilesList);
                Iterator<Media> iterator = filesList.iterator();
                while (iterator.hasNext()) {
                    Media file = iterator.next();
                    if (showPhotos) {
                        //Show only photos
                        if (!Utils.isImageFile(file.getUrl())) {
                            //remove videos
                            iterator.remove();
                        }
                    }
                    if (!showPhotos) {
                        //Show only videos
                        if (Utils.isImageFile(file.getUrl())) {
                            //remove photos
                            iterator.remove();
                        }
                    }
                }

                // A row with no date stops the build here. No adapter is set, and the loading
                // panel stays visible.
                for (int i = 0; i < filesList.size(); i++) {
                    if (filesList.get(i).getDate_modified() == null) {
                        //Invalid date
                        return;
                    }
                    if (arrangedFiles.containsKey(filesList.get(i).getDate_modified().split(" ")[0])) {
                        ArrayList<Media> dateFiles = arrangedFiles.get(filesList.get(i).getDate_modified().split(" ")[0]);
                        dateFiles.add(filesList.get(i));
                    } else {
                        ArrayList<Media> dateFiles = new ArrayList<>();
                        dateFiles.add(filesList.get(i));
                        arrangedFiles.put(filesList.get(i).getDate_modified().split(" ")[0], dateFiles);
                    }
                }


                viewModelList = new ArrayList<>();
                for (String key : arrangedFiles.keySet()) {
                    FileViewModel viewModel = new FileViewModel();
                    viewModel.setDate(key);
                    viewModel.setFilesList(arrangedFiles.get(key));
                    viewModelList.add(viewModel);
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        processFilesAndCreateViews();
                    });
                }


                // Runs right after posting the adapter update, so the list becomes visible while
                // its new adapter may still be queued on the UI thread.
                ll_loading.setVisibility(View.GONE);
                rv_media_container.setVisibility(View.VISIBLE);
            }).addOnFailureListener(e -> {
                // The retry panel offers another call of this method for Home.selectedProfile.
                ll_loading.setVisibility(View.GONE);
                ll_connection_issue.setVisibility(View.VISIBLE);
            });
        });
        executor.shutdown();
    }

    /**
     * Builds a new layout manager and adapter from viewModelList on every call. The list is
     * therefore rebuilt from the top instead of being updated in place.
     */
    void processFilesAndCreateViews() {
        rv_media_container.setLayoutManager(new LinearLayoutManager(getActivity()));
        MediaRecyclerAdapter adapter = new MediaRecyclerAdapter(viewModelList);
        rv_media_container.setAdapter(adapter);
    }

    /**
     * Opens a bottom sheet to send the selected files to a recipient by email or mobile number,
     * protected by a password. The request is sent only after every input check below passes.
     */
    void showShareDialog() {
        ArrayList<Media> selectedFileList = getSelectedFilesList();
        if (selectedFileList.size() >= 1) {
            BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
            dialog.setContentView(R.layout.bottomsheet_share_dialog);
            Button btn_share, btn_cancel;
            btn_share = dialog.findViewById(R.id.btn_share);
            btn_cancel = dialog.findViewById(R.id.btn_cancel);
            TextInputLayout et_password, et_email, et_mobile, et_country_code;
            TextView tv_terms, tv_privacy;
            CheckBox chkbox_term, chkbox_privacy;
            et_email = dialog.findViewById(R.id.et_email);
            et_password = dialog.findViewById(R.id.et_password);
            et_mobile = dialog.findViewById(R.id.et_mobile);
            et_country_code = dialog.findViewById(R.id.et_country_code);
            tv_privacy = dialog.findViewById(R.id.tv_privacy);
            tv_terms = dialog.findViewById(R.id.tv_terms);
            chkbox_term = dialog.findViewById(R.id.chkbox_term);
            chkbox_privacy = dialog.findViewById(R.id.chkbox_privacy);

            // Builds a new picker on each tap. The chosen country's phone code is written with a
            // leading plus sign.
            et_country_code.getEditText().setOnClickListener(view -> {
                CountryCodePicker countryCodePicker = new CountryCodePicker(getActivity());
                countryCodePicker.showCountryCodePickerDialog();
                countryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
                    @Override
                    public void onCountrySelected(Country selectedCountry) {
                        et_country_code.getEditText().setText("+"+selectedCountry.getPhoneCode());
                    }
                });
            });

            tv_privacy.setOnClickListener(view -> {
                //Open privacy policy
                Intent policyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy-policy.html"));
                startActivity(policyIntent);
            });

            tv_terms.setOnClickListener(view -> {
                //Open terms and conditions
                Intent policyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/terms-conditions.html"));
                startActivity(policyIntent);
            });
            // The checks run in order and stop at the first failure, each with its own toast.
            // Nothing is sent until all of them pass.
            btn_share.setOnClickListener(view -> {
                JsonArray selected_ids = new JsonArray();
                for (int i = 0; i < selectedFileList.size(); i++) {
                    // Ids are sent as numbers here, so an id that is not a decimal integer makes
                    // Integer.parseInt throw.
                    selected_ids.add(Integer.parseInt(selectedFileList.get(i).getMedia_id()));
                }
                // At least one of email or mobile is needed. A field holding only spaces counts as
                // empty.
                if (et_email.getEditText().getText().toString().trim().length() == 0
                        && et_mobile.getEditText().getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(), "Please enter email address or mobile number of the recipient");
                    return;
                }
                if (et_email.getEditText().getText().toString().trim().length() > 0) {
                    if (!Utils.isValidEmailId(et_email.getEditText().getText().toString())) {
                        Utils.showToast(getActivity(), "Please enter valid email address");
                        return;
                    }
                }
                if (et_mobile.getEditText().getText().toString().trim().length() > 0) {
                    // Counts the characters of the trimmed text, so for example a 9-character
                    // entry is rejected and a 10-character entry passes.
                    if(et_mobile.getEditText().getText().toString().trim().length()<10){
                        Utils.showToast(getActivity(), "Please enter valid mobile number");
                        return;
                    }
                }
                if (et_password.getEditText().getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(), "Please enter a secure password");
                    return;
                } else {
                    // The trimmed length must lie between 8 and 12 characters inclusive. For
                    // example, 7 characters is rejected, 8 and 12 pass, and 13 is rejected.
                    if (et_password.getEditText().getText().toString().trim().length() < 8
                            || et_password.getEditText().getText().toString().trim().length() > 12) {
                        Utils.showToast(getActivity(), "Password must be minimum of 8 characters & maximum of 12 characters");
                        return;
                    }
                }

                // Both boxes must be checked. The terms box is checked first, so its message shows
                // when both are unchecked.
                if(!chkbox_term.isChecked()){
                    Utils.showToast(getActivity(), "Please read and agree to the terms and conditions");
                    return;
                }

                if(!chkbox_privacy.isChecked()){
                    Utils.showToast(getActivity(), "Please read and accept the privacy policy");
                    return;
                }


                ProgressDialog pDialog = new ProgressDialog(getActivity());
                pDialog.setMessage("Sharing...");
                pDialog.setCancelable(false);
                pDialog.setCanceledOnTouchOutside(false);
                pDialog.show();
                JsonObject object = new JsonObject();
                // The user and patient come from the session's main and selected profiles. Other
                // requests in this class use Home.selectedProfile for the patient.
                object.addProperty("user_id", SessionManager.getInstance(getActivity()).getMain_Profile().getUser_id());
                // Sent as an empty string, since no dentist is chosen in this dialog.
                object.addProperty("dentist_id", "");
                object.addProperty("patient_id", SessionManager.getInstance(getActivity()).getSelected_Profile().getUser_id());
                object.addProperty("password", et_password.getEditText().getText().toString().trim());
                object.add("fileIds", selected_ids);
                object.addProperty("email", et_email.getEditText().getText().toString().trim());
                object.addProperty("mobile", et_mobile.getEditText().getText().toString().trim());
                // Sent as shown in the field, without trimming. It stays empty if no country was
                // picked.
                object.addProperty("countryCode", et_country_code.getEditText().getText().toString());
                object.addProperty("timeZone", TimeZone.getDefault().getID());
                object.addProperty("source", "mouthcam");

                NetworkRequestManager.performRequest(new NetworkRequest(getActivity(), NetworkRequest.REQUEST_MOUTHCAM_SHARE_IMAGE, object))
                        .addOnSuccessListener(response -> {
                            pDialog.dismiss();
                            BasicModel basicModel = new Gson().fromJson(response, BasicModel.class);
                            // The share sheet is closed after any successful response, whatever
                            // its status; any status but "1" is told to the user as a failure.
                            if (basicModel != null && "1".equals(basicModel.getStatus())) {
                                Utils.showToast(getActivity(), "File(s) shared successfully");
                                dialog.dismiss();
                            } else {
                                Utils.showToast(getActivity(), "Unable to share, please try again");
                            }

                            dialog.dismiss();
                        }).addOnFailureListener(e -> {
                    pDialog.dismiss();
                    Utils.showToast(getActivity(), "Unable to share, please try again");
                });


            });
            // Closes the sheet without sending anything. The selected files stay selected.
            btn_cancel.setOnClickListener(view -> {


                dialog.dismiss();
            });
            dialog.show();
        } else {
            // Uses the short toast variant. The delete path uses Utils.showToast for the same
            // case.
            Utils.showShortToast(getActivity(), "Please select any file to share");
        }

    }

}

/*
 * An Android screen with a home page and a gallery page, switched by the bottom navigation bar,
 * where the gallery shows either files stored on the device or files listed by the server, chosen
 * by two chips. Each gallery load hides every status panel and shows a loading panel. The local
 * path reads media from the database on a background executor. The online path posts a request for
 * the image list. Both paths turn dates into dd-MM-yyyy keys, group the files by key in first-seen
 * order, and give one FileViewModel per date to a RecyclerView adapter. Selection state, file
 * lists and the chosen profile are held in public static fields.
 */
package com.prirero.mouthcam.v2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.mouthcam.AddFamilyMember;
import com.prirero.mouthcam.ApplicationController;
import com.prirero.mouthcam.Common;
import com.prirero.mouthcam.Login;
import com.prirero.mouthcam.PermissionActivity;
import com.prirero.mouthcam.R;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.Utils;
import com.prirero.mouthcam.adapters.MediaRecyclerAdapter;
import com.prirero.mouthcam.common.CameraManager;
import com.prirero.mouthcam.db.Media;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.models.FileViewModel;
import com.prirero.mouthcam.models.OnlineFileModel;
import com.prirero.mouthcam.v2.interfaces.NetworkConnectionListener;
import com.prirero.mouthcam.v2.internal.NetworkRequest;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.prirero.mouthcam.v2.internal.NetworkStatusManager;
import com.prirero.mouthcam.v2.views.NetworkStatusView;
import com.prirero.mouthcam.v2.views.PatientsView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

public class Dashboard  extends AppCompatActivity  implements EasyPermissions.PermissionCallbacks, NetworkConnectionListener {

    /**
     * Request code passed when onResume asks for the permissions in perms; onPermissionsDenied
     * does not check it.
     */
    private static final int RC_PERM_STORAGE = 1;

    /**
     * Values of currentPage. Only the dashboard and gallery pages have a view in changeScreen, so
     * shop and account leave both pages hidden.
     */
    private static final int PAGE_DASHBOARD = 0;
    private static final int PAGE_GALLERY = 1;
    private static final int PAGE_SHOP = 2;
    private static final int PAGE_ACCOUNT = 3;

    /**
     * Values of currentGalleryPage, set by the local and online chips.
     */
    private static final int PAGE_GALLERY_LOCAL = 0;
    private static final int PAGE_GALLERY_ONLINE = 1;

    int currentPage = PAGE_DASHBOARD;
    int currentGalleryPage = PAGE_GALLERY_LOCAL;
    /**
     * When true, the next onResume with nothing selected resets it and re-reads the profile,
     * asking for permissions first if any are missing.
     */
    public static boolean needRefresh = false;
    public static ArrayList<Media> localFilesList;
    public static ArrayList<Media> onlineFilesList;

    /**
     * Must hold a value before onResume runs, because getValue() is unboxed there; onCreate sets
     * it to 0. A count of 1 or more makes onResume skip reloading the gallery.
     */
    public static MutableLiveData<Integer> selectionCount = new MutableLiveData<>();
    public static MutableLiveData<Boolean> clearSelection = new MutableLiveData<>();

    /**
     * The same four permissions that onCreate checks; onResume checks them again when needRefresh
     * is set.
     */
    String[] perms = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    Activity activity;
    Button btn_retry_connection;
    Button btn_retry_upload;
    CardView card_sync_info;
    MaterialButton btn_sync_now;
    MaterialButton btn_sync_skip;
    Chip chip_local;
    Chip chip_online;
    LinearLayout page_gallery;
    NetworkStatusView statusView;
    RecyclerView rv_media_container;
    BottomNavigationView bottomNavigationView;
    LinearLayout ll_no_local_data;
    LinearLayout ll_no_online_data;
    LinearLayout ll_connection_issue;
    LinearLayout ll_sync_in_progress;
    LinearLayout ll_storage_issue;
    LinearLayout ll_loading;
    LinearLayout parent_layout;
    TextView profile_name;
    TextView tv_sync_info_title;
    /**
     * Filled by loadProfile from the session. loadPatientFiles calls getUser_id() on it, so a
     * gallery load needs it set first.
     */
    public static Person selectedProfile;
    ApplicationController controller;

    /**
     * Maps each shown media id to false, and is replaced on every local or online load.
     */
    public static HashMap<String, Boolean> selectionList;
    /**
     * Maps a dd-MM-yyyy key to the files for that day. Insertion order is kept, so day sections
     * follow the order of the source list.
     */
    LinkedHashMap<String, ArrayList<Media>> arrangedFiles;
    ArrayList<FileViewModel> viewModelList;
    LinearLayout page_dashboard;
    public static CameraManager cameraManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        activity = Dashboard.this;

        // Both LiveData values are reset on each create, so a new screen starts with no selection.
        selectionCount.setValue(0);
        clearSelection.setValue(false);
        controller = ApplicationController.getInstance();
        // parent_layout must be found before refreshPatientProfilesList, which clears it and adds
        // views to it.
        parent_layout = findViewById(R.id.parent_layout);
        setToolBar();
        initUI();
        refreshPatientProfilesList();
        attachObservers();

        // Without all four permissions the user is sent to PermissionActivity and this screen
        // finishes. loadProfile below still runs in either case.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // currentPage starts as PAGE_DASHBOARD, so this first call shows the home page and
            // does not need selectedProfile yet.
            changeScreen();
        } else {

            startActivity(new Intent(activity, PermissionActivity.class));
            finish();
        }
        loadProfile();
    }

    /**
     * Status and navigation bar colours come from theme attributes. Passing 0 to
     * setSystemUiVisibility clears every system UI flag on the decor view.
     */
    void setToolBar() {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Common.getColorAttr(activity, com.google.android.material.R.attr.colorPrimary));
        window.setNavigationBarColor(Common.getColorAttr(activity, com.google.android.material.R.attr.colorOnSurfaceInverse));

        View decor = this.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        decor.setSystemUiVisibility(0);
    }

    /**
     * Looks up all views, then wires the listeners. Each listener only changes currentPage or
     * currentGalleryPage and then calls changeScreen.
     */
    void initUI() {
        page_dashboard = findViewById(R.id.page_dashboard);
        page_gallery = findViewById(R.id.page_gallery);
        statusView = findViewById(R.id.statusView);
        rv_media_container = findViewById(R.id.rv_media_container);
        bottomNavigationView = findViewById(R.id.bottom_navigation);

        ll_no_online_data = findViewById(R.id.ll_no_online_data);
        ll_no_local_data = findViewById(R.id.ll_no_local_data);
        ll_connection_issue = findViewById(R.id.ll_connection_issue);
        ll_sync_in_progress = findViewById(R.id.ll_sync_in_progress);
        ll_storage_issue = findViewById(R.id.ll_storage_issue);
        ll_loading = findViewById(R.id.ll_loading);
        card_sync_info = findViewById(R.id.card_sync_info);
        chip_local = findViewById(R.id.chip_local);
        chip_online = findViewById(R.id.chip_online);

        ll_no_local_data = findViewById(R.id.ll_no_local_data);
        ll_no_online_data = findViewById(R.id.ll_no_online_data);
        ll_connection_issue = findViewById(R.id.ll_connection_issue);
        ll_sync_in_progress = findViewById(R.id.ll_sync_in_progress);
        ll_storage_issue = findViewById(R.id.ll_storage_issue);
        ll_loading = findViewById(R.id.ll_loading);

        btn_sync_now = findViewById(R.id.btn_sync_now);
        btn_sync_skip = findViewById(R.id.btn_sync_skip);
        btn_retry_connection = findViewById(R.id.btn_retry_connection);
        btn_retry_upload = findViewById(R.id.btn_retry_upload);
        profile_name = findViewById(R.id.profile_name);
        tv_sync_info_title = findViewById(R.id.tv_sync_info_title);

        // An item id that matches none of the branches leaves currentPage as it was. changeScreen
        // still runs, and returning true marks the item as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            if (item.getItemId() == R.id.mnu_home) {
                currentPage = PAGE_DASHBOARD;
            } else if (item.getItemId() == R.id.mnu_gallery) {
                currentPage = PAGE_GALLERY;
            } else if (item.getItemId() == R.id.mnu_shop) {
                currentPage = PAGE_SHOP;
            } else if (item.getItemId() == R.id.mnu_account) {
                currentPage = PAGE_ACCOUNT;
            }
            changeScreen();
            return true;
        });

        chip_local.setOnClickListener((v) -> {
            currentGalleryPage = PAGE_GALLERY_LOCAL;
            changeScreen();
        });

        chip_online.setOnClickListener((v) -> {
            currentGalleryPage = PAGE_GALLERY_ONLINE;
            changeScreen();
        });
    }

    void loadDashboard() {

    }

    /**
     * Both pages are hidden first, so only the page for currentPage ends up visible. The gallery
     * branch reloads files each time it is shown.
     */
    void changeScreen() {
        page_dashboard.setVisibility(View.GONE);
        page_gallery.setVisibility(View.GONE);

        if (currentPage == PAGE_DASHBOARD) {
            page_dashboard.setVisibility(View.VISIBLE);
            loadDashboard();
        } else if (currentPage == PAGE_GALLERY) {
            page_gallery.setVisibility(View.VISIBLE);
            loadGallery();
        }
    }

    void loadGallery() {
        loadPatientFiles(selectedProfile);
    }

    void attachObservers() {
        // LiveData calls this only while the activity is at least started, and again on every new
        // value of patientProfiles.
        ApplicationController.patientProfiles.observe(this, list -> refreshPatientProfilesList());
    }

    /**
     * Replaces whatever parent_layout holds with a new PatientsView for the session user. A click
     * that passes a null person opens AddFamilyMember; any other person is only logged.
     */
    void refreshPatientProfilesList() {

        parent_layout.removeAllViews();
        PatientsView patientsView = new PatientsView(activity, SessionManager.getInstance(activity).getUserID(), false);
        patientsView.setClickEventListener(person -> {

            Timber.e("Person: %s", person);
            if (person == null) {
                startActivity(new Intent(activity, AddFamilyMember.class));
            }
        });
        parent_layout.addView(patientsView);
    }

    public void loadPatientFiles(Person patient) {

        // Every status panel is hidden and the loading panel is shown; each branch below hides the
        // loading panel again when it gets a result.
        rv_media_container.setVisibility(View.GONE);
        ll_no_online_data.setVisibility(View.GONE);
        ll_no_local_data.setVisibility(View.GONE);
        ll_connection_issue.setVisibility(View.GONE);
        ll_sync_in_progress.setVisibility(View.GONE);
        ll_storage_issue.setVisibility(View.GONE);

        ll_loading.setVisibility(View.VISIBLE);

        if (currentGalleryPage == PAGE_GALLERY_LOCAL) {
            // One task is submitted and then shutdown() is called, which lets that task finish
            // while refusing new ones.
            ExecutorService executor = Executors.newFixedThreadPool(5);
            executor.submit(() -> {
                Utils.getMediaFromDB(activity, patient.getUser_id(), false).addOnSuccessListener(local_media -> {
                    ll_loading.setVisibility(View.GONE);
                    localFilesList = new ArrayList<>();
                    selectionList = new HashMap<>();

                    // An empty result shows the empty-local panel and leaves both lists new and
                    // empty.
                    if (local_media.size() < 1) {
                        showEmptyLocalGallery();
                        return;
                    }

                    ll_no_local_data.setVisibility(View.GONE);
                    rv_media_container.setVisibility(View.VISIBLE);

                    for (Media media : local_media) {
                        // date_modified arrives as seconds since the epoch and is scaled to
                        // milliseconds. For example, 86400 seconds becomes 86400000 ms, one day
                        // after the epoch, then it is formatted in the device time zone and
                        // written back as the day key.
                        Date date = new Date(Long.parseLong(media.getDate_modified()) * 1000);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                        media.setDate_modified(dateFormat.format(date));
                        localFilesList.add(media);
                        selectionList.put(media.getMedia_id(), false);

                    }
                    arrangedFiles = new LinkedHashMap<>();
                    for (int i = 0; i < localFilesList.size(); i++) {

                        // A null date leaves the listener at once, before viewModelList is built
                        // and before the adapter is set.
                        if (localFilesList.get(i).getDate_modified() == null) {
                            return;
                        }
                        // Grouping example: files with keys A, A, B give {A: [f1, f2], B: [f3]},
                        // which becomes two FileViewModel sections.
                        if (arrangedFiles.containsKey(localFilesList.get(i).getDate_modified())) {
                            arrangedFiles.get(localFilesList.get(i).getDate_modified()).add(localFilesList.get(i));
                        } else {
                            ArrayList<Media> tempMediaList = new ArrayList<>();
                            tempMediaList.add(localFilesList.get(i));
                            arrangedFiles.put(localFilesList.get(i).getDate_modified(), tempMediaList);
                        }
                    }
                    viewModelList = new ArrayList<>();
                    for (String key : arrangedFiles.keySet()) {
                        FileViewModel viewModel = new FileViewModel();
                        viewModel.setDate(key);
                        viewModel.setFilesList(arrangedFiles.get(key));
                        viewModelList.add(viewModel);
                    }
                    // The adapter is built on the UI thread, whatever thread the listener ran on.
                    runOnUiThread(this::processFilesAndCreateViews);
                });

            });
            executor.shutdown();

        } else if (currentGalleryPage == PAGE_GALLERY_ONLINE) {
            // The sync card is only for the local gallery, so it is hidden before an online load.
            card_sync_info.setVisibility(View.GONE);

            JsonObject requestObj = new JsonObject();
            // Both user_id and patient_id are sent as the patient's user id, turned into a string.
            // The device time zone id is also sent.
            requestObj.addProperty("user_id", patient.getUser_id() + "");
            requestObj.addProperty("patient_id", patient.getUser_id() + "");
            requestObj.addProperty("api_type", "App");
            requestObj.addProperty("timeZone", TimeZone.getDefault().getID());

            NetworkRequestManager.performRequest(new NetworkRequest(activity, NetworkRequest.REQUEST_MOUTHCAM_GET_IMAGES_LIST, requestObj)).addOnSuccessListener(s -> {
                ll_loading.setVisibility(View.GONE);
                OnlineFileModel model = new Gson().fromJson(s, OnlineFileModel.class);

                if (model != null) {
                    // No return follows, so after finishing and opening Login the later status
                    // checks still run on the same model.
                    if (model.getStatus().equals("401")) {
                        finish();
                        startActivity(new Intent(activity, Login.class));
                    }
                    // Status "0" with a zero count shows the empty panel. Status "0" with a
                    // nonzero count matches no branch, so only the loading panel is hidden.
                    if (model.getStatus().equals("0") && model.getTotal_count() == 0) {
                        showEmptyOnlineGallery();
                        return;
                    }
                    if (model.getStatus().equals("1")) {
                        if (model.getTotal_count() == 0) {
                            showEmptyOnlineGallery();
                            return;
                        }
                        onlineFilesList = new ArrayList<>();
                        selectionList = new HashMap<>();

                        if (model.getImagesValues().size() < 1) {
                            showEmptyOnlineGallery();
                            return;
                        }

                        ll_no_online_data.setVisibility(View.GONE);
                        rv_media_container.setVisibility(View.VISIBLE);

                        // The list is sorted in place with the newest first, so both the flat list
                        // and the date sections run from newest to oldest.
                        for (OnlineFileModel.ImageValues media : sortNewestFirst(model.getImagesValues())) {
                            Media file = new Media();
                            file.setUrl(media.getFull_url());
                            file.setName(media.getName());
                            file.setParent_id(media.getUser_id());
                            file.setMedia_id(media.getId());
                            // The time part is dropped, so images created on the same day share
                            // one key. An unparseable date gives null, which stops the grouping
                            // loop below.
                            file.setDate_modified(parseDateToddMMyyyy(media.getCreated_date()));
                            onlineFilesList.add(file);
                            selectionList.put(file.getMedia_id(), false);

                        }

                        arrangedFiles = new LinkedHashMap<>();
                        for (int i = 0; i < onlineFilesList.size(); i++) {

                            if (onlineFilesList.get(i).getDate_modified() == null) {
                                return;
                            }
                            if (arrangedFiles.containsKey(onlineFilesList.get(i).getDate_modified())) {
                                arrangedFiles.get(onlineFilesList.get(i).getDate_modified()).add(onlineFilesList.get(i));
                            } else {
                                ArrayList<Media> tempMediaList = new ArrayList<>();
                                tempMediaList.add(onlineFilesList.get(i));
                                arrangedFiles.put(onlineFilesList.get(i).getDate_modified(), tempMediaList);
                            }
                        }
                        viewModelList = new ArrayList<>();
                        for (String key : arrangedFiles.keySet()) {
                            FileViewModel viewModel = new FileViewModel();
                            viewModel.setDate(key);
                            viewModel.setFilesList(arrangedFiles.get(key));
                            viewModelList.add(viewModel);
                        }
                        // processFilesAndCreateViews also requires localFilesList to be non-null,
                        // so an online result is only shown when a local load has already set that
                        // list.
                        runOnUiThread(this::processFilesAndCreateViews);
                    }
                }
            }).addOnFailureListener(e -> {
                // A failed request shows only the connection-issue panel; the list stays hidden.
                ll_loading.setVisibility(View.GONE);
                ll_connection_issue.setVisibility(View.VISIBLE);
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached on every resume, and onNetworkStatusChange passes each state to
        // the status view.
        NetworkStatusManager.attachNetworkStatusListener(activity, this);

        // An existing manager is disconnected, then a new one is created, so every resume ends
        // with a manager.
        if (cameraManager != null) {
            cameraManager.disconnectNetwork();
        }
        cameraManager = new CameraManager(activity);


        // The gallery is reloaded only when nothing is selected, so returning to the screen does
        // not wipe a selection in progress.
        if (selectionCount.getValue() < 1) {
            // While work named "mouthcam_upload" is scheduled and the local gallery is open, only
            // the sync-in-progress panel is shown and no load happens.
            if (Utils.isWorkScheduled(activity, "mouthcam_upload") && currentPage == PAGE_GALLERY && currentGalleryPage == PAGE_GALLERY_LOCAL) {
                ll_sync_in_progress.setVisibility(View.VISIBLE);
                ll_no_online_data.setVisibility(View.GONE);
                ll_no_local_data.setVisibility(View.GONE);
                ll_connection_issue.setVisibility(View.GONE);
                ll_loading.setVisibility(View.GONE);
                rv_media_container.setVisibility(View.GONE);
                return;
            }
            // This runs on every resume with no selection, on any page, so selectedProfile must
            // already be set by loadProfile.
            loadPatientFiles(selectedProfile);
            if (needRefresh) {
                needRefresh = false;
                if (EasyPermissions.hasPermissions(this, perms)) {
                    loadProfile();
                } else {
                    EasyPermissions.requestPermissions(this, getString(R.string.storage_permission), RC_PERM_STORAGE, perms);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onNetworkStatusChange(NetworkStatusManager.NetworkState networkState) {
        statusView.setNetworkState(networkState);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions then calls onPermissionsGranted or onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // The settings dialog appears only when a permission can no longer be requested; other
        // denials do nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();

        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {


    }

    public void showEmptyLocalGallery() {
        ll_no_local_data.setVisibility(View.VISIBLE);
        rv_media_container.setVisibility(View.GONE);
    }

    // Sorts the files by creation date, newest first
    public ArrayList<OnlineFileModel.ImageValues> sortNewestFirst(ArrayList<OnlineFileModel.ImageValues> files) {
        // Sorts the given list in place and returns that same list.
        Collections.sort(files, new Comparator<OnlineFileModel.ImageValues>() {
            @Override
            public int compare(OnlineFileModel.ImageValues imageValues, OnlineFileModel.ImageValues t1) {
                // The comparator builds a new formatter for each comparison. If either date fails
                // to parse, the order falls back to a case-insensitive string comparison, also
                // newest first.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date1 = null;
                try {
                    date1 = simpleDateFormat.parse(imageValues.getCreated_date());
                    Date date2 = simpleDateFormat.parse(t1.getCreated_date());
                    // The arguments are swapped so later dates come first, giving a descending
                    // order.
                    return date2.compareTo(date1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Compares in reverse for newest first. With yyyy-MM-dd HH:mm:ss strings, text
                // order is the same as time order.
                return t1.getCreated_date().compareToIgnoreCase(imageValues.getCreated_date());
            }
        });
        return files;
    }

    public void showEmptyOnlineGallery() {
        ll_no_online_data.setVisibility(View.VISIBLE);
        rv_media_container.setVisibility(View.GONE);
    }

    void processFilesAndCreateViews() {
        // The count passed to the sync card is always the local list size, even after an online
        // load.
        if (localFilesList != null && viewModelList != null) {
            showSyncInfoCard(localFilesList.size());
            rv_media_container.setLayoutManager(new LinearLayoutManager(this));
            MediaRecyclerAdapter myAdapter = new MediaRecyclerAdapter(viewModelList);
            rv_media_container.setAdapter(myAdapter);
        }
    }

    /**
     * The card becomes visible only on the local gallery, but the title is set in every case.
     * getQuantityString picks the plural form for pending_items and also puts the count into the
     * text.
     */
    void showSyncInfoCard(int pending_items) {
        if (currentGalleryPage == PAGE_GALLERY_LOCAL) {
            card_sync_info.setVisibility(View.VISIBLE);
        }
        tv_sync_info_title.setText(this.getResources().getQuantityString(R.plurals.sync_pending_item, pending_items, pending_items));
    }


    public void loadProfile() {

        // A missing selected profile ends this screen and opens Login; otherwise the greeting
        // shows the profile name.
        selectedProfile = SessionManager.getInstance(activity).getSelected_Profile();

        if (selectedProfile == null) {
            finish();
            startActivity(new Intent(activity, Login.class));
            return;
        }

        profile_name.setText("Hi, " + selectedProfile.getName());
    }

    /**
     * Turns yyyy-MM-dd HH:mm:ss into dd-MM-yyyy. It returns null when the input does not parse,
     * and the stack trace is printed.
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



}

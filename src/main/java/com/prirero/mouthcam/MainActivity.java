/*
 * Shows the selected profile's media as lists grouped by day, switching between a local gallery
 * read from the app database and an online gallery fetched through a network request. onCreate
 * looks up the views, attaches the listeners and checks the four runtime permissions; loadProfile
 * then reads the selected Person from the session and calls loadPatientFiles. loadPatientFiles
 * branches on the static currentScreen, fills localFilesList or onlineFilesList, groups the
 * entries by their dd-MM-yyyy date into arrangedFiles and viewModelList, and
 * processFilesAndCreateViews binds the groups to the RecyclerView. The static LiveData
 * selectionCount switches between the normal app bar and the selection app bar. Local broadcasts
 * either trigger a reload or show the storage error panel. Profile, selection, file lists and
 * camera manager are public static fields, so they outlive any one instance of the activity and
 * any class can reach them.
 */
package com.prirero.mouthcam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.mouthcam.adapters.MediaRecyclerAdapter;
import com.prirero.mouthcam.common.CameraManager;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Media;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.models.CameraDevice;
import com.prirero.mouthcam.models.FileViewModel;
import com.prirero.mouthcam.models.OnlineFileModel;
import com.prirero.mouthcam.models.PatientListData;
import com.prirero.mouthcam.v2.internal.NetworkRequest;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;

/**
 * EasyPermissions calls onPermissionsGranted and onPermissionsDenied only because
 * onRequestPermissionsResult forwards the system results to it.
 */
public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    Activity activity;

    AppBarLayout topAppBar, topSelectionAppBar;
    CollapsingToolbarLayout toolbar, selection_toolbar;
    MaterialToolbar material_toolbar, material_selection_toolbar;
    BottomNavigationView bottom_navigation;
    RecyclerView rv_media_container;
    CardView card_sync_info;
    ExtendedFloatingActionButton fab_start_capture;
    ScrollView sv_main;

    LinearLayout ll_no_local_data, ll_no_online_data, ll_connection_issue, ll_sync_in_progress, ll_storage_issue, ll_loading;
    Chip chip_profile_name;
    MaterialButton btn_sync_now, btn_sync_skip;
    Button btn_retry_connection, btn_retry_upload;
    /**
     * Set by loadProfile and passed to every reload, and loadPatientFiles reads its user id. It
     * stays null until a profile has loaded, and it can be left null when loadProfile sends the
     * user to Login.
     */
    public static Person selectedProfile;
    /**
     * Maps a media id to its selected flag. Each successful load replaces it with a new map in
     * which every entry is false, rather than clearing the old one.
     */
    public static HashMap<String, Boolean> selectionList;
    /**
     * onResume consumes this flag once: it resets it to false, then reloads the profile or asks
     * again for the permissions.
     */
    public static boolean needRefresh;
    /**
     * Alternates across resumes. onResume disconnects and drops an existing manager, or creates
     * one when none is held. The capture button also creates one before opening TakePhoto, if none
     * exists.
     */
    public static CameraManager cameraManager;

    public static CameraDevice connectedDevice;

    /**
     * Number of selected items. onCreate sets it to 0, and onResume unboxes it directly, so it
     * must never be null. A value above zero shows the selection bar; setting 0 rebinds the list
     * and restores the normal bar.
     */
    public static MutableLiveData<Integer> selectionCount = new MutableLiveData<>();
    /**
     * Pulsed to true and then straight back to false by the selection bar's navigation button, so
     * observers see a clear event and the value ends at false.
     */
    public static MutableLiveData<Boolean> clearSelection = new MutableLiveData<>();
    /**
     * Local entries from the last local load. Each date_modified has already been converted from
     * epoch seconds to dd-MM-yyyy.
     */
    public static ArrayList<Media> localFilesList;
    /**
     * Online entries from the last online load, already sorted newest first with dates as
     * dd-MM-yyyy.
     */
    public static ArrayList<Media> onlineFilesList;
    /**
     * 1 is the local gallery and 2 is the online gallery. Because it is static, it survives
     * recreation of the activity, and the online listeners compare it with 2 to drop results that
     * arrive after the user has left that tab.
     */
    public static int currentScreen = 1;
    TextView tv_sync_info_title;
    /**
     * One FileViewModel per date group, in the insertion order of arrangedFiles.
     * processFilesAndCreateViews hands this list to a new adapter.
     */
    ArrayList<FileViewModel> viewModelList;

    /**
     * The same four permissions that onCreate checks. getAllLocalMedia and onResume request them
     * again when any is missing.
     */
    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private static final int RC_PERM_STORAGE = 1;

    /**
     * A LinkedHashMap keeps dates in first-seen order. Groups therefore follow the order of the
     * source list, which is newest first for online files.
     */
    LinkedHashMap<String, ArrayList<Media>> arrangedFiles;

    /**
     * Index of the current profile in the chooser. It stays 0, the add entry, when the current
     * profile is not among the listed ones.
     */
    int checkedItem = 0;
    /**
     * -1 means the user has not tapped an entry in the open chooser. Any other value is the tapped
     * index.
     */
    int goingToSelectItem = -1;
    /**
     * Cancelled by changeScreen on the switch to the local tab, but only when a call is held here.
     */
    Call<OnlineFileModel> mOnlineFileLoadingService;

    private ArrayList<PatientListData> patientArrayList = new ArrayList<>();

    /**
     * Order matters here: the LiveData values are set first, then the views are looked up, then
     * the listeners that use those views are attached, and only then can the profile load touch
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_main);

        // Giving selectionCount a value before the observer is attached means the observer first
        // sees 0 and shows the normal bars. It also keeps the unboxing in onResume from seeing
        // null.
        selectionCount.setValue(0);
        clearSelection.setValue(false);
        initUI();
        addFunctionalities();

        // Without all four permissions the activity hands over to PermissionActivity and finishes.
        // The receivers below are still registered and are removed again in onDestroy.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            loadProfile();
        } else {
            startActivity(new Intent(activity, PermissionActivity.class));
            finish();
        }

        // These receivers are registered on every create and unregistered in onDestroy. The
        // MOUTHCAM_* action names must match the senders exactly.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("MOUTHCAM_REFRESH"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMouthCamCompleted,
                new IntentFilter("MOUTHCAM_COMPLETED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mOutOfStorageReceiver,
                new IntentFilter("MOUTHCAM_OUT_OF_STORAGE"));
    }

    @Override
    protected void onDestroy() {
        // Removes exactly the three receivers that onCreate registers, so none of them outlives
        // the activity.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMouthCamCompleted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOutOfStorageReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back first clears an active selection (the observer restores the normal bars), then
        // returns from the online tab to the local tab, and only after that performs the default
        // finish.
        if (selectionCount != null && selectionCount.getValue() != null && selectionCount.getValue() > 0) {
            selectionCount.setValue(0);
            return;
        }

        if (currentScreen == 2) {
            currentScreen = 1;
            // Checks the first bottom item so the bar matches the screen, then calls changeScreen
            // directly to set the title and reload.
            bottom_navigation.getMenu().getItem(0).setChecked(true);
            changeScreen();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Every id must exist in activity_main; a missing one leaves its field null, and the listener
     * setup in addFunctionalities would then fail.
     */
    void initUI() {
        topAppBar = findViewById(R.id.topAppBar);
        topSelectionAppBar = findViewById(R.id.topSelectionAppBar);
        toolbar = findViewById(R.id.toolbar);
        selection_toolbar = findViewById(R.id.selection_toolbar);
        material_toolbar = findViewById(R.id.material_toolbar);
        material_selection_toolbar = findViewById(R.id.material_selection_toolbar);
        bottom_navigation = findViewById(R.id.bottom_navigation);
        rv_media_container = findViewById(R.id.rv_media_container);
        card_sync_info = findViewById(R.id.card_sync_info);
        fab_start_capture = findViewById(R.id.fab_start_capture);
        ll_no_local_data = findViewById(R.id.ll_no_local_data);
        ll_no_online_data = findViewById(R.id.ll_no_online_data);
        ll_connection_issue = findViewById(R.id.ll_connection_issue);
        ll_sync_in_progress = findViewById(R.id.ll_sync_in_progress);
        ll_storage_issue = findViewById(R.id.ll_storage_issue);
        ll_loading = findViewById(R.id.ll_loading);
        chip_profile_name = findViewById(R.id.chip_profile_name);
        btn_sync_now = findViewById(R.id.btn_sync_now);
        btn_sync_skip = findViewById(R.id.btn_sync_skip);
        btn_retry_connection = findViewById(R.id.btn_retry_connection);
        btn_retry_upload = findViewById(R.id.btn_retry_upload);
        tv_sync_info_title = findViewById(R.id.tv_sync_info_title);
    }

    /**
     * Runs the profile query off the main thread, then builds the single-choice dialog on the UI
     * thread. For example, with profiles A (id 5) and B (id 7) and B selected, items becomes Add
     * Family Member, A, B and checkedItem becomes 2.
     */
    void chooseProfile() {
        // Creates a new single-thread executor on each call and gives it one task.
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                List<Person> listOfProfiles = DatabaseClient
                        .getInstance(activity)
                        .getAppDatabase()
                        .personDao()
                        .getAll(selectedProfile.getParent_user_id());

                // The arrays are one longer than the profile list because slot 0 holds the
                // add-member entry, whose id is -1.
                String[] items = new String[listOfProfiles.size() + 1];
                Integer[] userIdList = new Integer[listOfProfiles.size() + 1];
                items[0] = "Add Family Member";
                userIdList[0] = -1;
                // Reset on each call, so the add entry is pre-checked when the current profile is
                // not in the list.
                checkedItem = 0;
                if (listOfProfiles.size() > 0) {
                    int j = 1;
                    for (Person p : listOfProfiles) {
                        if (selectedProfile.getUser_id() == p.getUser_id())
                            checkedItem = j;
                        items[j] = p.getName();
                        userIdList[j] = p.getUser_id();
                        j++;
                    }
                }

                //Now, loading to our activity's thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                        builder.setTitle("Choose Profile");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // 0 opens AddFamilyMember and a positive index switches profile.
                                // -1 means the user pressed OK without tapping any entry,
                                // pre-checked one included, and the dialog simply closes.
                                if (goingToSelectItem == 0) {
                                    startActivity(new Intent(activity, AddFamilyMember.class));
                                    dialog.dismiss();
                                    return;
                                } else if (goingToSelectItem > 0) {
                                    // Subtracts one because dialog index 0 is the add entry. Index
                                    // 2 therefore picks listOfProfiles.get(1).
                                    SessionManager.getInstance(activity).setSelectedProfile(listOfProfiles.get(goingToSelectItem - 1));
                                    loadProfile();
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        });

                        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goingToSelectItem = which;
                            }
                        });
                        // Reset before showing, so a choice tapped in an earlier chooser is not
                        // applied to this one.
                        goingToSelectItem = -1;
                        builder.show();
                    }
                });
            }
        });

    }

    /**
     * Attaches every click, menu, navigation and LiveData listener. It must run after initUI,
     * because each listener is set on a view that initUI has looked up.
     */
    void addFunctionalities() {

        // Hiding the card reveals the first toolbar menu item, so the card can be opened again
        // from the menu; the mnu_sync branch below reverses this.
        btn_sync_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                card_sync_info.setVisibility(View.GONE);
                material_toolbar.getMenu().getItem(0).setVisible(true);
            }
        });

        //Timer to shrink the FAB button
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 5000 ms after setup through a Handler on the creating thread's looper,
                // leaving only the icon on the button.
                fab_start_capture.shrink();
            }
        }, 5000);

        fab_start_capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes sure a CameraManager exists before TakePhoto starts; onResume may later
                // disconnect it or replace it.
                if(cameraManager == null){
                    cameraManager = new CameraManager(activity);
                }
                startActivity(new Intent(activity, TakePhoto.class));
            }
        });

        chip_profile_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPatientList();
            }
        });

        // Any item other than the local gallery maps to screen 2, and changeScreen then sets the
        // title and reloads.
        bottom_navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                if (item.getItemId() == R.id.mnu_local_gallery)
                    currentScreen = 1;
                else
                    currentScreen = 2;
                changeScreen();
                return true;
            }
        });

        material_toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // After confirmation, the user's stored session values are reset, this activity
                // finishes and Login starts.
                if (item.getItemId() == R.id.mnu_logout) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setTitle("Log out?");
                    builder.setMessage("Do you really want to log out?");
                    builder.setPositiveButton("Log out", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The user id goes back to -1, the text values to empty strings and
                            // both profiles to null, so a later loadProfile finds no profile and
                            // returns to Login.
                            SessionManager.getInstance(activity).setUserID(-1);
                            SessionManager.getInstance(activity).setAuthorization("");
                            SessionManager.getInstance(activity).setMainProfile(null);
                            SessionManager.getInstance(activity).setSelectedProfile(null);
                            SessionManager.getInstance(activity).setEmail("");
                            SessionManager.getInstance(activity).setToken("");
                            finish();
                            startActivity(new Intent(activity, Login.class));
                        }
                    });

                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                // Shows the sync card and hides the menu item that opened it; the skip button
                // reverses both changes.
                if (item.getItemId() == R.id.mnu_sync) {
                    card_sync_info.setVisibility(View.VISIBLE);
                    item.setVisible(false);
                }
                // Reloads whichever screen currentScreen names, for the currently selected
                // profile.
                if(item.getItemId() == R.id.mnu_refresh){
                    loadPatientFiles(selectedProfile);
                }
                return true;
            }
        });

        // Leaves selection mode. Setting selectionCount to 0 fires the observer, which rebuilds
        // the list and restores the normal bars; the two visibility calls here repeat that
        // restoration.
        material_selection_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting true and then false lets every observer receive one clear signal while
                // leaving the stored value at false.
                clearSelection.setValue(true);
                clearSelection.setValue(false);
                selectionCount.setValue(0);
                clearAllFileSelection();
                topSelectionAppBar.setVisibility(View.GONE);
                topAppBar.setVisibility(View.VISIBLE);
            }
        });

        material_selection_toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mnu_share:
                        showShareDialog();
                        break;

                    case R.id.mnu_delete:
                        showDeleteDialog();
                        break;
                }
                return false;
            }
        });

        // A count above zero turns the screen into selection mode. Zero or less redraws the list
        // and brings back the profile chip, the bottom bar and, on the local screen only, the
        // capture button.
        selectionCount.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                if (integer > 0) {
                    topAppBar.setVisibility(View.GONE);
                    topSelectionAppBar.setVisibility(View.VISIBLE);
                    // The count is passed twice: once to choose the plural form and once as the
                    // format argument. With 3, the form for other quantities is used and shows 3.
                    material_selection_toolbar.setTitle(getResources().getQuantityString(R.plurals.selected_item, integer, integer));
                    selection_toolbar.setTitle(getResources().getQuantityString(R.plurals.selected_item, integer, integer));
                    chip_profile_name.setVisibility(View.GONE);
                    bottom_navigation.setVisibility(View.GONE);
                    fab_start_capture.setVisibility(View.GONE);

                    // The first selection menu item is hidden on the local screen and shown on the
                    // online screen.
                    if (currentScreen == 1)
                        material_selection_toolbar.getMenu().getItem(0).setVisible(false);
                    else
                        material_selection_toolbar.getMenu().getItem(0).setVisible(true);
                } else {
                    // Builds a new adapter from the current viewModelList before the normal bars
                    // come back.
                    processFilesAndCreateViews();
                    topAppBar.setVisibility(View.VISIBLE);
                    topSelectionAppBar.setVisibility(View.GONE);
                    chip_profile_name.setVisibility(View.VISIBLE);
                    bottom_navigation.setVisibility(View.VISIBLE);
                    if (currentScreen == 1)
                        fab_start_capture.setVisibility(View.VISIBLE);
                }
            }


        });

        // Repeats the load for the current screen after a failure.
        btn_retry_connection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPatientFiles(selectedProfile);
            }
        });

        // Starts the upload again with the same false flag as the sync button and swaps the
        // storage error panel for the progress panel.
        btn_retry_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.initiateMouthCamUpload(activity, false);
                ll_sync_in_progress.setVisibility(View.VISIBLE);
                ll_storage_issue.setVisibility(View.GONE);
            }
        });

        // Checks connectivity first. Only when connected does it clear the selection, hide the
        // card, start the upload and show only the progress panel. Every failure shows the same
        // toast.
        btn_sync_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The posted Runnable runs on the main thread's looper, because the Handler is
               // created in a click callback.
               new Handler().post(new Runnable() {
                   @Override
                   public void run() {
                       try {
                           // The catch clauses below compile only because isConnected declares
                           // InterruptedException and IOException.
                           if (Utils.isConnected()) {
                               runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                       selectionCount.setValue(0);
                                       card_sync_info.setVisibility(View.GONE);
                                       Utils.initiateMouthCamUpload(activity, false);
                                       ll_sync_in_progress.setVisibility(View.VISIBLE);
                                       ll_connection_issue.setVisibility(View.GONE);
                                       ll_loading.setVisibility(View.GONE);
                                       rv_media_container.setVisibility(View.GONE);
                                   }
                               });
                           } else {
                               Utils.showShortToast(activity, "No internet connection");
                           }
                       } catch (InterruptedException e) {
                           e.printStackTrace();
                           Utils.showShortToast(activity, "No internet connection");
                       } catch (IOException e) {
                           e.printStackTrace();
                           Utils.showShortToast(activity, "No internet connection");
                       }
                   }
               });
            }
        });
    }

    /**
     * Takes the selected items from the list for the current screen. An empty selection shows a
     * toast and no dialog.
     */
    void showDeleteDialog() {
        ArrayList<Media> selectedFiles;
        if (currentScreen == 1) {
            selectedFiles = getSelectedFilesList(true);
        } else {
            selectedFiles = getSelectedFilesList(false);
        }

        // For example, with no item flagged, getSelectedFilesList returns an empty list and the
        // method stops here.
        if (selectedFiles.size() < 1) {
            Utils.showToast(activity, "Please select any file to delete");
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle("Delete?");
        // The count picks the plural form of the message and fills its number, as in the selection
        // title.
        builder.setMessage(getResources().getQuantityString(R.plurals.delete_item, selectedFiles.size(), selectedFiles.size()));
        builder.setPositiveButton("Yes, Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion runs only when the local screen is active at the moment of
                // confirmation.
                if (currentScreen == 1) {
                    Executors.newSingleThreadExecutor().submit(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < selectedFiles.size(); i++) {
                                // Removes each selected Media row through the DAO on a worker
                                // thread, one call per item.
                                DatabaseClient
                                        .getInstance(activity)
                                        .getAppDatabase()
                                        .mediaDao()
                                        .delete(selectedFiles.get(i));
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Back on the UI thread: resetting the count triggers the
                                    // observer, and the reload then shows the list without the
                                    // deleted rows.
                                    selectionCount.setValue(0);
                                    loadPatientFiles(selectedProfile);
                                    Utils.showToast(activity, "Deleted successfully");
                                    topSelectionAppBar.setVisibility(View.GONE);
                                    topAppBar.setVisibility(View.VISIBLE);
                                    chip_profile_name.setVisibility(View.VISIBLE);
                                    bottom_navigation.setVisibility(View.VISIBLE);
                                    if (currentScreen == 1)
                                        fab_start_capture.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();


    }

    void showShareDialog() {

    }

    /**
     * Keeps the list order and returns only entries whose isSelected is true. The chosen list must
     * already have been loaded, because a null list is dereferenced.
     */
    public ArrayList<Media> getSelectedFilesList(boolean local) {
        ArrayList<Media> selectedFiles = new ArrayList<>();
        if (local) {
            for (int i = 0; i < localFilesList.size(); i++) {
                if (localFilesList.get(i).isSelected())
                    selectedFiles.add(localFilesList.get(i));
            }
        } else {
            for (int i = 0; i < onlineFilesList.size(); i++) {
                if (onlineFilesList.get(i).isSelected())
                    selectedFiles.add(onlineFilesList.get(i));
            }
        }
        return selectedFiles;
    }

    /**
     * Sets the title and the capture button for the chosen tab, then reloads. The online tab also
     * hides the sync card.
     */
    void changeScreen() {
        if (currentScreen == 1) {
            toolbar.setTitle("Local Gallery");
            // Leaving the online tab cancels a pending online call, if one is held; a result of
            // the online request that comes after the switch is dropped by its listeners.
            if (mOnlineFileLoadingService != null)
                mOnlineFileLoadingService.cancel();

            fab_start_capture.setVisibility(View.VISIBLE);
        } else {
            toolbar.setTitle("Online Gallery");
            card_sync_info.setVisibility(View.GONE);
            fab_start_capture.setVisibility(View.GONE);
        }
        // Both tabs share this reload, and loadPatientFiles reads currentScreen to pick the
        // branch.
        loadPatientFiles(selectedProfile);
    }

    /**
     * Every local file counts as pending here, because callers pass localFilesList.size(). The
     * card appears only on the local screen, while the badge is always updated.
     */
    void showSyncInfoCard(int totalFilesCount) {
        if (currentScreen == 1) {
            card_sync_info.setVisibility(View.VISIBLE);
        }
        // For example, 1 selects the singular form and 4 the plural form, with the count filled
        // in.
        tv_sync_info_title.setText(getResources().getQuantityString(R.plurals.sync_pending_item, totalFilesCount, totalFilesCount));
        setBadge(totalFilesCount);
    }

    /**
     * Does nothing until both lists exist. Each call creates a new layout manager and a new
     * adapter over viewModelList.
     */
    void processFilesAndCreateViews() {
        if (localFilesList != null && viewModelList != null) {
            // Always uses the local list size, even when the online list is on screen, so the
            // badge keeps showing the local count.
            showSyncInfoCard(localFilesList.size());
            rv_media_container.setLayoutManager(new LinearLayoutManager(this));
            MediaRecyclerAdapter adapter = new MediaRecyclerAdapter(viewModelList);
            rv_media_container.setAdapter(adapter);
        }
    }

    /**
     * The only button opens AddNew and closes the dialog.
     */
    void showChooseCameraDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle("Select camera");
        builder.setMessage("Please choose a camera from below list to take photo and video");
        builder.setPositiveButton("Select", (di, i) -> {
            startActivity(new Intent(activity, AddNew.class));
            di.dismiss();
        });
        // The dialog is skipped once the activity is destroyed, because it could not attach to the
        // activity's window then.
        if (!activity.isDestroyed())
            builder.show();
    }

    /**
     * Negative totals are treated as 0, and the badge is visible only above zero: -2 gives a
     * hidden badge, 4 a visible badge reading 4.
     */
    void setBadge(int total) {
        if (total < 1)
            total = 0;

        BadgeDrawable badgeDrawable = bottom_navigation.getOrCreateBadge(R.id.mnu_local_gallery);
        badgeDrawable.setNumber(total);
        if (total > 0)
            badgeDrawable.setVisible(true);
        else
            badgeDrawable.setVisible(false);
    }

    void clearAllFileSelection() {
    }

    /**
     * The annotation makes EasyPermissions call this method again once every permission in perms
     * has been granted under RC_PERM_STORAGE.
     */
    @AfterPermissionGranted(RC_PERM_STORAGE)
    private void getAllLocalMedia() {
        // With all permissions it reloads the current screen; otherwise it asks again, using the
        // rationale string.
        if (EasyPermissions.hasPermissions(this, perms)) {
            loadPatientFiles(selectedProfile);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.storage_permission), RC_PERM_STORAGE, perms);
        }
    }

    /**
     * Runs on every return to the screen: it prompts for location, toggles the camera manager,
     * then reloads unless items are selected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Shows the location prompt on each resume for as long as the GPS provider is off.
        checkLocation();
        // A held manager has its network disconnected and is dropped; a missing one is created.
        // Successive resumes therefore alternate between these two cases.
        if(cameraManager != null) {
            cameraManager.disconnectNetwork();
            cameraManager = null;
        } else {
            cameraManager = new CameraManager(activity);
        }

        // Reloading is skipped while a selection is active, so the selection is not lost to a new
        // list.
        if(selectionCount.getValue() < 1) {
            // While the named upload work is scheduled on the local screen, only the progress
            // panel shows. The method returns early, which also defers the needRefresh handling.
            if (Utils.isWorkScheduled(activity, "mouthcam_upload") && currentScreen == 1) {
                ll_sync_in_progress.setVisibility(View.VISIBLE);
                ll_no_online_data.setVisibility(View.GONE);
                ll_no_local_data.setVisibility(View.GONE);
                ll_connection_issue.setVisibility(View.GONE);
                ll_loading.setVisibility(View.GONE);
                rv_media_container.setVisibility(View.GONE);
                return;
            }

            // Reloads first; when needRefresh is set, loadProfile reloads a second time.
            loadPatientFiles(selectedProfile);
            // The flag is cleared before it is acted on, so it triggers only one refresh.
            if (needRefresh) {
                needRefresh = false;
                if (EasyPermissions.hasPermissions(this, perms)) {
                    loadProfile();
                } else {
                    //Request permission again
                    EasyPermissions.requestPermissions(this, getString(R.string.storage_permission), RC_PERM_STORAGE, perms);
                }
            }
        }
    }

    /**
     * Forwarding to EasyPermissions is what triggers onPermissionsGranted, onPermissionsDenied and
     * the annotated retry method.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Called for any request code with the permissions that were granted, even if others were
     * denied, and it reloads the profile.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        loadProfile();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

        // Only a permanent denial opens the app settings dialog; a plain denial changes nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Builds the local list from device images instead of the database and groups it by day on a
     * worker thread. Every entry starts unselected, because selectionList is replaced with an
     * empty map.
     */
    public void loadLocalGalleryFiles() {
        ExecutorService executor = Executors.newFixedThreadPool(5);
        executor.submit(() -> {
            // Each key is an image path, used both as thumbnail and URL. Each value is a
            // modification time in seconds, as text.
            HashMap<String, String> allImages = Utils.getAllShownImagesPath(activity);
            localFilesList = new ArrayList<Media>();
            selectionList = new HashMap<>();
            for (String key : allImages.keySet()) {
                Media media = new Media();
                media.setThumbnail_url(key);
                media.setUrl(key);
                // Seconds are multiplied by 1000 to get the milliseconds Date expects. A null or
                // non-numeric value ends the task with an exception.
                Date date = new Date(Long.parseLong(Objects.requireNonNull(allImages.get(key))) * 1000L);
                // Formats in the default time zone, so the grouping key is the device's local
                // calendar day.
                media.setDate_modified((new SimpleDateFormat("dd-MM-yyyy").format(date)));
                localFilesList.add(media);
            }

            arrangedFiles = new LinkedHashMap<>();

            for (int i = 0; i < localFilesList.size(); i++) {
                // A null date ends the task before the view models are built and the list is
                // redrawn.
                if (localFilesList.get(i).getDate_modified() == null)
                    return;

                if (arrangedFiles.containsKey(localFilesList.get(i).getDate_modified())) {
                    arrangedFiles.get(localFilesList.get(i).getDate_modified()).add(localFilesList.get(i));
                } else {
                    ArrayList<Media> mediaList = new ArrayList<>();
                    mediaList.add(localFilesList.get(i));
                    arrangedFiles.put(localFilesList.get(i).getDate_modified(), mediaList);
                }
            }

            // One view model per day key, in the order the days first appeared.
            viewModelList = new ArrayList<>();
            for (String key : arrangedFiles.keySet()) {
                FileViewModel fileViewModel = new FileViewModel();
                fileViewModel.setDate(key);
                fileViewModel.setFilesList(arrangedFiles.get(key));
                viewModelList.add(fileViewModel);
            }
            // The views can only be touched on the UI thread, so drawing is posted back to it.
            runOnUiThread(this::processFilesAndCreateViews);
        });
    }

    /**
     * Checks only the GPS provider. Yes opens the system location settings, and No just closes the
     * prompt.
     */
    public void checkLocation() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new AlertDialog.Builder(activity)
                    .setTitle("Location is off")
                    .setMessage("Please turn ON location to detect nearby MouthCAM devices")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Reloads the current screen for the selected profile when the completion broadcast arrives.
     */
    private BroadcastReceiver mMouthCamCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadPatientFiles(selectedProfile);
        }
    };

    /**
     * Replaces the progress panel with the storage error panel, from which the user can retry the
     * upload.
     */
    private BroadcastReceiver mOutOfStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ll_sync_in_progress.setVisibility(View.GONE);
            ll_storage_issue.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Hides every state panel and shows loading, then loads either from the database (screen 1) or
     * from the network (screen 2). Each path ends in a list, an empty state or the connection
     * issue panel.
     */
    public void loadPatientFiles(Person person) {
        rv_media_container.setVisibility(View.GONE);
        ll_no_online_data.setVisibility(View.GONE);
        ll_no_local_data.setVisibility(View.GONE);
        ll_connection_issue.setVisibility(View.GONE);
        ll_sync_in_progress.setVisibility(View.GONE);
        ll_storage_issue.setVisibility(View.GONE);
        ll_loading.setVisibility(View.VISIBLE);
        // The local path queries the database. Every other screen value takes the online path.
        if (currentScreen == 1) {

            // Submits one task and is shut down right after, so its thread ends once the query has
            // been started.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.submit(() -> {
                Log.e("TAG", "Local load begins/-");
                // The view updates inside the listeners rely on Tasks running listeners without an
                // explicit executor on the main thread.
                Utils.getMediaFromDB(activity, person.getUser_id(), false).addOnSuccessListener(new OnSuccessListener<List<Media>>() {
                    @Override
                    public void onSuccess(List<Media> myFilesList) {
                        //Local gallery code
                        ll_loading.setVisibility(View.GONE);
                        // Both collections are replaced before the empty check, so an empty result
                        // leaves empty lists and no selections.
                        localFilesList = new ArrayList<Media>();
                        selectionList = new HashMap<>();
                        // An empty result shows the empty local state, hides the sync card, zeroes
                        // the badge and stops.
                        if (myFilesList.size() < 1) {
                            showEmptyLocalGallery();
                            return;
                        }

                        ll_no_local_data.setVisibility(View.GONE);
                        rv_media_container.setVisibility(View.VISIBLE);

                        for (Media medias : myFilesList) {

                            // The stored value is epoch seconds as text. It is multiplied by 1000
                            // and formatted as dd-MM-yyyy on the same Media object, which changes
                            // it in place.
                            Date date = new Date(Long.parseLong(medias.getDate_modified()) * 1000L);
                            medias.setDate_modified((new SimpleDateFormat("dd-MM-yyyy").format(date)));

                            localFilesList.add(medias);
                            // Every loaded item starts unselected, keyed by its media id.
                            selectionList.put(medias.getMedia_id(), false);
                        }

                        arrangedFiles = new LinkedHashMap<>();

                        // Groups by day. For example, dates d1, d1, d2 give {d1: [a, b], d2: [c]}
                        // and then two FileViewModels.
                        for (int i = 0; i < localFilesList.size(); i++) {
                            if (localFilesList.get(i).getDate_modified() == null)
                                return;

                            if (arrangedFiles.containsKey(localFilesList.get(i).getDate_modified())) {
                                arrangedFiles.get(localFilesList.get(i).getDate_modified()).add(localFilesList.get(i));
                            } else {
                                ArrayList<Media> mediaList = new ArrayList<>();
                                mediaList.add(localFilesList.get(i));
                                arrangedFiles.put(localFilesList.get(i).getDate_modified(), mediaList);
                            }
                        }

                        // Rebuilt from arrangedFiles, so the adapter gets one section per date.
                        viewModelList = new ArrayList<>();
                        for (String key : arrangedFiles.keySet()) {
                            FileViewModel fileViewModel = new FileViewModel();
                            fileViewModel.setDate(key);
                            fileViewModel.setFilesList(arrangedFiles.get(key));
                            viewModelList.add(fileViewModel);
                        }
                        // Rebinds the RecyclerView through processFilesAndCreateViews, which also
                        // refreshes the sync card and badge.
                        runOnUiThread(() -> processFilesAndCreateViews());
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    // A failure hides loading and shows the connection issue panel, using the same
                    // panel as the online path.
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        //Local gallery error
                        e.printStackTrace();
                        ll_loading.setVisibility(View.GONE);
                        ll_connection_issue.setVisibility(View.VISIBLE);
                    }
                });
            });
            executor.shutdown();
        } else {
            //Online gallery code
            card_sync_info.setVisibility(View.GONE);
            // Builds the request body. Both ids take the person's user id as a string, and the
            // device time zone id goes with them.
            JsonObject message = new JsonObject();
            message.addProperty("user_id", "" + person.getUser_id());
            message.addProperty("patient_id", "" + person.getUser_id());
            message.addProperty("api_type", "App");
            message.addProperty("timeZone",  TimeZone.getDefault().getID());

            // The request type constant selects the image list call, and NetworkRequestManager
            // returns a Task for the JSON reply.
            NetworkRequest networkRequest = new NetworkRequest(activity, NetworkRequest.REQUEST_MOUTHCAM_GET_IMAGES_LIST, message);
            Task task = NetworkRequestManager.performRequest(networkRequest);
            task.addOnSuccessListener(new OnSuccessListener<JsonObject>() {
                @Override
                public void onSuccess(JsonObject jsonObject) {
                    // A reply that arrives after the user has left the online tab is ignored, so
                    // it cannot overwrite the local view.
                    if (currentScreen != 2) return;
                    ll_loading.setVisibility(View.GONE);
                    // A null reply is treated like a network failure.
                    if(jsonObject == null){
                        ll_loading.setVisibility(View.GONE);
                        ll_connection_issue.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Gson maps the reply onto OnlineFileModel. The status is compared as a
                    // string.
                    OnlineFileModel onlineFileModel = new Gson().fromJson(jsonObject, OnlineFileModel.class);
                    if(onlineFileModel != null){
                        // A 401 status ends the screen and opens Login. The later checks compare
                        // against other status strings, so nothing else runs for 401.
                        if(onlineFileModel.getStatus().equals("401")){
                            finish();
                            startActivity(new Intent(activity, Login.class));
                        }
                        // Status 0 with a total count of zero shows the empty online state.
                        if (onlineFileModel.getStatus().equals("0") && onlineFileModel.getTotal_count() == 0){
                            showEmptyOnlineGallery();
                        }
                        // Status 1 builds the list, unless the total count or the image array
                        // shows that there is nothing to display.
                        if(onlineFileModel.getStatus().equals("1")){
                            if(onlineFileModel.getTotal_count() == 0){
                                showEmptyOnlineGallery();
                            } else {
                                onlineFilesList = new ArrayList<Media>();
                                selectionList = new HashMap<>();
                                // A nonzero total with an empty image array still shows the empty
                                // state.
                                if (onlineFileModel.getImagesValues().size() < 1) {
                                    showEmptyOnlineGallery();
                                    return;
                                }

                                ll_no_online_data.setVisibility(View.GONE);
                                rv_media_container.setVisibility(View.VISIBLE);
                                // sortNewestFirst sorts in place, so the grouped days
                                // appear in descending order.
                                for (OnlineFileModel.ImageValues imageValues : sortNewestFirst(onlineFileModel.getImagesValues())) {
                                    Media media = new Media();
                                    media.setUrl(imageValues.getFull_url());
                                    media.setName(imageValues.getName());
                                    media.setParent_id(imageValues.getUser_id());
                                    media.setMedia_id(imageValues.getId());
                                    // Turns the server's created date into dd-MM-yyyy. An
                                    // unparsable date gives null, which stops the grouping below.
                                    media.setDate_modified(parseDateToddMMyyyy(imageValues.getCreated_date()));

                                    onlineFilesList.add(media);
                                    // Every online item starts unselected, keyed by its id.
                                    selectionList.put(media.getMedia_id(), false);
                                }

                                arrangedFiles = new LinkedHashMap<>();

                                // Same grouping as the local path. Since the input is sorted
                                // newest first, the groups come out newest first too.
                                for (int i = 0; i < onlineFilesList.size(); i++) {
                                    if (onlineFilesList.get(i).getDate_modified() == null)
                                        return;

                                    if (arrangedFiles.containsKey(onlineFilesList.get(i).getDate_modified())) {
                                        arrangedFiles.get(onlineFilesList.get(i).getDate_modified()).add(onlineFilesList.get(i));
                                    } else {
                                        ArrayList<Media> mediaList = new ArrayList<>();
                                        mediaList.add(onlineFilesList.get(i));
                                        arrangedFiles.put(onlineFilesList.get(i).getDate_modified(), mediaList);
                                    }
                                }

                                viewModelList = new ArrayList<>();
                                for (String key : arrangedFiles.keySet()) {
                                    FileViewModel fileViewModel = new FileViewModel();
                                    fileViewModel.setDate(key);
                                    fileViewModel.setFilesList(arrangedFiles.get(key));
                                    viewModelList.add(fileViewModel);
                                }
                                // Draws the grouped online list on the UI thread.
                                runOnUiThread(() -> processFilesAndCreateViews());
                            }
                        }
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // A failure after the user has left the tab is ignored; otherwise the
                    // connection issue panel appears.
                    if (currentScreen != 2) return;
                    ll_loading.setVisibility(View.GONE);
                    ll_connection_issue.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Sorts the list in place and returns the same list, so a later created date always comes
     * before an earlier one.
     */
    public ArrayList<OnlineFileModel.ImageValues> sortNewestFirst(ArrayList<OnlineFileModel.ImageValues> imageValuesList){
        // Dates are compared newest first. If either date fails to parse, the comparator falls
        // back to a case-insensitive string compare, also newest first.
        Collections.sort(imageValuesList, new Comparator<OnlineFileModel.ImageValues>() {
            @Override
            public int compare(OnlineFileModel.ImageValues obj1, OnlineFileModel.ImageValues obj2) {
                // Creates a formatter for each comparison, so no formatter is shared between
                // calls.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date obj1Date = sdf.parse(obj1.getCreated_date());
                    Date obj2Date = sdf.parse(obj2.getCreated_date());
                    return obj2Date.compareTo(obj1Date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The pattern uses fixed-width fields with zero padding, so comparing two
                // well-formed strings gives the same order as comparing the parsed times.
                return obj2.getCreated_date().compareToIgnoreCase(obj1.getCreated_date());
            }
        });
        // The caller loops over this same, now sorted, list object.
        return imageValuesList;
    }

     /**
      * Converts a date string in yyyy-MM-dd HH:mm:ss form to dd-MM-yyyy. Both formatters use the
      * default time zone, so the day does not shift; text that cannot be parsed returns null.
      */
     public String parseDateToddMMyyyy(String time) {
        String inputPattern = "yyyy-MM-dd HH:mm:ss";
        String outputPattern = "dd-MM-yyyy";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

        Date date = null;
        String str = null;

        try {
            // Parsing stops at the first ParseException, leaving str null.
            date = inputFormat.parse(time);
            str = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Returns null on failure, and the online grouping loop stops when it meets null.
        return str;
    }
    /**
     * Shows the empty local state: no list, no sync card and a hidden badge.
     */
    public void showEmptyLocalGallery() {
        ll_no_local_data.setVisibility(View.VISIBLE);
        rv_media_container.setVisibility(View.GONE);
        card_sync_info.setVisibility(View.GONE);
        setBadge(0);
        // Hides the first toolbar menu item, the same one that the skip button reveals.
        material_toolbar.getMenu().getItem(0).setVisible(false);
    }

    /**
     * Shows only the empty online panel and hides the list; the sync card and badge stay as they
     * are.
     */
    public void showEmptyOnlineGallery() {
        ll_no_online_data.setVisibility(View.VISIBLE);
        rv_media_container.setVisibility(View.GONE);
    }

    /**
     * Reads the selected profile from the session. Any exception or a null profile finishes the
     * screen and opens Login; otherwise it loads the files and shows the profile name.
     */
    public void loadProfile() {
        Person mainProfile;
        try {
            mainProfile = SessionManager.getInstance(activity).getSelected_Profile();
            // Assigned before the null check, so the static field also holds null when the user is
            // sent to Login.
            selectedProfile = mainProfile;
        } catch (Exception e) {
            finish();
            startActivity(new Intent(activity, Login.class));
            return;
        }
        // A null profile means nobody is signed in, for example after logout has cleared the
        // session.
        if(mainProfile == null){
            finish();
            startActivity(new Intent(activity, Login.class));
            return;
        }
        // Passes the profile just read to the current screen's load, then puts its name on the
        // profile chip.
        loadPatientFiles(mainProfile);
        chip_profile_name.setText(selectedProfile.getName());
    }

    void getPatientList() {}
}

/*
 * Hosts the main screen: a bottom navigation bar switches between four fragments kept in one list.
 * It shows and hides them in a single container rather than replacing them, and currentIndex names
 * the one on screen. onCreate sends the user to the permission screen or to Login when needed,
 * resets the shared static LiveData and loads the user's patients on a background thread. Patients
 * are chosen through PatientsList, started for a result, and the chosen Person becomes the
 * selected profile before the gallery tab or TakePhoto opens. Network state reaches the status
 * view first from a one-off query, then through the listener callback registered on each resume.
 */
package com.prirero.mouthcam.v2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;

import com.prirero.mouthcam.Common;
import com.prirero.mouthcam.Login;
import com.prirero.mouthcam.PermissionActivity;
import com.prirero.mouthcam.R;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.TakePhoto;
import com.prirero.mouthcam.common.ApiClient;
import com.prirero.mouthcam.common.CameraManager;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.fragments.AccountFragment;
import com.prirero.mouthcam.v2.fragments.GalleryFragment;
import com.prirero.mouthcam.v2.fragments.HomeFragment;
import com.prirero.mouthcam.v2.fragments.ShopFragment;
import com.prirero.mouthcam.v2.interfaces.FragmentListener;
import com.prirero.mouthcam.v2.interfaces.NetworkConnectionListener;
import com.prirero.mouthcam.v2.internal.NetworkRequest;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.prirero.mouthcam.v2.internal.NetworkStatusManager;
import com.prirero.mouthcam.v2.views.NetworkStatusView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import okhttp3.RequestBody;
import timber.log.Timber;

public class Home extends AppCompatActivity implements NetworkConnectionListener, FragmentListener {
    /**
     * Request codes that tell onActivityResult which PatientsList launch is returning: one views a
     * patient's gallery, the other picks a patient before capture.
     */
    private static final int RC_SELECT_PATIENT_FOR_VIEW = 100;
    private static final int RC_SELECT_PATIENT_FOR_CAPTURE = 101;

    /**
     * Static so that the static showHomepage can reach it; it is set in initUI, so it stays null
     * until a Home has been created.
     */
    static BottomNavigationView bottomNavigationView;
    FrameLayout fragment_container;
    NetworkStatusView statusView;
    Activity activity;
    FragmentManager fragmentManager;
    /**
     * Shared statically; selectedProfile changes whenever a patient is chosen, and each time it is
     * also written to SessionManager so the two agree.
     */
    public static Person selectedProfile, mainProfile;
    /**
     * Tab fragments in menu order: index 0 is home, 1 gallery, 2 shop and 3 account. navListener,
     * currentIndex and the casts to GalleryFragment all rely on these positions.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * Index into fragments of the tab on screen. changingTab hides the fragment at this index, so
     * the index must be updated only after changingTab has built its transaction.
     */
    private int currentIndex = 0;
    /**
     * These static LiveData outlive any one Home, which is why onCreate sets each of them again
     * before anything reads it.
     */
    public static MutableLiveData<Integer> selectionCount = new MutableLiveData<>();
    public static MutableLiveData<Boolean> clearSelection = new MutableLiveData<>();
    public static MutableLiveData<ArrayList<Person>> patientsList = new MutableLiveData<>();
    String[] perms = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    public static CameraManager cameraManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        activity = this;


        //Reset values
        selectionCount.setValue(0);
        patientsList.setValue(new ArrayList<>());
        clearSelection.setValue(false);

        // All four runtime permissions must be granted to continue; if any one is missing, the
        // permission screen opens and this activity finishes.
        if (ContextCompat.checkSelfPermission(Home.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Home.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Home.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Home.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            Timber.tag("PERM").e("ALL HAVE");
            // loadProfile may itself finish this activity and open Login when no selected profile
            // can be read.
            loadProfile();
        } else {
            Timber.tag("PERM").e("REQUESTING");
            startActivity(new Intent(activity, PermissionActivity.class));
            finish();
        }
        setToolBar();
        initUI();

        // The order of these adds fixes the indices that navListener and the gallery methods use.
        fragments.add(new HomeFragment(this));
        fragments.add(new GalleryFragment());
        fragments.add(new ShopFragment());
        fragments.add(new AccountFragment());

        // Only the home fragment is added now; changingTab adds each other fragment the first time
        // its tab is chosen.
        currentIndex = 0;
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Fragments the system restored on a recreation are removed at once, before their views
        // are made, so only this new set shows.
        for (Fragment restored : fragmentManager.getFragments()) transaction.remove(restored);
        transaction.add(R.id.fragment_container, fragments.get(0), "home");
        // commitNow runs the transaction at once, so the home fragment is attached before a later
        // changingTab checks getFragments.
        transaction.commitNow();

        // Gives the status view its first state; later changes arrive through
        // onNetworkStatusChange once onResume has registered the listener.
        NetworkStatusManager.getCurrentNetworkState().addOnSuccessListener(networkState -> statusView.setNetworkState(networkState));
        // The database query runs on a new single-thread executor so the main thread is not
        // blocked, and it reads only the patients of the logged-in user ID.
        Executors.newSingleThreadExecutor().submit(() -> {
            List<Person> patients = DatabaseClient.getInstance(activity).
                    getAppDatabase().personDao().getAll(SessionManager.getInstance(activity).getUserID());
            // Copied into an ArrayList because that is the type patientsList holds.
            ArrayList<Person> patientsNew = new ArrayList<>(patients);
            // background thread, so the value has to be posted
            patientsList.postValue(patientsNew);
        });
    }

    @Override
    public void onBackPressed() {
        Timber.tag("FRAGMENT").e("%s/-", currentIndex);
        // From any tab but home, back selects the home item, and navListener then switches the
        // tab; only on home does back close the activity.
        if (currentIndex != 0) {
            bottomNavigationView.setSelectedItemId(R.id.mnu_home);
        } else {
            finish();
        }
    }

    public static void showHomepage() {
        // Any exception is ignored, for example the NullPointerException thrown when no Home has
        // set bottomNavigationView yet.
        try {
            bottomNavigationView.setSelectedItemId(R.id.mnu_home);
        } catch (Exception e) {
        }
    }

    /**
     * Builds a multipart map for one fixed photo under the app's files directory, fills the user,
     * patient and email fields from the selected profile, and sends it as an image upload; the
     * response is only logged.
     */
    public void uploadMouthCAMImagesTest() {
        Map<String, RequestBody> finalMap = new HashMap<>();
        String uploaded_file = getFilesDir() + "/photo/1662974302903.jpg";
        File photoFile = new File(uploaded_file);
        // The format repeats its argument, so the key becomes uploaded_file[]";
        // filename="uploaded_file[], a part name with a filename attribute written into it.
        finalMap.put(String.format("%1$s\"; filename=\"%1$s", "uploaded_file[]"), ApiClient.createRequestBody(photoFile));
        finalMap.put("user_id", ApiClient.createRequestBody("" + SessionManager.getInstance(activity).getSelected_Profile().getUser_id()));
        finalMap.put("file_type[]", ApiClient.createRequestBody("image"));
        finalMap.put("parent_id", ApiClient.createRequestBody(""));
        finalMap.put("patient_id", ApiClient.createRequestBody("" + SessionManager.getInstance(activity).getSelected_Profile().getUser_id()));
        finalMap.put("email", ApiClient.createRequestBody(SessionManager.getInstance(activity).getSelected_Profile().getEmail()));
        // The device's default time zone ID goes with the request.
        finalMap.put("timeZone", ApiClient.createRequestBody(TimeZone.getDefault().getID()));
        NetworkRequestManager.performRequest(new NetworkRequest(activity, NetworkRequest.REQUEST_MOUTHCAM_UPLOAD_IMAGE, finalMap))
                .addOnSuccessListener(new OnSuccessListener<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject jsonObject) {
                        Timber.e("JORDAN Response Received: %s", jsonObject);
                    }
                });
    }

    /**
     * The views are looked up first because addFunctionalities uses bottomNavigationView.
     */
    void initUI() {
        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        fragment_container = findViewById(R.id.fragment_container);
        statusView = findViewById(R.id.statusView);
        addFunctionalities();
    }

    /**
     * Colours the status bar with the theme's colorPrimary and the navigation bar with
     * colorOnSurfaceInverse; the window flag is needed for either colour to be drawn.
     */
    void setToolBar() {
        Window window = activity.getWindow();

// let the window draw the system bar backgrounds:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// finally change the color
        window.setStatusBarColor(Common.getColorAttr(activity, com.google.android.material.R.attr.colorPrimary));
        window.setNavigationBarColor(Common.getColorAttr(activity, com.google.android.material.R.attr.colorOnSurfaceInverse));

        View view = getWindow().getDecorView();
        // Passing 0 clears every system UI visibility flag on the decor view.
        view.setSystemUiVisibility(0);
        view.setSystemUiVisibility(0);
    }

    void addFunctionalities() {
        bottomNavigationView.setOnNavigationItemSelectedListener(navListener);
    }

    /**
     * Hides the current tab, then shows f if the manager already holds it, or otherwise adds it
     * with a tag for its type; hiding instead of replacing keeps each fragment alive. Example: on
     * home, the first gallery tap hides fragments[0] and adds fragments[1] as gallery, and a later
     * tap only shows it. If f is already the current tab, the hide and the show in one transaction
     * leave it visible.
     */
    private void changingTab(Fragment f) {
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(fragments.get(currentIndex));
        if (fragmentManager.getFragments().contains(f)) {
            transaction.show(f);
        } else {
            if (f instanceof GalleryFragment) {
                transaction.add(R.id.fragment_container, f, "gallery");
            } else if (f instanceof HomeFragment) {
                transaction.add(R.id.fragment_container, f, "home");
            } else if (f instanceof ShopFragment) {
                transaction.add(R.id.fragment_container, f, "shop");
            } else if (f instanceof AccountFragment) {
                transaction.add(R.id.fragment_container, f, "account");
            }
        }
        // commit is asynchronous, so f may not be attached yet when this method returns.
        transaction.commit();
    }

    /**
     * Maps each menu item to its fragment index and records that index after switching. It returns
     * true so the item shows as selected, even for ids not handled here, which change nothing.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = item -> {
        switch (item.getItemId()) {
            case R.id.mnu_account:
                changingTab(fragments.get(3));
                currentIndex = 3;
                break;
            case R.id.mnu_gallery:
                changingTab(fragments.get(1));
                currentIndex = 1;
                break;
            case R.id.mnu_home:
                changingTab(fragments.get(0));
                currentIndex = 0;
                break;
            case R.id.mnu_shop:
                changingTab(fragments.get(2));
                currentIndex = 2;
                break;
        }
        return true;
    };

    @Override
    public void onNetworkStatusChange(NetworkStatusManager.NetworkState networkState) {
        statusView.setNetworkState(networkState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraManager != null) {
            cameraManager.disconnectNetwork();
            cameraManager = null;
        } else {
            cameraManager = new CameraManager(activity);
        }
        // Registered on every resume so that status updates reach this activity.
        NetworkStatusManager.attachNetworkStatusListener(activity, this);
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Exception e) {
        }
    }

    /**
     * Reads both profiles from SessionManager. If reading throws, or no selected profile exists,
     * the activity finishes and Login opens instead; mainProfile may still be null while
     * selectedProfile is set.
     */
    public void loadProfile() {
        try {
            selectedProfile = SessionManager.getInstance(activity).getSelected_Profile();
            mainProfile = SessionManager.getInstance(activity).getMain_Profile();
        } catch (Exception e) {
            finish();
            startActivity(new Intent(activity, Login.class));
            return;
        }
        if (selectedProfile == null) {
            finish();
            startActivity(new Intent(activity, Login.class));
        }

    }

    @Override
    public void openPatientGallery(Person person) {
        selectedProfile = person;
        SessionManager.getInstance(activity).setSelectedProfile(person);
        changingTab(fragments.get(1));
        currentIndex = 1;
        GalleryFragment fragment = (GalleryFragment) fragments.get(1);
        // The 100 ms delay lets the asynchronous commit from changingTab run first, so the gallery
        // fragment is added before its methods are called.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fragment.showGallery(true);
                fragment.showProfileDetails();
            }
        }, 100);

        // changingTab bypasses navListener, so the menu item at position 1 is checked by hand to
        // match the tab on screen.
        bottomNavigationView.getMenu().getItem(1).setEnabled(true);
        bottomNavigationView.getMenu().getItem(1).setChecked(true);
    }

    @Override
    public void openPatientOnlineGallery() {
        // The two gallery methods differ only in the showLocalGallery extra, which is false here
        // and true in openPatientOfflineGallery.
        Intent i = new Intent(this, GalleryActivity.class);
        i.putExtra("showLocalGallery", false);
        startActivity(i);
    }

    @Override
    public void openPatientOfflineGallery() {
        Intent i = new Intent(this, GalleryActivity.class);
        i.putExtra("showLocalGallery", true);
        startActivity(i);
    }

    @Override
    public void openPhotoCapture() {
        // MODE_SELECT gives the list its Select Patient title, and the chosen person comes back in
        // onActivityResult under RC_SELECT_PATIENT_FOR_CAPTURE.
        Intent intent = new Intent(this, PatientsList.class);
        intent.putExtra("pageMode", PatientsList.MODE_SELECT);
        startActivityForResult(intent, RC_SELECT_PATIENT_FOR_CAPTURE);
    }

    @Override
    public void showPatientViewActivity() {
        // Started without pageMode, so PatientsList keeps MODE_VIEW; the result returns under
        // RC_SELECT_PATIENT_FOR_VIEW.
        Intent intent = new Intent(this, PatientsList.class);
        startActivityForResult(intent, RC_SELECT_PATIENT_FOR_VIEW);
    }

    @Override
    public void showPatientSelectActivity() {

    }

    @Override
    public void showAccountFragment() {
        // Selecting the item runs navListener, which switches to the account tab and sets
        // currentIndex to 3.
        bottomNavigationView.setSelectedItemId(R.id.mnu_account);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For both request codes, a cancelled pick or missing data leaves everything as it was.
        if (requestCode == RC_SELECT_PATIENT_FOR_VIEW) {
            if (resultCode == RESULT_OK && data != null) {
                // Same steps as openPatientGallery, with the person read from the selectedProfile
                // extra that PatientsList sets.
                selectedProfile = (Person) data.getSerializableExtra("selectedProfile");
                SessionManager.getInstance(activity).setSelectedProfile(selectedProfile);
                changingTab(fragments.get(1));
                currentIndex = 1;
                GalleryFragment fragment = (GalleryFragment) fragments.get(1);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fragment.showGallery(true);
                        fragment.showProfileDetails();
                    }
                }, 100);

                bottomNavigationView.getMenu().getItem(1).setEnabled(true);
                bottomNavigationView.getMenu().getItem(1).setChecked(true);
            }
        } else if (requestCode == RC_SELECT_PATIENT_FOR_CAPTURE) {
            if (resultCode == RESULT_OK && data != null) {
                // After 500 ms, a camera manager is made if none exists, the chosen person is
                // stored as the selected profile, and TakePhoto opens.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (cameraManager == null) {
                            cameraManager = new CameraManager(activity);
                        }
                        selectedProfile = (Person) data.getSerializableExtra("selectedProfile");
                        SessionManager.getInstance(activity).setSelectedProfile(selectedProfile);
                        startActivity(new Intent(activity, TakePhoto.class));
                    }
                }, 500);
            }
        }
    }
}

/*
 * Runs after login to fill the local database before Home opens. It fetches the patient list for
 * the session's user and replaces that user's stored Person rows, then fetches each patient's
 * online image list in turn and stores it as OnlineMedia rows. Both steps return Tasks that the
 * code completes with false on the failures it catches, so the screen moves on after errors.
 * Network answers arrive on listeners and database work runs on single-thread executors. The
 * per-patient loop blocks a background thread on each request, while the progress bar and status
 * text are updated on the UI thread.
 */
package com.prirero.mouthcam.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirero.mouthcam.R;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.Utils;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.OnlineMedia;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.models.OnlineFileModel;
import com.prirero.mouthcam.models.PatientListData;
import com.prirero.mouthcam.models.PatientListPojo;
import com.prirero.mouthcam.v2.internal.NetworkRequest;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class SetupActivity extends AppCompatActivity {
    Activity activity;
    /**
     * Set on a background thread by syncPatients before its task completes, and read after that;
     * null means no patient list was received.
     */
    ArrayList<PatientListData> patientArrayList;
    LinearProgressIndicator pdg;
    TextView status;
    String userID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        activity = this;
        userID = "" + SessionManager.getInstance(activity).getUserID();
        initUI();
        beginSyncing();
    }

    void beginSyncing() {
        pdg.setIndeterminate(true);
        // The Boolean result is not checked; only whether patientArrayList was set decides the
        // path. A list assigned before a later conversion error therefore still has its media
        // synced.
        syncPatients(userID).addOnSuccessListener(aBoolean -> {
            // patientArrayList stays null when the patient request failed or returned a non-"1"
            // status, so Home opens without a media sync.
            if (patientArrayList==null){
                startActivity(new Intent(activity, Home.class));
                finish();
                return;
            }
            pdg.setIndeterminate(false);
            pdg.setProgress(0);
            // Switches the bar to determinate, with one step per patient: for example, 4 patients
            // give a maximum of 4.
            pdg.setMax(patientArrayList.size());

            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The loop runs on its own thread because Tasks.await throws when called on the main
            // thread. Each patient is awaited before the next one, so requests go one at a time.
            executor.submit(() -> {
                for (int i = 0; i < patientArrayList.size(); i++) {
                    try {
                        String user_id;
                        // The ID to sync is user_id for the primary record and id for other
                        // members, matching how syncPatients set each Person's user_id.
                        if (patientArrayList.get(i).getIs_primary().equals("1")) {
                            user_id = patientArrayList.get(i).getUser_id();
                        } else {
                            user_id = patientArrayList.get(i).getId();
                        }
                        // A final copy of i is needed for the lambdas. With 3 patients, the first
                        // pass shows Loading profiles (1/3)... and then sets progress to 1.
                        int index=i;
                        runOnUiThread(() -> status.setText("Loading profiles ("+(index+1)+"/"+patientArrayList.size()+")..."));
                        Timber.tag("SYNC").e("syncPatientsOnlineFiles " + user_id + "/-");
                        Task<Boolean> task = syncPatientsOnlineFiles(user_id);
                        Boolean result = Tasks.await(task);
                        runOnUiThread(() -> pdg.setProgress(index+1));
                        Timber.tag("SYNC").e("syncPatientsOnlineFiles result" + result + "/-");
                    } catch (ExecutionException | InterruptedException e) {
                        // A failed or interrupted wait skips only this patient, and the loop
                        // continues.
                        e.printStackTrace();
                    }
                }
                // Home opens after the last patient, whatever the results were.
                startActivity(new Intent(activity, Home.class));
                finish();
            });
            // shutdown lets the submitted loop finish and releases the thread afterwards; it does
            // not stop the loop.
            executor.shutdown();

        });
    }

    void initUI() {
        pdg = findViewById(R.id.pdg);
        status = findViewById(R.id.tv_status);
    }
    //Get Images Mouthcam

    private Task<Boolean> syncPatientsOnlineFiles(String patientID) {
        // Blocks the calling thread until the image list request ends, so it must be called off
        // the main thread, as beginSyncing does. The JSON is then turned into OnlineMedia rows on
        // another executor. The returned task completes true after that loop, or false if the
        // request or the parsing throws.
        Timber.tag("Sync").e("Sync begins for %s", patientID);
        TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
        JsonObject requestDatas = new JsonObject();
        // user_id and patient_id both carry the patient's ID.
        requestDatas.addProperty("user_id", patientID);
        requestDatas.addProperty("patient_id", patientID);
        requestDatas.addProperty("api_type", "App");
        requestDatas.addProperty("timeZone", TimeZone.getDefault().getID());
        Task<JsonObject> synRequest = NetworkRequestManager.performRequest(new NetworkRequest(activity, NetworkRequest.REQUEST_MOUTHCAM_GET_IMAGES_LIST, requestDatas));
        try {
            JsonObject result = Tasks.await(synRequest);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                try {
                    Gson gson = new Gson();
                    OnlineFileModel onlineFileModel = gson.fromJson(result, OnlineFileModel.class);
                    if (onlineFileModel != null) {
                        for (OnlineFileModel.ImageValues imageValues : onlineFileModel.getImagesValues()) {
                            OnlineMedia media = new OnlineMedia();
                            media.setName(imageValues.getName());
                            media.setUrl(imageValues.getFull_url());
                            media.setMedia_id(imageValues.getId());
                            // Created dates are converted by Utils before storing, and parent_id
                            // links each media row to the image's user_id.
                            media.setDate_modified(Utils.parseDateToddMMyyyyHHmmss(imageValues.getCreated_date()));
                            media.setParent_id(imageValues.getUser_id());
                            try {
                                // An insert error drops only that image; the rest of the list is
                                // still stored.
                                DatabaseClient.getInstance(activity).getAppDatabase().onlineMediaDao().insert(media);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    taskCompletionSource.setResult(true);
                } catch (Exception e) {
                    // A response without an image list completes false, so the caller's await ends.
                    e.printStackTrace();
                    taskCompletionSource.setResult(false);
                }
            });
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed or interrupted request completes false without starting the parsing
            // executor.
            taskCompletionSource.setResult(false);
        }
        return taskCompletionSource.getTask();
    }

    /**
     * Posts the user ID as a patient sync request. On status 1, the response's records are written
     * as Person rows on a background thread, and the task completes true after all inserts. It
     * completes false on a non-1 status, a failed request or an error while converting records.
     */
    private Task<Boolean> syncPatients(String user_id) {
        TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
        JsonObject requestDatas = new JsonObject();
        requestDatas.addProperty("user_id", user_id);
        NetworkRequestManager.performRequest(new NetworkRequest(activity, NetworkRequest.REQUEST_PATIENT_SYNC, requestDatas))
                .addOnSuccessListener(jsonObject -> {
                    Gson gson = new Gson();
                    PatientListPojo pojo = gson.fromJson(jsonObject, PatientListPojo.class);
                    if (pojo != null && pojo.getStatus().equals("1")) {
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.submit(() -> {
                            try {
                                // Assigned before the database work, so it is set even when a
                                // later record throws.
                                patientArrayList = new ArrayList<>(pojo.getDatas());
                                try {
                                    // Rows stored for the session user are deleted before the new
                                    // ones are inserted; a delete error is only printed and the
                                    // inserts still run.
                                    DatabaseClient.getInstance(activity).getAppDatabase().personDao().deleteAll(SessionManager.getInstance(activity).getUserID());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                for (PatientListData data : patientArrayList) {
                                    Person p = new Person();
                                    // The name is first and last name joined by a space, and a
                                    // date such as 2001-04-09 is passed to be rewritten from
                                    // yyyy-MM-dd to the MM/dd/yyyy pattern.
                                    p.setName(data.getFirst_name() + " " + data.getLast_name());
                                    p.setImage_url(data.getProfileFullUrl());
                                    p.setEmail(data.getEmail());
                                    p.setDob(Utils.convertDateFormat("yyyy-MM-dd",
                                            "MM/dd/yyyy", data.getDob()));
                                    p.setRelationship_type(data.getRelationship_type());
                                    p.setGender(data.getSex());
                                    p.setMobile(data.getMobile());
                                    // The mobile code is upper-cased before Utils maps it to a
                                    // country name.
                                    p.setMobile_code(Utils.getCountryNameFromBoth(activity, data.getMobile_code().toUpperCase()));
                                    // The primary record takes its user_id and is saved as the
                                    // session's main profile, while other members take their own
                                    // id. parent_user_id is the record's user_id in both cases, so
                                    // for the primary record it equals user_id.
                                    if (data.getIs_primary().equals("1")) {
                                        p.setUser_id(Integer.parseInt(data.getUser_id()));
                                        SessionManager.getInstance(activity).setMainProfile(p);
                                    } else {
                                        p.setUser_id(Integer.parseInt(data.getId()));
                                    }
                                    p.setParent_user_id(Integer.parseInt(data.getUser_id()));
                                    try {
                                        // An insert error skips only that person.
                                        DatabaseClient.getInstance(activity).getAppDatabase().personDao().insert(p);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                taskCompletionSource.setResult(true);
                            } catch (Exception e) {
                                // A record without a mobile code or with a non-numeric id completes
                                // false, so the setup screen moves on.
                                e.printStackTrace();
                                taskCompletionSource.setResult(false);
                            }
                        });
                        executor.shutdown();
                    } else {
                        // complete the task so the setup screen moves on
                        taskCompletionSource.setResult(false);
                    }
                }).addOnFailureListener(e -> {
                    // A failed request also completes the task, so beginSyncing's success listener
                    // still runs, with patientArrayList left null.
                    taskCompletionSource.setResult(false);
                });
        return taskCompletionSource.getTask();
    }
}

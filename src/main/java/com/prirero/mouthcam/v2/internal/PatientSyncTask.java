/*
 * Downloads the patient list for one user and replaces the signed-in session user's local Person
 * rows with it, marking the primary entry as the main profile. The request goes through
 * NetworkRequestManager, and the calling thread blocks for up to MAX_SYNC_TIME milliseconds.
 * Status "1" deletes the old rows, reinserts the new ones and completes the source with true.
 * Status "401" fails the source with the server message, and any error thrown along the way fails
 * it with that exception.
 */
package com.prirero.mouthcam.v2.internal;

import android.content.Context;

import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.Utils;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.models.PatientListData;
import com.prirero.mouthcam.models.PatientListPojo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class PatientSyncTask implements Runnable {
    int MAX_SYNC_TIME = 20000;
    Context ctx;
    String patient_id;
    private TaskCompletionSource<Boolean> pendingResult;


    public PatientSyncTask(Context mContext, String pt_id, TaskCompletionSource<Boolean> mPendingResult) {
        this.ctx = mContext;
        this.patient_id = pt_id;
        this.pendingResult = mPendingResult;
    }

    @Override
    public void run() {
        JsonObject reqObj = new JsonObject();
        reqObj.addProperty("user_id", patient_id);

        NetworkRequest request = new NetworkRequest(ctx, NetworkRequest.REQUEST_PATIENT_SYNC, reqObj);
        Task<JsonObject> requestTask = NetworkRequestManager.performRequest(request);

        try {
            JsonObject jsonObject = Tasks.await(requestTask, this.MAX_SYNC_TIME, TimeUnit.MILLISECONDS);
            PatientListPojo parsedPojo = new Gson().fromJson(jsonObject, PatientListPojo.class);
            // A status other than "1" or "401" leaves pendingResult incomplete, so a caller
            // waiting on it ends only by its own timeout.
            if (parsedPojo != null) {
                if (parsedPojo.getStatus().equals("1")) {
                    // getting patient list success, we will now replace all the data
                    ArrayList<PatientListData> datas = new ArrayList<>(parsedPojo.getDatas());

                    // but first delete all records in the database
                    try {
                        // Deletion comes first so the list is replaced rather than merged; if the
                        // delete fails, it is only logged and the inserts still run on top of the
                        // old rows.
                        DatabaseClient.getInstance(ctx).getAppDatabase().personDao()
                                .deleteAll(SessionManager.getInstance(ctx).getUserID());
                    } catch (Exception e) {
                        Timber.tag(getClass().getSimpleName()).e(e);
                    }

                    for (PatientListData plist : datas) {
                        Person person = new Person();
                        person.setName(plist.getFirst_name() + " " + plist.getLast_name());
                        person.setImage_url(plist.getImage());
                        person.setEmail(plist.getEmail());
                        // The birth date is rewritten from yyyy-MM-dd to MM/dd/yyyy for local
                        // storage.
                        person.setDob(Utils.convertDateFormat("yyyy-MM-dd", "MM/dd/yyyy", plist.getDob()));
                        person.setRelationship_type(plist.getRelationship_type());
                        person.setGender(plist.getSex());
                        person.setMobile(plist.getMobile());
                        person.setMobile_code(Utils.getCountryNameFromBoth(ctx, plist.getMobile_code().toUpperCase()));
                        // The primary entry keeps the account's user id and becomes the session's
                        // main profile; other entries are keyed by their own id.
                        if (plist.getIs_primary().equals("1")) {
                            // Throws NumberFormatException on a value that is not numeric, and
                            // the catch below fails the task with it.
                            person.setUser_id(Integer.parseInt(plist.getUser_id()));
                            SessionManager.getInstance(this.ctx).setMainProfile(person);
                        } else {
                            person.setUser_id(Integer.parseInt(plist.getId()));
                        }
                        // Every row, primary or not, points back to the account through
                        // parent_user_id.
                        person.setParent_user_id(Integer.parseInt(plist.getUser_id()));

                        // A failed insert is logged and skipped, so the remaining patients are
                        // still stored.
                        try {
                            DatabaseClient.getInstance(ctx).getAppDatabase().personDao()
                                    .insert(person);
                        } catch (Exception e) {
                            Timber.tag(getClass().getSimpleName()).e(e);
                        }
                    }

                    pendingResult.setResult(true);

                } else if (parsedPojo.getStatus().equals("401")) {
                    pendingResult.setException(new Exception(parsedPojo.getMessage()));
                }
            }
        } catch (Exception e) {
            // Errors thrown outside the inner try blocks, such as a parse failure or a timeout,
            // fail the task; rows written before that point stay in the database.
            e.printStackTrace();
            pendingResult.setException(e);
        }
    }
}

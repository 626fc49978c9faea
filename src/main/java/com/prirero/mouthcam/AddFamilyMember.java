/*
 * Shows a profile form that either creates a patient row under the signed-in account or edits or
 * removes an existing one, then waits for a fresh patient sync before returning. onCreate reads
 * the person extra and works out isMainProfile, and those two fields decide which views show,
 * which checks validate applies and which fields savePerson sends. Save runs validate, then
 * savePerson, then refreshProfiles; delete runs a confirmation, then deletePerson, then
 * refreshProfiles. The single progress dialog stays up across a request and the refresh after it,
 * and selectedImageFile, set once a picked photo is copied, feeds both the preview and the upload.
 */
package com.prirero.mouthcam;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.prirero.mouthcam.common.ApiClient;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.models.BasicModel;
import com.prirero.mouthcam.models.NewPatientResponse;
import com.prirero.mouthcam.v2.Home;
import com.prirero.mouthcam.v2.fragments.GalleryFragment;
import com.prirero.mouthcam.v2.internal.MouthCAMTaskScheduler;
import com.prirero.mouthcam.v2.internal.NetworkRequest;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.prirero.mouthcam.v2.internal.PatientSyncTask;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.RequestBody;
import timber.log.Timber;

/**
 * Without extras: the form for adding a family member. With the "person" extra: that person's
 * details, which can be saved, and for a family member (not the account holder) deleted. After a
 * change the patient list is synced again and the session and Home profiles follow it; the result
 * is RESULT_OK for an add, GalleryFragment.RC_PATIENT_UPDATED or RC_PATIENT_DELETED otherwise, with
 * the saved person in the "person" extra when there is one.
 */
public class AddFamilyMember extends AppCompatActivity {
    /**
     * Request code for the photo chooser; onActivityResult acts only on this code.
     */
    private static final int RC_PICK_IMAGE = 1;
    /**
     * Longer than PatientSyncTask's own 20 s wait, so that one ends first.
     */
    private static final int MAX_SYNC_WAIT_MILLIS = 25_000;
    /**
     * Choices for the gender dropdown; the chosen text is sent unchanged as the sex part.
     */
    static final String[] GENDERS = {"Male", "Female", "Other"};
    /**
     * Choices for the relationship dropdown, sent unchanged as relationship_type.
     */
    static final String[] RELATIONSHIPS = {"Spouse", "Son", "Daughter", "Father", "Mother", "Brother", "Sister", "Other"};

    Activity activity;
    MaterialToolbar toolbar;
    ImageView profile_image;
    TextView tv_change_photo;
    TextInputLayout et_name, et_dob, et_gender, et_email, et_country_code, et_mobile, et_relationship;
    MaterialButton btn_save, btn_delete;
    ProgressDialog pdg;

    /**
     * The person being shown, or null when adding.
     */
    Person person;
    /**
     * True only when the shown person's user_id equals the signed-in user's id; it hides delete
     * and relationship, makes email required and sends is_primary as 1.
     */
    boolean isMainProfile = false;
    /**
     * Cache copy of the picked photo, null until a copy succeeds; assigned on the UI thread.
     */
    File selectedImageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_add_family_member);
        // No extra gives null, which puts the screen in add mode.
        person = (Person) getIntent().getSerializableExtra("person");
        if (person != null) {
            isMainProfile = person.getUser_id() == SessionManager.getInstance(activity).getUserID();
        }
        // One dialog is shared by save, delete and the refresh after them; it can't be cancelled,
        // so the screen stays blocked until a result or error dismisses it.
        pdg = new ProgressDialog(activity);
        pdg.setCancelable(false);
        pdg.setCanceledOnTouchOutside(false);
        setToolBar();
        // initUI must run before addFunctionalities and showPerson, which both use the fields it
        // looks up.
        initUI();
        addFunctionalities();
        showPerson();
    }

    void setToolBar() {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#C3C7F2"));
        window.setNavigationBarColor(Common.getColorAttr(activity, com.google.android.material.R.attr.colorOnSurfaceInverse));
        View decor = getWindow().getDecorView();
        // Zero clears every system UI visibility flag on the decor view, such as a light status
        // bar setting.
        decor.setSystemUiVisibility(0);
    }

    void initUI() {
        toolbar = findViewById(R.id.toolbar);
        profile_image = findViewById(R.id.profile_image);
        tv_change_photo = findViewById(R.id.tv_change_photo);
        et_name = findViewById(R.id.et_name);
        et_dob = findViewById(R.id.et_dob);
        et_gender = findViewById(R.id.et_gender);
        et_email = findViewById(R.id.et_email);
        et_country_code = findViewById(R.id.et_country_code);
        et_mobile = findViewById(R.id.et_mobile);
        et_relationship = findViewById(R.id.et_relationship);
        btn_save = findViewById(R.id.btn_save);
        btn_delete = findViewById(R.id.btn_delete);
    }

    void addFunctionalities() {
        // Leaving by the toolbar sets no result, so the caller gets RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(v -> finish());

        ((AutoCompleteTextView) et_gender.getEditText()).setAdapter(
                new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, GENDERS));
        ((AutoCompleteTextView) et_relationship.getEditText()).setAdapter(
                new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, RELATIONSHIPS));

        // The date field opens the picker on tap instead of relying on typed text.
        et_dob.getEditText().setOnClickListener(v -> pickDate());

        et_country_code.getEditText().setOnClickListener(v -> {
            // Each tap builds a new picker; its listener writes the chosen country's phone code
            // with a leading plus, e.g. 44 becomes +44.
            CountryCodePicker picker = new CountryCodePicker(activity);
            picker.showCountryCodePickerDialog();
            picker.setOnCountryChangeListener(country -> et_country_code.getEditText().setText("+" + country.getPhoneCode()));
        });

        // The photo and the caption share one handler that asks any app able to return an image
        // for one.
        View.OnClickListener choosePhoto = v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Choose photo"), RC_PICK_IMAGE);
        };
        profile_image.setOnClickListener(choosePhoto);
        tv_change_photo.setOnClickListener(choosePhoto);

        btn_save.setOnClickListener(v -> {
            // Nothing is sent unless every check in validate passes.
            if (validate()) savePerson();
        });
        // Delete is only visible for an existing person who is not the account holder, so person
        // is set when this runs.
        btn_delete.setOnClickListener(v -> new MaterialAlertDialogBuilder(activity)
                .setTitle("Delete member")
                .setMessage("Do you really want to delete " + person.getName() + " and the profile's details?")
                .setPositiveButton("Delete", (di, i) -> {
                    di.dismiss();
                    deletePerson();
                })
                .setNegativeButton("Cancel", (di, i) -> di.dismiss())
                .show());
    }

    /**
     * Fills the form from the person extra, or sets it up empty for a new member.
     */
    void showPerson() {
        // Starts from the device locale's country and is replaced by the stored mobile_code when
        // that is not blank; either value goes through Utils.getCountryCodeFromBoth and gets a
        // plus in front.
        String mobileCode = Locale.getDefault().getCountry();
        if (person == null) {
            toolbar.setTitle("Add Family Member");
            btn_save.setText("Add Member");
            btn_delete.setVisibility(View.GONE);
        } else {
            toolbar.setTitle(isMainProfile ? "Account Details" : "Member Details");
            btn_save.setText("Save Changes");
            // The account holder can't be deleted here, and has no relationship to set.
            btn_delete.setVisibility(isMainProfile ? View.GONE : View.VISIBLE);
            et_relationship.setVisibility(isMainProfile ? View.GONE : View.VISIBLE);

            // nonNull turns missing values into empty text so setText never gets null.
            et_name.getEditText().setText(nonNull(person.getName()));
            et_dob.getEditText().setText(nonNull(person.getDob()));
            ((AutoCompleteTextView) et_gender.getEditText()).setText(Utils.getGender(person.getGender()), false);
            ((AutoCompleteTextView) et_relationship.getEditText()).setText(nonNull(person.getRelationship_type()), false);
            et_email.getEditText().setText(nonNull(person.getEmail()));
            et_mobile.getEditText().setText(nonNull(person.getMobile()));
            if (person.getMobile_code() != null && person.getMobile_code().trim().length() > 0) {
                mobileCode = person.getMobile_code();
            }
        }
        et_country_code.getEditText().setText("+" + Utils.getCountryCodeFromBoth(activity, mobileCode));
        // showPhoto builds the initials from the name field, so it must run after the field is
        // filled.
        showPhoto();
    }

    void showPhoto() {
        // The initial comes from the current name text, not from the stored person.
        String name = et_name.getEditText().getText().toString();
        TextDrawable drawable = TextDrawable.builder()
                .beginConfig()
                .bold()
                .fontSize(80)
                .textColor(Color.parseColor("#2757C3"))
                .endConfig()
                .buildRound(Utils.getNameInitial(name).toUpperCase(), Color.parseColor("#E9F1FF"));
        // A newly picked photo wins over the stored image URL, and the initials badge is shown
        // alone when neither exists; while Glide loads, the badge is the placeholder.
        if (selectedImageFile != null) {
            Glide.with(activity).load(selectedImageFile).placeholder(drawable).into(profile_image);
        } else if (person != null && person.getImage_url() != null && person.getImage_url().trim().length() > 0) {
            Glide.with(activity).load(person.getImage_url()).placeholder(drawable).into(profile_image);
        } else {
            profile_image.setImageDrawable(drawable);
        }
    }

    /**
     * Dates are shown and stored as MM/dd/yyyy, as the patient sync stores them.
     */
    void pickDate() {
        Calendar calendar = Calendar.getInstance();
        // Locale.US keeps the digits and layout fixed whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        try {
            // An existing value opens the picker on that day; a parse failure leaves the calendar
            // at now.
            calendar.setTime(format.parse(text(et_dob)));
        } catch (Exception e) {
            // empty or unreadable: start from today
        }
        // The month from the dialog is zero-based like Calendar's, so picking 5 March 2020 gives
        // month 2 and the field shows 03/05/2020.
        DatePickerDialog dialog = new DatePickerDialog(activity, (view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            picked.set(year, month, day);
            et_dob.getEditText().setText(format.format(picked.getTime()));
            // Clears the error validate may have shown for an empty date.
            et_dob.setErrorEnabled(false);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Dates after today can't be chosen.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    /**
     * Checks fields top to bottom and returns false at the first failure, so only one error shows
     * at a time; each field that passes has its error cleared.
     */
    boolean validate() {
        if (text(et_name).length() == 0) {
            et_name.setError("Please enter the name");
            return false;
        } else {
            et_name.setErrorEnabled(false);
        }
        if (text(et_dob).length() == 0) {
            et_dob.setError("Please choose the date of birth");
            return false;
        } else {
            et_dob.setErrorEnabled(false);
        }
        if (text(et_gender).length() == 0) {
            et_gender.setError("Please choose the gender");
            return false;
        } else {
            et_gender.setErrorEnabled(false);
        }
        // A family member's email is optional; the account holder's is the sign-in address.
        if ((isMainProfile || text(et_email).length() > 0) && !Utils.isValidEmailId(text(et_email))) {
            et_email.setError("Please enter valid email address");
            return false;
        } else {
            et_email.setErrorEnabled(false);
        }
        // Digits are compared, so a code field holding only a plus counts as empty when a mobile
        // number is present.
        if (digits(text(et_mobile)).length() > 0 && digits(text(et_country_code)).length() == 0) {
            et_country_code.setError("Please choose a country code");
            return false;
        } else {
            et_country_code.setErrorEnabled(false);
        }
        // The account holder's relationship field is hidden, so it is only required for members.
        if (!isMainProfile && text(et_relationship).length() == 0) {
            et_relationship.setError("Please choose the relationship");
            return false;
        } else {
            et_relationship.setErrorEnabled(false);
        }
        return true;
    }

    static String text(TextInputLayout field) {
        // Trimmed text; assumes every layout wraps an EditText.
        return field.getEditText().getText().toString().trim();
    }

    static String digits(String value) {
        // Keeps only 0 to 9, e.g. +1 (555) 010 becomes 1555010.
        return value.replaceAll("[^0-9]", "");
    }

    static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Request 100 (add) or 102 (update) as multipart form parts. The name is sent split at its
     * first space into first_name and last_name; the date goes as yyyy-MM-dd.
     */
    void savePerson() {
        // Add mode when no person was passed in; the flag picks the request, the result code and
        // where the saved id comes from.
        final boolean adding = person == null;
        pdg.setMessage(adding ? "Adding member...." : "Saving changes....");
        pdg.show();

        // Runs of whitespace collapse to one space first, so "Ana  Maria Lopez" splits into
        // first_name Ana and last_name Maria Lopez, and a single word leaves last_name empty.
        String name = text(et_name).replaceAll("\\s+", " ");
        int space = name.indexOf(' ');
        String firstName = space < 0 ? name : name.substring(0, space);
        String lastName = space < 0 ? "" : name.substring(space + 1);
        String mobile = digits(text(et_mobile));

        Map<String, RequestBody> map = new HashMap<>();
        // user_id is always the signed-in account; the patient being changed goes in patient_id.
        map.put("user_id", ApiClient.createRequestBody("" + SessionManager.getInstance(activity).getUserID()));
        if (!adding) {
            // An existing person's user_id doubles as the patient id.
            map.put("patient_id", ApiClient.createRequestBody("" + person.getUser_id()));
            map.put("is_primary", ApiClient.createRequestBody(isMainProfile ? "1" : "0"));
        }
        map.put("first_name", ApiClient.createRequestBody(firstName));
        map.put("last_name", ApiClient.createRequestBody(lastName));
        // Reorders the field's date, e.g. 03/05/2020 is sent as 2020-03-05.
        map.put("dob", ApiClient.createRequestBody(Utils.convertDateFormat("MM/dd/yyyy", "yyyy-MM-dd", text(et_dob))));
        map.put("sex", ApiClient.createRequestBody(text(et_gender)));
        map.put("email", ApiClient.createRequestBody(text(et_email)));
        map.put("mobile", ApiClient.createRequestBody(mobile));
        // The code is sent only with a mobile number, as digits, e.g. +44 becomes 44.
        map.put("mobile_code", ApiClient.createRequestBody(mobile.length() > 0 ? digits(text(et_country_code)) : ""));
        // The account holder's field is hidden and keeps the stored value.
        map.put("relationship_type", ApiClient.createRequestBody(text(et_relationship)));
        if (selectedImageFile != null) {
            // The filename inside the key makes this part a file upload, as in Home's upload.
            map.put("image\"; filename=\"" + selectedImageFile.getName(), ApiClient.createRequestBody(selectedImageFile));
        }

        // Add and update share the same parts apart from patient_id and is_primary; only the
        // request code differs.
        int requestCode = adding ? NetworkRequest.REQUEST_PATIENT_ADD : NetworkRequest.REQUEST_PATIENT_UPDATE;
        NetworkRequestManager.performRequest(new NetworkRequest(activity, requestCode, map)).addOnSuccessListener(jsonObject -> {
            NewPatientResponse response = new Gson().fromJson(jsonObject, NewPatientResponse.class);
            // Only status 1 counts as saved; on success the dialog stays up through
            // refreshProfiles.
            if (response != null && "1".equals(response.getStatus())) {
                if (response.getMessage() != null) Utils.showShortToast(activity, response.getMessage());
                // A new member's id comes from patient_id; an unreadable one gives -1, which
                // matches no row, so no person extra is returned.
                int savedId = adding ? parseId(response.getPatient_id()) : person.getUser_id();
                refreshProfiles(adding ? RESULT_OK : GalleryFragment.RC_PATIENT_UPDATED, savedId);
            } else {
                pdg.dismiss();
                // A missing body gets a fixed message; otherwise the server's message is shown.
                Utils.showShortToast(activity, response == null ? "Unable to save, please try again later" : response.getMessage());
            }
        }).addOnFailureListener(e -> {
            // A failed request leaves the form as typed so it can be sent again.
            pdg.dismiss();
            Utils.showToast(activity, "Error in saving the details, please try again later");
        });
    }

    static int parseId(String id) {
        try {
            // Any parse failure, including a null id, maps to -1.
            return Integer.parseInt(id);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Request 101 with the account's user_id and the member's patient_id.
     */
    void deletePerson() {
        pdg.setMessage("Deleting member....");
        pdg.show();
        // Deletion goes as a JSON body, unlike the multipart add and update.
        JsonObject requestParams = new JsonObject();
        requestParams.addProperty("user_id", "" + SessionManager.getInstance(activity).getUserID());
        requestParams.addProperty("patient_id", "" + person.getUser_id());
        NetworkRequestManager.performRequest(new NetworkRequest(activity, NetworkRequest.REQUEST_PATIENT_DELETE, requestParams)).addOnSuccessListener(jsonObject -> {
            BasicModel model = new Gson().fromJson(jsonObject, BasicModel.class);
            if (model != null && "1".equals(model.getStatus())) {
                if (model.getMessage() != null) Utils.showShortToast(activity, model.getMessage());
                // -1 is passed since a deleted member has no row to return.
                refreshProfiles(GalleryFragment.RC_PATIENT_DELETED, -1);
            } else {
                pdg.dismiss();
                Utils.showShortToast(activity, model == null ? "Unable to delete, please try again later" : model.getMessage());
            }
        }).addOnFailureListener(e -> {
            pdg.dismiss();
            Utils.showToast(activity, "Error in deleting the member, please try again later");
        });
    }

    /**
     * Syncs the patient list (request 103, through PatientSyncTask, which also stores the main
     * profile in the session), then points the session's and Home's profiles at the fresh rows and
     * finishes with the given result. A failed sync still finishes; the next sync catches up.
     */
    void refreshProfiles(int resultCode, int savedId) {
        pdg.setMessage("Refreshing profiles....");
        // After save or delete the dialog is already up, so only its message changes.
        if (!pdg.isShowing()) pdg.show();
        final int userId = SessionManager.getInstance(activity).getUserID();
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        // The sync task is handed the completion source; the wait below ends when that source
        // completes or the timeout passes.
        MouthCAMTaskScheduler.getInstance().scheduleCommand(new PatientSyncTask(activity, "" + userId, source));
        // Tasks.await blocks and may not be called on the main thread, so the wait and the
        // database read run on a separate single-thread executor.
        Executors.newSingleThreadExecutor().submit(() -> {
            try {
                Tasks.await(source.getTask(), MAX_SYNC_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // A timeout or failed sync is only logged; the rows read next are whatever the
                // database holds.
                Timber.e(e, "Patient sync after a change did not finish");
            }
            List<Person> all = DatabaseClient.getInstance(activity).getAppDatabase().personDao().getAll(userId);
            ArrayList<Person> profiles = new ArrayList<>(all);
            SessionManager session = SessionManager.getInstance(activity);
            Person main = session.getMain_Profile();

            // The selected profile keeps pointing at the same person, with the new details; a
            // deleted one falls back to the account holder.
            Person selected = session.getSelected_Profile();
            // E.g. a selected member with id 57 who was just deleted is no longer in the list, so
            // the selection moves to main.
            Person newSelected = selected == null ? main : findById(profiles, selected.getUser_id(), main);
            // Stays unchanged only when neither the selected person nor a main profile can be
            // found.
            if (newSelected != null) session.setSelectedProfile(newSelected);
            // -1 or an id missing from the list leaves saved null.
            Person saved = findById(profiles, savedId, null);

            // postValue is used because this runs off the main thread; both observers get the same
            // list object.
            ApplicationController.patientProfiles.postValue(profiles);
            Home.patientsList.postValue(profiles);
            // Home's static fields, the dialog and the result are handled on the UI thread.
            runOnUiThread(() -> {
                if (main != null) Home.mainProfile = main;
                if (Home.selectedProfile != null) {
                    // Replaces Home's selection with its fresh row, or main if that person is
                    // gone.
                    Home.selectedProfile = findById(profiles, Home.selectedProfile.getUser_id(), main);
                }
                pdg.dismiss();
                Intent data = new Intent();
                // The person extra is added only when the saved row was found.
                if (saved != null) data.putExtra("person", saved);
                setResult(resultCode, data);
                finish();
            });
        });
    }

    static Person findById(List<Person> people, int userId, Person fallback) {
        // Linear scan returning the first row with that id, or the fallback when none matches,
        // including on an empty list.
        for (Person p : people) {
            if (p.getUser_id() == userId) return p;
        }
        return fallback;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or a result without a URI is ignored.
        if (requestCode == RC_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            copyPickedImage(data.getData());
        }
    }

    /**
     * The picked image is copied into the cache first, since the upload needs a File.
     */
    void copyPickedImage(Uri uri) {
        // The copy reads from a content URI, so it runs off the UI thread.
        Executors.newSingleThreadExecutor().submit(() -> {
            // The time in milliseconds keeps each copy's name distinct; the .jpg suffix is used
            // whatever the picked type.
            File file = new File(getCacheDir(), "profile_" + System.currentTimeMillis() + ".jpg");
            // try-with-resources closes both streams whether or not the copy completes.
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // The file is published on the UI thread only after the whole copy, so savePerson
                // never uploads a partial file.
                runOnUiThread(() -> {
                    selectedImageFile = file;
                    showPhoto();
                });
            } catch (Exception e) {
                // On failure any earlier picked file stays selected.
                Timber.e(e);
                runOnUiThread(() -> Utils.showShortToast(activity, "Unable to read the chosen photo"));
            }
        });
    }
}

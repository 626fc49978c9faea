/*
 * Runs the sign-in screen. Email/password login and Google sign-in end the same way: the reply is
 * parsed into LoginModel, and a parent Person is built and inserted locally on a background
 * thread. Tokens, user id and profiles are then stored in SessionManager, SetupActivity is opened
 * and this screen finishes. The login button validates its fields before LoginFunction runs.
 * Google sign-in passes through startActivityForResult, onActivityResult, handleSignInResult,
 * googleLogin and socialLogin. Requests go through NetworkRequestManager, whose Task listeners
 * close the progress dialog.
 */
package com.prirero.mouthcam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.prirero.mouthcam.common.ApiClient;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.models.LoginModel;
import com.prirero.mouthcam.models.PatientListData;
import com.prirero.mouthcam.models.PatientListPojo;
import com.prirero.mouthcam.v2.ForgotPassword;
import com.prirero.mouthcam.v2.SetupActivity;
import com.prirero.mouthcam.v2.internal.NetworkRequest;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Login extends AppCompatActivity {
    Activity activity;
    TextInputLayout et_email,et_password;
    MaterialButton btn_login;
    Button btn_forgot_password;
    GoogleSignInClient mGoogleSignInClient;
    GoogleSignInAccount account;
    GoogleSignInOptions gso;
    LinearLayout btn_create_account;
    SignInButton sign_in_button;
    /**
     * These values are sent as the "social" field of the social-login request; only the Google one
     * is passed by the shown code.
     */
    static final String SOCIAL_LOGIN_GOOGLE = "GOOGLE";
    static final String SOCIAL_LOGIN_FACEBOOK = "FACEBOOK";
    /**
     * Request code that onActivityResult matches to recognise the Google sign-in result.
     */
    static final int RC_SIGN_IN = 1001;
    /**
     * Progress dialog shared by LoginFunction; socialLogin declares its own local dialog with the
     * same name instead of using this one.
     */
    ProgressDialog pdg;
    ColorStateList themeColorStateList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = Login.this;
        setContentView(R.layout.activity_login);
        pdg = new ProgressDialog(activity);
        // All five state sets map to the same primary colour, so the tint never changes with
        // state. The empty set at the end matches any state not caught by the earlier sets.
        themeColorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_focused, android.R.attr.state_pressed},
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{}
                },
                new int[]{
                        getColor(R.color.md_theme_light_primary),
                        getColor(R.color.md_theme_light_primary),
                        getColor(R.color.md_theme_light_primary),
                        getColor(R.color.md_theme_light_primary),
                        getColor(R.color.md_theme_light_primary)
                }
        );
        initUI();


    }

    void initUI(){
        et_email = findViewById(R.id.et_email);
        et_password = findViewById(R.id.et_password);
        btn_login = findViewById(R.id.btn_login);
        btn_create_account = findViewById(R.id.ll_btn_create_account);
        sign_in_button = findViewById(R.id.sign_in_button);
        btn_forgot_password = findViewById(R.id.btn_forgot_password);
        functionalities();
    }

    void functionalities(){
        // functionalities() runs from initUI() after themeColorStateList is assigned in onCreate,
        // so the end-icon tint here receives it.
        sign_in_button.setColorScheme(SignInButton.COLOR_AUTO);
        sign_in_button.setSize(SignInButton.SIZE_WIDE);
        et_email.setEndIconTintList(themeColorStateList);
        btn_forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ForgotPassword.class));
            }
        });
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks stop at the first failing field, which gets an error message. A field's
                // error is cleared only once that field passes.
                String email = et_email.getEditText().getText().toString();
                if(!Utils.isValidEmailId(email)){
                    et_email.setError("Please enter valid email address");
                    return;
                }else{
                    et_email.setErrorEnabled(false);
                }
                String password = et_password.getEditText().getText().toString();
                // Only the length is checked. For example, a 5-character password is rejected and
                // a 6-character one passes.
                if(password.length() < 6){
                    et_password.setError("Please enter minimum 6 characters");
                    return;
                }else{
                    et_password.setErrorEnabled(false);
                }
                LoginFunction();
            }
        });
        btn_create_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity,Register.class));
            }
        });
        sign_in_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mGoogleSignInClient is assigned at the end of this method, before any click can
                // arrive, so it is set by the time this runs.
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });
        // The ID token requested here is what googleLogin forwards to socialLogin as "id_token".
        // requestEmail is what makes account.getEmail() available.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Reads both fields again instead of taking them as arguments, so it relies on the button
     * handler having just validated them.
     */
    void LoginFunction(){
        pdg.setMessage("Signing in....");
        // The dialog cannot be dismissed by the user; only the success or failure listener below
        // closes it.
        pdg.setCancelable(false);
        pdg.setCanceledOnTouchOutside(false);
        pdg.show();
        final String email = et_email.getEditText().getText().toString();
        JsonObject requestParams = new JsonObject();
        requestParams.addProperty("email",email);
        requestParams.addProperty("password",et_password.getEditText().getText().toString());
        requestParams.addProperty("notification_id","notificationId");
        requestParams.addProperty("deviceIP","192.168.1.2");
        requestParams.addProperty("deviceName", Utils.getDeviceName());
        requestParams.addProperty("timeZone",TimeZone.getDefault().getID());
        NetworkRequest request = new NetworkRequest(activity,NetworkRequest.REQUEST_CREDENTIAL_LOGIN,requestParams);
        NetworkRequestManager.performRequest(request).addOnSuccessListener(new OnSuccessListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                pdg.dismiss();
                Gson gson = new Gson();
                // Gson maps the reply onto LoginModel. A status of "1" means success, and any
                // other status shows the server's message. A null parse result leaves the screen
                // as it is once the dialog closes.
                LoginModel model = gson.fromJson(jsonObject, LoginModel.class);
                if (model != null) {
                    if (model.getStatus().equals("1")) {
                        final Person person = new Person();
                        person.setName(model.getFirstname()+" "+model.getLastname());
                        person.setParent(true);
                        // user_id arrives as a string and is parsed with Integer.parseInt, which
                        // throws on non-numeric text. The same id fills both user_id and
                        // parent_user_id, marking this person as the account holder.
                        person.setUser_id(Integer.parseInt(model.getUser_id()));
                        person.setParent_user_id(Integer.parseInt(model.getUser_id()));
                        person.setImage_url(model.getImage());
                        person.setEmail(email);
                        person.setMobile(model.getMobile());
                        // The insert runs on its own thread and is not awaited. The session values
                        // are set and SetupActivity is started while it may still be running.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                DatabaseClient.getInstance(activity)
                                        .getAppDatabase()
                                        .personDao()
                                        .insert(person);
                            }
                        });
                        executor.shutdown();
                        // The authorization token and session token are stored separately. The
                        // main and selected profiles both start as the person who just logged in.
                        SessionManager.getInstance(activity).setAuthorization(model.getToken());
                        SessionManager.getInstance(activity).setToken(model.getSession_token());
                        SessionManager.getInstance(activity).setUserID(Integer.parseInt(model.getUser_id()));
                        SessionManager.getInstance(activity).setMainProfile(person);
                        SessionManager.getInstance(activity).setSelectedProfile(person);
                        startActivity(new Intent(activity,SetupActivity.class));
                        finish();
                    } else {
                        Utils.showShortToast(activity, model.getMessage());
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                pdg.dismiss();
                Utils.showToast(activity,"Error in signing in please try again later");
            }
        });
    }

    /**
     * Follows the same success path as LoginFunction but sends the Google ID token, user_type and
     * social name. The email stored on the Person comes from the Google account passed in, not
     * from the reply.
     */
    void socialLogin(String token, String user_type, final String email, String social) {
        // This local dialog hides the pdg field, so the listeners below dismiss this one.
        final ProgressDialog pdg = new ProgressDialog(activity);
        pdg.setMessage("Logging in...");
        pdg.setCancelable(false);
        pdg.setCanceledOnTouchOutside(false);
        pdg.show();
        ApiService api = ApiClient.getRetrofitInstance(activity, BuildConfig.API_HOST).create(ApiService.class);
        JsonObject requestParams = new JsonObject();
        requestParams.addProperty("id_token", token);
        requestParams.addProperty("user_type", user_type);
        requestParams.addProperty("notification_id", "192.168.1.2");
        requestParams.addProperty("deviceIP", "192.168.1.2");
        requestParams.addProperty("deviceName", Utils.getDeviceName());
        requestParams.addProperty("platform", "android");
        requestParams.addProperty("social", social);
        requestParams.addProperty("browser", Utils.getDeviceName());
        requestParams.addProperty("timeZone",TimeZone.getDefault().getID());

        NetworkRequest request = new NetworkRequest(activity,NetworkRequest.REQUEST_CREDENTIAL_GOOGLE_LOGIN,requestParams);
        NetworkRequestManager.performRequest(request).addOnSuccessListener(new OnSuccessListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                pdg.dismiss();
                Gson gson = new Gson();
                LoginModel model = gson.fromJson(jsonObject, LoginModel.class);
                if (model != null) {
                    if (model.getStatus().equals("1")) {
                        Utils.showShortToast(activity,"Login Success");
                        final Person person = new Person();
                        person.setName(model.getFirstname()+" "+model.getLastname());
                        person.setParent(true);
                        person.setUser_id(Integer.parseInt(model.getUser_id()));
                        person.setParent_user_id(Integer.parseInt(model.getUser_id()));
                        person.setImage_url(model.getImage());
                        person.setEmail(email);
                        person.setMobile(model.getMobile());
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                DatabaseClient.getInstance(activity)
                                        .getAppDatabase()
                                        .personDao()
                                        .insert(person);
                            }
                        });
                        executor.shutdown();
                        SessionManager.getInstance(activity).setAuthorization(model.getToken());
                        SessionManager.getInstance(activity).setToken(model.getSession_token());
                        SessionManager.getInstance(activity).setUserID(Integer.parseInt(model.getUser_id()));
                        SessionManager.getInstance(activity).setMainProfile(person);
                        SessionManager.getInstance(activity).setSelectedProfile(person);
                        startActivity(new Intent(activity,SetupActivity.class));
                        finish(); // directly finish by google login
                    } else {
                        // On a rejected login the Google session is signed out and access revoked,
                        // so the next sign-in attempt starts without the cached account.
                        String text = model.getMessage();
                        if(mGoogleSignInClient != null){
                            mGoogleSignInClient.signOut();
                            mGoogleSignInClient.revokeAccess();
                        }
                        Utils.showShortToast(activity,text);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                pdg.dismiss();
                Utils.showToast(activity,"Error in signing in please try again later");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RC_SIGN_IN results are handled. getSignedInAccountFromIntent turns the returned
        // intent into a Task that handleSignInResult reads.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }


    void googleLogin(GoogleSignInAccount account) {
        // A null account, which handleSignInResult passes on failure, does nothing. Otherwise the
        // email is shown and logged before socialLogin is called with user_type "2".
        if (account != null) {
            Utils.showShortToast(activity,account.getEmail());
            Utils.Log(activity,account.getEmail());
            socialLogin(account.getIdToken(), "2", account.getEmail(), SOCIAL_LOGIN_GOOGLE);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult(ApiException.class) rethrows a sign-in failure as ApiException. The catch
            // logs its status code and passes null, which googleLogin ignores.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            googleLogin(account);
        } catch (ApiException e) {
            Utils.Log(activity,"signInResult:failed code=" + e.getStatusCode());
            googleLogin(null);
        }
    }

    /**
     * Returns a Task that completes with false on a network failure and with true once a reply
     * parses to a non-null PatientListPojo. When the status is "1", the session user's stored
     * members are deleted and rebuilt on a background thread, and the Task can complete before
     * that thread finishes.
     */
    private Task<Boolean> loadAllPatientsList(final String user_id) {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        JsonObject requestParams = new JsonObject();
        requestParams.addProperty("user_id", user_id);
        NetworkRequest request = new NetworkRequest(activity,NetworkRequest.REQUEST_PATIENT_SYNC,requestParams);
        NetworkRequestManager.performRequest(request).addOnSuccessListener(new OnSuccessListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                Gson gson = new Gson();
                final PatientListPojo resp = gson.fromJson(jsonObject, PatientListPojo.class);
                if (resp != null) {
                    // A status other than "1" still completes the Task with true, and the database
                    // is left unchanged.
                    if (resp.getStatus().equals("1")) {
                        Executors.newSingleThreadExecutor().submit(new Runnable() {
                                    @Override
                                    public void run() {
                        ArrayList<PatientListData> dataList = new ArrayList<>(resp.getDatas());
                        // A failed delete is logged and the loop still runs, so new rows are then
                        // added alongside any rows that were not removed.
                        try {
                            DatabaseClient.getInstance(activity)
                                    .getAppDatabase()
                                    .personDao()
                                    .deleteAll(SessionManager.getInstance(activity).getUserID());
                        } catch (Exception e) {
                            Log.e(getClass().getSimpleName(), e.getMessage());
                        }
                        for (PatientListData data : dataList) {
                            Person person = new Person();
                            person.setName(data.getFirst_name()+" "+data.getLast_name());
                            person.setImage_url(data.getImage());
                            person.setEmail(data.getEmail());
                            // Reorders the date of birth, for example "2001-03-15" becomes
                            // "03/15/2001".
                            person.setDob(Utils.convertDateFormat("yyyy-MM-dd","MM/dd/yyyy",data.getDob()));
                            person.setRelationship_type(data.getRelationship_type());
                            person.setGender(data.getSex());
                            person.setMobile(data.getMobile());
                            // The mobile code is lower-cased before the lookup, so "IN" and "in"
                            // give the same result.
                            person.setMobile_code(Utils.getCountryNameFromBoth(activity,data.getMobile_code().toLowerCase()));
                            // The primary entry (is_primary "1") takes the account's user_id and
                            // becomes the main profile. Every other entry uses its own id. Every
                            // entry gets the account's user_id as parent_user_id.
                            if (data.getIs_primary().equals("1")) {
                                person.setUser_id(Integer.parseInt(data.getUser_id()));
                                SessionManager.getInstance(activity).setMainProfile(person);
                            } else {
                                person.setUser_id(Integer.parseInt(data.getId()));
                            }
                            person.setParent_user_id(Integer.parseInt(data.getUser_id()));
                            // Each insert is wrapped separately, so one failed row is logged and
                            // the remaining rows are still written.
                            try {
                                DatabaseClient.getInstance(activity)
                                        .getAppDatabase()
                                        .personDao()
                                        .insert(person);
                            } catch (Exception e) {
                                Log.e(getClass().getSimpleName(), e.getMessage());
                            }
                        }
                    }});
                    }
                    source.setResult(true);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                source.setResult(false);
            }
        });
        return source.getTask();
    }

    @Override
    public void onBackPressed() {
        // Back closes this activity and every activity below it in the task, then ends the process
        // with System.exit(0). Back from this screen therefore leaves the app instead of returning
        // to an earlier screen.
        finish();
        finishAffinity();
        System.exit(0);
    }
}

/*
 * Hosts a gallery screen that shows either a local or an online media listing in one fragment
 * container, picked by the "showLocalGallery" intent extra, and lets the user filter by profile
 * and then delete or share the selected files. Selection state lives in static members of Home and
 * the gallery fragments. The activity watches Home.selectionCount to switch its bottom action
 * cards, and resets everything through clearSelection. The profile filter reads Person rows on a
 * background executor, then builds a single-choice dialog on the UI thread that swaps in a fresh
 * fragment. Online deletes ask the server first and remove the local online-media rows only after
 * success, while sharing checks a bottom-sheet form before posting its request.
 */
package com.prirero.mouthcam.v2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prirero.mouthcam.Common;
import com.prirero.mouthcam.R;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.Utils;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Media;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.models.BasicModel;
import com.prirero.mouthcam.v2.fragments.GalleryFragment;
import com.prirero.mouthcam.v2.fragments.GalleryLocalFragment;
import com.prirero.mouthcam.v2.fragments.GalleryOnlineFragment;
import com.prirero.mouthcam.v2.internal.NetworkRequest;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns no selection data itself: it reads and resets the static lists and flags of Home,
 * GalleryFragment, GalleryLocalFragment and GalleryOnlineFragment, so those must be populated by
 * the fragments before the delete or share actions are used.
 */
public class GalleryActivity extends AppCompatActivity {

    FrameLayout fragment_container;
    MaterialToolbar toolbar;
    Button btn_select;
    CardView ll_no_action;
    CardView ll_more_options;
    TextView tv_selection_count;
    LinearLayout ll_selected_profile;
    LinearLayout ll_share_selection;
    LinearLayout ll_delete_selection;
    LinearLayout ll_clear_selection;
    /**
     * Index tapped in the profile dialog: -1 until the user taps, 0 for "All", and n greater than
     * 0 for all.get(n - 1) of the Person list loaded in chooseProfile.
     */
    int goingToSelectItem;
    /**
     * Row preselected in the profile dialog, worked out on the background thread by matching the
     * select button's text against each person's name.
     */
    int checkedItem;
    /**
     * Stays true when the intent carries no extra, so the local listing is the default.
     */
    boolean showLocalGallery = true;
    Activity activity;



    /**
     * Leaving the screen zeroes the shared count and pulses clearSelection true then false, so
     * observers see a clear request while the flag itself rests at false for the next screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Home.selectionCount.setValue(0);
        Home.clearSelection.setValue(true);
        Home.clearSelection.setValue(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // setToolBar reads this field, so the assignment has to come before that call.
        activity = this;
        setToolBar();

        // Resets the shared selection before any fragment attaches, so a new listing never starts
        // with items still marked from an earlier screen.
        Home.selectionCount.setValue(0);
        Home.clearSelection.setValue(true);
        Home.clearSelection.setValue(false);

        fragment_container =  findViewById(R.id.fragment_container);
        toolbar =  findViewById(R.id.toolbar);
        btn_select =  findViewById(R.id.btn_select);
        ll_no_action =  findViewById(R.id.ll_no_action);
        ll_more_options =  findViewById(R.id.ll_more_options);
        tv_selection_count =  findViewById(R.id.tv_selection_count);
        ll_selected_profile =  findViewById(R.id.ll_selected_profile);
        ll_share_selection =  findViewById(R.id.ll_btn_share_selection);
        ll_delete_selection =  findViewById(R.id.ll_btn_delete_selection);
        ll_clear_selection =  findViewById(R.id.ll_btn_clear_selection);

        if(getIntent()!=null && getIntent().getExtras()!=null)
            showLocalGallery = getIntent().getExtras().getBoolean("showLocalGallery",true);

        toolbar.setTitle(showLocalGallery?"Local Gallery":"Online Gallery");
        // The first load is always unfiltered (forAll true); a profile filter only comes later
        // through chooseProfile.
        if(showLocalGallery)
            showLocalGallery(true);
        else
            showOnlineGallery(true);


        // Drives the bottom bar from the shared count. For example, a count of 3 in the online
        // gallery filtered to one profile shows "3 files", the more-options card and the share
        // button, and disables the select button; a count of 1 shows "1 file".
        Home.selectionCount.observe(this, integer -> {
            if(integer>0)
            {
                btn_select.setEnabled(false);
                tv_selection_count.setText(integer+" file"+(integer>1?"s":""));

                if(!showLocalGallery)
                {
                    // The two online checks are complementary: with a named profile the actions
                    // appear, while under "All" the no-action card is shown and the select button
                    // stays usable.
                    if(!btn_select.getText().equals("All"))
                    {
                        ll_more_options.setVisibility(View.VISIBLE);
                        ll_no_action.setVisibility(View.GONE);
                    }
                }

                if(!showLocalGallery)
                {
                    if(btn_select.getText().equals("All"))
                    {
                        ll_more_options.setVisibility(View.GONE);
                        btn_select.setEnabled(true);
                        ll_no_action.setVisibility(View.VISIBLE);
                    }
                }

                // Sharing is hidden in the local gallery because showShareDialog only reads the
                // online list.
                if(showLocalGallery)
                {
                    ll_more_options.setVisibility(View.VISIBLE);
                    ll_no_action.setVisibility(View.GONE);
                    ll_share_selection.setVisibility(View.GONE);
                }
                else
                    ll_share_selection.setVisibility(View.VISIBLE);

            }
            else
            {
                // A count of 0 or less restores the select button and hides both cards.
                btn_select.setEnabled(true);
                ll_more_options.setVisibility(View.GONE);
                ll_no_action.setVisibility(View.GONE);
            }
        });

        ll_clear_selection.setOnClickListener(view -> clearSelection());
        ll_delete_selection.setOnClickListener(view -> {
            if(showLocalGallery)
                showLocalDeleteDialog();
            else
                showOnlineDeleteDialog();
        });
        ll_share_selection.setOnClickListener(view -> showShareDialog());
        btn_select.setOnClickListener(view -> chooseProfile());
        toolbar.setNavigationOnClickListener(view -> finish());

    }

    void chooseProfile()
    {
        // A one-shot single-thread executor keeps the database read off the UI thread; shutdown
        // after submit still lets the queued task run, then releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
                List<Person> all = DatabaseClient
                        .getInstance(activity)
                        .getAppDatabase()
                        .personDao()
                        .getAll(Home.mainProfile.getUser_id());



                // Both arrays carry one extra slot for the "All" entry at index 0 (id -1), so
                // people shift up by one: with two people the names read [All, P1, P2] and j runs
                // from 1 to 2.
                String profileNames[]  = new String[all.size() + 1];
                Integer profileIds[]  = new Integer[all.size() + 1];
                profileNames[0] = "All";
                profileIds[0] = -1;

                int j=1;

                // Starts at "All"; if the button shows a person's name, that row is preselected,
                // and when two people share a name the later one wins.
                checkedItem = 0;
                if(all.size()>0)
                {
                    for (Person p : all) {
                        if (btn_select.getText().equals(""+p.getName()))
                            checkedItem = j;

                        profileNames[j] = p.getName();
                        profileIds[j] = p.getUser_id();
                        j++;
                    }
                }

                if(activity!=null)
                {
                    // The dialog has to be built and shown on the UI thread, so that work is
                    // posted back from the executor.
                    activity.runOnUiThread(() -> {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder
                                (activity);
                        builder.setTitle("Choose Profile");
                        builder.setPositiveButton("OK", (dialogInterface, i) -> {

                            // OK with index 0 reloads the unfiltered listing; an index above 0
                            // picks the person; -1 (OK pressed without tapping a row) changes
                            // nothing and just closes the dialog.
                            if (goingToSelectItem == 0) {
                                btn_select.setText("All");
                                if (showLocalGallery)
                                    showLocalGallery(true);
                                else
                                    showOnlineGallery(true);
                                dialogInterface.dismiss();
                                return;
                            } else if (goingToSelectItem > 0) {
                                // The choice is stored both in the session, where showShareDialog
                                // reads patient_id, and in Home.selectedProfile, where
                                // showOnlineDeleteDialog reads it. For example, tapping row 2
                                // stores all.get(1), the second person.
                                SessionManager.getInstance(activity).setSelectedProfile(all.get(goingToSelectItem - 1));
                                Home.selectedProfile = all.get(goingToSelectItem - 1);
                                btn_select.setText(all.get(goingToSelectItem - 1).getName());

                                // forAll false asks the new fragment for the filtered listing of
                                // the chosen profile.
                                if (showLocalGallery)
                                    showLocalGallery(false);
                                else
                                    showOnlineGallery(false);
                            }

                            dialogInterface.dismiss();
                        });

                        builder.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss());

                        builder.setSingleChoiceItems(profileNames, checkedItem, (dialogInterface, i) -> {
                            goingToSelectItem = i;
                        });

                        // Reset just before show so a pick left from an earlier dialog is not
                        // applied; the preselected checkedItem does not set this field, so OK
                        // without a tap leaves the filter unchanged.
                        goingToSelectItem = -1;

                        builder.show();
                    });
                }


        });
        executor.shutdown();



    }

    /**
     * Screen 1 marks the local listing for GalleryFragment. Existing views are removed and the new
     * fragment replaces the old one in the same container. forAll is true for the unfiltered "All"
     * view.
     */
    void showLocalGallery(boolean forAll)
    {
        GalleryFragment.currentScreen = 1;
        FrameLayout frameLayout =  findViewById(R.id.fragment_container);
        frameLayout.removeAllViews();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container, new GalleryLocalFragment(forAll),"local");
        // commit only schedules the replacement; the new fragment attaches afterwards on the main
        // thread.
        ft.commit();
    }

    /**
     * Unlike the local version, this first drops any current selection, so switching profile in
     * the online gallery starts with nothing marked; screen 2 marks the online listing.
     */
    void showOnlineGallery(boolean forAll)
    {
        Home.selectionCount.setValue(0);
        Home.clearSelection.setValue(true);
        Home.clearSelection.setValue(false);

        GalleryFragment.currentScreen = 2;
        FrameLayout frameLayout =  findViewById(R.id.fragment_container);
        frameLayout.removeAllViews();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container, new GalleryOnlineFragment(forAll),"online");
        ft.commit();
    }


    /**
     * Keeps the list order and returns an empty list when nothing is marked; the selected flag on
     * each Media is the only source of truth here.
     */
    public ArrayList<Media> getLocalSelectedFilesList()
    {
        ArrayList<Media> localFiles = new ArrayList<>();
        for (int i = 0; i< GalleryLocalFragment.localFilesList.size(); i++)
        {
            if(GalleryLocalFragment.localFilesList.get(i).isSelected())
                localFiles.add(GalleryLocalFragment.localFilesList.get(i));
        }
        return localFiles;
    }

    public ArrayList<Media> getOnlineSelectedFilesList()
    {
        ArrayList<Media> onlineFiles = new ArrayList<>();
        for (int i = 0; i< GalleryOnlineFragment.onlineFilesList.size(); i++)
        {
            if(GalleryOnlineFragment.onlineFilesList.get(i).isSelected())
                onlineFiles.add(GalleryOnlineFragment.onlineFilesList.get(i));
        }
        return onlineFiles;
    }

    /**
     * An empty selection only shows a toast. Otherwise the count feeds the plural message (3 files
     * gives quantity 3), and on confirm each Media row is deleted on a background thread before
     * the selection is cleared back on the UI thread.
     */
    void showLocalDeleteDialog()
    {
        ArrayList<Media> localFiles = getLocalSelectedFilesList();

        if(localFiles.size()<1)
        {
            Utils.showToast(activity,"Please select any file to delete");
            return;
        }

        //Show Dialog
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle("Delete?");
        builder.setMessage(getResources().getQuantityString(R.plurals.delete_item, localFiles.size(), localFiles.size()));
        builder.setPositiveButton("Yes, Delete", (dialogInterface, i) -> {

            // The list captured before the dialog is the one deleted, even if the selection
            // changes while the dialog is open.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {

                for (int j = 0; j < localFiles.size(); j++)
                    DatabaseClient
                            .getInstance(activity)
                            .getAppDatabase()
                            .mediaDao()
                            .delete(localFiles.get(j));

                runOnUiThread(() -> {
                    clearSelection();
                    Utils.showToast(activity,"Deleted successfully");
                });

            });
            executor.shutdown();

        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Deletes online files on the server first. The progress dialog cannot be dismissed, which
     * blocks the screen until the request answers.
     */
    void showOnlineDeleteDialog()
    {
        ArrayList<Media> onlineFiles = getOnlineSelectedFilesList();

        if(onlineFiles.size()<1)
        {
            Utils.showToast(activity,"Please select any file to delete");
            return;
        }

        //Show Dialog
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle("Delete?");
        builder.setMessage(getResources().getQuantityString(R.plurals.delete_item, onlineFiles.size(), onlineFiles.size()));
        builder.setPositiveButton("Yes, Delete", (dialogInterface, i) -> {

            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Deleting");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // selected_folders is always sent as an empty array; only file ids are removed.
            JsonArray selected_ids = new JsonArray();
            JsonArray selected_folders = new JsonArray();

            for (int j = 0; j < onlineFiles.size(); j++)
                selected_ids.add(onlineFiles.get(j).getMedia_id());

            JsonObject obj = new JsonObject();
            obj.addProperty("user_id", SessionManager.getInstance(activity).getUserID());
            // patient_id comes from Home.selectedProfile, which chooseProfile sets when a person
            // is picked.
            obj.addProperty("patient_id", Home.selectedProfile.getUser_id());
            obj.add("selected_ids", selected_ids);
            obj.add("selected_folders", selected_folders);
            obj.addProperty("timeZone", TimeZone.getDefault().getID());

            NetworkRequest postRequest = new NetworkRequest(activity, NetworkRequest.REQUEST_MOUTHCAM_DELETE_IMAGE, obj);
            NetworkRequestManager
                    .performRequest(postRequest)
                    .addOnSuccessListener(response -> {

                        // Local online-media rows are removed only after the server reports
                        // success; on failure nothing local changes and the selection is kept for
                        // a retry.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.submit(() -> {

                            for (int j = 0; j < onlineFiles.size(); j++)
                                DatabaseClient
                                        .getInstance(activity)
                                        .getAppDatabase()
                                        .onlineMediaDao()
                                        .delete(onlineFiles.get(j).getMedia_id());

                            runOnUiThread(() -> {
                                progressDialog.dismiss();
                                clearSelection();
                                Utils.showToast(activity,"Deleted successfully");
                            });
                        });
                        executor.shutdown();

                    })
                    .addOnFailureListener(e -> {
                        progressDialog.dismiss();
                        Utils.showToast(activity,"Unable to delete, please try again");
                    });

        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Shares only online files, which matches the share button being hidden in the local gallery.
     * An empty selection stops with a short toast before the sheet opens.
     */
    void showShareDialog()
    {
        ArrayList<Media> onlineFiles = getOnlineSelectedFilesList();


        if(onlineFiles.size()<1)
        {
            Utils.showShortToast(activity,"Please select any file to share");
            return;
        }

        //Show Dialog
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity);
        bottomSheetDialog.setContentView(R.layout.bottomsheet_share_dialog);

        Button btn_share = bottomSheetDialog.findViewById(R.id.btn_share);
        Button btn_cancel = bottomSheetDialog.findViewById(R.id.btn_cancel);
        TextInputLayout et_email = bottomSheetDialog.findViewById(R.id.et_email);
        TextInputLayout et_password = bottomSheetDialog.findViewById(R.id.et_password);
        TextInputLayout et_mobile = bottomSheetDialog.findViewById(R.id.et_mobile);
        TextInputLayout et_country_code = bottomSheetDialog.findViewById(R.id.et_country_code);
        TextView tv_privacy = bottomSheetDialog.findViewById(R.id.tv_privacy);
        TextView tv_term = bottomSheetDialog.findViewById(R.id.tv_terms);
        CheckBox ck_chkbox_term = bottomSheetDialog.findViewById(R.id.chkbox_term);
        CheckBox ck_chkbox_privacy = bottomSheetDialog.findViewById(R.id.chkbox_privacy);

        // Each tap builds a new picker; a chosen country writes "+" followed by its phone code
        // into the field.
        et_country_code.getEditText().setOnClickListener(v -> {
            CountryCodePicker ccp = new CountryCodePicker(activity);
            ccp.showCountryCodePickerDialog();
            ccp.setOnCountryChangeListener(selectedCountry -> et_country_code.getEditText().setText("+"+selectedCountry.getPhoneCode()));
        });
        tv_privacy.setOnClickListener(v ->  startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://app.example/privacy-policy.html"))));
        tv_term.setOnClickListener(v ->  startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://app.example/terms-conditions.html"))));
        // Checks run in order and the first failure shows a toast and returns, leaving the sheet
        // open: email or mobile is required, a non-empty email must be valid, a mobile needs at
        // least 10 trimmed characters, the password must be 8 to 12 trimmed characters (8 passes,
        // 13 fails), and both checkboxes must be ticked.
        btn_share.setOnClickListener(view -> {
            JsonArray files = new JsonArray();
            for (int k = 0; k< onlineFiles.size(); k++)
            {
                // Media ids are strings that must parse as whole numbers; Integer.parseInt throws
                // NumberFormatException otherwise. Here they go out as numbers, while the delete
                // request sends the same ids as strings.
                files.add(Integer.parseInt(onlineFiles.get(k).getMedia_id()));
            }
            if(et_email.getEditText().getText().toString().trim().length() == 0 && et_mobile.getEditText().getText().toString().trim().length() == 0)
            {
                Utils.showToast(activity,"Please enter email address or mobile number of the recipient");
                return;
            }
            if(et_email.getEditText().getText().toString().trim().length() > 0 && !Utils.isValidEmailId(et_email.getEditText().getText().toString()))
            {
                Utils.showToast(activity,"Please enter valid email address");
                return;
            }
            if(et_mobile.getEditText().getText().toString().trim().length() > 0 && et_mobile.getEditText().getText().toString().trim().length() < 10)
            {
                Utils.showToast(activity,"Please enter valid mobile number");
                return;
            }
            if(et_password.getEditText().getText().toString().trim().length() == 0)
            {
                Utils.showToast(activity,"Please enter a secure password");
                return;
            }
            if(et_password.getEditText().getText().toString().trim().length() < 8 || et_password.getEditText().getText().toString().trim().length() > 12)
            {
                Utils.showToast(activity,"Password must be minimum of 8 characters & maximum of 12 characters");
                return;
            }if(!ck_chkbox_term.isChecked()){
                Utils.showToast(activity,"Please read and agree to the terms and conditions");
                return;
            }if(!ck_chkbox_privacy.isChecked()){
                Utils.showToast(activity,"Please read and accept the privacy policy");
                return;
            }

            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Sharing...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // API CALL

            JsonObject obj = new JsonObject();
            // The sender comes from the session's main profile and the patient from the session's
            // selected profile, which chooseProfile stores.
            obj.addProperty("user_id", SessionManager.getInstance(activity).getMain_Profile().getUser_id());
            // dentist_id is always sent as an empty string.
            obj.addProperty("dentist_id", "");
            obj.addProperty("patient_id", SessionManager.getInstance(activity).getSelected_Profile().getUser_id());
            obj.addProperty("password", et_password.getEditText().getText().toString().trim());
            obj.add("fileIds", files);
            obj.addProperty("email", et_email.getEditText().getText().toString().trim());
            obj.addProperty("mobile", et_mobile.getEditText().getText().toString().trim());
            // The country code is sent as typed, without trimming, and may be empty when only an
            // email is given.
            obj.addProperty("countryCode", et_country_code.getEditText().getText().toString());
            obj.addProperty("timeZone", TimeZone.getDefault().getID());
            obj.addProperty("source", "mouthcam");


            NetworkRequest postRequest = new NetworkRequest(activity, NetworkRequest.REQUEST_MOUTHCAM_SHARE_IMAGE, obj);
            NetworkRequestManager
                    .performRequest(postRequest)
                    .addOnSuccessListener(response -> {

                        progressDialog.dismiss();
                        // Only status "1" counts as success and clears the selection. Any other
                        // reply is told to the user, still closes the sheet and keeps the selection.
                        BasicModel model = new Gson().fromJson(response, BasicModel.class);
                        if (model != null && "1".equals(model.getStatus()))
                        {
                            Utils.showToast(activity,"File(s) shared successfully");
                            bottomSheetDialog.dismiss();
                            clearSelection();
                        }
                        else
                            Utils.showToast(activity,"Unable to share, please try again");
                        bottomSheetDialog.dismiss();

                    })
                    .addOnFailureListener(e -> {
                        // On a request failure the sheet stays open with its fields filled, so the
                        // user can try again.
                        progressDialog.dismiss();
                        Utils.showToast(activity,"Unable to share, please try again");
                    });

        });
        btn_cancel.setOnClickListener(view -> bottomSheetDialog.dismiss());
        bottomSheetDialog.show();

    }

    /**
     * Pulses the clear flag, zeroes the count (which hides both action cards through the
     * observer), empties the shared selection list and unmarks every Media in both static lists.
     * The null checks cover a listing whose fragment has not loaded yet.
     */
    void clearSelection()
    {
        Home.clearSelection.setValue(true);
        Home.clearSelection.setValue(false);
        Home.selectionCount.setValue(0);
        GalleryFragment.selectionList.clear();

        if (GalleryOnlineFragment.onlineFilesList != null) {
            for (int i = 0; i < GalleryOnlineFragment.onlineFilesList.size(); i++) {
                GalleryOnlineFragment.onlineFilesList.get(i).setSelected(false);
            }
        }
        if (GalleryLocalFragment.localFilesList != null) {
            for (int i = 0; i < GalleryLocalFragment.localFilesList.size(); i++) {
                GalleryLocalFragment.localFilesList.get(i).setSelected(false);
            }
        }

    }

    
    void setToolBar()
    {
        // Colors the status and navigation bars from theme attributes;
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for those colors to apply.
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Common.getColorAttr(activity, com.google.android.material.R.attr.colorPrimary));
        window.setNavigationBarColor(Common.getColorAttr(activity, com.google.android.material.R.attr.colorOnSurfaceInverse));

        View decorView = getWindow().getDecorView();
        // SYSTEM_UI_FLAG_VISIBLE clears any hide or fullscreen flags, so both system bars stay
        // shown.
        int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
        decorView.setSystemUiVisibility(uiOptions);
        decorView.setSystemUiVisibility(uiOptions);
        
    }
}

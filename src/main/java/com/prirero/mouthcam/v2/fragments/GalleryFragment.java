/*
 * Shows a profile header above a two-tab gallery, swapping a local or an online child fragment
 * into fragment_sub_container and acting on the files picked in them. Home.selectedProfile fills
 * the header, and the static currentScreen (1 local, 2 online) tells the selection bar which
 * actions to offer. Selection state is shared in several places: Home's selectionCount and
 * clearSelection values, the static selectionList, and the isSelected flags on the child
 * fragments' static file lists, which the delete and share flows scan. Local deletes touch only
 * the on-device database, while online deletes and shares call the server first and then update
 * the local table or the selection. Tab switches and finished deletes and shares reset that shared
 * state, either through clearSelection or through the same steps written inline.
 */
package com.prirero.mouthcam.v2.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.prirero.mouthcam.AddFamilyMember;
import com.prirero.mouthcam.R;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.Utils;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Media;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.models.BasicModel;
import com.prirero.mouthcam.models.PatientListData;
import com.prirero.mouthcam.v2.Home;
import com.prirero.mouthcam.v2.internal.NetworkRequest;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class GalleryFragment extends Fragment {

    /**
     * Argument keys for newInstance; onCreate reads the same keys back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request code passed to startActivityForResult whenever AddFamilyMember is opened from the
     * edit button, the email link or the mobile link.
     */
    public static final int RC_SHOW_DETAILS = 100;
    public static final int RC_PATIENT_UPDATED = 101;
    public static final int RC_PATIENT_DELETED = 102;
    /**
     * Static so this fragment and the child galleries share one map; a tab switch swaps in a new
     * map, whereas clearSelection empties the existing one in place.
     */
    public static HashMap<String, Boolean> selectionList = new HashMap<>();
    /**
     * Which child is showing: 1 for the local gallery, 2 for online. The selection observer reads
     * it to hide sharing on local files, and the delete button reads it to pick the dialog.
     */
    public static int currentScreen = 1;

    ImageView profile_image;
    TabLayout tab_layout;
    CardView cv_profile_details;
    TextView tv_profile_full_name, tv_profile_dob, tv_profile_email, tv_profile_mobile, tv_profile_gender, tv_profile_relationship;
    LinearLayout ll_btn_view_details, ll_btn_edit_details;
    CardView ll_more_options;
    LinearLayout ll_delete_selection, ll_clear_selection;
    CardView cv_btn_back;
    LinearLayout ll_share_selection;
    LinearLayout ll_more_details;
    TextView tv_selection_count;
    TextView tv_dropdown;
    ImageView dropdown;
    /**
     * Whether the extra profile rows are expanded; showDetails flips it and showProfileDetails
     * forces it true.
     */
    boolean showDetails = false;
    /**
     * Index into the chooser's item array of the current profile, or 0 when none matches;
     * goingToSelectItem below holds the row tapped in the chooser, -1 until a tap.
     */
    int checkedItem = 0;
    int goingToSelectItem = -1;
    FrameLayout fragment_sub_container;
    /**
     * Static and set in onCreateView to the activity's support fragment manager, so child swaps go
     * through the activity's manager rather than this fragment's child manager.
     */
    static FragmentManager fragmentManager;

    private ArrayList<PatientListData> patientArrayList = new ArrayList<>();
    private String mParam1;
    private String mParam2;
    /**
     * Mirrors the selected tab; onResume and chooseProfile use it to bring back the same gallery.
     */
    boolean isShowingLocal = true;

    @Override
    public void onResume() {
        // Recomputes the static currentScreen from this instance's isShowingLocal, then reloads
        // the header so it reflects the current Home.selectedProfile.
        super.onResume();
        Timber.tag("onResume").e("onResumed");
        currentScreen = isShowingLocal ? 1 : 2;
        loadProfile();
    }

    /**
     * Passing true shows the local gallery, false the online one. The header is reloaded first
     * because chooseProfile calls this right after switching Home.selectedProfile. When selectTab
     * actually changes the tab, the listener set in onCreateView also runs, clearing the selection
     * and replacing the child once more.
     */
    public void showGallery(boolean status) {
        isShowingLocal = status;
        loadProfile();
        if (status) {
            currentScreen = 1;
            fragmentManager.beginTransaction().replace(R.id.fragment_sub_container, new GalleryLocalFragment(false)).commit();
            tab_layout.selectTab((tab_layout.getTabAt(0)));
        } else {
            currentScreen = 2;
            fragmentManager.beginTransaction().replace(R.id.fragment_sub_container, new GalleryOnlineFragment(false)).commit();
            tab_layout.selectTab((tab_layout.getTabAt(1)));
        }
    }

    /**
     * Forces the details open and leaves them open if they already are, unlike the toggle in
     * showDetails.
     */
    public void showProfileDetails() {
        tv_dropdown.setText("Hide details");
        ll_more_details.setVisibility(View.VISIBLE);
        dropdown.setImageDrawable(getActivity().getDrawable(R.drawable.ic_arrow_up));
        showDetails = true;
    }

    /**
     * Stores both strings in the argument bundle, so they survive re-creation of the fragment and
     * are read back in onCreate.
     */
    public static GalleryFragment newInstance(String param1, String param2) {
        GalleryFragment fragment = new GalleryFragment();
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        // Must run first: it binds every view and calls loadProfile, which writes to those views.
        initUI(view);

        fragment_sub_container = view.findViewById(R.id.fragment_sub_container);

        // Stored before the tab listener and the initial replace below, since both go through it.
        fragmentManager = getActivity().getSupportFragmentManager();

        //handle selection
        Home.selectionCount.observe(getViewLifecycleOwner(), selectionCount -> {
            if (selectionCount > 0) {
                tv_selection_count.setText(selectionCount + " file" + ((selectionCount > 1) ? "s" : ""));
                ll_more_options.setVisibility(View.VISIBLE);
                if (currentScreen == 1)
                    ll_share_selection.setVisibility(View.GONE);
                else
                    ll_share_selection.setVisibility(View.VISIBLE);
            } else {
                ll_more_options.setVisibility(View.GONE);
            }
        });

        // Switching tab drops the selection before swapping the child, so files picked in one
        // gallery are not acted on in the other.
        tab_layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int tabPosition = tab.getPosition();
                //clear selection
                //will notify other fragment that clear selection was triggered
                Home.clearSelection.setValue(true);
                Home.clearSelection.setValue(false);
                Home.selectionCount.setValue(0);
                selectionList = new HashMap<>();

                // Tab 0 is local and any other position is online; the static currentScreen is
                // kept in step for the selection bar and the delete button.
                if (tabPosition == 0) {
                    isShowingLocal = true;
                    currentScreen = 1;
                    fragmentManager.beginTransaction().replace(R.id.fragment_sub_container, new GalleryLocalFragment(false)).commit();
                } else {
                    isShowingLocal = false;
                    currentScreen = 2;
                    fragmentManager.beginTransaction().replace(R.id.fragment_sub_container, new GalleryOnlineFragment(false)).commit();
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        ll_clear_selection.setOnClickListener(v -> {
            //clear selection
            clearSelection();
        });

        // Chooses the dialog by currentScreen rather than by the tab, so the two must stay in
        // step.
        ll_delete_selection.setOnClickListener(v -> {
            if (currentScreen == 1)
                showLocalDeleteDialog();
            else
                showOnlineDeleteDialog();
        });

        // Share only appears on the online screen, and showShareDialog reads only the online list.
        ll_share_selection.setOnClickListener(v -> {
            showShareDialog();
        });
        // Starts on the local gallery each time the view is created, matching tab 0.
        currentScreen = 1;
        fragmentManager.beginTransaction().replace(R.id.fragment_sub_container, new GalleryLocalFragment(false)).commit();
        tab_layout.selectTab(tab_layout.getTabAt(0));
        return view;
    }

    /**
     * Collects selected entries by scanning the static list kept by the local child fragment,
     * using each Media's own flag rather than selectionList. Returns an empty list when nothing is
     * flagged.
     */
    public ArrayList<Media> getLocalSelectedFilesList() {
        ArrayList<Media> selectedMedia = new ArrayList<>();
        for (int i = 0; i < GalleryLocalFragment.localFilesList.size(); i++) {
            if (GalleryLocalFragment.localFilesList.get(i).isSelected())
                selectedMedia.add(GalleryLocalFragment.localFilesList.get(i));
        }
        return selectedMedia;
    }

    /**
     * Same scan as the local version, over the online child's static list.
     */
    public ArrayList<Media> getOnlineSelectedFilesList() {
        ArrayList<Media> selectedMedia = new ArrayList<>();
        for (int i = 0; i < GalleryOnlineFragment.onlineFilesList.size(); i++) {
            if (GalleryOnlineFragment.onlineFilesList.get(i).isSelected())
                selectedMedia.add(GalleryOnlineFragment.onlineFilesList.get(i));
        }
        return selectedMedia;
    }

    /**
     * The selection is captured before the dialog opens, so the rows deleted are the ones selected
     * when the button was pressed.
     */
    void showLocalDeleteDialog() {
        ArrayList<Media> selectedMedia = getLocalSelectedFilesList();
        if (selectedMedia.size() < 1) {
            Utils.showToast(getActivity(), "Please select any file to delete");
            return;
        }
        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getActivity());
        alertDialog.setTitle("Delete?");
        alertDialog.setMessage(getResources().getQuantityString(R.plurals.delete_item, selectedMedia.size(), selectedMedia.size()));
        alertDialog.setPositiveButton("Yes, Delete", (dialog, which) -> {
            // The DAO calls run on a single-thread executor to keep database work off the main
            // thread. Each Media is deleted one at a time, and then the UI thread clears the
            // selection and reports success.
            Executors.newSingleThreadExecutor().submit(() -> {
                for (int i = 0; i < selectedMedia.size(); i++) {
                    DatabaseClient.getInstance(getActivity()).getAppDatabase().mediaDao().delete(selectedMedia.get(i));
                }
                getActivity().runOnUiThread(() -> {
                    clearSelection();
                    Utils.showToast(getActivity(), "Deleted successfully");
                });
            });
        });
        alertDialog.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });
        alertDialog.show();
    }

    /**
     * Unlike the local delete, this asks the server first. Rows in the online media table are
     * removed only after the request succeeds, and a failure leaves both the table and the
     * selection as they were.
     */
    void showOnlineDeleteDialog() {
        ArrayList<Media> selectedMedia = getOnlineSelectedFilesList();
        if (selectedMedia.size() < 1) {
            Utils.showToast(getActivity(), "Please select any file to delete");
            return;
        }
        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getActivity());
        alertDialog.setTitle("Delete?");
        alertDialog.setMessage(getResources().getQuantityString(R.plurals.delete_item, selectedMedia.size(), selectedMedia.size()));
        alertDialog.setPositiveButton("Yes, Delete", (dialog, which) -> {

            // Non-cancellable, so the user cannot act on the selection while the request is in
            // flight.
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Deleting");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            JsonArray selected_ids = new JsonArray();
            // Sent as an empty array; only file ids are collected here.
            JsonArray selected_folders = new JsonArray();

            for (int i = 0; i < selectedMedia.size(); i++) {
                selected_ids.add(selectedMedia.get(i).getMedia_id());
            }

            JsonObject jsonObject = new JsonObject();

            // user_id comes from the session, and patient_id from the profile currently held in
            // Home.
            jsonObject.addProperty("user_id", SessionManager.getInstance(getActivity()).getUserID());
            jsonObject.addProperty("patient_id", Home.selectedProfile.getUser_id());
            jsonObject.add("selected_ids", selected_ids);
            jsonObject.add("selected_folders", selected_folders);
            jsonObject.addProperty("timeZone", TimeZone.getDefault().getID());

            NetworkRequestManager.performRequest(new NetworkRequest(getActivity(), NetworkRequest.REQUEST_MOUTHCAM_DELETE_IMAGE, jsonObject))
                    .addOnSuccessListener(s -> {
                        Executors.newSingleThreadExecutor().submit(() -> {
                            for (int i = 0; i < selectedMedia.size(); i++) {
                                // Rows are removed by media id, not by passing the Media object as
                                // the local delete does.
                                DatabaseClient.getInstance(getActivity()).getAppDatabase().onlineMediaDao().delete(selectedMedia.get(i).getMedia_id());
                            }
                            getActivity().runOnUiThread(() -> {
                                progressDialog.dismiss();
                                clearSelection();
                                Utils.showToast(getActivity(), "Deleted successfully");
                            });
                        });
                    })
                    .addOnFailureListener(e -> {
                        progressDialog.dismiss();
                        Utils.showToast(getActivity(), "Unable to delete, please try again");
                    });
        });
        alertDialog.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });
        alertDialog.show();
    }

    /**
     * Reads only the online selection, which fits currentScreen 2, where the share button is
     * visible. The sheet checks the recipient, the password and both consents before it sends one
     * share request for all selected files.
     */
    void showShareDialog() {
        ArrayList<Media> selectedMedia = getOnlineSelectedFilesList();
        if (selectedMedia.size() < 1) {
            Utils.showShortToast(getActivity(), "Please select any file to share");
            return;
        }
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
        bottomSheetDialog.setContentView(R.layout.bottomsheet_share_dialog);

        Button btn_share, btn_cancel;
        TextInputLayout et_email, et_mobile, et_password, et_country_code;
        TextView tv_privacy, tv_terms;
        CheckBox checkBox_terms, checkBox_privacy;

        btn_share = bottomSheetDialog.findViewById(R.id.btn_share);
        btn_cancel = bottomSheetDialog.findViewById(R.id.btn_cancel);
        et_email = bottomSheetDialog.findViewById(R.id.et_email);
        et_password = bottomSheetDialog.findViewById(R.id.et_password);
        et_mobile = bottomSheetDialog.findViewById(R.id.et_mobile);
        et_country_code = bottomSheetDialog.findViewById(R.id.et_country_code);
        tv_privacy = bottomSheetDialog.findViewById(R.id.tv_privacy);
        tv_terms = bottomSheetDialog.findViewById(R.id.tv_terms);
        checkBox_terms = bottomSheetDialog.findViewById(R.id.chkbox_term);
        checkBox_privacy = bottomSheetDialog.findViewById(R.id.chkbox_privacy);

        // formats the mobile number as (xxx) xxx-xxxx while typing
        et_mobile.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String num = et_mobile.getEditText().getText().toString();
                int digits = et_mobile.getEditText().getText().length();
                // Text ending in a separator is left alone, so backspacing from "(555) 1" to
                // "(555) " inserts nothing at that step.
                if (num.endsWith("-") || num.endsWith(" ")) {

                } else if (digits == 1) {
                    if (!num.contains("(")) {
                        // Each insert goes just before the last character typed, and the cursor is
                        // then moved to the end because setText would otherwise leave it at the
                        // start.
                        et_mobile.getEditText().setText(new StringBuilder(num).insert(num.length() - 1, "(").toString());
                        et_mobile.getEditText().setSelection(et_mobile.getEditText().getText().length());
                    }
                } else if (digits == 5) {
                    if (!num.contains(")")) {
                        et_mobile.getEditText().setText(new StringBuilder(num).insert(num.length() - 1, ")").toString());
                        et_mobile.getEditText().setSelection(et_mobile.getEditText().getText().length());
                    }
                } else if (digits == 6) {
                    // Unlike the other branches, this one has no guard: reaching length 6 always
                    // adds a space, which the re-entry after inserting ")" relies on.
                    et_mobile.getEditText().setText(new StringBuilder(num).insert(num.length() - 1, " ").toString());
                    et_mobile.getEditText().setSelection(et_mobile.getEditText().getText().length());
                } else if (digits == 10) {
                    if (!num.contains("-")) {
                        et_mobile.getEditText().setText(new StringBuilder(num).insert(num.length() - 1, "-").toString());
                        et_mobile.getEditText().setSelection(et_mobile.getEditText().getText().length());
                    }
                }
            }
        });

        // The field acts as a button: tapping it opens a picker dialog, and the chosen country's
        // dialling code is written as "+" followed by the code.
        et_country_code.getEditText().setOnClickListener(v -> {
            CountryCodePicker picker = new CountryCodePicker(getActivity());
            picker.showCountryCodePickerDialog();
            picker.setOnCountryChangeListener(country -> {
                et_country_code.getEditText().setText("+" + country.getPhoneCode());
            });
        });

        // Both links open the policy pages in an external viewer through ACTION_VIEW.
        tv_privacy.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://teledental.example/privacy-policy.html"));
            startActivity(intent);
        });

        tv_terms.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://teledental.example/terms-conditions.html"));
            startActivity(intent);
        });


        // Ids are sent as integers here, while the delete request sends them as they are stored;
        // Integer.parseInt throws on an id that is not numeric.
        btn_share.setOnClickListener(v -> {

            JsonArray selected_ids = new JsonArray();
            for (int i = 0; i < selectedMedia.size(); i++) {
                selected_ids.add(Integer.parseInt(selectedMedia.get(i).getMedia_id()));
            }

            // At least one of email or mobile is required. A non-empty email must pass
            // Utils.isValidEmailId. A non-empty mobile must be at least 10 characters as typed,
            // brackets and space included, so "(555) 123" (9 characters) is rejected and "(555)
            // 123-4" (11 characters) passes.
            if (et_email.getEditText().getText().toString().trim().length() == 0 && et_mobile.getEditText().getText().toString().trim().length() == 0) {
                Utils.showToast(getActivity(), "Please enter email address or mobile number of the recipient");
                return;
            } else if (et_email.getEditText().getText().toString().trim().length() > 0 && !Utils.isValidEmailId(et_email.getEditText().getText().toString())) {
                Utils.showToast(getActivity(), "Please enter valid email address");
                return;
            } else if (et_mobile.getEditText().getText().toString().trim().length() > 0) {
                if (et_mobile.getEditText().getText().toString().trim().length() < 10) {
                    Utils.showToast(getActivity(), "Please enter valid mobile number");
                    return;
                }
            }

            // Length is counted after trimming and must fall between 8 and 12 inclusive; for
            // example, 7 or 13 characters both fail.
            if (et_password.getEditText().getText().toString().trim().length() == 0) {
                Utils.showToast(getActivity(), "Please enter a secure password");
                return;
            } else if (et_password.getEditText().getText().toString().trim().length() < 8 || et_password.getEditText().getText().toString().trim().length() > 12) {
                Utils.showToast(getActivity(), "Password must be minimum of 8 characters & maximum of 12 characters");
                return;
            }

            // Terms are checked before privacy, so only the first missing consent is reported.
            if (!checkBox_terms.isChecked()) {
                Utils.showToast(getActivity(), "Please read and agree to the terms and conditions");
                return;
            } else if (!checkBox_privacy.isChecked()) {
                Utils.showToast(getActivity(), "Please read and accept the privacy policy");
                return;
            }

            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Sharing...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Strips the formatting the watcher added, so "(555) 123-4567" becomes "5551234567".
            // The pattern also removes other punctuation such as + and @.
            String mobileNo = et_mobile.getEditText().getText().toString().replaceAll("[-\\[\\]^/,'*:.!><~@#$%+=?|\"\\\\()]+", "").replaceAll(" ", "");

            JsonObject jsonObject = new JsonObject();
            // Here both ids come from the session's stored profiles, not from Home as in the
            // online delete; dentist_id is sent empty and source is fixed.
            jsonObject.addProperty("user_id", SessionManager.getInstance(getActivity()).getMain_Profile().getUser_id());
            jsonObject.addProperty("dentist_id", "");
            jsonObject.addProperty("patient_id", SessionManager.getInstance(getActivity()).getSelected_Profile().getUser_id());
            jsonObject.addProperty("password", et_password.getEditText().getText().toString().trim());
            jsonObject.add("fileIds", selected_ids);
            jsonObject.addProperty("email", et_email.getEditText().getText().toString().trim());
            jsonObject.addProperty("mobile", mobileNo);
            // Sent exactly as shown in the field, including the leading "+" the picker writes.
            jsonObject.addProperty("countryCode", et_country_code.getEditText().getText().toString());
            jsonObject.addProperty("timeZone", TimeZone.getDefault().getID());
            jsonObject.addProperty("source", "mouthcam");

            NetworkRequestManager.performRequest(new NetworkRequest(getActivity(), NetworkRequest.REQUEST_MOUTHCAM_SHARE_IMAGE, jsonObject))
                    .addOnSuccessListener(s -> {
                        progressDialog.dismiss();
                        // The success body is parsed into BasicModel with Gson; a null result is
                        // treated as a failed share.
                        BasicModel share = (new Gson()).fromJson(s, BasicModel.class);
                        // The selection is cleared only when the server reports status "1". The
                        // sheet closes on any successful response, whatever its status; any other
                        // status is told to the user.
                        if (share != null && "1".equals(share.getStatus())) {
                            Utils.showToast(getActivity(), "File(s) shared successfully");
                            bottomSheetDialog.dismiss();
                            clearSelection();
                        } else {
                            Utils.showToast(getActivity(), "Unable to share, please try again");
                        }
                        bottomSheetDialog.dismiss();
                    })
                    .addOnFailureListener(e -> {
                        progressDialog.dismiss();
                        Utils.showToast(getActivity(), "Unable to share, please try again");
                    });
        });
        btn_cancel.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
        });
        bottomSheetDialog.show();
    }

    /**
     * Toggles the extra profile rows, the label and the arrow together, keeping showDetails in
     * step with what is on screen.
     */
    void showDetails() {
        if (showDetails) {
            ll_more_details.setVisibility(View.GONE);
            tv_dropdown.setText("View details");
            dropdown.setImageDrawable(getActivity().getDrawable(R.drawable.ic_arrow_down));
            showDetails = false;
        } else {
            tv_dropdown.setText("Hide details");
            ll_more_details.setVisibility(View.VISIBLE);
            dropdown.setImageDrawable(getActivity().getDrawable(R.drawable.ic_arrow_up));
            showDetails = true;
        }
    }

    /**
     * Binds the header and selection-bar views, fills the header once, and wires up the back, edit
     * and view-details buttons.
     */
    void initUI(View view) {

        tab_layout = view.findViewById(R.id.tab_layout);
        cv_profile_details = view.findViewById(R.id.cv_profile_details);
        ll_more_options = view.findViewById(R.id.ll_more_options);
        tv_selection_count = view.findViewById(R.id.tv_selection_count);
        ll_share_selection = view.findViewById(R.id.ll_btn_share_selection);
        ll_delete_selection = view.findViewById(R.id.ll_btn_delete_selection);
        ll_clear_selection = view.findViewById(R.id.ll_btn_clear_selection);
        cv_btn_back = view.findViewById(R.id.cv_btn_back);
        profile_image = view.findViewById(R.id.profile_image);
        ll_more_details = view.findViewById(R.id.ll_more_details);
        ll_btn_view_details = view.findViewById(R.id.ll_btn_view_details);
        ll_btn_edit_details = view.findViewById(R.id.ll_btn_edit_details);
        tv_profile_full_name = view.findViewById(R.id.tv_profile_full_name);
        tv_profile_dob = view.findViewById(R.id.tv_profile_dob);
        tv_profile_email = view.findViewById(R.id.tv_profile_email);
        tv_profile_mobile = view.findViewById(R.id.tv_profile_mobile);
        tv_profile_gender = view.findViewById(R.id.tv_profile_gender);
        tv_profile_relationship = view.findViewById(R.id.tv_profile_relationship);
        tv_dropdown = view.findViewById(R.id.tv_dropdown);
        dropdown = view.findViewById(R.id.tv_dropdown_menu);

        loadProfile();

        cv_btn_back.setOnClickListener(v -> {
            getActivity().onBackPressed();
        });

        ll_btn_edit_details.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), AddFamilyMember.class);
            intent.putExtra("person", Home.selectedProfile);

            // The current Person is passed as an extra, and the result comes back under
            // RC_SHOW_DETAILS.
            startActivityForResult(intent, RC_SHOW_DETAILS);
        });

        ll_btn_view_details.setOnClickListener(v -> {
            showDetails();
        });
    }

    /**
     * Redraws the header from Home.selectedProfile; it is called when the view is created, on
     * resume and on gallery switches.
     */
    public void loadProfile() {
        // Listeners and colours are reset first because the method runs repeatedly; otherwise a
        // previous profile with no email or mobile would leave the link styling and click handler
        // in place.
        tv_profile_email.setOnClickListener(null);
        tv_profile_mobile.setOnClickListener(null);
        tv_profile_email.setTextColor(Color.parseColor("#676767"));
        tv_profile_mobile.setTextColor(Color.parseColor("#676767"));

        Person person = Home.selectedProfile;

        tv_profile_full_name.setText(person.getName());
        tv_profile_dob.setText(person.getDob());
        // Builds a round avatar from the name's initial, which Glide shows as the placeholder
        // while image_url loads.
        TextDrawable drawable = TextDrawable.builder()
                .beginConfig()
                .bold()
                .fontSize(80)
                .textColor(Color.parseColor("#2757C3"))
                .endConfig()
                .buildRound(Utils.getNameInitial(person.getName()).toUpperCase(), Color.parseColor("#E9F1FF"));

        Glide.with(getActivity())
                .load(person.getImage_url())
                .placeholder(drawable)
                .into(profile_image);

        tv_profile_relationship.setText("" + person.getRelationship_type());
        tv_profile_gender.setText(Utils.getGender(person.getGender()));
        tv_profile_email.setText(person.getEmail());
        // Shows "+code number"; when the formatted number is empty, the block below replaces this
        // with a link that opens the edit screen.
        tv_profile_mobile.setText("+" + Utils.getCountryCodeFromBoth(getActivity(), person.getMobile_code()) + " " + formatPhoneNumber(person.getMobile()));
        if (formatPhoneNumber(person.getMobile()).length() == 0) {
            tv_profile_mobile.setText("Update mobile number");
            tv_profile_mobile.setTextColor(Color.parseColor("#1c3fc6"));
            tv_profile_mobile.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), AddFamilyMember.class);
                intent.putExtra("person", Home.selectedProfile);
                startActivityForResult(intent, RC_SHOW_DETAILS);
            });
        }
        // An empty email becomes the same kind of edit link.
        if (person.getEmail().length() == 0) {
            tv_profile_email.setText("Update email address");
            tv_profile_email.setTextColor(Color.parseColor("#1c3fc6"));
            tv_profile_email.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), AddFamilyMember.class);
                intent.putExtra("person", Home.selectedProfile);
                startActivityForResult(intent, RC_SHOW_DETAILS);
            });
        }
    }

    /**
     * Trace for "5551234567": a dash before the last four gives "555123-4567", a bracket eight
     * from the end gives "555)123-4567", an opening bracket twelve from the end gives
     * "(555)123-4567", and the final replace adds the space to give "(555) 123-4567". Longer input
     * keeps its extra leading characters, so "15551234567" becomes "1(555) 123-4567".
     */
    public static String formatPhoneNumber(String phoneNumber) {
        // A null number comes back as an empty string, and anything under ten characters comes
        // back unchanged. An empty string therefore formats to an empty string.
        if (phoneNumber == null)
            return "";
        if (phoneNumber.length() < 10)
            return phoneNumber;
        String phone = phoneNumber.substring(0, phoneNumber.length() - 4) + "-" + phoneNumber.substring(phoneNumber.length() - 4, phoneNumber.length());
        phone = phone.substring(0, phone.length() - 8) + ")" + phone.substring(phone.length() - 8, phone.length());
        phone = phone.substring(0, phone.length() - 12) + "(" + phone.substring(phone.length() - 12, phone.length());
        phone = phone.replace(")", ") ");
        return phone;
    }

    /**
     * Loads the family list off the main thread, then shows a single-choice dialog on the UI
     * thread, but only if the fragment is still attached to an activity.
     */
    void chooseProfile() {
        Executors.newSingleThreadExecutor().submit(() -> {
            List<Person> list = DatabaseClient.getInstance(getActivity()).getAppDatabase().personDao().getAll(Home.mainProfile.getUser_id());
            // The arrays have one extra slot: index 0 stays null, and list entry k sits at index
            // k+1. Example: list [A, B] with B selected gives items [null, A, B] and checkedItem
            // 2, and choosing row 1 picks list.get(0), which is A.
            String[] items = new String[list.size() + 1];
            Integer[] ids = new Integer[list.size() + 1];
            int i = 1;
            checkedItem = 0;
            if (list.size() > 0) {
                for (Person pt : list) {
                    if (Home.selectedProfile.getUser_id() == pt.getUser_id())
                        checkedItem = i;
                    items[i] = pt.getName();
                    ids[i] = pt.getUser_id();
                    i++;
                }
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getActivity());
                    alertDialog.setTitle("Choose Profile");
                    alertDialog.setPositiveButton("OK", (dialog, which) -> {
                        // nothing picked (or the empty first entry): keep the current profile
                        if (goingToSelectItem > 0) {
                            // The choice is saved to the session and to Home, and then showGallery
                            // redraws the header and reloads the current gallery for the new
                            // profile.
                            SessionManager.getInstance(getActivity()).setSelectedProfile(list.get(goingToSelectItem - 1));
                            Home.selectedProfile = list.get(goingToSelectItem - 1);
                            showGallery(isShowingLocal);
                        }
                        dialog.dismiss();
                    });
                    alertDialog.setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.dismiss();
                    });
                    alertDialog.setSingleChoiceItems(items, checkedItem, (dialog, which) -> {
                        goingToSelectItem = which;
                    });
                    // Reset before the dialog is shown, so pressing OK without tapping a row
                    // leaves the profile unchanged.
                    goingToSelectItem = -1;
                    alertDialog.show();
                });
            }
        });
    }

    /**
     * Pulses Home.clearSelection for the child fragments and zeroes the count, which hides the
     * selection bar through the observer. It then empties selectionList in place and clears the
     * isSelected flag on every entry of both static lists, skipping a list that is null.
     */
    void clearSelection() {
        Home.clearSelection.setValue(true);
        Home.clearSelection.setValue(false);
        Home.selectionCount.setValue(0);
        selectionList.clear();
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

}

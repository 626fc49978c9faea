/*
 * Shows the signed-in main profile from SessionManager and offers account actions: account
 * details, password change, back and logout. onCreateView binds the views, wires the buttons and
 * calls loadProfile, and onResume calls loadProfile again, so name, email and avatar are refreshed
 * after returning from another screen. Logout only happens after a confirmation dialog, which
 * hands a LogoutTask to MouthCAMTaskScheduler. The avatar is a round initials drawable, shown
 * directly or as Glide's placeholder while the profile image URL loads.
 */
package com.prirero.mouthcam.v2.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.prirero.mouthcam.AddFamilyMember;
import com.prirero.mouthcam.R;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.Utils;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.ChangePassword;
import com.prirero.mouthcam.v2.internal.LogoutTask;
import com.prirero.mouthcam.v2.internal.MouthCAMTaskScheduler;

public class AccountFragment extends Fragment {

    CardView cv_btn_back;
    LinearLayout ll_btn_account_details, ll_btn_change_password, ll_btn_logout;

    ImageView profile_image;
    TextView tv_profile_name, tv_profile_email, tv_app_version;

    /**
     * Returns a fragment with an empty arguments Bundle attached.
     */
    public static AccountFragment newInstance(String param1, String param2) {
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * On first display this runs after onCreateView, so the profile is loaded twice; later resumes
     * pick up changes made in ChangePassword or AddFamilyMember.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadProfile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        ll_btn_account_details = view.findViewById(R.id.ll_btn_account_details);
        ll_btn_change_password = view.findViewById(R.id.ll_btn_change_password);
        ll_btn_logout = view.findViewById(R.id.ll_btn_logout);

        tv_profile_name = view.findViewById(R.id.tv_profile_name);
        tv_profile_email = view.findViewById(R.id.tv_profile_email);
        tv_app_version = view.findViewById(R.id.tv_app_version);

        cv_btn_back = view.findViewById(R.id.cv_btn_back);

        profile_image = view.findViewById(R.id.profile_image);

        tv_app_version.setText("MouthCAM 2.0.1");

        ll_btn_change_password.setOnClickListener(view1 -> {
            Intent intent = new Intent(getActivity(), ChangePassword.class);
            startActivity(intent);
        });

        cv_btn_back.setOnClickListener(view1 -> {
            getActivity().onBackPressed();
        });

        ll_btn_logout.setOnClickListener(view1 -> {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Logout")
                    .setMessage("Do you really want to logout MouthCAM account from this device?")
                    .setPositiveButton("YES", (di, i) -> {
                        // Only YES schedules the task; NO just dismisses the dialog and leaves the
                        // session untouched.
                        MouthCAMTaskScheduler.getInstance().scheduleCommand(
                                new LogoutTask(getActivity()));
                        di.dismiss();
                    })
                    .setNegativeButton("NO", (di, i) -> {
                        di.dismiss();
                    })
                    .show();
        });

        // Must come after the findViewById calls above, because loadProfile writes into those
        // views.
        loadProfile();

        return view;
    }

    void loadProfile() {
        // loadProfile relies on a main profile being stored in the session, since its fields are
        // read without a null check.
        Person mainProfile = SessionManager.getInstance(getActivity()).getMain_Profile();
        // The main profile is marked as its own parent by copying its user id, before it is sent
        // to AddFamilyMember as the "person" extra.
        mainProfile.setParent_user_id(mainProfile.getUser_id());

        tv_profile_email.setText(mainProfile.getEmail());
        tv_profile_name.setText(mainProfile.getName());

        // Fallback avatar: the name's initial from Utils.getNameInitial, uppercased, bold at font
        // size 80, blue on a light round background.
        TextDrawable textDrawable = TextDrawable.builder()
                .beginConfig()
                .bold()
                .fontSize(80)
                .textColor(Color.parseColor("#2757C3"))
                .endConfig()
                .buildRound(Utils.getNameInitial(mainProfile.getName()).toUpperCase(), Color.parseColor("#E9F1FF"));

        // A null, empty or whitespace-only URL shows only the initials; otherwise Glide loads the
        // URL and shows the initials until the image arrives.
        if (mainProfile.getImage_url() == null || mainProfile.getImage_url().trim().equals("")) {
            profile_image.setImageDrawable(textDrawable);
        } else {
            Glide.with(getActivity())
                    .load(mainProfile.getImage_url())
                    .placeholder(textDrawable)
                    .into(profile_image);
        }

        // The listener is replaced on every loadProfile call, so a click always sends the most
        // recently loaded profile object.
        ll_btn_account_details.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), AddFamilyMember.class);
            intent.putExtra("person", mainProfile);
            startActivityForResult(intent, GalleryFragment.RC_SHOW_DETAILS);
        });
    }
}

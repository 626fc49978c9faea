/*
 * Shows the home screen: a greeting and avatar for the main profile, a patient list, action cards
 * and promotional banners. Account, patient list, capture, gallery and per-patient gallery actions
 * are forwarded through a FragmentListener, while the banners open web pages or a share chooser
 * directly from here. onCreateView binds the views and wires the clicks, and onResume then
 * replaces the patient list and reloads the profile each time the screen returns. The profile is
 * read from the static Home.mainProfile, and when that is null the host activity is finished and
 * Login is opened.
 */
package com.prirero.mouthcam.v2.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.prirero.mouthcam.AddFamilyMember;
import com.prirero.mouthcam.Login;
import com.prirero.mouthcam.R;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.Utils;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.Home;
import com.prirero.mouthcam.v2.interfaces.FragmentListener;
import com.prirero.mouthcam.v2.views.PatientsView;

import timber.log.Timber;

/**
 * Home screen fragment. Every click handler goes through listener; a fragment built with the
 * no-argument constructor, as the system does on recreation, takes its host activity.
 */
public class HomeFragment extends Fragment {

    /**
     * Argument keys under which newInstance stores its two strings.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * View references bound in onCreateView. The lifecycle runs onCreateView before onResume, so
     * onResume and loadProfile find them set.
     */
    CardView cv_capture;
    CardView cv_local_gallery;
    CardView cv_online_gallery;
    CardView banner_01_01, banner_01_02, banner_01_03;
    CardView banner_02_01;
    CardView banner_03_01, banner_03_02;
    CardView banner_04_01;

    LinearLayout parent_layout;
    TextView profile_name, tv_view_all;
    ImageView profile_image;
    /**
     * Receives every navigation request from this screen. It is set by the one-argument
     * constructor, or in onCreate from the host activity.
     */
    FragmentListener listener;

    public HomeFragment() {
    }

    /**
     * A fragment recreated by the system comes back through the no-argument constructor, so a
     * listener passed here does not survive recreation.
     */
    public HomeFragment(FragmentListener listener) {
        this.listener = listener;
    }

    /**
     * This is an instance method, so the new fragment shares this fragment's listener. The two
     * strings go into the argument Bundle under ARG_PARAM1 and ARG_PARAM2.
     */
    public HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment(listener);
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException when the host activity does not implement
        // FragmentListener. onCreate runs before onCreateView, so the listener is set before any
        // click handler can use it.
        if (listener == null) listener = (FragmentListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Each id must exist in fragment_home. Otherwise findViewById returns null and the
        // setOnClickListener calls below throw.
        cv_capture = view.findViewById(R.id.cv_capture);
        cv_local_gallery = view.findViewById(R.id.cv_local_gallery);
        cv_online_gallery = view.findViewById(R.id.cv_online_gallery);
        parent_layout = view.findViewById(R.id.parent_layout);
        profile_name = view.findViewById(R.id.profile_name);
        tv_view_all = view.findViewById(R.id.tv_view_all);
        profile_image = view.findViewById(R.id.image);

        banner_01_01 =  view.findViewById(R.id.banner_01_01);
        banner_01_02 =  view.findViewById(R.id.banner_01_02);
        banner_01_03 =  view.findViewById(R.id.banner_01_03);
        banner_02_01 =  view.findViewById(R.id.banner_02_01);
        banner_03_01 =  view.findViewById(R.id.banner_03_01);
        banner_03_02 =  view.findViewById(R.id.banner_03_02);
        banner_04_01 =  view.findViewById(R.id.banner_04_01);

        // Each lambda reads listener at tap time, not when it is wired, so it uses whatever the
        // field holds then.
        profile_image.setOnClickListener(v -> listener.showAccountFragment());

        tv_view_all.setOnClickListener(v -> listener.showPatientViewActivity());
        cv_capture.setOnClickListener(v -> listener.openPhotoCapture());
        cv_local_gallery.setOnClickListener(v -> listener.openPatientOfflineGallery());
        cv_online_gallery.setOnClickListener(v -> listener.openPatientOnlineGallery());
        // loadProfile needs profile_name and profile_image, which are bound above.
        addBannerFunctionalities();
        loadProfile();
        return view;
    }

    /**
     * Six banners open web pages through ACTION_VIEW, and two of them open the same page.
     * banner_04_01 instead opens a share chooser with a referral text.
     */
    void addBannerFunctionalities(){
        banner_01_01.setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dentalcare.example/virtual-appointment.html")));
        });

        banner_01_02.setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dentalcare.example/dentalpedia.html")));
        });
        banner_01_03.setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.dentalcare.example/")));
        });
        banner_02_01.setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dentalcare.example/virtual-appointment.html")));
        });
        banner_03_01.setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dentalcare.example/dental-educational-videos.html")));
        });
        banner_03_02.setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dentalcare.example/blog/")));
        });
        banner_04_01.setOnClickListener(view -> {
            // Any exception thrown while building the message or starting the chooser is caught
            // and discarded, so a failed tap leaves the screen as it was.
            try {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "MouthCAM");
                String shareMessage = "Here’s why I love using MouthCAM\n" +
                        "- They’re trusted by over 1M people across United States.\n" +
                        "- See your mouth, see your health!\n" +
                        "- Easy to monitor your oral health.\n" +
                        "- Connect to a dentist 24/7.\n" +
                        "- Multiple different user friendly plug and play intra oral cameras\n" +
                        "- Not a complex medical device, simple to use and cary in your bag\n" +
                        "Sign up using my link to get a 5% discount on your first purchase.\n\n " +
                        "https://shop.oralcam.example/ \n\n" +
                        " Download app:\n";
                // The store link ends with the application id written as a literal, not read from
                // the running package.
                shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=" + "com.prirero.mouthcam" + "\n\n";
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                // createChooser makes the user pick the sharing app on each tap, with "Refer" as
                // the chooser title.
                startActivity(Intent.createChooser(shareIntent, "Refer"));

            } catch (Exception e) {
            }
        });
    }

    /**
     * Reads Home.mainProfile fresh on each call, so a profile set after onCreateView shows up on
     * the next onResume.
     */
    void loadProfile(){
        Person mainProfile = Home.mainProfile;
        if(mainProfile != null){
            profile_name.setText("Hi, " + mainProfile.getName());

            // A round placeholder holding the upper-cased initial from Utils.getNameInitial, so
            // the avatar is not blank while the image loads.
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .bold()
                    .fontSize(80)
                    .textColor(Color.parseColor("#2757C3"))
                    .endConfig()
                    .buildRound(Utils.getNameInitial(mainProfile.getName()).toUpperCase(), Color.parseColor("#E9F1FF"));

            // Glide.with(getActivity()) ties the request to the activity's lifecycle. The
            // placeholder stays until the image at getImage_url has loaded.
            Glide.with(getActivity()).load(mainProfile.getImage_url())
                    .placeholder(drawable).into(profile_image);
        } else if (!getActivity().isFinishing()) {
            // finish() only marks the activity to close, so getActivity() still returns it for the
            // startActivity call that follows. Login is opened once, though onCreateView and
            // onResume both get here.
            getActivity().finish();
            getActivity().startActivity(new Intent(getActivity(), Login.class));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.tag("OBSERVED").e("Observed changes");

        // Clearing first leaves exactly one PatientsView in parent_layout once it is added below.
        // Without this, each resume would stack another list under the last one.
        parent_layout.removeAllViews();
        // A new list is built on every resume, using the user id currently stored in
        // SessionManager.
        PatientsView patientsView = new PatientsView(getActivity(), SessionManager.getInstance(getActivity()).getUserID(), false);
        patientsView.setClickEventListener(person -> {
            Timber.e("Person: %s", person);
            // A null person opens AddFamilyMember, and any other person goes to the host's gallery
            // for that patient.
            if(person == null){
                startActivity(new Intent(getActivity(), AddFamilyMember.class));
            } else listener.openPatientGallery(person);
        });
        parent_layout.addView(patientsView);
        // Reloading here refreshes the greeting after the user returns from another screen.
        loadProfile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result to the superclass; no request code is handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

}

/*
 * Lists the logged-in user's patients and returns the one tapped to the caller, as the
 * selectedProfile extra with RESULT_OK. Pressing the toolbar's navigation button returns
 * RESULT_CANCELED instead. pageMode, read from the launching intent, only chooses the toolbar
 * title.
 */
package com.prirero.mouthcam.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.prirero.mouthcam.AddFamilyMember;
import com.prirero.mouthcam.Common;
import com.prirero.mouthcam.R;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.views.PatientsView;
import com.google.android.material.appbar.MaterialToolbar;

import timber.log.Timber;

public class PatientsList extends AppCompatActivity {
    public static final int MODE_VIEW = 1;
    public static final int MODE_SELECT = 2;
    int pageMode = MODE_VIEW;
    MaterialToolbar toolbar;
    LinearLayout parent_layout;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patients_list);
        activity = this;
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                // getInt returns 0 when extras exist without pageMode, so the mode becomes 0 and
                // the title falls back to Patients List; with no extras at all, MODE_VIEW stays.
                pageMode = getIntent().getExtras().getInt("pageMode");
            }
        }

        setToolBar();

        initUI();
    }

    void initUI() {
        toolbar = findViewById(R.id.toolbar);
        parent_layout = findViewById(R.id.parent_layout);

        if (pageMode == MODE_SELECT) {
            toolbar.setTitle("Select Patient");
        } else {
            toolbar.setTitle("Patients List");
        }

        toolbar.setNavigationOnClickListener(v -> {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Old views are removed first so each resume leaves one fresh PatientsView. A person added
        // in AddFamilyMember therefore shows up on return, since this screen stays open while that
        // one runs.
        parent_layout.removeAllViews();
        PatientsView patientsView = new PatientsView(activity, SessionManager.getInstance(activity).getUserID(), true);
        patientsView.setClickEventListener(person -> {
            Timber.e("Person: %s", person);
            if (person == null) {
                // A null person from the view opens AddFamilyMember rather than returning a
                // result.
                startActivity(new Intent(activity, AddFamilyMember.class));
            } else {
                Intent i = new Intent();
                // Home reads this extra back with getSerializableExtra.
                i.putExtra("selectedProfile", person);
                setResult(RESULT_OK, i);
                finish();
            }
        });
        parent_layout.addView(patientsView);
    }

    void setToolBar() {
        Window window = activity.getWindow();

// let the window draw the system bar backgrounds:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// finally change the color
        window.setStatusBarColor(Common.getColorAttr(activity, com.google.android.material.R.attr.colorPrimary));
        window.setNavigationBarColor(Common.getColorAttr(activity, com.google.android.material.R.attr.colorOnSurfaceInverse));

        View view = getWindow().getDecorView();
        view.setSystemUiVisibility(0);
        view.setSystemUiVisibility(0);
    }
}

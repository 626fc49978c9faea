/*
 * Loads the people linked to one parent user and lays them out as PatientView tiles in a
 * FlowLayout. loadData shows a loader, then loadPatientList reads the database on a worker thread.
 * The results go back to the UI thread, where an add tile is built followed by one tile per
 * person, and then the returned Task completes. loadData swaps the loader for the container
 * whether that Task succeeds or fails. Taps report to the listener set with setClickEventListener:
 * null for the add tile, otherwise the tapped Person.
 */
package com.prirero.mouthcam.v2.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.prirero.mouthcam.R;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Person;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.nex3z.flowlayout.FlowLayout;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PatientsView extends FrameLayout {

    Context mContext;
    FrameLayout main;

    FlowLayout parent;
    CircularProgressIndicator loader;
    /**
     * 0 makes loadPatientList fail at once, so the container is shown with no tiles.
     */
    int parentUserId;
    /**
     * Passed to FlowLayout.setFlow in initUI.
     */
    boolean isWrap;

    public interface PatientListener {
        public void onClick(Person person);
    }

    PatientListener listener;

    public PatientsView(Context context, int parentUserId, boolean isWrap) {
        this(context, null, parentUserId, isWrap);
    }

    public PatientsView(Context context, AttributeSet attrs, int parentUserId, boolean isWrap) {
        this(context, attrs, 0, parentUserId, isWrap);
    }

    /**
     * Called directly from tile clicks, so it must be set before any tile is tapped.
     */
    private PatientListener mEventListener;

    public void setClickEventListener(PatientListener eventListener) {
        this.mEventListener = eventListener;
    }

    public PatientsView(Context context, AttributeSet attrs, int defStyleAttr, int parentUserId, boolean isWrap) {
        // Only the context reaches the superclass; attrs and defStyleAttr are accepted but not
        // forwarded.
        super(context);
        this.mContext = context;
        this.parentUserId = parentUserId;
        this.isWrap = isWrap;

        initUI();
    }

    void initUI() {
        inflate(mContext, R.layout.view_patients_list, this);

        main = findViewById(R.id.main);
        parent = findViewById(R.id.parent_container);
        loader = findViewById(R.id.loader);

        parent.setFlow(isWrap);

        loadData();
    }

    void loadData() {
        // The container stays hidden, and the loader shown, until the load Task settles.
        parent.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);

        // Success and failure end in the same visible state; after a failure the container simply
        // has no tiles.
        loadPatientList().addOnSuccessListener(aBoolean -> {
            loader.setVisibility(View.GONE);
            parent.setVisibility(View.VISIBLE);
        }).addOnFailureListener(e -> {
            loader.setVisibility(View.GONE);
            parent.setVisibility(View.VISIBLE);
        });
    }

    Task<Boolean> loadPatientList() {
        final TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();

        if (parentUserId == 0) {
            // Failing the Task here still runs loadData's failure listener, which hides the
            // loader.
            taskCompletionSource.setException(new Exception());
            return taskCompletionSource.getTask();
        }

        // Each call starts a new single-thread executor to read persons off the UI thread, shut
        // down once the read is handed to it; the task completes only after the views are added
        // on the UI thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            List<Person> persons = DatabaseClient.getInstance(mContext).getAppDatabase().personDao().getAll(parentUserId);
            ((Activity) mContext).runOnUiThread(() -> {
                // One slot per tile: the add tile plus each person, e.g. 3 persons gives 4. With
                // no persons the size is 1.
                int[] viewIds = new int[persons.size() == 0 ? 1 : persons.size() + 1];

                // The first tile always has a null person, so it renders as the add tile and its
                // click reports null.
                PatientView patientView = new PatientView(mContext, null);
                viewIds[0] = View.generateViewId();
                patientView.setId(viewIds[0]);
                patientView.setOnClickListener(view -> {
                    mEventListener.onClick(null);
                });
                parent.addView(patientView);

                // Each person tile gets a freshly generated id, and its click lambda captures that
                // loop's Person.
                for (Person person : persons) {
                    viewIds[1] = View.generateViewId();
                    PatientView personView = new PatientView(mContext, person);
                    personView.setId(viewIds[1]);
                    parent.addView(personView);
                    personView.setOnClickListener(view -> {
                        mEventListener.onClick(person);
                    });
                }

                parent.requestLayout();

                // Completed only after every tile is added, so the success listener shows a filled
                // container.
                taskCompletionSource.setResult(true);
            });
        });
        // shutdown lets the submitted read finish but accepts no further tasks.
        executor.shutdown();

        return taskCompletionSource.getTask();
    }
}

/*
 * Robolectric tests for PatientsList in its two modes. In select mode, with the MODE_SELECT extra,
 * tapping a patient tile finishes the activity with RESULT_OK and the chosen Person under
 * "selectedProfile". In view mode, opened without extras, the first tile starts AddFamilyMember,
 * the list reloads when the activity resumes, and the toolbar's button cancels. storeMember
 * inserts a family member row for the signed-in holder, so the tile count grows from 2 to 3.
 */
package com.prirero.mouthcam.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.prirero.mouthcam.AddFamilyMember;
import com.prirero.mouthcam.R;
import com.prirero.mouthcam.TestSupport;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Person;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The patient list in select and view modes. */
@RunWith(RobolectricTestRunner.class)
public class PatientsListTest {

    @Test
    public void selectModeReturnsTheTappedPatient() throws Exception {
        Application app = TestSupport.setUp();
        Person kid = storeMember(app, TestSupport.signedInUser(app, "pick@example.com"));

        PatientsList list = Robolectric.buildActivity(PatientsList.class,
                new Intent(app, PatientsList.class).putExtra("pageMode", PatientsList.MODE_SELECT)).setup().get();
        assertEquals("Select Patient", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
        ViewGroup tiles = list.findViewById(R.id.parent_container);
        // With one stored member there are three tiles, and the member's tile is the last one, at
        // index 2.
        TestSupport.waitFor(() -> tiles.getChildCount() == 3);
        assertEquals("Kim Lee", ((TextView) tiles.getChildAt(2).findViewById(R.id.tv_name)).getText().toString());

        tiles.getChildAt(2).performClick();
        // Tapping a patient finishes at once and returns the tapped Person, matched by user id and
        // name.
        assertEquals(true, list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Person picked = (Person) shadowOf(list).getResultIntent().getSerializableExtra("selectedProfile");
        assertEquals(kid.getUser_id(), picked.getUser_id());
        assertEquals("Kim Lee", picked.getName());
    }

    @Test
    public void viewModeAddsMembersAndCancelsFromTheToolbar() throws Exception {
        Application app = TestSupport.setUp();
        Person holder = TestSupport.signedInUser(app, "listview@example.com");

        // Home opens the list without extras.
        ActivityController<PatientsList> controller = Robolectric.buildActivity(PatientsList.class).setup();
        PatientsList list = controller.get();
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        assertEquals("Patients List", toolbar.getTitle().toString());
        ViewGroup tiles = list.findViewById(R.id.parent_container);
        // Without members there are two tiles; tile 0 starts AddFamilyMember rather than returning
        // a result.
        TestSupport.waitFor(() -> tiles.getChildCount() == 2);

        tiles.getChildAt(0).performClick();
        assertEquals(AddFamilyMember.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(false, list.isFinishing());

        // A member added meanwhile shows when the list comes back.
        storeMember(app, holder);
        // Pausing and resuming the same activity is enough for the list to pick up the new member
        // and show a third tile.
        controller.pause().resume();
        ViewGroup refreshed = list.findViewById(R.id.parent_container);
        TestSupport.waitFor(() -> refreshed.getChildCount() == 3);

        // Clicks every ImageButton in the toolbar, which must finish the list with
        // RESULT_CANCELED.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertEquals(true, list.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
    }

    private static Person storeMember(Application app, Person holder) throws Exception {
        Person kid = new Person();
        // The 7000 offset keeps the member's id apart from the holder's, and parent_user_id links
        // the member to the holder.
        kid.setUser_id(holder.getUser_id() + 7000);
        kid.setParent_user_id(holder.getUser_id());
        kid.setName("Kim Lee");
        TestSupport.inBackground(() -> DatabaseClient.getInstance(app).getAppDatabase().personDao().insert(kid));
        return kid;
    }
}

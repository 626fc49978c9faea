/*
 * Covers AddFamilyMember in three modes, chosen by the "person" extra. With no extra it adds a
 * member; with a member it edits or deletes that member; with the account holder it shows the
 * holder's own details. Each screen is filled through its TextInputLayouts and saved. closed then
 * waits for the screen to finish and returns the Person from the result. The Person table, read in
 * the background, and Home's patient list show what each change stored. The second test submits
 * invalid forms in steps and checks that one field error shows at a time.
 */
package com.prirero.mouthcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.Home;
import com.prirero.mouthcam.v2.fragments.GalleryFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Add, edit and delete a family member; each change re-syncs the list from the server. */
@RunWith(RobolectricTestRunner.class)
public class FamilyMemberTest {

    @Test
    public void addEditAndDeleteMember() throws Exception {
        Application app = TestSupport.setUp();
        Person holder = TestSupport.signedInUser(app, "family@example.com");

        AddFamilyMember add = Robolectric.buildActivity(AddFamilyMember.class).setup().get();
        // The name has two spaces between its words; the saved name has one, so the save collapses
        // them.
        fill(add, R.id.et_name, "Bob  Lee");
        fill(add, R.id.et_dob, "02/03/2010");
        fill(add, R.id.et_gender, "Male");
        fill(add, R.id.et_relationship, "Son");
        add.findViewById(R.id.btn_save).performClick();
        // An add closes with RESULT_OK and returns the new member in the result.
        Person bob = closed(add, Activity.RESULT_OK);
        assertEquals("Bob Lee", bob.getName());
        assertEquals("02/03/2010", bob.getDob());
        assertEquals("Son", bob.getRelationship_type());
        assertEquals(holder.getUser_id(), bob.getParent_user_id());
        // The new member makes two stored people under the holder's id, and Home's patient list is
        // refreshed to the same size.
        assertEquals(2, stored(app, holder).size());
        assertEquals(2, Home.patientsList.getValue().size());

        // Passing the member as the extra opens the form in edit mode, filled in from that member.
        AddFamilyMember edit = Robolectric.buildActivity(AddFamilyMember.class,
                new Intent(app, AddFamilyMember.class).putExtra("person", bob)).setup().get();
        assertEquals("02/03/2010", text(edit, R.id.et_dob));
        fill(edit, R.id.et_name, "Robert Lee");
        fill(edit, R.id.et_email, "robert@example.com");
        edit.findViewById(R.id.btn_save).performClick();
        // An edit closes with RC_PATIENT_UPDATED and keeps the member's user id.
        Person robert = closed(edit, GalleryFragment.RC_PATIENT_UPDATED);
        assertEquals(bob.getUser_id(), robert.getUser_id());
        // Index 1 is read as the edited member, so this check relies on the order the DAO returns.
        assertEquals("Robert Lee", stored(app, holder).get(1).getName());
        assertEquals("robert@example.com", robert.getEmail());

        // The member is selected first so the test can check what replaces it after the delete.
        SessionManager.getInstance(app).setSelectedProfile(robert);
        AddFamilyMember delete = Robolectric.buildActivity(AddFamilyMember.class,
                new Intent(app, AddFamilyMember.class).putExtra("person", robert)).setup().get();
        delete.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A delete returns no person extra, so closed returns null.
        assertNull(closed(delete, GalleryFragment.RC_PATIENT_DELETED));
        assertEquals(1, stored(app, holder).size());
        // The deleted member was selected; the account holder takes its place.
        assertEquals(holder.getUser_id(), SessionManager.getInstance(app).getSelected_Profile().getUser_id());
    }

    @Test
    public void formChecksAndAccountHolderDetails() throws Exception {
        Application app = TestSupport.setUp();
        Person holder = TestSupport.signedInUser(app, "familychecks@example.com");

        AddFamilyMember add = Robolectric.buildActivity(AddFamilyMember.class).setup().get();
        add.findViewById(R.id.btn_save).performClick();
        // With an empty form, only the name error is checked.
        assertEquals("Please enter the name", error(add, R.id.et_name));
        fill(add, R.id.et_name, "Cy Lee");
        fill(add, R.id.et_dob, "02/03/2010");
        fill(add, R.id.et_gender, "Male");
        fill(add, R.id.et_email, "not-an-email");
        add.findViewById(R.id.btn_save).performClick();
        assertEquals("Please enter valid email address", error(add, R.id.et_email));
        // With the email cleared, the form moves on to the relationship, so an empty email is
        // accepted.
        fill(add, R.id.et_email, "");
        add.findViewById(R.id.btn_save).performClick();
        assertEquals("Please choose the relationship", error(add, R.id.et_relationship));
        // Lets pending work run before checking that the form stayed open after the failed saves.
        TestSupport.waitFor(() -> true);
        assertFalse(add.isFinishing());

        // The account holder's own details: no delete, no relationship, and the stored region
        // shown as its calling code.
        AddFamilyMember own = Robolectric.buildActivity(AddFamilyMember.class,
                new Intent(app, AddFamilyMember.class).putExtra("person", withRegion(holder))).setup().get();
        assertEquals("Account Details", ((Toolbar) own.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(View.GONE, own.findViewById(R.id.btn_delete).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.et_relationship).getVisibility());
        // The region code "IN" set by withRegion is shown as "+91".
        assertEquals("+91", text(own, R.id.et_country_code));
        assertEquals("Ann Lee", text(own, R.id.et_name));
    }

    private static Person withRegion(Person person) {
        // Changes the Person passed in and returns that same object.
        person.setMobile_code("IN");
        return person;
    }

    /** Waits for the screen to close with the result code; returns the "person" extra. */
    private static Person closed(AddFamilyMember activity, int resultCode) throws Exception {
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        // Returns null when the result has no "person" extra, as after a delete.
        return (Person) shadowOf(activity).getResultIntent().getSerializableExtra("person");
    }

    private static List<Person> stored(Application app, Person holder) throws Exception {
        AtomicReference<List<Person>> people = new AtomicReference<>();
        TestSupport.inBackground(() -> people.set(
                DatabaseClient.getInstance(app).getAppDatabase().personDao().getAll(holder.getUser_id())));
        return people.get();
    }

    private static void fill(Activity activity, int id, String value) {
        TextInputLayout field = activity.findViewById(id);
        // setText with false as the filter argument fills the dropdown field without showing its
        // suggestions.
        if (field.getEditText() instanceof AutoCompleteTextView) {
            ((AutoCompleteTextView) field.getEditText()).setText(value, false);
        } else {
            field.getEditText().setText(value);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextInputLayout) activity.findViewById(id)).getEditText().getText().toString();
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        // null when the field shows no error.
        return error == null ? null : error.toString();
    }
}

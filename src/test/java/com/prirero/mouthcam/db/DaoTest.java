/*
 * Checks the DAO queries on an in-memory Room database built fresh for each test, with main-thread
 * queries allowed so the tests call the DAOs directly. Persons are read and deleted per account,
 * local media are read by patient or by account in newest-first or oldest-first order, and online
 * media are read by parent id or all together.
 */
package com.prirero.mouthcam.db;

import static org.junit.Assert.assertEquals;

import androidx.room.Room;
import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The queries the patient lists, galleries, uploads and syncs read the database through. */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    private AppDatabase db;

    @Before
    public void open() {
        // Held in memory only, so each test starts empty; close() releases it after every test.
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase.class)
                .allowMainThreadQueries().build();
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void personsAreKeptPerAccount() {
        db.personDao().insert(person(10, 10));
        db.personDao().insert(person(11, 10));
        db.personDao().insert(person(20, 20));
        // Account 10 returns the holder (id 10, parent 10) and member 11, but not person 20 of the
        // other account.
        assertEquals(List.of(10, 11), ids(db.personDao().getAll(10)));

        // A re-sync of account 10 empties only that account's rows.
        db.personDao().deleteAll(10);
        assertEquals(List.of(), ids(db.personDao().getAll(10)));
        assertEquals(List.of(20), ids(db.personDao().getAll(20)));
    }

    @Test
    public void localMediaByPatientOrAccountInDateOrder() {
        // Times in seconds of different lengths: a text order would put "999" after "1000".
        db.mediaDao().insert(media("a", "11", "1000"));
        db.mediaDao().insert(media("b", "12", "999"));
        db.mediaDao().insert(media("c", "11", "1001"));
        db.mediaDao().insert(media("x", "21", "5000"));

        // By patient 11, newest first: c (1001) before a (1000); the upload query gives the same
        // rows oldest first.
        assertEquals(List.of("c", "a"), names(db.mediaDao().getAll(11)));
        assertEquals(List.of("a", "c"), names(db.mediaDao().getAllForUpload(11)));
        // Account 10 holds a, b and c, ordered as numbers: 1001, 1000, then 999, which a text
        // order would put first.
        assertEquals(List.of("c", "a", "b"), names(db.mediaDao().getAllLocalMedia(10)));
        assertEquals(List.of("b", "a", "c"), names(db.mediaDao().getAllLocalMediaForUpload(10)));
    }

    @Test
    public void onlineMediaByPatientOrAll() {
        db.onlineMediaDao().insert(online("1", "11"));
        db.onlineMediaDao().insert(online("2", "12"));
        db.onlineMediaDao().insert(online("3", "11"));
        // Filtering on parent id 11 gives rows 1 and 3; the query without an argument returns all
        // three.
        assertEquals(2, db.onlineMediaDao().getAll(11).size());
        assertEquals(3, db.onlineMediaDao().getAll().size());
    }

    private static Person person(int id, int parent) {
        Person p = new Person();
        p.setUser_id(id);
        p.setParent_user_id(parent);
        p.setName("P" + id);
        return p;
    }

    private static Media media(String name, String patient, String seconds) {
        Media m = new Media();
        m.setMedia_id(name);
        m.setName(name);
        m.setUser_id(patient);
        // Patients starting with "1" belong to account 10 and the rest to 20: "11" and "12" map to
        // 10, "21" to 20.
        m.setParent_id(patient.startsWith("1") ? "10" : "20");
        m.setDate_modified(seconds);
        return m;
    }

    private static OnlineMedia online(String id, String patient) {
        OnlineMedia m = new OnlineMedia();
        m.setMedia_id(id);
        m.setParent_id(patient);
        return m;
    }

    private static List<Integer> ids(List<Person> people) {
        List<Integer> out = new ArrayList<>();
        for (Person p : people) out.add(p.getUser_id());
        return out;
    }

    private static List<String> names(List<Media> media) {
        List<String> out = new ArrayList<>();
        for (Media m : media) out.add(m.getName());
        return out;
    }
}

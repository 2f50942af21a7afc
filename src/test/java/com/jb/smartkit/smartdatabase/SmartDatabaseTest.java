/*
 * Robolectric tests that open a SmartDatabase over a chosen set of model classes. They check the
 * schema it writes, how models insert, update, delete and fetch themselves, how Query filters,
 * orders and pages, and how bulk, background and HTTP send calls report their results. Every test
 * works on the one file name NAME. The sql helper reads that file over its own read-only
 * connection, so assertions see what was actually stored rather than what the model objects hold.
 * Background calls are awaited either by calling join on what they return or by polling a blocking
 * queue that the callback fills.
 */
package com.jb.smartkit.smartdatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.jb.smartkit.smartdatabase.Models.BadKey;
import com.jb.smartkit.smartdatabase.Models.BadType;
import com.jb.smartkit.smartdatabase.Models.Note;
import com.jb.smartkit.smartdatabase.Models.Orphan;
import com.jb.smartkit.smartdatabase.Models.Person;
import com.jb.smartkit.smartdatabase.Models.Pet;
import com.jb.smartkit.smartdatabase.Models.Player;
import com.jb.smartkit.smartdatabase.Models.Reading;
import com.jb.smartkit.smartdatabase.Models.Stranger;
import com.jb.smartkit.smartdatabase.Models.Updater;
import com.jb.smartkit.smartdatabase.database.Limit;
import com.jb.smartkit.smartdatabase.database.Query;
import com.jb.smartkit.smartdatabase.database.SmartDatabase;
import com.jb.smartkit.smartdatabase.database.SmartModel;
import com.jb.smartkit.smartdatabase.database.SmartQuery;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SmartDatabaseTest {

    private static final String NAME = "test.db";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Opens NAME at the given version with no upgrade class and no asset to copy, registering only
     * the listed models; any model left out is refused later with a not registered message.
     */
    @SafeVarargs
    private final SmartDatabase open(int version, Class<? extends SmartModel>... models) {
        return SmartDatabase.open(context, NAME, null, version, null, models);
    }

    /** Rows of a query run on the database file itself, columns joined by spaces, rows by commas */
    private String sql(String query) {
        // Uses a second connection opened straight on the file, so results reflect what the
        // library wrote. It is closed again before returning.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery(query, null);
        List<String> rows = new LinkedList<>();
        while (cursor.moveToNext()) {
            List<String> row = new LinkedList<>();
            for (int i = 0; i < cursor.getColumnCount(); ++i) {
                // getString turns integers and reals into text too, so a row compares as a string
                // such as "id INTEGER 1".
                row.add(cursor.getString(i));
            }
            rows.add(String.join(" ", row));
        }
        cursor.close();
        db.close();
        return String.join(", ", rows);
    }

    /**
     * Joins names in list order, so equality checks on the result also check ordering.
     */
    private static String names(List<Person> people) {
        List<String> names = new LinkedList<>();
        for (Person person : people) {
            names.add(person.name);
        }
        return String.join(", ", names);
    }

    /**
     * Inserts three people aged 30, 40 and 50 in that order; several query and where-clause tests
     * below rely on these ages.
     */
    private SmartDatabase openWithPeople() {
        SmartDatabase db = open(1, Person.class, Pet.class);
        new Person("Ann", 30).insert();
        new Person("Bob", 40).insert();
        new Person("Cid", 50).insert();
        return db;
    }

    @Test
    public void openCreatesTablesFromAnnotations() {
        open(1, Person.class, Pet.class, Reading.class);
        // pk gives each column's 1-based place in the primary key, or 0 for other columns. The
        // Person reference becomes owner_id INTEGER, Date and boolean map to INTEGER, Float and
        // double to REAL, and byte[] to BLOB.
        assertEquals("id INTEGER 1, name TEXT 0, legs INTEGER 0, weight REAL 0, height REAL 0, vaccinated INTEGER 0, born INTEGER 0, photo BLOB 0, owner_id INTEGER 0",
                sql("SELECT name, type, pk FROM pragma_table_info('pet')"));
        assertEquals("person owner_id id", sql("SELECT \"table\", \"from\", \"to\" FROM pragma_foreign_key_list('pet')"));
        assertTrue(sql("SELECT sql FROM sqlite_master WHERE name = 'pet'").contains("PRIMARY KEY AUTOINCREMENT"));
        // For the composite key, pk values 1, 2 and 3 follow the order in which Reading declares
        // its key fields.
        assertEquals("sensor TEXT 1, at INTEGER 2, value REAL 3, unit TEXT 0", sql("SELECT name, type, pk FROM pragma_table_info('reading')"));
    }

    @Test
    public void columnConstraintsAreEnforced() {
        SmartDatabase db = open(1, Player.class);
        // The stored default comes from defaultValue on the rank column.
        assertEquals("0", sql("SELECT dflt_value FROM pragma_table_info('player') WHERE name = 'rank'"));
        assertTrue(new Player("Ann", 1).insert());
        assertTrue(new Player("Ann", 2).insert());
        assertEquals("2", sql("SELECT group_concat(rank) FROM player")); // UNIQUE: INSERT OR REPLACE replaced the first Ann
        // A null name breaks notNull and a rank of -1 breaks the check. Each of these makes insert
        // throw SQLiteConstraintException rather than return false.
        for (Player refused : new Player[]{new Player(null, 1), new Player("Bob", -1)}) {
            try {
                refused.insert();
                fail();
            } catch (SQLiteConstraintException expected) {
            }
        }
        // Only the second Ann is left, because both refused inserts wrote nothing.
        assertEquals(1, db.countTable(Player.class));
    }

    @Test
    public void openFromAssetsCopiesRows() {
        // Passing the asset name seed.db fills the new file with its three people on first open.
        SmartDatabase db = SmartDatabase.open(context, NAME, null, 1, "seed.db", Person.class);
        assertEquals(3, db.countTable(Person.class));
        // Of the seeded people, only Bob and Cid are older than 35, and they are listed in age
        // order.
        assertEquals("Bob, Cid", names(new Query<>(Person.class).whereGrater("age", 35).orderBy("age").findList()));
        db.deleteWhere(Person.class, "name = 'Ann'");
        db.close();
        db = SmartDatabase.open(context, NAME, null, 1, "seed.db", Person.class);
        assertEquals(2, db.countTable(Person.class)); // the next launch keeps the app's changes
    }

    @Test
    public void upgradeCreatesNewTablesAndCallsUpdater() {
        // Creates the file at version 1 with only the person table.
        open(1, Person.class).close();
        // Version 2 with Pet added is an upgrade. Updater is expected to receive onUpgrade(1, 2),
        // and the pet table is expected to exist afterwards.
        SmartDatabase db = SmartDatabase.open(context, NAME, Updater.class, 2, null, Person.class, Pet.class);
        assertArrayEquals(new int[]{1, 2}, Updater.versions);
        assertTrue(new Pet().insert());
        assertEquals(1, db.countTable(Pet.class));
    }

    @Test
    public void saveGivesKeysAndSavesReferences() {
        SmartDatabase db = open(1, Person.class, Pet.class, Reading.class);
        Person ann = new Person("Ann", 30);
        assertTrue(ann.insert());
        Pet rex = new Pet();
        rex.owner = new Person("Bob", 40);
        assertTrue(rex.insert());
        // Person's int key has no autoIncrement flag, yet insert is expected to fill it. Saving
        // the pet also saves its unsaved owner, which gives Bob a different key from Ann.
        assertNotEquals(0, ann.id);
        assertNotEquals(ann.id, rex.owner.id);
        assertEquals(2, db.countTable(Person.class));

        Reading reading = new Reading();
        assertTrue(reading.insert());
        // Parsing the String key as a UUID and printing it again must give the same text, so the
        // key holds a generated UUID.
        assertEquals(reading.sensor, UUID.fromString(reading.sensor).toString());
        // The Date key is expected to be set to the current time, within one minute.
        assertTrue(Math.abs(reading.at.getTime() - System.currentTimeMillis()) < 60000);
        assertNotEquals(0, reading.value, 0);

        ann.age = 31;
        assertTrue(ann.update());
        assertEquals("31", sql("SELECT age FROM person WHERE name = 'Ann'"));
        assertTrue(ann.delete());
        assertEquals(1, db.countTable(Person.class));

        db.close();
        // After closing and reopening, Cid's new key must be above Bob's, so keys keep growing
        // across sessions even after Ann's row was deleted.
        open(1, Person.class, Pet.class, Reading.class);
        Person cid = new Person("Cid", 50);
        cid.insert();
        assertTrue(cid.id > rex.owner.id);
        assertEquals(2, db.countTable(Person.class));
    }

    @Test
    public void fetchLoadsRowOfKey() {
        open(1, Person.class, Pet.class);
        Pet rex = new Pet();
        rex.name = "Rex";
        rex.legs = 4;
        rex.weight = 12.5;
        rex.height = 0.5f;
        rex.vaccinated = true;
        // Sets a value for every column type, including a Date, a byte array and a new owner that
        // insert saves first.
        rex.born = new Date(1000000);
        rex.photo = new byte[]{1, 2};
        rex.owner = new Person("Ann", 30);
        rex.insert();
        // This pet has an empty name, no height and no owner. It is inserted right after Rex, so
        // its key is Rex's key plus one, which the lookup at rex.id + 1 relies on.
        Pet unnamed = new Pet();
        unnamed.name = "";
        unnamed.insert();

        Pet copy = new Pet();
        // Only the key is set; fetch fills every other field from the row with that key.
        copy.id = rex.id;
        copy.fetch();
        assertEquals("Rex", copy.name);
        assertEquals(4, copy.legs);
        assertEquals(12.5, copy.weight, 0);
        assertEquals(0.5f, copy.height, 0);
        assertTrue(copy.vaccinated);
        assertEquals(rex.born, copy.born);
        assertArrayEquals(rex.photo, copy.photo);
        // The owner comes back as a reference that carries the same key.
        assertEquals(rex.owner.id, copy.owner.id);

        Pet empty = new Pet();
        empty.id = rex.id + 1;
        empty.fetch();
        // A NULL column leaves the boxed Float null, an empty string comes back empty rather than
        // null, and a missing owner stays null.
        assertNull(empty.height);
        assertEquals("", empty.name);
        assertNull(empty.owner);
    }

    @Test
    public void fetchByPrivateKey() {
        SmartDatabase db = open(1, Note.class);
        new Note(7, "first").insert();
        new Note(9, "second").insert();
        // Closing and reopening makes fetch read from the file through a fresh open.
        db.close();
        open(1, Note.class);
        // Only the private key 9 is set, and fetch is expected to find that row and fill text.
        Note note = new Note(9, null);
        note.fetch();
        assertEquals("second", note.text);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void queryFiltersOrdersAndLimits() {
        openWithPeople();
        // With ages 30, 40 and 50, "above 30" leaves Bob and Cid.
        assertEquals("Bob, Cid", names(new Query<>(Person.class).whereGrater("age", 30).orderBy("age").findList()));
        assertEquals("Ann", names(new Query<>(Person.class).whereLess("age", 40).findList()));
        // DESC inside orderBy reverses the order, so Cid comes before Bob.
        assertEquals("Cid, Bob", names(new Query<>(Person.class).whereGraterOrEqual("age", 40).orderBy("age DESC").findList()));
        assertEquals("Ann, Bob", names(new Query<>(Person.class).whereLessOrEqual("age", 40).orderBy("age").findList()));
        assertEquals("Ann, Cid", names(new Query<>(Person.class).whereNotEqual("name", "Bob").orderBy("age").findList()));
        // A null comparison value is expected to still return all three people.
        assertEquals(3, new Query<>(Person.class).whereEqual("name", null).findList().size());
        // Limit(2) keeps the first two ordered rows. Limit(2, 1) skips one row and then keeps two,
        // so Ann, Bob, Cid becomes Bob, Cid.
        assertEquals("Ann, Bob", names(new Query<>(Person.class).orderBy("age").limit(new Limit(2)).findList()));
        assertEquals("Bob, Cid", names(new Query<>(Person.class).orderBy("age").limit(new Limit(2, 1)).findList()));
        // findCursor hands back the raw cursor, which is expected to hold all three rows.
        assertEquals(3, new Query<>(Person.class, true, false).findCursor().getCount());

        Person cid = new Person();
        // fetch copies the matching row into the existing Person instead of returning a new
        // object.
        new Query<>(Person.class).whereEqual("name", "Cid").fetch(cid);
        assertEquals(50, cid.age);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void queryByReferenceGivesKeyOnlyReferences() {
        openWithPeople();
        List<Person> people = new Query<>(Person.class).orderBy("age").findList();
        // Ann, the youngest, owns Rex and Tom, and Bob owns Max.
        for (String name : new String[]{"Rex", "Tom", "Max"}) {
            Pet pet = new Pet();
            pet.name = name;
            pet.owner = people.get(name.equals("Max") ? 1 : 0);
            pet.insert();
        }
        // Passing a model to whereEqual filters the owner column by that model's key.
        List<Pet> pets = new Query<>(Pet.class).whereEqual("owner", people.get(0)).orderBy("name").findList();
        assertEquals(2, pets.size());
        assertEquals("Rex", pets.get(0).name);
        Person owner = pets.get(0).owner;
        // Both pets share one owner instance that carries only the key. Its other fields stay null
        // until it is fetched.
        assertSame(owner, pets.get(1).owner);
        assertEquals(people.get(0).id, owner.id);
        assertNull(owner.name);
        pets.get(0).name = "Rexy";
        // Updating a pet does not write its key-only owner back, so Ann's stored name survives.
        pets.get(0).update();
        assertEquals("Ann", sql("SELECT name FROM person WHERE id = " + owner.id));
        owner.fetch();
        assertEquals("Ann", owner.name);
        // Grouping by owner gives one row for each owner, Ann and Bob.
        assertEquals(2, new Query<>(Pet.class).groupBy("owner").findList().size());
    }

    @Test
    public void findInBackgroundHandsListToCallback() throws InterruptedException {
        openWithPeople();
        // The callback may run on another thread. The queue hands its list over, and poll waits up
        // to 10 seconds; a timeout returns null, which makes names throw and fails the test.
        final BlockingQueue<List<Person>> found = new ArrayBlockingQueue<>(1);
        Query<Person> query = new Query<>(Person.class);
        query.whereEqual("name", "Bob");
        query.findInBackground(new SmartQuery.CallbackFind<Person>() {
            @Override
            public void onResult(List<Person> list) {
                found.add(list);
            }
        });
        assertEquals("Bob", names(found.poll(10, TimeUnit.SECONDS)));
    }

    /** Keeps what a background job handed to its callback */
    private static class Result implements SmartQuery.CallbackResult, SmartQuery.CallbackResultCount {
        Object value;

        @Override
        public void onResult(boolean result) {
            value = result;
        }

        @Override
        public void onResult(long count) {
            value = count;
        }
    }

    @Test
    public void bulkSavesAllModels() throws InterruptedException {
        SmartDatabase db = open(1, Person.class);
        List<Person> people = Arrays.asList(new Person("Ann", 30), new Person("Bob", 40));
        // insertAll, updateAll and deleteAll each report true when they succeed.
        assertTrue(db.insertAll(people));
        people.get(0).age = 31;
        assertTrue(db.updateAll(people));
        assertEquals("31", sql("SELECT age FROM person WHERE name = 'Ann'"));
        assertTrue(db.deleteAll(people));
        assertEquals(0, db.countTable(Person.class));
        // The rows are already gone, so a second deleteAll reports false.
        assertFalse(db.deleteAll(people));

        Result result = new Result();
        // join waits for the background work, so the callback has run before the assertion reads
        // value.
        db.insertAllInBackground(people, result).join();
        assertEquals(true, result.value);
        people.get(1).age = 41;
        // No callback is given here, so the result is checked in the file instead.
        db.updateAllInBackground(people).join();
        assertEquals("41", sql("SELECT age FROM person WHERE name = 'Bob'"));
        db.countTableInBackground(Person.class, result).join();
        // The count arrives through the long overload, hence 2L.
        assertEquals(2L, result.value);
        db.deleteAllInBackground(people, result).join();
        assertEquals(true, result.value);
        assertEquals(0, db.countTable(Person.class));
    }

    @Test
    public void whereClauseCountsExistsAndDeletes() throws InterruptedException {
        SmartDatabase db = openWithPeople();
        // Of ages 30, 40 and 50, two are over 35.
        assertEquals(2, db.countWhere(Person.class, "age > 35"));
        assertTrue(db.exists(Person.class, "age > 35"));
        assertFalse(db.exists(Person.class, "age > 60"));
        // deleteWhere returns the number of rows deleted, here Cid. deleteWhereB returns whether
        // any row was deleted, which is false once Cid is gone.
        assertEquals(1, db.deleteWhere(Person.class, "age > 45"));
        assertFalse(db.deleteWhereB(Person.class, "age > 45"));

        Result result = new Result();
        // Only Bob is left over 35.
        db.countWhereInBackground(Person.class, "age > 35", result).join();
        assertEquals(1L, result.value);
        db.existsInBackground(Person.class, "age < 35", result).join();
        assertEquals(true, result.value);
        // This removes Ann. Then "age > 0" removes Bob, which is reported as a count of 1.
        db.deleteWhereBInBackground(Person.class, "age < 35", result).join();
        assertEquals(true, result.value);
        db.deleteWhereInBackground(Person.class, "age > 0", result).join();
        assertEquals(1L, result.value);
        assertEquals(0, db.countTable(Person.class));
    }

    @Test
    public void toJSONNestsReference() throws Exception {
        open(1, Person.class, Pet.class);
        Pet rex = new Pet();
        rex.name = "Rex";
        rex.owner = new Person("Ann", 30);
        // toJSON on an unsaved pet nests the whole owner as an object under owner.
        JSONObject json = rex.toJSON();
        assertEquals("Rex", json.getString("name"));
        assertEquals("Ann", json.getJSONObject("owner").getString("name"));
    }

    @Test
    public void sendPostsJSONAndReportsAnswer() throws Exception {
        SmartDatabase db = open(1, Person.class);
        final BlockingQueue<String> bodies = new ArrayBlockingQueue<>(2);
        // Port 0 lets the system pick a free port. The handler queues the request body and then
        // answers 201 on /ok and 500 on any other path, with no response body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 201 : 500, -1);
                exchange.close();
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        final BlockingQueue<Boolean> results = new ArrayBlockingQueue<>(1);
        SmartQuery.CallbackResult callback = new SmartQuery.CallbackResult() {
            @Override
            public void onResult(boolean result) {
                results.add(result);
            }
        };
        try {
            Person ann = new Person("Ann", 30);
            ann.send(url + "/ok", callback);
            // A 201 answer is reported to the callback as true.
            assertEquals(true, results.poll(10, TimeUnit.SECONDS));
            // The body was queued before the response went out, so poll needs no wait. A single
            // model is sent as a one-element JSON array.
            assertEquals("Ann", new JSONArray(bodies.poll()).getJSONObject(0).getString("name"));

            db.sendInBackground(url + "/fail", callback, ann, new Person("Bob", 40));
            // A 500 answer is reported as false, and both models went out together in one array.
            assertEquals(false, results.poll(10, TimeUnit.SECONDS));
            assertEquals(2, new JSONArray(bodies.poll()).length());
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
        // The server has stopped, so the failed connection is reported as false through the
        // callback.
        db.sendInBackground(url + "/ok", callback, new Person("Cid", 50));
        assertEquals(false, results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void dumpCopiesDatabaseToExternalStorage() {
        SmartDatabase db = open(1, Person.class);
        new Person("Ann", 30).insert();
        db.dump();
        // The copy in external storage is named after the database with .db added again, here
        // test.db.db.
        File dumped = new File(Environment.getExternalStorageDirectory(), NAME + ".db");
        assertTrue(dumped.exists());
        // A byte-for-byte copy has the same length as the database file.
        assertEquals(context.getDatabasePath(NAME).length(), dumped.length());
    }

    @Test
    public void closeAndDrop() {
        SmartDatabase db = open(1, Person.class);
        new Person("Ann", 30).insert();
        db.close();
        try {
            // Once the database is closed, operations throw IllegalStateException.
            db.countTable(Person.class);
            fail();
        } catch (IllegalStateException expected) {
        }
        // drop still works on the closed instance and deletes the file.
        db.drop();
        assertFalse(context.getDatabasePath(NAME).exists());
    }

    @Test
    public void unregisteredModelIsRefused() {
        SmartDatabase db = open(1, Person.class);
        try {
            // Stranger was not passed to open. Both its own insert and the database's countTable
            // fail with a message containing "not registered".
            new Stranger().insert();
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("not registered"));
        }
        try {
            db.countTable(Stranger.class);
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("not registered"));
        }
    }

    @Test
    public void fetchWithNullKeyIsRefused() {
        open(1, Reading.class);
        try {
            // Reading's String and Date keys are null in a new instance, and fetch refuses a null
            // key.
            new Reading().fetch();
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("can not be null"));
        }
    }

    @Test
    public void badModelsAreRefusedAtOpen() {
        // BadKey has a boolean key and BadType a List field. Orphan references Stranger, which has
        // no table because it is not registered.
        assertOpenFails("Primary Key can not be boolean", BadKey.class);
        assertOpenFails("Not supported column type", BadType.class);
        assertOpenFails("No such Table", Orphan.class);
    }

    private void assertOpenFails(String message, Class<? extends SmartModel> model) {
        try {
            open(1, model);
            fail();
        } catch (RuntimeException expected) {
            // The actual message doubles as the assertion message, so a failure shows what open
            // really threw.
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }
}

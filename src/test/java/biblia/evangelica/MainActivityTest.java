/*
 * Starts the launcher activity under Robolectric against the bundled bible.db and checks what a
 * start leaves behind: the copied file, preference flags, the book total, AppState and the bless
 * table. Its static helpers are shared with the store tests, so both can reset the state that
 * lives for the whole process. Both can also wait for the background preparation that a start
 * launches.
 */
package biblia.evangelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.bible.store.BibleDatabase;
import biblia.evangelica.util.BibleHelper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Where the store's copy lands in the test file system; tests read and change it directly
     * through their own connections.
     */
    public static final File DATABASE = new File("data/data/biblia.evangelica/databases/bible.db");

    @Before
    public void setUp() throws Exception {
        startFromNothing();
    }

    /** The store's instance, AppState and the copied file outlive a test: start each from none. */
    public static void startFromNothing() throws Exception {
        // Removes the copy together with any companion files in the same folder, so the next start
        // finds no database.
        File[] files = DATABASE.getParentFile().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        forgetTheStore();
        AppState.key = null;
        AppState.dataReady = false;
        AppState.retryCount = 0;
    }

    /** The process ends: the next getInstance builds the store anew. */
    private static void forgetTheStore() throws Exception {
        // The singleton lives in a private static field named instance; clearing it through
        // reflection stands for a new process.
        Field instance = BibleDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the launcher activity and waits, a bounded time, for the real AsyncTask to finish. */
    public static void startTheApp() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // the task's completion step can run and set dataReady. On timeout it returns quietly and
        // leaves the asserts to fail.
        for (int i = 0; i < 500 && !AppState.dataReady; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static SharedPreferences preferences() {
        return BibleHelper.INSTANCE.getPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstStartCopiesTheBundledDatabaseAndSetsTheReadyFlags() throws Exception {
        startTheApp();

        assertTrue(DATABASE.length() > 0);
        assertTrue(preferences().getBoolean("isUpgraded", false));
        assertTrue(preferences().getBoolean("bsofrimAceit", false));
        assertTrue(AppState.dataReady);
        assertEquals(3, preferences().getInt("bookTotal", 0));
        // The preparation leaves the store closed when it finishes.
        assertFalse(BibleDatabase.getInstance(RuntimeEnvironment.getApplication()).isOpen());
    }

    @Test
    public void laterStartSetsTheReadyFlagsAtOnce() throws Exception {
        startTheApp();
        // Acts as a restart: a new singleton and cleared ready flags, while the file and
        // isUpgraded remain from the first start.
        forgetTheStore();
        AppState.dataReady = false;
        preferences().edit().putBoolean("bsofrimAceit", false).apply();
        // Swaps in an executor that never runs the task, so the asserts below pass only if
        // onCreate sets the ready flags on its own.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });

        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(AppState.dataReady);
        assertTrue(preferences().getBoolean("bsofrimAceit", false));
    }

    @Test
    public void startOnAnOlderDatabaseAddsTheBlessRows() throws Exception {
        // Places a copy of the bundled file before the start, then drops its bless table, so the
        // start finds an existing but older database.
        try (InputStream bundled = RuntimeEnvironment.getApplication().getAssets().open("bible.db")) {
            Files.copy(bundled, DATABASE.toPath());
        }
        SQLiteDatabase older = SQLiteDatabase.openDatabase(DATABASE.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        older.execSQL("DROP TABLE bless");
        older.close();

        startTheApp();

        assertTrue(preferences().getBoolean("isUpgraded", false));
        assertTrue(preferences().getBoolean("bsofrimAceit", false));
        assertTrue(AppState.dataReady);
        SQLiteDatabase updated = SQLiteDatabase.openDatabase(DATABASE.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor bless = updated.rawQuery("SELECT book || ' ' || chapter || ' ' || verse || ' ' || sent FROM bless ORDER BY id", null);
        // The update rebuilds the table with two unsent rows, book 10 chapter 2 verse 1 and book
        // 20 chapter 1 verse 2, in id order.
        assertEquals(2, bless.getCount());
        bless.moveToFirst();
        assertEquals("10 2 1 0", bless.getString(0));
        bless.moveToNext();
        assertEquals("20 1 2 0", bless.getString(0));
        bless.close();
        updated.close();
    }
}

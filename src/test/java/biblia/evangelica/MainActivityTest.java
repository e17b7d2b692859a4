package biblia.evangelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import app.bible.store.BibleDatabase;
import biblia.evangelica.util.BibleHelper;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final File DATABASES = new File("data/data/biblia.evangelica/databases");

    /** The store's instance, AppState and the copied file outlive a test: start each from none. */
    @Before
    public void startFromNothing() throws Exception {
        File[] files = DATABASES.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        Field instance = BibleDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppState.key = null;
        AppState.dataReady = false;
        AppState.retryCount = 0;
    }

    @Test
    public void firstStartCopiesTheBundledDatabaseAndSetsTheReadyFlags() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 500 && !AppState.dataReady; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        SharedPreferences preferences = BibleHelper.INSTANCE.getPreferences(RuntimeEnvironment.getApplication());
        assertTrue(new File(DATABASES, "bible.db").length() > 0);
        assertTrue(preferences.getBoolean("isUpgraded", false));
        assertTrue(preferences.getBoolean("bsofrimAceit", false));
        assertTrue(AppState.dataReady);
        assertEquals(3, preferences.getInt("bookTotal", 0));
        assertFalse(BibleDatabase.getInstance(RuntimeEnvironment.getApplication()).isOpen());
    }
}

/*
 * Prepares the bundled database through the store's shared instance as soon as the launcher
 * activity is created, before any screen reads it.
 */
package biblia.evangelica;

import android.app.Activity;
import android.os.Bundle;

import app.bible.store.BibleDatabase;

/**
 * The launcher activity: prepares the bundled database on start.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BibleDatabase.getInstance(this).prepareDatabase();
    }
}

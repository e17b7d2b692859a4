/*
 * Exercises the store against a small bundled database of three books, with book numbers 10, 20
 * and 30 for ids 1 to 3, after a real first start has copied it. Each test begins from a fresh
 * copy, preferences and singleton, opens the store once and closes it at the end. Flags, marks,
 * notes and sent bless rows written by one test therefore never reach another.
 */
package app.bible.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import biblia.evangelica.MainActivityTest;
import biblia.evangelica.util.BibleHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The store as the app's screens use it: the instance that the start prepared from the bundled
 * bible.db, opened before the calls and closed after.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleDatabaseTest {

    private BibleDatabase store;
    private SharedPreferences preferences;

    @Before
    public void startAndOpen() throws Exception {
        // Deletes the copy and resets the singleton and AppState first, so the following start
        // copies the bundled file anew and every test sees the same rows.
        MainActivityTest.startFromNothing();
        MainActivityTest.startTheApp();
        store = BibleDatabase.getInstance(RuntimeEnvironment.getApplication());
        preferences = BibleHelper.INSTANCE.getPreferences(RuntimeEnvironment.getApplication());
        // Every open must be matched by a close; this single open serves all the queries in a test
        // and pairs with closeStore.
        store.openDatabase();
    }

    @After
    public void closeStore() {
        store.closeDatabase();
    }

    @Test
    public void booksAreToldApartByIdAndNumberAndCached() {
        assertEquals(3, store.getBookCount());
        // The arguments form an inclusive id range, so 2 to 3 yields two rows. The cursor comes
        // back already on its first row, so column 1, the name, is read without moving.
        Cursor books = store.getBooks(2, 3);
        assertEquals(2, books.getCount());
        assertEquals("Éxodo", books.getString(1));
        books.moveToNext();
        assertEquals("Levítico", books.getString(1));
        books.close();

        assertEquals("Éxodo", store.getBookName(2));
        assertEquals("Levítico", store.getBookNameByNumber(30));
        assertEquals(2, store.getBookId(20));
        assertEquals(30, store.getBookNumber(3));
        // Each lookup also caches its answer in the preferences under a key ending in the id or
        // number it was given, for example the name of id 2 under a key ending in _2.
        assertEquals("Éxodo", preferences.getString("igloriarOcupa_2", null));
        assertEquals("Levítico", preferences.getString("vdescalErigiu_30", null));
        assertEquals(2, preferences.getInt("xtemposCarta_20", 0));
        assertEquals(30, preferences.getInt("rtsxygErguers_3", 0));

        // An unknown book number yields 0 and leaves nothing cached for it.
        assertEquals(0, store.getBookId(99));
        assertFalse(preferences.contains("xtemposCarta_99"));
    }

    @Test
    public void chaptersAreOneRowEach() {
        // One row per chapter of book id 1, with the chapter number in column 1.
        Cursor chapters = store.getChapters(1);
        assertEquals(2, chapters.getCount());
        assertEquals(1, chapters.getInt(1));
        chapters.moveToNext();
        assertEquals(2, chapters.getInt(1));
        chapters.close();

        assertEquals(2, store.getChapterCount(1));
        assertEquals(1, store.getChapterCount(2));
    }

    @Test
    public void versesAreReadByChapterByBookNumberAndById() {
        // The arguments are book id, then chapter. Column 1 holds the verse number and column 4
        // the text, and the last row is verse 3.
        Cursor verses = store.getVerses(1, 1);
        assertEquals(3, verses.getCount());
        verses.moveToFirst();
        assertEquals("La luz de la mañana llena el valle.", verses.getString(4));
        verses.moveToLast();
        assertEquals(3, verses.getInt(1));
        assertEquals("Las aves cantan y la luz vuelve al campo.", verses.getString(4));
        verses.close();

        // Here the book is given by its number, 20, not by its id. The row found has id 7 and
        // holds the verse number in column 3, a layout unlike that of getVerses.
        Cursor verse = store.getVerse(20, 1, 2);
        assertEquals(7, verse.getInt(0));
        assertEquals(2, verse.getInt(3));
        assertEquals("Una nube guía sus pasos durante el día.", verse.getString(4));
        verse.close();

        verse = store.getVerseById(4);
        assertEquals(2, verse.getInt(2));
        assertEquals("La semilla crece en la tierra buena.", verse.getString(4));
        verse.close();
    }

    @Test
    public void flagsToggleOnAndOff() {
        // Each toggle returns the flag's new state, so the first call for a verse id gives true.
        assertTrue(store.toggleVerseFlag("1"));
        assertTrue(store.toggleVerseFlag("3"));
        assertTrue(store.isVerseFlagged("1"));
        assertEquals(2, count(store.getFlaggedVerses()));

        // A second toggle on id 1 turns its flag off, leaving only id 3, which getFlaggedVerses
        // returns with the verse id in column 0.
        assertFalse(store.toggleVerseFlag("1"));
        assertFalse(store.isVerseFlagged("1"));
        Cursor flagged = store.getFlaggedVerses();
        assertEquals(1, flagged.getCount());
        assertEquals(3, flagged.getInt(0));
        flagged.close();

        assertFalse(store.isVerseFlagged("99"));
    }

    @Test
    public void marksOfAnyNumberToggleOff() {
        // A mark carries a number, which getMarkedVerses returns in column 6.
        assertTrue(store.toggleVerseMark("2", 2));
        assertTrue(store.toggleVerseMark("5", 3));
        assertTrue(store.isVerseMarked("2"));
        Cursor marked = store.getMarkedVerses();
        assertEquals(2, marked.getCount());
        assertEquals(2, marked.getInt(6));
        marked.close();

        // Toggling again with the same number removes the mark; only verse 5 with mark 3 remains.
        assertFalse(store.toggleVerseMark("2", 2));
        assertFalse(store.isVerseMarked("2"));
        marked = store.getMarkedVerses();
        assertEquals(1, marked.getCount());
        assertEquals(5, marked.getInt(0));
        assertEquals(3, marked.getInt(6));
        marked.close();
    }

    @Test
    public void notesAreInsertedUpdatedListedAndDeleted() {
        // With no note yet, getNote gives null and getNoteId gives 0.
        assertNull(store.getNote(10, 1, 1));
        assertEquals(0, store.getNoteId(10, 1, 1));

        store.saveNote(10, 1, 1, "Primera nota");
        store.saveNote(20, 1, 2, "Segunda nota");
        int id = store.getNoteId(10, 1, 1);
        // Saving again for the same book number, chapter and verse updates the row in place, so
        // its id stays the same.
        store.saveNote(10, 1, 1, "Nota cambiada");
        assertEquals(id, store.getNoteId(10, 1, 1));
        // getNote packs the text, the stored date and the id into one bar-separated string, at
        // indexes 0, 1 and 2.
        String[] note = store.getNote(10, 1, 1).split("\\|");
        assertEquals("Nota cambiada", note[0]);
        assertEquals(String.valueOf(id), note[2]);

        Cursor notes = store.getNotes();
        assertEquals(2, notes.getCount());
        notes.moveToFirst();
        // The book 10 note comes first with verse id 1, then the book 20 note with id 7; column 4
        // holds the verse text and column 7 the note.
        assertEquals(1, notes.getInt(0));
        assertEquals("La luz de la mañana llena el valle.", notes.getString(4));
        assertEquals("Nota cambiada", notes.getString(7));
        // Column 8 is the stored date passed through formatDate and wrapped in parentheses.
        assertEquals("(" + BibleHelper.INSTANCE.formatDate(note[1]) + ")", notes.getString(8));
        notes.moveToNext();
        assertEquals(7, notes.getInt(0));
        assertEquals("Segunda nota", notes.getString(7));
        notes.close();

        // Deleting by the note's id makes getNote null again and leaves one note.
        store.deleteNote(id);
        assertNull(store.getNote(10, 1, 1));
        assertEquals(1, count(store.getNotes()));
    }

    @Test
    public void searchHighlightsMatchesOfAnyCaseInTheChapter() {
        // Matching ignores case, so LUZ finds the two verses of book 1, chapter 1 that contain
        // luz.
        Cursor hits = store.searchVerses(1, 1, "LUZ");
        assertEquals(2, hits.getCount());
        hits.moveToFirst();
        // Each match is wrapped in a highlight span and a font tag, keeping the verse's own
        // lettercase.
        assertEquals("La <span style='background-color: #fff59d'><font color='#1a237e'>luz</font></span>"
                + " de la mañana llena el valle.", hits.getString(4));
        hits.moveToNext();
        assertEquals(3, hits.getInt(0));
        hits.close();

        // A search with no hits, including a term that begins with a parenthesis, returns a closed
        // cursor rather than null, so callers check isClosed.
        assertTrue(store.searchVerses(1, 1, "desierto").isClosed());
        assertTrue(store.searchVerses(1, 1, "(luz").isClosed());
    }

    @Test
    public void subheadingsAreFoundByBookNumberChapterAndVerse() {
        // Looked up by book number, chapter and verse; a verse without a subheading gives null.
        assertEquals("El comienzo del día", store.getSubheading(10, 1, 1));
        assertEquals("La salida del pueblo", store.getSubheading(20, 1, 1));
        assertNull(store.getSubheading(10, 1, 2));
    }

    @Test
    public void commentaryIsNullWithoutItsTable() {
        assertEquals("La nube muestra el camino.", store.getCommentary(20, 1, 2));
        assertEquals("Las aves anuncian el día.", store.getCommentary(10, 1, 3));

        // Drops the table through a second connection while the store stays open; the store then
        // answers null instead of throwing.
        SQLiteDatabase other = SQLiteDatabase.openDatabase(MainActivityTest.DATABASE.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        other.execSQL("DROP TABLE comentarios");
        other.close();
        assertNull(store.getCommentary(20, 1, 2));
    }

    @Test
    public void blessVersesRotateUntilEachWasSent() {
        // Each call yields five strings, with the book name at index 3 and the verse text at index
        // 4. The set ignores order, so it holds three lists only if no row is repeated.
        Set<List<String>> sent = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            sent.add(new ArrayList<>(store.getBlessVerse()));
        }

        Set<List<String>> expected = new HashSet<>(Arrays.asList(
                Arrays.asList("2", "1", "1", "Génesis", "El río corre hacia el mar sin descanso."),
                Arrays.asList("1", "2", "1", "Éxodo", "El pueblo camina por el desierto de noche."),
                Arrays.asList("1", "3", "1", "Levítico", "La mesa se prepara con pan y aceite.")));
        assertEquals(expected, sent);
        // Read back on a separate connection, all three bless rows are marked sent after the three
        // calls.
        SQLiteDatabase other = SQLiteDatabase.openDatabase(MainActivityTest.DATABASE.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(3, count(other.rawQuery("SELECT id FROM bless WHERE sent = 1", null)));
        other.close();
    }

    @Test
    public void openAndCloseAreCounted() {
        // Opens and closes are counted, so this extra pair leaves the open from startAndOpen in
        // place and the store still answers.
        store.openDatabase();
        store.closeDatabase();
        assertTrue(store.isOpen());
        assertEquals(3, store.getBookCount());
        // This close matches the open from startAndOpen, bringing the count to zero, so the file
        // closes.
        store.closeDatabase();
        assertFalse(store.isOpen());

        // An open without a matching close keeps the file open until close.
        store.openDatabase();
        store.openDatabase();
        store.closeDatabase();
        assertTrue(store.isOpen());
        // close ends the connection whatever the count, here with one open still unmatched.
        store.close();
        assertFalse(store.isOpen());
    }

    /**
     * Reads the row count and closes the cursor, for checks that need only the count.
     */
    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}

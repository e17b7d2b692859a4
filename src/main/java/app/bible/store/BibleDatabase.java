package app.bible.store;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import biblia.evangelica.AppState;
import biblia.evangelica.R;
import biblia.evangelica.util.ErrorLogger;
import biblia.evangelica.util.BibleHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class BibleDatabase extends SQLiteOpenHelper {

    private static BibleDatabase instance;
    private AtomicInteger openCount = new AtomicInteger();
    private Context context;
    private boolean upgraded;
    private SharedPreferences sharedPreferences;
    private SQLiteDatabase db;
    private final BibleHelper helper = BibleHelper.INSTANCE;
    private final ErrorLogger logger = ErrorLogger.INSTANCE;

    public BibleDatabase(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
        sharedPreferences = helper.getPreferences(context);
        // prepareDatabase uses this cached value, while applyUpdate and getBlessVerse re-read the
        // preference.
        upgraded = sharedPreferences.getBoolean("isUpgraded", false);
        // Every decrypt call in this class uses the key loaded here.
        AppState.key = sharedPreferences.getString("irebeleiFlech", "DEFAULT");
        // Makes the app's databases folder, where copyFromAssets writes the file on a device.
        context.getDatabasePath("bible.db");
    }


    /**
     * Reads the whole stream as UTF-8 text. The stream is closed even when reading throws.
     */
    private static String readStream(InputStream is) throws IOException {
        Writer writer = new StringWriter();

        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return writer.toString();
    }

    /**
     * Only the first call builds the instance, so the Context passed then is the one kept.
     */
    public static synchronized BibleDatabase getInstance(Context context) {
        if (null == instance) {
            instance = new BibleDatabase(context);
        }
        return instance;
    }

    /**
     * Left empty: the file is copied from assets or extended by applyUpdate, not built by the
     * helper.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Copies the bundled database on first run, or applies the bless update to an existing file,
     * off the main thread.
     */
    private class CopyDatabaseTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // A freshly copied file is flagged as upgraded, so applyUpdate is skipped for it.
            if (!databaseExists()) {
                copyFromAssets();
                sharedPreferences.edit()
                        .putBoolean("isUpgraded", true)
                        .apply();
            } else {
                applyUpdate();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread after the copy or update has finished, so the ready flags
            // are never set before the data is in place.
            sharedPreferences.edit()
                    .putBoolean("bsofrimAceit", true)
                    .apply();
            AppState.dataReady = true;
            // bookTotal is computed once; 0 means it has not been stored yet. getBookCount does
            // not open the database itself, hence the paired open and close around it.
            if (sharedPreferences.getInt("bookTotal", 0) == 0) {
                openDatabase();
                sharedPreferences.edit()
                        .putInt("bookTotal", getBookCount())
                        .apply();
                closeDatabase();
            }
        }
    }

    private void copyFromAssets() {
        try {
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = assetManager.open("bible.db");
            // This path must match the one used in databaseExists and openDatabase.
            OutputStream outputStream = new FileOutputStream("data/data/biblia.evangelica/databases/bible.db");
            byte[] buffer = new byte[1024];
            int length;
            // The loop ends when read returns 0 or -1.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            logger.log(context, "DB Helper", "Copy db file", "Error: " + e);
            // Rethrown as an Error so the copy failure stops doInBackground before isUpgraded is
            // set.
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    private void applyUpdate() {
        /* Update database...
         * Perform check to detect a new update was applied.
         */
        upgraded = sharedPreferences.getBoolean("isUpgraded", false);
        if (!upgraded) {
            try {
                openDatabase();
                // Non-exclusive under WAL, so readers are not blocked while the bless rows load.
                db.beginTransactionNonExclusive();
                // getBlessVerse reads this table by column position (0 to 4), so the column order
                // must not change.
                db.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");
                // Update bible.db with bless verse data
                String queries = readStream(context.getResources().getAssets().open("bless.sql"));
                // Each line of bless.sql is executed as one statement, so the asset must hold
                // exactly one complete statement per line.
                Scanner scanner = new Scanner(queries);
                while (scanner.hasNextLine()) {
                    final String sql = scanner.nextLine();
                    db.execSQL(sql);
                }
                scanner.close();
            } catch (IOException e) {
                logger.log(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
                closeDatabase();
                // Because this is in finally, the flag is set even after an IOException, so the
                // body of this method runs at most once.
                sharedPreferences.edit()
                        .putBoolean("isUpgraded", true)
                        .apply();
            }
        }
    }

    private boolean databaseExists() {
        SQLiteDatabase db = null;
        boolean databaseExists = true;
        try {
            String myPath = "data/data/biblia.evangelica/databases/bible.db";
            File database = new File(myPath);
            if (!database.exists() || database.isDirectory()) {
                databaseExists = false;
            } else {
                db = SQLiteDatabase.openDatabase(myPath, null,
                        SQLiteDatabase.OPEN_READWRITE);
                db.setLocale(Locale.getDefault());
                db.setLockingEnabled(true);
                // Stamps version 1, the same version passed to the SQLiteOpenHelper constructor.
                db.setVersion(1);
            }
        } catch (SQLiteException e) {
            logger.log(context, "DB Helper", "Db exists?", "Error: " + e);
        }
        if (db != null) {
            db.close();
        }
        // True only when the file exists, is not a directory and opened without an
        // SQLiteException. If the open throws, db stays null and this returns false.
        return db != null ? databaseExists : false;
    }

    public void prepareDatabase() {
        // Fast path: the file is already present and the cached flag says it is upgraded, so no
        // background work is needed. Otherwise CopyDatabaseTask either copies or updates.
        if (databaseExists() && upgraded) {
            sharedPreferences.edit()
                    .putBoolean("bsofrimAceit", true)
                    .apply();
            AppState.dataReady = true;
        } else {
            new CopyDatabaseTask().execute();
        }
    }

    /**
     * Toggle the flag on a given verse.
     *
     * @param verseId Unique id for given verse.
     * @return New flagged state of the verse
     */
    public boolean toggleVerseFlag(final String verseId) {
        boolean verseFlagged;
        ContentValues flag = new ContentValues();
        // The current state is read first and the opposite value is written.
        if (!isVerseFlagged(verseId)) {
            flag.put("bis", "1");
            verseFlagged = true;
        } else {
            flag.put("bis", "0");
            verseFlagged = false;
        }
        try {
            db.beginTransaction();
            String[] args = {verseId};
            db.update("versiculos", flag, "_id = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return verseFlagged;
    }

    /**
     * Check whether a given verse is flagged.
     *
     * @param verseId Unique id for given verse.
     * @return Flagged state of the verse
     */
    public boolean isVerseFlagged(final String verseId) {
        boolean verseFlagged = false;
        Cursor c;
        String[] fields = {"bis"};
        String[] args = {verseId};
        c = db.query("versiculos", fields, "_id = ?", args, null, null, null);
        if ((c != null) && (c.moveToFirst())) {
            // Only the stored value "1" counts as flagged. When no row matches the id, the verse
            // reads as unflagged.
            if (c.getString(0).equals("1")) {
                verseFlagged = true;
            }
        }
        if (c != null) {
            c.close();
        }
        return verseFlagged;
    }

    /**
     * Toggle the mark on a given verse.
     *
     * @param verseId    Unique id for given verse
     * @param markNumber Mark value to store
     * @return Verse marked state
     */
    public boolean toggleVerseMark(final String verseId, int markNumber) {
        boolean verseMarked;
        ContentValues mark = new ContentValues();
        // toggleVerseMark stores markNumber when marking and 0 when clearing. getMarkedVerses
        // selects mark != 0, so a markNumber of 0 leaves the verse out of that list.
        if (!isVerseMarked(verseId)) {
            mark.put("mark", markNumber);
            verseMarked = true;
        } else {
            mark.put("mark", "0");
            verseMarked = false;
        }

        try {
            db.beginTransaction();
            String[] args = {verseId};
            db.update("versiculos", mark, "_id = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return verseMarked;
    }

    /**
     * Check if the given verse is marked
     *
     * @param verseId Unique id for given verse
     * @return Marked state for given verse
     */
    public boolean isVerseMarked(final String verseId) {
        boolean verseMarked = false;
        Cursor c;
        String[] fields = {"mark"};
        String[] args = {verseId};
        c = db.query("versiculos", fields, "_id = ?", args, null, null, null);
        // When no row matches the id, the verse reads as unmarked. Any mark number but 0 counts.
        if ((c != null) && (c.moveToFirst())) {
            if (c.getInt(0) != 0) {
                verseMarked = true;
            }
        }
        if (c != null) {
            c.close();
        }
        return verseMarked;
    }

    /**
     * Close the data access object.
     */
    @Override
    public synchronized void close() {
        if (db != null) {
            db.close();
        }
        super.close();
    }

    /**
     * Get a book name, cached in the preferences.
     *
     * @param id Book's index in the book table
     */
    public String getBookName(final int id) {
        // A null value means the name is not cached yet. Once the decrypted name is stored under
        // this key it is served from preferences and never queried again. For example, id 3 uses
        // the key "igloriarOcupa_3".
        String bookName = sharedPreferences.getString("igloriarOcupa_" + id, null);
        if (bookName == null) {
            if ((db == null) || (!db.isOpen())) {
                openDatabase();
            }

            if ((db != null) && (db.isOpen())) {
                Cursor cursor = db.rawQuery(
                        "SELECT nombre FROM libros WHERE _id = "
                                + id, null);
                if ((cursor != null) && (cursor.moveToFirst())) {
                    bookName = helper.decrypt(cursor.getString(0), AppState.key);
                    sharedPreferences.edit()
                            .putString("igloriarOcupa_" + id, bookName)
                            .apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookName;
    }

    /**
     * Get the book id of a book given its number
     *
     * @param bookNumber The book number in the standard Bible book order
     * @return the Id of the corresponding book
     */
    public int getBookId(final int bookNumber) {
        // 0 marks a cache miss. When no row matches, 0 is returned and nothing is cached.
        int bookId = sharedPreferences.getInt("xtemposCarta_" + bookNumber, 0);
        if (bookId == 0) {
            if ((db == null) || (!db.isOpen())) {
                openDatabase();
            }

            if ((db != null) && (db.isOpen())) {
                Cursor cursor = db.rawQuery(
                        "SELECT _id FROM libros WHERE book_number = "
                                + bookNumber, null);
                if ((cursor != null) && (cursor.moveToFirst())) {
                    bookId = cursor.getInt(0);
                    sharedPreferences.edit()
                            .putInt("xtemposCarta_" + bookNumber, bookId)
                            .apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookId;
    }

    /**
     * Get the book number of a book given its Id
     *
     * @param bookId The id in the book order
     * @return The book number of the corresponding book
     */
    public int getBookNumber(final int bookId) {
        // 0 marks a cache miss, so a stored book_number of 0 would be queried again on every call.
        int bookNumber = sharedPreferences.getInt("rtsxygErguers_" + bookId, 0);
        if (bookNumber == 0) {
            if ((db == null) || (!db.isOpen())) {
                openDatabase();
            }

            if ((db != null) && (db.isOpen())) {
                Cursor cursor = db.rawQuery(
                        "SELECT book_number FROM libros WHERE _id = "
                                + bookId, null);
                if ((cursor != null) && (cursor.moveToFirst())) {
                    bookNumber = cursor.getInt(0);
                    sharedPreferences.edit()
                            .putInt("rtsxygErguers_" + bookId, bookNumber)
                            .apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookNumber;
    }

    /**
     * Get the name of a book given its number
     *
     * @param bookNumber The book number in the standard Bible book order
     * @return the name of the corresponding book
     */
    public String getBookNameByNumber(final int bookNumber) {
        String bookName = sharedPreferences.getString("vdescalErigiu_" + bookNumber, null);
        if (bookName == null) {
            if ((db == null) || (!db.isOpen())) {
                openDatabase();
            }

            if ((db != null) && (db.isOpen())) {
                Cursor cursor = db.rawQuery(
                        "SELECT nombre FROM libros WHERE book_number = "
                                + bookNumber, null);
                if ((cursor != null) && (cursor.moveToFirst())) {
                    bookName = helper.decrypt(cursor.getString(0), AppState.key);
                    sharedPreferences.edit()
                            .putString("vdescalErigiu_" + bookNumber, bookName)
                            .apply();

                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookName;
    }

    /**
     * Get a range of books
     *
     * @param first The id of the first book in the range
     * @param last  The id of the last book in the range
     * @return a cursor over the books, or null if the database is not open
     */
    public Cursor getBooks(final int first, final int last) {
        Cursor cursor = null;
        String[] columns = {"_id", "nombre"};
        if ((db == null) || (!db.isOpen())) {
            openDatabase();
        }

        if ((db != null) && (db.isOpen())) {
            // BETWEEN includes both ends. For example, first 1 and last 3 returns three books when
            // those ids exist.
            cursor = db.query("libros", columns,
                    "_id BETWEEN " + first + " AND " + last,
                    null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        return cursor;
    }

    /**
     * Get one row per chapter of a book
     *
     * @param bookId The id of the book whose chapters are listed
     * @return a cursor over the chapters of the book
     */
    public Cursor getChapters(final int bookId) {
        Cursor cursor = null;
        String[] columns = {"_id", "capitulo"};
        // Grouping by capitulo gives one row per chapter.
        cursor = db.query("versiculos", columns,
                "libro = " + bookId,
                null, "capitulo", null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Get book total used for the Table of Contents list.
     *
     * @return book total
     */
    public int getBookCount() {
        int totalBooks = 0;
        Cursor cursor;
        if (db != null) {
            // Returns 0 when db is null, because this method does not open the database.
            cursor = db.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
            if (cursor != null && cursor.moveToFirst()) {
                totalBooks = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return totalBooks;
    }

    /**
     * Get total chapters in a book
     *
     * @param bookId The id of the book to count chapters from
     * @return total chapters in the given book
     */
    public int getChapterCount(final int bookId) {
        // A book with zero chapters is never cached and is counted again on each call.
        int chapterCount = sharedPreferences.getInt("wserenFormara_" + bookId, 0);
        if (chapterCount == 0) {
            if ((db == null) || (!db.isOpen())) {
                openDatabase();
            }

            if ((db != null) && (db.isOpen())) {
                Cursor cursor = db.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + bookId, null);
                if ((cursor != null) && (cursor.moveToFirst())) {
                    chapterCount = cursor.getInt(0);
                    sharedPreferences.edit()
                            .putInt("wserenFormara_" + bookId, chapterCount)
                            .apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return chapterCount;
    }

    /**
     * Get a cursor for all verses in a given chapter for a given book.
     *
     * @param bookId  the book to get the verses from
     * @param chapter the chapter to get the verses from
     * @return all the verses in a given chapter
     */
    public Cursor getVerses(final int bookId, final int chapter) {

        sharedPreferences = helper.getPreferences(context);

        MatrixCursor versiculos = null;
        Cursor c;
        String[] columns;
        String[] fields;

        columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        // An in-memory cursor holds the decrypted texto. It is never null and has zero rows when
        // the chapter is empty.
        versiculos = new MatrixCursor(columns);
        fields = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        // Requires db to be open already; this method does not call openDatabase.
        c = db.query("versiculos", fields, "libro = " + bookId
                + " AND capitulo = "
                + chapter, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String verse = c.getString(c.getColumnIndexOrThrow("texto"));
                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                int number = c.getInt(c.getColumnIndexOrThrow("numero"));
                int chap = c.getInt(c.getColumnIndexOrThrow("capitulo"));
                int book = c.getInt(c.getColumnIndexOrThrow("libro"));
                String decrypted = helper.decrypt(verse, AppState.key);
                int bis = c.getInt(c.getColumnIndexOrThrow("bis"));
                int mark = c.getInt(c.getColumnIndexOrThrow("mark"));
                versiculos.addRow(new Object[]{id, number, chap, book, decrypted, bis, mark});
                c.moveToNext();
            }
            c.close();
        }
        return versiculos;
    }

    /**
     * Get a single verse using the verse id
     *
     * @param id the id of a given verse
     * @return the selected verse object
     */
    public Cursor getVerseById(final int id) {
        Cursor c = null;
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        // texto is returned as stored, not decrypted, and the mark column is not included.
        c = db.query("versiculos", columns, "_id = " + id,
                null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Open the database for the first caller and set the journal mode to Write-Ahead Logging.
     */
    public void openDatabase() {
        // Opens are reference-counted so nested callers share one handle. Only the call that moves
        // the count from 0 to 1 opens the file. For example, open, open, close leaves the count at
        // 1 and the database stays open; the second close brings it to 0. Every call must be
        // paired with closeDatabase.
        if (openCount.incrementAndGet() == 1) {
            try {
                String myPath = "data/data/biblia.evangelica/databases/bible.db";
                db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
                // Write-ahead logging lets reads run alongside the writes done in transactions.
                db.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.log(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    /**
     * Close the database once the last caller has released it.
     */
    public void closeDatabase() {
        // Closes only when the last paired caller releases. A close without a matching open drives
        // the count below zero, and the next openDatabase then does not reach 1 and does not
        // reopen.
        if (openCount.decrementAndGet() == 0) {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Check whether the database is open.
     *
     * @return true if open
     */
    public boolean isOpen() {
        if (db != null) {
            return db.isOpen();
        }
        return false;
    }

    /**
     * Get a cursor for all marked verses.
     *
     * @return a cursor with all marked verses
     */
    public Cursor getMarkedVerses() {
        Cursor c;
        String[] fields;
        fields = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        // texto is returned as stored, not decrypted.
        c = db.query("versiculos", fields,
                "mark != 0",
                null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Get a cursor for all flagged verses.
     *
     * @return a cursor with all flagged verses
     */
    public Cursor getFlaggedVerses() {
        Cursor c;
        String[] fields;
        fields = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        // texto is returned as stored, not decrypted.
        c = db.query("versiculos", fields,
                "bis = 1",
                null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Get all saved notes.
     *
     * @return Cursor to notes
     */
    public Cursor getNotes() {
        MatrixCursor notas = null;
        Cursor c = null;
        String[] noteColumns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"};
        notas = new MatrixCursor(noteColumns);
        String[] fields = {"_id", "book_number", "chapter", "verse", "text", "date"};
        Cursor cursor = db.query("notas", fields, null, null, null, null, "_id");
        if (cursor != null) {
            cursor.moveToFirst();
            String text;
            String date;
            while (!cursor.isAfterLast()) {
                int bookNumber = cursor.getInt(cursor.getColumnIndexOrThrow("book_number"));
                int chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
                int verse = cursor.getInt(cursor.getColumnIndexOrThrow("verse"));
                // Notes store a book number, which getVerse maps to the libros id.
                if (c != null) {
                    c.close();
                }
                c = getVerse(bookNumber, chapter, verse);
                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                int number = c.getInt(c.getColumnIndexOrThrow("numero"));
                int chap = c.getInt(c.getColumnIndexOrThrow("capitulo"));
                int book = c.getInt(c.getColumnIndexOrThrow("libro"));
                // texto is copied as stored, unlike getVerses, which decrypts it.
                String verseText = c.getString(c.getColumnIndexOrThrow("texto"));
                int bis = c.getInt(c.getColumnIndexOrThrow("bis"));
                int mark = c.getInt(c.getColumnIndexOrThrow("mark"));
                text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
                // The formatted date is wrapped in parentheses for display.
                date = "(" + helper.formatDate(cursor.getString(cursor.getColumnIndexOrThrow("date"))) + ")";
                notas.addRow(new Object[]{id, number, chap, book, verseText, bis, mark, text, date});
                cursor.moveToNext();
            }
            cursor.close();
        }
        if (c != null) {
            c.close();
        }
        return notas;
    }

    /**
     * Get search results from database.
     *
     * @param bookId  the book to get the verses from
     * @param chapter the chapter to get the verses from
     * @param query   the user search query
     * @return Cursor containing search results.
     */
    public Cursor searchVerses(final int bookId, final int chapter, final String query) {
        MatrixCursor versiculos;
        Cursor c;
        // Masking with 0xffffff drops the alpha byte so only RGB goes into the HTML colour. For
        // example, 0xFF336699 becomes "336699".
        int color = ContextCompat.getColor(context, R.color.csabiosAcaso) & 0xffffff;
        String foregroundColor = Integer.toHexString(color);
        color = ContextCompat.getColor(context, R.color.llivrarPrisoe) & 0xffffff;
        String backgroundColor = Integer.toHexString(color);

        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        versiculos = new MatrixCursor(columns);
        // Searches only one chapter, on the text already decrypted by getVerses.
        c = getVerses(bookId, chapter);
        if (c != null) {
            int hits = 0;
            c.moveToFirst();
            String text;
            while (!c.isAfterLast()) {
                text = c.getString(c.getColumnIndexOrThrow("texto"));
                // The query is matched as literal text, ignoring case, and $0 wraps each whole
                // match in the highlight markup.
                String queryText = text
                        .replaceAll("(?i)" + Pattern.quote(query),
                                "<span style='background-color: #" + backgroundColor + "'><font color='#"
                                        + foregroundColor + "'>$0</font></span>");
                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                int number = c.getInt(c.getColumnIndexOrThrow("numero"));
                int chap = c.getInt(c.getColumnIndexOrThrow("capitulo"));
                int book = c.getInt(c.getColumnIndexOrThrow("libro"));
                int bis = c.getInt(c.getColumnIndexOrThrow("bis"));
                int mark = c.getInt(c.getColumnIndexOrThrow("mark"));
                // A verse is kept only if the replacement changed it, which means at least one
                // match was found.
                if (!queryText.equals(text)) {
                    versiculos.addRow(new Object[]{id, number, chap, book, queryText, bis, mark});
                    hits++;
                }
                c.moveToNext();
            }
            // With zero hits the returned cursor is already closed, so callers must check isClosed
            // before reading it.
            if (hits == 0) {
                versiculos.close();
            }
        }
        return versiculos;
    }

    /**
     * Get a single verse using the verse book and chapter number
     *
     * @param bookNumber  the book number of the verse to fetch
     * @param chapter     the chapter number of a given verse
     * @param verseNumber the verse number of a given verse
     * @return the selected verse object
     */
    public Cursor getVerse(final int bookNumber, final int chapter, final int verseNumber) {
        Cursor c = null;
        // The book number is translated to the libros _id before querying.
        int bookId = getBookId(bookNumber);
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        c = db.query("versiculos", columns, "libro = " + bookId
                        + " AND capitulo = "
                        + chapter + " AND numero = " + verseNumber, null,
                null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Retrieve a note from the database to display to the user.
     *
     * @param bookNumber book reference to current note.
     * @param chapter    chapter reference to current note.
     * @param verse      verse reference to current note.
     * @return note text, date and id joined by "|", or null if there is no note.
     */
    public String getNote(final int bookNumber, final int chapter, final int verse) {
        String note = null;
        Cursor curNote = db.rawQuery(
                "SELECT _id,text,date FROM notas WHERE book_number = "
                        + bookNumber + " AND chapter = "
                        + chapter + " AND verse = "
                        + verse, null);
        if (curNote != null && curNote.moveToFirst()) {
            // The parts are ordered text, date, id, even though the query selects _id first.
            note = curNote.getString(1) + "|" + curNote.getString(2) + "|" + curNote.getString(0);
        }
        if (curNote != null) {
            curNote.close();
        }
        return note;
    }

    /**
     * Get an existing note id from the database.
     *
     * @param bookNumber book reference to current note.
     * @param chapter    chapter reference to current note.
     * @param verse      verse reference to current note.
     * @return id note Id from current verse.
     */
    public int getNoteId(final int bookNumber, final int chapter, final int verse) {
        // 0 means the verse has no note; saveNote relies on this to choose between insert and
        // update.
        int id = 0;
        Cursor c = db.rawQuery(
                "SELECT _id FROM notas WHERE book_number = "
                        + bookNumber + " AND chapter = "
                        + chapter + " AND verse = "
                        + verse, null);
        if (c != null && c.moveToFirst()) {
            id = c.getInt(0);
        }
        if (c != null) {
            c.close();
        }
        return id;
    }

    /**
     * Save a note to the database, replacing the existing note of the verse.
     *
     * @param bookNumber reference to current note.
     * @param chapter    reference to current note.
     * @param verse      reference to current note.
     * @param text       note text.
     */
    public void saveNote(final int bookNumber, final int chapter, final int verse, final String text) {
        // Stored as text in this pattern; getNotes passes it on to helper.formatDate.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date noteDate = new Date();
        int id = getNoteId(bookNumber, chapter, verse);
        ContentValues notes = new ContentValues();
        notes.put("book_number", bookNumber);
        notes.put("chapter", chapter);
        notes.put("verse", verse);
        notes.put("text", text);
        notes.put("date", sdf.format(noteDate));
        // Choosing insert or update by the existing id keeps one note per verse when saved through
        // this method.
        if (id == 0) {
            try {
                db.beginTransaction();
                db.insert("notas", null, notes);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            try {
                db.beginTransaction();
                db.update("notas", notes, "_id = " + id, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Delete an existing note
     *
     * @param id note id to be deleted
     */
    public void deleteNote(final int id) {
        try {
            db.beginTransaction();
            db.delete("notas", "_id = " + id, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Check if table exists inside db.
     *
     * @param db        database instance
     * @param tableName table name to check.
     * @return table exists.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor;
        cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
        if (cursor != null) {
            // Only the row count matters here, so the cursor is never moved.
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Retrieve a cabezal (if exists) from the database to display to the user.
     *
     * @param bookNumber book reference to current note.
     * @param chapter    chapter reference to current note.
     * @param verse      verse reference to current note.
     * @return cabezal (if exists) from current verse.
     */
    public String getSubheading(final int bookNumber, final int chapter, final int verse) {
        String subheading = null;
        // Creates an empty table when it is missing, so the SELECT below returns no row instead of
        // failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS cabezales " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");
        Cursor curSubheading = db.rawQuery("SELECT subheading FROM cabezales WHERE book_number = "
                + bookNumber + " AND chapter = "
                + chapter + " AND verse = "
                + verse, null);
        if (curSubheading != null && curSubheading.moveToFirst()) {
            subheading = helper.decrypt(curSubheading.getString(0), AppState.key);
        }
        if (curSubheading != null) {
            curSubheading.close();
        }
        return subheading;
    }

    /**
     * Retrieve a commentary (if exists) from the database to display to the user.
     *
     * @param bookNumber book reference to current note.
     * @param chapter    chapter reference to current note.
     * @param verse      verse reference to current note.
     * @return commentary (if exists) from current verse.
     */
    public String getCommentary(final int bookNumber, final int chapter, final int verse) {
        String comment = null;

        // comentarios is optional; without it the result is null.
        if (tableExists(db, "comentarios")) {
            Cursor c = db.rawQuery("SELECT text FROM comentarios WHERE book_number = "
                    + bookNumber + " AND chapter_number_from = "
                    + chapter + " AND verse_number_from = "
                    + verse, null);
            if (c != null && c.moveToFirst()) {
                comment = helper.decrypt(c.getString(0), AppState.key);
            }
            if (c != null) {
                c.close();
            }
        }
        return comment;
    }

    /**
     * Retrieve a random verse from the database to display to the user.
     *
     * @return random verse data ArrayList.
     */
    public ArrayList<String> getBlessVerse() {
        ArrayList<String> verse = new ArrayList<>();
        Cursor curVerse = null, nextVerse = null;

        upgraded = sharedPreferences.getBoolean("isUpgraded", false);
        if (db != null) {
            if (upgraded && tableExists(db, "bless")) {
                try {
                    // Picks the least-sent verse, with ties broken at random, so verses rotate
                    // evenly. For example, with sent counts 0, 0 and 1, one of the two zero rows
                    // is returned.
                    nextVerse = db.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    if (nextVerse != null && nextVerse.moveToFirst()) {
                        // Fetch bless verse from db
                        int nextBook = nextVerse.getInt(1), nextChapter = nextVerse.getInt(2), nextVerseNumber = nextVerse.getInt(3);

                        // The bless row holds a book number; getVerse maps it to the libros id
                        // through getBookId.
                        curVerse = getVerse(nextBook, nextChapter, nextVerseNumber);
                        if (curVerse != null && curVerse.moveToFirst()) {
                            // Add verse to final verse ArrayList
                            verse.add(curVerse.getString(curVerse.getColumnIndexOrThrow("numero")));
                            verse.add(curVerse.getString(curVerse.getColumnIndexOrThrow("libro")));
                            verse.add(curVerse.getString(curVerse.getColumnIndexOrThrow("capitulo")));
                            verse.add(getBookName(Integer.parseInt(curVerse.getString(curVerse.getColumnIndexOrThrow("libro")))));
                            verse.add(helper.decrypt(curVerse.getString(curVerse.getColumnIndexOrThrow("texto")), AppState.key));

                            // Update verse on bless table before we return the instance of it
                            ContentValues blessVerse = new ContentValues();
                            // Raising sent moves this verse behind the others for the next ORDER
                            // BY sent pick.
                            blessVerse.put("sent", nextVerse.getInt(4) + 1);
                            String where = "id=?";
                            String[] whereArgs = {String.valueOf(nextVerse.getInt(0))};
                            try {
                                db.beginTransaction();
                                db.update("bless", blessVerse, where, whereArgs);
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                        }
                    }
                    if (curVerse != null) {
                        curVerse.close();
                    }
                    if (nextVerse != null) {
                        nextVerse.close();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // We couldn't fetch the next verse. Try it again.
                if (verse.isEmpty()) {
                    // Retries by recursion. AppState.retryCount is only incremented in this
                    // method, so at most 10 retries happen across all calls, not per call.
                    AppState.retryCount++;
                    if (AppState.retryCount < 10) {
                        verse = getBlessVerse();
                    }
                }
                // Apply the update when the bless table is missing
            } else if (!tableExists(db, "bless")) {
                applyUpdate();
            }
        }
        return verse;
    }

}

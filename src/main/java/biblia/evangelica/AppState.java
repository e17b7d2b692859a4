package biblia.evangelica;

/**
 * State shared across the app for the life of its process.
 */
public class AppState {

    /** Key handed to BibleHelper.decrypt; loaded by BibleDatabase. */
    public static String key;

    /** Set once the bundled database is copied or updated and ready to read. */
    public static boolean dataReady;

    /** Retries of BibleDatabase.getBlessVerse, counted over all its calls. */
    public static int retryCount;
}

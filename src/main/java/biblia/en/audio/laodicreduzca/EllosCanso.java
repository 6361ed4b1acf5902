package biblia.en.audio.laodicreduzca;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.bible.BibleDatabase;
import biblia.en.audio.R;

/**
 * The app's content provider: books of the three home tabs, chapters and verses of a book, and
 * the marked verses, all read through BibleDatabase.
 */
public class EllosCanso extends ContentProvider {

    private static final String AUTHORITY = "biblia.en.audio.provider";

    private static EllosCanso instance;

    // the screens compare the tab Uris with ==, so they are read from this one instance
    public final Uri firstTabUri = Uri.parse("content://" + AUTHORITY + "/books/all");
    public final Uri secondTabUri = Uri.parse("content://" + AUTHORITY + "/books/first");
    public final Uri thirdTabUri = Uri.parse("content://" + AUTHORITY + "/books/second");
    public final Uri highlightsUri = Uri.parse("content://" + AUTHORITY + "/highlights");
    public final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/verses");

    public EllosCanso() {
        // the first one made stays: a provider the system makes after a screen read the tab Uris
        // (on first query) must not swap them, or the home screen's swipe matches no tab
        if (instance == null) {
            instance = this;
        }
    }

    /**
     * If the system has not made the provider yet, this makes a plain instance. Its Uris can be
     * used, but getContext() is null on it, so query would fail.
     */
    public static synchronized EllosCanso getInstance() {
        if (instance == null) {
            instance = new EllosCanso();
        }

        return instance;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * For contentUri the book id comes in sortOrder; a null selection lists the book's chapters,
     * otherwise selection is the chapter whose verses are listed.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        BibleDatabase database = BibleDatabase.getInstance(getContext().getApplicationContext());
        database.openDatabase();

        // The second tab lists books 1 to this number and the third tab lists the rest. With 10
        // and a total of 25, that gives books 1–10 and 11–25. A string that is not a number throws
        // NumberFormatException.
        int firstTestament = Integer.parseInt(getContext().getString(R.string.dcongreOfrez));
        Cursor cursor;

        if (uri.equals(contentUri)) {
            // Here sortOrder carries the book id, not an ORDER BY. A null or non-numeric value
            // throws NumberFormatException.
            int book = Integer.parseInt(sortOrder);
            cursor = selection == null ? database.getChaptersCursor(book)
                    : database.getChapterVerses(book, Integer.parseInt(selection));
        } else if (uri.equals(highlightsUri)) {
            cursor = database.getMarkedVersesCursor();
        } else if (uri.equals(secondTabUri)) {
            cursor = database.getBooksCursor(1, firstTestament);
        } else if (uri.equals(thirdTabUri)) {
            cursor = database.getBooksCursor(firstTestament + 1, database.countBooks());
        } else {
            // Any other Uri, firstTabUri included, lists every book.
            cursor = database.getBooksCursor(1, database.countBooks());
        }

        if (cursor != null) {
            // Lets observers of this Uri requery when a change is notified on it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

package app.bible;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import biblia.en.audio.R;
import biblia.en.audio.SepamosMurio;
import biblia.en.audio.util.AppHelper;
import biblia.en.audio.util.AnalyticsTracker;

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
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * A single helper around one bundled "bible.db" file. The schema is not created by
 * SQLiteOpenHelper. The file is copied from assets on first run and opened directly. Query methods
 * use the shared db field, so callers open it with openDatabase() and balance that with
 * closeDatabase().
 */
public class BibleDatabase extends SQLiteOpenHelper {
    private static BibleDatabase instance;
    // instancia de las clases ayudantes
    private final AppHelper appPrefs = AppHelper.INSTANCE;
    private final AnalyticsTracker logger = AnalyticsTracker.INSTANCE;
    /**
     * Counts openDatabase() calls not yet balanced. The connection closes only when this falls
     * back to 0.
     */
    private AtomicInteger openCount = new AtomicInteger();
    private SharedPreferences prefs;
    private SQLiteDatabase db;
    private Context context;
    /**
     * Mirrors the "isUpgraded" preference. It becomes true right after a fresh asset copy, or
     * after the bless upgrade succeeds.
     */
    private boolean upgraded;


    public BibleDatabase(Context context) {
        // Version 1 matches the user version written in databaseExists(). The helper's own create
        // and upgrade callbacks do nothing.
        super(context, "bible.db", null, 1);
        this.context = context;

        this.prefs = appPrefs.getPreferences(context, "VolverDicie");
        this.upgraded = prefs.getBoolean("isUpgraded", false);

        // obtenemos el estilo de texto guardado en las preferencias
        SepamosMurio.selectedStyle = prefs.getString("pazketernDejara", "DEFAULT");

        File dbPath = context.getDatabasePath("bible.db");

        if (dbPath != null)
            String.valueOf(dbPath);
    }

    /**
     * Crea e inicializa la estancia de la base de datos
     * @param context Contexto de la aplicación
     * @return Una instancia unica de la base de datos
     */
    public synchronized static BibleDatabase getInstance(Context context) {
        // Synchronized so two threads racing here can never build two helpers with separate open
        // counters.
        if(instance == null) {
            instance = new BibleDatabase(context);
        }

        return instance;
    }

    /*
     * Asynctask to create the db and copy existing database file from assets
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {
        SetupTask(BibleDatabase dbHelper) {
            WeakReference<BibleDatabase> weakRef = new WeakReference<>(dbHelper);
        }

        /**
         * Runs off the main thread because the asset copy or the bless script can take long. A
         * fresh copy is flagged as upgraded without running the bless script, so the copied file
         * is expected to hold the bless table already.
         */
        @Override
        protected Void doInBackground(Void... args) {
            boolean dbExists = databaseExists();

            if (!dbExists) {
                // On an I/O failure the copy throws an Error, which ends the task before the
                // upgrade flag below is set.
                copyDatabaseFromAssets();

                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                // we have a db, add the blessing table if not upgraded yet
                runBlessUpgrade();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the copy or upgrade. The readiness flags are set only
            // here, so nothing should use the database before setup ends.
            super.onPostExecute(result);

            prefs.edit().putBoolean("zhallabHsxbq", true).apply();
            SepamosMurio.databaseReady = true;

            // set books total to preferences
            int bookTotal = prefs.getInt("bookTotal", 0);

            // 0 means never counted. A file with no books would be counted again on every setup.
            if (bookTotal == 0) {
                // countBooks() returns 0 while no connection is open, so it opens one first, and
                // the close below balances it.
                openDatabase();

                bookTotal = countBooks();

                prefs.edit().putInt("bookTotal", bookTotal).apply();

                closeDatabase("rfisicAlienta");
            }
        }
    }

    /*
     * Copy the database file from our assets folder to the Android database folder
     * Called when the database is first created, so we don't need to go android assets if not required
     */
    private void copyDatabaseFromAssets() {
        // Any read or write failure is logged and rethrown as an Error, which callers catching
        // Exception do not catch.
        try {
            // crea un objeto InputStream al recurso asset
            InputStream dbAsset = context.getAssets().open("bible.db");

            // crea un objeto OutputStream a la carpeta de la base de datos por defecto
            File dbFile = context.getDatabasePath("bible.db");
            // The databases folder may not exist yet on a fresh install, before any database has
            // been opened.
            dbFile.getParentFile().mkdirs();
            OutputStream dbOutput = new FileOutputStream(dbFile);

	    	/* transferimos todos los bytes del stream de entrada
	    	 * que se abrio del recurso assets hasta el OutputStream */
            byte[] buffer = new byte[1024];

            int dbLength;
            // Copies in 1 KB chunks until read() reports end of stream.
            while ((dbLength = dbAsset.read(buffer)) > 0)
                dbOutput.write(buffer, 0, dbLength);

            // cerramos todos los streams manualmente
            dbOutput.flush();
            dbOutput.close();
            dbAsset.close();

        } catch (IOException ioe) {
            logger.trackEvent(context, "DB Helper", "Copy db file", "Error: " + ioe.toString());
            throw new Error("Problem copying database from resource file: " + ioe.getMessage());
        }
    }

    /**
     * Check if the bible.db file exists in the android application database folder.
     *
     * @return boolean  True if the file already exists, false if not
     */
    private boolean databaseExists() {
        // A file on disk is not enough. It must also open as a read-write SQLite database, and one
        // that fails to open counts as missing, so SetupTask copies the asset over it. Each
        // successful check also stamps user version 1, matching the helper's version.
        SQLiteDatabase checkDb = null;
        boolean dbExists = true;

        try {
            // access db file directly
            File dbTest = context.getDatabasePath("bible.db");

            // if the file exists then no need to created it by copying it
            if (!dbTest.exists() || dbTest.isDirectory()) {
                // A directory at this path also counts as missing.
                return false;
            }

            // open database file as read and write
            checkDb = SQLiteDatabase.openDatabase(context.getDatabasePath("bible.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);

            // set locale based on device settings
            checkDb.setLocale(Locale.getDefault());

            // enable locking on the db
            checkDb.setLockingEnabled(true);

            // user version is set to 1
            checkDb.setVersion(1);

        } catch (SQLiteException e) {
            logger.trackEvent(context, "DB Helper", "Db exists?", "Error: " + e.toString());
            // checkDb stays null, so false will be returned
        }

        if (checkDb != null) {
            checkDb.close();
        }

        return checkDb != null;
    }

    /*
     * Converts an InputStream to a String
     * @params: InputStream - An InputStream used to stream data from a file
     *
     * @return String - The contents of the InputStream as a String
     */
    private static String readStream(InputStream is) throws IOException {
        // Reads the whole stream as UTF-8 and always closes the input stream, even on failure.
        Writer writer = new StringWriter();
        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }

        return writer.toString();
    }

    /*
     * Update the database to add the blessings table
     */
    private void runBlessUpgrade() {
        // Read again from preferences because SetupTask may have set the flag after this helper
        // was built.
        upgraded = prefs.getBoolean("isUpgraded", false);

        // Check version for update
        if (!upgraded) {
            try {
                // This open is counted, and closeDatabase() in the finally block balances it.
                openDatabase();

                // begin a non-exclusive transaction
                db.beginTransactionNonExclusive();

                // IF NOT EXISTS lets the upgrade run again after an earlier attempt that never set
                // the flag.
                db.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");

                // get the blessing sql file contents in a string
                String sqlString = readStream(context.getResources().getAssets().open("bless.sql"));

                // Each line of bless.sql must hold one complete statement, because execSQL runs a
                // single statement per call.
                Scanner scanner = new Scanner(sqlString);
		    	/* line by line insert every instruction in the
		    	 * string build from the blessings file */
                while (scanner.hasNextLine()) {
                    final String line = scanner.nextLine();
                    db.execSQL(line);
                }
                scanner.close();

                // only a whole upgrade is kept and counted as done
                db.setTransactionSuccessful();
                // The flag is written only after setTransactionSuccessful. An IOException before
                // this leaves it false, so the next startSetup() runs the upgrade again. Only
                // IOException is caught here, and an SQL failure leaves the method after the
                // finally block rolls back.
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } catch (IOException e) {
                logger.trackEvent(context, "DB Helper", "Add update", "Error: " + e.toString());
                e.printStackTrace();
            } finally {
                // Without setTransactionSuccessful this rolls back the new table and every
                // inserted row, so a partial upgrade is never kept.
                db.endTransaction();

                // Balances openDatabase() above even when the upgrade failed.
                closeDatabase("tjuzgaraKoun");
            }
        }
    }

    /**
     * Get the notes cursor with the notes information joined with the verse content
     *
     * @return Cursor with notes data as verse
     */
    public Cursor getNotesCursor() {
        // Builds an in-memory cursor with one row per note, ordered by note _id. Each row holds
        // the verse columns from versiculos, then the note text and its formatted date.
        Cursor noteCursor = null;
        Cursor mVerseCursor = null;
        MatrixCursor verseNotesCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});

        String[] notesColumns = {"_id", "book_number", "chapter", "verse", "text", "date"};

        noteCursor = db.query("notas", notesColumns, null, null, null, null, "_id");

        if (noteCursor != null) {
            noteCursor.moveToFirst();

            while (!noteCursor.isAfterLast()) {
                // Notes store the book number, not the libros _id, and getVerseCursorByRef
                // converts it.
                mVerseCursor = getVerseCursorByRef(noteCursor.getInt(noteCursor.getColumnIndexOrThrow("book_number")), noteCursor.getInt(noteCursor.getColumnIndexOrThrow("chapter")), noteCursor.getInt(noteCursor.getColumnIndexOrThrow("verse")));

                int mId = mVerseCursor.getInt(mVerseCursor.getColumnIndexOrThrow("_id"));
                int mNumero = mVerseCursor.getInt(mVerseCursor.getColumnIndexOrThrow("numero"));
                int mCapitulo = mVerseCursor.getInt(mVerseCursor.getColumnIndexOrThrow("capitulo"));
                int mLibro = mVerseCursor.getInt(mVerseCursor.getColumnIndexOrThrow("libro"));

                String mTexto = mVerseCursor.getString(mVerseCursor.getColumnIndexOrThrow("texto"));
                int mBis = mVerseCursor.getInt(mVerseCursor.getColumnIndexOrThrow("bis"));
                int mMark = mVerseCursor.getInt(mVerseCursor.getColumnIndexOrThrow("mark"));
                mVerseCursor.close();

                // The stored date string is reformatted by AppHelper and wrapped in parentheses
                // for display.
                String nFecha = "(" + appPrefs.formatDate(noteCursor.getString(noteCursor.getColumnIndexOrThrow("date"))) + ")";

                verseNotesCursor.addRow(new Object[]{
                        mId,
                        mNumero,
                        mCapitulo,
                        mLibro,
                        mTexto,
                        mBis,
                        mMark,
                        noteCursor.getString(noteCursor.getColumnIndexOrThrow("text")),
                        nFecha
                });

                noteCursor.moveToNext();
            }
            noteCursor.close();
        }

        if (mVerseCursor != null)
            mVerseCursor.close();

        return verseNotesCursor;
    }

    /**
     * Get the number of books from the database
     *
     * @return int with the number of books
     */
    public int countBooks() {
        Cursor bookCursor;
        int bookCount = 0;

        // Returns 0 when no connection is open.
        if (db != null) {
            // Counts distinct libros ids, and SetupTask caches the result as "bookTotal".
            bookCursor = db.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);

            if (bookCursor != null && bookCursor.moveToFirst()) {
                bookCount = bookCursor.getInt(0);
            }

            if (bookCursor != null) {
                bookCursor.close();
            }
        }

        return bookCount;
    }

    /*
     * Lista Capitulos
     */
    public Cursor getChaptersCursor(int idLibro) {
        Cursor bookChaptersCursor = null;

        String columns[] = new String[]{"_id", "capitulo"};

        // Grouping by capitulo gives one row per chapter. The _id comes from one verse row of that
        // group. The cursor is returned on its first row, and the caller closes it.
        bookChaptersCursor = db.query("versiculos", columns, "libro = " + idLibro, null, "capitulo", null, null, null);

        if (bookChaptersCursor != null) {
            bookChaptersCursor.moveToFirst();
        }

        return bookChaptersCursor;
    }

    /*
     * Cuenta los Capitulos de un Libro
     */
    public int countChapters(int idLibro) {
        int chapterCount = 0;

        // Counts the distinct chapters of a book, and gives 0 for an unknown book.
        Cursor countCursor = db.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + idLibro, null);

        if (countCursor != null && countCursor.moveToFirst()) {
            chapterCount = countCursor.getInt(0);
        }

        if (countCursor != null) {
            countCursor.close();
        }

        return chapterCount;
    }

    /*
     * Obtiene los Versiculos por capitulo
     */
    public Cursor getChapterVerses(int idBook, int idChap) {
        Cursor verseCursor = null;

        // A MatrixCursor lets texto hold the styled text instead of the stored text. The source
        // cursor is closed before return.
        MatrixCursor versesCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});

        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        prefs = appPrefs.getPreferences(context, "zdienteTraspas");

        verseCursor = db.query("versiculos", columns, "libro = " + idBook + " AND capitulo = " + idChap, null, null, null, null);

        if (verseCursor != null) {
            verseCursor.moveToFirst();

            while (!verseCursor.isAfterLast()) {
                String mTexto = appPrefs.formatText(verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto")), SepamosMurio.selectedStyle);

                int mId = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("_id"));
                int mNumero = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("numero"));
                int mCapitulo = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("capitulo"));
                int mLibro = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("libro"));
                int mBis = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("bis"));
                int mMark = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("mark"));

                versesCursor.addRow(new Object[]{
                        mId,
                        mNumero,
                        mCapitulo,
                        mLibro,
                        mTexto,
                        mBis,
                        mMark
                });

                verseCursor.moveToNext();
            }

            verseCursor.close();
        }

        return versesCursor;
    }

    /*
     * Obtiene los Libros de la Base de Datos
     */
    public Cursor getBooksCursor(int min, int max) {
        Cursor books = null;

        String columns[] = new String[]{"_id", "nombre"};

        // Unlike the other queries, this one opens the connection itself when needed. That open is
        // counted, so a matching closeDatabase() is still due. Returns null if the open fails.
        if (db == null || !db.isOpen())
            openDatabase();

        if (db != null && db.isOpen()) {
            // Both ends are inclusive, so min 1 and max 39 returns the books with _id 1 through
            // 39.
            books = db.query("libros", columns, "_id BETWEEN " + min + " AND " + max, null, null, null, null);

            if (books != null)
                books.moveToFirst();
        }

        return books;
    }

    /*
     * Devuelve un Versiculo por su ID
     */
    public Cursor getVerseCursor(int vId) {
        Cursor verseByIdCursor = null;

        // This cursor has no mark column, unlike the chapter and search cursors.
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis"};

        verseByIdCursor = db.query("versiculos", columns, "_id = " + vId, null, null, null, null);

        if (verseByIdCursor != null)
            verseByIdCursor.moveToFirst();

        return verseByIdCursor;
    }

    /*
     * Abre la Bases de Datos
     */
    public void openDatabase() {
        // Reopens when this is the first holder, or when the shared connection is null or closed
        // (by close(), closeDatabase() or an earlier failed open). The counter goes up even when
        // the open fails, so every call must still be paired with closeDatabase().
        if (openCount.incrementAndGet() == 1 || db == null || !db.isOpen()) {
            try {
                // Write-ahead logging lets reads go on while a write transaction is open on the
                // same file.
                db = SQLiteDatabase.openDatabase(context.getDatabasePath("bible.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);

                // enable write-ahead logging
                db.enableWriteAheadLogging();
            } catch (SQLiteException sqe) {
                // On failure, db keeps its previous value, which may be null or closed.
                logger.trackEvent(context, "DB Helper", "Open db", "Error: " + sqe.toString());
            }
        }
    }

    /*
     * Obtiene el Comentario de un Versiculo
     */
    public String getCommentary(int bookNum, int chapterNum, int verseNum) {
        String commentaryText = null;

        // Matches only a commentary that starts at exactly this verse, and gives null when there
        // is none.
        Cursor commentaryCursor = db.rawQuery("SELECT text FROM comentarios WHERE book_number = " + bookNum + " AND chapter_number_from = " + chapterNum + " AND verse_number_from = " + verseNum, null);

        if (commentaryCursor != null && commentaryCursor.moveToFirst()) {
            commentaryText = appPrefs.formatText(commentaryCursor.getString(0), SepamosMurio.selectedStyle);
        }

        if (commentaryCursor != null) {
            commentaryCursor.close();
        }

        return commentaryText;
    }

    /*
     * Prepare the database, running the setup task when needed
     */
    public void startSetup() {
        boolean dbExists = databaseExists();

        // upgraded here is the value read in the constructor. Either a missing file or an unset
        // flag sends setup to the background task.
        if (!dbExists || !upgraded) {
            // run the setup task in async mode, will take care of creating our database if required
            new SetupTask(this).execute();
        } else {
            // we already have our db and it is upgraded
            prefs.edit().putBoolean("zhallabHsxbq", true).apply();
            SepamosMurio.databaseReady = true;
        }
    }

    /**
     * Left empty because the schema comes from the asset copy.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public synchronized void close() {
        // Closes the shared connection whatever openCount holds. The next openDatabase() then sees
        // it closed and reopens.
        if (db != null) {
            db.close();
        }

        super.close();
    }

    public void closeDatabase(String callerTag) {
        // Extra calls clamp the counter at 0, so the next openDatabase() counts as the first
        // holder again instead of starting from a negative count.
        if (openCount.decrementAndGet() <= 0) {
            openCount.set(0);
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Get the book number of a book by its id
     * @param bookId The book id
     * @return The book number, 0 if not found
     */
    public int getBookNumberById(int bookId) {
        int bookNumberInt = 0;

        // libros holds both _id and book_number. Returns 0 when the id is unknown.
        Cursor bookNumberCursor = db.rawQuery("SELECT book_number FROM libros WHERE _id = " + bookId, null);

        if (bookNumberCursor != null && bookNumberCursor.moveToFirst()) {
            bookNumberInt = bookNumberCursor.getInt(0);
        }

        if (bookNumberCursor != null) {
            bookNumberCursor.close();
        }

        return bookNumberInt;
    }

    /**
     * Get the id of a book by its book number
     *
     * @param bookNum The book number
     * @return The book id, 0 if not found
     */
    public int getBookIdByNumber(int bookNum) {
        int bookId = 0;

        Cursor bIdCursor = db.rawQuery("SELECT _id FROM libros WHERE book_number = " + bookNum, null);

        if (bIdCursor != null && bIdCursor.moveToFirst()) {
            bookId = bIdCursor.getInt(0);
        }

        if (bIdCursor != null) {
            bIdCursor.close();
        }

        return bookId;
    }

    /**
     * Get the name of a book by its id
     *
     * @param bookId The book id
     * @return The book name, null if not found
     */
    public String getBookName(int bookId) {
        String book = null;
        Cursor bookCursor = db.rawQuery("SELECT nombre FROM libros WHERE _id = " + bookId, null);

        if (bookCursor != null && bookCursor.moveToFirst()) {
            book = bookCursor.getString(0);
        }

        if (bookCursor != null) {
            bookCursor.close();
        }

        return book;
    }

    /**
     * Get the name of a book by its book number
     *
     * @param bookNum The book number
     * @return The book name, null if not found
     */
    public String getBookNameByNumber(int bookNum) {
        String book = null;
        Cursor bookCursor = db.rawQuery("SELECT nombre FROM libros WHERE book_number = " + bookNum, null);

        if (bookCursor != null && bookCursor.moveToFirst()) {
            book = bookCursor.getString(0);
        }

        if (bookCursor != null) {
            bookCursor.close();
        }

        return book;
    }

    /*
     * Obtiene la Cabecera de un Capitulo
     */
    public String getSubheading(int nBook, int nChapter, int verseNum) {
        String subhead = null;

        // Creates an empty cabezales table if the file lacks one, so the lookup below gives null
        // instead of failing on a missing table.
        db.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");

        Cursor subHeadCursor = db.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + nBook + " AND chapter = " + nChapter + " AND verse = " + verseNum, null);

        if (subHeadCursor != null && subHeadCursor.moveToFirst()) {
            subhead = appPrefs.formatText(subHeadCursor.getString(0), SepamosMurio.selectedStyle);
        }

        if (subHeadCursor != null) {
            subHeadCursor.close();
        }

        return subhead;
    }

    /*
     * Get the noted text
     */
    public String getNoteText(int bookNum, int iChapter, int iVerse) {
        String note = null;

        Cursor cursor = db.rawQuery("SELECT _id,text,date FROM notas WHERE book_number = " + bookNum + " AND chapter = " + iChapter + " AND verse = " + iVerse, null);

        if (cursor != null && cursor.moveToFirst()) {
            // Fields come in the order text, date, _id, joined by "|". Text "Amen" with id 7 gives
            // "Amen|<date>|7".
            note = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return note;
    }

    /**
     * Save the note for a bible verse
     * @param nBook The book number
     * @param nChapter The chapter number
     * @param nVerse The verse number
     * @param nText The message content for the note
     */
    public void saveNote(int nBook, int nChapter, int nVerse, String nText) {
        // The date is stored as local time in "yyyy-MM-dd HH:mm:ss" form.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();

        // Keeps at most one note per verse. An existing note for the same book, chapter and verse
        // is overwritten, date included.
        int noteId = getNoteId(nBook, nChapter, nVerse);

        ContentValues initialValues = new ContentValues();

        initialValues.put("book_number", nBook);
        initialValues.put("chapter", nChapter);
        initialValues.put("verse", nVerse);
        initialValues.put("text", nText);
        initialValues.put("date", dateFormat.format(date));

        // 0 means no note exists yet for this verse.
        if (noteId == 0) {
            try {
                db.beginTransaction();

                db.insert("notas", null, initialValues);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            try {
                db.beginTransaction();

                db.update("notas", initialValues, "_id = " + noteId, null);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /*
     * Obtiene el Id de la nota de un Versiculo
     */
    public int getNoteId(int bookNum, int chapterNum, int verseNum) {
        int noteId = 0;

        Cursor noteIdCursor = db.rawQuery("SELECT _id FROM notas WHERE book_number = " + bookNum + " AND chapter = " + chapterNum + " AND verse = " + verseNum, null);

        if (noteIdCursor != null && noteIdCursor.moveToFirst()) {
            noteId = noteIdCursor.getInt(0);
        }

        if (noteIdCursor != null) {
            noteIdCursor.close();
        }

        return noteId;
    }

    /**
     * Delete a note
     * @param nId The note id to delete
     */
    public void deleteNote(int nId) {
        try {
            db.beginTransaction();

            db.delete("notas", "_id = " + nId, null);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Get only marked verses cursor to show them as favorites
     * @return Cursor object with the favorited verses
     */
    public Cursor getMarkedVersesCursor() {
        Cursor markedCursor = null;

        String[] markedColumns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        // Any non-zero mark counts, since setMark stores whatever value the caller passes.
        markedCursor = db.query("versiculos", markedColumns, "mark != 0", null, null, null, null);

        if (markedCursor != null)
            markedCursor.moveToFirst();

        return markedCursor;
    }

    /**
     * Search the verses of a chapter for a text and highlight the matches
     *
     * @return Cursor object with the verses that contain searched text
     */
    public Cursor searchVerses(int searchBookId, int searchChapter, String searchText) {
        Cursor chapterVersesCursor = null;
        String originalText;
        String highlightedText;
        // The mask drops the alpha byte so only RGB goes into the HTML. 0xFFFF0000 gives "ff0000".
        int matchTextColor = ContextCompat.getColor(context, R.color.searchTextColor) & 0xffffff;
        String matchTextColorHex = Integer.toHexString(matchTextColor);
        int matchBackgroundColor = ContextCompat.getColor(context, R.color.searchBackgroundColor) & 0xffffff;
        String matchBackgroundColorHex = Integer.toHexString(matchBackgroundColor);

        MatrixCursor matchesCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});

        // The verse text here has already been styled by formatText, so the search runs on styled
        // text, not the stored text.
        chapterVersesCursor = getChapterVerses(searchBookId, searchChapter);

        if (chapterVersesCursor != null) {
            chapterVersesCursor.moveToFirst();
            int matchCount = 0;

            while (!chapterVersesCursor.isAfterLast()) {
                originalText = chapterVersesCursor.getString(chapterVersesCursor.getColumnIndexOrThrow("texto"));
                // The match is case-insensitive and literal, since Pattern.quote keeps regex
                // characters in the search text plain. $0 puts each match back with its original
                // case. A null searchText is searched as the text "null".
                highlightedText = originalText.replaceAll("(?i)" + Pattern.quote(String.valueOf(searchText)), "<span style='background-color: #" + matchBackgroundColorHex + "'><font color='#" + matchTextColorHex + "'>$0</font></span>");

                int vId = chapterVersesCursor.getInt(chapterVersesCursor.getColumnIndexOrThrow("_id"));
                int vNumero = chapterVersesCursor.getInt(chapterVersesCursor.getColumnIndexOrThrow("numero"));
                int vCapitulo = chapterVersesCursor.getInt(chapterVersesCursor.getColumnIndexOrThrow("capitulo"));
                int vLibro = chapterVersesCursor.getInt(chapterVersesCursor.getColumnIndexOrThrow("libro"));
                int vBis = chapterVersesCursor.getInt(chapterVersesCursor.getColumnIndexOrThrow("bis"));
                int vMark = chapterVersesCursor.getInt(chapterVersesCursor.getColumnIndexOrThrow("mark"));

                // A verse is kept only when the replacement changed it, which means at least one
                // match.
                if (!highlightedText.equals(originalText)) {
                    matchesCursor.addRow(new Object[]{
                            vId,
                            vNumero,
                            vCapitulo,
                            vLibro,
                            highlightedText,
                            vBis,
                            vMark
                    });

                    matchCount++;
                }

                chapterVersesCursor.moveToNext();
            }


            if (matchCount == 0) {
                matchesCursor.close();
            }
        }

        return matchesCursor;
    }

    /**
     * Get verse cursor
     * @param book Book Number
     * @param chapter Chapter Number
     * @param verse Verse Number
     * @return The cursor containing the verse information
     */
    public Cursor getVerseCursorByRef(int book, int chapter, int verse) {
        Cursor verseCursor = null;

        // Converts the book number to a libros _id. An unknown number gives id 0 and an empty
        // cursor.
        int bookId = getBookIdByNumber(book);

        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        verseCursor = db.query("versiculos", columns, "libro = " + bookId + " AND capitulo = " + chapter + " AND numero = " + verse, null, null, null, null);

        if (verseCursor != null) {
            verseCursor.moveToFirst();
        }

        return verseCursor;
    }

    /**
     * Get blessing verses cursor
     * @return Cursor object with the blessed verses
     */
    public Cursor getBlessedVersesCursor() {
        Cursor blessedCursor = null;

        String[] blessedColumns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        blessedCursor = db.query("versiculos", blessedColumns, "bis = 1", null, null, null, null);

        if (blessedCursor != null)
            blessedCursor.moveToFirst();

        return blessedCursor;
    }

    /*
     * Obtiene el Primer Versiculo de la Biblia
     */
    public Cursor getFirstVerseCursor() {
        Cursor verseCursor = null;

        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis"};

        verseCursor = db.query("versiculos", columns, "libro = 1 AND capitulo = 1 AND numero = 1", null, null, null, null);

        if (verseCursor != null) {
            verseCursor.moveToFirst();
        }

        return verseCursor;
    }

    /*
     * Obtiene un Versiculo Aleatorio
     */
    public ArrayList<String> getRandomBless() {
        ArrayList<String> randomVerse = new ArrayList<>();
        upgraded = prefs.getBoolean("isUpgraded", false);

        if (upgraded && db != null) {
            // Picks at random among the least-sent rows, and each pick raises sent, so every row
            // is used once before any repeats. With sent values 0, 0 and 1, only one of the two 0
            // rows can be chosen.
            Cursor bless = db.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
            Cursor verseCursor = null;
            boolean blessFound = false;

            if (bless != null && bless.moveToFirst()) {
                blessFound = true;
                // Columns are read by position, in the order created in runBlessUpgrade: id, book,
                // chapter, verse, sent. Book is a book number, which getVerseCursorByRef converts
                // to a libros _id.
                verseCursor = getVerseCursorByRef(bless.getInt(1), bless.getInt(2), bless.getInt(3));

                if (verseCursor != null && verseCursor.moveToFirst()) {
                    // List order is verse number, book id, chapter, styled book name, styled text.
                    randomVerse.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("numero")));
                    randomVerse.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")));
                    randomVerse.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("capitulo")));
                    randomVerse.add(appPrefs.formatText(getBookName(Integer.parseInt(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")))), SepamosMurio.selectedStyle));
                    randomVerse.add(appPrefs.formatText(verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto")), SepamosMurio.selectedStyle));
                }

                // a row whose verse is not found counts as sent too, so the next try takes another row
                ContentValues blessValues = new ContentValues();

                blessValues.put("sent", (bless.getInt(4) + 1));

                String[] id = {String.valueOf(bless.getInt(0))};

                try {
                    db.beginTransaction();

                    db.update("bless", blessValues, "id=?", id);

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            if (verseCursor != null) {
                verseCursor.close();
            }

            if (bless != null) {
                bless.close();
            }

            // an empty table gives an empty list
            if (randomVerse.isEmpty() && blessFound) {
                // Retries only when a bless row was found but its verse was not. That row's sent
                // was already raised, so the next pick prefers other rows.
                randomVerse = getRandomBless();
            }
        }

        return randomVerse;
    }

    /**
     * Toggle the mark of a verse
     * @param markVerseId  The verse id
     * @param value The mark value to set when the verse is not marked
     * @return boolean, if verse is marked
     */
    public boolean setMark(String markVerseId, int value) {
        ContentValues markValue = new ContentValues();
        boolean state = false;

        // Toggles the mark. An unmarked verse gets value, and a marked one goes back to "0".
        if (!isMarked(markVerseId)) {
            markValue.put("mark", value);
            state = true;
        } else {
            markValue.put("mark", "0");
            state = false;
        }

        try {
            db.beginTransaction();

            db.update("versiculos", markValue, "_id = ?", new String[]{markVerseId});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return state;
    }

    /*
     * Check if a verse is marked
     */
    public boolean isMarked(String vId) {
        boolean marked = false;
        String[] columns =  {"mark"};

        Cursor chk = db.query("versiculos", columns, "_id = ?", new String[]{vId}, null, null, null);

        if (chk != null && chk.moveToFirst()) {
            String mark = chk.getString(0);

            // The mark is compared in string form, so any value other than "0" counts as marked.
            if (!mark.equals("0"))
                marked = true;
        }

        if (chk != null)
            chk.close();

        return marked;
    }

    /**
     * Update the record of a verse to add it to the blessed favourite verses list
     * @param vId  The verse id
     * @return boolean, if verse is favourite or not
     */
    public boolean toggleBis(String vId) {
        ContentValues bisValue = new ContentValues();
        boolean bStatus = false;

        // bis holds "1" or "0", and getBlessedVersesCursor selects rows where bis = 1.
        if (!isBis(vId)) {
            bisValue.put("bis", "1");
            bStatus = true;
        } else {
            bisValue.put("bis", "0");
            bStatus = false;
        }

        try {
            db.beginTransaction();

            db.update("versiculos", bisValue, "_id = ?", new String[]{vId});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return bStatus;
    }

    /*
     * Check if is blessed
     */
    public boolean isBis(String vId) {
        boolean blessed = false;
        String[] columns =  {"bis"};
        Cursor chk = db.query("versiculos", columns, "_id = ?", new String[]{vId}, null, null, null);

        if (chk != null && chk.moveToFirst()) {
            String bless = chk.getString(0);

            if (bless.equals("1"))
                blessed = true;
        }

        if (chk != null)
            chk.close();

        return blessed;
    }
}

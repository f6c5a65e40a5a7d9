package com.android.wslibrary.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.models.WonderLinkBase;
import com.android.wslibrary.models.WonderNotes;
import com.android.wslibrary.models.WonderQuiz;
import com.android.wslibrary.models.WonderWebReference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database interface for the Mellevo Library SDK
 */

public class WonderDataSource {
    /**
     * Static and shared by every WonderDataSource. The first constructor call fixes the helper, so
     * a later instance built with another databaseId still uses the first helper's database.
     */
    private static DatabaseHelper dbHelper;
    private final Context context;
    /**
     * Static connection shared by all instances. It stays null until openDatabase() runs, so every
     * query method needs openDatabase() to have been called first.
     */
    private static SQLiteDatabase database = null;

    /**
     * Constructor.  Create the object that manages connections to the database.
     * Note: No connection to database is actually made yet. Call {@link #openDatabase()}
     *
     * @param context    The context for the datasource
     * @param databaseId name of the database handled by the helper
     */
    public WonderDataSource(Context context, String databaseId) {
        this.context = context;
        // The helper is created only once. Later databaseId arguments are ignored.
        if (dbHelper == null)
            dbHelper = new DatabaseHelper(context, databaseId);
    }

    /**
     * Return a ContentValues instance populated with a WonderBook object.
     * This allows the book object representation to change in the future w/o
     * having to change the controllers that call back to the data source for
     * database operations
     *
     * @param book          Book containing the values to push into database
     * @param bookProjArray projection array defining which columns to add to CV
     * @return ContentValues object with added key-value pairs ready to update
     * or insert into the database.
     */
    private ContentValues bookToValues(WonderBook book, String[] bookProjArray) {
        // Only columns named in the projection are set, and unknown names are skipped. This lets
        // updateBook pass a partial projection to change just those columns.
        ContentValues values = new ContentValues();

        for (String projColumn : bookProjArray) {
            switch (projColumn) {
                case "bookId":
                    values.put(projColumn, book.getID());
                    break;
                case "title":
                    values.put(projColumn, book.getTitle());
                    break;
                case "author":
                    values.put(projColumn, book.getAuthor());
                    break;
                case "isbn":
                    values.put(projColumn, book.getISBN());
                    break;
                case "syllabus":
                    values.put(projColumn, book.getSyllabus());
                    break;
                case "grade":
                    values.put(projColumn, book.getGrade());
                    break;
                case "subject":
                    values.put(projColumn, book.getSubject());
                    break;
                case "fname":
                    values.put(projColumn, book.getFileName());
                    break;
                case "ftype":
                    values.put(projColumn, book.getFileType());
                    break;
                case "viewCount":
                    values.put(projColumn, book.getNumViewed());
                    break;
                case "likeCount":
                    values.put(projColumn, book.getNumLikes());
                    break;
                case "rating":
                    values.put(projColumn, book.getStoreRating());
                    break;
                case "pubDate":
                    values.put(projColumn, book.getDateCreated());
                    break;
                case "lastModDate":
                    values.put(projColumn, book.getDateLastModified());
                    break;
                case "chapters":
                    values.put(projColumn, book.getChapterListString());
                    break;
                case "quizList":
                    values.put(projColumn, book.getQuizListString());
                    break;
                case "displayImage":
                    values.put(projColumn, book.getDisplayImage());
                    break;
                case "displayImageLoc":
                    values.put(projColumn, book.getDisplayImageLoc());
                    break;
                case "listPrice":
                    values.put(projColumn, book.getListPrice());
                    break;
                case "offerPrice":
                    values.put(projColumn, book.getOfferPrice());
                    break;
                case "bookDesc":
                    values.put(projColumn, book.getDescription());
                    break;
                case "subjectYear":
                    values.put(projColumn, book.getSubjectYear());
                    break;
                case "chapterDisplayPrice":
                    values.put(projColumn, book.getChapterDisplayPrice());
                    break;
                case "chapterSellPrice":
                    values.put(projColumn, book.getChapterSellPrice());
                    break;
                case "chapterType":
                    values.put(projColumn, book.getChapterType());
                    break;
                case "publisher":
                    values.put(projColumn, book.getPublisher());
                    break;
                case "chaptersPrice":
                    values.put(projColumn, book.getChaptersPrice());
                    break;
                case "bookType":
                    values.put(projColumn, book.getBookType());
                    break;
            }
        }

        return values;
    }

    /**
     * Return a ContentValues instance populated with a WonderBook object,
     * keyed by the user books table columns.
     *
     * @param book     Book containing the values to push into database
     * @param projArry projection array defining which columns to add to CV
     * @return ContentValues object with added key-value pairs ready to update
     * or insert into the database.
     */
    private ContentValues userBookToValues(WonderBook book, String[] projArry) {
        // The user book table uses prefixed column names. Its projection must use these keys, not
        // the BooksTable names.
        ContentValues values = new ContentValues();

        for (String projColumn : projArry) {
            switch (projColumn) {
                case "userbookId":
                    values.put(projColumn, book.getID());
                    break;
                case "usershowinlibrary":
                    values.put(projColumn, book.getshowInLibrary());
                    break;
                case "userbooktitle":
                    values.put(projColumn, book.getTitle());
                    break;
                case "userbookauthor":
                    values.put(projColumn, book.getAuthor());
                    break;
                case "userbookisbn":
                    values.put(projColumn, book.getISBN());
                    break;
                case "userbooksyllabus":
                    values.put(projColumn, book.getSyllabus());
                    break;
                case "userbookgrade":
                    values.put(projColumn, book.getGrade());
                    break;
                case "userbooksubject":
                    values.put(projColumn, book.getSubject());
                    break;
                case "userbookfname":
                    values.put(projColumn, book.getFileName());
                    break;
                case "userbookftype":
                    values.put(projColumn, book.getFileType());
                    break;
                case "userbookviewCount":
                    values.put(projColumn, book.getNumViewed());
                    break;
                case "userbooklikeCount":
                    values.put(projColumn, book.getNumLikes());
                    break;
                case "userbookrating":
                    values.put(projColumn, book.getStoreRating());
                    break;
                case "userbookpubDate":
                    values.put(projColumn, book.getDateCreated());
                    break;
                case "userbooklastModDate":
                    values.put(projColumn, book.getDateLastModified());
                    break;
                case "userbookchapters":
                    values.put(projColumn, book.getChapterListString());
                    break;
                case "userbookquizList":
                    values.put(projColumn, book.getQuizListString());
                    break;
                case "userbookdisplayImage":
                    values.put(projColumn, book.getDisplayImage());
                    break;
                case "userbookdisplayImageLoc":
                    values.put(projColumn, book.getDisplayImageLoc());
                    break;
                case "userbooklistPrice":
                    values.put(projColumn, book.getListPrice());
                    break;
                case "userbookofferPrice":
                    values.put(projColumn, book.getOfferPrice());
                    break;
                case "userbookbookDesc":
                    values.put(projColumn, book.getDescription());
                    break;
                case "userbooksubjectYear":
                    values.put(projColumn, book.getSubjectYear());
                    break;
                case "userchapterDisplayPrice":
                    values.put(projColumn, book.getChapterDisplayPrice());
                    break;
                case "userchapterSellPrice":
                    values.put(projColumn, book.getChapterSellPrice());
                    break;
                case "userchapterType":
                    values.put(projColumn, book.getChapterType());
                    break;
                case "userpublisher":
                    values.put(projColumn, book.getPublisher());
                    break;
                case "userchaptersPrice":
                    values.put(projColumn, book.getChaptersPrice());
                    break;
                case "userbookType":
                    values.put(projColumn, book.getBookType());
                    break;
            }
        }

        return values;
    }

    /**
     * Return a ContentValues instance populated with a WonderQuiz object.
     * This allows the quiz object representation to change in the future w/o
     * having to change the controllers that call back to the data source for
     * database operations
     *
     * @param quiz          quiz containing the values to push into database
     * @param quizProjArray projection array defining which columns to add to CV
     * @return ContentValues object with added key-value pairs ready to update
     * or insert into the database.
     */
    private ContentValues quizToValues(WonderQuiz quiz, String[] quizProjArray) {
        ContentValues values = new ContentValues();
        // This logs the choices string for every call, including updates that do not write
        // choices.
        Log.e("fuchoiceList", "" + quiz.getChoicesListStr());

        for (String projColumn : quizProjArray) {
            switch (projColumn) {
                case "quizId":
                    values.put(projColumn, quiz.getID());
                    break;
                case "chapterId":
                    values.put(projColumn, quiz.getChapId());
                    break;
                case "quizType":
                    values.put(projColumn, quiz.getQuizType());
                    break;
                case "bookId":
                    values.put(projColumn, quiz.getBookId());
                    break;
                case "numQues":
                    values.put(projColumn, quiz.getNumQues());
                    break;
                case "quizName":
                    values.put(projColumn, quiz.getQuizName());
                    break;
                case "quizMode":
                    values.put(projColumn, quiz.getQuizMode());
                    break;
                case "dateCreated":
                    values.put(projColumn, quiz.getDateCreated());
                    break;
                case "isPassage":
                    values.put(projColumn, quiz.getPassageValid());
                    break;
                case "passage":
                    values.put(projColumn, quiz.getPassageText());
                    break;
                case "description":
                    values.put(projColumn, quiz.getDescriptionText());
                    break;
                case "quizJson":
                    values.put(projColumn, quiz.getQuizJsonString());
                    break;
                case "choices":
                    values.put(projColumn, quiz.getChoicesListStr());
                    break;
                case "answers":
                    values.put(projColumn, quiz.getAnswersListStr());
                    break;
                case "questions":
                    values.put(projColumn, quiz.getQuestionsListStr());
                    break;
            }
        }

        return values;
    }

    /**
     * Return a ContentValues instance populated with a WonderBookChapter
     * object.
     *
     * @param chapter       chapter containing the values to push into database
     * @param chapProjArray projection array defining which columns to add to CV
     * @return ContentValues object with added key-value pairs ready to update
     * or insert into the database.
     */
    private ContentValues chapterToValues(WonderBookChapter chapter, String[]
            chapProjArray) {
        // vidRef and webRef are always stored as "Unknown". cursorToChapter does not read them
        // back.
        ContentValues values = new ContentValues();

        for (String projColumn : chapProjArray) {
            switch (projColumn) {
                case "chapterId":
                    values.put(projColumn, chapter.getID());
                    break;
                case "bookId":
                    values.put(projColumn, chapter.getBookID());
                    break;
                case "title":
                    values.put(projColumn, chapter.getTitle());
                    break;
                case "chapterDesc":
                    values.put(projColumn, chapter.getChapterDesc());
                    break;
                case "notes":
                    values.put(projColumn, chapter.getNotesListStr());
                    break;
                case "quiz":
                    values.put(projColumn, chapter.getQuizListStr());
                    break;
                case "vidRef":
                    values.put(projColumn, "Unknown");
                    break;
                case "webRef":
                    values.put(projColumn, "Unknown");
                    break;
            }
        }

        return values;
    }

    /**
     * Return a ContentValues instance populated with a WonderReference
     * object (or Notes/Web/Video/Etc)
     *
     * @param link           reference link containing the values to push into database
     * @param referProjArray projection array defining which columns to add to CV
     * @return ContentValues object with added key-value pairs ready to update
     * or insert into the database.
     */
    private ContentValues linkToValues(WonderLinkBase link, String[] referProjArray) {
        // Notes and web references share one table. rescType decides which query returns a row.
        ContentValues values = new ContentValues();

        for (String projColumn : referProjArray) {
            switch (projColumn) {
                case "refId":
                    values.put(projColumn, link.getID());
                    break;
                case "chapterId":
                    values.put(projColumn, link.getChapterId());
                    break;
                case "rescName":
                    values.put(projColumn, link.getRescName());
                    break;
                case "rescType":
                    values.put(projColumn, link.getResType());
                    break;
                case "rescLink":
                    values.put(projColumn, link.getReference());
                    break;
                case "dateCreated":
                    values.put(projColumn, link.getDateCreated());
                    break;
                case "desc":
                    values.put(projColumn, link.getDescription());
                    break;
                case "fileType":
                    values.put(projColumn, link.getFileType());
                    break;
                case "mode":
                    values.put(projColumn, link.getMode());
                    break;
                case "encodedString":
                    values.put(projColumn, link.getEncodedString());
                    break;
            }
        }

        return values;
    }

    /**
     * Current local date and time formatted for the annotation table.
     */
    private String currentTimestamp() {
        // The pattern uses the full month name in the device's default locale, so the stored text
        // depends on the language setting.
        return LocalDateTime.now().toString(DateTimeFormat.forPattern("dd-MMMM-yyyy HH:mm:ss"));
    }

    /**
     * store username
     */
    private void insertUsername(String username) {
        ContentValues values = new ContentValues();

        values.put("username", String.valueOf(username));
        database.insert("Username", null, values);
    }

    /**
     * Check whether username exist
     *
     * @return true if there are not username
     */
    private boolean hasNoUsername() {
        boolean hasNoUsername;
        // EXISTS yields 1 when any row is present and 0 otherwise, so "no username" means the
        // value is not 1.
        Cursor cursor = database.rawQuery("select exists(select 1 from Username);", null);

        cursor.moveToFirst();
        hasNoUsername = (cursor.getInt(0) != 1);
        cursor.close();

        return hasNoUsername;
    }

    /**
     * Query for quizzes given a selection string
     */
    private List<WonderQuiz> queryQuizzes(String selQuery) {
        return queryQuizzes(selQuery, null);
    }

    /**
     * Query for quizzes given a selection string and its arguments
     */
    private List<WonderQuiz> queryQuizzes(String selQuery, String[] selArgs) {
        List<WonderQuiz> wonderQuizList = new ArrayList<>();
        // Columns come from TableColumns.quizColumns, and their order must match the indexes
        // cursorToQuiz reads.
        Cursor cursor = database.query("QuizTable",
                TableColumns.quizColumns, selQuery, selArgs, null,
                null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            WonderQuiz currentQuiz = cursorToQuiz(cursor);
            wonderQuizList.add(currentQuiz);

            cursor.moveToNext();
        }
        cursor.close();

        return wonderQuizList;
    }

    /**
     * Query database for user name.
     *
     * @return username
     */
    private String getUsername() {
        String username = null;
        String[] projection = {"username"};
        Cursor cursor = database.query("Username",
                projection, null, null, null, null, null);

        // Only the first row is used. null means no username is stored.
        if (cursor.moveToFirst()) {
            int userIndex = cursor.getColumnIndex("username");
            username = cursor.getString(userIndex);
        }
        cursor.close();

        return username;
    }

    /**
     * Clear all the general data from DB
     */
    private void clearGeneralData() {
        database.delete("generalDataTable", null, null);
    }

    /**
     * Clear all annotation actions stored in the database
     */
    private void clearAnnotationActions() {
        database.delete("AnnotationActionTable", null, null);
    }

    /**
     * Clear all notes stored in the database
     */
    private void clearNotes() {
        database.delete("NotesTable", null, null);
    }

    /**
     * Remove all entries from username table.
     */
    public void clearUsername() {
        database.delete("Username", null, null);
    }

    /**
     * Remove all entries from all tables.
     */
    public void clearAll() {
        // Every table this class writes is emptied, including the username. Nothing is dropped, so
        // the schema stays.
        clearBookChapters();
        clearQuizzes();
        clearReferenceLinks();
        clearEpubHtmlLinks();
        clearUpdateWithQuizAnswers();
        clearUsername();
        clearUserBooks();
        clearAnnotationActions();
        clearNotes();
        clearGeneralData();
    }

    /**
     * Fetch the contents of the specified book given database id
     *
     * @param dbID database ID for the book to fetch
     * @return book specified by the database ID.  Returns null if not found
     */
    public WonderBook getBookById(String dbID) {
        WonderBook book = null;
        String selQuery = "bookId = ?";
        Cursor cursor = database.query("BooksTable",
                TableColumns.bookColumns, selQuery, new String[]{dbID}, null,
                null, null);

        // null signals that the book was not found. Callers must check for it.
        if (cursor.getCount() == 0) {
            cursor.close();
            return book;
        }

        cursor.moveToFirst();
        book = cursorToBook(cursor);
        cursor.close();

        return book;
    }


    /**
     * Search the general data table. With a search field and value, returns the ids of
     * matching entries; otherwise returns the response data of entries not marked with a status.
     *
     * @return list of general data ids or response data
     */
    public List<String> queryGeneralDataIds(String dataId, String searchField, String searchValue) {
        List<String> dataIds = new ArrayList<>();

        // Only when both the field and the value are non-empty: the SQL narrows rows to those
        // whose id contains dataId and whose data contains searchField. The value is then matched
        // in Java with contains(), which is case-sensitive, unlike LIKE for ASCII.
        if (searchField != null && searchValue != null && !searchField.isEmpty() && !searchValue.isEmpty()) {
            Cursor cursor =
                    database.query(true, "generalDataTable", new String[]{"responseData",
                                    "dataId"},
                            "dataId LIKE ? AND responseData LIKE ?",
                            new String[]{"%" + dataId + "%", "%" + searchField + "%"}, null, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String data = cursor.getString(0);
                if (data.contains(searchValue))
                    dataIds.add(cursor.getString(1));

                cursor.moveToNext();
            }

            cursor.close();
        } else {
            Cursor cursor =
                    database.query(true, "generalDataTable", new String[]{"responseData",
                                    "dataId", "status"},
                            "dataId LIKE ?", new String[]{"%" + dataId + "%"}, null, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // A null, empty or literal "null" status counts as unmarked.
                // markGeneralDataDeleted sets "Deleted", which drops a row from these results.
                if (cursor.getString(2) == null || cursor.getString(2).isEmpty() || cursor.getString(2).equalsIgnoreCase("null")) {
                    String data = cursor.getString(0);
                    // This branch returns the response data itself, not ids. Rows mentioning
                    // "bookId" are always kept. Other rows are kept only when the query id is
                    // exactly "notification_", ignoring case.
                    if (data.contains("bookId")) {
                        dataIds.add(cursor.getString(0));
                    } else if (dataId.equalsIgnoreCase("notification_")) {
                        dataIds.add(data);
                    }
                }

                cursor.moveToNext();
            }
            cursor.close();
        }

        return dataIds;
    }

    /**
     * Fetch Quiz having the given database ID.
     *
     * @param dbID database ID for the quiz to fetch
     * @return quiz object specified by the database ID.  Returns null if not found
     */
    public WonderQuiz getQuizById(String dbID) {
        String selQuery = "quizId =? ";
        String[] selParams = new String[]{dbID};
        Cursor cursor = database.query("QuizTable",
                null, selQuery, selParams, null,
                null, null);

        // With no columns given, all table columns are returned, and cursorToQuiz reads them by
        // position.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        WonderQuiz quiz = cursorToQuiz(cursor);
        cursor.close();

        return quiz;
    }

    /**
     * Fetch user book having given database id.
     *
     * @param userBookId database id for the user book to fetch.
     * @return WonderBook object for the given book id.
     */
    public WonderBook getUserBookById(String userBookId) {
        WonderBook book = null;
        String selQuery = "userbookId = ?";
        Cursor cursor = database.query("UserBooksTable",
                TableColumns.userBookColumns, selQuery, new String[]{userBookId}, null,
                null, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return book;
        }

        cursor.moveToFirst();
        book = cursorToBook(cursor);
        cursor.close();

        return book;
    }

    /**
     * Fetch all annotation actions from database.
     *
     * @return List of annotation actions.
     */
    public List<JSONObject> getAnnotationActions() {
        List<JSONObject> annotationActions = new ArrayList<>();
        Cursor cursor = database.query("AnnotationActionTable",
                TableColumns.annotationColumns, null, null, null,
                null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    // Column 2 holds the annotation JSON. A row that does not parse is logged and
                    // skipped, and the rest are still returned.
                    JSONObject annotation = new JSONObject(cursor.getString(2));
                    // The id, uri and action columns are added into the JSON, and they overwrite
                    // any keys of the same name.
                    annotation.put("id", cursor.getString(1));
                    annotation.put("uri", cursor.getString(4));
                    annotation.put("action", cursor.getString(3));
                    annotationActions.add(annotation);
                } catch (JSONException e) {
                    Log.e("WonderPublishDataSource", "JSONException", e);
                }
                cursor.moveToNext();
            }

            cursor.close();
        }

        return annotationActions;
    }

    /**
     * Return the complete library list of books saved in the database.
     *
     * @return complete library list
     */
    public List<WonderBook> getAllBooks() {
        List<WonderBook> bookList = new ArrayList<>();
        Cursor cursor = database.query("BooksTable",
                TableColumns.bookColumns, null, null, null,
                null, "bookId DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            WonderBook currentBook = cursorToBook(cursor);
            bookList.add(currentBook);

            cursor.moveToNext();
        }
        cursor.close();

        return bookList;
    }

    /**
     * Return all quizzes that match the given book ID
     *
     * @param bookId database ID of the desired book
     * @return list of quizzes associated with 'bookId'
     */
    public List<WonderQuiz> getQuizzesForBook(String bookId) {
        String selQuery = "bookId = ?";

        return queryQuizzes(selQuery, new String[]{bookId});
    }

    /**
     * Return all notes that match the given chapter ID
     *
     * @param chapId database ID of the desired chapter
     * @return list of notes associated with 'chapId'
     */
    public List<WonderNotes> getNotesForChapter(String chapId) {
        // Only rows whose type is exactly "Notes" are included. getWebReferencesForChapter returns
        // every other type.
        String selQuery = "chapterId =?  AND rescType =? ";
        String[] whereArgs = {chapId, "Notes"};
        List<WonderNotes> notesList = new ArrayList<>();
        Cursor cursor = database.query("ReferenceLinkTable",
                TableColumns.referenceColumns, selQuery, whereArgs, null,
                null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            WonderNotes currentNote = cursorToNotes(cursor);
            notesList.add(currentNote);

            cursor.moveToNext();
        }
        cursor.close();

        return notesList;
    }

    /**
     * Return all quizzes that match the given chapter ID
     *
     * @param chapId database ID of the desired chapter
     * @return list of quizzes associated with 'chapId'
     */
    public List<WonderQuiz> getQuizzesForChapter(String chapId) {
        String selQuery = "chapterId = ?";

        return queryQuizzes(selQuery, new String[]{chapId});
    }

    /**
     * Return all web references (non-notes) that match the given chapter ID
     *
     * @param chapId database ID of the desired chapter
     * @return list of web references associated with 'chapId'
     */
    public List<WonderWebReference> getWebReferencesForChapter(String chapId) {
        String selQuery = "chapterId =?  AND rescType !=? ";
        String[] whereArgs = {chapId, "Notes"};
        List<WonderWebReference> refsList = new ArrayList<>();
        Cursor cursor = database.query("ReferenceLinkTable",
                TableColumns.referenceColumns, selQuery, whereArgs, null,
                null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            WonderWebReference currentRef = cursorToWebReference(cursor);
            refsList.add(currentRef);

            cursor.moveToNext();
        }
        cursor.close();

        return refsList;
    }

    /**
     * Return the complete user library list of books saved in the database.
     *
     * @return complete library list
     */
    public List<WonderBook> getAllUserBooks() {
        List<WonderBook> bookList = new ArrayList<>();
        Cursor cursor = database.query("UserBooksTable",
                TableColumns.userBookColumns, null, null, null,
                null, "userbookId DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            WonderBook currentBook = cursorToBook(cursor);
            bookList.add(currentBook);

            cursor.moveToNext();
        }
        cursor.close();

        return bookList;
    }

    /**
     * Return the complete user library list of books saved in the database,
     * adding the ids of books with a non-zero price to the given list.
     *
     * @return complete library list
     */
    public List<WonderBook> loadUserBooks(List<String> isbnPaidList) {
        List<WonderBook> bookList = new ArrayList<>();
        Cursor cursor = database.query("UserBooksTable",
                TableColumns.userBookColumns, null, null, null,
                null, "userbookId DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            WonderBook currentBook = cursorToBook(cursor);
            bookList.add(currentBook);
            try {
                // The ISBN column is read as JSON carrying a "price" key. Rows whose ISBN is not
                // JSON are still returned but never counted as paid.
                JSONObject jsonObject = new JSONObject(currentBook.getISBN());
                String price = jsonObject.optString("price");
                // Empty, "null", "0" and "0.0" all count as free. Any other text, for example
                // "0.00" or "99", adds the book id as paid.
                if (price != null && !price.isEmpty() && !price.equalsIgnoreCase("null") && !price.equalsIgnoreCase("0") && !price.equalsIgnoreCase("0.0")) {
                    String id = currentBook.getID();
                    isbnPaidList.add(id);
                }
            } catch (JSONException e) {
            }
            cursor.moveToNext();
        }
        cursor.close();
        // The caller's list is both filled and handed to the library database. Ids are appended,
        // so entries already in the list are kept and may repeat.
        Mellevo.getInstance().getLibraryDb().setPurchasedBookIds(isbnPaidList);

        return bookList;
    }

    /**
     * Get the stored annotation json for the annotation.
     *
     * @param annotationId the annotation id
     * @param resourceId   the resource id
     * @return annotation json, or null if not found
     */
    public String getAnnotationAction(String annotationId, String resourceId) {
        String selQuery = "annotationResourceId =? and annotationId =?";
        String[] whereArgs = {resourceId, annotationId};

        // The connection is reopened only if openDatabase() has not yet set it. A closed but
        // non-null connection is not replaced.
        if (!database.isOpen()) {
            openDatabase();
        }
        Cursor cursor = database.query("AnnotationActionTable",
                TableColumns.annotationColumns, selQuery, whereArgs, null,
                null, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        String actionData = cursor.getString(2);
        cursor.close();

        return actionData;
    }

    /**
     * Get all annotations for the resource.
     *
     * @param resourceId the resource id
     * @return list of annotation json objects
     */
    public List<JSONObject> getAnnotationsForResource(String resourceId) {
        String selQuery = "annotationResourceId =? ";
        String[] whereArgs = {resourceId};

        List<JSONObject> annotationsPerBook;
        annotationsPerBook = new ArrayList<>();
        Cursor cursor;
        try {
            if (!database.isOpen()) {
                openDatabase();
            }
            cursor = database.query("AnnotationActionTable",
                    TableColumns.annotationColumns, selQuery, whereArgs, null,
                    null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            while (!cursor.isAfterLast()) {
                // A row that does not parse stops the loop. The annotations read before it are
                // still returned.
                JSONObject jsonObject = new JSONObject(cursor.getString(2));
                jsonObject.put("id", cursor.getString(1));
                annotationsPerBook.add(jsonObject);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (JSONException e) {
            Log.e("WonderDataSource", e.getMessage());
        }

        return annotationsPerBook;
    }

    /**
     * Return all chapters of the specified book
     *
     * @param book book to search on
     * @return list of book chapters associated with "book"
     */
    public List<WonderBookChapter> getChaptersForBook(WonderBook book) {
        String selQuery = "bookId = ?";

        return queryChapters(selQuery, new String[]{book.getID()});
    }

    /**
     * Return data for the specified id
     *
     * @param dataId Id to search on
     * @return data associated with "id"
     */
    public String getGeneralData(String dataId) {
        String selQuery = "dataId =? ";
        String[] whereArgs = {dataId};
        Cursor cursor = database.query("generalDataTable",
                new String[]{"responseData"},
                selQuery, whereArgs, null, null, null);

        // null means the id is absent. Several methods use this call as their existence check.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();

        String dataString = cursor.getString(0);
        cursor.close();

        return dataString;
    }

    /**
     * Get the notes for the resource.
     *
     * @param resourceId the resource id
     * @return notes json string, or null if not found
     */
    public String getNotesForResource(String resourceId) {
        String selQuery = "resourceId =? ";
        String[] whereArgs = {resourceId};

        Cursor cursor;
        if (!database.isOpen()) {
            openDatabase();
        }
        cursor = database.query("NotesTable",
                TableColumns.notesColumns, selQuery, whereArgs, null,
                null, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        // Column 2 is the notes JSON.
        String notes = cursor.getString(2);
        cursor.close();

        return notes;
    }

    /**
     * Return Practice question data and remove it from the database
     *
     * @return Practice question data
     */
    public ArrayList<String> takePracticeQuestionData() {
        ArrayList<String> questionDataList = new ArrayList<>();
        try {
            Cursor cursor = database.query(
                    "practiceQuestionDataTable", null, null,
                    null, null, null, null);

            // Each stored row adds six strings in a fixed order: passage, isPassage, question
            // count, book titles, chapter ids, user name. Callers read by position. For example,
            // two rows give twelve entries.
            if (cursor.moveToFirst()) {
                do {
                    questionDataList.add(cursor.getString(cursor
                            .getColumnIndex("testGenPassage")));
                    questionDataList.add(cursor.getString(cursor
                            .getColumnIndex("testGenIsPassage")));
                    questionDataList.add(cursor.getString(cursor
                            .getColumnIndex("testGen")));
                    questionDataList.add(cursor.getString(cursor
                            .getColumnIndex("testGenData")));
                    questionDataList.add(cursor.getString(cursor
                            .getColumnIndex("testGenChaptersData")));
                    questionDataList.add(cursor.getString(cursor
                            .getColumnIndex("userName")));
                } while (cursor.moveToNext());
            }

            cursor.close();
            // Reading removes the data. On any exception the rows are kept, and whatever was
            // collected so far is returned.
            database.delete("practiceQuestionDataTable", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return questionDataList;
    }

    /**
     * Save an entire book to the database.
     *
     * @param book book to insert into the database.
     * @return long database ID of the newly-inserted book
     */
    public synchronized long insertBook(WonderBook book) {
        long bookId = -1;

        ContentValues values = bookToValues(book, TableColumns.bookColumns);

        try {
            // SQLiteDatabase.insert reports failure by returning -1, and this method then returns
            // -1. It is synchronized on this instance only, while the connection is static.
            bookId = database.insert("BooksTable", null,
                    values);
        } catch (SQLiteConstraintException exception) {
        }

        return bookId;
    }

    /**
     * Save user book to the database.
     *
     * @param book book to insert into the userDatabase.
     * @return long database ID of the newly-inserted book
     */
    public long insertUserBook(WonderBook book) {
        long bookId;

        ContentValues values = userBookToValues(book, TableColumns.userBookColumns);
        // -1 means the insert failed, for example through a constraint. The failure is not
        // rethrown.
        bookId = database.insert("UserBooksTable", null,
                values);

        return bookId;
    }

    /**
     * Returns true if a connection is active and isn't closed, false otherwise
     */
    public boolean isOpen() {
        return database.isOpen();
    }

    /**
     * Insert a chapter into the database if it doesn't already exist. Else,
     * update the entry
     *
     * @param wonderChapter chapter to save
     * @return long database ID of the newly-inserted chapter, or the number of updated rows
     */
    public long saveChapter(WonderBookChapter wonderChapter) {
        String[] projection = TableColumns.chapterColumns;
        ContentValues values = chapterToValues(wonderChapter, projection);
        String selQuery = "chapterId =?";
        String[] whereArgs = new String[1];
        long chapterId;

        whereArgs[0] = wonderChapter.getID();

        Cursor cursor = database.query("BookChapterTable", projection,
                selQuery, whereArgs, null, null, null);

        // This is a check-then-write upsert keyed by chapterId. The return value is a new row id
        // after an insert, or an updated row count after an update, so 1 can mean either.
        if (cursor.getCount() == 0) {
            cursor.close();
            chapterId = database.insert("BookChapterTable",
                    null, values);
        } else {
            cursor.close();
            chapterId = database.update("BookChapterTable",
                    values, selQuery, whereArgs);
        }

        return chapterId;
    }

    /**
     * Insert notes for a resource into the database if they don't already exist. Else,
     * update the entry
     *
     * @param resourceId   the resource id
     * @param JsonNotesObj notes json object
     */
    public void saveNotes(String resourceId, JSONObject JsonNotesObj) {

        ContentValues values = new ContentValues();

        values.put("notesJson", JsonNotesObj.toString());

        // If the resource exists, only notesJson is rewritten. resourceId is added only when
        // inserting.
        if (getNotesForResource(resourceId) != null) {
            String selQuery = "resourceId =? ";
            database.update("NotesTable",
                    values, selQuery, new String[]{resourceId});
        } else {
            values.put("resourceId", resourceId);
            database.insert("NotesTable", null,
                    values);
        }
    }

    /**
     * Opens the database at the helper's path if it hasn't been opened yet.
     */
    public synchronized void openDatabase() throws SQLException {
        if (database == null) {
            // The database is opened once per process, at the file path the helper resolves,
            // rather than by using the helper's own handle. NO_LOCALIZED_COLLATORS skips the
            // locale collator setup. Once the static field is set, later calls do nothing,
            // whatever this instance's databaseId is.
            database = SQLiteDatabase.openDatabase(dbHelper.getReadableDatabase().getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
    }

    /**
     * Insert a quiz into the database if it doesn't already exist. Else,
     * update the entry
     *
     * @param wonderQuiz quiz to save
     * @return long database ID of the newly-inserted quiz, or the number of updated rows
     */
    public long saveQuiz(WonderQuiz wonderQuiz) {
        String[] projection = TableColumns.quizColumns;
        ContentValues values = quizToValues(wonderQuiz, projection);
        String selQuery = "quizId =?";
        String[] whereArgs = new String[1];
        long quizId;

        whereArgs[0] = wonderQuiz.getID();

        Cursor cursor = database.query("QuizTable", projection,
                selQuery, whereArgs, null, null, null);

        // The same upsert rule applies, keyed by quizId. The result is an insert row id or an
        // update count.
        if (cursor.getCount() == 0) {
            cursor.close();
            quizId = database.insert("QuizTable", null, values);
        } else {
            cursor.close();
            quizId = database.update("QuizTable", values,
                    selQuery, whereArgs);
        }

        return quizId;
    }

    /**
     * Query the quiz table and return a single quiz (the last one when several match).
     *
     * @param columns       an array of column names to be returned
     * @param selection     a filter declaring which rows to return
     * @param selectionArgs any WHERE placeholders
     * @return a single quiz, or null if none matched
     */
    public WonderQuiz getQuizByQuery(String[] columns, String
            selection, String[] selectionArgs) {
        WonderQuiz quiz = null;
        Cursor cursor = database.query("QuizTable",
                columns, selection, selectionArgs, null, null,
                null);

        // When several rows match, each is converted and the last one read is returned. The
        // columns passed must still cover the positions cursorToQuiz reads.
        if (cursor.moveToFirst()) {
            if (cursor.getCount() > 1) {
                while (!cursor.isAfterLast()) {
                    quiz = cursorToQuiz(cursor);
                    cursor.moveToNext();
                }
            } else {
                quiz = cursorToQuiz(cursor);
            }
        } else {
            quiz = null;
        }

        cursor.close();

        return quiz;
    }

    /**
     * Save a reference link into the database. If a reference link exists
     * with the given ID then we update the entry.
     *
     * @param link Reference link to save
     * @return long database ID of the newly-inserted link, or the number of updated rows
     */
    public long saveReferenceLink(WonderLinkBase link) {
        String[] projection = TableColumns.referenceColumns;
        ContentValues values = linkToValues(link, projection);
        String selQuery = "refId =?";
        String[] whereArgs = new String[1];
        long linkId;

        whereArgs[0] = link.getID();

        Cursor cursor = database.query("ReferenceLinkTable", projection,
                selQuery, whereArgs, null, null, null);

        // The same upsert rule applies, keyed by refId. The result is an insert row id or an
        // update count.
        if (cursor.getCount() == 0) {
            cursor.close();
            linkId = database.insert("ReferenceLinkTable", null,
                    values);
        } else {
            cursor.close();
            linkId = database.update("ReferenceLinkTable", values,
                    selQuery, whereArgs);
        }

        return linkId;
    }

    /**
     * Closes the database helper if the database is open. The helper itself is kept.
     */
    public synchronized void closeDatabase() {
        if (database != null && database.isOpen()) {
            // This closes the helper, not the separately opened static connection. The field is
            // left non-null, so a later openDatabase() call does not replace it.
            dbHelper.close();
        }
    }

    /**
     * Get a WonderBook object from a cursor to the database.
     *
     * @param cursor currently looking at database record
     * @return resulting book
     */
    public WonderBook cursorToBook(Cursor cursor) {
        WonderBook newBook;
        String author;
        String title;
        String dbID;
        int distinctColCount;

        // Columns are read by position, so the order of TableColumns.bookColumns and
        // TableColumns.userBookColumns must match these indexes. Index 0 is the row id, which is
        // set last.
        title = cursor.getString(1);
        distinctColCount = cursor.getColumnCount();
        author = cursor.getString(2);
        dbID = cursor.getString(3);

        newBook = new WonderBook(title, author, dbID);
        newBook.setISBN(cursor.getString(4));
        newBook.setSyllabus(cursor.getString(5));
        newBook.setGrade(cursor.getString(6));
        newBook.setSubject(cursor.getString(7));
        newBook.setFileName(cursor.getString(8));
        newBook.setFileType(cursor.getString(9));
        newBook.setNumViewed(cursor.getInt(10));
        newBook.setNumLikes(cursor.getInt(11));
        newBook.setStoreRating(cursor.getString(12));
        newBook.setDateCreated(cursor.getString(13));
        newBook.setDateLastModified(cursor.getString(14));
        newBook.setChapterListString(cursor.getString(15));
        newBook.setQuizListString(cursor.getString(16));
        newBook.setDisplayImage(cursor.getString(17));
        newBook.setDisplayImageLoc(cursor.getString(18));
        // This sets the literal text "bookType" as a default. Only rows with more than 23 columns
        // overwrite it at index 28.
        newBook.setBookType("bookType");
        newBook.setListPrice(cursor.getString(19));
        newBook.setOfferPrice(cursor.getString(20));
        newBook.setDescription(cursor.getString(21));
        newBook.setSubjectYear(cursor.getString(22));
        // user book rows carry the extra columns
        if (distinctColCount > 23) {
            newBook.setChapterDisplayPrice(cursor.getString(23));
            newBook.setChapterSellPrice(cursor.getString(24));
            newBook.setChapterType(cursor.getString(25));
            try {
                // The publisher column must hold a JSON object. If it fails to parse, it is logged
                // and the publisher stays unset, while the rest of the book is still built.
                newBook.setPublisher(new JSONObject(cursor.getString(26)));
            } catch (JSONException e) {
                Log.e("DATA Source", e.getMessage());
            }
            newBook.setChaptersPrice(cursor.getString(27));
            newBook.setBookType(cursor.getString(28));

            // showInLibrary only exists when a 30th column is present.
            if (distinctColCount > 29) {
                newBook.setshowInLibrary(cursor.getString(29));
            }
        }
        newBook.setDbID(cursor.getInt(0));

        return newBook;
    }

    /**
     * Fetch the stored epub html for the given id.
     *
     * @param epubId id of the epub
     * @return the stored html text, or an empty string if not found
     */
    public String getEpubHtml(String epubId) {
        Log.e("DATA", "read content db started: " + System.currentTimeMillis());
        String maintext = "";
        String[] projection = {"maintext"};
        String selection = "epubId = ?";
        // Stored ids carry the "CreatedOnline" suffix added by saveEpubHtml. The lookup must
        // append the same suffix: for example, "123" is looked up as "123CreatedOnline".
        String[] selectionArgs = {epubId + "CreatedOnline"};
        Cursor cursor = database.query("EpubHtmlLinkTable", projection, selection, selectionArgs, null, null, null);

        if (cursor.moveToFirst()) {
            // If several rows match, the last one wins. With no match, an empty string is
            // returned, not null.
            do {
                maintext = cursor.getString(cursor.getColumnIndex("maintext"));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return maintext;
    }

    /**
     * Get a WonderBookChapter object from a cursor to the database.
     *
     * @param cursor currently looking at database record
     * @return resulting book chapter
     */
    public WonderBookChapter cursorToChapter(Cursor cursor) {

        WonderBookChapter newChapter;
        String chapterTitle;
        String bookId;
        String chapterId;
        String desc;

        // Columns are positional: 1 book, 2 title, 3 chapter id, 4 notes, 5 quiz and 8
        // description. Columns 6 and 7 are the vidRef and webRef placeholders.
        bookId = cursor.getString(1);
        chapterTitle = cursor.getString(2);
        chapterId = cursor.getString(3);
        desc = cursor.getString(8);

        newChapter = new WonderBookChapter(chapterTitle, bookId, chapterId);
        newChapter.setNotesListStr(cursor.getString(4));
        newChapter.setQuizListStr(cursor.getString(5));

        newChapter.setDbID(cursor.getInt(0));
        newChapter.setChapterDesc(desc);

        return newChapter;
    }

    /**
     * Remove the general data entry with the given id, if present.
     */
    public void deleteGeneralData(String generalDataId) {
        // The delete runs only after a lookup finds the id, so an exact id is required here,
        // unlike the LIKE-based deletes.
        if (getGeneralData(generalDataId) != null) {
            String where = "dataId =?";
            String[] whereArgs = {generalDataId};

            database.delete("generalDataTable", where, whereArgs);
        }
    }

    /**
     * Convert the given Notes cursor to a WonderNote object
     *
     * @param cursor notes cursor pointing to desired record
     * @return WonderNotes object based on 'cursor'
     */
    public WonderNotes cursorToNotes(Cursor cursor) {
        WonderNotes newNote;

        String chapterId = cursor.getString(1);
        String refId = cursor.getString(2);
        String noteName = cursor.getString(3);
        String resourceType = cursor.getString(4);
        String noteLink = cursor.getString(5);
        // Column 7 is passed to the constructor and then set again as the description.
        String desc = cursor.getString(7);

        newNote = new WonderNotes(chapterId, refId, noteName,
                resourceType, noteLink, desc);
        newNote.setDateCreated(cursor.getString(6));
        newNote.setDescription(cursor.getString(7));
        newNote.setFileType(cursor.getString(8));
        newNote.setMode(cursor.getString(9));
        newNote.setDbID(cursor.getInt(0));

        return newNote;
    }

    /**
     * Remove general data entries whose id and response data match the given patterns.
     */
    public void deleteGeneralDataMatching(String generalDataIds, String searchFieldResponseKey, String searchFieldResponseValue, String
            searchValueResponseKey, String searchValueResponseValue) {
        // Every branch uses LIKE with % on both sides. If searchValueResponseKey is null, the last
        // branch compares against "%null%".
        if (searchFieldResponseKey != null && searchFieldResponseValue != null && !searchFieldResponseKey.isEmpty() && !searchFieldResponseValue.isEmpty()) {
            database.delete("generalDataTable", "dataId LIKE ? AND responseData LIKE ?",
                    new String[]{"%" + generalDataIds + "%", "%" + searchFieldResponseKey + "%"});
        } else if (searchValueResponseValue != null && !searchValueResponseValue.isEmpty()) {
            database.delete("generalDataTable", "dataId LIKE ? AND responseData LIKE ? AND responseData LIKE ?",
                    new String[]{"%" + generalDataIds + "%", "%" + searchValueResponseKey + "%", "%" + searchValueResponseValue + "%"});
        } else {
            database.delete("generalDataTable", "dataId LIKE ? AND responseData LIKE ?",
                    new String[]{"%" + generalDataIds + "%", "%" + searchValueResponseKey + "%"});

        }
    }

    /**
     * Get a WonderQuiz object from a cursor to the database.
     *
     * @param cursor currently looking at database record
     * @return resulting quiz
     */
    public WonderQuiz cursorToQuiz(Cursor cursor) {
        WonderQuiz newQuiz;
        String chapId;
        String quizGid;

        String type = cursor.getString(1);
        String quizJson = cursor.getString(4);

        newQuiz = new WonderQuiz(type, quizJson);

        chapId = cursor.getString(2);
        newQuiz.setChapId(chapId);

        quizGid = cursor.getString(3);
        newQuiz.setBookId(quizGid);

        newQuiz.setNumQues(cursor.getInt(5));
        newQuiz.setQuizName(cursor.getString(9));
        newQuiz.setQuizMode(cursor.getString(10));
        newQuiz.setDateCreated(cursor.getString(11));
        newQuiz.setDbID(cursor.getInt(0));
        // The passage flag is stored as an integer column.
        newQuiz.setPassageValid(cursor.getInt(12));
        newQuiz.setPassageText(cursor.getString(13));
        newQuiz.setDescriptionText(cursor.getString(14));
        newQuiz.setQuizJsonString(cursor.getString(15));
        // The quiz chapter string is not stored and always comes back empty.
        newQuiz.setQuizChapString("");

        return newQuiz;
    }

    /**
     * Return all chapters that match the given selection query
     *
     * @param selQuery selection query to fetch
     * @return chapters associated with 'selQuery'
     */
    public List<WonderBookChapter> queryChapters(String selQuery) {
        return queryChapters(selQuery, null);
    }

    /**
     * Return all chapters that match the given selection query and its arguments
     */
    private List<WonderBookChapter> queryChapters(String selQuery, String[] selArgs) {
        List<WonderBookChapter> chapterList = new ArrayList<>();
        Cursor cursor = database.query("BookChapterTable",
                TableColumns.chapterColumns, selQuery, selArgs, null,
                null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            WonderBookChapter currentChapter = cursorToChapter(cursor);
            chapterList.add(currentChapter);

            cursor.moveToNext();
        }
        cursor.close();

        return chapterList;
    }

    /**
     * Convert the given web-reference cursor to a WonderWebReference object
     *
     * @param cursor reference cursor pointing to desired record
     * @return WonderWebReference object based on 'cursor'
     */
    public WonderWebReference cursorToWebReference(Cursor cursor) {
        WonderWebReference newReference;
        String refName;
        String refLink;
        String refType;
        String chapId;
        String refId;

        // These share the reference table's column order with cursorToNotes.
        chapId = cursor.getString(1);
        refId = cursor.getString(2);
        refName = cursor.getString(3);
        refType = cursor.getString(4);
        refLink = cursor.getString(5);

        newReference = new WonderWebReference(chapId, refId, refName,
                refType, refLink);
        newReference.setDateCreated(cursor.getString(6));
        newReference.setDescription(cursor.getString(7));
        newReference.setFileType(cursor.getString(8));
        newReference.setMode(cursor.getString(9));
        newReference.setDbID(cursor.getInt(0));

        return newReference;
    }

    /**
     * Save the given annotation action for the resource into the annotation action table.
     * Created annotations get a local id ("local" followed by the row id).
     *
     * @param resourceId  - the resource for which the annotation action has to be saved.
     * @param annotations - the annotation
     * @param action      - the annotation action (update, create, delete)
     * @return the annotation id, or the row id as a string
     */
    public String insertAnnotationAction(String resourceId, JSONObject annotations, String action) {
        ContentValues values = new ContentValues();
        long status;

        values.put("annotationResourceId", resourceId);
        values.put("annotationJson", annotations.toString());
        values.put("dateTime", currentTimestamp());
        values.put("annotationAction", action);

        String id = null;

        // Created annotations have no server id yet. Every other action must carry "id" in the
        // JSON. If it is missing, the row is still inserted, just without an annotationId.
        if (!action.equalsIgnoreCase("create")) {
            try {
                id = annotations.getString("id");

                values.put("annotationId", id);
            } catch (JSONException e) {
                Log.e("WonderPublishDataSource", "JSONException", e);
            }
        }

        // insert returns the new row id, or -1 on failure. On failure "-1" is returned as a string
        // and no local id is assigned.
        status = database.insert("AnnotationActionTable", null, values);
        String annotationId = "" + status;

        if (status != -1) {
            if (action.equalsIgnoreCase("create")) {
                // The row id is known only after the insert, so the local id is written in a
                // second update. For example, row 42 gets the annotationId "local42", which is
                // also the returned value.
                String where = "_id = " + status;
                values.clear();
                annotationId = "local" + status;
                values.put("annotationId", annotationId);
                database.update("AnnotationActionTable", values, where, null);
            }
        }

        return annotationId;
    }

    /**
     * Remove all entries from books table.
     */
    public void clearBooks() {
        database.delete("BooksTable", null, null);
    }

    /**
     * Save general data into the database, updating the entry if the id already exists.
     *
     * @param id           general data id
     * @param responseData data to store
     */
    public void saveGeneralData(String id, String responseData) {

        ContentValues generalDataValues = new ContentValues();

        generalDataValues.put("responseData",
                responseData);

        if (!database.isOpen()) {
            openDatabase();
        }

        // This is an upsert keyed by dataId. An update keeps the existing status column.
        if (getGeneralData(id) != null) {
            String selQuery = "dataId =? ";
            String[] whereArgs = {id};
            database
                    .update("generalDataTable", generalDataValues, selQuery,
                            whereArgs);
        } else {
            generalDataValues.put("dataId", id);
            database.insert("generalDataTable",
                    null, generalDataValues);
        }
    }

    /**
     * Remove all entries from chapter table.
     */
    public void clearBookChapters() {
        database.delete("BookChapterTable", null, null);
    }

    /**
     * Save practice question test, replacing any previously saved one
     *
     * @param testGenPassage    passageNumbers
     * @param testGenIsPassage  isPassage Valid
     * @param testGenQuesCount  question Count
     * @param testGenBookTitles Book Titles
     */
    public void savePracticeQuestionData(String testGenPassage,
                                         String testGenIsPassage, String testGenQuesCount,
                                         String testGenBookTitles, String testGenChaptersIds, String userName) {

        ContentValues values = new ContentValues();
        values.put("testGenPassage", testGenPassage);
        values.put("testGenIsPassage",
                testGenIsPassage);
        values.put("testGen",
                testGenQuesCount);
        values.put("testGenData",
                testGenBookTitles);
        values.put("testGenChaptersData",
                testGenChaptersIds);
        values.put("userName",
                userName);

        if (!database.isOpen()) {
            openDatabase();
        }

        // The table is emptied first so that it holds at most one saved test.
        database.delete("practiceQuestionDataTable", null, null);

        database.insert("practiceQuestionDataTable", null,
                values);
    }

    /**
     * Remove all entries from epub html table.
     */
    public void clearEpubHtmlLinks() {
        database.delete("EpubHtmlLinkTable", null, null);
    }

    /**
     * Insert epub html into the database if it doesn't already exist. Else,
     * update the entry
     *
     * @param cwId     id of the epub
     * @param maintext html text to save
     */
    public void saveEpubHtml(String cwId, String maintext) {

        ContentValues values = new ContentValues();
        // The suffix keeps these ids in step with getEpubHtml's lookup.
        String id = String.valueOf(cwId + "CreatedOnline");

        values.put("maintext", maintext);

        String selQuery = "epubId =?";
        String[] whereArgs = {id};

        Cursor cursor = database.query("EpubHtmlLinkTable", null,
                selQuery, whereArgs, null, null, null);

        // This is a check-then-write upsert. It is not atomic, so two concurrent calls can both
        // insert.
        if (cursor.getCount() == 0) {
            values.put("epubId", id);
            database.insert("EpubHtmlLinkTable", null, values);
        } else {
            database.update("EpubHtmlLinkTable", values, selQuery, whereArgs);
        }

        cursor.close();
    }

    /**
     * Modify the annotation action.
     *
     * @param annotationId - the annotation id
     * @param resourceId   - the resource id
     * @param annotations  - the modified annotation
     */
    public void updateAnnotation(String annotationId, String resourceId, JSONObject annotations) {
        // Only existing rows are touched. For an unknown id and resource pair, nothing is
        // inserted.
        if (getAnnotationAction(annotationId, resourceId) != null) {
            ContentValues values = new ContentValues();

            values.put("annotationJson", annotations.toString());
            values.put("dateTime", currentTimestamp());

            // locally created annotations keep their create action
            if (!annotationId.contains("local")) {
                values.put("annotationAction", "update");
            }

            String selQuery = "annotationResourceId =? " + "and "
                    + "annotationId =?";
            String[] whereArgs = {resourceId, annotationId};
            database.update("AnnotationActionTable", values, selQuery, whereArgs);
        }
    }

    /**
     * Remove all entries from updateWithQuizAnswers table.
     */
    public void clearUpdateWithQuizAnswers() {
        database.delete("UpdateWithQuizAnswers", null, null);
    }

    /**
     * Update the contents of the specified book in the database.
     *
     * @param book the book with updated data
     */
    public void updateBook(WonderBook book, String[] projection) {
        String selQuery = "bookId =?";
        ContentValues values = bookToValues(book, projection);

        database.update("BooksTable", values, selQuery, new String[]{book.getID()});
        Log.d("db", "sdkufksduafhfads");
    }

    /**
     * Remove all entries from quiz table.
     */
    public void clearQuizzes() {
        database.delete("QuizTable", null, null);
    }

    /**
     * Update the contents of the specified user book in the database.
     *
     * @param book the book with updated data
     */
    public void updateUserBook(WonderBook book, String[] projection) {
        String selQuery = "userbookId =?";
        ContentValues values = userBookToValues(book, projection);

        database.update("UserBooksTable", values, selQuery, new String[]{book.getID()});
    }

    /**
     * Remove all entries from reference link table.
     */
    public void clearReferenceLinks() {
        database.delete("ReferenceLinkTable", null, null);
    }

    /**
     * Mark the general data entry with the given id as deleted.
     *
     * @param dataId general data id
     */
    public void markGeneralDataDeleted(String dataId) {
        try {
            ContentValues values = new ContentValues();

            values.put("status", "Deleted");

            if (!database.isOpen()) {
                openDatabase();
            }

            // Only existing ids are marked. The row is kept, and queryGeneralDataIds then filters
            // it out.
            if (getGeneralData(dataId) != null) {
                String selQuery = "dataId =? ";
                String[] whereArgs = {dataId};
                database
                        .update("generalDataTable", values, selQuery, whereArgs);
            }
        } catch (Exception e) {
            Log.e("WonderPublishDataSource", e.getMessage());
        }
    }

    /**
     * Set "isRead" to "false" in the general data entries with the given ids.
     *
     * @param ids general data ids
     */
    public void markAllAsRead(List<String> ids) {
        for (String id : ids) {
            try {
                String data = getGeneralData(id);
                if (data == null) continue;

                JSONObject object = new JSONObject(data);
                // Each id's data must already be a JSON object and is written back with "isRead"
                // set to the string "false". Ids whose data does not parse are logged and skipped.
                object.put("isRead", "false");
                saveGeneralData(id, object.toString());
            } catch (JSONException e) {
                Log.e("WonderPublishDataSource", "JSONException", e);
            }
        }
    }

    /**
     * Remove all entries from user book table.
     */
    public void clearUserBooks() {
        database.delete("UserBooksTable", null, null);
    }

    /**
     * Update the contents of the specified quiz in the database.
     *
     * @param wonderQuiz the quiz with updated data
     */
    public void updateQuiz(WonderQuiz wonderQuiz, String[] projection) {
        String selQuery = "quizId =?";
        ContentValues values = quizToValues(wonderQuiz, projection);
        long status;

        if (!database.isOpen()) {
            // This check only reads the state and does not reopen the connection.
            database.isOpen();
        }

        status = database.update("QuizTable", values, selQuery,
                new String[]{wonderQuiz.getID()});
        Log.e("DATASOURCE", "Download quiz DB addQuizChallengesToDatabase called " + wonderQuiz.getID() + " update id " + status);
    }

    /**
     * Switch user to given username.
     * If user switched to different user then delete the previous user data and return true.
     *
     * @param username - user id
     * @return true if user switched to different user else return false.
     */
    public boolean switchUser(String username) {

        // The first user is stored and reported as a switch (true). A different user causes the
        // user database file to be deleted. The stored username is then replaced with the new one.
        if (hasNoUsername()) {
            insertUsername(username);
        } else if (!getUsername().equals(username)) {
            // Only the file named "WonderLibraryUserDB" is removed. Tables reached through this
            // class's connection are not cleared here.
            File file = context.getDatabasePath("WonderLibraryUserDB");
            if (file.exists()) {
                context.deleteDatabase("WonderLibraryUserDB");
            }
            clearUsername();
            insertUsername(username);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Deletes the annotation action.
     *
     * @param annotationId - the annotation id
     * @param resourceId   - the resource id
     */
    public void deleteAnnotation(String annotationId, String resourceId) {
        if (getAnnotationAction(annotationId, resourceId) != null) {
            String selQuery = "annotationResourceId =? " + "and "
                    + "annotationId =?";
            String[] whereArgs = {resourceId, annotationId};
            database.delete("AnnotationActionTable", selQuery, whereArgs);
        }
    }

    /**
     * Remove the user book with the given id.
     */
    public void deleteUserBook(String userBookId) {
        String where = "userbookId =?";
        String[] whereArgs = {userBookId};

        database.delete("UserBooksTable", where, whereArgs);
    }

    /**
     * Remove downloaded data, chapters and quizzes of the given books.
     */
    public void deleteBooksData(List<String> bookId) {
        try {
            String where = "bookId =?";

            for (int i = 0; i < bookId.size(); i++) {
                String[] whereArgs = {bookId.get(i)};
                // Each book's download record is stored under "downloadedBook_" plus its id. The
                // first exception ends the loop silently, so later books are not cleared.
                deleteGeneralData("downloadedBook_" + bookId.get(i));
                database.delete("BookChapterTable", where, whereArgs);
                database.delete("QuizTable", where, whereArgs);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Deletes all notes for a resource.
     *
     * @param resourceId - the resource id
     */
    public void deleteNotes(String resourceId) {
        String selQuery = "resourceId =? ";
        String[] whereArgs = {resourceId};
        database.delete("NotesTable", selQuery, whereArgs);
    }
}

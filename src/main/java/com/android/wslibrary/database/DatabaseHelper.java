/*
 * Creates and versions the SQLite database that stores books, chapters, quizzes, notes,
 * references, annotations and related user data. Both constructors pass schema version 52, with
 * either the default file name or one the caller chooses. SQLiteOpenHelper calls onCreate when the
 * database is first opened and has no version yet, and calls onUpgrade when the stored version is
 * lower. On upgrade the twelve tables are dropped and rebuilt, so every stored row is lost
 * whenever the version number is raised.
 */
package com.android.wslibrary.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite helper for the library database. On upgrade all tables
 * are dropped and created again.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising 52 here is what makes existing installs run onUpgrade and rebuild the schema.
     */
    public DatabaseHelper(Context context) {
        super(context, "WonderLibraryUserDB", null, 52);
    }

    /**
     * Each name is a separate database file with its own stored version, so two names never share
     * tables.
     */
    public DatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, 52);
    }

    /**
     * IF EXISTS lets the drop succeed even when a table is absent from an older schema. This list
     * must name every table that onCreate makes, because onCreate uses plain CREATE TABLE and
     * fails on any table that remains.
     */
    private void dropAllTables(final SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS BookChapterTable");
        database.execSQL("DROP TABLE IF EXISTS BooksTable");
        database.execSQL("DROP TABLE IF EXISTS QuizTable");
        database.execSQL("DROP TABLE IF EXISTS ReferenceLinkTable");
        database.execSQL("DROP TABLE IF EXISTS EpubHtmlLinkTable");
        database.execSQL("DROP TABLE IF EXISTS UpdateWithQuizAnswers");
        database.execSQL("DROP TABLE IF EXISTS Username");
        database.execSQL("DROP TABLE IF EXISTS UserBooksTable");
        database.execSQL("DROP TABLE IF EXISTS NotesTable");
        database.execSQL("DROP TABLE IF EXISTS AnnotationActionTable");
        database.execSQL("DROP TABLE IF EXISTS generalDataTable");
        database.execSQL("DROP TABLE IF EXISTS practiceQuestionDataTable");
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        // bookId, not _id, is the primary key, so rows are keyed by book id. Being INTEGER PRIMARY
        // KEY, it also serves as SQLite's rowid, and _id is only an ordinary column.
        database.execSQL("CREATE TABLE BooksTable ( _id INTEGER ,bookId INTEGER PRIMARY KEY ,title TEXT ,author TEXT ,isbn TEXT ,syllabus TEXT ,grade TEXT ,subject TEXT ,fname TEXT ,ftype TEXT ,viewCount INTEGER ,likeCount INTEGER ,rating TEXT ,pubDate TEXT ,lastModDate TEXT ,chapters TEXT ,quizList TEXT ,displayImage TEXT ,displayImageLoc TEXT ,listPrice TEXT ,offerPrice TEXT ,bookDesc TEXT ,subjectYear TEXT ,chapterSellPrice TEXT ,chapterDisplayPrice TEXT ,publisher TEXT ,chapterType TEXT ,chaptersPrice TEXT ,bookType TEXT)");
        database.execSQL("CREATE TABLE BookChapterTable ( _id INTEGER ,chapterId INTEGER PRIMARY KEY ,bookId TEXT ,title TEXT ,notes TEXT ,quiz TEXT ,webRef TEXT ,vidRef TEXT ,chapterDesc TEXT)");
        database.execSQL("CREATE TABLE QuizTable ( _id INTEGER ,quizId INTEGER PRIMARY KEY ,chapterId TEXT ,bookId TEXT ,quizType TEXT ,numQues INTEGER ,questions TEXT ,answers TEXT ,choices TEXT ,quizName TEXT ,quizMode TEXT ,dateCreated TEXT ,isPassage TEXT ,passage TEXT ,description TEXT ,quizJson TEXT)");
        database.execSQL("CREATE TABLE NotesTable ( _id INTEGER ,resourceId INTEGER PRIMARY KEY ,notesJson TEXT)");
        database.execSQL("CREATE TABLE ReferenceLinkTable ( _id INTEGER ,refId INTEGER PRIMARY KEY ,chapterId TEXT ,rescType TEXT ,rescLink TEXT ,rescName TEXT ,dateCreated TEXT ,desc TEXT ,fileType TEXT ,mode TEXT ,encodedString TEXT )");
        database.execSQL("CREATE TABLE EpubHtmlLinkTable ( Id INTEGER PRIMARY KEY ,epubId TEXT ,maintext TEXT)");
        // sl aliases the rowid, so inserting without it lets SQLite assign the next number.
        database.execSQL("CREATE TABLE UpdateWithQuizAnswers ( sl INTEGER PRIMARY KEY ,quizId TEXT ,quizData TEXT)");
        database.execSQL("CREATE TABLE Username ( sl INTEGER PRIMARY KEY ,username TEXT)");
        database.execSQL("CREATE TABLE UserBooksTable ( _id INTEGER ,userbookId INTEGER PRIMARY KEY ,userbooktitle TEXT ,userbookauthor TEXT ,userbookisbn TEXT ,userbooksyllabus TEXT ,userbookgrade TEXT ,userbooksubject TEXT ,userbookfname TEXT ,userbookftype TEXT ,userbookviewCount INTEGER ,userbooklikeCount INTEGER ,userbookrating TEXT ,userbookpubDate TEXT ,userbooklastModDate TEXT ,userbookchapters TEXT ,userbookquizList TEXT ,userbookdisplayImage TEXT ,userbookdisplayImageLoc TEXT ,userbooklistPrice TEXT ,userbookofferPrice TEXT ,userbookbookDesc TEXT ,userbooksubjectYear TEXT ,userchapterSellPrice TEXT ,userchapterDisplayPrice TEXT ,userpublisher TEXT ,userchapterType TEXT ,userchaptersPrice TEXT ,userbookType TEXT ,usershowinlibrary TEXT)");
        database.execSQL("CREATE TABLE AnnotationActionTable ( _id INTEGER PRIMARY KEY ,annotationId TEXT ,annotationJson TEXT ,annotationAction TEXT ,annotationResourceId TEXT ,dateTime TEXT)");
        // The text key dataId allows one row per id, and a second plain insert with the same id
        // fails with a constraint error.
        database.execSQL("CREATE TABLE generalDataTable ( dataId TEXT PRIMARY KEY ,responseData TEXT ,status TEXT)");
        database.execSQL("CREATE TABLE practiceQuestionDataTable ( _id INTEGER PRIMARY KEY ,testGenPassage TEXT ,testGenIsPassage TEXT ,testGen TEXT ,testGenData TEXT ,testGenChaptersData TEXT ,userName TEXT)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, int oldVersion, int newVersion) {
        // Dropping must come before onCreate, or its CREATE TABLE statements would hit existing
        // tables. Downgrades are not handled here, so SQLiteOpenHelper's default onDowngrade
        // throws if the stored version is higher.
        dropAllTables(database);
        onCreate(database);
    }
}

/*
 * Groups column-name arrays to pass as query projections for the tables built by DatabaseHelper.
 * Each name must match the CREATE TABLE text exactly, since SQLite rejects unknown columns in a
 * projection. A cursor returns columns in the order of the projection array, not the order in the
 * table, so reading a cursor by index has to follow these arrays. For example, in bookColumns
 * chapterDisplayPrice is index 23 and chapterSellPrice is index 24, the reverse of their order in
 * the table definition.
 */
package com.android.wslibrary.database;

import android.provider.BaseColumns;

/**
 * Implementing BaseColumns adds the inherited constants _ID, whose value is "_id", and _COUNT. No
 * instances are needed, because every member is a static array.
 */
public final class TableColumns implements BaseColumns {

    // Books table columns
    public static final String[] bookColumns = {
            "_id", "bookId", "title", "author", "isbn", "syllabus", "grade", "subject", "fname", "ftype",
            "viewCount", "likeCount", "rating", "pubDate", "lastModDate", "chapters", "quizList",
            "displayImage", "displayImageLoc", "listPrice", "offerPrice", "bookDesc", "subjectYear",
            "chapterDisplayPrice", "chapterSellPrice", "chapterType", "publisher", "chaptersPrice",
            "bookType"
    };

    // UserBooks table columns
    public static final String[] userBookColumns = {
            "_id", "userbookId", "userbooktitle", "userbookauthor", "userbookisbn", "userbooksyllabus", "userbookgrade",
            "userbooksubject", "userbookfname", "userbookftype", "userbookviewCount", "userbooklikeCount", "userbookrating",
            "userbookpubDate", "userbooklastModDate", "userbookchapters", "userbookquizList", "userbookdisplayImage",
            "userbookdisplayImageLoc", "userbooklistPrice", "userbookofferPrice", "userbookbookDesc", "userbooksubjectYear",
            "userchapterDisplayPrice", "userchapterSellPrice", "userchapterType", "userpublisher",
            "userchaptersPrice", "userbookType", "usershowinlibrary"
    };

    // BookChapter table columns
    public static final String[] chapterColumns = {
            "_id", "chapterId", "bookId", "title", "notes", "quiz", "webRef", "vidRef", "chapterDesc"
    };

    // User chapter columns
    public static final String[] userChapterColumns = {
            "_id", "UserChapterId", "UserBookId", "UserChapterContent"
    };

    // Quiz table columns
    public static final String[] quizColumns = {
            "_id", "quizId", "chapterId", "bookId", "quizType", "numQues", "questions",
            "answers", "choices", "quizName", "quizMode", "dateCreated", "isPassage", "passage",
            "description", "quizJson"
    };

    // Notes table columns
    public static final String[] notesColumns = {
            "_id", "resourceId", "notesJson"
    };

    // Annotation table columns
    public static final String[] annotationColumns = {
            "_id", "annotationId", "annotationJson", "annotationAction", "annotationResourceId", "dateTime"
    };

    // ReferenceLink table columns
    public static final String[] referenceColumns = {
            "_id", "refId", "chapterId", "rescType", "rescLink", "rescName", "dateCreated",
            "desc", "fileType", "mode", "encodedString"
    };

    // EpubHtmlLink table columns
    public static final String[] epubColumns = {
            "_id", "Id", "epubId", "maintext"
    };
}

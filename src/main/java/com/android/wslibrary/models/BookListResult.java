/*
 * Wraps the caller's list without copying it. Both lookups walk it in order, return the first
 * match, and return null when nothing matches.
 */
package com.android.wslibrary.models;

import java.util.List;

/**
 * The books a request returned, with lookups by book and quiz id.
 */
public class BookListResult {

    private final List<WonderBook> books;

    public BookListResult(List<WonderBook> books) {
        this.books = books;
    }

    public List<WonderBook> getBooks() {
        return books;
    }

    public WonderBook getBookById(String bookId) {
        for (WonderBook book : books) {
            // The ids are compared ignoring case, so "AB" finds "ab". A null bookId matches no
            // book.
            if (book.getID().equalsIgnoreCase(bookId)) {
                return book;
            }
        }
        return null;
    }

    public WonderQuiz getQuizById(String quizId) {
        for (WonderBook book : books) {
            for (WonderBookChapter chapter : book.getChapters()) {
                // Searches every chapter of every book in list order, and the first chapter whose
                // getQuiz returns non-null wins.
                WonderQuiz quiz = chapter.getQuiz(quizId);
                if (quiz != null) {
                    return quiz;
                }
            }
        }
        return null;
    }
}

package com.android.wslibrary.models;

import java.util.List;

/**
 * One book of the test generator with the chapters it offers; the chapter step shows each book as a
 * section headed by the book.
 */
public class BookSection {

    private String bookId;
    private String bookTitle;
    private List<Chapter> chapters;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }
}

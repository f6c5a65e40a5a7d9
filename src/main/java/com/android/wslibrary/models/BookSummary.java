/*
 * Holds the catalogue details of one book as read-only text. Every value, including price and
 * rating, is a String passed once to the constructor and kept as given, with no parsing or checks.
 */
package com.android.wslibrary.models;

public class BookSummary {

    private String title;
    private String id;
    private String author;
    private String subject;
    private String grade;
    private String syllabus;
    private String level;
    private String publisher;
    private String language;
    private String isbn;
    /**
     * Kept as text, so a price such as "120" must be parsed by the caller before any arithmetic.
     */
    private String price;
    private String rating;
    private String coverImage;



    /**
     * Takes id first and title second, the reverse of the field order, then author through
     * coverImage. All thirteen arguments are Strings, so a swapped pair still compiles, and
     * callers must keep this exact order.
     */
    public BookSummary(
            String id,
            String title,
            String author,
            String subject,
            String grade,
            String syllabus,
            String level,
            String publisher,
            String language,
            String isbn,
            String price,
            String rating,
            String coverImage
    ) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.subject = subject;
        this.grade = grade;
        this.syllabus = syllabus;
        this.level = level;
        this.publisher = publisher;
        this.language = language;
        this.isbn = isbn;
        this.price = price;
        this.rating = rating;
        this.coverImage = coverImage;
    }

    public String getPrice() {
        return price;
    }
    public String getAuthor() {
        return author;
    }

    public String getRating() {
        return rating;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getId() {
        return id;
    }
    public String getSyllabus() {
        return syllabus;
    }

    public String getSubject() {
        return subject;
    }

    public String getTitle() {
        return title;
    }

    public String getIsbn() {
        return isbn;
    }
}

/*
 * Represents one book with its catalogue, pricing, review and test details, together with the
 * chapters and quizzes that belong to it. Most fields are plain text set one at a time through
 * setters after construction. The constructor gives most of them empty strings or zero first.
 * Chapters enter through addChapter, which drops a chapter whose ID is already present. The quiz
 * list is created empty and has no adding method here.
 */
package com.android.wslibrary.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WonderBook implements Serializable {

    /**
     * Starts true, so a new book counts as in the library until setInLibrary(false) is called.
     * This flag is separate from the showInLibrary text.
     */
    private boolean isInLibrary = true;

    private String showDiscount;

    private String ID;

    private String title;
    private String author;
    private String ISBN;

    private String syllabus;
    private String grade;
    private String subject;

    private String fileType;
    private String fileName;
    private Integer numViewed;

    private Integer numLikes;
    private String storeRating;

    private String displayImage;
    private String displayImageLoc;

    private String dateCreated;
    private String dateLastModified;

    private String chapterListString;
    private String quizListString;

    private String listPrice;
    private String offerPrice;
    private String subjectYear;

    private String reviewDate;
    private String reviewerName;
    private String reviewerRating;
    private String reviewByUser;

    private String chapterDisplayPrice;
    private String chapterSellPrice;
    private String chapterType;
    private String publisher;
    private String chaptersPrice;
    private String bookType;
    private String amazonLink;
    private String flipkartLink;
    private String amazonRating;
    private String flipkartRating;

    private String description;
    private String level;
    private String showInLibrary;

    /**
     * The constructor sets -1 and only setDbID changes it, so -1 means no value has yet been given
     * through setDbID.
     */
    private Integer dbID;

    /**
     * Stays free of duplicate chapter IDs only while chapters go through addChapter, and
     * getChapters hands out this same list.
     */
    private List<WonderBookChapter> chapters;
    private List<WonderQuiz> quizes;
    private String testStartDate;
    private String testEndDate;
    private String totalMarks;
    private String noOfQuestions;
    private String language1;
    private String language2;
    private String serverTime;

    private  String bookDetailsString;

    /**
     * Stores the given ID, title and author and sets every other text field to an empty string.
     * The view and like counts start at 0, dbID at -1, and both lists as new empty lists.
     * showDiscount, description, testStartDate, testEndDate, totalMarks, noOfQuestions, language1,
     * language2, serverTime and bookDetailsString are left null; setISBN fills seven of these with
     * empty strings.
     */
    public WonderBook(String id, String _title, String _author) {
        ID = id;

        title = _title;
        author = _author;

        ISBN = "";

        syllabus = "";
        grade = "";
        subject = "";

        fileType = "";
        fileName = "";

        numViewed = 0;

        numLikes = 0;
        storeRating = "";

        displayImage = "";
        displayImageLoc = "";

        dateCreated = "";
        dateLastModified = "";

        chapterListString = "";
        quizListString = "";

        listPrice = "";
        offerPrice = "";
        subjectYear = "";

        reviewDate = "";
        reviewerName = "";
        reviewerRating = "";
        reviewByUser = "";

        chapterDisplayPrice = "";
        chapterSellPrice = "";
        chapterType = "";

        publisher = "";

        chaptersPrice = "";
        bookType = "";
        amazonLink = "";
        flipkartLink = "";

        amazonRating = "";
        flipkartRating = "";
        level = "";
        showInLibrary = "";

        dbID = -1;

        chapters = new ArrayList<WonderBookChapter>();
        quizes = new ArrayList<WonderQuiz>();
    }

    /**
     * Appends the chapter unless one already held has a matching ID. Each held chapter's ID is
     * used as the pattern for String.matches against the new ID, so for IDs made of letters and
     * digits this is an exact, case-sensitive test. For example, with chapter "12" held, a second
     * "12" is dropped and the first copy is kept. The loop checks every held chapter rather than
     * stopping at the first match.
     */
    public void addChapter(WonderBookChapter chapter) {
        boolean flag_ = false;

        // result is not used; the chapter is added whatever book it names
        chapter.getBookID().matches(getID());
        for(WonderBookChapter p : chapters) {
            if(chapter.getID().matches(p.getID())) {
                flag_ = true;
            }
        }

        if(!flag_) {
            chapters.add(chapter);
        }
    }

    /**
     * Returns the raw text, which is "" until setshowInLibrary is called. isShowInLibrary gives
     * the yes/no reading of it.
     */
    public String getshowInLibrary() { return showInLibrary; }

    public String getAuthor() {
        return author;
    }

    public String getBookType() {
        return bookType;
    }

    public String getChapterDisplayPrice() {
        return chapterDisplayPrice;
    }

    public String getChapterListString() {
        return chapterListString;
    }

    public String getChapterSellPrice() {
        return chapterSellPrice;
    }

    public String getChapterType() {
        return chapterType;
    }

    /**
     * Returns the list itself, not a copy, so additions made through it skip the duplicate check
     * in addChapter.
     */
    public List<WonderBookChapter> getChapters() {
        return chapters;
    }

    public String getChaptersPrice() {
        return chaptersPrice;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public String getDateLastModified() {
        return dateLastModified;
    }

    public Integer getDbID() {
        return dbID;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayImage() {
        return displayImage;
    }

    public String getDisplayImageLoc() {
        return displayImageLoc;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public String getGrade() {
        return grade;
    }

    public String getID() {
        return ID;
    }

    public String getISBN() { return ISBN; }

    public String getLanguage1() {
        return language1;
    }

    public String getLanguage2() {
        return language2;
    }

    public String getLevel() {
        return level;
    }

    public String getListPrice() {
        return listPrice;
    }

    public String getNoOfQuestions() {
        return noOfQuestions;
    }

    /**
     * Starts at 0, but setNumLikes accepts null. In that case this returns null, and unboxing it
     * into an int throws.
     */
    public Integer getNumLikes() {
        return numLikes;
    }

    public Integer getNumViewed() {
        return numViewed;
    }

    public String getOfferPrice() {
        return offerPrice;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getQuizListString() {
        return quizListString;
    }

    public String getStoreRating() {
        return storeRating;
    }

    public String getSubject() {
        return subject;
    }

    public String getSubjectYear() {
        return subjectYear;
    }

    public String getSyllabus() {
        return syllabus;
    }

    public String getTestEndDate() {
        return testEndDate;
    }

    public String getTestStartDate() {
        return testStartDate;
    }

    public String getTitle() {
        return title;
    }

    public String getTotalMarks() {
        return totalMarks;
    }

    public boolean isInLibrary() {
        return isInLibrary;
    }

    public void setBookDetailsString(String bookDetailsString) {
        this.bookDetailsString = bookDetailsString;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public void setChapterDisplayPrice(String chapterDisplayPrice) {
        this.chapterDisplayPrice = chapterDisplayPrice;
    }

    public void setChapterListString(String chapterListString) {
        this.chapterListString = chapterListString;
    }

    public void setChapterSellPrice(String chapterSellPrice) {
        this.chapterSellPrice = chapterSellPrice;
    }

    public void setChapterType(String chapterType) {
       this.chapterType = chapterType;
    }

    public void setChaptersPrice(String chaptersPrice) {
        this.chaptersPrice = chaptersPrice;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateLastModified(String dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    public void setDbID(Integer dbID) {
        this.dbID = dbID;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisplayImage(String displayImage) {
        this.displayImage = displayImage;
    }

    public void setDisplayImageLoc(String displayImageLoc) {
        this.displayImageLoc = displayImageLoc;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    /**
     * Besides the ISBN, resets the test dates, total marks, question count, both languages and
     * serverTime to empty strings. Call it before setting any of those, since a later setISBN
     * wipes them. For example, setTotalMarks("50") followed by setISBN(...) leaves getTotalMarks()
     * returning "".
     */
    public void setISBN(String ISBN) {
        this.ISBN = ISBN;
        setTestStartDate("");
        setTestEndDate("");
        setTotalMarks("");
        setNoOfQuestions("");
        setLanguage1("");
        setLanguage2("");
        setServerTime("");
    }

    public void setInLibrary(boolean library) {
        this.isInLibrary = library;
    }

    public void setLanguage1(String language1) {
        this.language1 = language1;
    }

    public void setLanguage2(String language2) {
        this.language2 = language2;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setListPrice(String listPrice) {
        this.listPrice = listPrice;
    }

    public void setNoOfQuestions(String noOfQuestions) {
        this.noOfQuestions = noOfQuestions;
    }

    public void setNumLikes(Integer numLikes) {
        this.numLikes = numLikes;
    }

    public void setNumViewed(Integer numViewed) {
        this.numViewed = numViewed;
    }

    public void setOfferPrice(String offerPrice) {
        this.offerPrice = offerPrice;
    }

    /**
     * Stores the whole JSON object as its text form, so getPublisher returns JSON text rather than
     * a single value. A null argument throws NullPointerException.
     */
    public void setPublisher(JSONObject publisher) {
        this.publisher = publisher.toString();
    }

    public void setQuizListString(String quizListString) {
        this.quizListString = quizListString;
    }

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    public void setStoreRating(String storeRating) {
        this.storeRating = storeRating;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSubjectYear(String subjectYear) {
        this.subjectYear = subjectYear;
    }

    public void setSyllabus(String syllabus) {
        this.syllabus = syllabus;
    }

    public void setTestEndDate(String testEndDate) {
        this.testEndDate = testEndDate;
    }

    public void setTestStartDate(String testStartDate) {
        this.testStartDate = testStartDate;
    }

    public void setTotalMarks(String totalMarks) {
        this.totalMarks = totalMarks;
    }

    public void setshowDiscount(String showDiscount) {
        this.showDiscount = showDiscount;
    }

    /**
     * Null until setshowDiscount is called, because the constructor leaves it unset.
     */
    public String getshowDiscount() {
        return showDiscount;
    }


    public void setshowInLibrary(String showInLibrary) {
        this.showInLibrary = showInLibrary;
    }


    /**
     * The null check keeps the final equals from throwing. Taken together, the checks give true
     * only when the text is exactly "Yes". Other cases such as "yes" or "YES", the constructor's
     * empty string and null all give false.
     */
    public boolean isShowInLibrary() {
        return showInLibrary != null
                && !showInLibrary.isEmpty()
                && !showInLibrary.equals("null")
                && !showInLibrary.equalsIgnoreCase("null")
                && showInLibrary.equals("Yes");
    }

}

/*
 * Represents one quiz: its type, name, mode, owning chapter and book, and its questions, kept both
 * as text lists and as Challenge objects, plus optional passage and description text. Challenges
 * are appended through addChallenge, which also raises the question count, and a quiz is found by
 * ID through matchID. The quiz ID is fixed at construction, while most other fields have setters.
 */
package com.android.wslibrary.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WonderQuiz implements Serializable {

    public static final Integer QUIZ_MCQ_MAX_CHOICES = 5;

    private final String ID;
    private String chapId;
    private String bookId;
    private String quizType;
    private String quizName;
    private String chapterName;
    private String quizMode;

    private String questionsListStr;

    private String answersListStr;

    private String choicesListStr;

    private Integer numQues;

    private List<Challenge> challenges;

    private String dateCreated;
    private Integer dbID;

    private String passageText;
    private String descriptionText;
    private Integer passageValid;

    private String quizJsonString;
    private String quizChapString;

    /**
     * Arguments are the ID and the quiz type. Chapter and book IDs and the three list strings
     * start empty, the count at 0 and dbID at -1. The name, mode, chapter name, date and passage
     * fields stay null.
     */
    public WonderQuiz(String id, String qT) {
        this.ID = id;

        chapId = "";
        bookId = "";
        quizType = qT;

        questionsListStr = "";
        answersListStr = "";
        choicesListStr = "";

        numQues = 0;

        challenges = new ArrayList<Challenge>();

        dbID = -1;
    }

    /**
     * Appends without any duplicate check and adds one to numQues. The count tracks the list only
     * while setNumQues is not used: after setNumQues(10), two calls leave numQues at 12 with two
     * challenges. If setNumQues(null) was called, the increment throws NullPointerException.
     */
    public void addChallenge(Challenge challenge) {
        challenges.add(challenge);
        numQues++;
    }

    public String getAnswersListStr() {
        return answersListStr;
    }

    public String getBookId() {
        return bookId;
    }

    public List<Challenge> getChallenges() {
        return challenges;
    }

    public String getChapId() {
        return chapId;
    }

    public String getChoicesListStr() {
        return choicesListStr;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public Integer getDbID() {
        return dbID;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public String getID() {
        return ID;
    }

    public Integer getNumQues() {
        return numQues;
    }

    public String getPassageText() {
        return passageText;
    }

    public Integer getPassageValid() {
        return passageValid;
    }

    public String getQuestionsListStr() {
        return questionsListStr;
    }

    public String getQuizJsonString() {
        return quizJsonString;
    }

    public String getQuizMode() {
        return quizMode;
    }

    public String getQuizName() {
        return quizName;
    }

    public String getQuizType() {
        return quizType;
    }

    /**
     * Passes the argument to String.matches, so it is read as a regular expression that must match
     * the whole ID. For a plain ID such as "42", this is an exact equality test.
     */
    public boolean matchID(String id_) {
        return ID.matches(id_);
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setChapId(String chapId) {
        this.chapId = chapId;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDbID(Integer dbID) {
        this.dbID = dbID;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public void setNumQues(Integer numQues) {
        this.numQues = numQues;
    }

    public void setPassageText(String passageText) {
        this.passageText = passageText;
    }

    public void setPassageValid(Integer passageValid) {
        this.passageValid = passageValid;
    }

    public void setQuizChapString(String jsonString) {
        this.quizChapString = jsonString;
    }

    public void setQuizJsonString(String quizJsonString) {
        this.quizJsonString = quizJsonString;
    }

    public void setQuizMode(String quizMode) {
        this.quizMode = quizMode;
    }

    public void setQuizName(String quizName) {
        this.quizName = quizName;
    }

    public void setQuizType(String quizType) {
        this.quizType = quizType;
    }
}

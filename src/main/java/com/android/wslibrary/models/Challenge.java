/*
 * Holds one quiz question. The id, text, answers and choices are fixed at construction, and the
 * other details are filled in later through setters. Implementing Serializable lets it be written
 * out with the standard Java serialization.
 */
package com.android.wslibrary.models;

import java.io.Serializable;

/**
 * One question of a quiz: its text, its answers (the correct one first) and its choices.
 */
public class Challenge implements Serializable {

    private final String ID;
    private final String question;
    private final String[] answers;
    private final String[] choices;
    private String quizId;
    private String fileName;
    private String[] fileOptions;
    private String directions;
    private String section;
    private String answerDescription;
    /**
     * Stays -1 until setAnswerIndex is called.
     */
    private int answerIndex = -1;

    public Challenge(String id, String question, String[] answers, String[] choices) {
        this.ID = id;
        this.question = question;
        this.answers = answers;
        this.choices = choices;
    }

    public String getQuestion() {
        return question;
    }

    /**
     * The directions shown above the question, e.g. a passage shared by several questions.
     */
    public String getPassage() {
        // Returns the directions set through setDirections, and null when none were set.
        return directions;
    }

    public String getAnswer() {
        // Takes the first answer as the correct one, so {"B","C"} gives "B". An empty array gives
        // null.
        return answers.length > 0 ? answers[0] : null;
    }

    public String getExplanation() {
        return answerDescription;
    }

    public void setQuizId(String quizId) {
        this.quizId = quizId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileOptions(String[] fileOptions) {
        this.fileOptions = fileOptions;
    }

    public void setDirections(String directions) {
        this.directions = directions;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setAnswerDescription(String answerDescription) {
        this.answerDescription = answerDescription;
    }

    public void setAnswerIndex(int answerIndex) {
        this.answerIndex = answerIndex;
    }
}

package com.android.wslibrary.models;

import java.util.List;

/**
 * What the user has picked so far in the test generator. The steps are separate screens, so the
 * picks are kept statically: the books, then the chapters, the test type (mode), the difficulty
 * level and the number of questions that the last step sends.
 */
public class TestGenSelection {

    private static List<String> bookIds;
    private static List<String> chapterIds;
    private static String testMode;
    private static String testLevel;
    private static String numberOfQuestions;

    public static void setBookIds(List<String> bookIds) {
        TestGenSelection.bookIds = bookIds;
    }

    public static List<String> getChapterIds() {
        return chapterIds;
    }

    public static void setChapterIds(List<String> chapterIds) {
        TestGenSelection.chapterIds = chapterIds;
    }

    public static String getTestMode() {
        return testMode;
    }

    public static void setTestMode(String testMode) {
        TestGenSelection.testMode = testMode;
    }

    public static String getTestLevel() {
        return testLevel;
    }

    public static void setTestLevel(String testLevel) {
        TestGenSelection.testLevel = testLevel;
    }

    public static String getNumberOfQuestions() {
        return numberOfQuestions;
    }

    public static void setNumberOfQuestions(String numberOfQuestions) {
        TestGenSelection.numberOfQuestions = numberOfQuestions;
    }
}

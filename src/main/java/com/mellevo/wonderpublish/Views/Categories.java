package com.mellevo.wonderpublish.Views;

/**
 * The shop's category filter as last chosen (level, syllabus, grade and subject); null means
 * "no choice". Process-wide: the home screen sets it from the filter dialog and clears it when the
 * filter is reset.
 */
public class Categories {

    public static String inputLevel;
    public static String inputSyllabus;
    public static String inputGrade;
    public static String inputSubject;

    private Categories() {
    }
}

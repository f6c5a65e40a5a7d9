/*
 * Holds the grade, level, subject and syllabus that place a book in a category.
 */
package com.android.wslibrary.models;

public class WonderCategory {
    /**
     * These fields are package-private, so other classes in this package can read and write them
     * directly. All start as null.
     */
    String grade, level, subject, syllabus;

    public String getGrade() {
        return grade;
    }

    public String getLevel() {
        return level;
    }

    public String getSubject() {
        return subject;
    }

    public String getSyllabus() {
        return syllabus;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSyllabus(String syllabus) {
        this.syllabus = syllabus;
    }

    /**
     * Lists level first, then syllabus, grade and subject, and prints an unset value as null.
     */
    @Override
    public String toString() {
        return "WonderCategories{" +
                "level='" + level + '\'' +
                ", syllabus='" + syllabus + '\'' +
                ", grade='" + grade + '\'' +
                ", subject='" + subject + '\'' +
                '}';
    }
}

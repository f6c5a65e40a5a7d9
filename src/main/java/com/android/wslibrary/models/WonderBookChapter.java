/*
 * Represents one chapter of a book, holding its notes, shareable notes, quizzes and web
 * references. Each of these collections has a matching set of IDs, and each add method checks that
 * set first. An item whose ID is already present is ignored, so the first one added is kept. The
 * chapter's own ID, book ID and title are fixed at construction; the other text fields and dbID
 * can be changed later.
 */
package com.android.wslibrary.models;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WonderBookChapter implements Serializable {

    private final String ID;
    private final String bookId;
    private final String title;

    /**
     * Kept in step with notes by addNotes. Items added straight to the list returned by getNotes
     * are not recorded here, so a later addNotes with the same ID would still add them.
     */
    private Set<String> notesIds;
    private List<WonderNotes> notes;

    private Set<String> shareableNotesIds;
    private List<WonderNotes> shareableNotes;

    private Set<String> quizIds;
    private List<WonderQuiz> quizList;
    private List<WonderWebReference> webRef;

    private Set<String> webRefIds;

    private String notesListStr;
    private String quizListStr;
    private String chapterDesc;

    private Integer dbID;

    /**
     * Arguments go book ID, then chapter ID, then title. The two list strings start as "", the
     * description as null and dbID as -1.
     */
    public WonderBookChapter(String _bookId, String _chapterID, String _chapterTitle) {
        ID = _chapterID;
        bookId = _bookId;
        title = _chapterTitle;

        notes = new ArrayList<WonderNotes>();
        shareableNotes = new ArrayList<>();
        quizList = new ArrayList<WonderQuiz>();

        notesIds = new HashSet<String>();
        shareableNotesIds  = new HashSet<String>();
        quizIds = new HashSet<String>();
        webRefIds = new HashSet<>();

        webRef = new ArrayList<>();

        notesListStr = "";
        quizListStr = "";

        dbID = -1;
    }

    /**
     * Uses the HashSet for an exact, case-sensitive ID test, and both outcomes are written to the
     * error log. Notes and shareable notes use separate ID sets, so one note can be in both.
     */
    public void addNotes(WonderNotes _notes) {
        if(!notesIds.contains(_notes.getID())) {
            Log.e("WonderBookChapter: ", "adding notes: " + _notes.getDescription());
            notesIds.add(_notes.getID());
            notes.add(_notes);
        } else {
            Log.e("WonderBookChapter: ", "not adding notes");
        }
    }

    public void addQuiz(WonderQuiz _quiz) {
        if(!quizIds.contains(_quiz.getID())) {
            Log.e("WonderBookChapter: ", "adding quiz: " + _quiz.getID());
            quizIds.add(_quiz.getID());
            quizList.add(_quiz);
        } else {
            Log.e("WonderBookChapter: ", "not adding quiz");
        }
    }

    public void addShareableNotes(WonderNotes _notes) {
        if(!shareableNotesIds.contains(_notes.getID())) {
            Log.e("WonderBookChapter: ", "adding shareable notes: " + _notes.getDescription());
            shareableNotesIds.add(_notes.getID());
            shareableNotes.add(_notes);
        } else {
            Log.e("WonderBookChapter: ", "not adding notes");
        }
    }

    /**
     * Follows the same duplicate rule as addNotes, but nothing is logged.
     */
    public void addWebRefLink(WonderWebReference ref) {
        if(!webRefIds.contains(ref.getID())) {
            webRefIds.add(ref.getID());
            webRef.add(ref);
        }
    }

    public List<WonderWebReference> getAllWebRef() {
        return webRef;
    }

    public String getBookID() {
        return bookId;
    }

    public String getChapterDesc() {
        return chapterDesc;
    }

    public Integer getDbID() {
        return dbID;
    }

    public String getID() {
        return ID;
    }

    public List<WonderNotes> getNotes() {
        return notes;
    }

    public String getNotesListStr() {
        return notesListStr;
    }

    /**
     * Scans quizList in insertion order and returns the first quiz whose matchID accepts the given
     * ID, or null if none does.
     */
    public WonderQuiz getQuiz(String quizID_) {
        WonderQuiz chalRet_ = null;

        for(WonderQuiz p : quizList) {
            if(p.matchID(quizID_)) {
                chalRet_ = p;
                break;
            }
        }

        return chalRet_;
    }

    public List<WonderQuiz> getQuizList() {
        return quizList;
    }

    public String getQuizListStr() {
        return quizListStr;
    }

    public List<WonderNotes> getShareableNotes() {
        return shareableNotes;
    }

    public String getTitle() {
        return title;
    }

    public void setChapterDesc(String chapterDesc) {
        this.chapterDesc = chapterDesc;
    }

    public void setDbID(Integer dbID) {
        this.dbID = dbID;
    }

    public void setNotesListStr(String notesListStr) {
        this.notesListStr = notesListStr;
    }


    @Override
    public String toString() {
        return null;
    }

    public void setQuizListStr(String quizListStr) {
        this.quizListStr = quizListStr;
    }
}

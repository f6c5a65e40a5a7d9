package com.android.wslibrary.models;

/**
 * A chapter as the test generator and the chapter lists show it: its id, its name and whether it is
 * open to the user.
 */
public class Chapter {

    private String chapterId;
    private String name;
    private boolean unlocked;

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }
}

package com.android.wslibrary.models;

import java.util.List;

/**
 * A titled group of choices in the test generator, e.g. "Select Test Type" with the test types the
 * server offers.
 */
public class TestGenSection {

    private String title;
    private List<String> items;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }
}

/*
 * Stand-in for the SectionedRecyclerViewAdapter library (io.github.luizgrp), which no registry
 * serves here. The layouts of one section: its item layout and, optionally, its header layout.
 * Only the members the app calls are written.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

public final class SectionParameters {

    /** No layout (a section without a header). */
    static final int NONE = 0;

    final int itemResourceId;
    final int headerResourceId;

    private SectionParameters(Builder builder) {
        this.itemResourceId = builder.itemResourceId;
        this.headerResourceId = builder.headerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int itemResourceId = NONE;
        private int headerResourceId = NONE;

        private Builder() {
        }

        public Builder itemResourceId(int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        public Builder headerResourceId(int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public SectionParameters build() {
            if (itemResourceId == NONE) {
                throw new IllegalArgumentException("itemResourceId is required");
            }
            return new SectionParameters(this);
        }
    }
}

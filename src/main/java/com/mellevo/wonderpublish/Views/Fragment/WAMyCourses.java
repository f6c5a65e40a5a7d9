package com.mellevo.wonderpublish.Views.Fragment;

/**
 * The home screen's "My Courses" page: the courses a user has are the books in the user's
 * library, so the page is the library page.
 */
public class WAMyCourses extends LibraryFragment {

    public WAMyCourses() {
    }
}

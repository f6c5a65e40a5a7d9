/*
 * Serves a caller-supplied list of fragments and titles as pager pages. getItemId and
 * getItemPosition let the pager tell fragment instances apart, so swapping in new instances
 * replaces the cached pages.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class LibraryPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private ArrayList<Fragment> fragmentList;
    private ArrayList<String> fragmentTitles;

    public LibraryPagerAdapter(FragmentManager fm, Context context, ArrayList<Fragment> fragmentList,
                               ArrayList<String> fragmentTitles) {
        super(fm);
        this.context = context;
        this.fragmentList = fragmentList;
        this.fragmentTitles = fragmentTitles;
    }

    @Override
    public int getCount() {
        return fragmentList == null ? 0 : fragmentList.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    /** Each fragment its own id, so a new chapter's pages replace the ones shown before. */
    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter looks up cached fragments by this id, so a new instance at a reused
        // position is not confused with the old one.
        return System.identityHashCode(fragmentList.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        int index = fragmentList.indexOf(object);
        // A fragment still in the list moves to its current index, and one no longer present is
        // destroyed.
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragmentTitles.get(position);
    }
}

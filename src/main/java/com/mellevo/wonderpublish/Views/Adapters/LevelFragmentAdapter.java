/*
 * Keeps two parallel lists, fragments and their tab titles, and serves them to a ViewPager as
 * pages; callers add, remove or clear entries and then refresh the pager. Both lists must stay
 * index-aligned, since page N takes its fragment and title from index N of each. Because every
 * page reports POSITION_NONE, each refresh rebuilds all pages from the current lists.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class LevelFragmentAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> mFragments = new ArrayList<>();
    private List<String> mFragmentTitles = new ArrayList<>();

    FragmentManager fragmentManager;
    private long baseId = 0;

    public LevelFragmentAdapter(FragmentManager fm) {
        // Behavior flag 1 lets only the current page's fragment reach the resumed state.
        super(fm, 1);
        this.fragmentManager = fm;
    }

    public void removeRecommended() {
        // Drops whatever sits at index 0 of both lists; on empty lists this throws
        // IndexOutOfBoundsException.
        mFragments.remove(0);
        mFragmentTitles.remove(0);
    }

    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mFragmentTitles.add(title);
    }

    public void removeAllFragments() {
        mFragments.clear();
        mFragmentTitles.clear();
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        // Any exception from committing the pager's pending transaction is logged and swallowed
        // instead of crashing.
        try {
            super.finishUpdate(container);
        } catch (Exception nullPointerException) {
            Log.e("CustomFragmentAdapter", "error on finishUpdate()", nullPointerException);
        }
    }

    @Override
    public int getCount() {
        return mFragments == null ? 0 : mFragments.size() ;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Treats every page as gone, so notifyDataSetChanged recreates all of them, which picks up
        // removals and reordering.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitles.get(position);
    }

    public List<String> getmFragmentTitles() {
        // Returns the live list, so changing it changes the adapter's titles.
        return mFragmentTitles;
    }

    public void removeFragment(String stringOfArrayList) {
        // Only the first page with an equal title is removed; an unknown title does nothing.
        int i = mFragmentTitles.indexOf(stringOfArrayList);
        if (i > -1) {
            FragmentManager fm = mFragments.get(i).getFragmentManager();
            if (fm != null) {
                // Detaches the fragment synchronously, even after state was saved, before its list
                // entries are dropped.
                fm.beginTransaction()
                        .remove(mFragments.get(i))
                        .commitNowAllowingStateLoss();
            }

            mFragmentTitles.remove(i);
            mFragments.remove(i);
        }
    }

    public void removeFragment(Fragment mFragment, String key_value) {
        // Each list drops its first equal element on its own; a value not found in a list leaves
        // that list unchanged.
        mFragments.remove(mFragment);
        mFragmentTitles.remove(key_value);
    }
}

/*
 * Feeds a ViewPager from two parallel lists of fragments and titles, where index i of each list
 * describes the same page. getItem and getPageTitle read both lists by position, and the add and
 * remove methods change both lists together. removeFragment(String) also drops the fragment from
 * its fragment manager at once. None of these methods calls notifyDataSetChanged, so the pager
 * only sees a change after that is called.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class CustomFragmentAdapter extends FragmentPagerAdapter {
    private List<Fragment> mFragments = new ArrayList<>();
    private List<String> mFragmentTitles = new ArrayList<>();
    private long baseId = 0;
    FragmentManager fragmentManager;

    public CustomFragmentAdapter(FragmentManager fm) {
        // The second argument is passed straight to the superclass constructor of FragmentPagerAdapter.
        super(fm, 1);
        fragmentManager = fm;
    }

    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mFragmentTitles.add(title);
    }

    @Override
    public int getCount() {
        return mFragments == null ? 0 : mFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitles.get(position);
    }

    // Errors raised while committing pending fragment changes are only logged.
    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            super.finishUpdate(container);
        } catch (Exception nullPointerException) {
            Log.e("CustomFragmentAdapter", "error on finishUpdate()", nullPointerException);
        }
    }


    public void removeRecommended() {
        // Removes whatever page sits at index 0; on empty lists this throws
        // IndexOutOfBoundsException.
        mFragments.remove(0);
        mFragmentTitles.remove(0);
    }

    public void removeFragment(Fragment fragment, String title) {
        mFragments.remove(fragment);
        mFragmentTitles.remove(title);
    }

    public void removeFragment(String title) {

        // The page is found by title, so with duplicate titles only the first match goes; an
        // unknown title gives -1 and nothing changes.
        int i = mFragmentTitles.indexOf(title);
        if(i > -1){
            // The fragment is removed synchronously before the list entries go, because
            // mFragments.get(i) must still resolve here.
            mFragments.get(i).getFragmentManager().beginTransaction().remove(mFragments.get(i)).commitNowAllowingStateLoss();
            mFragmentTitles.remove(i);
            mFragments.remove(i);
        }
    }


    public void removeAllFragments() {
        mFragments.clear();
        mFragmentTitles.clear();
    }

    public List<String> getmFragmentTitles() {
        return mFragmentTitles;
    }
}

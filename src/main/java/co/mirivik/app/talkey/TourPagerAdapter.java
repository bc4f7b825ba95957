/*
 * Pager adapter over a fixed array of prebuilt fragments: a position maps straight to its array
 * index, and the count is the array's length.
 */
package co.mirivik.app.talkey;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TourPagerAdapter extends FragmentPagerAdapter {

    private Fragment[] fragments;

    public TourPagerAdapter(FragmentManager fm, Fragment[] frags) {
        super(fm);
        this.fragments = frags;
    }

    @Override
    public Fragment getItem(int position) {

        return fragments[position];
    }

    @Override
    public int getCount() {

        return fragments.length;
    }
}

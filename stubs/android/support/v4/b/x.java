package android.support.v4.b;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Short name of the served FragmentPagerAdapter (support 28.0.0): a(int) is getItem, b() is
 * getCount, c() is notifyDataSetChanged.
 */
public abstract class x extends FragmentPagerAdapter {

    public x(FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment a(int position);

    public abstract int b();

    public void c() {
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return a(position);
    }

    @Override
    public int getCount() {
        return b();
    }
}

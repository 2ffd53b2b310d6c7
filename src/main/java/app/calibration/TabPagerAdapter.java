/*
 * Feeds a fragment pager from two public lists that callers fill in step. getItem and getPageTitle
 * read the same position from each list, so every fragment needs a title at its index. The lists
 * are final, but their contents can change.
 */
package app.calibration;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps fragments and titles in two parallel lists. getCount() reports how many fragments are held.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    public final List<Fragment> fragments = new ArrayList<>();
    public final List<String> titles = new ArrayList<>();
    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
    @Override
    public int getCount() {
        return this.fragments.size();
    }
    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }
    @Override
    public CharSequence getPageTitle(int position) {
        return this.titles.get(position);
    }
}

package app.calibration;

import androidx.fragment.app.Fragment;

import b.k.a.j;
import b.k.a.r;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps fragments and titles in two parallel lists. c() reports how many fragments are held.
 */
public class TabPagerAdapter extends r {
    public final List<Fragment> fragments = new ArrayList<>();
    public final List<String> titles = new ArrayList<>();
    public TabPagerAdapter(j fragmentManager) {
        super(fragmentManager);
    }
    @Override
    public int c() {
        return this.fragments.size();
    }
}

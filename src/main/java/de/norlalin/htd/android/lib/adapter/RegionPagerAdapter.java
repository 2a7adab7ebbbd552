/*
 * Backs a ViewPager with one image fragment per URL in the list, created on demand by position.
 */
package de.norlalin.htd.android.lib.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.norlalin.htd.android.lib.ImageSlideFragment;

import java.util.List;

/**
 * One page per image: each page shows the image behind the given URL.
 */
public class RegionPagerAdapter extends FragmentStatePagerAdapter {

    private final List<String> images;

    public RegionPagerAdapter(FragmentManager fm, List<String> images) {
        // Only the visible page is resumed. Pages off screen are created but stay paused, and the
        // state adapter saves and restores their state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.images = images;
    }

    @Override
    public Fragment getItem(int position) {
        return ImageSlideFragment.newInstance(null, images.get(position));
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager instead of failing.
        return images == null ? 0 : images.size();
    }
}

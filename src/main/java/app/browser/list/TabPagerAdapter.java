/*
 * Builds tab pages for a FragmentStatePagerAdapter: position 0 gives a video list fragment, 1 an
 * audio list, and any other position a file list; the tab count is whatever the constructor
 * received.
 */
package app.browser.list;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.cast.ui.AudioListFragment;
import app.cast.ui.FileListFragment;
import app.cast.ui.VideoListFragment;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    public int pageCount;

    public TabPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        switch(position){
            case 0:
                return new VideoListFragment();
            case 1:
                return new AudioListFragment();
            // Positions 2 and up, where pageCount allows them, each get a new file list.
            default:
                return new FileListFragment();
        }
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }
}

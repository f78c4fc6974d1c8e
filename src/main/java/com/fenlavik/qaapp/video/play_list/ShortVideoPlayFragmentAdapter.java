package com.fenlavik.qaapp.video.play_list;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * ViewPager2 adapter over the player pages of MultiVideoListPlayActivity; page i is the i-th
 * fragment of the list, which the activity keeps to switch playback on and off.
 */
public class ShortVideoPlayFragmentAdapter extends FragmentStateAdapter {

    private final List<ShortVideoPlayFragment> mFragmentList;

    public ShortVideoPlayFragmentAdapter(@NonNull FragmentActivity fragmentActivity,
                                         @NonNull List<ShortVideoPlayFragment> fragmentList) {
        super(fragmentActivity);
        mFragmentList = fragmentList;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getItemCount() {
        return mFragmentList.size();
    }

    /**
     * Ids follow the fragment objects, so pages that the pager restores after a recreation are
     * dropped and the activity's own fragments are shown in their place.
     */
    @Override
    public long getItemId(int position) {
        return System.identityHashCode(mFragmentList.get(position));
    }

    @Override
    public boolean containsItem(long itemId) {
        for (ShortVideoPlayFragment fragment : mFragmentList) {
            if (System.identityHashCode(fragment) == itemId) return true;
        }
        return false;
    }
}

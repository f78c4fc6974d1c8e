/*
 * Supplies a ViewPager with pages taken by index from a fragment list owned by the caller.
 */
package com.fenlavik.qaapp.image.select;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.fenlavik.qaapp.common.IFragment;

import java.util.List;

public class PreviewAlbumFragmentAdapter extends FragmentStatePagerAdapter {

    /**
     * Held by reference, so the caller's changes to the list appear after notifyDataSetChanged.
     */
    private List<? extends IFragment> fragments;

    public PreviewAlbumFragmentAdapter(@NonNull FragmentManager fm, List<? extends IFragment> fragmentList) {
        super(fm);
        fragments = fragmentList;
    }

    @Override
    public IFragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list yields zero pages.
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager drop and re-request every page on each
        // notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Pages have no titles.
        return "";
    }

}

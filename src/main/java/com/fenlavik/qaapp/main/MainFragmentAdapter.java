package com.fenlavik.qaapp.main;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * ViewPager2 adapter over a fixed list of already created fragments; page i shows the i-th
 * fragment of the list.
 */
public class MainFragmentAdapter extends FragmentStateAdapter {

    private final List<? extends Fragment> mFragmentList;

    public MainFragmentAdapter(@NonNull FragmentActivity fragmentActivity, @NonNull List<? extends Fragment> fragmentList) {
        super(fragmentActivity);
        mFragmentList = fragmentList;
    }

    /**
     * Pages are child fragments of the given fragment, so they go when it goes.
     */
    public MainFragmentAdapter(@NonNull Fragment fragment, @NonNull List<? extends Fragment> fragmentList) {
        super(fragment);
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
}

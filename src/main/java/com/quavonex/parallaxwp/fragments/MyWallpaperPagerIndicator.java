/*
 * Builds a retained fragment that shows three wallpaper-list tabs in a ViewPager, with a
 * TabPageIndicator as the tab strip. On the first activity creation, the adapter reads and updates
 * the stored last view time and builds two remote lists plus the user's own list. Later activity
 * creations wrap the same holders in a new adapter bound to the current fragment manager.
 * onCreateView must run before onActivityCreated, which uses the pager and indicator it finds.
 */
package com.quavonex.parallaxwp.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavonex.lwp.R;
import com.viewpagerindicator.TabPageIndicator;

import hugo.weaving.DebugLog;

public class MyWallpaperPagerIndicator extends Fragment {
    private ViewPager mViewPager;
    private TabPageIndicator mTitleIndicator;
    private MyAdapter myAdapter;
    private View view;

    /**
     * Retaining the instance keeps the view and myAdapter fields alive across activity recreation,
     * which is what lets the adapter's holders be reused.
     */
    public MyWallpaperPagerIndicator() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept view is detached from its old parent before it is returned, because a View can
        // have only one parent at a time.
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.layout_viewindicator_simple, container, false);
        }
        // Both lookups run on every call, including when the view is reused.
        mTitleIndicator = (TabPageIndicator) view.findViewById(R.id.indicator);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // a recreated activity keeps the wallpaper lists and the view time of the first adapter
        myAdapter = myAdapter == null ? new MyAdapter(getFragmentManager(), getActivity()) : new MyAdapter(getFragmentManager(), myAdapter.fholders);
        mViewPager.setAdapter(myAdapter);
        mTitleIndicator.setViewPager(mViewPager);
        // The listener is set on the indicator, which was bound to the pager on the line above.
        mTitleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The third tab holds the user's own wallpapers; refresh them when it is shown
                if (position == 2) {
                    ((YourWallpapersListFragment) myAdapter.instantiateItem(mViewPager, position)).fetchData();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null; // its pager's adapter works on the fragment manager of the destroyed activity
    }

    private static class MyAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds one entry per tab in display order, so an array index equals a pager position;
         * this array is shared by every adapter built from it.
         */
        private final FragmentHolder[] fholders;

        public MyAdapter(FragmentManager fm, FragmentHolder[] fholders) {
            super(fm);
            this.fholders = fholders;
        }

        public MyAdapter(FragmentManager fm, Context ctx) {
            super(fm);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
            // Read the previous view time, then store the current one
            long lastVisit = sp.getLong("lastviewtime", Long.MAX_VALUE);
            SharedPreferences.Editor edit=sp.edit();
                edit.putLong("lastviewtime", System.currentTimeMillis());
                edit.commit();

            String title = ctx.getString(R.string.tab_label_recent);
            FragmentHolder holder = new FragmentHolder(RemoteWallpaperListFragment.build("http://wallpapers.example/list/orderbydate",true, lastVisit), title);

            String title2 = ctx.getString(R.string.tab_label_mostdownloaded);
            FragmentHolder holder2 = new FragmentHolder(RemoteWallpaperListFragment.build("http://wallpapers.example/list/mostdownloaded",false,lastVisit), title2);

            String title3 = ctx.getString(R.string.tab_label_yourwallpapers);
            FragmentHolder holder3 = new FragmentHolder(YourWallpapersListFragment.build(), title3);

            // This order sets the tab order. The user's list must stay at index 2, because
            // onPageSelected checks for that position and casts the fragment there.
            fholders = new FragmentHolder[] {holder, holder2, holder3};
        }

        @Override
        @DebugLog
        public RemoteWallpaperListFragment getItem(int position) {
            // The same fragment instance is returned for a position every time the pager asks for
            // it.
            return fholders[position].fragment;
        }

        @Override
        public int getCount() {
            // Three for adapters built by the Context constructor.
            return fholders.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fholders[position].title;
        }

        /**
         * Pairs a tab's fragment with its title.
         */
        private static class FragmentHolder {
            private RemoteWallpaperListFragment fragment;
            private String title;

            public FragmentHolder(RemoteWallpaperListFragment _fragment, String _title) {
                fragment = _fragment;
                title = _title;
            }

        }
    }

}

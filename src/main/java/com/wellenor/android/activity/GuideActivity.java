/*
 * Shows a three-page intro pager, each page a GuideFragment whose bundle carries an image and a
 * title resource id. A CirclePageIndicator is bound to the pager and receives this activity as its
 * page-change listener. Scroll callbacks that report the last page are counted, and once the count
 * passes three the screen closes with a slide animation. The inner adapter serves the fragment
 * list built in onCreate.
 */
package com.wellenor.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.wellenor.android.R;
import com.wellenor.android.fragment.GuideFragment;
import com.wellenor.android.view.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private List<Fragment> fragments = new ArrayList<>();
    private List<Integer> images = new ArrayList<>();
    private List<Integer> titles = new ArrayList<>();

    /**
     * Counts scroll callbacks whose position is the last page, not distinct visits: with three
     * pages, the fourth callback at position 2 makes it 4, which is above 3 and closes the screen.
     */
    private int openActivityControlCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        images.add(R.drawable.slider1);
        images.add(R.drawable.slider2);
        images.add(R.drawable.slider3);
        titles.add(R.string.app_name);
        titles.add(R.string.app_name);
        titles.add(R.string.app_name);

        // images and titles are parallel lists paired by index, so titles needs at least as many
        // entries as images.
        for (int i = 0; i < images.size(); i++) {
            GuideFragment fragmentGuide = new GuideFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("image", images.get(i));
            bundle.putInt("title", titles.get(i));
            fragmentGuide.setArguments(bundle);
            fragments.add(fragmentGuide);
        }
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new GuideFragmentAdapter(getSupportFragmentManager()));

        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        indicator.setOnPageChangeListener(this);
        viewPager.setCurrentItem(1);
        viewPager.setCurrentItem(0);

        // Reset after the two setCurrentItem calls, so any scroll callbacks they trigger leave it
        // at zero.
        openActivityControlCounter = 0;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.e("tag", "$$ " + position + " " + positionOffset + " " + positionOffsetPixels);
        // onPageScrolled reports the leftmost visible page, so this matches only while the last
        // page alone is in view.
        if (position == fragments.size() - 1) {
            openActivityControlCounter++;
        }

        if (openActivityControlCounter > 3) {
            finish();
            // The slide animation replaces the default close transition.
            overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private class GuideFragmentAdapter extends FragmentPagerAdapter {

        public GuideFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built in onCreate instead of creating new fragments.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}

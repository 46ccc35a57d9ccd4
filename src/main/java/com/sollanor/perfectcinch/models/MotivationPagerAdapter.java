/*
 * Pages through URLs held by the ImageHelper singleton, one MotivationItemFragment per URL.
 * Registering as an observer in the constructor means every change the singleton announces calls
 * notifyDataSetChanged, after which the pager re-checks each live page through getItemPosition.
 */
package com.sollanor.perfectcinch.models;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sollanor.perfectcinch.helpers.ImageHelper;
import com.sollanor.perfectcinch.ui.MotivationItemFragment;

import java.util.Observable;
import java.util.Observer;

public class MotivationPagerAdapter extends FragmentStatePagerAdapter implements Observer{


    public MotivationPagerAdapter(FragmentManager fm) {
          super(fm);
        ImageHelper.getInstance().addObserver(this);
      }

    @Override
    public Fragment getItem(int position) {

        String url = ImageHelper.getInstance().getResistItem(position);
        return MotivationItemFragment.newInstance(url);
    }

    @Override
    public int getCount() {
        return ImageHelper.getInstance().getResistCount();
    }

    @Override
    public void update(Observable observable, Object o) {
        notifyDataSetChanged();

    }

    @Override
    public int getItemPosition(Object object) {
        MotivationItemFragment fragment = (MotivationItemFragment)object;
        String url = fragment.getUrl();
        int index = ImageHelper.getInstance().getItemPosition(url);

        // -1 means the page's URL is no longer listed, so POSITION_NONE makes the pager discard
        // that page; any other value moves the page to its URL's current index.
        if (index == -1)
            return  POSITION_NONE ;
        else
            return index;
    }

    public void removeItem(String url) {
        ImageHelper.getInstance().removeItem(url);
        notifyDataSetChanged();
    }
}

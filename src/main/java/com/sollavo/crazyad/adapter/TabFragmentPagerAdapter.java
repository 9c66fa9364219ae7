/*
 * Holds the four tab fragments of a fragment pager and forwards tab and session events to them.
 * The fragments are created once in a fixed order, and only the last one receives the login
 * listener. Callers report tab changes through enterFragment and leaveFragment, and the pages are
 * never torn down. Login and logout are passed on to every fragment.
 */
package com.sollavo.crazyad.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.sollavo.crazyad.fragment.BaseFragment;
import com.sollavo.crazyad.fragment.CourierFragment;
import com.sollavo.crazyad.fragment.WebExpressQueryFragment;
import com.sollavo.crazyad.fragment.PersonalCenterFragment;
import com.sollavo.crazyad.fragment.PrivateServiceFragment;
import com.sollavo.crazyad.listener.LoginListener;

import java.util.ArrayList;

public class TabFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Static, so it is shared by every instance of this adapter. It starts at 1 and changes only
     * in enterFragment.
     */
    public static int sCurrentFragment = 1;
    private ArrayList<BaseFragment> mFragments;
    private LoginListener mLoginListener = null;

    public TabFragmentPagerAdapter(FragmentManager fm, Context context,
            LoginListener loginListener) {
        super(fm);
        mLoginListener = loginListener;
        initFragments();
    }

    /**
     * The order of the adds fixes each tab's position: 0, 1, 2, then 3 for the personal center.
     * getItem and the enter and leave calls all index into this list.
     */
    private void initFragments() {
        mFragments = new ArrayList<BaseFragment>();

        {
            mFragments.add(new PrivateServiceFragment());
        }

        {
            mFragments.add(new CourierFragment());
        }

        {
            mFragments.add(new WebExpressQueryFragment());
        }

        {
            PersonalCenterFragment fragment = new PersonalCenterFragment();
            fragment.setLoginListener(mLoginListener);
            mFragments.add(fragment);
        }
    }

    // Fragments are kept alive; nothing is destroyed
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    /**
     * An index equal to or above the size is ignored. A valid index becomes the current tab before
     * that fragment's onEnter runs.
     */
    public void enterFragment(int index) {
        if (index < mFragments.size()) {
            sCurrentFragment = index;
            mFragments.get(index).onEnter();
        }
    }

    @Override
    public int getCount() {
        return this.mFragments.size();
    }

    @Override
    public Fragment getItem(int index) {
        return this.mFragments.get(index);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager to rebuild this page on the next data change. The other
        // pages keep their positions through the default result.
        if (object instanceof PersonalCenterFragment) {
            return POSITION_NONE;
        } else {
            return super.getItemPosition(object);
        }
    }

    /**
     * Unlike enterFragment, this does not change sCurrentFragment.
     */
    public void leaveFragment(int index) {
        if (index < mFragments.size()) {
            mFragments.get(index).onLeave();
        }
    }

    /**
     * Every fragment is told, in tab order, whether or not it is on screen.
     */
    public void onLogin() {
        if (mFragments != null) {
            for (BaseFragment fragment : mFragments) {
                fragment.onLogin();
            }
        }
    }

    public void onLogout() {
        if (mFragments != null) {
            for (BaseFragment fragment : mFragments) {
                fragment.onLogout();
            }
        }
    }

}

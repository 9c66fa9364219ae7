/*
 * Supplies a pager with two fixed pages, the lottery list and then the exchange list, built once
 * in the constructor and kept for the adapter's life. Login, logout and enter events go to every
 * page in list order, so callers notify this container instead of each fragment.
 */
package com.sollavo.crazyad.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.sollavo.crazyad.fragment.BaseFragment;
import com.sollavo.crazyad.fragment.ExchangeFragment;
import com.sollavo.crazyad.fragment.LotteryFragment;
import com.sollavo.crazyad.fragment.PersonalCenterFragment;

import java.util.ArrayList;

public class LotteryContainerAdapter extends FragmentPagerAdapter {
    private ArrayList<BaseFragment> mFragments;
    
    public LotteryContainerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        initFragments();
    }
    
    private void initFragments() {
        mFragments = new ArrayList<BaseFragment>();
        
        LotteryFragment lotteryFragment = new LotteryFragment();
        mFragments.add(lotteryFragment);
        
        ExchangeFragment exchangeFragment = new ExchangeFragment();
        mFragments.add(exchangeFragment);
    }

    /**
     * Empty override: pages that leave the pager's range are not detached or removed, so both
     * fragments stay attached once added.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }
    
    /**
     * Any PersonalCenterFragment is reported as gone, so the pager rebuilds that page after
     * notifyDataSetChanged; other fragments get the default answer.
     */
    @Override
    public int getItemPosition(Object object) {
    	if (object instanceof PersonalCenterFragment) {
    		return POSITION_NONE;
    	}
        return super.getItemPosition(object);
    }
    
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
    
    public void onEnter() {
        if (mFragments != null) {
            for (BaseFragment fragment : mFragments) {
                fragment.onEnter();
            }
        }
    }
}

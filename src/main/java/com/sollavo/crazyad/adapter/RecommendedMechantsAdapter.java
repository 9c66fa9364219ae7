/*
 * Shows merchant pictures as pages of a swipeable pager, built once from a merchant list and then
 * reused. The constructor inflates one image view per page up front and starts loading each
 * picture through the shared image fetcher. The pager then only attaches and detaches those same
 * views by position, so the page count is fixed at construction.
 */
package com.sollavo.crazyad.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.model.MerchantModel;

import java.util.ArrayList;
import java.util.List;

public class RecommendedMechantsAdapter extends PagerAdapter {
    private List<ImageView> mViews;
    private LayoutInflater mInflater;
    private Context mContext;
    // Cache
    protected ImageFetcher mImageFetcher;

    /**
     * The activity argument is never stored or used; only the context and the image fetcher are
     * kept.
     */
    public RecommendedMechantsAdapter(Context context, Activity activity,
            List<MerchantModel> mList, ImageFetcher imageFetcher) {
        mImageFetcher = imageFetcher;

        mContext = context;
        mInflater = LayoutInflater.from(context);
        initView(mList);

    }

    // Pages: last item, all items, first item (for wrap-around scrolling)
    private void initView(List<MerchantModel> mList) {
        // For merchants A, B, C the pages become C, A, B, C, A, five in all, so a list of n gives
        // n + 2 pages. An empty list gives zero pages and loads nothing.
        mViews = new ArrayList<ImageView>();
        if (mList.size() > 0) {
            ImageView iv = (ImageView) mInflater.inflate(R.layout.recommended_merchants_item, null);
            mImageFetcher.loadImage(mList.get(mList.size() - 1).getPicUrl(), iv, null, null, null);
            mViews.add(iv);
            for (int i = 0; i < mList.size(); i++) {
                iv = (ImageView) mInflater.inflate(R.layout.recommended_merchants_item, null);
                mImageFetcher.loadImage(mList.get(i).getPicUrl(), iv, null, null, null);
                mViews.add(iv);
            }
            iv = (ImageView) mInflater.inflate(R.layout.recommended_merchants_item, null);
            mImageFetcher.loadImage(mList.get(0).getPicUrl(), iv, null, null, null);
            mViews.add(iv);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the cached view. It is kept in mViews and added back when the page
        // returns.
        container.removeView(mViews.get(position));
    }

    @Override
    public int getCount() {
        // The list is created in the constructor, so the null branch only matters if this runs
        // before initView.
        return mViews == null ? 0 : mViews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page key returned here is the view itself, which is why isViewFromObject can compare
        // by identity.
        container.addView(mViews.get(position));
        return mViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}

/*
 * Lists lottery prizes as rows, each with a picture scaled to nearly full screen width, a title,
 * details and a price. Rows whose status is 4 also get a button that opens
 * SubmitReceiverInfoActivity. getView inflates a row or reuses one and binds a LotteryModel to it.
 * The button carries its model as a tag, so one shared click listener can read the prize id back.
 * The price text depends on the model type: cash with two decimals, or points with none.
 */
package com.sollavo.crazyad.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.activity.SubmitReceiverInfoActivity;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.cache.ImageWorker;
import com.sollavo.crazyad.model.LotteryModel;
import com.sollavo.crazyad.utils.Utils;

import java.math.BigDecimal;
import java.util.List;

public class MyLotteryAdapter extends MyAdapter<LotteryModel> {

    /**
     * Supplied by the caller and shared by every row. getView passes it the resizer so each
     * picture's height follows its bitmap's aspect ratio.
     */
    protected ImageFetcher mImageFetcher;
    private Resources mRes;

    public MyLotteryAdapter(Activity activity, List<LotteryModel> dataList, ImageFetcher imageFetcher) {
        super(activity, activity, dataList);
        mImageFetcher = imageFetcher;
        mRes = mContext.getResources();
    }

    /**
     * Type 0 is cash, rounded half-up to 2 decimals ("12.345" gives "12.35"). Any other type is
     * points, rounded half-up to a whole number ("12.5" gives "13"). Either value is then
     * formatted into its own string resource.
     */
    private String getPriceString(LotteryModel model) {
        BigDecimal price = new BigDecimal(model.getPrice());
        String priceString = null;
        if (model.getType() == 0) {
            price = price.setScale(2, BigDecimal.ROUND_HALF_UP);
            priceString = mRes.getString(R.string.price_cash, price.toString());
        } else {
            price = price.setScale(0, BigDecimal.ROUND_HALF_UP);
            priceString = mRes.getString(R.string.price_points, price.toString());
        }
        return priceString;
    }

    /**
     * Sets the view width to screen width minus 5 dp and scales the height by the bitmap's
     * height/width ratio. For example, a 400×200 bitmap with a 1065 px target width gives a height
     * of 532. The bitmap itself is returned unchanged.
     */
    private ImageWorker.ResizeImageView resizer = new ImageWorker.ResizeImageView() {

        @Override
        public Bitmap resizeImageView(ImageView iv, Bitmap bitmap) {
            ViewGroup.LayoutParams lp = iv.getLayoutParams();
            lp.width = Utils.getScreenWidth(mContext) - Utils.dipToPixel(5);
            float ratio = (float) bitmap.getHeight() / bitmap.getWidth();
            lp.height = (int)(lp.width * ratio);
            iv.setLayoutParams(lp);
            return bitmap;
        }

    };

    @Override
    public int getCount() {
        return this.mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Holder pattern: sub-views are looked up once per inflated row and kept in the row's tag,
        // so recycled rows skip findViewById.
        ExchangeView eView = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lottery_item, null);
            eView = new ExchangeView();
            eView.mPic = (ImageView)convertView.findViewById(R.id.pic);
            eView.mTitle = (TextView)convertView.findViewById(R.id.title);
            eView.mContent = (TextView)convertView.findViewById(R.id.content);
            eView.mStartTime = (TextView)convertView.findViewById(R.id.start_time);
            eView.mEndTime = (TextView)convertView.findViewById(R.id.end_time);
            eView.mPrice = (TextView)convertView.findViewById(R.id.price);
            eView.mPriceNum = (TextView)convertView.findViewById(R.id.num);
            eView.mLottery = (Button)convertView.findViewById(R.id.lottery);
            // The listener is attached once per inflated row. Because rows are recycled, the
            // clicked model comes from the button's tag, which every bind rewrites.
            eView.mLottery.setOnClickListener(onClickListener);
            // Start time, end time and number are hidden for every row and never shown again.
            eView.mStartTime.setVisibility(View.GONE);
            eView.mEndTime.setVisibility(View.GONE);
            eView.mPriceNum.setVisibility(View.GONE);
            convertView.setTag(eView);
        } else {
            eView = (ExchangeView)convertView.getTag();
        }
        LotteryModel model = this.mDataList.get(position);
        // A null entry leaves a recycled row showing whatever it displayed before.
        if (model != null) {
            // The tag is refreshed on every bind, so a click always refers to the model at this
            // position and not to the row's previous occupant.
            eView.mLottery.setTag(model);
            mImageFetcher.loadImage(Util.getFullPathUrl(model.getPicUrl()), eView.mPic, null, null, resizer);
            eView.mTitle.setText(mRes.getString(R.string.lottery_title, model.getTitle()));
            eView.mContent.setText(mRes.getString(R.string.lottery_details, model.getContent()));
            eView.mPrice.setText(getPriceString(model));
            // Only status 4 shows the button. Both branches set visibility because a recycled row
            // keeps the state of its last bind.
            if (model.getStatus() != 4) {
                eView.mLottery.setVisibility(View.GONE);
            } else {
                eView.mLottery.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    public final class ExchangeView {
        public ImageView mPic;
        public TextView mTitle;
        public TextView mContent;
        public TextView mStartTime;
        public TextView mEndTime;
        public TextView mPrice;
        public TextView mPriceNum;
        public Button mLottery;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
           // The model was stored on the button in getView.
           LotteryModel lotteryModel = (LotteryModel)v.getTag();
           startSubmitReceiverInfoActivity(lotteryModel.getId());
        }
    };

    /**
     * Sends the prize id as the "prizeId" extra. overridePendingTransition is called right after
     * startActivity so the slide-left animation applies to this transition.
     */
    private void startSubmitReceiverInfoActivity(String prizeId) {
        Bundle b = new Bundle();
        b.putString("prizeId", prizeId);
        Intent intent = new Intent();
        intent.setClass(mActivity, SubmitReceiverInfoActivity.class);
        intent.putExtras(b);
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }
}

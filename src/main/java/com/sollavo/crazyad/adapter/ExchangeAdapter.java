/*
 * Lists exchangeable items and starts an exchange when a row's button is tapped. getView binds
 * each item's image, text, stock and formatted price, and stores the item in the button's tag. The
 * shared click listener reads that item back and requires login. checkToStartExchange then checks
 * stock and the user's balance before opening the confirmation screen with the item id and price
 * text. mPerson, mActivity, mContext, mInflater and mDataList come from the MyAdapter base class.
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
import android.widget.Toast;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.activity.ConfirmExchangeActivity;
import com.sollavo.crazyad.activity.LoginActivity;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.cache.ImageWorker;
import com.sollavo.crazyad.model.ExchangeModel;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.Utils;

import java.math.BigDecimal;
import java.util.List;

public class ExchangeAdapter extends MyAdapter<ExchangeModel> {
	private Resources mRes;
	protected ImageFetcher mImageFetcher;

	/**
	 * The image loader calls this with the decoded bitmap. It widens the view to the screen width
	 * minus 5dp and sets the height to keep the bitmap's ratio. For example, a width of 1075 px
	 * and a 400x300 bitmap give a height of 1075*0.75, truncated to 806.
	 */
	private ImageWorker.ResizeImageView resizer = new ImageWorker.ResizeImageView() {
        @Override
        public Bitmap resizeImageView(ImageView imageView, Bitmap originBitmap) {
            ViewGroup.LayoutParams lps = imageView.getLayoutParams();
        
            lps.width = Utils.getScreenWidth(mContext) - Utils.dipToPixel(5);
            lps.height = (int) ((lps.width) * ((float) originBitmap.getHeight() / originBitmap.getWidth()));
            imageView.setLayoutParams(lps);
        
            return originBitmap;
        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() { 
        public void onClick(View view) { 
            int id = view.getId();
            // When loginIfNeed returns true, the tap is dropped and no exchange is attempted.
            if (LoginActivity.loginIfNeed(mActivity, mActivity)) {
                return;
            }
            // getView resets this tag to the bound item on every call, so a recycled button always
            // refers to the row it currently shows.
            ExchangeModel model = (ExchangeModel)view.getTag();
            switch (id) {
            case R.id.exchange:
                checkToStartExchange(model);
                break;
            default:
                break;
            }
        } 
    }; 
	
	public ExchangeAdapter(Activity activity, List<ExchangeModel> list, ImageFetcher fetcher) {
	    super(activity, activity, list);
	    mImageFetcher = fetcher;
	    mRes = mContext.getResources();
	}

	public int getCount() {
		return mDataList.size();
	}

	public Object getItem(int position) {
		return mDataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Compares the price with the cash or points balance. compareTo returns 1 only when the price
	 * is larger, so a price equal to the balance is allowed. For example, price 10 with balance
	 * 9.5 gives false.
	 */
	private boolean canExchange(ExchangeModel model) {
	    BigDecimal left = new BigDecimal(model.getPrice());
	    BigDecimal right;
	    boolean bRet;

	    // type 1 is paid in cash, otherwise in points
	    if (model.getType() == 1) {
	        right = new BigDecimal(mPerson.getCurrentMoney());
	    } else {
	        right = new BigDecimal(mPerson.getCurrentPoint());
	    }

	    bRet = left.compareTo(right) == 1 ? false : true;
	    
	    return bRet;
	}

	private void checkToStartExchange(ExchangeModel model) {
	    // Stock is checked before balance. A zero or negative amount only shows a short toast, an
	    // affordable item opens the confirmation screen, and any other case shows the balance
	    // dialog.
	    if (model.getAmount() <= 0) {
	        String msg = "来晚了，已经兑换完了";
	        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	    } else if (canExchange(model)) {
	        startConfirmActivity(model);
	    } else {
	        DialogFactory.showBalanceNotEnoughDialog(mActivity,
	                                                 mPerson);
	    }
	}
	
	/**
	 * Cash prices are rounded half up to two decimals and points to whole numbers, then put into
	 * the matching string resource. For example, 3.456 cash becomes 3.46 and 2.5 points becomes 3.
	 */
	private String getPriceString(ExchangeModel model) {
	    BigDecimal price = new BigDecimal(model.getPrice());
	    String priceStr;
	
	    if (model.getType() == 1) {
	        price = price.setScale(2, BigDecimal.ROUND_HALF_UP);
	        priceStr = mRes.getString(R.string.price_cash, price.toString());
	    } else {
	        price = price.setScale(0, BigDecimal.ROUND_HALF_UP);
	        priceStr = mRes.getString(R.string.price_points, price.toString());
	    }
	    
	    return priceStr;
	}
	
	/**
	 * The confirmation screen receives the id and the already formatted price as string extras,
	 * and opens with a slide-left transition.
	 */
	private void startConfirmActivity(ExchangeModel model) {
	    Bundle bd = new Bundle();
	
	    bd.putString("id", String.valueOf(model.getId()));
	    bd.putString("price", getPriceString(model));
	    
	    Intent intent = new Intent();
	    intent.setClass(mActivity, ConfirmExchangeActivity.class);
	    intent.putExtras(bd);
	    mActivity.startActivity(intent);
	    mActivity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	/**
	 * Inflates the row and attaches the click listener only for new rows. Recycled rows reuse the
	 * ExchangeView holder from the tag, so each row view gets the listener once.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ExchangeView ev;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.exchange_item, null);
			ev = new ExchangeView();
	        ev.mPic = (ImageView)convertView.findViewById(R.id.pic);
            ev.mTitle = (TextView)convertView.findViewById(R.id.title);
            ev.mDetails = (TextView)convertView.findViewById(R.id.details);
            ev.mPrice = (TextView)convertView.findViewById(R.id.price);
            ev.mAmount = (TextView)convertView.findViewById(R.id.amount);
            ev.mExchange = (Button)convertView.findViewById(R.id.exchange);
            ev.mExchange.setOnClickListener(onClickListener);

			convertView.setTag(ev);
		} else {
			ev = (ExchangeView) convertView.getTag();
		}
		
		ExchangeModel model = mDataList.get(position);
		if (model != null) {
		    ev.mExchange.setTag(model);

		    // 加载图片
            mImageFetcher.loadImage(Util.getFullPathUrl(model.getPicUrl()), 
        	                        ev.mPic, 
        	                        null,
                                    null, 
                                    resizer);
		    
		    ev.mTitle.setText(mRes.getString(R.string.exchange_title, 
		                                     model.getTitle()));
		    ev.mDetails.setText(mRes.getString(R.string.exchange_details, 
		                                       model.getDetails()));
		    ev.mAmount.setText(mRes.getString(R.string.exchange_amount,
		                                      model.getAmount()));
		    ev.mPrice.setText(getPriceString(model));
		}
		
		return convertView;
	}

	public final class ExchangeView {
        public ImageView mPic;
        public TextView mTitle; 
        public TextView mDetails; 
        public TextView mPrice; 
        public TextView mAmount;
        public Button mExchange;
	}
}

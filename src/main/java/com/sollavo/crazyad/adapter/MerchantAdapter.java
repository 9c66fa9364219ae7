/*
 * Binds merchant records to rows of the nearby-merchant layout and reuses recycled rows through a
 * tagged view holder. Each bind loads the picture through the supplied ImageFetcher and fills
 * name, phone, tips and address through string resources that wrap the raw values.
 */
package com.sollavo.crazyad.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.model.MerchantModel;

import java.util.List;

public class MerchantAdapter extends MyAdapter<MerchantModel>{
	/**
	 * Holds a row's child views, so a recycled row is rebound without searching its layout again.
	 */
	public final class NearbyMerchantView {
		public ImageView mCornerScript;
		public ImageView mPic;
		public TextView mName;
		public TextView mDistance;
		public TextView mTel;
		public TextView mTips;
		public TextView address;
	}

	protected ImageFetcher mImageFetcher;
	private Resources mRes;

	public MerchantAdapter(Activity activity, List<MerchantModel> list, ImageFetcher imageFetcher) {
		super(activity, activity, list);
		this.mImageFetcher = imageFetcher;
		mRes = mContext.getResources();
	}
	
	/**
	 * Same as the base class: count and items come straight from the backing list, and the id is
	 * just the position.
	 */
	public int getCount() {
		return mDataList.size();
	}

	public Object getItem(int position) {
		return mDataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		NearbyMerchantView holder = null;
		// Inflating with a null parent means the list does not apply the layout root's parameters.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.nearby_merchant_item, null);
			holder = new NearbyMerchantView();
			holder.mCornerScript = (ImageView) convertView.findViewById(R.id.corner_script);
			holder.mPic = (ImageView) convertView.findViewById(R.id.pic);
			holder.mName = (TextView) convertView.findViewById(R.id.name);
			holder.mDistance = (TextView) convertView.findViewById(R.id.distance);
			holder.mTel = (TextView) convertView.findViewById(R.id.tel);
			holder.mTips = (TextView) convertView.findViewById(R.id.tips);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			convertView.setTag(holder);
		} else {
			holder = (NearbyMerchantView) convertView.getTag();
		}
		
		//填充数据
		MerchantModel item = mDataList.get(position);
		// A null item skips binding, so the recycled row keeps its previous contents.
		if (item != null) {
			// The picture URL is passed as stored, with no resizer.
			mImageFetcher.loadImage(item.getPicUrl(),holder.mPic,null,null,null);
			holder.mName.setText(item.getName());
			holder.mTel.setText(mRes.getString(R.string.merchant_phone, item.getPhoneNo()));
			holder.mTips.setText(mRes.getString(R.string.merchant_tips, item.getTips()));
			holder.address.setText(mRes.getString(R.string.merchant_addr, item.getAddress()));
			
			
		}
		return convertView;
	}

}

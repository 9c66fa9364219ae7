/*
 * Shows each courier as a list row with a photo, name, company, base and extra price, order count
 * and star score. Row widgets are cached in a CourierView tag and reused when the list recycles a
 * row. Photos load through the shared ImageFetcher, which hands each bitmap to resizer to set the
 * view's size. Strings and colours come from mRes, taken from the inherited context.
 */
package com.sollavo.crazyad.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.cache.ImageWorker;
import com.sollavo.crazyad.model.CourierModel;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.ScoreStar;

import java.util.List;

public class CourierAdapter extends MyAdapter<CourierModel>{
	/**
	 * Cached from the inherited mContext, which the super constructor must set before this
	 * constructor reads it.
	 */
	private Resources mRes;
	
	/**
	 * Fixes the photo at 100dp wide and scales the height by the bitmap's aspect ratio; a 400x300
	 * bitmap gets a height of 0.75 times that width.
	 */
	private ImageWorker.ResizeImageView resizer = new ImageWorker.ResizeImageView() {
		@Override
		public Bitmap resizeImageView(ImageView view, Bitmap bitmap) {
			android.view.ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			int width = Utils.dipToPixel(100);
			layoutParams.width = width;
			// Float division keeps the ratio; integer division would give a height of 0 for
			// landscape images.
			int height = (int) (layoutParams.width * ((float)bitmap.getHeight()/(float)bitmap.getWidth()));
			layoutParams.height = height;
			view.setLayoutParams(layoutParams);
			return bitmap;
		}
	};

	protected ImageFetcher mImageFetcher;
	
	public CourierAdapter(Activity activity, List<CourierModel> list, ImageFetcher imageFetcher) {
		// The activity is passed as both leading arguments, serving as context and activity for
		// the base adapter.
		super(activity, activity, list);
		this.mImageFetcher = imageFetcher;
		mRes = mContext.getResources();
	}
	
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it does not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CourierView holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.courier_list_item, null);
			holder = new CourierView();
			holder.pic = (ImageView) convertView.findViewById(R.id.pic);
			holder.price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.refill = (TextView) convertView.findViewById(R.id.tv_refill);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.company = (TextView) convertView.findViewById(R.id.tv_company);
			holder.orderCounts = (TextView) convertView.findViewById(R.id.tv_order_counts);
			holder.star = (ScoreStar) convertView.findViewById(R.id.star);
			
			convertView.setTag(holder);
		} else {
			holder = (CourierView) convertView.getTag();
		}
		
		// Rows are read straight from the inherited mDataList, the same list getCount sizes.
		CourierModel model = mDataList.get(position);
		if (model != null) {
			// The fetcher is given the current holder's ImageView on every bind, so a reused row
			// asks for the new courier's photo.
			mImageFetcher.loadImage(model.getPhotoUrl(), holder.pic, null, null, resizer);
			
			holder.name.setText(model.getName());
			holder.company.setText(model.getCompany());
			holder.price.setText(mRes.getString(R.string.courier_price, model.getBasePrice()));
			holder.refill.setText(mRes.getString(R.string.courier_refill, model.getExtendPrice()));
			holder.orderCounts.setText(mRes.getString(R.string.courier_order_counts, model.getOrderNum()));
			// The grade goes straight to the star widget; its scale is whatever ScoreStar accepts.
			holder.star.setScore(model.getGrade());
		}
		
		return convertView;
	}
	
	/**
	 * Per-row widget holder kept as the row view's tag.
	 */
	public final class CourierView{
		public ImageView pic;
		public TextView name;
		public TextView company;
		public TextView price;
		public TextView refill;
		public TextView orderCounts;
		public ScoreStar star;
	}

}

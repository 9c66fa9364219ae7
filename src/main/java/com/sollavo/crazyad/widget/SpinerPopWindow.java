/*
 * Provides a generic popup list for DropListBar: each item is shown through its toString, and a
 * tap dismisses the popup and reports the tapped position with the stored filterId to the
 * OnItemSelectListener. Only the list constructor creates an adapter. After the one-argument
 * constructor, initData stores just filterId and getItem returns null until setAdatper supplies an
 * adapter. The inner SpinerAdapter writes the window's own mContext field.
 */
package com.sollavo.crazyad.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.widget.DropListBar.OnItemSelectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * @param <T>
 *            给DropListBar用的下拉框
 */
public class SpinerPopWindow<T> extends PopupWindow implements
		OnItemClickListener {

	private Context mContext;
	private ListView mListView;
	/**
	 * Stays -1 until initData sets it.
	 */
	private int filterId = -1;
	private OnItemSelectListener mItemSelectListener;
	private SpinerAdapter mAdapter; 

	public SpinerPopWindow(Context context) {
		super(context);

		mContext = context;
		init();
	}

	public SpinerPopWindow(Context context, List<T> list) {
		super(context);

		mContext = context;
		init();

		mAdapter = new SpinerAdapter(context);
		mAdapter.initData(list);
		setAdatper(mAdapter);
	}

	private void init() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.spiner_window_layout, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focus plus a non-null transparent background let the popup take Back key events and
		// close on outside touches.
		setFocusable(true);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		setBackgroundDrawable(dw);

		mListView = (ListView) view.findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
	}

	@SuppressWarnings("unchecked")
	public T getItem(int position) {
		// The cast is unchecked because the adapter returns Object; the result is null when no
		// adapter exists.
		return (T) (mAdapter != null ? mAdapter.getItem(position) : null);
	}

	/**
	 * filterId is handed back unchanged with every later selection.
	 */
	public void initData(List<T> list, int filterId) {
		if (mAdapter != null) {
			// The adapter keeps the passed list itself rather than a copy.
			mAdapter.initData(list);
		}
		this.filterId = filterId;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		dismiss();
		if (mItemSelectListener != null) {
			// The listener gets the row position, not the item; getItem(pos) turns it back into
			// the item.
			mItemSelectListener.onItemClick(pos, filterId);
		}
	}

	public void setAdatper(SpinerAdapter adapter) {     
		mAdapter = adapter;
		mListView.setAdapter(mAdapter);
	}

	public class SpinerAdapter extends BaseAdapter { 

		private List<T> mObjects = new ArrayList<T>();
		private LayoutInflater mInflater;

		class ViewHolder {
			TextView mTextView;
		}

		public SpinerAdapter(Context context) {
			init(context);
		}

		private void init(Context context) {
			// This assigns the enclosing window's mContext, replacing it with the given context.
			mContext = context;
			mInflater = (LayoutInflater) context      //获得layoutinflater
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mObjects.size();       //返回列表的长度
		}

		@Override
		public Object getItem(int position) {
			return mObjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;

			// Row views are reused: a row is inflated once and its TextView is cached in a
			// ViewHolder stored as the view's tag.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.spiner_item_layout,
						null);
				mHolder.mTextView = (TextView) convertView
						.findViewById(R.id.textView);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			Object data = getItem(position);
			mHolder.mTextView.setText(data.toString());
			return convertView;
		}

		public void initData(List<T> objects) {
			// Replaces the list reference, which getCount and getView read on the next layout.
			mObjects = objects;
		}
	}

	public void setItemListener(OnItemSelectListener listener) {
		mItemSelectListener = listener;
	}
}

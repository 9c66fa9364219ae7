/*
 * A bar of three tappable filters, for company, price and package weight, each opening a shared
 * drop-down popup of choices read from string arrays. A tap picks the list by container id and
 * shows the popup below it. The popup reports the chosen position with its array id, and
 * updateFilter writes the text and notifies OnFilterChangedListener only when the text changed.
 * The shown texts are the state: getFilters returns them and the ForServer methods turn them into
 * request values. The constructor inflates the layout and calls initView, which loads the lists
 * last.
 */
package com.sollavo.crazyad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavo.crazyad.R;

import java.util.Arrays;
import java.util.List;

public class DropListBar extends LinearLayout implements View.OnClickListener {
    private LayoutInflater mInflater;
    private TextView mCompanyFilter;
    private TextView mPriceFilter;
    private TextView mWeightFilter;

    /**
     * Filled in initList from resources; index 0 of each is the fallback that setFilters uses.
     */
    private List<String> companyList;
    private List<String> priceList;
    private List<String> weightList;
    private Context mContext;

    /**
     * One popup serves all three filters; initData swaps in the list and array id on each tap.
     */
    private SpinerPopWindow<String> mSpinerPopWindow;
    private SpinerPopWindow.SpinerAdapter adapter;

    private OnFilterChangedListener mOnFilterChangedListener;

    public DropListBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.drop_list_bar, this);
        initView();
    }

    private void initList() {
        companyList = Arrays.asList(mContext.getResources().getStringArray(R.array.express_company_array));
        priceList = Arrays.asList(mContext.getResources().getStringArray(R.array.express_price_array));
        weightList = Arrays.asList(mContext.getResources().getStringArray(R.array.express_package_weight_array));
    }

    /**
     * 初始化数据
     */
    public void initView() {

        findViewById(R.id.company_filter_container).setOnClickListener(this);
        findViewById(R.id.price_filter_container).setOnClickListener(this);
        findViewById(R.id.weight_filter_container).setOnClickListener(this);

        mCompanyFilter = (TextView) findViewById(R.id.company_filter);
        mPriceFilter = (TextView) findViewById(R.id.price_filter);
        mWeightFilter = (TextView) findViewById(R.id.weight_filter);

        mSpinerPopWindow = new SpinerPopWindow<String>(mContext);
        // SpinerAdapter is an inner class, so it is created through this popup instance.
        adapter = mSpinerPopWindow.new SpinerAdapter(mContext);
        mSpinerPopWindow.setAdatper(adapter);
        mSpinerPopWindow.setItemListener(new OnItemSelectListener() {
            @Override
            public void onItemClick(int pos, int arrayId) {
                updateFilter(pos, arrayId);
            }
        });

        initList();
    }

    private void showSpinWindow(View view, List<String> filterList, int arrayId) {
        mSpinerPopWindow.initData(filterList, arrayId);
        // The popup is as wide as the tapped container and drops just below it.
        mSpinerPopWindow.setWidth(view.getWidth());
        mSpinerPopWindow.showAsDropDown(view);
    }

    private void updateFilter(int pos, int arrayId) {
        switch (arrayId) {
            case R.array.express_company_array:
                String oldText = mCompanyFilter.getText().toString();
                String newText = companyList.get(pos);
                // Choosing the value already shown changes nothing and fires no callback.
                if (!oldText.equals(newText)) {
                    mCompanyFilter.setText(newText);
                    if (mOnFilterChangedListener != null)
                        mOnFilterChangedListener.onFilterChanged();
                }
                break;
            case R.array.express_price_array:
                oldText = mPriceFilter.getText().toString();
                newText = priceList.get(pos);
                if (!oldText.equals(newText)) {
                    mPriceFilter.setText(newText);
                    if (mOnFilterChangedListener != null)
                        mOnFilterChangedListener.onFilterChanged();
                }
                break;
            case R.array.express_package_weight_array:
                oldText = mWeightFilter.getText().toString();
                newText = weightList.get(pos);
                if (!oldText.equals(newText)) {
                    mWeightFilter.setText(newText);
                    if (mOnFilterChangedListener != null)
                        mOnFilterChangedListener.onFilterChanged();
                }
                break;
        }
    }

    public void setFilters(String company, String price, String weight) {
        // Any value not in its list, including null, falls back to the first entry.
        if (companyList.indexOf(company) >= 0)
            mCompanyFilter.setText(company);
        else
            mCompanyFilter.setText(companyList.get(0));
        if (priceList.indexOf(price) >= 0)
            mPriceFilter.setText(price);
        else
            mPriceFilter.setText(priceList.get(0));
        if (weightList.indexOf(weight) >= 0)
            mWeightFilter.setText(weight);
        else
            mWeightFilter.setText(weightList.get(0));
    }

    public String[] getFilters() {
        return new String[]{mCompanyFilter.getText().toString(),
                            mPriceFilter.getText().toString(),
                            mWeightFilter.getText().toString(),};
    }

    public String getCompanyFilterForServer() {
        String filter = mCompanyFilter.getText().toString();
        // Returns null, meaning no company filter, when the text is that fixed label or the list's
        // first entry; any other text is sent as is.
        if (!filter.equals("快递公司") && companyList.indexOf(filter) != 0)
            return filter;
        return null;
    }

    public String getPriceFilterForServer() {
        String filter = mPriceFilter.getText().toString();
        int index = priceList.indexOf(filter);
        // Only indexes 1 to 3 map to values. The first entry, an unlisted text or any later entry
        // give null.
        if (index == 1)
            return "5";
        else if (index == 2)
            return "10";
        else if (index == 3)
            return "20";
        return null;
    }

    public String getWeightFilterForServer() {
        String filter = mWeightFilter.getText().toString();
        // Sends index minus one: the first entry gives "-1", the second "0", and a text missing
        // from the list gives "-2".
        return String.valueOf((weightList.indexOf(filter) - 1));
    }

    public void setOnFilterChangedListener(OnFilterChangedListener onFilterChangedListener) {
        mOnFilterChangedListener = onFilterChangedListener;
    }

    @Override
    public void onClick(View v) {
        List<String> filterList = null;
        // -1 marks a view id outside the three containers, so no popup opens.
        int arrayId = -1;
        switch (v.getId()) {
            case R.id.company_filter_container:
                filterList = companyList;
                arrayId = R.array.express_company_array;
                break;
            case R.id.price_filter_container:
                filterList = priceList;
                arrayId = R.array.express_price_array;
                break;
            case R.id.weight_filter_container:
                filterList = weightList;
                arrayId = R.array.express_package_weight_array;
                break;
        }
        if (arrayId != -1)
            showSpinWindow(v, filterList, arrayId);
    }

    public interface OnFilterChangedListener {
        void onFilterChanged();
    }

    /**
     * Callback type given to the popup through setItemListener in initView; arrayId tells
     * updateFilter which list pos belongs to.
     */
    public interface OnItemSelectListener {
        void onItemClick(int pos, int arrayId);
    }
}

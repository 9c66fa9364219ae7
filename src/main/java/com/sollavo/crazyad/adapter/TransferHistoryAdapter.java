/*
 * Fills list rows with a money transfer history, one row per model in the data list supplied to
 * the base adapter. Each row shows the amount, time, balance and account number. Each value is
 * turned into a string and placed into its own formatted string resource. Row views are recycled,
 * and their text views are cached in a holder stored as the view tag.
 */
package com.sollavo.crazyad.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.model.TransferHistoryModel;

import java.util.List;

public class TransferHistoryAdapter extends MyAdapter<TransferHistoryModel> {
    private Resources mRes;

    public TransferHistoryAdapter(Context context, List<TransferHistoryModel> dataList) {
        super(context, dataList);
        mRes = context.getResources();
    }

    @Override
    public int getCount() {
        // mDataList comes from the MyAdapter base class. The row count follows that list directly,
        // with no null check here.
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        // A new row is inflated and its four text views are looked up once. A recycled row reuses
        // the holder from its tag, which avoids a findViewById call on every bind.
        if (convertView == null) {
            holder = new Holder();

            convertView = mInflater.inflate(R.layout.transfer_history_item, null);

            holder.money = (TextView) convertView.findViewById(R.id.money);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.balance = (TextView) convertView.findViewById(R.id.balance);
            holder.alipayNo = (TextView) convertView.findViewById(R.id.alipay_no);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Each of the four fields is overwritten on every bind. This matters because a recycled
        // row still shows the previous row's text until it is replaced.
        TransferHistoryModel transHistModel = (TransferHistoryModel) getItem(position);

        // Money
        holder.money.setText(mRes.getString(R.string.price_cash,
                String.valueOf(transHistModel.getMoney())));

        // Transaction time
        holder.time.setText(mRes.getString(R.string.transfer_time,
                String.valueOf(transHistModel.getTransactionTime())));
        // Balance
        holder.balance.setText(mRes.getString(R.string.transfer_balance,
                String.valueOf(transHistModel.getBalance())));
        // Alipay No:
        holder.alipayNo.setText(mRes.getString(R.string.transfer_alipay_no,
                String.valueOf(transHistModel.getAlipayNo())));

        return convertView;
    }

    /**
     * Static and private. It only caches view references and holds no row data.
     */
    private static class Holder {
        TextView money;
        TextView time;
        TextView balance;
        TextView alipayNo;
    }
}

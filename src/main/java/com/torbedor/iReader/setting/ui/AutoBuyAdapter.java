/*
 * Backs a list of books with one row each: the book's name and a switch that turns automatic
 * ordering on or off for it. Rows read the name and id from the JSON array by position. getView
 * sets each switch from FeeManager's stored state with the shared listener detached, so only a
 * user toggle reaches the listener. A toggle saves the choice, notifies ReadAutoOrderManager, then
 * calls resetAutoOrderBookID, in that order.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.read.ui.ReadAutoOrderManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoBuyAdapter extends BaseAdapter {

    private Context context;
    private JSONArray booksArray;
    /**
     * One listener serves every row, so it learns which book was toggled only from the Integer tag
     * that getView puts on the switch, unboxed here to an int.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int bookId = (int) buttonView.getTag();

            // 保存自动订阅设置
            FeeManager.updateAutoOrder(bookId, isChecked);

            // 通知阅读界面自动订阅状态变化
            ReadAutoOrderManager.getInstance().changeAutoBookStatus(bookId, isChecked);

            FeeManager.getInstance().resetAutoOrderBookID();
        }
    };

    public AutoBuyAdapter(Context context, JSONArray books) {
        this.context = context;
        booksArray = books;
    }

    @Override
    public int getCount() {
        // There is one row per array element, so an empty array gives an empty list.
        return booksArray.length();
    }

    @Override
    public Object getItem(int location) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.auto_buy_item, null);

            holder.switchButton = (SwitchCompat) convertView.findViewById(R.id.switch_button);
            holder.nameView = (TextView) convertView.findViewById(R.id.text_id);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            JSONObject jObj = (JSONObject) booksArray.getJSONObject(position);
            holder.nameView.setText(jObj.optString("BookName"));

            // optInt yields 0 when BookId is missing or not a number, so such a row reads and
            // writes the state of book 0.
            int bookId = jObj.optInt("BookId");
            // Detached first because a recycled row still holds the listener and the previous
            // book's tag, so setChecked would otherwise write this row's state to that other book.
            holder.switchButton.setOnCheckedChangeListener(null);
            holder.switchButton.setChecked(FeeManager.isAutoOrder(bookId));
            holder.switchButton.setTag(bookId);

            holder.switchButton.setOnCheckedChangeListener(checkedListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    static class ViewHolder {
        SwitchCompat switchButton;
        TextView nameView;
    }
}

/*
 * Lists the payment options for the confirm screen from the ways array, one CheckedTextView row
 * per entry. ways holds a single entry, so the list has one row.
 */
package net.garredor.emergencypro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import net.garredor.emergencypro.R;

/**
 * 确认订单界面的支付方式（单选）。
 */
public class PaymentConfirmAdapter extends BaseAdapter {
	private String[] ways = { "支付宝客户端支付" };
	private Context context;

	public PaymentConfirmAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return ways.length;
	}

	@Override
	public Object getItem(int position) {
		return ways[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.payment_confirm_item, parent, false);
		}
		((CheckedTextView) convertView).setText(ways[position]);
		return convertView;
	}
}

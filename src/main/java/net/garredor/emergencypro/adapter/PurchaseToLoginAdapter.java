/*
 * Grid adapter for the share platforms. NAMES and ICONS are parallel arrays read at the same
 * position, so an entry added to one needs its partner at the same index in the other.
 */
package net.garredor.emergencypro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.garredor.emergencypro.R;

/**
 * 购买账号界面中可分享的平台（名称为 R.string.sina 等，PurchaseToLoginActivity 按名称选平台）。
 */
public class PurchaseToLoginAdapter extends BaseAdapter {
	private static final int[] NAMES = { R.string.sina, R.string.renren, R.string.qzone,
			R.string.tencent, R.string.douban, R.string.wechat_circle };
	private static final int[] ICONS = { R.drawable.grid_sina, R.drawable.grid_renren, R.drawable.grid_qzone,
			R.drawable.grid_tencent, R.drawable.grid_douban, R.drawable.grid_wechat_circle };
	private Context context;

	public PurchaseToLoginAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// Only NAMES sets the count; an ICONS array shorter than NAMES would make getView throw.
		return NAMES.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the resolved text rather than the resource id, so callers compare against the
		// shown name.
		return context.getString(NAMES[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.purchase_to_login_grid_item, parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tv_gridview_item_order_confirm);
		tv.setText(NAMES[position]);
		// Puts the icon above the text at its intrinsic size; the zeros mean no drawable on the
		// other sides.
		tv.setCompoundDrawablesWithIntrinsicBounds(0, ICONS[position], 0, 0);
		return convertView;
	}
}

/*
 * Shows a list of accounts, each row with its card number, its password and a button that depends
 * on the isused value. Rows reuse inflated views through a holder. For an account whose isused is
 * "0", the button opens the device's messaging composer prefilled with that account's details,
 * provided the device has telephony. Any other value shows a gifted label on a button that is not
 * clickable.
 */
package net.garredor.emergencypro.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.bean.UserBean;
import net.garredor.emergencypro.util.ToastUtil;

public class SendAccountAdapter extends BaseAdapter {
	private Context context;
	private List<UserBean> beans;
	public SendAccountAdapter(Context context, List<UserBean> beans) {
		this.context = context;
		this.beans = beans;
	}
	@Override
	public int getCount() {
		// A null list is treated as empty, so the list shows no rows.
		return beans!=null?beans.size():0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Read before the view branch so both new and recycled rows show this position's account.
		final UserBean bean = beans.get(position);
		ViewHolder viewHolder=null;
		if(convertView==null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_send_account, parent, false);
			viewHolder.account = (TextView) convertView.findViewById(R.id.tv_account_list_item_send_account);
			viewHolder.pwd = (TextView) convertView.findViewById(R.id.tv_pwd_list_item_send_account);
			viewHolder.status = (Button) convertView.findViewById(R.id.btn_list_item_send_account);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		viewHolder.account.setText(bean.getCardno());
		viewHolder.pwd.setText(bean.getPassword());
		// Only "0" counts as unused; any other value marks the account as already given.
		if(bean.getIsused().equals("0")){
			viewHolder.status.setText("发送到手机");
			viewHolder.status.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Devices without telephony get a toast instead of the composer.
					if (context.getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_TELEPHONY)) {
						sendSMS(bean);
					} else {
						ToastUtil.showToast(context, "短信不可用！", Toast.LENGTH_SHORT);
					}
				}
			});
		}else{
			viewHolder.status.setText("已赠送");
			viewHolder.status.setClickable(false);
		}
		return convertView;
	}

	/**
	 * Fills the message with the card number and password, then opens it through ACTION_VIEW with
	 * the messaging MIME type and an sms_body extra; the user still has to send it.
	 */
	protected void sendSMS(UserBean bean) {
		String msgBody="我最近用了《动漫急救》这个应用，通过看动漫就能学习急救自救知识，真的很不错，也送你一套。账号:"+bean.getCardno()+"，密码:"+bean.getPassword()+"，下载地址:http://app.example/";
		
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", msgBody);
		sendIntent.setType("vnd.android-dir/mms-sms");
		context.startActivity(sendIntent);
	}

	private class ViewHolder{
		TextView account;
		TextView pwd;
		Button status;
	}
}

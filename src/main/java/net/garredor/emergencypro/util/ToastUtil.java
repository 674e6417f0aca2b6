/*
 * Shows toasts from a string resource, a plain string, or a custom layout whose text view holds
 * the message; length goes straight into the toast duration.
 */
package net.garredor.emergencypro.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.garredor.emergencypro.R;

public class ToastUtil {

	public static void showToast(Context context, int msgId, int length) {
        Toast.makeText(context,context.getString(msgId), length).show();
    }
	 
	 public static void showToast(Context context, String msg, int length) {
	        Toast.makeText(context,msg, length).show();
	 }
	 
	 public static void showCustomToast(Context context, String msg, int length) {
		 	// Inflated with no parent because the view is attached only through the toast's
		 	// setView.
		 	View v  = View.inflate(context, R.layout.custom_toast, null);
		 	TextView toasttext = (TextView) v.findViewById(R.id.tv_toast_text);
		 	toasttext.setText(msg);
		 	Toast toast = new Toast(context);
		 	toast.setDuration(length);
		 	toast.setView(v);
		 	toast.show();
	}
}

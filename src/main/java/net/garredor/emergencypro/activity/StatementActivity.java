/*
 * Shows the disclaimer page: it inflates its layout into the container inherited from
 * BaseActivity, fills four text views from string resources and supplies the page title to the
 * base class.
 */
package net.garredor.emergencypro.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.TextView;

import net.garredor.emergencypro.R;

/**
 * 该页面显示的是免责申明的页面。
 */
public class StatementActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater.from(this).inflate(R.layout.statement_activity, viewGroup);
		TextView statement1 = (TextView)this.findViewById(R.id.statement1);
		// Each part goes through Html.fromHtml, so markup in the string resource is shown as
		// styled text rather than as literal tags.
		statement1.setText(Html.fromHtml(getString(R.string.statement_part1)));
		TextView statement2 = (TextView)this.findViewById(R.id.statement2);
		statement2.setText(Html.fromHtml(getString(R.string.statement_part2)));
		TextView statement3 = (TextView)this.findViewById(R.id.statement3);
		statement3.setText(Html.fromHtml(getString(R.string.statement_part3)));
		TextView statement4 = (TextView)this.findViewById(R.id.statement4);
		statement4.setText(Html.fromHtml(getString(R.string.statement_part4)));
	}

	@Override
	public int getCustomTitle() {
		return R.string.mianze;
	}
}

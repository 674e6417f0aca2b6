/*
 * Shows the expert list. onCreate inflates the screen into BaseActivity's content group and starts
 * a CustomAsyncTask with no parameters. The task's reply arrives in onPostExecute, where
 * DataParser turns the text into AboutExpertBean objects for ExpertAdapter. ExpertAdapter fills
 * one row per expert and loads each photo through the shared ImageLoader. A reply that fails to
 * parse leaves the list empty and shows the response_failure toast.
 */
package net.garredor.emergencypro.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.bean.AboutExpertBean;
import net.garredor.emergencypro.util.CustomAsyncTask;
import net.garredor.emergencypro.util.DataParser;
import net.garredor.emergencypro.util.OnPostExecuteListener;
import net.garredor.emergencypro.util.ToastUtil;

import org.json.JSONException;

/**
 * 专家团队
 */
public class AboutExpertActivity extends BaseActivity implements OnPostExecuteListener {
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater.from(this).inflate(R.layout.about_expert_activity, viewGroup);
		// Looked up before the task starts, so listView is already set when onPostExecute uses it.
		listView = (ListView) findViewById(R.id.lv_about_expert);
		new CustomAsyncTask(this, this, new HashMap<String, String>(), "获取专家列表")
				.startTask("http://api.example/api/getexpertlist?");
	}

	@Override
	public int getCustomTitle() {
		return R.string.title_about_expert;
	}

	@Override
	public void onPostExecute(String result) {
		try {
			listView.setAdapter(new ExpertAdapter(DataParser.parseExpertList(result)));
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showCustomToast(this, getString(R.string.response_failure), Toast.LENGTH_SHORT);
		}
	}

	class ExpertAdapter extends BaseAdapter {
		private List<AboutExpertBean> experts;

		ExpertAdapter(List<AboutExpertBean> experts) {
			this.experts = experts;
		}

		@Override
		public int getCount() {
			return experts.size();
		}

		@Override
		public Object getItem(int position) {
			return experts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new view is inflated only when the ListView has none to reuse.
			// Every field below is set on each call, so a recycled row never keeps the previous
			// expert's text or photo.
			if (convertView == null) {
				convertView = LayoutInflater.from(AboutExpertActivity.this).inflate(R.layout.about_expert_item, parent, false);
			}
			AboutExpertBean bean = experts.get(position);
			((TextView) convertView.findViewById(R.id.tv_expert_name)).setText(bean.getExpertname());
			((TextView) convertView.findViewById(R.id.tv_expert_title)).setText(bean.getExperttitle());
			((TextView) convertView.findViewById(R.id.tv_expert_intro)).setText(bean.getExpertintro());
			// displayImage needs ImageLoader to have been initialised, which
			// AppApplication.onCreate does before any screen opens.
			ImageLoader.getInstance().displayImage(bean.getExpertimg(), (ImageView) convertView.findViewById(R.id.iv_expert_img));
			return convertView;
		}
	}
}

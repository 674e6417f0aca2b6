/*
 * Loads the accounts kept for gifting. With a saved account in "userInfo", it requests that user's
 * account list. On reply it maps each entry to a UserBean with Gson, decrypts the card number and
 * password with ECB3Des, and shows the beans in a ListView through SendAccountAdapter. Without a
 * saved account it only shows a toast and sends nothing.
 */
package net.garredor.emergencypro.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.adapter.SendAccountAdapter;
import net.garredor.emergencypro.bean.UserBean;
import net.garredor.emergencypro.util.CustomAsyncTask;
import net.garredor.emergencypro.util.ECB3Des;
import net.garredor.emergencypro.util.OnPostExecuteListener;
import net.garredor.emergencypro.util.PrefsUtil;
import net.garredor.emergencypro.util.ToastUtil;
import net.garredor.emergencypro.util.ViewsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 赠送账户界面
 */
public class SendAccountActivity extends BaseActivity implements OnPostExecuteListener{
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater.from(this).inflate(R.layout.send_account_activity, viewGroup);
        listView=(ListView) findViewById(R.id.lv_send_account);
        String cardno= PrefsUtil.getString(this,"userInfo","account","");
            // A missing "account" preference reads as "", so it lands here, no request is made and
            // the list never gets an adapter.
            if(cardno.equals("")){
                ToastUtil.showCustomToast(this,"您尚未购买用于赠送的账号!", Toast.LENGTH_SHORT);
            }else{
                new CustomAsyncTask(this,this,getArgsMap(cardno),"获取账号列表").startTask("https://api.service.example/api/getcccountlist?");
            }

    }

    @Override
    public int getCustomTitle() {
        return R.string.send_acount;
    }

    public Map<String,String> getArgsMap(String cardno){
        Map<String,String> args=new HashMap<String,String>();
        args.put("userId",cardno);//用户id
        return args;
    }

    @Override
    public void onPostExecute(String result) {
        List<UserBean> beans = new ArrayList<UserBean>();
        try{
            // Any parse or decrypt failure aborts the whole list: the toast is shown and no
            // adapter is set, so a partial list never appears.
            beans=parseData(result);
        }catch(Exception e1){
            e1.printStackTrace();
            ToastUtil.showCustomToast(this,getString(R.string.response_failure), Toast.LENGTH_SHORT);
            return;
        }
        SendAccountAdapter adapter=new SendAccountAdapter(this,beans);
        listView.setAdapter(adapter);
        // Runs after the adapter is set, so it sees the new rows.
        ViewsUtil.setListViewHeightBasedOnChildren(listView);
    }

    private List<UserBean> parseData(String result) throws Exception{
        List<UserBean> beans=new ArrayList<UserBean>();
        Gson gson=new Gson();
        JSONObject resultObj=new JSONObject(result);
        // Expects the array under result.list; a missing key throws and is handled by
        // onPostExecute.
        JSONArray jsonArray=resultObj.getJSONObject("result").getJSONArray("list");
        for(int i=0;i<jsonArray.length();i++){
            // Each element is taken as its JSON text and mapped onto a UserBean by Gson, so the
            // server's order is kept.
            String item=jsonArray.getString(i);
            UserBean bean=gson.fromJson(item,UserBean.class);
            String cardno=bean.getCardno();
            String pwd=bean.getPassword();
            // Both fields arrive encrypted and are replaced by their decrypted text before the
            // bean is added.
            cardno= ECB3Des.decryptThreeDESECB(cardno);
            pwd=ECB3Des.decryptThreeDESECB(pwd);
            bean.setCardno(cardno);
            bean.setPassword(pwd);
            beans.add(bean);
        }
        return beans;
    }
}

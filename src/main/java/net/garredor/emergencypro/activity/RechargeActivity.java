/*
 * Takes a recharge code and password from the screen and sends them, with the stored card number
 * and the group type from the launching intent, to the charge endpoint through CustomAsyncTask.
 * The reply comes back in onPostExecute. Both fields must be non-empty before any request goes
 * out. The reply's success value decides which "userInfo" preferences change, and the screen then
 * returns to MainActivity.
 */
package net.garredor.emergencypro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.util.AnimUtil;
import net.garredor.emergencypro.util.ConfigUtils;
import net.garredor.emergencypro.util.CustomAsyncTask;
import net.garredor.emergencypro.util.IntentUtil;
import net.garredor.emergencypro.util.OnPostExecuteListener;
import net.garredor.emergencypro.util.PrefsUtil;
import net.garredor.emergencypro.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值界面
 */
public class RechargeActivity extends BaseActivity implements OnPostExecuteListener{
    private EditText edRecode;
    private EditText edRepsd;
    private String rechargeCode; //获取充值码
    private String rechargePsd; //获取充值密码
    /**
     * Sent as the "group" argument; it is 0 when the launching intent carries no "type" extra.
     */
    private int type;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ConfigUtils.reflect(this);
        super.onCreate(savedInstanceState);
        LayoutInflater.from(this).inflate(R.layout.activity_recharge,viewGroup);
        edRecode=(EditText) findViewById(R.id.rechargeCode);
        edRepsd=(EditText) findViewById(R.id.rechargePsd);
        type=getIntent().getIntExtra("type",0);
    }
    public void recharge(View view){ //充值函数
        rechargeCode=edRecode.getText().toString();
        rechargePsd=edRepsd.getText().toString();
        // The code field is checked first, so when both fields are empty only the code field
        // shakes and nothing is sent.
        if(TextUtils.isEmpty(rechargeCode)){//判空处理
            edRecode.startAnimation(AnimUtil.cycleShake());
            return ;
        }
        if(TextUtils.isEmpty(rechargePsd)){ //判空处理
            edRepsd.startAnimation(AnimUtil.cycleShake());
            return ;
        }
        // This activity is both the context and the listener, so the reply arrives in
        // onPostExecute below.
        new CustomAsyncTask(this,this,getArgsMap(),"充值中").startTask("https://api.service.example/api/chargegroup?");
    }

    /**
     * Reads the two fields set by recharge, so it must only be called after they have been filled
     * and checked.
     */
    private Map<String, String> getArgsMap() { //集合网络访问参数
        Map<String,String> map=new HashMap<String, String>();
        map.put("cardno", PrefsUtil.getCardno());
        map.put("chargecardno",rechargeCode);
        map.put("password",rechargePsd);
        // type is sent as its decimal text; for example, 2 becomes "2".
        map.put("group", String.valueOf(type));
        return map;
    }
    @Override
    public int getCustomTitle() {
        return R.string.recharge;
    }

    @Override
    public void onPostExecute(String result) {
        try {
            JSONObject jsonObj=new JSONObject(result);
            //获取各项数据
            int success=jsonObj.getInt("success");
            String msg=jsonObj.getString("message");
            switch (success) {   //更改用户信息相应部分
                case 0:
                    PrefsUtil.setBoolean(getApplicationContext(), "userInfo", "reLoad", false);
                    break;
                case 1:
                    PrefsUtil.setBoolean(getApplicationContext(), "userInfo", "reLoad", true);
                    // Adds five free uses to the stored count, so 3 becomes 8; a missing count
                    // starts from 0, giving 5.
                    int num= PrefsUtil.getInt(getApplicationContext(),"userInfo","numfree",0);
                    PrefsUtil.setInt(getApplicationContext(),"userInfo","numfree",num+5);
                    break;
                case 2:
                    PrefsUtil.setInt(getApplicationContext(),"userInfo","isvip",1);
                    PrefsUtil.setBoolean(getApplicationContext(), "userInfo", "reLoad", true);
                    break;
                // Any other success value changes no preference, but the message is still shown
                // and the screen still returns to MainActivity.
                default:
                    break;
            }
            ToastUtil.showCustomToast(this,msg,Toast.LENGTH_SHORT); //弹出自定义Toast
            IntentUtil.startActivity(this, MainActivity.class, true); //无论成功与否都启动主界面
        } catch (JSONException e) { //异常处理
            e.printStackTrace();
            ToastUtil.showCustomToast(this,"连接失败，检查网络",Toast.LENGTH_SHORT);
        }

    }
}

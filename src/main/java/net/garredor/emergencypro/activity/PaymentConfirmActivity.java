/*
 * Runs a purchase from order summary to payment and post-payment bookkeeping. onCreate shows the
 * prices passed in by the caller and builds an order id and order string once. Each later step is
 * started by the result of the one before: the order is posted to the server, the server signs the
 * order string, the secure payer is launched, and its result comes back through mHandler. A
 * successful result is checked by the server, the order is recorded, and for upgrades the account
 * is upgraded. The fields orderId, orderInfo, tradeStatus and isUpdate are shared across these
 * callbacks.
 */
package net.garredor.emergencypro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.platformtools.Log;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.adapter.PaymentConfirmAdapter;
import net.garredor.emergencypro.alipay.AlipayUtil;
import net.garredor.emergencypro.alipay.BaseHelper;
import net.garredor.emergencypro.alipay.MobileSecurePayHelper;
import net.garredor.emergencypro.alipay.MobileSecurePayer;
import net.garredor.emergencypro.constant.ServerConstants;
import net.garredor.emergencypro.util.CustomAsyncTask;
import net.garredor.emergencypro.util.IntentUtil;
import net.garredor.emergencypro.util.LogUtil;
import net.garredor.emergencypro.util.OnPostExecuteListener;
import net.garredor.emergencypro.util.PrefsUtil;
import net.garredor.emergencypro.util.ToastUtil;
import net.garredor.emergencypro.util.Util;
import net.garredor.emergencypro.util.ViewsUtil;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak") public class PaymentConfirmActivity extends BaseActivity {

    private String price;
    private String totalPrice;
    private String number;
    private Button btn_purchase;
    private String orderId;
    private String orderInfo;
    private String discount;
    private ProgressDialog mProgress;
    /**
     * When true, the purchase upgrades an existing account and the labels and post-payment steps
     * change to match.
     */
    private boolean isUpdate = false;
    /**
     * Alias of this activity, used inside the anonymous listeners and handler where this would
     * mean the inner object.
     */
    private Activity context = this;
    /**
     * Written by mHandler and read later by checkSignListener, so the check-sign step depends on
     * the handler having run first.
     */
    private String tradeStatus;
    private String signedContent;
    private String studentAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater.from(this).inflate(R.layout.payment_confirm_activity,
                viewGroup);

        Intent intent = getIntent();
        totalPrice = intent.getStringExtra("TOTAL_PRICE");
        discount = intent.getStringExtra("DISCOUNT");
        number = intent.getStringExtra("NUMBER");
        price = intent.getStringExtra("PRICE");
        isUpdate = intent.getBooleanExtra("ISUPDATE", false);
        studentAccount = intent.getStringExtra("ACCOUNT");

        TextView unitPriceTv = (TextView) findViewById(R.id.tv_unit_price_payment_confirm);
        TextView discountTv = (TextView) findViewById(R.id.tv_discount_payment_confirm);
        TextView totalPriceTv = (TextView) findViewById(R.id.tv_price_payment_confirm);
        TextView tvPayExplain = (TextView) findViewById(R.id.payExplain);
        TextView tvDiscountType = (TextView) findViewById(R.id.discountType);
        btn_purchase = (Button) findViewById(R.id.btn_purchase);

        // Only the upgrade flow relabels the explanation and discount captions; otherwise the
        // layout's own text is kept.
        if (isUpdate) {
            tvPayExplain.setText("升级VIP账号");
            tvDiscountType.setText("优惠:");
        }

        discountTv.setText("￥" + discount);
        totalPriceTv.setText("￥" + totalPrice);
        unitPriceTv.setText("￥" + price);

        // The order id and order string are built once per activity instance, so every server call
        // and the payment itself refer to the same order.
        orderId = AlipayUtil.getOrderId();

        orderInfo = AlipayUtil.getOrderInfo(number, totalPrice, orderId);

        ListView listView = (ListView) findViewById(R.id.lv_payment_confirm);
        PaymentConfirmAdapter adapter = new PaymentConfirmAdapter(this);

        listView.setAdapter(adapter);
        ViewsUtil.setListViewHeightBasedOnChildren(listView);
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Preselects the first payment option; the list is single-choice.
        listView.setItemChecked(0, true);

    }

    private Map<String, String> orderInfoArgs() {
        Map<String, String> map = new HashMap<String, String>();

        map.put("orderid", orderId);
        map.put("number", number);
        map.put("price", totalPrice);
        // The card number is sent only for a logged-in user; otherwise the map has just orderid,
        // number and price.
        boolean isLogin = PrefsUtil.getBoolean(context, "userInfo", "isLogin",
                false);
        if (isLogin) {
            String account = PrefsUtil.getString(context, "userInfo",
                    "account", "");
            map.put("cardno", account);
        }

        return map;
    }

    private Map<String, String> signArgs() {
        Map<String, String> map = new HashMap<String, String>();

        try {
            // The order string is sent GBK URL-encoded; if the encoding is unsupported the map
            // stays empty and no content is sent.
            map.put("content", URLEncoder.encode(orderInfo, "GBK"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return map;
    }

    private Map<String, String> checkSignArgs(String strRet) {
        Map<String, String> map = new HashMap<String, String>();
        // Here the order string goes raw while the payer result is GBK-encoded, unlike signArgs.
        map.put("content", orderInfo);
        try {
            map.put("sign", URLEncoder.encode(strRet, "GBK"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return map;
    }

    private Map<String, String> paySuccessNotifyArgs() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("orderid", orderId);

        return map;
    }

    private Map<String, String> getArgsMap() {
        Map<String, String> map = new HashMap<String, String>();
        // The card number comes from the ACCOUNT extra, not from saved preferences as in
        // orderInfoArgs.
        map.put("cardno", studentAccount);
        map.put("platform", "2");
        map.put("platformversion", Util.getAPIVersion() + "");
        map.put("model", "");
        map.put("version", Util.getAppVersionName(context));
        return map;

    }

    public void confirmPayment(View view) {

        // First step of the payment chain; the payment itself starts only from orderInfoListener.
        CustomAsyncTask task = new CustomAsyncTask(context, orderInfoListener,
                orderInfoArgs(), "提交账单信息");
        task.startTask("http://api.example/api/orderinfo?");
    }

    public OnPostExecuteListener orderInfoListener = new OnPostExecuteListener() {

        @Override
        public void onPostExecute(String result) {
            // The server reply is not inspected; any completed request moves on to the payment.
            startAlipay();

        }
    };

    private void startAlipay() {
        MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
        // If the secure-payment client is not detected, nothing further happens here.
        boolean isMobile_spExist = mspHelper.detectMobile_sp();

        if (isMobile_spExist) {
            if (!checkInfo()) {
                ToastUtil.showCustomToast(context, "支付失败!", Toast.LENGTH_SHORT);
            } else {
                // 请求服务器对订单信息签名
                new CustomAsyncTask(this, signListener, signArgs(), "验证中")
                        .startTask("http://api.example/api/sign?");

            }
        }
    }

    public OnPostExecuteListener signListener = new OnPostExecuteListener() {

        @Override
        public void onPostExecute(String result) {
            try {
                JSONObject json = new JSONObject(result);
                JSONObject resultObj = json.getJSONObject("result");
                // Expects a reply of the form {"result":{"signedcontent":...}}; a missing key or
                // malformed JSON shows a failure toast and stops the flow.
                signedContent = resultObj.getString("signedcontent");
            } catch (JSONException e) {

                e.printStackTrace();
                ToastUtil.showCustomToast(context,
                        getString(R.string.response_failure), Toast.LENGTH_SHORT);
                return;
            }
            signedContent = URLEncoder.encode(signedContent);

            // The signature and its type are appended to the order string as quoted key-value
            // pairs, giving the full string handed to the payer.
            String info = orderInfo + "&sign=" + "\"" + signedContent + "\""
                    + "&sign_type=" + "\"" + "RSA" + "\"";

            LogUtil.printLog("info", info);
            MobileSecurePayer msp = new MobileSecurePayer();
            // The payer reports back through mHandler with what set to 1, which handleMessage
            // requires before treating a result as successful.
            boolean bRet = msp.pay(info, mHandler, 1, context);

            // The progress dialog is only shown if the payer accepted the request; any earlier
            // dialog is closed first so only one is open.
            if (bRet) {
                closeProgress();
                mProgress = BaseHelper.showProgress(context, null, "正在支付",
                        false, true);
            }
        }
    };

    public OnPostExecuteListener checkSignListener = new OnPostExecuteListener() {

        @Override
        public void onPostExecute(String result) {
            // Runs only after mHandler set tradeStatus to 9000, so this repeats the handler's
            // check before recording the order.
            if (!tradeStatus.equals("9000")) {
                ToastUtil.showCustomToast(context, "支付失败:" + tradeStatus,
                        Toast.LENGTH_SHORT);
            } else {
                // 记录订单
                new CustomAsyncTask(context, paySuccessNotifylistener,
                        paySuccessNotifyArgs(), "记录订单")
                        .startTask(ServerConstants.AlipaySuccessNotify);
                // 升级
                if (isUpdate) {
                    // Both the record and upgrade requests report to paySuccessNotifylistener, so
                    // for upgrades it runs once for each reply.
                    new CustomAsyncTask(context, paySuccessNotifylistener,
                            getArgsMap(), "升级")
                            .startTask("http://api.example/api/upgradecardno?");

                }

            }
        }
    };

    public Handler mHandler = new Handler() {
        // Holds the raw payer result so the same text can be sent to the server for signature
        // checking.
        private String signToCheck;

        public void handleMessage(Message msg) {
            closeProgress();
            mProgress = BaseHelper.showProgress(context, null, "检验证中", true, false);

            try {

                signToCheck = (String) msg.obj;
                LogUtil.printLog("signToCheck", signToCheck);
                Log.e("PaymentConfirmActivity", "1");
                // 取出 resultStatus={...} 中的状态码
                tradeStatus = "resultStatus={";
                int imemoStart = signToCheck.indexOf("resultStatus=");
                // The index of resultStatus= plus the length of resultStatus={ skips the opening
                // brace. For resultStatus={9000};memo={} the start is 0+14=14, the end is 18, and
                // the code is 9000.
                imemoStart += tradeStatus.length();
                int imemoEnd = signToCheck.indexOf("};memo=");
                tradeStatus = signToCheck.substring(imemoStart, imemoEnd);
                // A null result, a missing marker or a non-9000 code never reaches the server
                // check; missing markers throw and land in the catch, which only closes the
                // dialog.
                if (msg.what == 1 && tradeStatus.equals("9000")) {

                    closeProgress();

                    new CustomAsyncTask(context, checkSignListener,
                            checkSignArgs(signToCheck), "验证中")
                            .startTask("http://api.example/api/checksign?");
                } else {

                    closeProgress();
                    ToastUtil.showCustomToast(context, "支付失败:" + tradeStatus,
                            Toast.LENGTH_SHORT);

                }
            } catch (Exception e) {

                closeProgress();
                e.printStackTrace();
            }

        }
    };
    public OnPostExecuteListener paySuccessNotifylistener = new OnPostExecuteListener() {

        @Override
        public void onPostExecute(String result) {
            // Only a logged-in user on the upgrade path gets the VIP flag and a reload of the main
            // screen; every other case goes to the success page with the order id.
            boolean isLogin = PrefsUtil.getBoolean(context, "userInfo",
                    "isLogin", false);
            if (isLogin && isUpdate) {
                ToastUtil.showCustomToast(context, "升级成功",
                        Toast.LENGTH_SHORT);
                // Marks the account as VIP locally and sets reLoad so the main screen refreshes
                // its user data.
                PrefsUtil.setInt(context, "userInfo", "isvip", 1);
                PrefsUtil.setBoolean(getApplicationContext(), "userInfo",
                        "reLoad", true);
                // Blocks the calling thread for 200 ms before switching to the main screen.
                SystemClock.sleep(200);
                IntentUtil.startActivity(context, MainActivity.class, true);

            } else {

                IntentUtil
                        .startActivity(context,
                                PurchaseToLoginSuccessActivity.class,
                                "ORDER_ID", orderId, true);
            }

        }
    };

    /**
     * Setting the field to null makes repeated calls harmless, which the payment callbacks rely on
     * since several of them close the dialog.
     */
    void closeProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    private boolean checkInfo() {
        String partner = "PARTNER_ID_PLACEHOLDER";
        String seller = "SELLER_ID_PLACEHOLDER";
        // Both ids must be non-empty; with the constants written above the check returns true.
        if ((partner != null) && partner.length() > 0 && (seller != null)
                && seller.length() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void goBack(View view) {
        // Logs an analytics event for leaving the order screen before the base class handles the
        // back action.
        MobclickAgent.onEvent(this, "order_return");
        super.goBack(view);
    }

    @Override
    public int getCustomTitle() {
        return R.string.payment_order;
    }

}

package net.garredor.emergencypro.activity;

import android.app.Activity;

/**
 * 不带标题栏的界面的基类（启动、引导、分享、微信回调）。
 */
public class PrefActivity extends Activity {
}

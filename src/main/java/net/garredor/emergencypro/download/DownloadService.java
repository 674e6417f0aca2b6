/*
 * Runs each start request's download on a new thread. onStartCommand takes the DownloadBean from
 * the "bean" extra and passes it to a DownThread. The field holds only the most recent bean.
 */
package net.garredor.emergencypro.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DownloadService extends Service {
	private DownloadBean bean;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent==null){
			// A null intent starts nothing and asks the system not to recreate the service.
			return START_NOT_STICKY;
		}
		bean=(DownloadBean) intent.getSerializableExtra("bean");
		startDownload(bean);
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
    
    private void startDownload(DownloadBean bean){
    	DownThread thread=new DownThread(this, bean);
        new Thread(thread).start();
    }
	
}

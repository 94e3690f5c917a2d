/*
 * Hands the service binder from the connection callback to a waiting thread through a one-slot
 * queue. getBinder blocks until a binder arrives, so it has to run off the thread that delivers
 * the callback.
 */
package app.ads;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Connection to the advertising-id service; getBinder blocks until the service is connected.
 */
class AdServiceConnection implements ServiceConnection {
	/**
	 * With capacity one, offer drops a second binder instead of blocking the callback.
	 */
	private final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<IBinder>(1);

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		queue.offer(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	IBinder getBinder() throws InterruptedException {
		return queue.take();
	}
}

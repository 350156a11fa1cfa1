// Stand-in for androidx.localbroadcastmanager (no registry these machines reach serves it):
// only the members this app calls.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts within the process: each intent reaches, on the main thread, the receivers whose
 * filter matches it.
 */
public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BroadcastReceiver> receivers = new ArrayList<>();
	private final List<IntentFilter> filters = new ArrayList<>();

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		if (instance == null) {
			instance = new LocalBroadcastManager(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.add(receiver);
		filters.add(filter);
	}

	public boolean sendBroadcast(Intent intent) {
		List<BroadcastReceiver> matched = new ArrayList<>();
		synchronized (this) {
			for (int i = 0; i < receivers.size(); i++) {
				if (filters.get(i).match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(),
						intent.getCategories(), "LocalBroadcastManager") >= 0) {
					matched.add(receivers.get(i));
				}
			}
		}
		for (BroadcastReceiver receiver : matched) {
			mainHandler.post(() -> receiver.onReceive(appContext, intent));
		}
		return !matched.isEmpty();
	}
}

package au.com.bravarel.cellar.util;

import android.os.Message;

/**
 * Distribute objects to another thread.
 * 
 * To use, simply create an implementation overriding onDataReceived(). If no datapoints can be supplied,
 * instead null can be set as the value of type T. This will call onNullResult(), which can be overridden
 * to provide custom handling, but by default does nothing, as the callback won't necessarily expect a value.
 * 
 * Errors will be reported by onError() callback and do nothing but output the stack trace itself.
 * Start will call onStart(), again with a default that does nothing but can be overridden if desired.
 * 
 */
public abstract class Distributor<T> {
	/**
	 * The Handler binds to the Looper of the thread that constructs this object, and every
	 * callback runs there.
	 */
	protected abstract void onDataReceived(T d);
	protected void onNullResult() {}
	protected void onStart() {}
	protected void onError(Exception e) { e.printStackTrace(); }
	
	public final void start() {
		handler.obtainMessage(START).sendToTarget();
	}
	
	public final void send(T d) {
		// Null is sent as EMPTY, so onNullResult runs instead of onDataReceived.
		if (d == null) handler.obtainMessage(EMPTY).sendToTarget();
		else handler.obtainMessage(SUCCEED,d).sendToTarget();
	}
	
	public final void sendError(Exception e) {
		handler.obtainMessage(ERROR,e).sendToTarget();
	}
	
	public final void executeOnThread(Runnable r) {
		handler.post(r);
	}
	
	public void executeOnThreadDelayed(Runnable r, long delay) {
		// Removing r first means repeated calls reschedule it rather than queue copies.
		handler.removeCallbacks(r);
		handler.postDelayed(r, delay);
	}
	
	private static final int START = 0, SUCCEED = 1, ERROR = 2, EMPTY = 3;
	private final Handler handler = new Handler();
	
	private class Handler extends android.os.Handler {
		@SuppressWarnings ("unchecked")
        @Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START:
				onStart();
				break;
				
			case SUCCEED:
				if (msg.obj == null) onNullResult();
				else try {
					onDataReceived((T)msg.obj);
				} catch (Exception e) {
					onError(e);
				}
				break;
				
			case EMPTY:
				onNullResult();
				break;
				
			case ERROR:
				onError((Exception) msg.obj);
				break;
			}
		}
	}
}

/*
 * Tracks sync progress and forwards it to onStart, onProgress, onEnd and onError. Calls run
 * directly on the caller's thread when synchronous; otherwise they are posted through a Handler to
 * the thread that built the object. In full mode begin and end report directly. In partial mode
 * beginPartial sets an overall maximum and each newPart carves out the next slice of it. begin
 * then sets a sub-size that reportProgress scales into the slice, end fills the slice, and
 * endPartial reports the overall end and returns to full mode.
 */
package au.com.bravarel.cellar.sync;

import android.os.Message;

import au.com.bravarel.cellar.util.CL;

import java.util.Collection;
import java.util.Collections;

public abstract class Progress {
	private static final int MODE_FULL = 0;
	private static final int MODE_PARTIAL = 1;
	
	private static final int START = 10;
	private static final int END = 11;
	private static final int ERROR = 13;
	private static final int PROGRESS = 16;
	/**
	 * Synchronous, so no Handler is built; every callback and partial step is a no-op.
	 */
	public static final Progress IGNORE = new Progress(true) {
		@Override
		public void begin(int size) {}
		@Override
		public void end(boolean ok, String channel) {}
		@Override
		void beginPartial(int size) {}
		@Override
		void newPartWithMax(int max) {}
		@Override
		void endPartial(boolean ok, Collection<String> channels) {}
		@Override
		public void reportError(Exception e) {}
		
		@Override
		public void onStart(int size) {}
		@Override
		public void onProgress(int progress) {}
		@Override
		public void onEnd(boolean ok, Collection<String> channels) {}
	};
	
	/**
	 * partialMin and partialMax bound the current slice in overall units, subMax is the size from
	 * the last begin in partial mode, and max is the overall total.
	 */
	private int mode = MODE_FULL;
	private int partialMin = 0;
	private int partialMax = 0;
	
	private int subMax = -1;
	private int max = -1;
	
	private final Handler handler;
	
	protected Progress(boolean synchronous) {
		// The no-argument android.os.Handler binds to the constructing thread's Looper, so
		// asynchronous instances must be created on a thread that has one, usually the UI thread.
		handler = synchronous ? null : new Handler(this);
	}
	public Progress() {
		this(false);
	}
	
	abstract public void onStart(int size);
	abstract public void onProgress(int progress);
	abstract public void onEnd(boolean ok, Collection<String> channels);
	
	public void onError(Exception e) {};
	
	public synchronized void begin(int size) {
		if (mode==MODE_FULL) {
			max = size;
			if (handler==null) {
				onStart(size);
			} else {
				handler.obtainMessage(START, size, 0).sendToTarget();
			}
		} else {
			// In partial mode begin only records the sub-size; no onStart is sent.
			subMax = size;
		}
	}
	public synchronized void end(boolean ok, String channel) {
		if (mode==MODE_FULL) {
			if (handler==null) {
				onEnd(ok, channel==null ? null : Collections.singletonList(channel));
			} else {
				// The message carries the channel. Without one, the Handler delivers an empty list to
				// onEnd.
				handler.obtainMessage(END, ok?1:0, 0, channel==null ? null : Collections.singletonList(channel)).sendToTarget();
			}
		} else {
			// Partial end ignores ok and channel and reports subMax, which maps to the end of the
			// current slice.
			reportProgress(subMax);
		}
	}
	
	synchronized void beginPartial(int size) {
		mode = MODE_PARTIAL;
		max = size;
		partialMin = partialMax = 0;
		
		if (handler==null) {
			onStart(size);
		} else {
			handler.obtainMessage(START, size, 0).sendToTarget();
		}
	}
	
	// See newPart(int)
	synchronized void newPartWithMax(int max) {
		// Example with max 46000: from [0,0], newPart(1000) gives [0,1000], then newPart(10000)
		// gives [1000,11000]; the upper bound is capped at max.
		if (max>=partialMin) {
			partialMin = partialMax;
			partialMax = Math.min(max, this.max);
		}
	}
	
	// Begin a new sub-progress model, relative to the parent progress, based on size
	// Will be followed by one or more begin(size)/end(state) calls followed by 1 end(state) call.
	// reportProgress(progress) works on sub-progress
	// Call newPart inside start/end only warps the reported progress
	// Sizes are in relative terms
	synchronized void newPart(int size) {
		newPartWithMax(partialMax + size);
	}
	
	synchronized void endPartial(boolean ok, Collection<String> channels) {
		if (handler==null) {
			onEnd(ok, channels);
		} else {
			// arg2 is set, but the Handler ignores it. The channels go with the message to onEnd.
			handler.obtainMessage(END, ok?1:0, 1, channels).sendToTarget();
		}
		mode = MODE_FULL;
	}
	
	public synchronized void reportProgress(int progress) {
		if (mode == MODE_PARTIAL) {
			// Example: slice [1000,11000], subMax 500, progress 250 gives 1000 + 10000*250/500 =
			// 6000.
			progress = partialMin + (int) ((float) (partialMax - partialMin) * progress / subMax);
		}
		if (handler==null) {
			onProgress(progress);
		} else {
			handler.obtainMessage(PROGRESS, progress, 0).sendToTarget();
		}
	}
	
	public synchronized void reportError(Exception e) {
		if (handler==null) {
			onError(e);
		} else {
			handler.obtainMessage(ERROR, e).sendToTarget();
		}
	}
	
	private static class Handler extends android.os.Handler {
		private final Progress progress;

		public Handler(Progress progress) {
			this.progress = progress;
		}

		@Override
		public void handleMessage(Message msg) {
			// Locking on the Progress keeps callbacks from running while a worker thread changes
			// its mode or bounds.
			synchronized (progress) {
				switch (msg.what) {
					case ERROR:
						progress.onError((Exception) msg.obj);
						break;
					case START:
						progress.onStart(msg.arg1);
						break;
					case END:
								@SuppressWarnings("unchecked")
						Collection<String> channels = Collections.emptyList();
						if (msg.obj instanceof Collection) {
							channels = (Collection<String>) msg.obj;
						}
						progress.onEnd(msg.arg1==1, channels);
						break;
					case PROGRESS:
						progress.onProgress(msg.arg1);
						break;
				}
			}
		}
	}
	
	/**
	 * Synchronous logger that keeps the max from onStart to print each progress value as a
	 * percentage.
	 */
	public static class LogProgress extends Progress {
		private int max;
		
		public LogProgress() {
			super(true);
		}
		@Override
		public void onStart(int max) {
			this.max = max;
			CL.d("Started: "+max);
		}
		@Override
		public void onProgress(int progress) {
			CL.df("%d/%d = %.2f%%", progress, max, progress*100f/max);
		}
		@Override
		public void onEnd(boolean success, Collection<String> channels) {
			// channels is null when end is called without a channel.
			CL.df("End (%s) (%s)", success?"successful":"not successful", channels);
		}
		@Override
		public void onError(Exception e) {
			CL.e("Error updating", e);
		}
		
	}
	
}

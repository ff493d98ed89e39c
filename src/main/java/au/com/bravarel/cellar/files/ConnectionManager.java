/*
 * Runs queued tasks on new threads, starting one whenever fewer than maxConnections are active.
 * push wraps each task so that, when its run ends, even by an exception, didComplete removes the
 * wrapper from the active set and starts the next queued task. push, didComplete,
 * setMaxConnections and waitForEmpty synchronize on the instance, so startNext runs holding the
 * lock that notifyAll needs.
 */
package au.com.bravarel.cellar.files;

import java.util.Collections;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConnectionManager {
	private static ConnectionManager instance = null;
	public static ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}
	
	private int maxConnections = 5;
	private Set<Runnable> active = Collections.synchronizedSet(new HashSet<Runnable>());
	private Queue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
	
	private class RunnableWrapper implements Runnable {
		private final Runnable child;
		public RunnableWrapper(Runnable child) {
			this.child = child;
		}
		@Override
		public void run() {
			try {
				child.run();
			} finally {
				didComplete(this);
			};
		}
	};
	
	public synchronized void push(Runnable task) {
		queue.add(new RunnableWrapper(task));
		if (active.size() < maxConnections) {
			startNext();
		}
	}
	
	private void startNext() {
		if (queue.isEmpty()) {
			notifyAll();
		} else {
			Runnable next = queue.poll();
			active.add(next);
			new Thread(next).start();
		}
	}
	
	public synchronized void didComplete(Runnable task) {
		if (active.remove(task)) {
			startNext();
		}
		notifyAll();
	}
	
	public synchronized void setMaxConnections(int max) {
		// A zero or negative max is ignored, but one waiting task may still be started if there is
		// room.
		if (max > 0) {
			this.maxConnections = max;
		}
		if (active.size() < maxConnections) {
			startNext();
		}
	}
	
	public synchronized void waitForEmpty() {
		try {
			while (!queue.isEmpty()) {
				wait();
			}
		} catch (InterruptedException ex) {
			return;
		}
	}
}

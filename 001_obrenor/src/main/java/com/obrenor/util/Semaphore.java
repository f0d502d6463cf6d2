package com.obrenor.util;

/**
 * A readers-writer lock: any number of threads may hold the shared (read) side at once, while
 * the exclusive side (lock/unlock) waits until no reader is left and keeps new readers out.
 * A waiting writer is served before readers that arrive after it, so a steady flow of readers
 * cannot starve it. Releasing a side the calling thread does not hold (e.g. in a finally block
 * after an interrupted wait) does nothing.
 */
public class Semaphore {
	private int readers = 0;
	private int waitingWriters = 0;
	private Thread writer = null;
	private final ThreadLocal<int[]> heldReads = new ThreadLocal<int[]>() {
		@Override
		protected int[] initialValue() {
			return new int[1];
		}
	};

	/**
	 * Takes the shared side, waiting while a writer holds or waits for the exclusive side. The
	 * thread that holds the exclusive side may also read.
	 * 
	 * @throws InterruptedException
	 *             if interrupted while waiting; the shared side is then not held
	 */
	public synchronized void waitReadSemaphore() throws InterruptedException {
		Thread me = Thread.currentThread();
		while (writer != null && writer != me || writer == null && waitingWriters > 0
				&& heldReads.get()[0] == 0) {
			wait();
		}
		readers++;
		heldReads.get()[0]++;
	}

	/**
	 * Gives back the shared side taken by this thread.
	 */
	public synchronized void releaseReadSemaphore() {
		int[] held = heldReads.get();
		if (held[0] == 0) {
			return;
		}
		held[0]--;
		readers--;
		if (readers == 0) {
			notifyAll();
		}
	}

	/**
	 * Takes the exclusive side, waiting until no other thread reads or writes.
	 * 
	 * @throws InterruptedException
	 *             if interrupted while waiting; the exclusive side is then not held
	 */
	public synchronized void lock() throws InterruptedException {
		Thread me = Thread.currentThread();
		waitingWriters++;
		try {
			// a thread that is the only reader may move on to the exclusive side
			while (writer != null || readers - heldReads.get()[0] > 0) {
				wait();
			}
		} catch (InterruptedException e) {
			waitingWriters--;
			// readers held back for this writer may go on now that it gave up
			notifyAll();
			throw e;
		}
		waitingWriters--;
		writer = me;
	}

	/**
	 * Gives back the exclusive side if this thread holds it.
	 */
	public synchronized void unlock() {
		if (writer != Thread.currentThread()) {
			return;
		}
		writer = null;
		notifyAll();
	}
}

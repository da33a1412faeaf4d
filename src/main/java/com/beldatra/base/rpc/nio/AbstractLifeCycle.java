package com.beldatra.base.rpc.nio;

/**
 * Start/stop life cycle for the rpc pools. start and stop throw no checked exceptions and do
 * nothing when already started or stopped. isRunning is true from the start of doStart until
 * doStop begins, so workers started in doStart see the pool running.
 */
public abstract class AbstractLifeCycle {
	private static final int STOPPED = 0;
	private static final int STARTING = 1;
	private static final int STARTED = 2;
	private static final int STOPPING = 3;

	private final Object stateLock = new Object();
	private volatile int state = STOPPED;

	public void start() {
		synchronized (stateLock) {
			if (state == STARTED || state == STARTING) {
				return;
			}
			state = STARTING;
			try {
				doStart();
				state = STARTED;
			} catch (RuntimeException e) {
				// A failed start leaves the object stopped, so a later start can try again.
				state = STOPPED;
				throw e;
			}
		}
	}

	public void stop() {
		synchronized (stateLock) {
			if (state == STOPPED || state == STOPPING) {
				return;
			}
			state = STOPPING;
			try {
				doStop();
			} finally {
				state = STOPPED;
			}
		}
	}

	public boolean isRunning() {
		int s = state;
		return s == STARTING || s == STARTED;
	}

	public boolean isStarted() {
		return state == STARTED;
	}

	public boolean isStopping() {
		return state == STOPPING;
	}

	protected void doStart() {
	}

	protected void doStop() {
	}
}

package org.um.feri.spin.rcp.threads;

/**
 * Replays a trail with the compiled verifier ("pan -r") and lets its steps through on request.
 */
public class ReplaySimulationParsingSpinThread extends RandomSimulationParsingSpinThread {
	/**
	 * WAIT blocks pass; ONE_STEP lets one step through; TO_MESSAGE lets steps through up to a send
	 * or receive.
	 */
	private static final int WAIT = 0, ONE_STEP = 1, TO_MESSAGE = 2;
	private int mode = WAIT;

	public ReplaySimulationParsingSpinThread(String outFilename) {
		super(outFilename);
	}

	protected String[] command() {
		// Runs the compiled verifier itself by absolute path; the Spin path is not used.
		return new String[] { file.getAbsolutePath(), "-r" };
	}

	protected synchronized void pass(Step step) throws InterruptedException {
		// A loop, not an if, because wait can wake without a release.
		while (mode == WAIT) {
			wait();
		}
		super.pass(step);
		// After the step is added, either mode falls back to WAIT and wakes the waiting caller.
		if (mode == ONE_STEP || MESSAGE.matcher(step.statement()).find()) {
			mode = WAIT;
			notifyAll();
		}
	}

	/**
	 * Lets one step through and waits until it is parsed.
	 */
	public synchronized void nextStepInReplay() {
		release(ONE_STEP);
	}

	/**
	 * Lets the steps through up to and including the next send or receive.
	 */
	public synchronized void nextMessageInReplay() {
		release(TO_MESSAGE);
	}

	private void release(int next) {
		mode = next;
		notifyAll();
		try {
			// Waits at most 50 × 100 ms, 5 s, ending early once the step is parsed or the thread
			// ends.
			for (int i = 0; i < 50 && mode != WAIT && isAlive(); i++) {
				// wait releases the lock so pass can take it.
				wait(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void stopThread() {
		interrupt();
		if (proc != null) {
			proc.destroy();
		}
	}
}

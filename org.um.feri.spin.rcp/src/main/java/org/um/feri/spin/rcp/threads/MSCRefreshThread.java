package org.um.feri.spin.rcp.threads;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.eclipse.swt.widgets.Display;
import org.um.feri.spin.rcp.msc.MSCViewer;
import org.um.feri.spin.rcp.msc.MSCViewer.Message;
import org.um.feri.spin.rcp.threads.RandomSimulationParsingSpinThread.Step;

/**
 * Draws the steps of a simulation thread in an MSC viewer: while the thread runs when started, or at
 * each incrementStepCounter in a replay.
 */
public class MSCRefreshThread extends Thread {
	private final RandomSimulationParsingSpinThread thread;
	private final MSCViewer viewer;
	/**
	 * Empty sets mean no channel or process filter.
	 */
	private Set<String> ignore = Set.of(), follow = Set.of(), process = Set.of();
	/**
	 * Rename pairs accumulate across calls; a later pair for the same old name replaces the
	 * earlier one.
	 */
	private final Map<String, String> rename = new HashMap<>();
	private int stepCounter = 0;

	public MSCRefreshThread(RandomSimulationParsingSpinThread thread, MSCViewer viewer) {
		this.thread = thread;
		this.viewer = viewer;
	}

	/**
	 * Sets the filters, each a comma-separated list: channels not drawn; when not empty, the only
	 * channels drawn; old=new process names; when not empty, the only processes with a lifeline.
	 */
	public void setIgnoreFollowMessages(String ignore, String follow, String rename, String process) {
		this.ignore = names(ignore);
		this.follow = names(follow);
		this.process = names(process);
		for (String pair : names(rename)) {
			// Splits at the first '=' only, e.g. "P=Sender" maps P to Sender and "a=b=c" maps a to
			// "b=c"; entries without '=' are skipped.
			String[] names = pair.split("=", 2);
			if (names.length == 2) {
				this.rename.put(names[0].trim(), names[1].trim());
			}
		}
	}

	private static Set<String> names(String list) {
		// Spaces go before splitting, e.g. " q1, q2 ,," gives {q1, q2}; a null list throws.
		Set<String> names = new HashSet<>(Arrays.asList(list.replace(" ", "").split(",")));
		names.remove("");
		return names;
	}

	public void run() {
		try {
			// Redraws every 200 ms while the simulation runs, then once more after it ends so the
			// last steps appear.
			while (thread.isAlive()) {
				stepCounter = thread.steps.size();
				refresh();
				sleep(200);
			}
		} catch (InterruptedException e) {
			// An interrupt ends the thread without the final redraw.
			return;
		}
		stepCounter = thread.steps.size();
		refresh();
	}

	public void incrementStepCounter() {
		stepCounter++;
		refresh();
	}

	public int getStepCounter() {
		return stepCounter;
	}

	private void refresh() {
		List<String> lifelines = new ArrayList<>();
		List<Message> messages = new ArrayList<>();
		Map<Integer, Integer> lifelineOfPid = new HashMap<>();
		// the sends not yet received on each channel: their message index, -1 when not drawn
		Map<String, Deque<Integer>> sent = new HashMap<>();
		// The chart is rebuilt from all steps each time, from a copy so the parser can keep
		// adding; filter changes thus apply to the whole history.
		for (Step step : new ArrayList<>(thread.steps)) {
			Integer lifeline = lifelineOfPid.get(step.pid());
			// A process gets a lifeline at its first step, in order of appearance; filtered-out
			// processes get none.
			if (lifeline == null && (process.isEmpty() || process.contains(step.process()))) {
				lifeline = lifelines.size();
				lifelineOfPid.put(step.pid(), lifeline);
				lifelines.add(rename.getOrDefault(step.process(), step.process()));
			}
			Matcher m = RandomSimulationParsingSpinThread.MESSAGE.matcher(step.statement());
			// Only sends and receives on channels passing both channel filters go on.
			if (!m.find() || ignore.contains(m.group(1)) || !(follow.isEmpty() || follow.contains(m.group(1)))) {
				continue;
			}
			Deque<Integer> queue = sent.computeIfAbsent(m.group(1), k -> new ArrayDeque<>());
			if (m.group(2).equals("!")) {
				// Sends without a lifeline are queued as -1 so later receives still pair with the
				// right send in FIFO order.
				queue.add(lifeline == null ? -1 : messages.size());
				if (lifeline != null) {
					messages.add(new Message(lifeline, -1, step.statement()));
				}
			} else {
				Integer send = queue.poll();
				// A receive pairs with the oldest pending send on its channel; with none pending
				// it is dropped.
				if (send != null && send >= 0 && lifeline != null) {
					messages.set(send, new Message(messages.get(send).from(), lifeline, messages.get(send).label()));
				}
			}
		}
		// Copied into a local so the lambda draws this refresh's count.
		int steps = stepCounter;
		// Blocks until the UI thread takes the chart; setChart keeps these lists, and each refresh
		// builds new ones.
		Display.getDefault().syncExec(() -> viewer.setChart(lifelines, messages, steps));
	}
}

package org.um.feri.spin.rcp.threads;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.um.feri.spin.rcp.framework.Activator;

/**
 * Runs Spin's random simulation of a model in the model's folder and parses each step it prints.
 */
public class RandomSimulationParsingSpinThread extends Thread {
	/** A step line, e.g. "  2:\tproc  0 (P:1) m.pml:5 (state 2)\t[q!i]". */
	private static final Pattern STEP = Pattern
			.compile("\\s*(\\d+):\\s+proc\\s+(\\d+)\\s+\\((\\S+?)(?::\\d+)?\\)\\s+\\S+\\s+\\(state\\s+\\d+\\)\\s+\\[(.*)\\]\\s*");
	/** A send (group 2 "!") or receive ("?") statement on the channel of group 1. */
	public static final Pattern MESSAGE = Pattern.compile("^([\\w.\\[\\]]+?)([!?])");

	/** One executed statement of process pid. */
	public record Step(int number, int pid, String process, String statement) {
	}

	/** The steps parsed so far. */
	public final List<Step> steps = Collections.synchronizedList(new ArrayList<>());
	protected final File file;
	protected Process proc;

	public RandomSimulationParsingSpinThread(String filename) {
		file = new File(filename);
		// Clears no other state; since the flag is shared, clearing it stops every running
		// simulation.
		Activator.getDefault().simulation = true;
	}

	protected String[] command() {
		// -p makes Spin print each executed statement in the form STEP parses.
		return new String[] { Activator.getDefault().getPreferenceStore().getString("stringSpinPath"), "-p",
				file.getName() };
	}

	public void run() {
		try {
			// Spin runs in the model's folder with only the file name; stderr is merged into the
			// parsed stream.
			proc = new ProcessBuilder(command()).directory(file.getParentFile()).redirectErrorStream(true).start();
			BufferedReader input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line;
			// The flag is checked only after a line arrives, so stopping waits until Spin prints
			// again.
			while ((line = input.readLine()) != null && Activator.getDefault().simulation) {
				Matcher m = STEP.matcher(line);
				// Lines not matching STEP, such as Spin's other output, are skipped.
				if (m.matches()) {
					pass(new Step(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), m.group(3), m.group(4)));
				}
			}
		} catch (Exception e) {
			// InterruptedException comes from a replay's pass being stopped, so it is not printed.
			if (!(e instanceof InterruptedException)) {
				e.printStackTrace();
			}
		} finally {
			if (proc != null) {
				// Destroyed on every exit path so Spin does not outlive the simulation.
				proc.destroy();
			}
		}
	}

	/**
	 * Hands a parsed step on.
	 */
	protected void pass(Step step) throws InterruptedException {
		// steps is a synchronized list because the MSC thread copies it while this thread adds.
		steps.add(step);
	}
}

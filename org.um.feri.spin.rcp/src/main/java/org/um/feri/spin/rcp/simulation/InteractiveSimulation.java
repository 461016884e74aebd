/*
 * Runs Spin's interactive simulation of one model on a thread of its own. Output is read one
 * character at a time and echoed to the Spin Console a line at a time. After a "Select a
 * statement" or "Select stmnt" header, choice lines are collected; at the following prompt the
 * user picks one in a dialog on the UI thread, and the number is written to Spin's input. The run
 * ends when the shared simulation flag is cleared, Spin's output ends, or the dialog returns -1,
 * and Spin is destroyed then.
 */
package org.um.feri.spin.rcp.simulation;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.MessageConsoleStream;
import org.um.feri.spin.rcp.console.SpinConsole;
import org.um.feri.spin.rcp.framework.Activator;

/**
 * Runs Spin's interactive simulation of a model; at each prompt the user picks the statement in
 * the statement selection dialog.
 */
public class InteractiveSimulation extends Thread {
	private final File file;
	private final MessageConsoleStream stream;

	public InteractiveSimulation(String filename) {
		file = new File(filename);
		stream = new SpinConsole().findCreateConsole().newMessageStream();
		// Set on the caller's thread, so the flag is already true when the thread starts.
		Activator.getDefault().simulation = true;
	}

	public void run() {
		Process proc = null;
		try {
			String spin = Activator.getDefault().getPreferenceStore().getString("stringSpinPath");
			stream.println(spin + " -i " + file.getName());
			// Spin runs in the model's folder and gets only the file name.
			proc = new ProcessBuilder(spin, "-i", file.getName()).directory(file.getParentFile())
					.redirectErrorStream(true).start();
			Reader input = new InputStreamReader(proc.getInputStream());
			Writer output = new OutputStreamWriter(proc.getOutputStream());
			StringBuilder line = new StringBuilder();
			ArrayList<String> choices = new ArrayList<>();
			String title = "";
			int c;
			// The flag is checked before each read, so clearing it ends the run only after the
			// next character arrives or the stream ends.
			while (Activator.getDefault().simulation && (c = input.read()) != -1) {
				if (c != '\n') {
					line.append((char) c);
				}
				String text = line.toString();
				// Spin asks with "Select [1-N]: " and no line end; with one choice it selects it alone
				boolean prompt = text.startsWith("Select [") && text.endsWith(": ") && choices.size() > 1;
				// A partial line keeps growing until a newline arrives; a prompt is handled
				// without one.
				if (c != '\n' && !prompt) {
					continue;
				}
				// Cleared before handling, so the next output starts a new line.
				line.setLength(0);
				stream.println(text);
				if (text.startsWith("Select a statement") || text.startsWith("Select stmnt")) {
					title = text;
					choices = new ArrayList<>();
				} else if (text.startsWith("\tchoice ")) {
					choices.add(text);
				} else if (prompt) {
					int choice = select(title, choices);
					// -1 means the dialog closed without a button press; the loop ends and Spin is
					// destroyed.
					if (choice < 0) {
						break;
					}
					// Flushed so Spin receives the choice at once.
					output.write(choice + "\n");
					output.flush();
					// The next prompt needs a fresh list of choices.
					choices = new ArrayList<>();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (proc != null) {
				proc.destroy();
			}
		}
	}

	/**
	 * Shows the choices in the UI thread; returns the chosen statement's number, or -1.
	 */
	private int select(String title, ArrayList<String> choices) {
		// An array, so the UI-thread lambda can store the result.
		int[] choice = { -1 };
		// syncExec holds this thread until the dialog code on the UI thread returns.
		Display.getDefault().syncExec(() -> {
			InteractiveSimulationStatementSelectionDialog dialog = new InteractiveSimulationStatementSelectionDialog(
					PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell());
			dialog.setTableTitle(title);
			dialog.setStream(stream);
			dialog.showDialog(choices);
			if (dialog.isButtonPressed()) {
				// Without a button press the result stays -1.
				choice[0] = dialog.getSelectedChoiceInt();
			}
		});
		return choice[0];
	}
}

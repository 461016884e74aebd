package org.um.feri.spin.rcp.console;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;

/**
 * The "Spin Console", where the Spin menu's commands print Spin's commands and output.
 */
public class SpinConsole {
	public static final String NAME = "Spin Console";

	/** The model the console is asked for. */
	public String file = "";
	/** The action that asks for the console. */
	public String parentAction = "";

	/**
	 * Finds the Spin Console, or creates it, and shows it.
	 */
	public MessageConsole findCreateConsole() {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		MessageConsole console = null;
		// Scans every console so repeated calls reuse one Spin Console; if several share the name,
		// the last match is kept.
		for (IConsole existing : manager.getConsoles()) {
			if (NAME.equals(existing.getName())) {
				// Any console with this name is taken to be a MessageConsole; another type would
				// throw ClassCastException here.
				console = (MessageConsole) existing;
			}
		}
		if (console == null) {
			console = new MessageConsole(NAME, null);
			manager.addConsoles(new IConsole[] { console });
		}
		// Shown on every call, whether found or created.
		manager.showConsoleView(console);
		return console;
	}
}

/*
 * Handles every command of the Spin menu, choosing the action by the part of the command id after
 * "org.um.feri.spin.rcp.". Open Model, Next Step, Next Message and Stop Simulation need no model.
 * The other commands work on the file in the active Promela editor: its path is stored under
 * "stringSelectedModel" and the four MSC filter preferences are read. Syntax Check and
 * Verification go through SyntaxCheck, and Verification then builds and runs pan on a background
 * thread. The running replay lives in a static field, so the step and stop commands, which may
 * reach other handler instances, still drive it.
 */
package org.um.feri.spin.rcp.actions;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.um.feri.spin.rcp.console.SpinConsole;
import org.um.feri.spin.rcp.editors.PromelaEditor;
import org.um.feri.spin.rcp.framework.Activator;
import org.um.feri.spin.rcp.msc.MSCViewer;
import org.um.feri.spin.rcp.simulation.InteractiveSimulation;
import org.um.feri.spin.rcp.simulation.RandomSimulation;
import org.um.feri.spin.rcp.simulation.ReplaySimulation;

/**
 * Runs the commands of the Spin menu on the model of the active Promela editor.
 */
public class SpinHandler extends AbstractHandler {
	/** The replay that Next Step, Next Message and Stop Simulation drive. */
	private static ReplaySimulation replay;

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// For example "org.um.feri.spin.rcp.nextStep" becomes "nextStep".
		String command = event.getCommand().getId().substring("org.um.feri.spin.rcp.".length());
		IWorkbenchPage page = HandlerUtil.getActiveWorkbenchWindowChecked(event).getActivePage();
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		switch (command) {
		case "openModel":
			FileDialog dialog = new FileDialog(HandlerUtil.getActiveShellChecked(event));
			dialog.setFilterExtensions(new String[] { "*.pml", "*" });
			// open returns null when the user cancels, and nothing is opened then.
			if (dialog.open() != null) {
				openModel(page, dialog.getFilterPath() + File.separator + dialog.getFileName());
			}
			return null;
		case "nextStep":
		case "nextMessage":
			// With no replay running, the step commands do nothing.
			if (replay != null) {
				if (command.equals("nextStep")) {
					replay.setNextStepTrue();
				} else {
					replay.setNextMessageTrue();
				}
				// The flag is set first, so this update carries out the chosen kind of step.
				replay.updateStepCounter();
			}
			return null;
		case "stopSimulation":
			// Clearing the shared flag ends a running random or interactive simulation.
			Activator.getDefault().simulation = false;
			if (replay != null) {
				replay.stop();
				// Dropping the replay makes later step commands do nothing.
				replay = null;
			}
			return null;
		}
		IEditorPart editor = page.getActiveEditor();
		// When another editor, such as the MSC viewer, is active, the model commands do nothing.
		if (!(editor instanceof PromelaEditor)) {
			return null;
		}
		IFile file = ((IFileEditorInput) editor.getEditorInput()).getFile();
		// The raw location of the linked file is the model on disk; its folder is where gcc and
		// pan run.
		String path = file.getRawLocation().toOSString();
		String folder = new File(path).getParent();
		store.setValue("stringSelectedModel", path);
		// Kept in the parameter order of setIgnoreFollowMessages: ignore, follow, rename, process.
		String[] filter = { store.getString("stringSimIgnore"), store.getString("stringSimFollow"),
				store.getString("stringSimRename"), store.getString("stringSimProcess") };
		switch (command) {
		case "syntaxCheck":
		case "verification":
			SyntaxCheck check = new SyntaxCheck(command.equals("verification") ? "Verification" : "Syntax Check");
			check.setResourceAndPath(file, path);
			// checkSyntax returns false when Spin found no error; only then does verification
			// compile pan.c.
			if (!check.checkSyntax() && command.equals("verification")) {
				MessageConsoleStream stream = new SpinConsole().findCreateConsole().newMessageStream();
				// Off the UI thread so the workbench stays responsive; pan runs only if gcc exits
				// with 0.
				new Thread(() -> {
					if (run(stream, folder, "gcc", "-o", "pan", "pan.c") == 0) {
						run(stream, folder, new File(folder, "pan").getPath());
					}
				}).start();
			}
			break;
		case "randomSimulation":
			RandomSimulation random = new RandomSimulation(openViewer(page, file));
			random.setIgnoreFollowMessagesProcesses(filter[0], filter[1], filter[2], filter[3]);
			break;
		case "replaySimulation":
			// The old replay is stopped before the static field is replaced.
			if (replay != null) {
				replay.stop();
			}
			// The replay uses the pan built by an earlier verification in the model's folder.
			replay = new ReplaySimulation(openViewer(page, file), new File(folder, "pan").getPath());
			replay.setIgnoreFollowMessagesProcesses(filter[0], filter[1], filter[2], filter[3]);
			break;
		case "interactiveSimulation":
			new InteractiveSimulation(path).start();
			break;
		}
		return null;
	}

	/**
	 * Links the model at path into the workspace project "Models" and opens it in the Promela
	 * editor.
	 */
	public static IFile openModel(IWorkbenchPage page, String path) throws ExecutionException {
		try {
			// The "Models" project is created on first use and opened each time.
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Models");
			if (!project.exists()) {
				project.create(null);
			}
			project.open(null);
			IFile file = project.getFile(new Path(path).lastSegment());
			// A model is linked only when the project's same-named file points elsewhere; REPLACE
			// relinks it, so opening /b/x.pml after /a/x.pml repoints x.pml.
			if (!new Path(path).equals(file.getRawLocation())) {
				file.createLink(new Path(path), IResource.REPLACE, null);
			}
			IDE.openEditor(page, file, PromelaEditor.class.getName());
			return file;
		} catch (CoreException e) {
			throw new ExecutionException("Cannot open " + path, e);
		}
	}

	private static MSCViewer openViewer(IWorkbenchPage page, IFile file) throws ExecutionException {
		try {
			// MATCH_ID | MATCH_INPUT reuses an open viewer for the same file, and activation makes
			// it the active editor.
			return (MSCViewer) page.openEditor(new FileEditorInput(file), MSCViewer.ID, true,
					IWorkbenchPage.MATCH_ID | IWorkbenchPage.MATCH_INPUT);
		} catch (CoreException e) {
			throw new ExecutionException("Cannot open the MSC viewer", e);
		}
	}

	/**
	 * Runs a command in folder, its output going to stream; returns its exit code.
	 */
	private static int run(MessageConsoleStream stream, String folder, String... command) {
		// Echoes the command line before its output.
		stream.println(String.join(" ", command));
		try {
			// Merging stderr into stdout lets one reader drain both streams.
			Process proc = new ProcessBuilder(command).directory(new File(folder)).redirectErrorStream(true).start();
			BufferedReader input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			for (String line; (line = input.readLine()) != null;) {
				stream.println(line);
			}
			// Output is read to its end before waiting for the exit code.
			return proc.waitFor();
		} catch (Exception e) {
			stream.println(e.getMessage());
			// Any failure, such as a missing program, yields -1, which the verification thread
			// treats as a failed build.
			return -1;
		}
	}
}

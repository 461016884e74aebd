/*
 * Runs the Spin menu's commands through the workbench on small models written to a new temporary
 * folder, then checks what they leave behind: console text, problem markers, files, or the state
 * of the MSC viewer. Each test resets the plug-in's shared preference store in setUp, writes and
 * opens its model with open, and fires the command with run. Work that commands hand to background
 * threads is awaited with waitFor, which also pumps the UI event queue. The console document is
 * shared by all tests, so checks look at its end, search it, or take the text after a recorded
 * offset.
 */
package org.um.feri.spin.rcp.msc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.um.feri.spin.rcp.actions.SpinHandler;
import org.um.feri.spin.rcp.actions.SyntaxCheck;
import org.um.feri.spin.rcp.console.SpinConsole;
import org.um.feri.spin.rcp.framework.Activator;
import org.um.feri.spin.rcp.threads.MSCRefreshThread;
import org.um.feri.spin.rcp.threads.RandomSimulationParsingSpinThread;

/**
 * The commands of the Spin menu, run in the workbench on models of their own.
 */
public class SpinCommandsTest {
	/**
	 * Process P sends 1, 2 and 3 on q and C receives forever, so a full run draws three messages
	 * from lifeline 0 to lifeline 1.
	 */
	static final String SENDER = "chan q = [3] of { int };\nactive proctype P() {\n\tint i;\n\tfor (i : 1 .. 3) { q!i }\n}\n"
			+ "active proctype C() {\n\tint x;\n\tdo\n\t:: q?x\n\tod\n}\n";
	/**
	 * P sends 1 and then 2, and C asserts that the two values it receives are equal, so every run
	 * violates the assertion.
	 */
	static final String ASSERTION = "chan q = [2] of { int };\nactive proctype P() { q!1; q!2 }\n"
			+ "active proctype C() { int x, y; q?x; q?y; assert(x == y) }\n";
	/**
	 * Two processes that each print one line, so an interactive run must choose which one moves.
	 */
	static final String TWO = "active proctype A() { printf(\"A moves\\n\") }\nactive proctype B() { printf(\"B moves\\n\") }\n";
	/**
	 * getCurrent returns the calling thread's display, so these tests must run on the UI thread.
	 */
	final Display display = Display.getCurrent();
	/**
	 * The same store the handler reads, so the values set here steer the commands.
	 */
	final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	IWorkbenchPage page;
	Path folder;

	@BeforeEach
	void setUp() throws Exception {
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// A fresh folder for each test keeps model, pan.c and trail files from one test out of the
		// next.
		folder = Files.createTempDirectory("spin");
		store.setValue("stringSpinPath", "spin");
		// The store outlives a test, so flags a test sets to 1 are reset to 0 here.
		for (String key : List.of("stringApplyNeverClaim", "stringBlockLoses", "stringAddComplexityProfiling"))
			store.setValue(key, 0);
		// Empty extra parameters and filters: every channel and process is drawn.
		for (String key : List.of("stringExtraVerifier", "stringSimIgnore", "stringSimFollow", "stringSimRename", "stringSimProcess"))
			store.setValue(key, "");
	}

	/**
	 * Writes the model and links it into the workspace, which also makes its Promela editor the
	 * active one that the handler reads.
	 */
	IFile open(String name, String text) throws Exception {
		Files.writeString(folder.resolve(name), text);
		return SpinHandler.openModel(page, folder.resolve(name).toString());
	}

	/**
	 * The handler strips this prefix from the id and switches on the rest; only work done inside
	 * execute is finished on return.
	 */
	void run(String command) throws Exception {
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.um.feri.spin.rcp." + command, null);
	}

	/**
	 * Polls every 10 ms for up to 20 seconds, dispatching UI events between polls so that syncExec
	 * calls from background threads and pending timerExec runnables can run; without that the
	 * waiting thread would hold them off.
	 */
	void waitFor(BooleanSupplier condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			while (display.readAndDispatch());
		}
	}

	/**
	 * The whole text of the shared console, including what earlier tests printed.
	 */
	String console() {
		return new SpinConsole().findCreateConsole().getDocument().get();
	}

	/**
	 * True while a child of this JVM runs whose command path ends with the text; "/pan" matches
	 * the compiled verifier and "spin" matches Spin.
	 */
	boolean running(String command) {
		return ProcessHandle.current().descendants().anyMatch(p -> p.info().command().orElse("").endsWith(command));
	}

	/** Clicks, in each statement dialog that opens, the button that shows the next of these texts. */
	void click(String... texts) {
		// Every 100 ms the runnable looks at shells titled "Select"; when it finds a button whose
		// text contains the head of the queue, it removes that text, fires the button's Selection
		// listeners, and reschedules only if texts remain. For example, click("(B:1)", "Quit")
		// presses the "(B:1)" button in the first dialog and "Quit" in a later one.
		Deque<String> next = new ArrayDeque<>(List.of(texts));
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells())
					for (Control control : "Select".equals(shell.getText()) ? shell.getChildren() : new Control[0])
						if (control instanceof Button button && button.getText().contains(next.peek())) {
							next.poll();
							button.notifyListeners(SWT.Selection, new Event());
							if (!next.isEmpty())
								display.timerExec(100, this);
							return;
						}
				// No matching button yet, for example because the dialog is not open, so it tries
				// again after 100 ms.
				display.timerExec(100, this);
			}
		});
	}

	@Test
	void syntaxCheckMarksTheErrorLine() throws Exception {
		// j is not declared, so Spin reports an error on the third line.
		IFile file = open("bad.pml", "active proctype A() {\n\tint i;\n\ti = j + 1\n}\n");
		run("syntaxCheck");
		IMarker[] markers = file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length);
		assertEquals(3, markers[0].getAttribute(IMarker.LINE_NUMBER, 0));
		// Declaring j fixes the model; the check is then run directly, and false means Spin found
		// no error.
		Files.writeString(folder.resolve("bad.pml"), "active proctype A() {\n\tint i, j;\n\ti = j + 1\n}\n");
		SyntaxCheck check = new SyntaxCheck("Syntax Check");
		check.setResourceAndPath(file, folder.resolve("bad.pml").toString());
		assertFalse(check.checkSyntax());
		assertEquals("bad.pml", check.getFileName("bad.pml"));
		waitFor(() -> console().endsWith("No Syntax Error.\n\n"));
		assertEquals(0, file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO).length);
		// The syntax check leaves no other file in the model's folder.
		assertArrayEquals(new String[] { "bad.pml" }, folder.toFile().list());
		// Pointing the check at a missing folder makes it return true.
		check.setResourceAndPath(file, folder.resolve("gone").resolve("bad.pml").toString());
		assertTrue(check.checkSyntax(), "a model whose folder is gone");
	}

	@Test
	void syntaxCheckWarnsWithoutSpinPath() throws Exception {
		open("unset.pml", "active proctype A() { skip }\n");
		store.setValue("stringSpinPath", "");
		// With no Spin path an error dialog opens; the timer closes any shell titled "Error..." so
		// that run can return.
		display.timerExec(500, () -> List.of(display.getShells()).forEach(shell -> {
			if (shell.getText().startsWith("Error"))
				shell.close();
		}));
		run("syntaxCheck");
		assertTrue(console().endsWith("Spin path is not set!\nPlease check Spin Preference Page.\n"));
	}

	@Test
	void verificationWritesTheTrail() throws Exception {
		open("verify.pml", ASSERTION);
		run("verification");
		// Verification compiles and runs pan, which writes the trail next to the model and reports
		// one error.
		waitFor(() -> new File(folder.toFile(), "verify.pml.trail").exists() && console().contains("errors: 1"));
		assertTrue(console().contains("assertion violated (x==y)"));
	}

	@Test
	void verificationPassesTheOptionsToSpin() throws Exception {
		// x climbs to 5, so the property p, x < 3, fails; each of the three claim sources has to
		// turn it into a never claim.
		IFile file = open("options.pml", "#define p (x < 3)\nint x;\nactive proctype A() { do :: x < 5 -> x++ :: else -> break od }\n");
		Files.writeString(folder.resolve("f.ltl"), "[]p\n");
		Files.writeString(folder.resolve("c.nvr"), "never {\n\tdo\n\t:: !p -> break\n\t:: else\n\tod\n}\n");
		store.setValue("stringApplyNeverClaim", 1);
		store.setValue("stringBlockLoses", 1);
		store.setValue("stringAddComplexityProfiling", 1);
		store.setValue("stringExtraVerifier", "-DX=1");
		store.setValue("stringLTLFormula", "[] p");
		store.setValue("stringOneLineLTLFormula", "f.ltl");
		store.setValue("stringNeverClaim", "c.nvr");
		// stringLTLNC values 1, 2 and 3 pick these options in turn; for 2, the expected line is
		// "spin -a -v -m -o3 -DX=1 -F f.ltl options.pml".
		String[] claims = { "-f \"[] p\"", "-F f.ltl", "-N c.nvr" };
		for (int kind = 1; kind <= 3; kind++) {
			store.setValue("stringLTLNC", kind);
			SyntaxCheck check = new SyntaxCheck("Verification");
			check.setResourceAndPath(file, folder.resolve("options.pml").toString());
			assertFalse(check.checkSyntax(), claims[kind - 1]);
			String command = "spin -a -v -m -o3 -DX=1 " + claims[kind - 1] + " options.pml";
			waitFor(() -> console().contains(command));
			// Each run must regenerate pan.c with the claim; deleting it makes the next run prove
			// that again.
			assertTrue(Files.readString(folder.resolve("pan.c")).contains("never"));
			Files.delete(folder.resolve("pan.c"));
		}
	}

	@Test
	void randomSimulationDrawsTheMessages() throws Exception {
		open("random.pml", SENDER);
		run("randomSimulation");
		MSCViewer viewer = (MSCViewer) page.getActiveEditor();
		// The chart is complete once all three sends reach lifeline 1, C; every label is the send
		// statement q!i.
		waitFor(() -> viewer.messages.size() == 3 && viewer.messages.stream().allMatch(m -> m.to() == 1));
		assertEquals(List.of("P", "C"), viewer.lifelines);
		assertEquals("q!i", viewer.messages.get(2).label());
	}

	@Test
	void filtersChooseChannelsAndProcesses() throws Exception {
		Files.writeString(folder.resolve("filters.pml"), SENDER);
		MSCViewer viewer = new MSCViewer();
		// The Spin thread runs to its end before any chart is drawn, so all four charts come from
		// the same steps.
		RandomSimulationParsingSpinThread spin = new RandomSimulationParsingSpinThread(folder.resolve("filters.pml").toString());
		spin.start();
		spin.join();
		// Rows: ignore q; follow only r, which the model never uses; follow q and rename P to
		// Producer; draw only process C, so P's sends are queued undrawn and C's receives pair
		// with nothing.
		String[][] filters = { { "q", "", "", "" }, { "", "r", "", "" }, { "", "q", "P=Producer", "" }, { "", "", "", "C" } };
		String[] charts = { "[P, C] []", "[P, C] []", "[Producer, C] [1, 1, 1]", "[C] []" };
		for (int i = 0; i < filters.length; i++) {
			// A new refresher for each row, since rename pairs add up across calls on one
			// refresher. With the Spin thread finished, run refreshes once and returns on this
			// thread.
			MSCRefreshThread msc = new MSCRefreshThread(spin, viewer);
			msc.setIgnoreFollowMessages(filters[i][0], filters[i][1], filters[i][2], filters[i][3]);
			msc.run();
			assertEquals(charts[i], viewer.lifelines + " " + viewer.messages.stream().map(m -> m.to()).toList());
		}
	}

	@Test
	void replayShowsTheTrailStepByStep() throws Exception {
		open("replay.pml", ASSERTION);
		run("verification");
		// Replay needs both the trail and the pan binary, so it waits until pan has exited.
		waitFor(() -> new File(folder.toFile(), "replay.pml.trail").exists() && !running("/pan"));
		run("replaySimulation");
		MSCViewer viewer = (MSCViewer) page.getActiveEditor();
		run("nextStep");
		// The first step is the send q!1, drawn as a dot because nothing has received it yet (to =
		// -1).
		assertEquals("1 [Message[from=0, to=-1, label=q!1]]", viewer.stepCounter + " " + viewer.messages);
		run("nextMessage");
		// Next Message moves on to C's receive, which turns the dot into an arrow from P to C.
		assertEquals("2 [Message[from=0, to=1, label=q!1]]", viewer.stepCounter + " " + viewer.messages);
		run("stopSimulation");
		waitFor(() -> !running("/pan"));
		// Stop Simulation has dropped the replay, so this step changes nothing.
		run("nextStep");
		assertEquals(2, viewer.stepCounter);
	}

	@Test
	void interactiveSimulationRunsTheChosenStatement() throws Exception {
		open("interactive.pml", TWO);
		// Only output after this offset belongs to this run.
		int from = console().length();
		click("(B:1)", "Quit");
		run("interactiveSimulation");
		// Done once the simulation flag is clear and no Spin process is left.
		waitFor(() -> !Activator.getDefault().simulation && !running("spin"));
		String output = console().substring(from);
		// Choosing B's statement first must print B's line and "Selected: 1"; quitting at the next
		// prompt keeps A from moving.
		assertTrue(output.contains("Selected: 1\n") && output.contains("B moves\n"), output);
		assertFalse(output.contains("A moves\n"), output);
	}
}

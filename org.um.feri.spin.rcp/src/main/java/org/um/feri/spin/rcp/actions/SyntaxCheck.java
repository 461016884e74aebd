package org.um.feri.spin.rcp.actions;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.um.feri.spin.rcp.console.SpinConsole;
import org.um.feri.spin.rcp.framework.Activator;
import org.um.feri.spin.rcp.markers.ProblemMarker;

/**
 * This class is used to perform a syntax check of the loaded model.
 */
public class SyntaxCheck {

	SpinConsole promelaConsole;
	ProblemMarker pm;
	IResource resource;
	String file_path = "";
	String spin_path;
	String parentAction = "Syntax Check";
	IPreferenceStore store;
	boolean errorForVerification = false;
	Process proc;

	MessageConsole console;
	MessageConsoleStream stream;
	public int line_error;

	// Constructor
	public SyntaxCheck(String parent) {
		super();
		parentAction = parent;
	}

	/**
	 * Method to check the syntax.
	 * 
	 * @return true if the model has any syntax error
	 */
	public boolean checkSyntax() {
		store = Activator.getDefault().getPreferenceStore();
		spin_path = store.getString("stringSpinPath");
		// Find the promela console
		setConsole();
		console = promelaConsole.findCreateConsole();
		stream = console.newMessageStream();

		// Check if spin path is correctly set
		if (isSpinPathSet(spin_path)) {
			// Any other parent action skips the check and returns the current flag value
			// unchanged.
			if (this.parentAction.equals("Syntax Check")
					|| this.parentAction.equals("Verification")
					|| this.parentAction.equals("Automata View")
					|| this.parentAction.equals("State Tables")) {

				//
				// check Promela syntax
				//

				// run in separate thread, popup a dialog box with
				// a cancel button
				// that a user can use to notify the controlling thread that
				// it has been canceled
				ProgressMonitorDialog dialog = new ProgressMonitorDialog(null);
				try {
					// The first true forks the runnable off the UI thread and the second lets the
					// user cancel. dialog.run blocks until it finishes, so errorForVerification is
					// final when returned.
					dialog.run(true, true, new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) {
							monitor.beginTask(
									"Generating the pan.c verifier ...", IProgressMonitor.UNKNOWN);
							String message;
							int exitValueProc = 0;

							try {
								String line = "";
								File file = new File(file_path);
								// The working directory is the model's folder, so Spin writes
								// pan.* beside the model and is passed only the bare file name.
								File workDir = new File(getFolder(file_path));
								String spinCommand;

								if (parentAction.equals("Automata View")
										|| parentAction.equals("State Tables")) {
									// The "0" string disables -o3. Any other value, including an
									// unset empty string, adds -o3, which turns off statement
									// merging so the automata show each statement.
									if (store.getString(
											"stringTurnOffStatementMerging")
											.equals("0")) {
										spinCommand = "-a " + file.getName();
									} else {
										spinCommand = "-o3 -a "
												+ file.getName();
									}
									message = "Generating the pan.c verifier ...";
								} else if (parentAction.equals("Syntax Check")) {
									spinCommand = "-a " + file.getName();
									message = "Checking syntax ...";
								} else {
									spinCommand = "-a"
											+ getSemanticsOfSendEvents()
											+ getModelCheckerGenerationParameters()
											+ " " + file.getName();
									message = "Checking syntax and generating the pan.c verifier ...";

									// The three never-claim variants are checked in turn. Each
									// replaces the whole command, so the stringLTLNC value (1 = -f
									// quoted formula, 2 = -F file, 3 = -N file) picks the final
									// form, and an empty preference string keeps the plain "-a"
									// command.
									if (store
											.getInt("stringApplyNeverClaim") == 1
											&& store.getInt("stringLTLNC") == 1
											&& store.getString(
													"stringLTLFormula")
													.length() > 0) {
										spinCommand = "-a -v"
												+ getSemanticsOfSendEvents()
												+ getModelCheckerGenerationParameters()
												+ " -f \""
												+ store.getString(
														"stringLTLFormula")
												+ "\" "
												+ file.getName();
									}
									if (store
											.getInt("stringApplyNeverClaim") == 1
											&& store.getInt("stringLTLNC") == 2
											&& store.getString(
													"stringOneLineLTLFormula")
													.length() > 0) {
										spinCommand = "-a -v"
												+ getSemanticsOfSendEvents()
												+ getModelCheckerGenerationParameters()
												+ " -F "
												+ store.getString(
														"stringOneLineLTLFormula")
												+ " "
												+ file.getName();
									}
									if (store
											.getInt("stringApplyNeverClaim") == 1
											&& store.getInt("stringLTLNC") == 3
											&& store.getString(
													"stringNeverClaim")
													.length() > 0) {
										spinCommand = "-a -v"
												+ getSemanticsOfSendEvents()
												+ getModelCheckerGenerationParameters()
												+ " -N "
												+ store.getString(
														"stringNeverClaim")
												+ " "
												+ file.getName();
									}
								}

								// Split on the spaces outside quotes, so a quoted LTL formula stays one
								// argument; ProcessBuilder does no shell-style quote handling, so the
								// quotes are dropped.
								String[] argsCommand = spinCommand.split(" (?=([^\"]*\"[^\"]*\")*[^\"]*$)");
								for (int i = 0; i < argsCommand.length; i++) {
									argsCommand[i] = argsCommand[i].replace("\"", "");
								}

								// print the command spin + args to run
								stream.println(message);
								stream.println(spin_path + " " + spinCommand);

								// create string array with spin path and
								// arguments
								String[] spinStringCommand = new String[argsCommand.length + 1];
								spinStringCommand[0] = spin_path;
								System.arraycopy(argsCommand, 0,
										spinStringCommand, 1,
										argsCommand.length);

								ProcessBuilder pbSpin = new ProcessBuilder(
										spinStringCommand);
								// Merging stderr into stdout lets one reader see all Spin messages
								// without the process blocking on a full stderr pipe.
								pbSpin.redirectErrorStream(true);
								pbSpin.directory(workDir);
								proc = pbSpin.start();

								// Create the ProblemMarker and delete all
								// existing markers
								ProblemMarker pm = new ProblemMarker();
								pm.deleteMarkers(resource);

								BufferedReader input = new BufferedReader(
										new InputStreamReader(
												proc.getInputStream()));

								// Reading stops as soon as cancel is requested, so the remaining
								// output is not consumed before the process is destroyed below.
								while (((line = input.readLine()) != null)
										&& (!monitor.isCanceled())) {
									stream.println(line);

									// flag fatal Spin errors
									if (line.startsWith("spin: preprocessing failed")
											|| line.startsWith("spin: error: No file")
											|| line.startsWith("spin: cannot open")
											|| line.startsWith("use: spin [-option]")
											|| line.startsWith("tl_spin:")
											|| line.startsWith("usage:")) {
										errorForVerification = true;
									} else if (line.startsWith("spin:")) {
										// get the line error
										int lineIndex = parseLineError(line);
										switch (lineIndex) {
										case -1:
											break;

										// mark the error in the current
										// processing model
										default:
											line_error = lineIndex;
											pm
													.setMarker(line_error, line,
															resource);
											break;
										}
									}
								}

								// Spin process is canceled
								if (monitor.isCanceled()) {
									if (parentAction.equals("Verification")) {
										stream.println("Verification canceled!");
									} else if (parentAction
											.equals("Automata View")) {
										stream
												.println("Automata View canceled!");
									} else if (parentAction
											.equals("State Tables")) {
										stream
												.println("State Tables canceled!");
									} else if (parentAction
											.equals("Syntax Check")) {
										stream.println("Syntax Check canceled!");
									}

									errorForVerification = true;

									if( proc != null ){
										proc.destroy();
									}
									return;
								}

								// When log process ends, check the process
								// exitValue
								exitValueProc = proc.waitFor();

								input.close();

								// if the parent action was syntax check, then
								// delete pan.* files
								if (parentAction.equals("Syntax Check")) {
									File[] filelist = workDir.listFiles();
									for (File f : filelist) {
										if (f.getName().startsWith("pan.")
												|| f.getName().equals("pan")) {
											f.delete();
										}
									}
								}

							} catch (Exception err) {
								err.printStackTrace();
								errorForVerification = true;
							} finally {
								// Test if the Spin process ended successfully
								if (exitValueProc != 0
										&& !errorForVerification) {
									stream.println("Syntax Check: Error - Process ExitValue: "
											+ exitValueProc + "\n");
									errorForVerification = true;
									return;
								}

								// The finally block also runs after the cancel return, when
								// errorForVerification is already true, so only an empty line is
								// printed.
								if (!errorForVerification) {
									stream.println("No Syntax Error.\n");
								} else {
									stream.println("");
								}
							}

							monitor.done();
						}
					});
				} catch (InvocationTargetException e) {
					e.printStackTrace();

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Spin path is not set
			stream
					.println("Spin path is not set!\nPlease check Spin Preference Page.");
			MessageDialog
					.openWarning(
							null,
							"Error - Spin path not set",
							"Spin path is not set!\nPlease check Spin Preference Page.");

			errorForVerification = true;
		}
		return errorForVerification;
	}

	/**
	 * Method to check if spin path are correctly set in preference page.
	 * 
	 * @param spin_path
	 *            is the spin path.
	 * @return spinPathSet
	 */
	private boolean isSpinPathSet(String spin_path) {
		boolean spinPathSet = false;
		String line = "";

		// run the spin Preference View command
		ProcessBuilder pb = new ProcessBuilder(spin_path, "-V");
		pb.redirectErrorStream(true);
		try {
			// This reuses the proc field, which the syntax run later overwrites.
			proc = pb.start();

			// read the process result from input stream
			BufferedReader inputFromSpin = new BufferedReader(
					new InputStreamReader(proc.getInputStream()));

			while ((line = inputFromSpin.readLine()) != null) {
				if (line.startsWith("Spin Version")) {
					spinPathSet = true;
				}
			}
			inputFromSpin.close();
			return spinPathSet;
		} catch (Exception e) {
		}
		return spinPathSet;
	}

	/**
	 * Method to get the semantics of send events.
	 * 
	 * @return the semantics of send events.
	 */
	public String getSemanticsOfSendEvents() {
		store = Activator.getDefault().getPreferenceStore();

		String semanticsOfSendEvents = "";

		// select the semantics of send events
		if (store.getInt("stringBlockLoses") != 0
				&& parentAction.equals("Verification")) {
			// loses messages if the queue is full
			semanticsOfSendEvents = " -m";
		}
		return semanticsOfSendEvents;
	}

	/**
	 * Method to get the Model Checker Generation Parameters.
	 * 
	 * @return the Model Checker Generation Parameters.
	 */

	public String getModelCheckerGenerationParameters() {
		String modelCheckerGenerationParameters = "";

		// generate verifier with Complexity Profiling
		if (store.getInt("stringAddComplexityProfiling") == 1) {
			modelCheckerGenerationParameters += " -o3";
		}
		// Read additional parameters for verifier
		if (store.getString("stringExtraVerifier").compareTo("") != 0) {
			modelCheckerGenerationParameters += " "
					+ store.getString("stringExtraVerifier");
		}
		return modelCheckerGenerationParameters;
	}

	/**
	 * Method to parse the Error line.
	 * 
	 * @param line
	 *            it the line of error
	 * @return the Line Number
	 */
	private int parseLineError(String line) {
		// Leading spaces are dropped and runs of spaces or tabs collapse to one space, so the
		// tokens below have fixed positions.
		line = replaceMultiSpace(line);
		String[] tokens = line.split(" ");
		int index;
		// A line of fewer than three tokens, e.g. "spin: x", names no error line.
		if (tokens.length < 3) {
			return -1;
		}
		if (line.startsWith("spin: line")) {
			errorForVerification = true;
			// The third space-separated token is taken as the line number, e.g. "spin: line 12
			// "m.pml", Error: ..." yields 12; a non-numeric token throws NumberFormatException.
			return (Integer.parseInt(tokens[2]));
		} else {
			index = tokens[1].indexOf(':');
			if (index != -1
					&& tokens[2].equals("Error:")
					&& tokens[1].substring(0, index).equals(
							getFileName(store.getString("stringSelectedModel")))) {
				errorForVerification = true;
				// Strips the file name before the colon and the trailing comma, e.g.
				// "model.pml:12," yields 12. The model name is compared against the
				// stringSelectedModel preference, not file_path.
				return (Integer.parseInt(tokens[1].substring(index + 1,
						tokens[1].length() - 1)));
			} else if (tokens[2].equals("Error:")) {
				errorForVerification = true;
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Method to set the promela console.
	 */
	public void setConsole() {
		// Find the promela console
		promelaConsole = new SpinConsole();
		// file_path is copied here, so setResourceAndPath must be called before checkSyntax for
		// the console to get the model path.
		promelaConsole.file = file_path;
		promelaConsole.parentAction = parentAction;
	}

	/**
	 * Method to set the resource and selected path.
	 * 
	 * @param res
	 *            is the Resource
	 * @param selPath
	 *            is the Selected path
	 */
	public void setResourceAndPath(IResource res, String selPath) {
		resource = res;
		file_path = selPath;
	}

	/**
	 * Method to get the folder.
	 * 
	 * @param path
	 *            is the path
	 * @return the folder.
	 */
	public String getFolder(String path) {
		int j = 0;
		// j ends at the last separator. With no separator j stays 0 and the result is "", e.g.
		// "/a/b.pml" gives "/a".
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == File.separatorChar) {
				j = i;
			}
		}
		return path.substring(0, j);
	}

	/**
	 * Method to replace multiple spaces.
	 * 
	 * @param _line
	 *            is the line
	 * @return the line with just one space.
	 */
	private String replaceMultiSpace(String _line) {
		if (_line.startsWith(" ")) {
			_line = _line.replaceFirst("[ ]+", "");
		}
		_line = _line.replaceAll("([ ]+)|([\t]+)", " ");
		return _line;
	}

	/**
	 * Method to get the file name.
	 * 
	 * @param path
	 *            is the path
	 * @return the file name.
	 */
	public String getFileName(String path) {
		int j = -1;
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == File.separatorChar) {
				j = i;
			}
		}
		// With no separator the whole path is the name, e.g. "m.pml" gives "m.pml"; "/a/b.pml"
		// gives "b.pml".
		return path.substring(j + 1);
	}
}

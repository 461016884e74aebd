/*
 * Shows a modal, always-on-top window with one button per choice string and a Quit button, and
 * blocks in its own event loop until the window is disposed. Call setTableTitle and setStream
 * before showDialog, because it uses both. A choice button pulls an integer out of its string,
 * echoes it to the stream, saves the window position and sets buttonPressed. Quit sets the choice
 * to -1 and clears the activator's simulation flag. Callers read getSelectedChoiceInt and
 * isButtonPressed after showDialog returns.
 */
package org.um.feri.spin.rcp.simulation;

import java.util.ArrayList;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.MessageConsoleStream;
import org.um.feri.spin.rcp.actions.InteractiveListener;
import org.um.feri.spin.rcp.framework.Activator;

public class InteractiveSimulationStatementSelectionDialog extends Dialog {
	/**
	 * Holds the list index of the last clicked choice button, and stays -1 until one is clicked;
	 * Quit leaves it unchanged.
	 */
	private int pressed = -1;
	private String tableTitle;
	private MessageConsoleStream stream;
	
	// la selezione effettuata dall'utente nella simulazione interattiva o la pressione del bottone quit
	private String selectedChoice; 
	private int selectedChoiceInt;
	private boolean buttonPressed = false;
	
	private Shell shell;						// dialog reference
	private Point previousShellLocation = new Point (0, 0);  // last selected location dialog
	
	private IPreferenceStore store;
	
	public int getPressed() {
		return pressed;
	}
	
	public void setTableTitle(String tableTitle) {
		this.tableTitle = tableTitle;
	}

	public void setStream(MessageConsoleStream stream) {
		this.stream = stream;
	}

	public int getSelectedChoiceInt() {
		return selectedChoiceInt;
	}

	public boolean isButtonPressed() {
		return buttonPressed;
	}
	
	public Shell getShell() {
		return shell;
	}

	public InteractiveSimulationStatementSelectionDialog(Shell parent) {
		super(parent);
	}

	public void showDialog(ArrayList<String> choices){
		Shell parent = getParent();
		Display display;
		Label title;
		Button btn, quit;
			
		store = Activator.getDefault().getPreferenceStore();
		
		
		shell = new Shell(parent, SWT.SHELL_TRIM | SWT.ON_TOP | SWT.APPLICATION_MODAL);
		shell.setText("Select");
		shell.setMinimumSize(350, 100);
		// This is the same key the choice handler writes, so the window reopens where a choice was
		// last made; pressing Quit does not save the position.
		previousShellLocation = PreferenceConverter.getPoint(store, "stringSimpreviousShellLocation");
		shell.setLocation(previousShellLocation);

		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;

		// Set the layout of the dialog shell
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		shell.setLayout(gridLayout);
		
		// show choices available
		title = new Label(shell, SWT.SINGLE);
		title.setText(tableTitle);
					
		for(int counter = 0; counter < choices.size(); counter++){				    	    				
    		btn = new Button(shell, SWT.PUSH);
    		btn.setAlignment(SWT.LEFT);
    		// The button label drops the first character of each choice string.
    		btn.setText(choices.get(counter).substring(1));
    		// All choice buttons share this one GridData, so each fills the column width.
    		btn.setLayoutData(gridData);
    		btn.addListener(SWT.Selection, new InteractiveListener(counter){ 
    			@Override
    			public void handleEvent(Event event) {
    				try {
    					pressed = getIdentificator();
    					
    					// get the choice
    					String selectedStatement = choices.get(pressed);
    					String selectedStatementWithoutMultiSpace = replaceMultiSpace(selectedStatement);
    					
    					String[] tokens = selectedStatementWithoutMultiSpace.split(" ");
    					
    					// third token without its trailing character
    					selectedChoice = tokens[2].substring(0, tokens[2].length()-1); 
    					stream.println("Selected: " + selectedChoice);
    					
    					// controllare se catturare l'exception
    					selectedChoiceInt = Integer.parseInt(selectedChoice);
    					
    					// save the location of the dialog
    	        		PreferenceConverter.setValue(store, "stringSimpreviousShellLocation", shell.getLocation());
    					
    					buttonPressed = true;
    					shell.close();
		
    				} catch (Exception ex) {
    					// A string with fewer than three tokens, or a non-numeric token, lands
    					// here; the window stays open and buttonPressed keeps its value, so the
    					// user can pick again or quit.
    					ex.printStackTrace();
    				}
    			}
    		});
		}
		
		GridData exitGridData = new GridData();
		exitGridData.horizontalAlignment = SWT.CENTER;
		quit = new Button(shell,SWT.PUSH);
		quit.setText("Quit");
		quit.setLayoutData(exitGridData);
		quit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectedChoiceInt = -1;
				buttonPressed = false; 
				
				// abort the simulation
				Activator.getDefault().simulation = false;
				
				shell.close();
			}
		});
		
		shell.pack();
		shell.open();
		display = PlatformUI.getWorkbench().getDisplay();
		// showDialog does not return until one of the buttons closes the shell, or the window is
		// closed some other way.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
	}
	
	/**
	 * Any exception thrown while printing is swallowed.
	 */
	public void printMessageToConsole(MessageConsoleStream stream, String line) {
		try {
			stream.println(line);
		} catch (Exception e) {}
	}
	
	/**
	 * Removes leading spaces and turns each run of spaces or each run of tabs into one space, so "
	 * a\t\tb   c" becomes "a b c". Leading tabs are not removed.
	 */
	private String replaceMultiSpace(String _line) {
		if (_line.startsWith(" ")) {
			_line = _line.replaceFirst("[ ]+", "");
		}
		_line = _line.replaceAll("([ ]+)|([\t]+)", " ");
		return _line;
	}
	
}

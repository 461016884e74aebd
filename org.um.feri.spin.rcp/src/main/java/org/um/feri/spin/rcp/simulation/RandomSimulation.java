package org.um.feri.spin.rcp.simulation;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.um.feri.spin.rcp.editors.PromelaEditor;
import org.um.feri.spin.rcp.framework.Activator;
import org.um.feri.spin.rcp.msc.MSCViewer;
import org.um.feri.spin.rcp.threads.MSCRefreshThread;
import org.um.feri.spin.rcp.threads.RandomSimulationParsingSpinThread;

/**
 * Starts a Spin random simulation of the model chosen in preferences and a thread feeding its
 * output to the MSC viewer.
 */
public class RandomSimulation {
	private RandomSimulationParsingSpinThread spinThread;
	private MSCRefreshThread mscThread;
	private MSCViewer editor;
	/**
	 * Static, so every instance shares the most recently resolved model path.
	 */
	private static String filename = null;

	private IPreferenceStore store;

	public RandomSimulation(MSCViewer editor) {
		this.editor = editor;

		// spin process
		filename = getModelFilename();

		// With no matching open editor both threads stay null, and
		// setIgnoreFollowMessagesProcesses would then throw.
		if(filename != null){
			spinThread = new RandomSimulationParsingSpinThread(filename);
			spinThread.start();

			// MSC thread
			mscThread = new MSCRefreshThread(spinThread, editor);
			mscThread.start();
		}
	}

	public void setIgnoreFollowMessagesProcesses(String ignore, String follow, String rename, String process){
		mscThread.setIgnoreFollowMessages(ignore, follow, rename, process);
	}

	/**
	 * Returns the path of the open Promela editor whose file location equals the stored selected
	 * model, or null if none matches.
	 */
	public String getModelFilename(){
		store = Activator.getDefault().getPreferenceStore();

		// get the model that is selected
		String selectedModel = store.getString("stringSelectedModel");

		// get all open editors
		IEditorReference[] ier = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences();

		// for each editor
		for (int i = 0; i < ier.length; i++) {
			// get the editor
			IEditorPart editor = ier[i].getEditor(true);

			// get promela editor
			if (editor instanceof PromelaEditor) {
				IFileEditorInput input = (IFileEditorInput) editor.getEditorInput();

				// load file
				IFile projectfile = input.getFile();

				// get file name
				String modelFileName = projectfile.getRawLocation().toOSString();

				// if one of the file of the editor is equal to the selected model return this file
				if(modelFileName.compareTo(selectedModel) == 0){
					return modelFileName;
				}
			}
		}

		return null;
	}	
}

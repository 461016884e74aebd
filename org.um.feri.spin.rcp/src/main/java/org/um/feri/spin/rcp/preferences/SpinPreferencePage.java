/*
 * Edits the Spin settings in the plug-in's preference store on one grid page: the Spin path, the
 * verifier options, the source of the never claim, and the MSC filters. Each field editor is bound
 * to the key that the Spin commands and the MSC refresher read.
 */
package org.um.feri.spin.rcp.preferences;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.um.feri.spin.rcp.framework.Activator;

/**
 * The Spin Preference Page: the Spin path, the verifier's options and the MSC filters.
 */
public class SpinPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	/**
	 * Label and stored value for the yes/no radio groups; 1 turns an option on.
	 */
	private static final String[][] NO_YES = { { "No", "0" }, { "Yes", "1" } };

	public SpinPreferencePage() {
		super(GRID);
		setDescription("Spin Preference Page");
	}

	public void init(IWorkbench workbench) {
		// The same store the Spin commands read, so saved values take effect on the next command.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	protected void createFieldEditors() {
		addField(new FileFieldEditor("stringSpinPath", "Spin path:", getFieldEditorParent()));
		addField(new RadioGroupFieldEditor("stringBlockLoses", "Send to a full queue:", 2,
				new String[][] { { "Blocks", "0" }, { "Loses the message (-m)", "1" } }, getFieldEditorParent()));
		addField(new RadioGroupFieldEditor("stringAddComplexityProfiling", "Complexity profiling (-o3):", 2, NO_YES,
				getFieldEditorParent()));
		addField(new StringFieldEditor("stringExtraVerifier", "Extra parameters:", getFieldEditorParent()));
		addField(new RadioGroupFieldEditor("stringApplyNeverClaim", "Apply never claim:", 2, NO_YES,
				getFieldEditorParent()));
		// The value 1, 2 or 3 picks which of the next three fields supplies the claim.
		addField(new RadioGroupFieldEditor("stringLTLNC", "Never claim from:", 3, new String[][] {
				{ "LTL formula (-f)", "1" }, { "LTL formula file (-F)", "2" }, { "Never claim file (-N)", "3" } },
				getFieldEditorParent()));
		addField(new StringFieldEditor("stringLTLFormula", "LTL formula:", getFieldEditorParent()));
		addField(new FileFieldEditor("stringOneLineLTLFormula", "LTL formula file:", getFieldEditorParent()));
		addField(new FileFieldEditor("stringNeverClaim", "Never claim file:", getFieldEditorParent()));
		// Like the next two filters, a comma-separated list; the MSC refresher drops spaces and
		// empty entries.
		addField(new StringFieldEditor("stringSimIgnore", "MSC: ignore channels:", getFieldEditorParent()));
		addField(new StringFieldEditor("stringSimFollow", "MSC: follow only channels:", getFieldEditorParent()));
		// Each entry is old=new; an entry without '=' is ignored.
		addField(new StringFieldEditor("stringSimRename", "MSC: rename processes (old=new):", getFieldEditorParent()));
		addField(new StringFieldEditor("stringSimProcess", "MSC: only processes:", getFieldEditorParent()));
	}
}

package org.um.feri.spin.rcp.editors;

import org.eclipse.ui.editors.text.TextEditor;

/**
 * The text editor of Promela models (*.pml).
 */
public class PromelaEditor extends TextEditor {
}

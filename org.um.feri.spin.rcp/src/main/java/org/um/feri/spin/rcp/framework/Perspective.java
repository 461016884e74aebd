/*
 * Puts the Spin Console and the Problems view in one tabbed folder below the editor area.
 */
package org.um.feri.spin.rcp.framework;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

/**
 * The editor area above the Spin Console and the Problems view.
 */
public class Perspective implements IPerspectiveFactory {
	public static final String ID = "org.um.feri.spin.rcp.perspective";

	public void createInitialLayout(IPageLayout layout) {
		// The ratio 0.65 sets how the editor area's space is split with the folder placed below
		// it.
		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.65f, layout.getEditorArea());
		bottom.addView(IConsoleConstants.ID_CONSOLE_VIEW);
		bottom.addView(IPageLayout.ID_PROBLEM_VIEW);
	}
}

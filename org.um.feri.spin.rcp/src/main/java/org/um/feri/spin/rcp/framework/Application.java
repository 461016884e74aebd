/*
 * Starts the Spin application: creates the display and runs the workbench until it closes. The
 * advisor registers the IDE adapters, titles each window "Spin", opens windows in the Spin
 * perspective, and saves the workspace after shutdown. The workbench's restart code maps to
 * EXIT_RESTART and any other code to EXIT_OK. stop closes the workbench from the UI thread.
 */
package org.um.feri.spin.rcp.framework;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;

/**
 * Runs the workbench with the Spin perspective.
 */
public class Application implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			int code = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				public void initialize(org.eclipse.ui.application.IWorkbenchConfigurer configurer) {
					// markers and resources shown in the Problems view need the IDE's adapters
					IDE.registerAdapters();
				}

				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					configurer.setTitle("Spin");
					return new WorkbenchWindowAdvisor(configurer) {
					};
				}

				public String getInitialWindowPerspectiveId() {
					return Perspective.ID;
				}

				public void postShutdown() {
					try {
						// Saving keeps the linked "Models" project and its markers for the next
						// start.
						ResourcesPlugin.getWorkspace().save(true, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return code == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
		} finally {
			// The display is disposed even when the workbench throws.
			display.dispose();
		}
	}

	public void stop() {
		// stop may be called off the UI thread, so the close runs there through syncExec.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> PlatformUI.getWorkbench().close());
	}
}

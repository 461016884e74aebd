package org.um.feri.spin.rcp.framework;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in: its preference store holds the Spin settings.
 */
public class Activator extends AbstractUIPlugin {
	/**
	 * Set in start and cleared in stop, so getDefault returns null outside the plug-in's active
	 * life.
	 */
	private static Activator plugin;

	/**
	 * True while a simulation runs; setting it false ends a random or interactive run.
	 */
	public boolean simulation = false;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}
}

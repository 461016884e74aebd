package org.um.feri.spin.rcp.actions;

import org.eclipse.swt.widgets.Listener;

/**
 * A listener that knows which of several statement buttons it belongs to.
 */
public abstract class InteractiveListener implements Listener {
	/**
	 * Fixed at construction, so each listener reports the button it was made for.
	 */
	private final int identificator;

	public InteractiveListener(int identificator) {
		this.identificator = identificator;
	}

	public int getIdentificator() {
		return identificator;
	}
}

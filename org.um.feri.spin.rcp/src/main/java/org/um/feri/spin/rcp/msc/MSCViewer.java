/*
 * Draws a message sequence chart as an editor. setChart replaces the lifelines, messages and step
 * count and resizes the canvas; paint then draws the step count, one vertical lifeline per
 * process, and each message on its own row, as an arrow when received or as a dot at the sender
 * when not. The viewer saves nothing and is never dirty. The fields are package-visible, so tests
 * read the chart directly.
 */
package org.um.feri.spin.rcp.msc;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;

/**
 * Draws a simulation as a message sequence chart: a lifeline for each process and an arrow from
 * each send to its receive.
 */
public class MSCViewer extends EditorPart {
	public static final String ID = "org.um.feri.spin.rcp.msc.MSCViewer";
	/**
	 * Pixels between lifelines, height of one message row, and the y where lifelines start.
	 */
	private static final int LANE = 160, ROW = 28, TOP = 50;

	/**
	 * A send drawn as an arrow from lifeline from to lifeline to, or as a dot while to is -1 (not
	 * received yet).
	 */
	public record Message(int from, int to, String label) {
	}

	/**
	 * setChart replaces these lists rather than changing them.
	 */
	List<String> lifelines = new ArrayList<>();
	List<Message> messages = new ArrayList<>();
	int stepCounter;
	private Canvas canvas;

	public void init(IEditorSite site, IEditorInput input) {
		setSite(site);
		setInput(input);
		setPartName("MSC " + input.getName());
	}

	public void createPartControl(Composite parent) {
		ScrolledComposite scroll = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		canvas = new Canvas(scroll, SWT.DOUBLE_BUFFERED);
		canvas.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		canvas.addPaintListener(this::paint);
		scroll.setContent(canvas);
		// A starting size until the first setChart.
		canvas.setSize(400, 200);
	}

	/**
	 * Shows the chart; called in the UI thread.
	 */
	public void setChart(List<String> lifelines, List<Message> messages, int stepCounter) {
		this.lifelines = lifelines;
		this.messages = messages;
		this.stepCounter = stepCounter;
		if (canvas != null && !canvas.isDisposed()) {
			// Width is max(400, 160·n + 40) and height 50 + 28·(m + 2); with 2 lifelines and 3
			// messages that gives 400 by 190.
			canvas.setSize(Math.max(400, LANE * lifelines.size() + 40), TOP + ROW * (messages.size() + 2));
			canvas.redraw();
		}
	}

	private void paint(PaintEvent e) {
		GC gc = e.gc;
		int bottom = canvas.getSize().y - 10;
		gc.drawString("Step: " + stepCounter, 10, 5);
		// The background takes the line color, so fillOval draws the dots in that color.
		gc.setBackground(gc.getForeground());
		for (int i = 0; i < lifelines.size(); i++) {
			// Each name is centered above its lifeline at y 25.
			gc.drawString(lifelines.get(i), x(i) - gc.stringExtent(lifelines.get(i)).x / 2, 25, true);
			gc.drawLine(x(i), TOP, x(i), bottom);
		}
		for (int j = 0; j < messages.size(); j++) {
			Message m = messages.get(j);
			// Message j sits on row j + 1, so the first one is at y 78.
			int y = TOP + ROW * (j + 1), from = x(m.from());
			if (m.to() < 0) {
				gc.fillOval(from - 3, y - 3, 7, 7);
				gc.drawString(m.label(), from + 6, y - 16, true);
				continue;
			}
			// The barbs point back toward the sender: for an arrow from x 100 to x 260, head -8
			// puts them at x 252.
			int to = x(m.to()), head = to > from ? -8 : 8;
			gc.drawLine(from, y, to, y);
			gc.drawPolyline(new int[] { to + head, y - 4, to, y, to + head, y + 4 });
			gc.drawString(m.label(), Math.min(from, to) + 6, y - 16, true);
		}
	}

	private int x(int lifeline) {
		// Lifeline centers: 100, 260, 420, and so on.
		return 20 + LANE / 2 + LANE * lifeline;
	}

	public void setFocus() {
		canvas.setFocus();
	}

	/**
	 * Nothing to save.
	 */
	public void doSave(IProgressMonitor monitor) {
	}

	public void doSaveAs() {
	}

	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}
}

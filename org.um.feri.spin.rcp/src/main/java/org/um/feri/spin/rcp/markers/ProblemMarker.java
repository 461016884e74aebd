package org.um.feri.spin.rcp.markers;

import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Marks Spin's errors on the lines of the model, where the Problems view lists them.
 */
public class ProblemMarker {

	public void deleteMarkers(IResource resource) {
		try {
			// Removes problem markers of every subtype on the resource and everything below it;
			// failures are only printed.
			resource.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	public void setMarker(int line, String message, IResource resource) {
		try {
			// Map.of rejects null values, so a null message throws NullPointerException, which is
			// not caught here.
			resource.createMarker(IMarker.PROBLEM, Map.of(IMarker.LINE_NUMBER, line, IMarker.MESSAGE, message,
					IMarker.SEVERITY, IMarker.SEVERITY_ERROR));
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Starts a replay thread over the given output file and attaches an MSC refresh thread to it
 * without starting it. The other methods pass step counting, message filters, advancing and
 * stopping on to those two threads. With a null filename neither thread is created, so every
 * forwarding method would throw NullPointerException.
 */
package org.um.feri.spin.rcp.simulation;

import org.um.feri.spin.rcp.msc.MSCViewer;
import org.um.feri.spin.rcp.threads.MSCRefreshThread;
import org.um.feri.spin.rcp.threads.ReplaySimulationParsingSpinThread;

public class ReplaySimulation {
	private ReplaySimulationParsingSpinThread replayThread;
	private MSCRefreshThread mscThread;
	private MSCViewer editor;
	private String outFilename = null;
	
	// get the compiled program out
	public ReplaySimulation(MSCViewer editor, String outFilename) {
		this.editor = editor;
		this.outFilename = outFilename;
		
		if(outFilename != null){
			// start the replay 
			replayThread = new ReplaySimulationParsingSpinThread(outFilename);
			replayThread.start();
			
			// create the MSC thread (not started)
			mscThread = new MSCRefreshThread(replayThread, editor);
		}
	}
	
	/**
	 * The step counter is kept in the MSC thread, not in the replay thread.
	 */
	public void updateStepCounter() {
		mscThread.incrementStepCounter();
	}
	
	public int getStepCounter() {
		return mscThread.getStepCounter();
	}
	
	public void setIgnoreFollowMessagesProcesses(String ignore, String follow, String rename, String process){
		mscThread.setIgnoreFollowMessages(ignore, follow, rename, process);
	}
	
	public void setNextStepTrue(){
		replayThread.nextStepInReplay();
	}
	
	public void setNextMessageTrue(){
		replayThread.nextMessageInReplay();
	}
	
	public void stop(){
		replayThread.stopThread();
	}
}

/*
 * Records the source of the latest ChangeEvent, a received flag and a running count of every call
 * to stateChanged, so callers can check events afterwards.
 */
package com.welvevia.buildtools.swing.listener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TestChangeListener implements ChangeListener {

	public boolean eventReceived = false;
	public Object source = null;
	public int eventCount;
	
	@Override
	public void stateChanged(ChangeEvent evt) {
		source = evt.getSource();
		eventReceived = true;
		eventCount++;
	}
}

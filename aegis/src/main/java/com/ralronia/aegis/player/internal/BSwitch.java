/*
 * Holds a switch mode and an enabled flag that isActive reports; the constructor is private.
 */
package com.ralronia.aegis.player.internal;

public class BSwitch {

	private boolean enabled = false;
	private int mode = 1;

	private BSwitch() {}

	protected void setSwitchMode(int m) {
		mode = m;
	}

	protected boolean isActive() {
		return enabled;
	}
}

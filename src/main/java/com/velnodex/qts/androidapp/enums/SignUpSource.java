/*
 * Gives each sign-up origin an explicit code (1, 2 or 4) that does not depend on constant order.
 */
package com.velnodex.qts.androidapp.enums;

public enum SignUpSource {
	DEMO_USER_SCREEN(1), LAUNCH_SCREEN(2), HELP_SCREEN(4);

	int value;

	private SignUpSource(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}

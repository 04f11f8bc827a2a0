/*
 * Pairs each end-screen kind with a fixed numeric code: 0 for text and 1 for image.
 */
package com.velnodex.qts.androidapp.enums;

public enum EndScreenType {
	TEXT(0), IMAGE(1);
	
	int value;
	
	private EndScreenType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}
}

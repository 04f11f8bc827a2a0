/*
 * Tags where feedback came from with explicit codes 5 to 8, split by phone or tablet and by menu
 * or rating, readable through getValue.
 */
package com.velnodex.qts.androidapp.enums;

public enum FeedbackSource {
	ANDROID_PHONE_APP_MENU(5), ANDROID_PHONE_APP_RATING(6), ANDROID_TABLET_APP_MENU(
			7), ANDROID_TABLET_APP_RATING(8);

	int value;

	private FeedbackSource(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}

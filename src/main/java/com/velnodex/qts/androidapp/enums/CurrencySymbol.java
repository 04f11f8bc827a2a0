/*
 * Maps four currencies to their printed symbols. Each symbol's numeric id is its ordinal, and
 * convert turns that id back into a constant; validate checks whether a string is one of the
 * symbols.
 */
package com.velnodex.qts.androidapp.enums;

public enum CurrencySymbol {
	DOLLAR {
		@Override
		public String getDisplayName() {
			return "$";
		}
	},
	EURO {
		@Override
		public String getDisplayName() {
			return "€";
		}
	},
	POUND {
		@Override
		public String getDisplayName() {
			return "£";
		}
	},
	YEN {
		@Override
		public String getDisplayName() {
			return "¥";
		}
	};

	abstract public String getDisplayName();
	
	public int getId() {
		return ordinal();
	}
	
	/**
	 * Makes an exact, case-sensitive comparison against each symbol; a null string matches none,
	 * so it gives false.
	 */
	public static boolean validate(String string) {
		for (CurrencySymbol symbol : CurrencySymbol.values()) {
			if (symbol.getDisplayName().equals(string)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Indexes values() by the ordinal id from getId, so 1 gives EURO; an id outside 0 to 3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static CurrencySymbol convert(int id) {
		return CurrencySymbol.values()[id];
	}
}

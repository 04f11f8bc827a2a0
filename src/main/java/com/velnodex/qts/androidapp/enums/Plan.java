/*
 * Lists subscription plans, each with an English label, a localization key built from its ordinal
 * id, and free or paid checks. Ids are ordinals, so inserting or reordering constants shifts every
 * stored id after that point.
 */
package com.velnodex.qts.androidapp.enums;

public enum Plan {
	UNKNOWN("Unknown"),
	FREE("Free"),
	BASIC("Basic"),
	ADVANCED("Advanced"),
	EXPERT("Expert"),
	PROFESSIONAL("Enterprise"),
	FREE_TRIAL_BASIC("Basic - Free Trial"),
	FREE_TRIAL_ADVANCED("Advanced - Free Trial"), 
	FREE_TRIAL_EXPERT("Expert - Free Trial");

	private final String displayName;

	private Plan(String displayName) {
		this.displayName = displayName;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Returns a lookup key, not text; for example, ADVANCED gives "plan.3".
	 */
	public String getLocalizedDisplayName() {
		return "plan." + this.getId();
	}
	
	/**
	 * Out-of-range ids fall back to UNKNOWN instead of throwing; with nine constants, 9 or -1
	 * gives UNKNOWN and 6 gives FREE_TRIAL_BASIC.
	 */
	public static Plan getPlanById(int planId) {
		Plan plan;
		
		if (planId >= values().length) {
			plan = UNKNOWN;
		} else if (planId < 0) {
			plan = UNKNOWN;
		} else {
			plan = values()[planId];
		}
		
		return plan;
	}
	
	public int getId() {
		return ordinal();
	}
	
	public boolean isFreePlan() {
		return 
			this == Plan.FREE 				||
			this == Plan.FREE_TRIAL_BASIC 	||
			this == Plan.FREE_TRIAL_ADVANCED||
			this == Plan.FREE_TRIAL_EXPERT;
	}
	
	/**
	 * UNKNOWN and PROFESSIONAL pass neither this check nor isFreePlan.
	 */
	public boolean isPaidPlan() {
		return 
			this == Plan.BASIC 				||	
			this == Plan.ADVANCED			||
			this == Plan.EXPERT;
	}
}

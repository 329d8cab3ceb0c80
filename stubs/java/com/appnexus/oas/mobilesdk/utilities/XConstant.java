package com.appnexus.oas.mobilesdk.utilities;

// Stand-in for a class of the ad SDK that the first commit lacks, written from its callers.

public class XConstant {

	public enum ACTION_TYPE {
		MARKET, TEL, SMS, EMAIL, CALENDAR
	}
}

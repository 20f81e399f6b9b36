/*
 * Pairs a user id with the Insights loaded for that user. The constructor stores both through the
 * public setters, which can also replace them later.
 */
package com.lorberix;

import com.lorberix.model.Insights;

public class InsightsLoaded {
	private String mUserId;
	private Insights mInsights;
	
	public InsightsLoaded(String userId, Insights insights) {
		setUserId(userId);
		setInsights(insights);
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		this.mUserId = userId;
	}

	public Insights getInsights() {
		return mInsights;
	}

	public void setInsights(Insights insights) {
		this.mInsights = insights;
	}
}

/*
 * Plain holder of three insight strings, on groups, jobs and education, each set and read on its
 * own; none has a default, so an unset one reads as null.
 */
package com.lorberix.model;

public class Insights {

    private String mGroupInsights;
    private String mJobInsights;
    private String mEducationInsights;

    public String getGroupInsights() {
        return mGroupInsights;
    }

    public void setGroupInsights(String groupInsights) {
        this.mGroupInsights = groupInsights;
    }

    public String getJobInsights() {
        return mJobInsights;
    }

    public void setJobInsights(String jobInsights) {
        this.mJobInsights = jobInsights;
    }

    public String getEducationInsights() {
        return mEducationInsights;
    }

    public void setEducationInsights(String educationInsights) {
        this.mEducationInsights = educationInsights;
    }

}

/*
 * Maps a LinkedIn-style JSON user object onto the LinkedIn schema Person, reading fixed keys plus
 * nested location, positions, educations and start/end dates. Each helper treats a missing or
 * JSON-null key as "leave this field null" and logs any JSONException through LOG.w instead of
 * throwing. A malformed piece therefore drops only that piece: one bad list entry is skipped, and
 * a bad date or company becomes null while the rest of the person is still filled in.
 */
package com.lorberix.model;

import com.google.code.linkedinapi.schema.Company;
import com.google.code.linkedinapi.schema.Education;
import com.google.code.linkedinapi.schema.EndDate;
import com.google.code.linkedinapi.schema.Location;
import com.google.code.linkedinapi.schema.Position;
import com.google.code.linkedinapi.schema.StartDate;
import com.google.code.linkedinapi.schema.xpp.CompanyImpl;
import com.google.code.linkedinapi.schema.xpp.EducationImpl;
import com.google.code.linkedinapi.schema.xpp.EducationsImpl;
import com.google.code.linkedinapi.schema.xpp.EndDateImpl;
import com.google.code.linkedinapi.schema.xpp.LocationImpl;
import com.google.code.linkedinapi.schema.xpp.PersonImpl;
import com.google.code.linkedinapi.schema.xpp.PositionImpl;
import com.google.code.linkedinapi.schema.xpp.PositionsImpl;
import com.google.code.linkedinapi.schema.xpp.StartDateImpl;
import com.lorberix.LOG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkedInPersonFromJsonConverter {

	private static final String TAG = "LinkedInPersonFromJson";
	
	/**
	 * Returns null when the key is absent or JSON null (org.json isNull covers both), and also
	 * when getString throws, so callers never see a JSONException and must accept null for any
	 * string field.
	 */
	private String getStringValue(JSONObject o, String keyName) {
		String val = null;
		if (!o.isNull(keyName)) {
			try {
				val = o.getString(keyName);
			} catch (JSONException e) {
				LOG.w(TAG, "Couldn't parse "+keyName, e);
			} 
		}
		return val;
	}
	
	/**
	 * Each setter gets an independently parsed value, so a failure in one key leaves only that
	 * field null; the call order has no dependencies between steps.
	 */
	public com.google.code.linkedinapi.schema.Person getPerson(JSONObject jsonUser) {
		com.google.code.linkedinapi.schema.Person person = new PersonImpl();
		person.setFirstName(getStringValue(jsonUser, "firstName"));
		person.setLastName(getStringValue(jsonUser, "lastName"));
		person.setHeadline(getStringValue(jsonUser, "headline"));
		person.setSummary(getStringValue(jsonUser, "summary"));
		person.setLocation(getLocation(jsonUser));
		person.setIndustry(getStringValue(jsonUser, "industry"));
		person.setId(getStringValue(jsonUser, "id"));
		person.setPictureUrl(getStringValue(jsonUser, "picture_url"));
		person.setEducations(getEducations(jsonUser));
		person.setPositions(getPositions(jsonUser));
		return person;
	}

	/**
	 * Expects the shape {"positions":{"values":[...]}}. It returns null when "positions" or
	 * "values" is missing, null or of the wrong type, but returns an empty PositionsImpl with
	 * total 0 when "values" is an empty array.
	 */
	private PositionsImpl getPositions(JSONObject jsonUser) {
		PositionsImpl positions = null;
		if (!jsonUser.isNull("positions")) {
			JSONObject position;
			try {
				position = jsonUser.getJSONObject("positions");
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting positions", e);
				return positions;
			}
			if (!position.isNull("values")) {
				JSONArray arrayPosition;
				try {
					arrayPosition = position.getJSONArray("values");
				} catch (JSONException e) {
					LOG.w(TAG, "Exception getting positions", e);
					return positions;
				}
				positions = new PositionsImpl();
				// An entry that is not a JSON object is logged and skipped; the loop continues
				// with the next index.
				for (int i = 0; i<arrayPosition.length(); ++i) {
					try {
						JSONObject jobjPos = arrayPosition.getJSONObject(i);
						positions.getPositionList().add(fromPosition(jobjPos));
					} catch (JSONException e) {
						LOG.w(TAG, "Exception getting position", e);
					}
				}
				// Total is the count actually added, not the array length: a values array of 3
				// whose second element is a string yields 2 positions and total 2.
				positions.setTotal((long) positions.getPositionList().size());
			}
		}
		return positions;
	}

	private Position fromPosition(JSONObject jobjPos) {
		Position pos = new PositionImpl();
		pos.setCompany(getCompany(jobjPos));
		pos.setId(getStringValue(jobjPos, "id"));
		// isCurrent is set only when present, so an absent flag keeps whatever default
		// PositionImpl has.
		if (!jobjPos.isNull("isCurrent")) {
			try {
				pos.setIsCurrent(jobjPos.getBoolean("isCurrent"));
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting isCurrent from position", e);
			}
		}
		pos.setSummary(getStringValue(jobjPos, "summary"));
		pos.setTitle(getStringValue(jobjPos, "title"));
		pos.setStartDate(getStartDate(jobjPos));
		pos.setEndDate(getEndDate(jobjPos));
		return pos;
	}

	/**
	 * A Company is built only from a "company" object that has a non-null "name". A company object
	 * without a name, or a "company" value that is not an object, gives null.
	 */
	private Company getCompany(JSONObject jsonPosition) {
		Company company = null;
		if (!jsonPosition.isNull("company")) {
			JSONObject jsonCompany;
			try {
				jsonCompany = jsonPosition.getJSONObject("company");
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting company from position", e);
				return null;
			}
			if (!jsonCompany.isNull("name")) {
				company = new CompanyImpl();
				try {
					company.setName(jsonCompany.getString("name"));
				} catch (JSONException e) {
					LOG.w(TAG, "Exception getting company name", e);
					company = null;
				}
			}
		}
		return company;
	}

	/**
	 * One try covers both the nested lookup and the name read, so either failure resets location
	 * to null instead of leaving a half-built LocationImpl.
	 */
	private Location getLocation(JSONObject jsonUser) {
		Location location = null;
		if (!jsonUser.isNull("location")) {
			try {
				JSONObject jsonRegion = jsonUser.getJSONObject("location");
				if (!jsonRegion.isNull("name")) {
					location = new LocationImpl();
					location.setName(jsonRegion.getString("name"));
				}
			} catch (JSONException e) {
				LOG.w(TAG, "Exception parsing JSON location: ", e);
				location = null;
			}
		}
		return location;
	}

	/**
	 * Follows the same shape and null/empty rules as getPositions, under the "educations" key.
	 */
	private EducationsImpl getEducations(JSONObject jsonUser) {
		EducationsImpl edus = null;
		if (!jsonUser.isNull("educations")) {
			JSONObject education;
			try {
				education = jsonUser.getJSONObject("educations");
			} catch (JSONException e) {
				LOG.w(TAG, "Exception parsing JSON educations", e);
				return edus;
			}
			if (!education.isNull("values")) {
				JSONArray arrayEducation;
				try {
					arrayEducation = education.getJSONArray("values");
				} catch (JSONException e) {
					LOG.w(TAG, "Exception parsing JSON educations values", e);
					return edus;
				}
				edus = new EducationsImpl();
				for (int i = 0; i<arrayEducation.length(); ++i) {
					try {
						JSONObject jobjEdu = arrayEducation.getJSONObject(i);
						edus.getEducationList().add(fromEducation(jobjEdu));
					} catch (Exception e) {
						LOG.w(TAG, "Exception parsing a JSON education", e);
					}
				}
				edus.setTotal((long) edus.getEducationList().size());
			}
		}
		return edus;
	}

	private Education fromEducation(JSONObject jobjEdu) {
		Education edu = new EducationImpl();
		edu.setDegree(getStringValue(jobjEdu, "degree"));
		edu.setStartDate(getStartDate(jobjEdu));
		edu.setEndDate(getEndDate(jobjEdu));
		edu.setFieldOfStudy(getStringValue(jobjEdu, "fieldOfStudy"));
		edu.setSchoolName(getStringValue(jobjEdu, "schoolName"));
		return edu; 
	}

	/**
	 * Null when "endDate" is absent or not an object; parse errors inside the object are handled
	 * by fromEndDate.
	 */
	private EndDate getEndDate(JSONObject jsonWithEndDate) {
		EndDate date = null;
		if (!jsonWithEndDate.isNull("endDate")) {
			try {
				date = fromEndDate(jsonWithEndDate.getJSONObject("endDate"));
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting endDate", e);
			}
		}
		return date;
	}

	/**
	 * Year and month are each optional, so {"year":2010} gives a date with only the year set. If
	 * either present value fails to read as a long, for example {"year":2010,"month":{}}, the
	 * whole date becomes null rather than keeping the year.
	 */
	private EndDate fromEndDate(JSONObject jsonEndDate) {
		EndDate date;
		try {
			date = new EndDateImpl();
			if (!jsonEndDate.isNull("year")) {
				date.setYear(jsonEndDate.getLong("year"));
			}
			if (!jsonEndDate.isNull("month")) {
				date.setMonth(jsonEndDate.getLong("month"));
			}
		} catch (JSONException e) {
			LOG.w(TAG, "Exception parsing end date", e);
			date = null;
		}
		return date;
	}

	private StartDate getStartDate(JSONObject jsonWithStartDate) {
		StartDate date = null;
		if (!jsonWithStartDate.isNull("startDate")) {
			try {
				date = fromStartDate(jsonWithStartDate.getJSONObject("startDate"));
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting startDate", e);
			}
		}
		return date;
	}

	/**
	 * Same rules as fromEndDate, applied to a start date.
	 */
	private StartDate fromStartDate(JSONObject jsonStartDate) {
		StartDate date;
		try {
			date = new StartDateImpl();
			if (!jsonStartDate.isNull("year")) {
				date.setYear(jsonStartDate.getLong("year"));
			}
			if (!jsonStartDate.isNull("month")) {
				date.setMonth(jsonStartDate.getLong("month"));
			}
		} catch (JSONException e) {
			LOG.w(TAG, "Exception parsing start date", e);
			date = null;
		}
		return date;
	}

}

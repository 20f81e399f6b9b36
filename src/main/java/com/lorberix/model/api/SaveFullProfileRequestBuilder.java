/*
 * Serializes a user id plus the educations and positions of a linkedin-api Person into a UTF-8
 * JSON request body. setUserId and setPerson must be called before build, which reads mPerson with
 * no null check. Each education and each position becomes one JSON object in an array, and dates
 * become nested objects holding month and year as strings. Any JSONException or encoding failure
 * is logged, and build then returns null rather than a partial body.
 */
package com.lorberix.model.api;

import com.google.code.linkedinapi.schema.Company;
import com.google.code.linkedinapi.schema.Education;
import com.google.code.linkedinapi.schema.Educations;
import com.google.code.linkedinapi.schema.Person;
import com.google.code.linkedinapi.schema.Position;
import com.google.code.linkedinapi.schema.Positions;
import com.lorberix.LOG;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveFullProfileRequestBuilder {

    private static final String TAG = "SaveFullProfReqBuilder";
    private String mUserId;
    private Person mPerson;

    public void setUserId(String userId){
        mUserId = userId;
    }

    public void setPerson(Person person){
        mPerson = person;
    }

    public StringEntity build() {  
    	StringEntity entity = null;
    	try {
    		JSONObject jsonUser = new JSONObject();
    		jsonUser.put("id", mUserId);
    		//add educations
    		JSONArray jsonEducationsArray = new JSONArray();

    		// "educations" is written only when the Person reports a positive total; with none,
    		// the body has no "educations" key at all, not an empty array.
    		Educations edus = mPerson.getEducations();
    		if ((edus != null) && (edus.getTotal() > 0L)){
    			List<Education> eduList = edus.getEducationList();

    			for (int i = 0; i < eduList.size(); i++){
    				Education edu = eduList.get(i);
    				JSONObject jsonEducation = new JSONObject();
    				// org.json drops a key whose value is null, so a missing degree, field of
    				// study, id or school name is simply absent.
    				jsonEducation.put("degree", edu.getDegree());

    				// Education dates carry only the year, e.g. {"year":"2010"}; a missing end
    				// date is written as an explicit JSON null.
    				JSONObject jsonEducationDateEnd = new JSONObject();
    				if (edu.getEndDate() != null){
    					jsonEducationDateEnd.put("year", edu.getEndDate().getYear().toString());            
    					jsonEducation.put("endDate", jsonEducationDateEnd);
    				}else{
    					jsonEducation.put("endDate", JSONObject.NULL);            
    				}

    				jsonEducation.put("fieldOfStudy", edu.getFieldOfStudy());
    				jsonEducation.put("id", edu.getId());
    				jsonEducation.put("schoolName", edu.getSchoolName());
    				if (edu.getNotes() != null){
    					jsonEducation.put("notes", edu.getNotes());
    				}

    				if (edu.getStartDate() != null){
    					JSONObject jsonEducationDateStart = new JSONObject();
    					jsonEducationDateStart.put("year", edu.getStartDate().getYear().toString());            
    					jsonEducation.put("startDate", jsonEducationDateStart);
    				}else{
    					jsonEducation.put("startDate", JSONObject.NULL);            
    				}

    				jsonEducationsArray.put(jsonEducation);
    			}
    			jsonUser.put("educations", jsonEducationsArray);
    		}
    		
    		//add positions
    		JSONArray jsonPositionsArray = new JSONArray();

    		Positions positions = mPerson.getPositions();
    		// Same rule as for educations: with no positions the "positions" key is left out.
    		if ((positions != null) && (positions.getTotal() > 0L)){

    			List<Position> posList = positions.getPositionList();

    			for (int i = 0; i < posList.size(); i++){
    				Position pos = posList.get(i);
    				JSONObject jsonPosition = new JSONObject();
    				Company company = pos.getCompany();

    				// With no company the "company" key is left out rather than set to null.
    				if (company != null){
    					jsonPosition.put("company", company.getName()); 
    				}

    				jsonPosition.put("id", pos.getId());        

    				jsonPosition.put("isCurrent", pos.isIsCurrent());
    				jsonPosition.put("summary", pos.getSummary());
    				jsonPosition.put("title", pos.getTitle());


    				if (pos.getEndDate() != null){
    					// fHasData records whether a month or a year was found. An end date with
    					// neither leaves "endDate" out entirely, while a null end date writes JSON
    					// null. Example: month 6 and no year give {"month":"6"}.
    					boolean fHasData = false;
    					JSONObject jsonPositionDateEnd = new JSONObject();
    					if (pos.getEndDate().getMonth() != null){
    						jsonPositionDateEnd.put("month", pos.getEndDate().getMonth().toString()); 
    						fHasData = true;
    					}

    					if (pos.getEndDate().getYear() != null){
    						jsonPositionDateEnd.put("year", pos.getEndDate().getYear().toString()); 
    						fHasData = true;
    					}

    					if (fHasData){
    						jsonPosition.put("endDate", jsonPositionDateEnd);
    					}
    				}else{
    					jsonPosition.put("endDate", JSONObject.NULL);
    				}

    				// Start dates follow the same three cases as end dates: nested object, key
    				// left out, or explicit JSON null.
    				if (pos.getStartDate() != null){
    					boolean fHasData = false;
    					JSONObject jsonPositionDateStart = new JSONObject();
    					if (pos.getStartDate().getMonth() != null){
    						jsonPositionDateStart.put("month", pos.getStartDate().getMonth().toString()); 
    						fHasData = true;
    					}

    					if (pos.getStartDate().getYear() != null){
    						jsonPositionDateStart.put("year", pos.getStartDate().getYear().toString()); 
    						fHasData = true;
    					}

    					if (fHasData){
    						jsonPosition.put("startDate", jsonPositionDateStart);
    					}
    				}else{
    					jsonPosition.put("startDate", JSONObject.NULL);
    				}

    				jsonPositionsArray.put(jsonPosition);

    			}
    			jsonUser.put("positions", jsonPositionsArray);
    		}
    		
    		// Logs the whole body at debug level before it is encoded.
    		LOG.d(TAG, "json=" + jsonUser.toString());
    		
    		// UTF-8 is given explicitly so that non-ASCII names, titles and summaries keep their
    		// characters.
    		entity = new StringEntity(jsonUser.toString(), "UTF-8");
    	}catch(JSONException e){
    		LOG.w(TAG, "Exception", e);
    	} catch (UnsupportedEncodingException e) {
    		LOG.w(TAG, "Exception", e);
		}
    	
    	return entity;
    }
}

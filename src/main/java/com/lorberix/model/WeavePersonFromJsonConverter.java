package com.lorberix.model;

import com.lorberix.LOG;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Helper class for turning JSON from the weave API into persons and profile entries. */
public class WeavePersonFromJsonConverter {
	private static final String TAG = "WeavePersonFromJson";

	/**
	 * Returns null when "user" is absent, null or not an object. Otherwise the nested object is
	 * parsed.
	 */
	public Person getUser (JSONObject jobj) {
		Person user = null;

		JSONObject jsonUser = null;

		if ( !jobj.isNull("user")) {
			try {
				jsonUser = jobj.getJSONObject("user");
			}
			catch (JSONException je) {
				LOG.e(TAG, "Exception getting user JSON ", je);
				return user;
			}
		}
		else {
			return user;
		}
		
		user = parsePerson (jsonUser);
		
		return user;
  }
	
	/**
	 * Every field is optional. A malformed field is logged and skipped, so a partially filled
	 * Person is still returned.
	 */
	public Person parsePerson (JSONObject jsonUser) {
		
		Person user = new Person() ;
		
		// user's app specific id
		try {
			user.setId(jsonUser.getString("id"));
		} catch (JSONException e) {
			LOG.w(TAG, "Exception getting ids", e);
		}

		if (!jsonUser.isNull("unreads")) {
			try {
				int unreads = jsonUser.getInt("unreads");
                user.setUnread(unreads);
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting unreads", e);
			}
		} else {
            // Missing counters fall back to 0 or false explicitly. A malformed counter leaves the
            // Person's default untouched.
            user.setUnread(0);
        }

		if (!jsonUser.isNull("yeses")) {
			try {
				int yeses = jsonUser.getInt("yeses");
                user.setAccepted(yeses > 0);
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting yeses", e);
			}
		} else {
            user.setAccepted(false);
        }

		if (!jsonUser.isNull("passes")) {
			try {
				int passes = jsonUser.getInt("passes");
                user.setPassedBefore(passes > 0);
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting passes", e);
			}
		} else {
            user.setPassedBefore(false);
        }

		// The name is built from whichever parts are present: "first last", first alone, or last
		// alone. It stays null when both are missing.
		String name = null;
		if (!jsonUser.isNull("first_name")) {
			try {
				name = jsonUser.getString("first_name");
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting first name", e);
			}		
		}
		if (!jsonUser.isNull("last_name")) {
			try {
				if(name == null){
					name = jsonUser.getString("last_name");
				} else {
					name = name + " " + jsonUser.getString("last_name");
				}
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting last name", e);
			}		
		}
		user.setFullName(name);
		
		if (!jsonUser.isNull("summary")) {
			try {
				user.setSummary(jsonUser.getString("summary"));
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting summary", e);
			}
		}

		// Summary is parsed first because it is the fallback here. With an empty blurb, the
		// trimmed summary's first line is used; for example "  Hi\nmore" gives "Hi". The fallback
		// only runs when "blurb_text" is present but empty.
		if (!jsonUser.isNull("blurb_text")) {
			try {
				String blurb =  jsonUser.getString("blurb_text");
				if (blurb == null || blurb.length() == 0){
					blurb = user.getSummary();
					if(blurb != null){
					// get first line of summary if we don't have a listed blurb
					blurb = blurb.trim();
					blurb = blurb.split("\n")[0];
					}
				}
				user.setBlurb(blurb);
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting blurb", e);
			}
		}
		
		if (!jsonUser.isNull("region")) {
			try {
				user.setRegion(jsonUser.getString("region"));
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting region", e);
			}
		}

		if (!jsonUser.isNull("headline")) {
			try {
				user.setJobTitle(jsonUser.getString("headline"));
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting headline", e);
			}
		}

		if (!jsonUser.isNull("picture_url")) {
				try {
					user.setPictureURL(jsonUser.getString("picture_url"));
				} catch (JSONException e) {
					LOG.w(TAG, "Exception getting picture URL", e);
				}		
		}

		if (!jsonUser.isNull("last_seen_at")) {
			try {
				// The server sends seconds. Multiplying by 1000 gives the milliseconds Date
				// expects; for example 1500 becomes 1500000.
				Long ldate = jsonUser.getLong("last_seen_at");
				ldate *= 1000;
				Date date = new Date(ldate);
				user.setLastSeenAt(date);
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting Last Seen date", e);
			}
		}
		
		if (!jsonUser.isNull("distance")) {
			try {
				user.setDistance(jsonUser.getDouble("distance"));
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting Last Seen date", e);
			}
		}
		// One bad element drops the whole list, because the catch surrounds the loop.
		if (!jsonUser.isNull("prev_jobs")) {
			try {
				List<String> previousJobs = new ArrayList<String>();
				JSONArray jobs = jsonUser.getJSONArray("prev_jobs");
				for(int j = 0; j < jobs.length(); j++){
					String job = jobs.getString(j);
					previousJobs.add(job);
				}
				user.setPreviousJobs(previousJobs);
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting previous jobs");
			}
		}

		if (!jsonUser.isNull("edus")) {
			try {
				List<String> edus = new ArrayList<String>();
				JSONArray jsonEdus = jsonUser.getJSONArray("edus");
				for(int j = 0; j < jsonEdus.length(); j++){
					String edu = jsonEdus.getString(j);
					edus.add(edu);
				}
				user.setEducation(edus);
			} catch (JSONException e) {
				LOG.w(TAG, "Exception getting education");
			}
		}
		
		return user;
	}
	
	/**
	 * Returns null when "educations" is missing. Otherwise it returns a list, possibly empty.
	 * Entries that are not objects are skipped, and bad fields inside an entry are left unset.
	 */
	public List<DataEntry> getEducation (JSONObject jobj) {
        ArrayList<DataEntry> educationArray = new ArrayList<DataEntry>();

        JSONArray arrayEducation = null;
        JSONObject jsonEdu = null;

        try {
            arrayEducation = jobj.getJSONArray("educations");
        }
        catch (JSONException je) {
            LOG.w(TAG, "Exception getting educations", je);
            return null;
        }
        
        for (int j = 0; j < arrayEducation.length(); j++) {
            try {
                jsonEdu = arrayEducation.getJSONObject(j);
            }
            catch (JSONException je) {
                LOG.w(TAG, "Exception getting education", je);
                continue;
            }

            DataEntry education = new DataEntry();

            if ( !jsonEdu.isNull("title")) {
                try {
                    education.setTitle(jsonEdu.getString("title"));
                }
                catch (JSONException je) {
                    LOG.w(TAG, "Exception getting title", je);
                }
            }
            if ( !jsonEdu.isNull("subtitle")) {
                try {
                    education.setSubtitle(jsonEdu.getString("subtitle"));
                }
                catch (JSONException je) {
                    LOG.w(TAG, "Exception getting subtitle", je);
                }
            }
            if ( !jsonEdu.isNull("date_range")) {
                try {
                    education.setDateRange(jsonEdu.getString("date_range"));
                }
                catch (JSONException je) {
                    LOG.w(TAG, "Exception getting date range", je);
                }
            }
            if ( !jsonEdu.isNull("description")) {
                try {
                    education.setDescription(jsonEdu.getString("description"));
                }
                catch (JSONException je) {
                    LOG.w(TAG, "Exception getting description", je);
                }
            }
            educationArray.add(education);
        }
        return educationArray;
  }
	
	/**
	 * Same contract as getEducation, applied to the "positions" array.
	 */
	public List<DataEntry> getPositions (JSONObject jobj) {
        ArrayList<DataEntry> positionArray = new ArrayList<DataEntry>();

        JSONArray arrayPosition = null;
        JSONObject jsonPosition = null;

        try {
            arrayPosition = jobj.getJSONArray("positions");
        }
        catch (JSONException je) {
            LOG.w(TAG, "Exception getting positions", je);
            return null;
        }
        
        for (int j = 0; j < arrayPosition.length(); j++) {
            try {
                jsonPosition = arrayPosition.getJSONObject(j);
            }
            catch (JSONException je) {
                LOG.w(TAG, "Exception getting position", je);
                continue;
            }

            DataEntry position = new DataEntry();

            if ( !jsonPosition.isNull("title")) {
                try {
                    position.setTitle(jsonPosition.getString("title"));
                }
                catch (JSONException je) {
                    LOG.w(TAG, "Exception getting title", je);
                }
            }
            if ( !jsonPosition.isNull("subtitle")) {
                try {
                    position.setSubtitle(jsonPosition.getString("subtitle"));
                }
                catch (JSONException je) {
                    LOG.w(TAG, "Exception getting subtitle", je);
                }
            }
            if ( !jsonPosition.isNull("date_range")) {
                try {
                    position.setDateRange(jsonPosition.getString("date_range"));
                }
                catch (JSONException je) {
                    LOG.w(TAG, "Exception getting date range", je);
                }
            }
            if ( !jsonPosition.isNull("description")) {
                try {
                    position.setDescription(jsonPosition.getString("description"));
                }
                catch (JSONException je) {
                    LOG.w(TAG, "Exception getting description", je);
                }
            }
            positionArray.add(position);
        }
        return positionArray;
  }
}

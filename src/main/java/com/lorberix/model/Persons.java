package com.lorberix.model;

import android.location.Location;

import com.lorberix.CommonGroupsLoaded;
import com.lorberix.FullCommonConnectionsLoaded;
import com.lorberix.GroupNameSet;
import com.lorberix.InsightsLoaded;
import com.lorberix.LOG;
import com.lorberix.LocalStore;
import com.lorberix.LocationChanged;
import com.lorberix.PersonConnectionsLoaded;
import com.lorberix.PersonsLoaded;
import com.lorberix.PersonsReset;
import com.lorberix.WeaveApplication;
import com.lorberix.model.api.WeaveApi;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the people feed for the signed-in user, the ids already sent to the server as excludes,
 * and the ids swiped away locally. Results reach the UI only through EventBus events.
 */
public class Persons {
	private static final String TAG = "Persons";

	/**
	 * Five minutes in milliseconds (5 * 60 * 1000 = 300000). Location fixes closer together than
	 * this do not start a new load.
	 */
	private static final long MIN_TIME_BETWEEN_LOCATION_TRIGGERED_UPDATES = 5 * 60 * 1000;

	private static Persons mPersonsInstance;

	private WeaveApplication mApp;
	private WeaveApi mWeaveApi;

	private Boolean mLoading = false;
	private LinkedHashMap<String, Person> mPersons = null;
	private Map<String, Person> mExcludes = new HashMap<String, Person>();
	private Location mLastLocation;

	private boolean mFiltered;
	private Set<String> mSwiped = new HashSet<String>();

	private Boolean mShouldReload = false;

	private Persons(WeaveApplication app) {
		mApp = app;
		mWeaveApi = mApp.weaveApi;
	}

	/**
	 * Lazily creates one shared instance. The app passed on later calls is ignored.
	 */
	public static synchronized Persons getInstance(WeaveApplication app) {
		if (mPersonsInstance == null) {
			mPersonsInstance = new Persons(app);
		}
		return mPersonsInstance;
	}
	
	public boolean isLoading() {
		// Also reports loading before the first load has created the map, so callers wait rather
		// than read a null map.
		return mLoading || (mPersons == null);
	}

	/**
	 * Starts at most one fetch at a time. A reload request raised by a location change is taken
	 * here and cleared here, so it is consumed once.
	 */
	public void load() {
		final boolean isReloadCall;
		synchronized (mShouldReload) {
			synchronized (mLoading) {
				if (mLoading) return;
				isReloadCall = mShouldReload;
				if (mShouldReload) mShouldReload = false;
				mLoading = true;
			}
		}

		// The map is created before the request, so getPersons can lock and iterate it while the
		// fetch is in flight.
		if (mPersons == null) {
			mPersons = new LinkedHashMap<String, Person>();
		}

		LocalStore.UserData userData = mApp.localstore.loadUserData();
		String id = userData.id;
		// With no signed-in user there is nothing to fetch. The flag is cleared so a later call
		// can retry.
		if (id == null) {
			synchronized (mLoading) {
				mLoading = false;
			}
		} else {
			// mExcludes grows with every person received and is sent back with each request. A
			// full reset clears it.
			mWeaveApi.getPeople(id, mExcludes, new WeaveApi.GetPeopleCallback() {
				@Override 
				public void onSuccess(List<Person> persons, String tagName, String tagTitle, String tagId, boolean filtered) {
					setFiltered(filtered);
					// A reset while this request was out dropped the feed, and these people with it.
					if (mPersons == null) {
						return;
					}
					synchronized (mPersons) {
						// A reload empties the map, so people from the old location drop out.
						// Ordinary loads append to the existing map.
						if (isReloadCall) {
							mPersons.clear();
						}
						// An empty response empties the feed even on a non-reload call.
						if (persons.size() == 0) {
							mPersons.clear();
						}
						for (Person person : persons) {
							String id = person.getId();
							mExcludes.put(id, person);						
							mPersons.put(id, person);
						}
					}
					synchronized (mLoading) {
						mLoading = false;
						EventBus.getDefault().post(new GroupNameSet(tagName));
						// The reload flag goes with the event, so listeners can replace their list
						// instead of appending.
						EventBus.getDefault().post(new PersonsLoaded(persons, isReloadCall));
					}
				}
				
				@Override
				public void onFailure(final String message) {
					// A failed reload puts the request back, so the next load is still treated as
					// a reload.
					if(isReloadCall) {
						mShouldReload = true;
					}
					synchronized (mLoading) {
						mLoading = false;
					}
				}
			});
		}
	}
	
	/**
	 * Returns a new list in insertion order, leaving out swiped ids. Edits to it do not touch the
	 * feed.
	 */
	public List<Person> getPersons() {
		Set<String> addedIds = new HashSet<String>();
		List<Person> filteredPeople = new ArrayList<Person>();
		synchronized (mPersons) {
			for (Map.Entry<String, Person> entry : mPersons.entrySet()) {
				String id = entry.getKey();
				if (!addedIds.contains(id) && !mSwiped.contains(id)) {
					filteredPeople.add(entry.getValue());
					addedIds.add(id);
				}
			}
			return filteredPeople;
		}
	}

	/**
	 * Swipes are only remembered in memory. They are never cleared here, not even by reset.
	 */
	public void markAsSwiped(Person person) {
		LOG.d(TAG, "Marking id: " + person.getId() + " as swiped.");
		mSwiped.add(person.getId());
	}

	/**
	 * Every location change marks a reload as pending. The fetch itself is throttled, so the
	 * pending flag can wait for a later load call.
	 */
	public void onEvent(LocationChanged ev) {
		Location location = ev.getLocation();
		synchronized (mShouldReload) {
			mShouldReload = true;
		}
		String id = getUserId();

		if (id != null) {
			if (mLastLocation == null || location.getTime() - mLastLocation.getTime() > MIN_TIME_BETWEEN_LOCATION_TRIGGERED_UPDATES) {
				mLastLocation = location;
				load();
			}
		}
	}

	private String getUserId() {
		LocalStore.UserData userData = mApp.localstore.loadUserData();
		return userData.id;
	}

	/**
	 * A partial reset keeps the exclude list, so people already received are not served again.
	 */
	public void reset(boolean full) {
		if (full) {
				mExcludes = new HashMap<String, Person>();
		}
		mLastLocation = null;
		mPersons = null;
		mLoading = false;
		EventBus.getDefault().post(new PersonsReset());
	}

	public void loadBasicConnectionInfo(final Person person) {
		loadBasicConnectionInfo(person, null);
	}

	/**
	 * A null limit is passed straight to the API.
	 */
	public void loadBasicConnectionInfo(final Person person, Integer limit) {
		WeaveApi.GetCommonConnectionsCallback callback = new WeaveApi.GetCommonConnectionsCallback() {
			@Override
			public void onSuccess(List<String> connections, int connectionsCount) {
				person.setDisplayConnectionUrls(connections);
				person.setConnectionsCount(connectionsCount);
				person.setConnectionsLoaded(true);
				EventBus.getDefault().post(new PersonConnectionsLoaded(person));
			}

			@Override
			public void onFailure(String message) {
				LOG.w(TAG, "Failure: " + message);
			}
		};
		mApp.weaveApi.getCommonConnections(getUserId(), person.getId(), limit, callback);
	}

	public void getConnections(String suggestId) {
		LOG.d(TAG, "Calling into GetConnections()");
		String curId = getUserId();
		mApp.weaveApi.getFullCommonConnections(curId, suggestId, new WeaveApi.GetFullCommonConnectionsCallback() {
			@Override
			public void onSuccess(List<Person> persons) {
				EventBus.getDefault().post(new FullCommonConnectionsLoaded(persons));
			}

			@Override
			public void onFailure(String message) {
				LOG.e(TAG, "failed on Weave GetConnections call with msg :" + message);
			}
		});
	}

	public void getInsights(final String userId) {
		String curId = getUserId();
		mApp.weaveApi.getCommonInsights(curId, userId, new WeaveApi.InsightsCallback() {
			@Override
			public void onSuccess(Insights insights) {
				EventBus.getDefault().post(new InsightsLoaded(userId, insights));
			}

			@Override
			public void onFailure(String message) {
				LOG.e(TAG, "Failed to get common insights: " + message);
			}
		});
	}


	public void loadCommonGroups(final String userId) {
		mApp.weaveApi.getCommonGroups(getUserId(), userId, new WeaveApi.GetCommonGroupsCallback() {
			@Override
			public void onSuccess(List<String> tags, int count) {
				EventBus.getDefault().post(new CommonGroupsLoaded(userId, tags, count));
			}

			@Override
			public void onFailure(String message) {
				LOG.e(TAG, "Failed to get common groups: " + message);
			}
		});
	}

	public boolean isFiltered() {
		return mFiltered;
	}

	public void setFiltered(boolean filtered) {
		this.mFiltered = filtered;
	}
	
}

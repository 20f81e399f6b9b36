/*
 * Keeps one shared, paged list of matches for the signed-in user, each match paired with the
 * DotState the API returned for it. load requests the current page for the id from local storage
 * and appends the results; loadNextPage advances the page first. An empty page or a failed request
 * clears the more-pages flag, and reset puts the same instance back to page 1 with an empty list.
 */
package com.lorberix.model;

import android.util.Pair;

import com.lorberix.LOG;
import com.lorberix.LocalStore;
import com.lorberix.WeaveApplication;
import com.lorberix.model.api.WeaveApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MatchList {

	public static final String TAG = "MatchList";

	private WeaveApplication mApp;
	private WeaveApi mWeaveAPI;
	private static MatchList sMatchListModel;

	private int mPage = 1;
	private boolean mHasMorePages = true;
	
	private ArrayList<Pair<Person, DotState>> mMatchList; 
	
	/**
	 * Starts true and is set false as soon as load is called, before any response arrives; only
	 * reset sets it true again.
	 */
	private boolean mNeedsLoad = true;

	private MatchList(WeaveApplication app) {
		mApp = app;
		mWeaveAPI = mApp.weaveApi;
		
		mMatchList = new ArrayList<Pair<Person, DotState>>();
	}

	public void load(LoadCallback callback) {
		mNeedsLoad = false;
		
		LocalStore.UserData userdata= mApp.localstore.loadUserData();

		mWeaveAPI.getMatches(userdata.id,mPage, new WeaveApi.GetMatchesCallback() {
			@Override
			public void onSuccess(List<Person> persons, Map<Person, DotState> dots) {
				// store the persons
				for (Person person : persons) {
					// dots.get relies on Person.equals and hashCode, which compare only ids; a
					// person with no entry is stored paired with a null DotState.
					mMatchList.add(new Pair<Person, DotState>(person, dots.get(person)));
				}

				LOG.d(TAG, String.format("Search returned a list of %d users. Total size = %d", persons.size(), mMatchList.size()));

				// An empty page ends paging, so callers should stop calling loadNextPage once
				// hasMorePages is false.
				if (persons.size() == 0) {
					LOG.d(TAG, "Calling onNoMore()");
					mHasMorePages = false;

					callback.onNoMore();
				} else {
					LOG.d(TAG, "Calling onComplete()");
					callback.onComplete(persons);
				}
			}

			@Override
			public void onFailure(String message) {
				LOG.e(TAG, "failed on Weave get matches call.");
				mHasMorePages = false;

				// A failed request is reported the same way as an exhausted list, through
				// onNoMore.
				callback.onNoMore();
			}
		});
	}

	public void loadNextPage(LoadCallback callback) {
		// Pages start at 1, so the first loadNextPage after load requests page 2.
		mPage++;

		load(callback);
	}

	public ArrayList<Pair<Person, DotState>> getMatchList() {
		return mMatchList;
	}
	public boolean hasMorePages() {
		return mHasMorePages;
	}
	
	public boolean needsLoad() { return mNeedsLoad; }

	/**
	 * Created lazily on first call; later calls return the existing instance and ignore their app
	 * argument.
	 */
	public static MatchList get(WeaveApplication app) {
		if (sMatchListModel == null) {
			sMatchListModel = new MatchList(app);
		}

		return sMatchListModel;
	}

	public static void reset() {
		if (sMatchListModel != null) {
			sMatchListModel.mMatchList.clear();
			sMatchListModel.mPage = 1;
			sMatchListModel.mHasMorePages = true;
			sMatchListModel.mNeedsLoad = true;
		}
	}

	public interface LoadCallback {
		public void onComplete(List<Person> persons);
		public void onNoMore();
	}
}

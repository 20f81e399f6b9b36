/*
 * Runs the chat screen between the signed-in user and one person. The person comes in the fragment
 * arguments, and the user's own id and name are read from local storage. On each resume, startChat
 * asks the server for the chat's channel ids and history. setupChat then fills the shared message
 * list on the UI thread and opens the push channels. sendMessage runs on a worker thread: it waits
 * on a lock condition for the push setup to finish, sends over the push channel, then logs the
 * message to the server. Incoming push messages and insights events are added to the screen on the
 * UI thread.
 */
package com.lorberix.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.lorberix.ActivityTracker;
import com.lorberix.Assert;
import com.lorberix.ChatHeaderClicked;
import com.lorberix.ChatSendClicked;
import com.lorberix.CircleDrawable;
import com.lorberix.InsightsLoaded;
import com.lorberix.LOG;
import com.lorberix.LocalStore;
import com.lorberix.R;
import com.lorberix.WeaveApplication;
import com.lorberix.activity.FullProfileActivity;
import com.lorberix.model.ChatAdapter;
import com.lorberix.model.Insights;
import com.lorberix.model.MatchList;
import com.lorberix.model.Message;
import com.lorberix.model.Person;
import com.lorberix.model.Persons;
import com.lorberix.model.api.PusherAPI;
import com.lorberix.model.api.WeaveApi;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class ChatFragment extends Fragment {
	private final static String TAG = "ChatFragment";
	/**
	 * Created in onActivityCreated with no picture URLs, then replaced by initializeChatAdapter
	 * with one that wraps the same mMessages list.
	 */
	ChatAdapter mAdapter;
	EditText mText;
	private ListView mListView;
	/**
	 * After onActivityCreated creates it, this list is changed only inside runnables posted to the
	 * UI thread, so the adapter never sees it change from another thread.
	 */
	ArrayList<Message> mMessages;

	WeaveApplication mApp = null;
	WeaveApi mWeaveApi = null;
	String myURL = null;
	Person mPerson = null;

	PusherAPI mPusher = null;
	/**
	 * Filled from setupChat's server reply; a null field in the reply leaves the value from an
	 * earlier setup in place.
	 */
	String mChannelSend = null;
	String mChannelReceive = null;

	String mUserId = null;
	String mUserName = null;

	/**
	 * Guards mPushready and mWasSignalled between the push setup callback and sender threads.
	 */
	final ReentrantLock mLock = new ReentrantLock();

	/**
	 * Recreated on every resume and set to null on pause, so a sender thread seeing null returns
	 * without sending.
	 */
	Condition mPushready = null;

	/**
	 * A Condition does not remember a signal given before anyone waits, so this flag lets
	 * waitForPusher skip the wait when setup already completed.
	 */
	boolean mWasSignalled = false;

	Button mSendButton = null;
	View mLoadingView = null;
	
    private DisplayImageOptions mImageOptions;
    
    private static final String DATE_FORMAT_STRING = "MMM dd, yyyy, hh:mm a";

	/**
	 * View ids for the dynamically added insight rows, used both to find old rows for removal and
	 * as RelativeLayout anchors for the next row.
	 */
	private static final int INSIGHTS_GROUPS_IMAGE_ID = 101;
	private static final int INSIGHTS_JOBS_IMAGE_ID = 102;
	private static final int INSIGHTS_EDU_IMAGE_ID = 103;
	private static final int INSIGHTS_GROUPS_TEXT_ID = 201;
	private static final int INSIGHTS_JOBS_TEXT_ID = 202;
	private static final int INSIGHTS_EDU_TEXT_ID = 203;

	public ChatFragment() {
		// The instance and its fields survive activity recreation, so onAttach runs again on the
		// same object.
		setRetainInstance(true);
	}
	
	public static ChatFragment newInstance(Person p) {
		ChatFragment f = new ChatFragment();
		Bundle args = new Bundle();
		// The key must match the one onAttach reads back.
		args.putSerializable("com.lorberix.extra.PERSON", p);
		f.setArguments(args);
		return f;
	}
	public Person getPerson(){
		return mPerson;
	}
	public interface KeyboardCallback {
		public void isKeyboardShown(boolean showing);
	}

	/**
	 * EventBus delivers this on the main thread only while registered, between onResume and
	 * onPause; events for any other user id are ignored.
	 */
	public void onEventMainThread(final InsightsLoaded ev) {
		if (mPerson == null) {
			LOG.w(TAG, "mPerson was null");
		}
		else if (ev.getUserId().equals(mPerson.getId())) {
			setupInsights(ev.getInsights());	
		}
	}
	
	/**
	 * Builds up to three rows under the person picture, each an icon plus text, chaining each row
	 * BELOW the previous one. For example, with no group text, the jobs row anchors to
	 * person_picture and the education row anchors to INSIGHTS_JOBS_TEXT_ID.
	 */
	private void setupInsights(final Insights insights) {
		RelativeLayout topLayout;
		ImageView imageView;
		TextView textView;
		
		Context context = this.getActivity();
		
		topLayout = (RelativeLayout) this.getView().findViewById(R.id.top_panel);
		// Each resume loads the insights again, so the rows of an earlier load are removed first.
		for (int id : new int[] {INSIGHTS_GROUPS_IMAGE_ID, INSIGHTS_GROUPS_TEXT_ID, INSIGHTS_JOBS_IMAGE_ID,
				INSIGHTS_JOBS_TEXT_ID, INSIGHTS_EDU_IMAGE_ID, INSIGHTS_EDU_TEXT_ID}) {
			topLayout.removeView(topLayout.findViewById(id));
		}
		int padding = this.getResources().getDimensionPixelSize(R.dimen.insights_padding);
		// Anchor for the first row that gets added; it advances to each added row's text id.
		int lastId = R.id.person_picture;

		// Add insights for group association		
		String groupAssociations = insights.getGroupInsights();
		if (groupAssociations != null && groupAssociations.length() > 0) {
			imageView = new ImageView(context);
			imageView.setImageResource(R.drawable.ic_insights_group);
			imageView.setId(INSIGHTS_GROUPS_IMAGE_ID);
			RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
		            ViewGroup.LayoutParams.WRAP_CONTENT,
		            ViewGroup.LayoutParams.WRAP_CONTENT
		    );
			imageViewParams.addRule(RelativeLayout.BELOW, lastId);
			imageView.setLayoutParams(imageViewParams);
			imageView.setPadding(padding, padding, padding, padding);
			topLayout.addView(imageView);

			textView = new TextView(context);
			textView.setId(INSIGHTS_GROUPS_TEXT_ID);
			textView.setText(groupAssociations);
			textView.setPadding(0, padding, padding, padding);
			RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
		            ViewGroup.LayoutParams.WRAP_CONTENT
		    );
			// The text sits right of its icon, stretches to the parent's right edge, and uses the
			// same BELOW anchor as the icon, so both share one row.
			textViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			textViewParams.addRule(RelativeLayout.RIGHT_OF, INSIGHTS_GROUPS_IMAGE_ID);
			textViewParams.addRule(RelativeLayout.BELOW, lastId);
			textView.setLayoutParams(textViewParams);
			topLayout.addView(textView);

			lastId = INSIGHTS_GROUPS_TEXT_ID;				
		}
		
		// Add insights for common jobs
		String commonJobs = insights.getJobInsights();
		if (commonJobs != null && commonJobs.length() > 0) {
			imageView = new ImageView(context);
			imageView.setImageResource(R.drawable.ic_insights_work);
			imageView.setId(INSIGHTS_JOBS_IMAGE_ID);
			imageView.setPadding(padding, padding, padding, padding);
			RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
		            ViewGroup.LayoutParams.WRAP_CONTENT,
		            ViewGroup.LayoutParams.WRAP_CONTENT
		    );
			imageViewParams.addRule(RelativeLayout.BELOW, lastId);
			imageView.setLayoutParams(imageViewParams);
			topLayout.addView(imageView);
			
			textView = new TextView(context);
			textView.setId(INSIGHTS_JOBS_TEXT_ID);
			textView.setText(commonJobs);
			textView.setPadding(0, padding, padding, padding);
			RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
		            ViewGroup.LayoutParams.WRAP_CONTENT
		    );
			textViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			textViewParams.addRule(RelativeLayout.RIGHT_OF, INSIGHTS_JOBS_IMAGE_ID);
			textViewParams.addRule(RelativeLayout.BELOW, lastId);
			textView.setLayoutParams(textViewParams);
			topLayout.addView(textView);
			
			lastId = INSIGHTS_JOBS_TEXT_ID;				
		}
		
		// Add insights for common education
		String commonEducations = insights.getEducationInsights();
		if (commonEducations != null && commonEducations.length() > 0) {
			imageView = new ImageView(context);
			imageView.setImageResource(R.drawable.ic_insights_edu);
			imageView.setId(INSIGHTS_EDU_IMAGE_ID);
			imageView.setPadding(padding, padding, padding, padding);
			RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
		            ViewGroup.LayoutParams.WRAP_CONTENT,
		            ViewGroup.LayoutParams.WRAP_CONTENT
		    );
			imageViewParams.addRule(RelativeLayout.BELOW, lastId);
			imageView.setLayoutParams(imageViewParams);
			topLayout.addView(imageView);
			
			textView = new TextView(context);
			textView.setId(INSIGHTS_EDU_TEXT_ID);
			textView.setText(commonEducations);
			textView.setPadding(0, padding, padding, padding);
			RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
		            ViewGroup.LayoutParams.WRAP_CONTENT
		    );
			textViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			textViewParams.addRule(RelativeLayout.RIGHT_OF, INSIGHTS_EDU_IMAGE_ID);
			textViewParams.addRule(RelativeLayout.BELOW, lastId);
			textView.setLayoutParams(textViewParams);
			topLayout.addView(textView);			
		}
	}

	/**
	 * Called from network callbacks that can arrive after detach, so it only touches mLoadingView,
	 * set in onCreateView, while an activity is attached.
	 */
	private void setLoading(boolean fOn) {
		LOG.d(TAG, "setLoading = " + fOn);
		if (getActivity() != null) {
			LOG.d(TAG, "setting loading " + fOn);
			mLoadingView.setVisibility(fOn ? View.VISIBLE : View.GONE);
		} else {
			LOG.d(TAG, "Not setting loading as activity is null");
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fetch our stuff.
		mApp = ((WeaveApplication) getActivity().getApplication());
		mWeaveApi = mApp.weaveApi;
		mPerson = (Person) getArguments().getSerializable("com.lorberix.extra.PERSON");
		
		final Resources res = activity.getResources();
		// Draws every loaded picture as a CircleDrawable on dark grey. It throws for targets that
		// do not wrap an ImageView; the only image shown here goes into the person_picture
		// ImageView.
		BitmapDisplayer bd = new BitmapDisplayer() {																 
			public void display(final Bitmap bitmap, final ImageAware imageAware, final LoadedFrom loadedFrom) {
				if (imageAware instanceof ImageViewAware) {
					imageAware.setImageDrawable(new CircleDrawable(bitmap, res.getColor(R.color.weave_dark_grey), 0));
				} else {
					throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
				}
			}
		};
		
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inDensity = 0;
		bfo.inDither = false;
		bfo.inInputShareable = true;
		bfo.inJustDecodeBounds = false;
		bfo.inPreferQualityOverSpeed = false;
		// Decodes in full 32-bit colour; most other fields are left at their default values.
		bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bfo.inPurgeable = true;
		bfo.inSampleSize = 0;
		bfo.inScaled = true;
		bfo.inScreenDensity = 0;
		bfo.inTargetDensity = 0;
		bfo.inTempStorage = null;
		bfo.mCancel = false;
		bfo.outHeight = 0;
		bfo.outMimeType = null;
		bfo.outWidth = 0;

		// Pictures are cached in memory only, not on disk, and are scaled down by powers of two to
		// fit the view.
		mImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(false)
			.considerExifParams(false)
			.decodingOptions(bfo)
			.delayBeforeLoading(0)
			.displayer(bd)
			.extraForDownloader(null)
			.handler(null)
			.showImageForEmptyUri(null)
			.showImageOnLoading(null)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.postProcessor(null)
			.preProcessor(null)
			.resetViewBeforeLoading(false)
			.build();
	}
	
	public void onStart() {
		super.onStart();
		// onResume also registers this fragment; clearReferences later removes it only if it is
		// still the current one.
		WeaveApplication.setCurrentFragment(this);
		LOG.d(TAG, "ChatFragment onStart: Storing currentfrag in WeaveApp");
	}

	public void onResume() {
		// A fresh condition per resume; it must exist before startChat so the push setup callback
		// has something to signal.
		mPushready = mLock.newCondition();
		mWasSignalled = false;

		// Show the loading state
		setLoading(true);

		// Make sure all is good.
		Activity activity = getActivity();

		Assert.isTrue(activity != null);

		
		WeaveApplication.setCurrentFragment(this);
		LOG.d(TAG, "ChatFragment:onResume: Storing currentfrag in WeaveApp");
		
		LOG.d(TAG, "Setting up chat channel for " + mPerson.getFullName());

		// mUserId was loaded in onActivityCreated, which runs before onResume.
		startChat(mUserId, mPerson.getId());
		
        // Registered before the insights request, so a result posted for it finds this fragment
        // subscribed.
        EventBus.getDefault().register(this);
        
        Persons.getInstance(mApp).getInsights(mPerson.getId());

		getActivity().setTitle(mPerson.getFullName());

		super.onResume();
	}

	public void onPause() {
		LOG.d(TAG, "ChatFragment:onPause"); 
		
		// Unregistered first so insights events stop touching this fragment's views once it
		// pauses.
		EventBus.getDefault().unregister(this);
        
		// Clear our references.
		clearReferences();

		// Unsubscribe.
		if (mPusher != null) {
			LOG.d(TAG, "Cleaningup pushready");
			// Nulling the condition makes sender threads started after this point give up;
			// resetting the flag makes the next resume wait for its own setup.
			mPushready = null;
			mWasSignalled = false;
			mPusher.unsubscribeAll();

			LOG.d(TAG, "finished unsubscribing.");
		}

		super.onPause();
	}

	public void onDestroy() {
		LOG.d(TAG, "ChatFragment:onDestroy");

		clearReferences();
		
		super.onDestroy();
	}

	/**
	 * Clears the application's current fragment only when it is this instance, so a newer
	 * fragment's registration is not wiped.
	 */
	private void clearReferences() {
		Fragment currFragment = WeaveApplication.getCurrentFragment();
        if (currFragment != null && currFragment.equals(this)) {
            WeaveApplication.setCurrentFragment(null);
            LOG.d(TAG, "ChatFragment:ClearReference - successfully deleted");
        }else{
        	LOG.d(TAG, "ChatFragment:ClearReference - did not find a match");
        }
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the fragment manager attaches the returned view itself.
		View v = inflater.inflate(R.layout.chat, null);

		mText = (EditText) v.findViewById(R.id.text);
		mLoadingView = v.findViewById(R.id.progress_container2);

		mSendButton = (Button) v.findViewById(R.id.buttona);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EventBus.getDefault().post(new ChatSendClicked());
				sendMessage(v);
			}
		});

		mListView = (ListView) v.findViewById(R.id.list);
		mListView.setAdapter(mAdapter);
		
		// Set the picture
		ImageView pic = (ImageView) v.findViewById(R.id.person_picture);
		// Uses the circular display options built in onAttach.
		ImageLoader.getInstance().displayImage(mPerson.getPictureURL(), pic, mImageOptions);
				
		// Add the onclick listener for person details page
		View view = v.findViewById(R.id.top_panel);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EventBus.getDefault().post(new ChatHeaderClicked());
				Intent intent = new Intent(getActivity(), FullProfileActivity.class);
				// Passes both the person and its id to the profile screen under MainFragment's
				// extra keys.
				intent.putExtra(MainFragment.EXTRA_PERSON, mPerson);
				intent.putExtra(MainFragment.EXTRA_USER_ID, mPerson.getId());
				startActivity(intent);
			}
        });
		
		// Set the subtitle
		TextView title = (TextView) v.findViewById(R.id.person_title);
		title.setText(mPerson.getJobTitle());

		// Set the location
		TextView distanceTextView = (TextView) v.findViewById(R.id.person_location);
		Double distance = mPerson.getDistance();
		if (distance != null) {
			// Locale.ENGLISH keeps a dot as the decimal separator; for example, 3.456 becomes "3.5
			// mi".
			String dist = String.format(Locale.ENGLISH, "%.1f mi", distance);
			distanceTextView.setText(dist);
		}
		
		// Set the last seen timestamp
		TextView lastSeenTextView = (TextView) v.findViewById(R.id.person_lastseen);
		Date lastSeen = mPerson.getLastSeenAt();
		if (lastSeen != null) {
			Date now = new Date();
			// Formats the last-seen time relative to now, for example as a phrase such as "2 hours
			// ago".
			PrettyTime p = new PrettyTime(now);
			String strLastseen = p.format(lastSeen);
			lastSeenTextView.setText(strLastseen);
		}
		
		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState) {        
		super.onActivityCreated(savedInstanceState);

		LOG.d(TAG, "OnActivityCreated start.");

		// let's create the adapter.
		mMessages = new ArrayList<Message>();
		mAdapter = new ChatAdapter(getActivity(), mMessages, null, null);

		LocalStore.UserData userdata = ((WeaveApplication) getActivity().getApplication()).localstore.loadUserData();
		mUserId = userdata.id;
		myURL = userdata.picture_url;
		// Both names are joined with one space, so a user with a null first name would get "null"
		// in mUserName rather than failing the assertion below.
		mUserName = userdata.firstname + " " + userdata.lastname;

		Assert.isNotNullOrEmpty(mUserId);
		Assert.isNotNullOrEmpty(mUserName);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);        
	}

	public void startChat(final String userId, final String suggestId) {
		Assert.isNotNullOrEmpty(userId);
		Assert.isNotNullOrEmpty(suggestId);

		LocalStore localstore = mApp.localstore;
		final LocalStore.UserData userdata = localstore.loadUserData();

		// Tracking is recorded before the server call, whether or not the chat setup later
		// succeeds.
		trackStartChat(suggestId);
		
		mWeaveApi.setupChat(userId, suggestId, new WeaveApi.UpdateCallback() {
			public void onSuccess(final JSONObject jsonobject) {
				LOG.d(TAG, "starting onSuccess.");
				// A reply after the chat was left would subscribe channels that onPause, which has
				// already run, never drops; the next resume sets the chat up again.
				if (!isResumed()) return;
				setupChat(userdata, jsonobject);
			}
			public void onFailure(final JSONObject jobj) {
				LOG.e(TAG, "failed on Weave get matches call.");
				// On failure only the spinner is hidden; no history is shown and no push channels
				// are opened.
				setLoading(false);
			}
		});
	}

	/**
	 * Parses the server reply into the channel ids, the title, the other person's picture URL and
	 * the history, then builds the list and opens the push channels. created_at is in seconds and
	 * is scaled to milliseconds, so 90 becomes 90000.
	 */
	private void setupChat(LocalStore.UserData userdata, final JSONObject jsonobject) {
		String fullName, msg, channel, otherURL = null;
		JSONObject jsonmsg = null;
		Date receivedate = null;
		ArrayList<Message> messages = new ArrayList<Message>();

		try {
			String rstr = jsonobject.toString();
			LOG.v(TAG, "json: " + rstr);

			if (!jsonobject.isNull("send_channel_id")) {
				mChannelSend = jsonobject.getString("send_channel_id");
			}
			if (!jsonobject.isNull("receive_channel_id")) {
				mChannelReceive = jsonobject.getString("receive_channel_id");
			}
			fullName = jsonobject.isNull("title") ? null : jsonobject.getString("title");
			otherURL = jsonobject.isNull("match_picture_url") ? null : jsonobject.getString("match_picture_url");

			if (!jsonobject.isNull("history")) {
				final JSONArray historyArray = jsonobject.getJSONArray("history");
				final int len = historyArray.length();

				for (int i = 0; i < len; i ++ ) {
					jsonmsg = historyArray.getJSONObject(i);

					msg = jsonmsg.isNull("text") ? null : jsonmsg.getString("text");
					channel = jsonmsg.isNull("channel_id") ? null : jsonmsg.getString("channel_id");
					receivedate = jsonmsg.isNull("created_at") ? null : new Date(jsonmsg.getLong("created_at") * 1000L);

					// History entries missing text, channel or created_at are dropped, since the sort
					// below compares the dates.
					if (channel == null || msg == null || receivedate == null) {
						// Skip incomplete entries.
						continue;
					}
					else if (mChannelSend.equalsIgnoreCase(channel)) {
						messages.add(new Message(msg, true, receivedate));
					}
					else if (mChannelReceive.equalsIgnoreCase(channel)) {
						messages.add(new Message(msg, false, receivedate));
					}
					else {
						// Message belongs to neither channel
						Assert.isTrue(TAG, false);
					}
				}

				// Sort by date
				Collections.sort(messages, new Comparator<Message>(){
					public int compare(final Message m1, final Message m2) {
						return (m1.getDate().compareTo(m2.getDate()));
					}
				});

			}

			// The list is built before the push channels open, so incoming messages are appended
			// after the history.
			initializeChatAdapter(messages, userdata.firstname, fullName, otherURL);
			setupPusher();

			LOG.d(TAG, "Chat setup successfully.");

		}
		catch (Exception e) {
			LOG.e(TAG, "error parsing json object from suggestion list. skipping this object");
			e.printStackTrace();
		}
	}

	private void setupPusher() {
		// The completion callback takes the lock, signals the current condition if one exists, and
		// always sets the flag so later senders need not wait.
		setupPusher(new PusherAPI.SetupCallback() {
			@Override
			public void onComplete() {
				// Ok, we are good!
				mLock.lock();
				if (mPushready != null) {
					LOG.d(TAG, "Pusher complete");
					mPushready.signal();
				} 
				else {
					LOG.e(TAG, "PushReady is null, noone to signal");
				}

				mWasSignalled = true;
				mLock.unlock();
			}
		});
	}
	
	/**
	 * Runs on the UI thread and rebuilds mMessages through smartAddMessage, so gaps over three
	 * minutes get date stamps. If there is no history, it adds one default message formatted with
	 * the user's first name and the chat title.
	 */
	private void initializeChatAdapter(final ArrayList<Message> messages, final String firstname, final String fullName, final String otherURL) {
		Activity activity = getActivity();
		if (Assert.isNotNull(activity)) {
			activity.runOnUiThread(new Runnable () {
				public void run() {
					mMessages.clear();
					for (Message msg : messages) {
						smartAddMessage(msg, mMessages);
					}
					
					//Add the default message if needed
					if ( mMessages.isEmpty() ){
						String formatString = getActivity().getString(R.string.default_chat_message_fmt);
						String msg = String.format(formatString, firstname, fullName );
						mMessages.add(new Message(msg, false, new Date(), true));
					}
					
					mAdapter = new ChatAdapter(getActivity(), mMessages, otherURL, myURL);
					mListView.setAdapter(mAdapter);
					
					mAdapter.notifyDataSetChanged();
					LOG.d(TAG, "getting list view to set selection");
					// Scrolls to the newest row; with only the default message this selects index
					// 0.
					mListView.setSelection(mMessages.size() - 1);
					setLoading(false);
				}
			});
		}
	}
	
	private void trackStartChat(String suggestID) {
		JSONObject json;
		// JSONObject.put throws a checked JSONException, so a failure sends the tracking event
		// with null data.
		try {
			json = new JSONObject();
			json.put("match_id", suggestID);
		}
		catch (Exception e) {
			json = null;			
		}
		ActivityTracker.getInstance(mApp).track("chat", json);
	}
	
	public void setupPusher(PusherAPI.SetupCallback returnCallback) {
		// Replaces mPusher with the shared PusherAPI object; onPause later unsubscribes through
		// it.
		mPusher = PusherAPI.get();

		LOG.d(TAG, String.format("Calling pusher.setup() for %s and %s", mChannelSend, mChannelReceive));
		LOG.d(TAG, "Fragment = " + toString() + "," + hashCode());

		PusherAPI.ReceiveCallback receiveCallback = new PusherAPI.ReceiveCallback(){
			public void onReceive(final String message) {
				// Null or empty payloads are ignored. A parsed message is shown as incoming and
				// stamped with the local receive time, not a server time.
				if (message != null && !message.isEmpty()) {
					String strmsg = null;

					try {
						LOG.d(TAG, "message = " + message);

						// The payload is the JSON object that PusherAPI.send triggered; a payload
						// without text is dropped.
						final JSONObject json = new JSONObject(message);
						strmsg = json.getString("text");
						addNewMessage(new Message(strmsg, false, new Date()));
					}
					catch (JSONException e) {
						LOG.e(TAG, "Exception: ", e);
					}
				}
			}
		};
		mPusher.setup(mChannelSend, mChannelReceive, receiveCallback, returnCallback);
	}

	/**
	 * MatchList.reset runs even when the trimmed text is empty. The work moves to a new thread
	 * because waitForPusher can block for up to five seconds.
	 */
	public void sendMessage(final View v) {
		MatchList.reset();
		final String newMessage = mText.getText().toString().trim();
		final Activity activity = getActivity();

		if (newMessage.length() == 0) {
			return;
		}
		new Thread(new Runnable(){
			public void run() {

				// Must not be setup or something went down.
				if (mPushready == null) {
					LOG.d(TAG, "pushready is null, returning.");
					return;
				}

				// Shown right away as pending; the flag is cleared only after the server logs it.
				final Message m = new Message(newMessage, true, new Date());
				m.setPending(true);
				addNewMessage(m);

				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							mText.setText("");
						}
					});
				}

				// Sending goes ahead even if the wait timed out; a push failure then shows the
				// connection-lost toast.
				waitForPusher();
				LOG.d(TAG, "sending message: " + newMessage);
				sendMessageWithPusher(newMessage, activity);
				// The server log runs whether or not the push send succeeded.
				sendMessageToServer(m);
			}

			private boolean sendMessageWithPusher(final String newMessage, final Activity activity) {
				boolean wasMessageSent = false;
				try {
					mPusher.send(newMessage);
					wasMessageSent = true;
				}
				catch (Exception ex) {
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(mApp, R.string.connection_lost, Toast.LENGTH_LONG).show();
							}
						});
					}

					LOG.w(TAG, "pusher failed with error", ex);
				}

				return wasMessageSent;
			}

			// Logs to the server under the send channel; on success, the pending mark is cleared
			// and the list is redrawn.
			private void sendMessageToServer(final Message m) {
				Assert.isNotNullOrEmpty(TAG, mChannelSend);

				mWeaveApi.logMessage(mChannelSend, m.getMessage(), new WeaveApi.UpdateCallback() {
					public void onSuccess(final JSONObject jsonobj) {
						// SUCCESS! Sweet. Log, no need to handle.
						LOG.i(TAG, "Message sent to Weave server");
						m.setPending(false);
						reloadMessages();
					}

					public void onFailure(final JSONObject jsonobj) {
						LOG.e(TAG, "failed on Weave logmessage call.");
					}
				});
			}

			// await releases the lock while waiting and returns false after five seconds with no
			// signal. Checking the flag first avoids waiting for a signal that was already given.
			private void waitForPusher() {
				try {
					mLock.lock();
					LOG.d(TAG, "sendmessage start");
					if (!mWasSignalled) {
						LOG.d(TAG, "waiting for push ready");
						boolean fReturn = mPushready.await(5, TimeUnit.SECONDS);
						if (!fReturn) {
							LOG.d(TAG, "time elapsed. Failed to get callback");
						}
						LOG.d(TAG, "pushready ready!");
					}
				}
				catch (Exception ex) {
					LOG.e(TAG, "Exception: ", ex);
				}
				finally {
					// Released even when the wait throws, so later sends and the setup callback
					// can still take the lock.
					mLock.unlock();
				}
			}
		}).start();
	}

	/**
	 * Looks at the last message in the chat list and if the time difference is
	 * greater than 3 minutes adds a date stamp before adding the new message
	 * @param m
	 * @param messages
	 */
	static void smartAddMessage(final Message m, final ArrayList<Message> messages ) {
		if (messages.size() > 0) {
			Message lastMsg = messages.get(messages.size() - 1);
			Date d = m.getDate();
			Date msgDate = lastMsg.getDate();
			// The difference is truncated to whole seconds. For example, a last message at
			// 10:00:00 and a new one at 10:03:01 give 181, which is above 180, so a stamp row is
			// inserted first; a gap of 180.9 seconds truncates to 180 and adds none.
			long timeDiff = (d.getTime() - msgDate.getTime())/1000;
			if ( timeDiff > 3 * 60 ) {
				CharSequence chars = DateFormat.format(DATE_FORMAT_STRING, m.getDate());
				String msg = chars.toString();
				// The stamp row shows the new message's time but carries the current time as its
				// own date.
				messages.add(new Message(msg, false, new Date(), false, true));
			}
		} 
		messages.add(m);
	}
	
	/**
	 * Called from the push receive callback and the sender thread, so the list change is posted to
	 * the UI thread; if detached, the message is dropped.
	 */
	private void addNewMessage(final Message m) {
		LOG.d(TAG, "Adding new message");
		final Activity activity = getActivity();

		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					smartAddMessage(m, mMessages);
					reloadMessages();
				}
			});
		}
	}
	/**
	 * Notifies the adapter, then scrolls to the last row. The focus calls move focus back to the
	 * text field after the selection.
	 */
	private void reloadMessages() {
		final Activity activity = getActivity();

		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					mAdapter.notifyDataSetChanged();
					LOG.d(TAG, "getting list view to set selection");
					int lastIndex = mMessages.size() - 1;
					mListView.clearFocus();
					mListView.requestFocusFromTouch();
					mListView.setSelection(lastIndex);
					mListView.requestFocus();
					mText.requestFocus();
				}
			});
		}
	}
	

}

/*
 * Shows one user's full profile page. onCreate reads the displayed user id and an optional Person
 * from the intent, then starts two loads that run independently. The profile load fills the
 * header, blurb, summary, experience and education rows, then requests connection info; a
 * PersonConnectionsLoaded event later fills the connection thumbnails. The insights request
 * answers with an InsightsLoaded event that inserts an insights block at the top of the details
 * column. Both events come through the default EventBus, and this activity is registered with it
 * only between onResume and onPause, while blurb edits leave through EditBlurb and return as a
 * sticky BlurbEdited.
 */
package com.lorberix.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorberix.Assert;
import com.lorberix.BlurbEdited;
import com.lorberix.ConnectionsClicked;
import com.lorberix.EditBlurb;
import com.lorberix.InsightsLoaded;
import com.lorberix.LOG;
import com.lorberix.LocalStore;
import com.lorberix.PersonConnectionsLoaded;
import com.lorberix.ProfileBackClicked;
import com.lorberix.R;
import com.lorberix.RefreshLinkedInClicked;
import com.lorberix.WeaveApplication;
import com.lorberix.fragment.MainFragment;
import com.lorberix.model.DataEntry;
import com.lorberix.model.Insights;
import com.lorberix.model.Person;
import com.lorberix.model.Persons;
import com.lorberix.model.UserProfile;
import com.lorberix.model.api.WeaveApi;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class FullProfileActivity extends WeaveActivity {

	/**
	 * Must equal the number of thumbnail ids listed in setupConnections; it is also the limit
	 * passed to loadBasicConnectionInfo and the number subtracted for the "+N more" label.
	 */
	private static final int CONNECTION_IMAGE_COUNT = 6;
	/**
	 * View ids given to the generated insights views so RelativeLayout rules can refer to them;
	 * they only need to be distinct within the insights box.
	 */
	private static final int INSIGHTS_GROUPS_IMAGE_ID = 101;
	private static final int INSIGHTS_JOBS_IMAGE_ID = 102;
	private static final int INSIGHTS_EDU_IMAGE_ID = 103;
	private static final int INSIGHTS_GROUPS_TEXT_ID = 201;
	private static final int INSIGHTS_JOBS_TEXT_ID = 202;
	private static final int INSIGHTS_EDU_TEXT_ID = 203;

	static String TAG = "FullProfileView";
	WeaveApplication mApp = null;
	LinearLayout mLinearMain = null;
	/**
	 * Person shown on the page: taken from the intent when present, otherwise set to the loaded
	 * profile's person in getProfile; the connections event check compares against this exact
	 * object.
	 */
	private Person mPerson;
	/**
	 * Id of the signed-in user from local storage; compared with the displayed person's id to
	 * decide mIsCurrentUser.
	 */
	private String mCurId;
	private WeaveApi mWeaveApi;
	/**
	 * False until the profile load completes; buildUI and setupConnections read it to show the
	 * edit and refresh controls and to hide thumbnails on the user's own page.
	 */
	private boolean mIsCurrentUser;
	/**
	 * Id of the user being displayed, from the intent; used for the profile and insights requests
	 * and to filter InsightsLoaded events.
	 */
	private String mUserId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.profilemain);
		mApp = (WeaveApplication)getApplication();
		mWeaveApi = mApp.weaveApi;
		// May be null when the caller passed no person; getProfile then adopts the loaded one.
		mPerson = (Person) getIntent().getSerializableExtra(
				MainFragment.EXTRA_PERSON);
			
			this.mLinearMain = (LinearLayout) findViewById(R.id.details);

			// mCurId must be set before getProfile, which passes it to the load and later calls
			// equals on it.
			LocalStore.UserData userdata = mApp.localstore.loadUserData();
			mCurId = userdata.id;
			// Retrieve who we are displaying
			mUserId = getIntent().getStringExtra(MainFragment.EXTRA_USER_ID);

		// Build the UI from the profile
		LOG.d(TAG, "Building UI");
		// The two loads can finish in either order; buildInsights inserts at fixed indexes 0 to 2,
		// so the insights block lands above whatever the profile has already appended.
		this.getProfile();
		this.getInsights();
	}
	
	private void getInsights() {
		Persons persons = Persons.getInstance(mApp);
		persons.getInsights(mUserId);
	}
	
	/**
	 * Events for any user id other than mUserId are ignored.
	 */
	public void onEventMainThread(InsightsLoaded ev) {
		if (!ev.getUserId().equals(mUserId)) {
			return;
		}
		Insights insights = ev.getInsights();
		buildInsights(insights);
	}
	
	/**
	 * Builds up to three rows (groups, jobs, education), each an icon with its text to the right.
	 * A row is added only when its text is non-empty, and the block with its title and divider is
	 * added only if at least one row was.
	 */
	private void buildInsights(Insights insights) {
		boolean havedata = false;
		TextView insightsTitle = buildTitle("Insights");
		RelativeLayout insightsBox = new RelativeLayout(this);
		int padding = getResources().getDimensionPixelSize(R.dimen.insights_padding);
				
		//groups
		String groupInsights = insights.getGroupInsights();
		if (groupInsights != null && groupInsights.length() > 0) {
			ImageView groupsImage = new ImageView(this);
			groupsImage.setImageResource(R.drawable.ic_insights_group_dark);
			groupsImage.setId(INSIGHTS_GROUPS_IMAGE_ID);
			groupsImage.setPadding(padding, padding, padding, padding);
			insightsBox.addView(groupsImage);
			TextView groupsTextView = new TextView(this);
			groupsTextView.setId(INSIGHTS_GROUPS_TEXT_ID);
			groupsTextView.setText(groupInsights);
			groupsTextView.setPadding(0, padding, padding, padding);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Aligned to the parent's right and placed right of the icon, the text takes the width
			// between the icon and the right edge.
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.addRule(RelativeLayout.RIGHT_OF, INSIGHTS_GROUPS_IMAGE_ID);
			groupsTextView.setLayoutParams(layoutParams);
			insightsBox.addView(groupsTextView);
			havedata = true;
		}
		
		// jobs
		int previousTextId = INSIGHTS_GROUPS_TEXT_ID;
		String jobInsights = insights.getJobInsights();
		if (jobInsights != null && jobInsights.length() > 0) {
			ImageView jobsImage = new ImageView(this);
			jobsImage.setImageResource(R.drawable.ic_insights_work_dark);
			jobsImage.setId(INSIGHTS_JOBS_IMAGE_ID);
			jobsImage.setPadding(padding, padding, padding, padding);
			RelativeLayout.LayoutParams jobLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			jobLayoutParams.addRule(RelativeLayout.BELOW, previousTextId);
			jobsImage.setLayoutParams(jobLayoutParams);
			insightsBox.addView(jobsImage);
			TextView jobsTextView = new TextView(this);
			jobsTextView.setId(INSIGHTS_JOBS_TEXT_ID);
			jobsTextView.setText(jobInsights);
			jobsTextView.setPadding(0, padding, padding, padding);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.addRule(RelativeLayout.RIGHT_OF, INSIGHTS_JOBS_IMAGE_ID);
			layoutParams.addRule(RelativeLayout.BELOW, previousTextId);
			jobsTextView.setLayoutParams(layoutParams);
			insightsBox.addView(jobsTextView);
			havedata = true;
			previousTextId = INSIGHTS_JOBS_TEXT_ID;
		}
		
		// education
		String educationInsights = insights.getEducationInsights();
		if (educationInsights != null && educationInsights.length() > 0) {
			ImageView educationImage = new ImageView(this);
			educationImage.setImageResource(R.drawable.ic_insights_edu_dark);
			educationImage.setId(INSIGHTS_EDU_IMAGE_ID);
			educationImage.setPadding(padding, padding, padding, padding);
			RelativeLayout.LayoutParams eduLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			eduLayoutParams.addRule(RelativeLayout.BELOW, previousTextId);
			educationImage.setLayoutParams(eduLayoutParams);
			insightsBox.addView(educationImage);
			TextView educationTextView = new TextView(this);
			educationTextView.setId(INSIGHTS_EDU_TEXT_ID);
			educationTextView.setText(educationInsights);
			educationTextView.setPadding(0, padding, padding, padding);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.addRule(RelativeLayout.RIGHT_OF, INSIGHTS_EDU_IMAGE_ID);
			layoutParams.addRule(RelativeLayout.BELOW, previousTextId);
			educationTextView.setLayoutParams(layoutParams);
			insightsBox.addView(educationTextView);
			havedata = true;
		}
		
		// Inserted at indexes 0, 1 and 2 in this order, so title, box and divider sit at the top
		// of the column, ahead of rows buildUI has already appended.
		if (havedata) {
			mLinearMain.addView(insightsTitle, 0);
			mLinearMain.addView(insightsBox, 1);
			mLinearMain.addView(buildLine(),2);
		}
		
	}
	
	/**
	 * Posted by the blurb edit button; opens the editor with the blurb text carried by the event.
	 */
	public void onEvent(EditBlurb ev) {
		String blurb = ev.getBlurb();
		Intent i = new Intent(this, EditBlurbActivity.class);
		i.putExtra(EditBlurbActivity.EXTRA_BLURB, blurb);
		startActivity(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With registration here and removal in onPause, bus events reach this page only while it
		// is in the foreground.
		EventBus.getDefault().register(this);

		// A sticky BlurbEdited left by the editor is applied on return, then removed so it is not
		// applied again on the next resume.
		BlurbEdited event = EventBus.getDefault().getStickyEvent(BlurbEdited.class);
		if (event != null) {
			TextView blurbTextView = (TextView) findViewById(R.id.blurb);
			String blurb = event.getBlurb();
			// A recreated page has no person until its profile loads, and that brings the new blurb.
			if (mPerson != null) mPerson.setBlurb(blurb);
			blurbTextView.setText(blurb);
			EventBus.getDefault().removeStickyEvent(event);
		}
	}

	@Override
	protected void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}
		
	/**
	 * Appends a bold entry heading to the details column; null or empty titles add nothing.
	 * Margins are in pixels, and text size is in the default scaled units.
	 */
	public void addTitle(String title) {
		if (title == null || title.isEmpty()) {
			return;
		}
		TextView txtTitle1 = new TextView(this);
		txtTitle1.setText(title);
		txtTitle1.setGravity(Gravity.LEFT);
		txtTitle1.setTextColor(Color.BLACK);
		txtTitle1.setTextSize(15);
		txtTitle1.setTypeface(null, Typeface.BOLD);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(5, 30, 5, 30);
		txtTitle1.setLayoutParams(layoutParams);
		mLinearMain.addView(txtTitle1);
	}

	public void addDate(String date) {
		if (date == null || date.isEmpty()) {
			return;
		}
		TextView txtDate = new TextView(this);
		txtDate.setText(date);
		txtDate.setGravity(Gravity.LEFT);
		txtDate.setTextColor(Color.BLACK);
		txtDate.setTextSize(15);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(5, 0, 5, 0);
		txtDate.setLayoutParams(layoutParams);
		mLinearMain.addView(txtDate);
	}

	/**
	 * Besides null and empty, the literal string "null" is also treated as no description and adds
	 * no row.
	 */
	public void addDescription(String description) {
		if (description == null || description.isEmpty()
				|| description.equals("null")) {
			return;
		}
		TextView txtDescription = new TextView(this);
		txtDescription.setText(description);
		txtDescription.setGravity(Gravity.LEFT);
		txtDescription.setTextColor(Color.BLACK);
		txtDescription.setTextSize(15);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(5, 2, 5, 5);
		txtDescription.setLayoutParams(layoutParams);
		mLinearMain.addView(txtDescription);
	}

	public void addAreaTitle(String title) {
		if (title == null || title.isEmpty()) {
			return;
		}
		TextView tv = buildTitle(title);
		mLinearMain.addView(tv);
	}
	
	/**
	 * Shared by section headings and the insights title; it only builds the view, so callers
	 * choose where it goes.
	 */
	private TextView buildTitle(String title) {
		TextView txtTitle2 = new TextView(this);
		txtTitle2.setText(title);
		txtTitle2.setGravity(Gravity.LEFT);
		txtTitle2.setTextColor(Color.BLACK);
		txtTitle2.setTextSize(20);
		txtTitle2.setTypeface(null, Typeface.BOLD);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(5, 20, 5, 10);
		txtTitle2.setLayoutParams(layoutParams);
		return txtTitle2;
	}

	/**
	 * Fills the header views from the layout and appends the summary, experience and education
	 * sections to the details column; it reads mIsCurrentUser, which getProfile sets before
	 * calling it.
	 */
	public void buildUI(final Person person, List<DataEntry> arrayEducation, List<DataEntry> arrayPosition) {

		String name = person.getFullName();
		setTitle(name);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(name);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		TextView person_name = (TextView) findViewById(R.id.person_name);
		person_name.setText(name);

		TextView person_title = (TextView) findViewById(R.id.person_title);
		person_title.setText(person.getJobTitle());

		TextView person_location = (TextView) findViewById(R.id.person_location);
		person_location.setText(person.getRegion());

		ImageView image = (ImageView) findViewById(R.id.person_picture);
		ImageLoader.getInstance().displayImage(person.getPictureURL(), image);
		LOG.d(TAG, "URL=" + person.getPictureURL());
		
		TextView personBlurb = (TextView) findViewById(R.id.blurb);
		final String blurb = person.getBlurb();
		personBlurb.setText(blurb);
		
		View blurbEditButton = findViewById(R.id.blurb_edit_button);
		if (mIsCurrentUser) blurbEditButton.setVisibility(View.VISIBLE);
		else blurbEditButton.setVisibility(View.GONE);
		
		// The edit screen opens with the blurb the page shows, including one applied in onResume.
		blurbEditButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EventBus.getDefault().post(new EditBlurb(personBlurb.getText().toString()));
			}
		});
		
		final Button refreshButton = (Button)findViewById(R.id.refresh_button); 
		final View line2 = findViewById(R.id.line2);
		if(mIsCurrentUser) {
			refreshButton.setOnClickListener(new View.OnClickListener() {
		
				public void onClick(View arg0) {		
					EventBus.getDefault().post(new RefreshLinkedInClicked());
					String id = mApp.localstore.loadUserData().id;
					// On success the button is disabled, so the refresh cannot be requested again
					// from this page; on failure it stays enabled and a fixed message is shown
					// instead of the returned one.
					mWeaveApi.updateProfile(id, new WeaveApi.MessageCallback(){
		
						@Override
						public void onSuccess(String message) {
							refreshButton.setEnabled(false);
							Toast.makeText(FullProfileActivity.this, message, Toast.LENGTH_SHORT).show();
								
						}
		
						@Override
						public void onFailure(String message) {		
							Toast.makeText(FullProfileActivity.this, "Failed to update profile", Toast.LENGTH_SHORT).show();
							
						}}
					);		
				}
			});
			refreshButton.setVisibility(View.VISIBLE);
			line2.setVisibility(View.VISIBLE);
		} else {
			refreshButton.setVisibility(View.GONE);
			// INVISIBLE keeps the divider's space in the layout, whereas the GONE refresh button
			// takes none.
			line2.setVisibility(View.INVISIBLE);
		}
		
		String summary = person.getSummary();
		// A non-null summary always gets its heading and divider, even if addDescription then
		// skips empty or "null" text.
		if(summary != null) {
			addAreaTitle("Summary");
			addDescription(summary);
			drawLine();
		}

		// The Experience and Education headings are added even when their lists are empty.
		addAreaTitle("Experience");
		int i = 0;
		for (i = 0; i < arrayPosition.size(); i++) {
			// The joined text always contains ", ", so addTitle appends a heading for every entry;
			// a null title or subtitle shows as "null".
			addTitle(arrayPosition.get(i).getTitle() + ", "
					+ arrayPosition.get(i).getSubtitle()); 
			addDate(arrayPosition.get(i).getDateRange());
			addDescription(arrayPosition.get(i).getDescription());
			drawLine();
		}

		addAreaTitle("Education");
		for (i = 0; i < arrayEducation.size(); i++) {
			addTitle(arrayEducation.get(i).getTitle() + ", "
					+ arrayEducation.get(i).getSubtitle());
			addDate(arrayEducation.get(i).getDateRange());
			addDescription(arrayEducation.get(i).getDescription());
			drawLine();
		} 
		
	}
	
	/**
	 * Requires connection info to be loaded; the assert guards the count and URL reads below.
	 */
	private void setupConnections(Person p) {
		Assert.isTrue(p.getConnectionsLoaded());
		int count = p.getConnectionsCount();
		List<String> urls = p.getDisplayConnectionUrls();
		
		List<Integer> imageViewIds = new ArrayList<Integer>();
		imageViewIds.add(R.id.person_picture1);
		imageViewIds.add(R.id.person_picture2);
		imageViewIds.add(R.id.person_picture3);
		imageViewIds.add(R.id.person_picture4);
		imageViewIds.add(R.id.person_picture5);
		imageViewIds.add(R.id.person_picture6);
		
		TextView countView = (TextView) findViewById(R.id.connectionsremaining);
		TextView label = (TextView) findViewById(R.id.labelConnections);
		
		// On the user's own page, with zero connections, or with no URL list, all thumbnails, the
		// count and the label are removed from the layout.
		if (mIsCurrentUser || count == 0 || urls == null) {
			for (int i = 0; i < imageViewIds.size(); i++) {
				View iv = findViewById(imageViewIds.get(i));
				iv.setVisibility(View.GONE);
			}
			
			countView.setVisibility(View.GONE);
			label.setVisibility(View.GONE);
		} else {
			label.setVisibility(View.VISIBLE);
			
			for (int i = 0; i < imageViewIds.size(); i++) {
			
				ImageView iv = (ImageView) findViewById(imageViewIds.get(i));
				
				// Slots with a URL entry show it and open the connections list on click; slots
				// past the list go INVISIBLE so the row keeps its spacing. A null entry still
				// leaves its slot visible and clickable without loading an image.
				if (i < urls.size()) {
					String url = urls.get(i);
					if (url != null) {
						ImageLoader.getInstance().displayImage(url, iv);
					}
					
					iv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							EventBus.getDefault().post(new ConnectionsClicked());
							Intent i = new Intent(FullProfileActivity.this, ConnectionsActivity.class);
							i.putExtra(ConnectionsActivity.EXTRA_USER_ID, mPerson.getId());
							startActivity(i);
						}
					});
					
					iv.setVisibility(View.VISIBLE);
				} else {
					iv.setVisibility(View.INVISIBLE);
				}
			}
				
			// Only connections beyond the six shown are counted: with 10 connections the label
			// reads "+4 more"; with 6 or fewer it is hidden but keeps its space.
			if (count > CONNECTION_IMAGE_COUNT) {
				count = count - CONNECTION_IMAGE_COUNT;
				String countStr = String.format("+%d more", count);
				countView.setText(countStr);
				countView.setVisibility(View.VISIBLE);
			} else {
				countView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Loads the displayed user's profile using the signed-in id. The callback then decides
	 * ownership, builds the page and asks for connection info.
	 */
	public void getProfile() {
		final UserProfile userprofile = new UserProfile(mApp);
		userprofile.load(mCurId, mUserId, new UserProfile.LoadCallback() {

			@Override
			public void onComplete() {
				Person person = userprofile.getPerson();
				// A failed load completes without a person: the page says so and stays as it is.
				if (person == null) {
					Toast.makeText(FullProfileActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
					return;
				}
				List<DataEntry> arrayEducation = userprofile.getEducation();
				List<DataEntry> arrayPosition = userprofile.getPositions();
				// The loaded person is given the requested id; when the intent supplied mPerson,
				// that object is used from here on instead.
				person.setId(mUserId);
				
				// if person was not passed from the search results
				if (mPerson == null) {
					mPerson = person;
				}
				
				// Ownership is decided from mPerson's id, so it reflects whichever person object
				// is now being shown.
				mIsCurrentUser = mCurId.equals(mPerson.getId());
				
				// Build the page from the loaded profile
				buildUI(mPerson, arrayEducation, arrayPosition);
				
				// Load up our connections info
				Persons persons = Persons.getInstance(mApp);
				// The result comes back as a PersonConnectionsLoaded event, handled by the event
				// method below.
				persons.loadBasicConnectionInfo(mPerson, CONNECTION_IMAGE_COUNT);
			}
		});
	}
	
	@SuppressWarnings("unused")
	public void onEventMainThread(PersonConnectionsLoaded ev) {
		// Compared by reference, so only an event carrying this page's own Person object fills the
		// thumbnails.
		if (ev.getPerson() == mPerson) {
			setupConnections(mPerson);
		}
	}

	public void drawLine() {
		View divider = buildLine();
		mLinearMain.addView(divider);
	}
	
	/**
	 * Builds a divider from the theme's listDivider drawable; the attribute array is recycled once
	 * the drawable has been read.
	 */
	private View buildLine() {
		View divider = new View(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		divider.setLayoutParams(lp);
		TypedArray styledAttributes = getTheme().obtainStyledAttributes(
			    new int[] { android.R.attr.listDivider });
		Drawable drawable = styledAttributes.getDrawable(0);
		styledAttributes.recycle();
		divider.setBackgroundDrawable(drawable);
		return divider;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			EventBus.getDefault().post(new ProfileBackClicked());
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}

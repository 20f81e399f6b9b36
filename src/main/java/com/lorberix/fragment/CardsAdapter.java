/*
 * Backs a deck of cards: each adapter item becomes a person card, and one extra trailing position
 * shows a status card. That status card is a location error, loading, all-done or group-done card,
 * chosen from the adapter's error and loading state and the selected group. The constructor
 * registers the adapter on the default EventBus, and the onEvent handlers refill, clear or flag
 * the list, invalidating the data set each time. Card buttons post events back onto the bus
 * instead of acting directly. Person cards are inflated anew on every getView call and load
 * circular images through the universal image loader. They also register one-shot bus subscribers
 * that fill in common groups and connection thumbnails once those loads finish.
 */
package com.lorberix.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.lorberix.AllDoneInviteClicked;
import com.lorberix.CircleDrawable;
import com.lorberix.CommonGroupsLoaded;
import com.lorberix.LocationError;
import com.lorberix.PersonConnectionsLoaded;
import com.lorberix.PersonsLoaded;
import com.lorberix.PersonsReset;
import com.lorberix.R;
import com.lorberix.ReloadGroupButtonClicked;
import com.lorberix.SelectEveryoneButtonClicked;
import com.lorberix.TryAgainButtonClicked;
import com.lorberix.Typefaces;
import com.lorberix.WeaveApplication;
import com.lorberix.model.Groups;
import com.lorberix.model.Person;
import com.lorberix.model.Persons;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class CardsAdapter extends ArrayAdapter<Person> {

	/**
	 * View type codes returned by getItemViewType and dispatched on in getView; only the last
	 * position ever gets a non-person type.
	 */
	public static final int PERSON_CARD_TYPE = 0;
	public static final int ALL_DONE_CARD_TYPE = 1;
	public static final int LOADING_CARD_TYPE = 2;
	public static final int GROUP_DONE_CARD_TYPE = 3;
	public static final int LOCATION_ERROR_CARD_TYPE = 4;

	/**
	 * True until a PersonsLoaded event arrives; seeded from Persons.isLoading and set back to true
	 * by PersonsReset.
	 */
	private boolean mLoading;
	private Typeface mLight;
	private Typeface mBold;
	/**
	 * When non-null it takes precedence over loading in choosing the trailing card; cleared by
	 * TryAgainButtonClicked and PersonsReset.
	 */
	private LocationError mError;
	private Persons mPersons;
	private Groups mGroups;
	private DisplayImageOptions mMainImageOptions;
	private DisplayImageOptions mNoBorderImageOptions;
	/**
	 * Shared by both DisplayImageOptions sets below, so a change here affects main pictures and
	 * connection thumbnails alike.
	 */
	private BitmapFactory.Options mMainDecodingOptions;
	private WeaveApplication mApp;
	
	public CardsAdapter(WeaveApplication app) {
		super(app, 0);
		
		mApp = app;
		
		// Registering makes the onEvent and onEventMainThread methods at the bottom receive bus
		// events from here on.
		EventBus.getDefault().register(this);
		
		mLight = Typefaces.get(app, "fonts/Roboto-Light.ttf");
		mBold = Typefaces.get(app, "fonts/Roboto-Bold.ttf");

		mPersons = Persons.getInstance(app);
		mGroups = Groups.getInstance(app);
		mLoading = mPersons.isLoading();
		
		// While loading, the item list stays empty, so the only position is the loading card until
		// PersonsLoaded adds people; otherwise the current persons are copied in now.
		if (mLoading) {
			mError = null;
		}
		else {
			clear();
			
			List<Person> persons = mPersons.getPersons();
			
			for (Person person : persons) {
				add(person);
			}			
		}

		Context context = getContext();
		Resources res = context.getResources();
		
		// Wraps each decoded bitmap in a bordered CircleDrawable, reading the border colour and
		// width from resources on every display; targets not backed by an ImageView are rejected
		// with an exception.
		BitmapDisplayer borderDisplayer = new BitmapDisplayer() {
		    @Override
		    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		        if (!(imageAware instanceof ImageViewAware)) {
		            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
		        }
		        
		        int color = res.getColor(R.color.weave_dark_grey);
		        int borderSize = res.getDimensionPixelSize(R.dimen.main_image_circle_border_size);
		        
		        imageAware.setImageDrawable(new CircleDrawable(bitmap, color, borderSize));
		    }
		};

		// Same circular wrapping without a border; used for the small common-connection pictures.
		BitmapDisplayer noBorderDisplayer = new BitmapDisplayer() {
		    @Override
		    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		        if (!(imageAware instanceof ImageViewAware)) {
		            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
		        }
		        
		        imageAware.setImageDrawable(new CircleDrawable(bitmap));
		    }
		};

		// Every decoding field is set explicitly; ARGB_8888 keeps full colour at four bytes per
		// pixel.
		mMainDecodingOptions = new BitmapFactory.Options();
		mMainDecodingOptions.inDensity = 0;
		mMainDecodingOptions.inDither = false;
		mMainDecodingOptions.inInputShareable = true;
		mMainDecodingOptions.inJustDecodeBounds = false;
		mMainDecodingOptions.inPreferQualityOverSpeed = false;
		mMainDecodingOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mMainDecodingOptions.inPurgeable = true;
		mMainDecodingOptions.inSampleSize = 0;
		mMainDecodingOptions.inScaled = true;
		mMainDecodingOptions.inScreenDensity = 0;
		mMainDecodingOptions.inTargetDensity = 0;
		mMainDecodingOptions.inTempStorage = null;
		mMainDecodingOptions.mCancel = false;
		mMainDecodingOptions.outHeight = 0;
		mMainDecodingOptions.outMimeType = null;
		mMainDecodingOptions.outWidth = 0;

		// Options for the main profile picture: memory cache only, no disk cache, power-of-two
		// downsampling and the bordered circle displayer.
		mMainImageOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(false)
		.considerExifParams(false)
		.decodingOptions(mMainDecodingOptions)
		.delayBeforeLoading(0)
		.displayer(borderDisplayer)
		.extraForDownloader(null)
		.handler(null)
		.showImageForEmptyUri(null)
		.showImageOnLoading(null)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.postProcessor(null)
		.preProcessor(null)
		.resetViewBeforeLoading(false)
		.build();

		// Identical to the main options except for the borderless displayer.
		mNoBorderImageOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(false)
		.considerExifParams(false)
		.decodingOptions(mMainDecodingOptions)
		.delayBeforeLoading(0)
		.displayer(noBorderDisplayer)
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

	/**
	 * Picks a builder from getItemViewType; the default branch builds a person card, although
	 * getItemViewType only returns the five constants above.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		int itemType = getItemViewType(position);
		
		switch(itemType) {
		case PERSON_CARD_TYPE:
			view = createPersonCardView(position);
			break;

		case LOADING_CARD_TYPE:
			view = createLoadingCard();
			break;

		case ALL_DONE_CARD_TYPE:
			view = createDoneCard();
			break;

		case LOCATION_ERROR_CARD_TYPE:
			view = createLocationErrorCard();
			break;

		case GROUP_DONE_CARD_TYPE:
			view = createGroupDoneCard();
			break;

		default:
			view = createPersonCardView(position);
			break;
			
		}
		
		return view;
	}

	/**
	 * Reached only when getItemViewType saw a non-null mError, so mError.getError() is safe to
	 * call here.
	 */
	private View createLocationErrorCard() {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.location_error_card, null);
		
		TextView textView = (TextView) view.findViewById(R.id.main_text);
		textView.setText(mError.getError());
		
		View tryAgainButton = view.findViewById(R.id.try_again_button);
		
		tryAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This adapter itself handles TryAgainButtonClicked by clearing the error, so the
				// trailing card falls back to loading or done.
				EventBus.getDefault().post(new TryAgainButtonClicked());
			}
		});
		
		return view;
	}

	private View createGroupDoneCard() {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.group_done_card, null);
		TextView mainText = (TextView) view.findViewById(R.id.main_text);
		
		// Wording depends on whether the Persons list is currently filtered.
		if (mPersons.isFiltered()) {
			mainText.setText(R.string.group_done_card_main_text_filtered);
		}
		else {
			mainText.setText(R.string.group_done_card_main_text);
		}
		
		View reviewAgainButton = view.findViewById(R.id.review_again_button);
		
		reviewAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new ReloadGroupButtonClicked());
			}
		});

		View everyoneButton = view.findViewById(R.id.everyone_button);
		
		everyoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new SelectEveryoneButtonClicked());
			}
		});

		return view;
	}
	
	private View createLoadingCard() {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.loading_card, null);
		return view;		
	}

	private View createDoneCard() {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.done_card, null);
		View inviteButton = view.findViewById(R.id.invite_button);
		
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new AllDoneInviteClicked());
			}
		});
		
		return view;
	}

	/**
	 * Position must be before the trailing slot; getItem returns null there and the field reads
	 * below would throw.
	 */
	private View createPersonCardView(int position) {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		final Person person = getItem(position);
		final View root = inflater.inflate(R.layout.person_card, null);
		// The Person is stored as the root's tag so code holding the card view can recover which
		// person it shows.
		root.setTag(person);
		
		TextView nameTextView = (TextView) root.findViewById(R.id.person_name);
		
		nameTextView.setText(person.getFullName());
		nameTextView.setTypeface(mBold);
		
		TextView titleTextView = (TextView) root.findViewById(R.id.person_title);
		
		titleTextView.setText(person.getJobTitle());
		titleTextView.setTypeface(mLight);
		
		// Unboxed by the ternary below, so a null value here would throw.
		Boolean wasPassedBefore = person.getPassedBefore();
		TextView newTextView = (TextView) root.findViewById(R.id.new_label);
		
		newTextView.setTypeface(mBold);
		// INVISIBLE rather than GONE keeps the label's layout space, so the card does not shift
		// between new and seen people.
		newTextView.setVisibility(wasPassedBefore ? View.INVISIBLE : View.VISIBLE);
		
		TextView lastSeenTextView = (TextView) root.findViewById(R.id.person_lastseen);
		Date lastseen = person.getLastSeenAt();
		Date now = new Date();
		// Formats the last-seen date relative to the current moment, giving a phrase such as "3
		// hours ago".
		PrettyTime prettyTime = new PrettyTime(now);
		String strLastseen = prettyTime.format(lastseen);
		
		lastSeenTextView.setText(strLastseen);
		lastSeenTextView.setTypeface(mLight);
		
		TextView locationTextView = (TextView) root.findViewById(R.id.person_location);
		// One decimal with a dot separator whatever the device locale, e.g. a distance of 12.06
		// becomes "12.1 mi".
		String dist = String.format(Locale.ENGLISH, "%.1f mi", person.getDistance());
		
		locationTextView.setText(dist);
		locationTextView.setTypeface(mLight);
		
		ImageView imageView = (ImageView) root.findViewById(R.id.person_picture);
		// Placeholder shown until the loader delivers; with no picture URL it stays for good.
		imageView.setImageResource(R.drawable.empty_profile_border);

		if (person.getPictureURL() != null) {
			ImageLoader.getInstance().displayImage(
					person.getPictureURL(),
					imageView,
					mMainImageOptions);
		}
		
		TextView blurbTextView = (TextView) root.findViewById(R.id.blurb);
		String blurb = person.getBlurb();
		
		// A null or whitespace-only blurb hides the blurb text and shows the no_blurb view
		// instead.
		if (blurb == null ||
				(blurb != null && blurb.trim().length() == 0)) {
			
			blurbTextView.setVisibility(View.GONE);
			root.findViewById(R.id.no_blurb).setVisibility(View.VISIBLE);
		}
		else {
			blurbTextView.setVisibility(View.VISIBLE);
			root.findViewById(R.id.no_blurb).setVisibility(View.GONE);
			blurbTextView.setText(blurb);
		}
		
		blurbTextView.setTypeface(mLight);
		
		List<String> previousJobs = person.getPreviousJobs();
		TextView workTextView = (TextView) root.findViewById(R.id.work);
		
		// A null list leaves the text view with whatever the layout defines.
		if (previousJobs != null) {
			workTextView.setText(TextUtils.join(", ", previousJobs));
			workTextView.setTypeface(mLight);
		}
		
		List<String> edus = person.getEducation();
		TextView eduTextView = (TextView) root.findViewById(R.id.education);
		
		if (edus != null) {
			eduTextView.setText(TextUtils.join(", ", edus));
			eduTextView.setTypeface(mLight);
		}
		
		// load the common groups
		EventBus.getDefault().register(new Object() {
			// Every card's subscriber receives each CommonGroupsLoaded event, so it filters on the
			// user id and unregisters after its first match; it is registered before the load
			// below is requested so an event posted right away is not missed.
			public void onEventMainThread(CommonGroupsLoaded ev) {
				if (person.getId().equals(ev.getUserId())) {
					setCommonGroups(root, ev.getTags());
					EventBus.getDefault().unregister(this);
				}
			}
		});
		
		Persons.getInstance(mApp).loadCommonGroups(person.getId());

		workTextView.setMaxLines(1);
		eduTextView.setMaxLines(1);
		
		View connectionsProgress = root.findViewById(R.id.connections_progress);
		
		// Connections already loaded are shown at once; otherwise the common section is hidden
		// behind a progress bar until PersonConnectionsLoaded arrives.
		if (person.getConnectionsLoaded()) {
			connectionsProgress.setVisibility(View.GONE);
			populateCommonStuff(person, root);
		}
		else {
			// show a progress bar and trigger an event handler for connections information
			connectionsProgress.setVisibility(View.VISIBLE);
			hideCommonStuff(root);
			
			EventBus.getDefault().register(new Object() {
				public void onEventMainThread(PersonConnectionsLoaded ev) {
					// Matches by reference, not by id, so the event must carry the very Person
					// instance this card was built from.
					if (person == ev.getPerson()) {
						populateCommonStuff(person, root);
						EventBus.getDefault().unregister(this);
					}
				}
			});
		}
		
		View meet = root.findViewById(R.id.meet);
		View pass = root.findViewById(R.id.pass);
		
		// The meet and pass overlays start fully transparent.
		ViewHelper.setAlpha(pass, 0.0f);
		ViewHelper.setAlpha(meet, 0.0f);
		
		return root;
	}
	
	/**
	 * Hides the progress-dependent section; populateCommonStuff shows people_in_common and the
	 * thumbnails again, and setCommonGroups handles groups_in_common.
	 */
	private void hideCommonStuff(View root) {
		root.findViewById(R.id.groups_in_common).setVisibility(View.GONE);
		root.findViewById(R.id.people_in_common).setVisibility(View.GONE);
		root.findViewById(R.id.person_picture1).setVisibility(View.GONE);
		root.findViewById(R.id.person_picture2).setVisibility(View.GONE);
		root.findViewById(R.id.person_picture3).setVisibility(View.GONE);
		root.findViewById(R.id.person_picture4).setVisibility(View.GONE);
		root.findViewById(R.id.person_picture5).setVisibility(View.GONE);
		root.findViewById(R.id.plus_connections).setVisibility(View.GONE);
	}

	private void setCommonGroups(View root, List<String> tags) {
		TextView groupsInCommonTextView = (TextView) root.findViewById(R.id.groups_in_common);
		TextView groupsInCommonLabelTextView = (TextView) root.findViewById(R.id.groups_in_common_label);
		// An empty tag list joins to "", which hides both the groups text and its label; tags
		// itself must be non-null for the join.
		String groups = TextUtils.join(", ", tags);
		
		if (groups == null || groups.length() == 0) {
			groupsInCommonTextView.setVisibility(View.GONE);
			groupsInCommonLabelTextView.setVisibility(View.GONE);
		}
		else {
			groupsInCommonTextView.setText(groups);
			groupsInCommonTextView.setVisibility(View.VISIBLE);
			groupsInCommonLabelTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills five fixed thumbnail slots in order from the person's display URLs, then uses the last
	 * slot's space for a "+N" counter if there are more connections than slots.
	 */
	private void populateCommonStuff(Person person, View root) {
		root.findViewById(R.id.connections_progress).setVisibility(View.GONE);
		root.findViewById(R.id.people_in_common).setVisibility(View.VISIBLE);
		
		List<String> connectionImageUrls = person.getDisplayConnectionUrls();
		ArrayList<Integer> imageViewIds = new ArrayList<Integer>();
		
		imageViewIds.add(R.id.person_picture1);
		imageViewIds.add(R.id.person_picture2);
		imageViewIds.add(R.id.person_picture3);
		imageViewIds.add(R.id.person_picture4);
		imageViewIds.add(R.id.person_picture5);

		for (int i = 0; i < imageViewIds.size(); i++) {
			ImageView connectionImageView = (ImageView) root.findViewById(imageViewIds.get(i));
			
			// With no URL list at all, every slot is hidden.
			if (connectionImageUrls != null) {
				connectionImageView.setBackgroundResource(R.drawable.empty_profile);

				if (i < connectionImageUrls.size()) {
					String uri = connectionImageUrls.get(i);
					
					// A null URL inside the list range leaves that slot's visibility as it was.
					if (uri != null) {
						ImageLoader.getInstance().displayImage(uri, connectionImageView, mNoBorderImageOptions);
						connectionImageView.setVisibility(View.VISIBLE);
					}
				}
				else {
					connectionImageView.setVisibility(View.GONE);
				}
			}
			else {
				connectionImageView.setVisibility(View.GONE);
			}
		}
		
		int count = person.getConnectionsCount();
		TextView plusConnectionsTextView = (TextView) root.findViewById(R.id.plus_connections);
			
		// Example: 12 connections and 5 slots hides the fifth slot and shows "+8", since 4
		// thumbnails plus 8 makes 12; with 5 or fewer no counter is shown.
		if (count > imageViewIds.size()) {
			int lastindex = imageViewIds.size() - 1;
			int lastid = imageViewIds.get(lastindex);
			ImageView lastconn = (ImageView) root.findViewById(lastid);
			
			lastconn.setVisibility(View.GONE);
			
			count = count - imageViewIds.size() + 1;

			String strCount = String.format(Locale.ENGLISH, "+%d", count);
			
			plusConnectionsTextView.setText(strCount);
			plusConnectionsTextView.setVisibility(View.VISIBLE);
		}
		else {
			plusConnectionsTextView.setVisibility(View.GONE);
		}
	}
	

	@Override
	public int getCount() {
		// One extra position for the trailing status card; with no people the count is 1 and only
		// that card shows.
		return super.getCount() + 1;
	}
	
	@Override
	public boolean isEnabled(int position) {
		int type = getItemViewType(position);
		boolean result = true;
		
		switch(type) {
		case ALL_DONE_CARD_TYPE:
		case LOADING_CARD_TYPE:
		case GROUP_DONE_CARD_TYPE:
		case LOCATION_ERROR_CARD_TYPE:
			result = false;
			break;
			
		default:
			result = true;
			break;
		}
		
		return result;
	}

	@Override
	public Person getItem(int position) {
		// The trailing status position has no Person, so null is returned there.
		return (position == getCount() - 1) ? null : super.getItem(position);
	}

	@Override
	public int getItemViewType(int position) {
		int result = 0;
		
		// For the last position the order of checks is error, then loading, then done; a null or
		// "None" selected group name counts as everyone and gets the all-done card.
		if (position == getCount() - 1) {
			if (mError != null) {
				result = LOCATION_ERROR_CARD_TYPE;
			}
			else if (mLoading || mPersons.isLoading()) {
				result = LOADING_CARD_TYPE;
			}
			else {
				String selectedGroupName = mGroups.getSelectedGroupName();
				boolean isEveryone = selectedGroupName == null || "None".equals(selectedGroupName);
				
				result = isEveryone ? ALL_DONE_CARD_TYPE : GROUP_DONE_CARD_TYPE;
			}
		}
		else {
			result = PERSON_CARD_TYPE;
		}
		
		return result;
	}

	// subscribers
	
	public void onEvent(LocationError error) {
		// Delivered on the posting thread, unlike the onEventMainThread handlers below.
		setError(error);
		notifyDataSetInvalidated();
	}
	
	public void onEventMainThread(TryAgainButtonClicked ev) {
		// This adapter posts this event from its own error card's try-again button.
		setError(null);
		notifyDataSetInvalidated();
	}
	
	public void onEventMainThread(PersonsLoaded personsLoaded) {
		List<Person> persons = personsLoaded.getPersons();
		
		// Appends to the current items without clearing them; clearing is done by PersonsReset.
		for (Person person : persons) {
			add(person);
		}			

		mLoading = false;
		notifyDataSetInvalidated();
	}
	
	public void onEventMainThread(PersonsReset ev) {
		// Back to an empty list showing only the loading card, with any error dropped.
		mError = null;
		mLoading = true;
		clear();
		notifyDataSetInvalidated();
	}
	
	// properties

	public void setError(LocationError error) {
		// Does not notify listeners; callers invalidate the data set themselves, as both handlers
		// above do.
		mError = error;
	}
}

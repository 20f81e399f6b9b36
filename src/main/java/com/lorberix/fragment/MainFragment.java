/*
 * Shows a stack of person cards from the shared Persons list through a CardsAdapter. It acts on
 * them from swipes, the meet and pass buttons and EventBus events. Meet and pass both go through
 * take, which checks the card is still in the adapter, sends the impression to WeaveApi, marks the
 * person swiped and removes the card. When no person card is left, take posts ChoicesEmpty and
 * asks Persons to load again. The match and explanation dialogs are kept in fields so
 * onDestroyView can dismiss them, and the fragment unregisters itself and the adapter from the bus
 * in onDestroy.
 */
package com.lorberix.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorberix.ChoicesEmpty;
import com.lorberix.FiltersButtonPressed;
import com.lorberix.FiltersSaved;
import com.lorberix.KeepGoingClicked;
import com.lorberix.LOG;
import com.lorberix.LaterButtonClicked;
import com.lorberix.LocalStore;
import com.lorberix.LocationTracker;
import com.lorberix.MainTabClicked;
import com.lorberix.MatchEvent;
import com.lorberix.MeetButtonClicked;
import com.lorberix.OnSwipeListener;
import com.lorberix.PersonSelected;
import com.lorberix.R;
import com.lorberix.SendMessageClicked;
import com.lorberix.SwipeCardView;
import com.lorberix.SwipedLeft;
import com.lorberix.SwipedRight;
import com.lorberix.TryAgainButtonClicked;
import com.lorberix.WeaveApplication;
import com.lorberix.activity.CoreAppActivity;
import com.lorberix.activity.FullProfileActivity;
import com.lorberix.model.Person;
import com.lorberix.model.Persons;
import com.lorberix.model.api.WeaveApi;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * The cards tab of the main screen: a stack of person cards to meet (swipe right or the meet
 * button) or pass (swipe left or the pass button), the match dialog, the filters button and the
 * location tracking that feeds the people nearby.
 */
public class MainFragment extends Fragment implements OnSwipeListener, AdapterView.OnItemClickListener {
    private static final String TAG = "MainFragment";

    /**
     * EXTRA_PERSON carries the whole Person to FullProfileActivity, and EXTRA_USER_ID carries only
     * its id.
     */
    public static final String EXTRA_PERSON = "com.lorberix.extra.PERSON";
    public static final String EXTRA_USER_ID = "userid";
    /**
     * The fragment tag under which the filters dialog is looked up, so a second press finds the
     * open dialog instead of adding another.
     */
    private static final String FILTERS_TAG = "filters";

    private WeaveApplication mApp;
    private Persons mPersons;
    private CardsAdapter mAdapter;
    private LocationTracker mLocationTracker;
    private SwipeCardView mCardView;
    /**
     * Both dialogs are held so onDestroyView can dismiss them when the view goes.
     */
    private AlertDialog mMatchDialog;
    private AlertDialog mExplanationDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object supplies localstore and weaveApi, which meet, pass and
        // sendImpression read on every card.
        mApp = (WeaveApplication) getActivity().getApplication();
        mPersons = Persons.getInstance(mApp);
        // The adapter registers itself on the event bus; it is unregistered in onDestroy.
        mAdapter = new CardsAdapter(mApp);
        // Needed for the onEventMainThread subscribers below, and undone in onDestroy.
        EventBus.getDefault().register(this);

        // The tracker asks for a fix right away; LocationChanged then makes Persons reload.
        mLocationTracker = new LocationTracker(getActivity());

        // Load the people now unless they are already there (a load in flight ignores the call).
        if (mPersons.isLoading() || !hasPersonCard()) {
            // With an adapter count of 1 and no load running, hasPersonCard is false and a load
            // starts; with a count of 3 and no load running, the cards already shown are kept.
            mPersons.load();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment, container, false);

        mCardView = (SwipeCardView) view.findViewById(R.id.card_view);
        // onDestroyView detaches the swipe listener and adapter set here.
        mCardView.setAdapter(mAdapter);
        mCardView.setOnSwipeListener(this);
        mCardView.setOnItemClickListener(this);

        view.findViewById(R.id.meet_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons act only on the top card. On a status card getTopPerson is null and
                // the press does nothing.
                Person person = getTopPerson();
                if (person != null) {
                    // The event is posted before meet, so it still goes out when take finds the
                    // card already gone.
                    EventBus.getDefault().post(new MeetButtonClicked(person));
                    meet(person);
                }
            }
        });

        view.findViewById(R.id.pass_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Person person = getTopPerson();
                if (person != null) {
                    EventBus.getDefault().post(new LaterButtonClicked(person));
                    pass(person);
                }
            }
        });

        view.findViewById(R.id.filters_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new FiltersButtonPressed());
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // The fields are nulled after dismissing, so a later showMatchDialog or onDestroyView has
        // no stale dialog to dismiss.
        dismiss(mMatchDialog);
        mMatchDialog = null;
        dismiss(mExplanationDialog);
        mExplanationDialog = null;
        // The card view is cut off from this fragment's adapter and swipe listener before the
        // reference is dropped.
        if (mCardView != null) {
            mCardView.setOnSwipeListener(null);
            mCardView.setAdapter(null);
            mCardView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // The adapter registered itself on the bus, so it needs its own unregister here.
        EventBus.getDefault().unregister(mAdapter);
        super.onDestroy();
    }

    // public API

    public CardsAdapter getAdapter() {
        return mAdapter;
    }

    public SwipeCardView getCardView() {
        return mCardView;
    }

    // meet and pass

    /**
     * The person on the top card, or null when the top card is a status card.
     */
    private Person getTopPerson() {
        // A null view skips the tag lookup, so position 0 decides through the adapter's item view
        // type.
        return personOf(null, 0);
    }

    /**
     * Meets the person: impression "accept", marks them swiped, and shows the match dialog when
     * they already accepted the user. Does nothing for a person no longer among the cards.
     */
    private void meet(Person person) {
        // A false return means the card was already taken, for example by a swipe and a button
        // press for the same person. No second impression is sent and no dialog is shown.
        if (!take(person, true)) {
            return;
        }

        // isFirstMeet is saved as false before the explanation shows, so it appears only once per
        // stored app data.
        LocalStore.AppData appData = mApp.localstore.loadAppData();
        if (appData.isFirstMeet) {
            appData.isFirstMeet = false;
            mApp.localstore.saveAppData(appData);
            showExplanation(R.string.cards_first_meet_title, R.string.cards_first_meet_text);
        }

        // getAccepted is a Boolean, so null counts as no match, the same as false.
        if (Boolean.TRUE.equals(person.getAccepted())) {
            LOG.d(TAG, "Match with " + person.getId());
            EventBus.getDefault().post(new MatchEvent(person));
            showMatchDialog(person);
        }
    }

    /**
     * Passes the person: impression "not accepted" and marks them swiped. Does nothing for a
     * person no longer among the cards.
     */
    private void pass(Person person) {
        if (!take(person, false)) {
            return;
        }

        LocalStore.AppData appData = mApp.localstore.loadAppData();
        if (appData.isFirstPass) {
            appData.isFirstPass = false;
            mApp.localstore.saveAppData(appData);
            showExplanation(R.string.cards_first_pass_title, R.string.cards_first_pass_text);
        }
    }

    // swipes and clicks

    @Override
    public void onSwipeMovement(AdapterView<?> parent, View view, int position, int direction, float transparency) {
        // A right swipe at transparency 0.6 sets the meet overlay to 0.6 and the pass overlay to
        // 0. A left swipe does the reverse.
        setOverlays(view, direction == SwipeCardView.DIRECTION_RIGHT ? transparency : 0f,
                direction == SwipeCardView.DIRECTION_LEFT ? transparency : 0f);
    }

    @Override
    public void onSwipeReset(AdapterView<?> parent, View view, int position, int direction) {
        // Both overlays are hidden when the card springs back.
        setOverlays(view, 0f, 0f);
    }

    @Override
    public void onSwipedLeft(AdapterView<?> parent, View view, int position, int direction) {
        // personOf prefers the Person stored as the view's tag and falls back to the adapter
        // position.
        Person person = personOf(view, position);
        if (person != null) {
            EventBus.getDefault().post(new SwipedLeft(person));
            pass(person);
        }
    }

    @Override
    public void onSwipedRight(AdapterView<?> parent, View view, int position, int direction) {
        Person person = personOf(view, position);
        if (person != null) {
            EventBus.getDefault().post(new SwipedRight(person));
            meet(person);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Person person = personOf(view, position);
        // After the fragment is detached getActivity is null and no intent can be built, so the
        // click is dropped.
        if (person == null || getActivity() == null) {
            return;
        }
        EventBus.getDefault().post(new PersonSelected(person));
        Intent intent = new Intent(getActivity(), FullProfileActivity.class);
        intent.putExtra(EXTRA_PERSON, person);
        intent.putExtra(EXTRA_USER_ID, person.getId());
        startActivity(intent);
    }

    // subscribers

    public void onEventMainThread(MainTabClicked ev) {
        if (mCardView != null) {
            // Clicking the main tab puts the card view back to its start state.
            mCardView.reset();
        }
    }

    public void onEventMainThread(TryAgainButtonClicked ev) {
        LOG.d(TAG, "Asking for the location again");
        // This asks the tracker for a new fix.
        mLocationTracker.getLocation();
    }

    public void onEventMainThread(FiltersButtonPressed ev) {
        // Fragment transactions must not be committed after state is saved, so the dialog only
        // opens while the fragment is resumed.
        if (!isResumed()) {
            return;
        }
        FragmentManager manager = getFragmentManager();
        if (manager.findFragmentByTag(FILTERS_TAG) == null) {
            new FiltersDialogFragment().show(manager, FILTERS_TAG);
            // Running the pending transaction at once makes the new dialog findable by tag, so an
            // immediate second event does not add another.
            manager.executePendingTransactions();
        }
    }

    /**
     * New filters: start over with the people and load them again.
     */
    public void onEventMainThread(FiltersSaved ev) {
        // reset(true) clears the current people before load fetches them under the new filters.
        // notifyDataSetChanged then lets the adapter reflect the emptied list.
        mPersons.reset(true);
        mPersons.load();
        mAdapter.notifyDataSetChanged();
    }

    // helpers

    private boolean hasPersonCard() {
        // A count above 1 is taken to mean at least one person card beside the status card.
        return mAdapter.getCount() > 1;
    }

    private Person personOf(View view, int position) {
        // A card view tagged with a Person wins. Otherwise the position must be in range and point
        // at a person card, so status cards give null.
        Object tag = view == null ? null : view.getTag();
        if (tag instanceof Person) {
            return (Person) tag;
        }
        if (position >= 0 && position < mAdapter.getCount()
                && mAdapter.getItemViewType(position) == CardsAdapter.PERSON_CARD_TYPE) {
            return mAdapter.getItem(position);
        }
        return null;
    }

    /**
     * Sends the impression, marks the person swiped and takes their card away; loads more people
     * when none is left.
     * @return false if the person's card was already gone
     */
    private boolean take(Person person, boolean accept) {
        // getPosition below 0 means the card was removed before, which makes meet and pass
        // idempotent per person.
        if (mAdapter.getPosition(person) < 0) {
            LOG.d(TAG, "Person " + person.getId() + " already handled");
            return false;
        }
        // The impression goes out before the card is removed. If the count then drops to 1 or
        // less, ChoicesEmpty is posted and more people are loaded.
        sendImpression(person, accept);
        mPersons.markAsSwiped(person);
        mAdapter.remove(person);

        if (!hasPersonCard()) {
            EventBus.getDefault().post(new ChoicesEmpty());
            mPersons.load();
            // The status card may now be the loading card.
            mAdapter.notifyDataSetChanged();
        }
        return true;
    }

    private void sendImpression(final Person person, boolean accept) {
        LocalStore localstore = mApp.localstore;
        String userId = localstore.loadUserData().id;
        LocalStore.Location location = localstore.loadLocation();
        // Missing stored coordinates or a missing person distance are sent as 0.
        double latitude = location.latitude == null ? 0 : location.latitude;
        double longitude = location.longitude == null ? 0 : location.longitude;
        double distance = person.getDistance() == null ? 0 : person.getDistance();

        // The call does not block. A failure is only logged, and the card is already gone with the
        // person marked swiped.
        mApp.weaveApi.setImpression(userId, person.getId(), accept, distance, latitude, longitude,
                new WeaveApi.UpdateCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        LOG.d(TAG, "Impression sent for " + person.getId());
                    }

                    @Override
                    public void onFailure(JSONObject error) {
                        LOG.w(TAG, "Impression failed for " + person.getId() + ": " + error);
                    }
                });
    }

    private void setOverlays(View card, float meet, float pass) {
        // onSwipeMovement and onSwipeReset may pass a null view, and then nothing changes.
        if (card == null) {
            return;
        }
        View meetView = card.findViewById(R.id.meet);
        View passView = card.findViewById(R.id.pass);
        if (meetView != null) {
            ViewHelper.setAlpha(meetView, meet);
        }
        if (passView != null) {
            ViewHelper.setAlpha(passView, pass);
        }
    }

    private void showExplanation(int title, int message) {
        if (getActivity() == null) {
            return;
        }
        // Stored in the field so onDestroyView can dismiss it if it is still showing.
        mExplanationDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.cards_got_it, null)
                .create();
        mExplanationDialog.show();
    }

    private void showMatchDialog(final Person person) {
        if (getActivity() == null) {
            return;
        }
        // Only one match dialog is shown at a time, so an earlier one is closed first.
        dismiss(mMatchDialog);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.match_dialog, null);
        TextView name = (TextView) view.findViewById(R.id.match_name);
        name.setText(person.getFullName());
        TextView text = (TextView) view.findViewById(R.id.match_text);
        text.setText(getString(R.string.cards_match_text, person.getFullName()));
        ImageView picture = (ImageView) view.findViewById(R.id.match_picture);
        // Without a picture URL the image view keeps whatever the layout gives it.
        if (person.getPictureURL() != null) {
            ImageLoader.getInstance().displayImage(person.getPictureURL(), picture);
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();

        view.findViewById(R.id.keep_going_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new KeepGoingClicked(person));
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.send_message_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new SendMessageClicked(person));
                dialog.dismiss();
                // Only CoreAppActivity offers showChat. In any other host the dialog just closes
                // and a warning is logged.
                if (getActivity() instanceof CoreAppActivity) {
                    ((CoreAppActivity) getActivity()).showChat(person);
                }
                else {
                    LOG.w(TAG, "Not in CoreAppActivity, no chat for " + person.getId());
                }
            }
        });

        // The field lets the next match, or onDestroyView, dismiss this dialog.
        mMatchDialog = dialog;
        dialog.show();
    }

    private static void dismiss(AlertDialog dialog) {
        // Dialogs that are null or already closed are skipped, so callers can pass either field
        // without checking it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}

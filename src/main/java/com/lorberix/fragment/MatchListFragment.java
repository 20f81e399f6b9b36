/*
 * Shows a paged list of matches taken from the shared MatchList, with a name, job title, picture
 * and dot marker on each row. onViewCreated resets the list and starts a full load. When that load
 * completes, an adapter is built over getMatchList(), attached, and the fragment is installed as
 * the scroll listener. Scrolling to the end then requests the next page. mLoading keeps loads from
 * overlapping, and fEnable drops row clicks while the progress view is shown. A click posts
 * MatchListItemClicked with the row's person.
 */
package com.lorberix.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorberix.Assert;
import com.lorberix.LOG;
import com.lorberix.MatchListItemClicked;
import com.lorberix.R;
import com.lorberix.WeaveApplication;
import com.lorberix.model.DotState;
import com.lorberix.model.MatchList;
import com.lorberix.model.Person;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MatchListFragment extends ListFragment implements AbsListView.OnScrollListener {

	public final static String TAG = "MatchesFragment";

	private MatchModelAdapter mAdapter = null;
	private MatchList mMatchList;

	/**
	 * True while a full load or a page fetch is running; onScroll starts nothing while it is set.
	 */
	private boolean mLoading = false;
	private View mLoadingView = null;
    /**
     * True only while the progress view is hidden; both setLoading variants set it to the opposite
     * of their argument.
     */
    private boolean fEnable = false;


    private WeaveApplication mApp;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        this.mApp = (WeaveApplication)getActivity().getApplication();
        this.mMatchList = MatchList.get(this.mApp);

	}



	@Override
	public void onResume() {
		super.onResume();

        // A null adapter means the first load has not finished yet; onViewCreated already starts
        // that load.
        if (mAdapter != null) {

            // needsLoad triggers a full reload rather than another page.
            if (mMatchList.needsLoad()){
                reloadMatches();
            }

            mAdapter.notifyDataSetChanged();
		}
	}

    @Override
	public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
		// When we scroll to the end of the list, we load another page of items.

		boolean isEnd = (firstVisible + visibleCount) >= totalCount;

		if (mLoading){
			// There is a loading process running right now
			LOG.d(TAG, "Already loading, wait for a little bit.");
		} else if (!isEnd){
			// We haven't reached the end, nothing to be done
			LOG.v(TAG, "total visible smaller than current total, not loading");
		} else if(!mMatchList.hasMorePages()){
			// There is nothing more to load from the server
			LOG.v(TAG, "No more pages");

		} else {
			// At the end, more pages to load, and no loading under way
			mLoading = true;
	
			// The page's matches parameter is not used; notifyDataSetChanged only shows new rows
			// if they land in the list the adapter was built over.
			mMatchList.loadNextPage(new MatchList.LoadCallback() {

				@Override
				public void onComplete(List<Person> matches) {
					FragmentActivity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
	
							@Override
							public void run() {
								// it is on ui thread now.
								mAdapter.notifyDataSetChanged();
								mLoading = false;
							}
						});
					}
				}
				
				@Override
				public void onNoMore() {
					// Clearing the flag lets later scrolls reach the hasMorePages check again.
					mLoading = false;
				}
			});
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView v, int s) {}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Shared MatchList state is reset each time the view is created, before the fresh load.
        MatchList.reset();

		reloadMatches();

	}


    private void reloadMatches(){

        // setLoading touches the view directly, so this method must run on the UI thread, as it
        // does from onViewCreated and onResume.
        setLoading(true);

        mLoading = true;

        // Captured because inside the Runnable below, this refers to the Runnable, not the
        // fragment.
        final MatchListFragment fragment = this;

        mMatchList.load(new MatchList.LoadCallback() {

            @Override
            public void onComplete(final List<Person> matches) {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (mMatchList != null) {

                                List<Pair<Person,DotState>> models = mMatchList.getMatchList();

                                // The adapter, the scroll listener and the cleared flags are set
                                // only when a list is available.
                                if (models != null) {

                                    mAdapter = new MatchModelAdapter(models);
                                    setListAdapter(mAdapter);
                                    // The scroll listener is installed only after mAdapter exists,
                                    // so onScroll never sees a null adapter.
                                    getListView().setOnScrollListener(fragment);
                                    setLoading(false);
                                    mLoading = false;
                                }

                            }

                        }

                    });
                }
            }

            @Override
            public void onNoMore() {
                LOG.d(TAG, "OnNoMore()");
                // The UI-thread variant is used here because onNoMore does not hop to the UI
                // thread itself.
                setLoadingOnUIThread(false);
                mLoading = false;
            }
        });

    }

	
	private void setLoading(boolean on) {

        LOG.d(TAG, "setLoading = " + on);

		// With no activity the fragment is detached, and the progress view is left untouched.
		if (getActivity() != null) {
			LOG.d(TAG, "setting loading " + on);
			mLoadingView.setVisibility(on ? View.VISIBLE : View.GONE);
			fEnable = !on;
		}

	}

    private void setLoadingOnUIThread(final boolean on) {

        LOG.d(TAG, "setLoading = " + on);

        FragmentActivity activity = getActivity();
        if (activity != null) {

            LOG.d(TAG, "start ui thread");

            activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {

                    LOG.d(TAG, "setting loading in ui thread " + on);
                    mLoadingView.setVisibility(on ? View.VISIBLE : View.GONE);
                    fEnable = !on;

                }
            });
        }

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list, null);
		
		// Kept for setLoading and setLoadingOnUIThread, which show or hide it.
		mLoadingView = v.findViewById(R.id.progress_container);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {

        // Clicks are ignored while the progress view is visible.
        if (fEnable) {
            Person person = mAdapter.getItem(position).first;
            Assert.isTrue(person != null);
            LOG.d(TAG, person.getJobTitle() + " was clicked");
            EventBus.getDefault().post(new MatchListItemClicked(person));
        }

	}

	private class MatchModelAdapter extends ArrayAdapter<Pair<Person, DotState>> {

		public MatchModelAdapter(List<Pair<Person, DotState>> models) {
			super(getActivity(), 0, models);
		}

		@Override
		public int getCount() {
			return super.getCount();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null){
				// Inflates only when there is no recycled row; every field below is rewritten, so
				// a reused row shows no stale data.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_match, null);
			}

			Pair<Person, DotState> matchModel = getItem(position);

            Person person = matchModel.first;
            DotState dot = matchModel.second;

			LOG.d(TAG, String.format("putting %s to position %d", person.getFullName(), position));

            // Full name
			TextView nameTextView = (TextView)convertView.findViewById(R.id.matchitem_nameTextView);
			nameTextView.setText(person.getFullName());

            // Job title
			TextView titleTextView = (TextView) convertView.findViewById(R.id.matchitem_titleTextView);
			titleTextView.setText(person.getJobTitle());

            // The person's picture
			ImageView imageView = (ImageView)convertView.findViewById(R.id.matchitem_picImageView);
            ImageLoader.getInstance().displayImage(person.getPictureURL(), imageView);

			LOG.v(TAG, "URL=" + person.getPictureURL());

            // the dot
            ImageView unreadView = (ImageView)convertView.findViewById(R.id.matchitem_image);

            if (dot == DotState.Open){
                unreadView.setImageResource(R.drawable.dot_open);
                unreadView.setVisibility(View.VISIBLE);

            } else if (dot == DotState.Full) {
                unreadView.setImageResource(R.drawable.dot_closed);
                unreadView.setVisibility(View.VISIBLE);

            } else {
                // INVISIBLE rather than GONE keeps the dot's space, so rows with and without a dot
                // line up the same way.
                unreadView.setVisibility(View.INVISIBLE);
            }

			return convertView;			
		}
	}

}

/*
 * An activity that shows one screen name's Twitter timeline in a RecyclerView. onCreate builds the
 * list, the swipe-to-refresh and scroll listeners, and starts the first loadOlder. loadNewer and
 * loadOlder build a Paging from the first or last adapter item and run a TweetQueryTask. That task
 * reports back through the QueryListener callbacks. onTweetsLoaded inserts the tweets and merges
 * profile-image entries into the shared cache, and onRateLimited shows a wait message; both clear
 * the refresh indicators. The loading flag keeps only one query running at a time, and the retry
 * time is kept in the TWITTER_PREFS preferences.
 */
package com.mivorio.dev508729.app464580;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

public class Twitter19436 extends MivorioActivity implements QueryTask.QueryListener {
	private final int pendingCount = 0;
	int iconResId = -1;

	/**
	 * These four values are passed unchanged to every TweetQueryTask.
	 */
	private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
	private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
	private String accessToken = "";
	private String accessTokenSecret = "";

	/**
	 * These are static, so every instance shares them and each onCreate overwrites them from
	 * resources; only screenName becomes the query argument.
	 */
	private static String screenName = "";
	private static String listName = "";
	private static String searchString = ""; 

	private static MivorioActivity.AccessChecker accessChecker = new MivorioActivity.AccessChecker();


	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	protected TweetAdapter adapter;
	private MenuItem refreshItem;
	private SwipeRefreshLayout swipeRefresh;
	
	private Toast toast = null;
	private boolean initialized = false; 
	private boolean waiting = false;
	boolean loading = false;
    private QueryTask queryTask = null;
	/**
	 * The same map is handed to every query task, and onTweetsLoaded adds to it without
	 * overwriting existing keys; 20 is only the initial capacity.
	 */
	private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<String, String>(20);

	/**
	 * Each call replaces queryTask, so hideRefreshing cancels the most recent query.
	 */
	private void fetchTweets(Paging paging, boolean newer) {
		queryTask = new TweetQueryTask(cache, this, consumerKey, consumerSecret, accessToken, accessTokenSecret, paging, newer);
		queryTask.execute(new String[]{screenName});
    }

	/**
	 * Returns null for a negative position, an empty adapter, an out-of-range item or an invalid
	 * tweet.
	 */
	private Intent createShareIntent(int position) {
		Intent shareIntent = null;
		if ((position >= 0) && (adapter != null) && adapter.getItemCount() != 0) {
			Intent i = new Intent(android.content.Intent.ACTION_SEND);

			Tweet tweet = null;
			try {
				tweet = adapter.getItem(position);
			} catch (IndexOutOfBoundsException e) {
				tweet = null;
			}

			if (tweet != null) {
				String content = "";
				if (tweet.isValid()) {
					// For example, text "Hi", user "Ann" and screen name "ann" give "Hi -- Ann
					// (@ann)".
					content = "" + tweet.getText() + " -- " + tweet.getUserName() + " (@" + tweet.getScreenName() + ")";
				}

				if ((content != null) && !content.equals("")) {
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_TEXT, content);

					shareIntent = Intent.createChooser(i, getString(R.string.share_using));
				}
			}
		}

		return shareIntent;
	}


	private void showRefreshing() {
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(true);
		}
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Besides hiding the indicators, this cancels any running query and clears loading, which is
	 * how onPause stops a fetch.
	 */
	private void hideRefreshing() {
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		if (queryTask != null) {
			queryTask.cancel(true);
			queryTask = null;
			loading = false;
		}
	}


	/**
	 * The maxId is the last tweet's id minus 1, so the tweet already shown is not fetched again; a
	 * last id of 1000 asks for ids up to 999. An empty list or an invalid last tweet gives null,
	 * which fetchTweets passes on for the first page.
	 */
	private Paging getOlderPaging() {
		if (adapter != null) {
			int count = adapter.getItemCount();
			int index = count - 1;

			if (index >= 0) {
				Paging paging = null;
				try {
					if (index < adapter.getItemCount()) {
						Tweet tweet = adapter.getItem(index);
						if (tweet != null && tweet.isValid()) {
							paging = new Paging();
							paging.setMaxId(tweet.getId() - 1);
							return paging;
						}
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}


    /**
     * Unlike getOlderPaging, this always returns a Paging; an empty list leaves sinceId unset.
     */
    private Paging getNewerPaging() {
		Paging paging = new Paging();

		if (adapter != null)
		{
			try {
				if (adapter.getItemCount() > 0) {
					Tweet tweet = adapter.getItem(0);
					if (tweet != null && tweet.isValid()) {
						paging.setSinceId(tweet.getId());
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}

		return paging;
    }

	final void loadNewer() {
		// The loading flag blocks overlapping fetches; it is cleared in onTweetsLoaded and
		// onRateLimited, and when hideRefreshing cancels a running query.
		if (!loading) {
			loading = true;
			showRefreshing();
			fetchTweets(getNewerPaging(), true);
		}
	}

	/**
	 * This uses the same loading guard as loadNewer, so a scroll during a refresh starts nothing.
	 */
	final void loadOlder() {
		if (!loading) {
			loading = true;
			showRefreshing();
			fetchTweets(getOlderPaging(), false);
		}
	}


	@Override
	public final void onRetryTimeReceived(String retryTime) {
		if (retryTime != null) {
			String appName = "TWITTER_PREFS";

			SharedPreferences sharedPreferences = getSharedPreferences(appName, MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					String name = "RETRY_TIME";
					editor.putString(name, retryTime);
					editor.commit();
				}
			}
		}
	}


	@Override
	public final void onRateLimited(Date date) {
		String message = null;

		String dateString = date.toString();

		long currentTime = System.currentTimeMillis();
		long targetTime = date.getTime();
		long difference = targetTime - currentTime;

		if (difference  != 0) {
			long minutes = difference / (60 * 1000);
			if (minutes <= 0) {
				minutes = 1;
			}

			message = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
		}
		else {
			SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss aa");
			format.setTimeZone(TimeZone.getDefault());

			message = getString(R.string.twitter_rate_limit_exceeded_time, format.format(date));
		}

		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		if (toast != null) {
			toast.show();
		}

		hideRefreshing();
		loading = false;
	}


	@Override
	public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> profileImages, boolean newer, Paging paging) {
		
		if ((adapter != null) && (tweets != null)) {
			// add tweets to the adapter
			if (newer) {
				// add at top, insert backwards
				ListIterator li = tweets.listIterator(tweets.size());
				while (li.hasPrevious()) {
					Tweet tweet = (Tweet) li.previous();
					if (tweet != null && tweet.isValid())	{
						if (paging != null && tweet.getId() != paging.getSinceId()) {
							adapter.items.add(0, tweet);
							adapter.notifyItemInserted(0);
						}
					}
				}
			}
			else {
				// add at bottom
				for (Tweet tweet : tweets) {
					adapter.items.add(tweet);
					adapter.notifyItemInserted(adapter.getItemCount() - 1);
				}
			}
		}
		
		// merge in newly loaded profile images to the cache
		if (profileImages != null) {
			Iterator it = profileImages.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry pairs = (Map.Entry)it.next();
		        String stored = cache.get((String)pairs.getKey());
		        if (stored == null) {
		        	cache.put((String)pairs.getKey(), (String)pairs.getValue());
		        }
		    }
		}
		
		// Clearing queryTask first stops hideRefreshing from cancelling the task that just
		// finished.
		queryTask = null;
		
		hideRefreshing();
		loading = false;
	}

	@Override
	public final String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	 
	@Override
	protected final String getActivityTypeName() {
		return "Twitter";
	}

	@Override
	public final void showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		if (toast != null) {
			toast.show();
		}
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Twitter19436_activity_title);
	}

	@Override
	protected final boolean isAccessAllowed() {
		return accessChecker.checkAccess(this, "none");
	}
	 
 	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.twitter_main);
	}
     	

	@Override
	public final String getRetryTime()
	{
		String result = "";

		String appName = "TWITTER_PREFS";
		SharedPreferences sharedPreferences = getSharedPreferences(appName, MODE_PRIVATE);
		if (sharedPreferences != null) {
			String name = "RETRY_TIME";
			result = sharedPreferences.getString(name, "");
		}
		return result;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		int position = item.getGroupId(); // position
		
		switch (item.getItemId()) {
		case R.id.share:
			if (position >= 0) {
				Intent shareIntent = createShareIntent(position);
				if (shareIntent != null) {
					try {
						startActivity(shareIntent);
					}
					catch (ActivityNotFoundException ex) {
						// silently ignore
					}
				}
			} else {
				result = super.onContextItemSelected(item);
			}
			break;

		case R.id.follow_user:
			adapter.showUserDialog(this, position, 1);
			break;
			
		default:
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Twitter19436_activity_title);

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if (iconResId == -1){
			iconResId = AppSettings.getActivityIndex(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// pass context to Linear Layout
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		Resources resources = getApplicationContext().getResources();
		if (resources != null) {
			screenName = resources.getString(R.string.Twitter19436_screen_name);
			listName = resources.getString(R.string.Twitter19436_list_name);
			searchString = resources.getString(R.string.Twitter19436_search_string);
		}
		
		ArrayList<Tweet> tweets = new ArrayList<Tweet>();
		adapter = new TweetAdapter(this, tweets);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
         	@Override
         	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
         		super.onScrolled(recyclerView, dx, dy);
			         
         		int visibleItemCount = layoutManager.getChildCount();
         		int totalItemCount = layoutManager.getItemCount();
         		int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

         		if (!loading) {
         			// For example, 5 visible items starting at position 15 of 20 gives 20 >= 20,
         			// so older tweets load once the last row is visible.
         			if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
         				// the end of the list is reached, load older tweets
         				loadOlder();
         			}
         		}
			}
		});
		
		if (swipeRefresh != null) {
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public final void onRefresh() {
					loadNewer();
				}

			});
		}

		loadOlder();

		// banner
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupContentAd(this, linearLayout, AdConfig.AdPlacement.NONE);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.twitter_list_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showRefreshing();
		}
 		return super.onCreateOptionsMenu(menu);		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		
		case R.id.refresh:
			loadNewer();
			break;
		
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		hideRefreshing();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	  // Restore UI state from the savedInstanceState.
	  // This bundle has also been passed to onCreate.
	}

	@Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {	  
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);  
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	
	@Override
	protected void onStop() {
	    super.onStop();
	}
}

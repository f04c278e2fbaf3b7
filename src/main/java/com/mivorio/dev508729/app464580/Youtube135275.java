/*
 * Configures one YouTube feed screen for YouTubeActivityBase. It supplies the title, the
 * youtube_main layout, the feed URL from a string resource, a 16:9 video layout and the access
 * rule, and switches caching off. onCreate ties the swipe_container pull gesture to
 * refreshFeed(true), and showRefreshing and hideRefreshing drive that view's spinner.
 */
package com.mivorio.dev508729.app464580;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;

public class Youtube135275 extends YouTubeActivityBase {
    /**
     * Static, so one checker serves every instance of this screen; access is checked with the
     * argument "none".
     */
    private static MivorioActivity.AccessChecker activityFlagHelper = new MivorioActivity.AccessChecker();
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Static and created on first request, so all instances of this screen share one
     * YouTubeFeedSource while the class stays loaded.
     */
    private static YouTubeFeedSource feedSource;

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTypeName() {
        return "YouTube";
    }

    @Override
    public final FeedSource getFeedSource() {
        if (feedSource == null) {
            feedSource = new YouTubeFeedSource();
        }
        return feedSource;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Youtube135275_activity_title);
    }

    @Override
    protected final boolean isAccessAllowed() {
        return activityFlagHelper.checkAccess(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.youtube_main);
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Youtube135275_youtube_feed_url);
    }

    @Override
    protected final boolean shouldUseCache() {
        // Tells the base class not to use cached feed data for this screen.
        return false;
    }

    @Override
    protected final VideoLayoutParams createLayoutParams() {
        return new VideoLayoutParams(this, "16:9");
    }

    @Override
    protected final void hideRefreshing() {
        // swipeRefresh is null before onCreate, or when the layout has no swipe_container, and
        // then both indicator methods do nothing.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected final void showRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Youtube135275_activity_title);
        // The lookup finds the view only if a content view holding swipe_container is already set
        // when super.onCreate returns.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}

/*
 * A QueryTask whose query builds a twitter4j client from the keys and fetches one page of the
 * named user's timeline. The statuses become Tweets, and the loop gathers a profile image URL for
 * each user. When the fetch fails, query returns null and sets either the inherited reset time or
 * the inherited error message. deliver then hands the tweets, the image map, the newer flag and
 * the paging to the listener.
 */
package com.mivorio.dev508729.app464580;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.RateLimitStatus;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Loads a user's timeline (the screen name is the task's parameter) one page at a time:
 * a paging with a max id gives older tweets, one with a since id newer ones, and no paging
 * the newest. With no access token the task signs in with the consumer key alone
 * (application-only). twitter4j's own settings (twitter4j.restBaseURL, ...) say where the
 * API is.
 */
public class TweetQueryTask extends QueryTask {
    /**
     * Used when a rate-limit error has no status: the reset is then taken as 15 minutes (900000
     * ms) from now.
     */
    private static final long DEFAULT_RESET_MILLIS = 15 * 60 * 1000L;

    /**
     * Maps screen names to profile image URLs and is only read here. A stored entry wins over the
     * URL in the response.
     */
    private final ConcurrentHashMap<String, String> cache;
    private final String consumerKey;
    private final String consumerSecret;
    private final String accessToken;
    private final String accessTokenSecret;
    private final Paging paging;
    private final boolean newer;
    /**
     * Built by query on a successful fetch and passed on by deliver. It stays null when the fetch
     * fails before the loop.
     */
    private HashMap<String, String> profileImages = null;

    public TweetQueryTask(ConcurrentHashMap<String, String> cache, QueryListener listener, String consumerKey,
            String consumerSecret, String accessToken, String accessTokenSecret, Paging paging, boolean newer) {
        super(listener);
        this.cache = cache;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
        this.paging = paging;
        this.newer = newer;
    }

    @Override
    protected List<Tweet> query(String... params) {
        String screenName = params[0];
        ConfigurationBuilder builder = new ConfigurationBuilder()
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret);
        // A null or empty access token selects application-only sign-in. In that mode
        // getOAuth2Token below gets a token from the consumer key and secret before the timeline
        // is asked for.
        boolean applicationOnly = (accessToken == null) || accessToken.equals("");
        if (applicationOnly) {
            builder.setApplicationOnlyAuthEnabled(true);
        } else {
            builder.setOAuthAccessToken(accessToken).setOAuthAccessTokenSecret(accessTokenSecret);
        }
        Twitter twitter = new TwitterFactory(builder.build()).getInstance();

        try {
            if (applicationOnly) {
                twitter.getOAuth2Token();
            }
            // twitter4j's Status, not AsyncTask.Status, which this class inherits
            ResponseList<twitter4j.Status> statuses = (paging != null)
                    ? twitter.getUserTimeline(screenName, paging)
                    : twitter.getUserTimeline(screenName);

            List<Tweet> tweets = new ArrayList<Tweet>(statuses.size());
            profileImages = new HashMap<String, String>();
            for (twitter4j.Status status : statuses) {
                tweets.add(new Tweet(status));
                User user = status.getUser();
                // Users without an HTTPS profile image URL are left out of the map.
                if (user != null && user.getProfileImageURLHttps() != null) {
                    String name = user.getScreenName();
                    // A user with several tweets on the page is written more than once under the
                    // same key, so the map keeps one URL per screen name.
                    String stored = cache.get(name);
                    profileImages.put(name, (stored != null) ? stored : user.getProfileImageURLHttps());
                }
            }
            return tweets;
        } catch (TwitterException e) {
            if (e.exceededRateLimitation()) {
                RateLimitStatus status = e.getRateLimitStatus();
                // The reset time comes in epoch seconds and is scaled to milliseconds as a long,
                // e.g. 1,500,000,000 s becomes 1,500,000,000,000 ms, a value that does not fit in
                // an int.
                resetTime = (status != null)
                        ? new Date(status.getResetTimeInSeconds() * 1000L)
                        : new Date(System.currentTimeMillis() + DEFAULT_RESET_MILLIS);
                // Tells the caller that resetTime holds a value from this run.
                resetTimeReceived = true;
            } else {
                // Twitter's own error message is preferred, and the exception's message is used
                // when Twitter gave none.
                errorMessage = (e.getErrorMessage() != null) ? e.getErrorMessage() : e.getMessage();
            }
            // Both kinds of failure return null. The caller tells them apart by resetTimeReceived
            // or errorMessage.
            return null;
        }
    }

    @Override
    protected void deliver(List<Tweet> result) {
        // The image map goes out only with a result, so after a failure the listener gets null for
        // both the tweets and the map.
        listener.onTweetsLoaded(result, (result != null) ? profileImages : null, newer, paging);
    }
}

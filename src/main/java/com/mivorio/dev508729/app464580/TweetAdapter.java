/*
 * A RecyclerView adapter over the items list. onCreateViewHolder inflates a row and its holder,
 * and onBindViewHolder fills the row from the Tweet at that position. The holder builds the row's
 * context menu, and the code handling a menu choice can use the group id with getItem to reach the
 * Tweet. showUserDialog turns a position into a dialog about that tweet's user and, in
 * MODE_FOLLOW, offers to open a follow link.
 */
package com.mivorio.dev508729.app464580;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The tweets of the Twitter screen: each row shows the user's name, @screen name, the text
 * and the time, and has a context menu (share, follow user) whose group id is the row's
 * position.
 */
public class TweetAdapter extends RecyclerView.Adapter<TweetAdapter.ViewHolder> {
    /** showUserDialog mode that offers to follow the user. */
    static final int MODE_FOLLOW = 1;

    /**
     * Used by onBindViewHolder for locale-aware date formatting.
     */
    private final Context context;
    /**
     * The list passed in is kept, not copied. Every bind, count and getItem reads it, so the
     * caller's changes to it must be matched by adapter notifications.
     */
    List<Tweet> items;

    public TweetAdapter(Context context, ArrayList<Tweet> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Each holder registers itself as its row's context menu listener, so the menu always knows
     * the row it was opened on.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        final TextView name;
        final TextView screenName;
        final TextView text;
        final TextView time;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tweet_name);
            screenName = (TextView) itemView.findViewById(R.id.tweet_screen_name);
            text = (TextView) itemView.findViewById(R.id.tweet_text);
            time = (TextView) itemView.findViewById(R.id.tweet_time);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) when the row has no current
            // position, and that value then becomes the group id.
            int position = getAdapterPosition();
            // The order values 0 and 1 put share above follow user.
            menu.add(position, R.id.share, 0, R.string.twitter_share);
            menu.add(position, R.id.follow_user, 1, R.string.twitter_follow_user);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tweet_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Tweet tweet = items.get(position);
        holder.name.setText(tweet.getUserName());
        holder.screenName.setText("@" + tweet.getScreenName());
        holder.text.setText(tweet.getText());
        // Without a creation date the time field is empty. Otherwise DateUtils shows the date and
        // time with a short month, in the device's locale and time zone.
        holder.time.setText((tweet.getCreatedAt() != null)
                ? DateUtils.formatDateTime(context, tweet.getCreatedAt().getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH)
                : "");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Tweet getItem(int position) {
        return items.get(position);
    }

    /** Shows the user of the tweet at position; in MODE_FOLLOW it offers to follow that user. */
    public void showUserDialog(final Activity activity, int position, int mode) {
        // position must index items; an out-of-range position makes the list's get throw.
        final Tweet tweet = getItem(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(tweet.getUserName())
                .setMessage("@" + tweet.getScreenName())
                .setNegativeButton(android.R.string.cancel, null);
        // Any other mode shows only the user and a cancel button.
        if (mode == MODE_FOLLOW) {
            builder.setPositiveButton(R.string.twitter_follow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The screen name is URL-encoded, so characters with a meaning in a query
                    // string cannot change the link.
                    Uri uri = Uri.parse("https://twitter.com/intent/follow?screen_name=" + Uri.encode(tweet.getScreenName()));
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        // no browser: nothing to follow with
                    }
                }
            });
        }
        builder.show();
    }
}

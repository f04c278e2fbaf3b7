/*
 * Binds each position of the current Playlist to a row and redraws every row when the playlist is
 * replaced or a cache broadcast arrives. Rows read the playlist's cursor and playbackState when
 * bound, so a change there shows only after a notify call from elsewhere. The cache receiver's
 * registration follows the attach state of the list that last asked for rows, and
 * receiverRegistered keeps registration and unregistration to one each per cycle. The cache map is
 * filled only by broadcasts received while registered, so rows show no cache state for events that
 * came before.
 */
package com.mivorio.dev508729.app464580;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The rows of a radio screen's playlist. A row shows the track's title and description, marks
 * the current track (and whether it plays), live streams and the track's cache state. A click
 * goes to the screen's onItemClick; a long press builds the row's context menu through the
 * screen's onCreateItemContextMenu, then adds the cache entries (groups 11 to 19, item id = the
 * position) that apply to the track.
 *
 * The cache state comes from the audio cache's broadcasts, which the adapter listens to from
 * when its rows are made until its list leaves the window.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the five views once per row; the row layout must contain all five ids, or the
     * fields are null and binding fails.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;
        final TextView live;
        final TextView cacheState;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            live = (TextView) row.findViewById(R.id.row_live);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
        }
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, which gives an empty list.
     */
    private Playlist playlist;

    /** Cache state by track uri, as last broadcast by the audio cache. */
    private final Map<String, CacheItem> cacheItems = new HashMap<String, CacheItem>();
    /**
     * The list the attach listener sits on, so the listener can move when rows are made for a
     * different parent.
     */
    private View watchedList;
    /**
     * Guards both ways: unregisterReceiver throws IllegalArgumentException for a receiver that is
     * not registered, and registering twice would deliver each broadcast twice.
     */
    private boolean receiverRegistered;

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev508729.app464580.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FILE");
                String status = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.STATUS");
                // A status broadcast lacking either extra is ignored and triggers no redraw.
                if (uri == null || status == null) {
                    return;
                }
                // Only the state changes here; the downloaded flag keeps its value. An unknown
                // status name makes valueOf throw.
                getCacheItem(uri).state = CacheItem.CacheState.valueOf(status);
            } else {
                String uri = intent.getStringExtra("com.mivorio.dev508729.app464580.extra.FROM_URI");
                if (uri == null) {
                    return;
                }
                // DOWNLOADED and ALREADY_IN_CACHE mark the uri downloaded and DELETED clears it;
                // the state is left as it was.
                getCacheItem(uri).downloaded = !"com.mivorio.dev508729.app464580.AudioCache.broadcast.DELETED".equals(action);
            }
            // Every row is redrawn because the uri's position is not looked up, and one uri may
            // appear in more than one row.
            notifyDataSetChanged();
        }
    };

    private final View.OnAttachStateChangeListener listWatcher = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            registerCacheReceiver();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // Checked because the list can leave its window without the receiver having been
            // registered again.
            if (receiverRegistered) {
                receiverRegistered = false;
                context.unregisterReceiver(cacheReceiver);
            }
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every new row passes its parent, so the adapter follows whichever list it is placed in.
        watchList(parent);
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it follows later insertions; it is -1
                // (NO_POSITION) while the row is being removed, which the listener must handle.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                contextMenuListener.onCreateItemContextMenu(menu, position);
                // The cache entries go in after the screen's own entries and use the same position
                // as item id.
                addCacheEntries(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // isCurrentIndex rather than a plain comparison, so an unset cursor marks no row.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // A null or empty title shows the placeholder string instead of a blank row.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : context.getString(R.string.track_has_no_title));
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so an empty description takes no space in the row.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);

        AudioService.PlaybackState playbackState = playlist.playbackState;
        // The icon shows only on the current row and only when playback is not Stopped. Paused
        // shows the pause icon; Preparing shows the play icon but describes itself as preparing.
        if (current && playbackState != null && playbackState != AudioService.PlaybackState.Stopped) {
            boolean paused = playbackState == AudioService.PlaybackState.Paused;
            holder.state.setImageResource(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.state.setContentDescription(context.getString(paused ? R.string.track_state_paused
                    : playbackState == AudioService.PlaybackState.Preparing ? R.string.track_state_preparing : R.string.track_state_playing));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }

        holder.live.setVisibility(item.trackType.isLiveStream() ? View.VISIBLE : View.GONE);

        // A uri with no broadcast yet has no map entry and gets no label.
        int cacheText = cacheStateText(cacheItems.get(item.uri));
        if (cacheText != 0) {
            holder.cacheState.setText(cacheText);
            holder.cacheState.setVisibility(View.VISIBLE);
        } else {
            holder.cacheState.setVisibility(View.GONE);
        }
    }

    /**
     * QUEUED, DOWNLOADING and ERROR take precedence over the downloaded flag; any other state
     * shows a label only when downloaded. 0 means no label, and onBindViewHolder hides the view
     * for it.
     */
    private static int cacheStateText(CacheItem cacheItem) {
        if (cacheItem == null) {
            return 0;
        }
        switch (cacheItem.state) {
            case QUEUED:
                return R.string.cache_state_queued;
            case DOWNLOADING:
                return R.string.cache_state_downloading;
            case ERROR:
                return R.string.cache_state_error;
            default:
                return cacheItem.downloaded ? R.string.cache_state_downloaded : 0;
        }
    }

    /**
     * Adds the cache entries that apply to the track at the position; the screens handle them in
     * onContextItemSelected.
     */
    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = cacheItems.get(item.uri);
        boolean downloaded = cacheItem != null && cacheItem.downloaded;
        boolean downloading = cacheItem != null
                && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING);
        boolean live = item.trackType.isLiveStream();
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlaybackState playbackState = playlist.playbackState;

        // Download is offered only for a downloadable, non-live track that is neither cached nor
        // on its way. Such a track that is not current gets groups 11, 12 and 14.
        if (item.isDownloadable() && !live && !downloaded && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (downloaded) {
            menu.add(15, position, 0, R.string.audio_context_menu_play_cached);
        } else {
            // Streaming is offered whenever no cached copy exists, live streams included.
            menu.add(14, position, 0, R.string.audio_context_menu_play_stream);
        }
        if (current && playbackState == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        // Stop covers every active state, including Preparing and Paused, while pause needs
        // Playing. A downloaded, non-live track that is current and Playing gets groups 15 through
        // 19.
        if (current && playbackState != null && playbackState != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Reset is never offered for live streams; other tracks get it when current or cached.
        if (!live && (current || downloaded)) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
        }
        if (downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    private CacheItem getCacheItem(String uri) {
        CacheItem cacheItem = cacheItems.get(uri);
        // An entry is created on the first broadcast for a uri and never removed; DELETED only
        // clears its flag.
        if (cacheItem == null) {
            cacheItem = new CacheItem();
            cacheItems.put(uri, cacheItem);
        }
        return cacheItem;
    }

    /**
     * Listens to the audio cache from when the rows go into a list until that list leaves its
     * window, and again while it is back in one.
     */
    private void watchList(View list) {
        // Same parent as before: nothing to do, which keeps the listener from being added twice.
        if (list == watchedList) {
            return;
        }
        // The listener is moved so that only the latest list controls registration.
        if (watchedList != null) {
            watchedList.removeOnAttachStateChangeListener(listWatcher);
        }
        watchedList = list;
        list.addOnAttachStateChangeListener(listWatcher);
        // a turned screen's list is not in its window yet when the cache tells of the rows
        registerCacheReceiver();
    }

    private void registerCacheReceiver() {
        if (receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter("com.mivorio.dev508729.app464580.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.mivorio.dev508729.app464580.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.mivorio.dev508729.app464580.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.mivorio.dev508729.app464580.AudioCache.broadcast.DELETED");
        // An incoming intent matches only if every category it carries is in the filter, so this
        // lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before registering, so a second call made during registration returns at once.
        receiverRegistered = true;
        // From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(cacheReceiver, filter);
        }
    }
}

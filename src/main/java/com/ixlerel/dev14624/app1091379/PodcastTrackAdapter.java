/*
 * Binds a Playlist's AudioItems to rows, with dates from DateParser and cache status from a
 * CacheManager. The playlist and the cache provider can each be swapped while the list shows, and
 * every swap rebinds all rows. Holders keep no position of their own: a click or a context-menu
 * request looks up the holder's current adapter position and passes it to the listener or
 * populator given at construction.
 */
package com.ixlerel.dev14624.app1091379;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * One row per episode of the playlist: title, date and cache status, with the current track
 * activated. A tap reports the position to the OnEpisodeSelectedListener. A long-press opens a
 * context menu filled by the ContextMenuPopulator; its item selections go to the activity's
 * onContextItemSelected.
 */
public class PodcastTrackAdapter extends RecyclerView.Adapter<PodcastTrackAdapter.ViewHolder> {

	public interface OnEpisodeSelectedListener {
		void onEpisodeSelected(int position);
	}

	public interface ContextMenuPopulator {
		void populateContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Used to format dates and to get the status labels.
	 */
	private final Context context;
	private final OnEpisodeSelectedListener listener;
	private final ContextMenuPopulator populator;
	/**
	 * May be null, and then the list is empty.
	 */
	private Playlist playlist;
	/**
	 * May be null, and then no row shows a status.
	 */
	private CacheManager cacheManager;

	public PodcastTrackAdapter(Context context, OnEpisodeSelectedListener listener,
			ContextMenuPopulator populator, Playlist playlist, CacheManager cacheManager) {
		this.context = context;
		this.listener = listener;
		this.populator = populator;
		this.playlist = playlist;
		this.cacheManager = cacheManager;
	}

	/** The AudioItem at the position, or null when there is none. */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new playlist may differ entirely from the old one, so every row is rebound rather
		// than a range.
		notifyDataSetChanged();
	}

	/** A null provider clears the status shown in every row. */
	public void setCacheProvider(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist counts as empty, so onBindViewHolder is not called while there is none.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.podcast_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// playlist is not null here, since a row is bound only when getItemCount gave a positive
		// size.
		AudioItem item = playlist.getItem(position);
		holder.titleView.setText(item.title);

		// When DateParser gives null, the date text is blank rather than the row failing.
		Date date = DateParser.parse(item.pubDate);
		holder.dateView.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : "");

		// With no provider the status is NONE, so rows without a cache entry and rows with no
		// provider look the same.
		CacheItem.Status status = cacheManager != null ? cacheManager.getStatus(item.uri) : CacheItem.Status.NONE;
		holder.statusView.setText(status != CacheItem.Status.NONE ? status.getLabel(context) : "");

		// Set on every bind, both ways, because a recycled holder keeps the activation of the row
		// it showed before.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView dateView;
		final TextView statusView;

		ViewHolder(View itemView) {
			super(itemView);
			// The views are looked up once per holder, not on every bind.
			titleView = (TextView) itemView.findViewById(R.id.episode_title);
			dateView = (TextView) itemView.findViewById(R.id.episode_date);
			statusView = (TextView) itemView.findViewById(R.id.episode_status);
			itemView.setOnClickListener(this);
			// Makes the row long-clickable. The menu is built by the view system, so its item
			// selections reach the activity's onContextItemSelected.
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition gives the row's position now, which can differ from the position
			// last bound after inserts or removals; it is RecyclerView.NO_POSITION (-1) while a
			// data change is not yet laid out.
			listener.onEpisodeSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The same position lookup as onClick, so the populator can also receive -1.
			populator.populateContextMenu(menu, getAdapterPosition());
		}
	}
}

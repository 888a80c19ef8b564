package com.mivorio.dev241078.app571636;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a screen's playlist, each from the screen's row layout: a tap reports the row's
 * position to the {@link ItemClickListener}, a long press opens a context menu that the
 * {@link TrackMenuListener} fills, and the current track's row is shown activated with a bold
 * title.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	/** Told which row was tapped. */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/** Fills the context menu of a long-pressed row. */
	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/** The item at position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		holder.title.setText(item != null ? item.title : null);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		if (holder.description != null) {
			holder.description.setText(item != null ? item.description : null);
		}
	}

	/** One row: its title and, when the layout has one, its description. */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}

/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives a bound AudioService by
 * sending it action intents, while the service reports back through local broadcasts. The playlist
 * comes either straight from resource arrays or from Radio163966_PlaylistManager, which loads,
 * expands or saves it as JSON and hands the result over through its static last-playlist slot.
 * PlaylistManagerReceiver adopts that playlist and syncs it with the service, and
 * AudioServiceReceiver turns state, position and title broadcasts into the title, time, seek bar
 * and play/pause buttons. Shuffle and repeat choices are kept in shared preferences and pushed to
 * both playlist objects. Per-track context menu actions cover track info, downloads, ringtone
 * setting through a permission chain, and sharing. onStart binds the services and registers the
 * receivers, and onStop undoes both and saves the playlist.
 */
package com.mivorio.dev241078.app571636;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons (onClick), for row taps (onItemClick) and
 * for building each row's context menu (onCreateTrackMenu), so the PlaylistAdapter gets this
 * activity three times when it is created.
 */
public class Radio163966
extends MivorioActivity
implements
View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.TrackMenuListener
{
	/**
	 * The list shown on screen. It stays null until a build or a manager broadcast supplies one,
	 * which is why most methods null-check it. On service connect it may be swapped for the
	 * service's own instance when isSameAs holds, so both sides then share one object.
	 */
	private Playlist playlist;
	/**
	 * Resolves the playback order in four steps: a saved PLAYLIST_MODE name, then the activity's
	 * playlist, then the service's, then SEQUENTIAL. A saved value must be an exact PlaybackOrder
	 * constant name, as setShuffleMode writes it, or valueOf throws.
	 */
	private Playlist.PlaybackOrder getPlaylistMode()
	{
		String savedOrder = getAudioPreferences().getString( "PLAYLIST_MODE", null );
		Playlist.PlaybackOrder order = savedOrder != null ? Playlist.PlaybackOrder.valueOf( savedOrder ) : null;
		if ( order == null )
		{
			if ( playlist != null )
			{
				order = playlist.playbackOrder;
			}
			else
			if ( audioService != null )
			{
				order = audioService.getPlaybackOrder();
			}
			else
			{
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return order;
	}
	/**
	 * A missing REPEAT_MODE entry reads as OFF. Any stored value is parsed with valueOf, so it
	 * must match a constant name written by setRepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.valueOf( getAudioPreferences().getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
	}
	/**
	 * Writes the order to the activity's playlist and to the service's playlist separately,
	 * because the two can be different objects. Then it saves the order so getPlaylistMode returns
	 * it even when no playlist exists yet. commit writes synchronously on the calling thread.
	 */
	private void setShuffleMode( Playlist.PlaybackOrder order, String msg )
	{
		if ( playlist != null )
		{
			playlist.playbackOrder = order;
		}
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( svcPlaylist != null )
		{
			svcPlaylist.playbackOrder = order;
		}
		SharedPreferences settings = getAudioPreferences();
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", order.name() );
				editor.commit();
			}
		}
		if ( msg != null && msg.length() > 0 ) showToast( msg );
	}

	/**
	 * Builds the listening_to text for an item. Title "Song", artist "A" and year "1999" give
	 * "Song (A, 1999)". Title "Song" with only album "B" gives "Song (B)". With no title but a
	 * URL, the URL is used alone. A null item, or one with neither, gives an empty string.
	 */
	private String buildNowPlayingText( AudioItem audioItem )
	{
		String status = "";
		if ( audioItem != null && audioItem.title != null && audioItem.title.length() > 0 )
		{
			boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
			boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
			boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
			status = audioItem.title;
			if ( hasArtist || hasAlbum || hasYear )
			{
				status += " (";
				if ( hasArtist )
				{
					status += audioItem.artist;
					if ( hasAlbum ) status += ", " + audioItem.album;
					if ( hasYear ) status += ", " + audioItem.year;
				}
				else
				if ( hasAlbum )
				{
					status += audioItem.album;
					if ( hasYear ) status += ", " + audioItem.year;
				}
				else
				if ( hasYear ) status += audioItem.year;
				status += ")";
			}
			// The URL is appended after a space when the item has one, so a titled item with
			// artist "A" and URL u gives "Song (A) u" before formatting.
			if ( audioItem.hasUri() )
			{
				if ( status.length() > 0 ) status += " ";
				status += audioItem.uri;
			}
		}
		else
		if ( audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0 )
		{
			status = audioItem.uri;
		}
		// The composed text fills the listening_to format string. An empty result stays empty so
		// callers can fall back to the app name instead.
		return status.length() > 0 ? getString( com.mivorio.dev241078.app571636.R.string.listening_to, status ) : "";
	}

	private static boolean enabledFlag = true;
	/**
	 * Static, so every instance shares one checker. isParentReachable asks it with the "material"
	 * key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Set in onCreate. All three receivers are registered and unregistered through it, so their
	 * broadcasts stay within this app.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Filled in by audioConnection and cleared in onDestroy. onServiceDisconnected does not clear
	 * it, so code that checks only for null can still reach a service that has dropped.
	 */
	private AudioService audioService;
	/**
	 * serviceBound becomes true on connection and serviceBinding as soon as bindService is called.
	 * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
	 * still in flight is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
	 * expandable and survives recreation through the saved state.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Records a refresh-animation request made before the menu item existed. onCreateOptionsMenu
	 * replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int displayRotation = -1;
	private boolean retainingInstance;
	private boolean playlistExpandable;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * -1 means not yet resolved. onCreate fills it from AppInfo, and share text uses it for the
	 * app-name fallback.
	 */
	int appNameResId = -1;
	/**
	 * Placeholder colors until applyThemeColors replaces them from the toolbar theme or the
	 * palette swatch.
	 */
	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Carries a ringtone request across the permission dialogs and the system settings screen. The
	 * code is one of the SET_*_REQUEST_CODE values and the index is the track position. -1 in both
	 * means no request is pending, and each exit path resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Flipped on every blinkTimer tick, so the time view alternates between shown and hidden while
	 * playback is paused.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables run on the UI thread
	 * where dialogs and toasts can be touched.
	 */
	private final Handler handler = new Handler();
	boolean showingTrackInfo;
	/**
	 * A track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever
	 * comes first consumes it, refreshPlaylistView or the service connection, and resets it to -1
	 * so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * The item whose info is being fetched. It is saved as a Parcelable so a recreated activity
	 * can resume the lookup, and it is cleared once the lookup answers or is cancelled.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A live-stream URL whose info lookup failed. isNewHtml compares against it to skip a repeat
	 * fetch. It is saved across recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * Text shown in the track info dialog. fillTrackInfo fills it, onPrepareDialog reads it, and
	 * it is kept in the saved state so a reopened dialog shows the same info.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private View trackInfoView;
	/**
	 * The track info dialog's scroll offset. It is read from the live ScrollView on save and
	 * reapplied by a posted scrollTo when the dialog is prepared.
	 */
	int trackInfoScrollY;
	private AudioCacheApi refreshTask;
	private CacheSyncTask cacheSyncTask;


	@Override protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}
	@Override protected void onUserLeaveHint()
	{
	}
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}
	/**
	 * Always gives "radio_event".
	 */
	private static String getRadioEventName()
	{
		return ( "Radio" ).toLowerCase() + "_event";
	}

	/**
	 * True only when the service is known, a playlist exists and the service's playlist matches it
	 * by isSameAs. Receivers, button states and next/prev all gate on this, so broadcasts about
	 * another screen's playlist leave this one untouched.
	 */
	private boolean isPlayingOurPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs( audioService.getPlaylist() );
	}
	/**
	 * Before Android M the WRITE_SETTINGS permission needs no runtime grant, so the answer stays
	 * true. From M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean answer = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			if ( !Settings.System.canWrite( this ) )
			{
				answer = false;
			}
		}
		return answer;
	}
	/**
	 * Only a TelephonyManager reporting PHONE_TYPE_NONE yields false. A missing manager counts as
	 * able to phone. This gates the ringtone menu entry and the ringtone type in setRingtone.
	 */
	private boolean hasTelephony()
	{
		boolean canPhone = true;
		TelephonyManager tm = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
		if ( tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
		{
			canPhone = false;
		}
		return canPhone;
	}
	/**
	 * Only MEDIA_MOUNTED passes. A read-only mount or a removed card gives false.
	 */
	static private boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals( state );
	}
	/**
	 * Turns a cache file name into a path through the cache service and checks that the file
	 * exists. It gives false when the cache service is not bound or the name is null or empty.
	 */
	private boolean cachedFileExists( String path )
	{
		return audioCacheService != null
			&& path != null
			&& path.length() > 0
			&& new File( audioCacheService.getFilePath( path ) ).exists();
	}
	/**
	 * Marks the index as current on the activity's playlist before handing it to the service, so
	 * the service starts from the same item. The item is fetched through the adapter, and if that
	 * gives null nothing is sent. The index also travels in INDEX_EXTRA on the play intent.
	 */
	private void playTrack( int index )
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex( index );
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem( index ) : null;
		if ( audioItem != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
			audioService.setPending( false );
			Intent playIntent = new Intent(
				audioService.getPlayAction(),
				null,
				Radio163966.this,
				audioService.getClass()
			);
			playIntent.putExtra( INDEX_EXTRA, index );
			startService( playIntent );
			// Clearing the cached view makes updatePlaybackUi take its null branch and reload the
			// title from the service, because it sets the title only while trackTitleView is null.
			trackTitleView = null;
			if ( ! serviceBound )
			{
				// Not bound yet: bind so the connection callback updates the UI
				serviceBinding = true;
				bindService( playIntent, audioConnection, Context.BIND_AUTO_CREATE );
				return;
			}
			updatePlaybackUi();
		}
	}
	/**
	 * Asks the manager service to load the saved JSON playlist within the given age limit. The
	 * result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist. onCreate and onRestart pass 24*60*60*1000 = 86,400,000 ms, one day.
	 */
	private void loadPlaylistIfStale( final long maxAgeMillis )
	{
		Intent intent = new Intent(
			"com.mivorio.dev241078.app571636.Radio163966.PlaylistManager.action.LOAD",
			null,
			this,
			Radio163966_PlaylistManager.class
		);
		intent.putExtra(
			"com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME",
			"Radio163966_playlist.json"
		);
		intent.putExtra(
			"com.mivorio.dev241078.app571636.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis
		);
		startService( intent );
	}
	/**
	 * Builds a seed playlist carrying the saved order and repeat mode and parks it in the
	 * manager's static slot before starting the EXPAND intent. The intent carries the four
	 * resource array ids and asks for a save afterwards. The refresh animation started here stops
	 * on PLAYLIST_EXPANDED or on an ERROR broadcast with ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.mivorio.dev241078.app571636.Radio163966.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio163966_PlaylistManager.class
		);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		{
			builder.assetFolder = "Radio163966/radio_playlist_8";
			builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
			builder.playbackOrder = getPlaylistMode();
			builder.repeatMode = getRepeatMode();
			builder.id = getClass().getName();
			Radio163966_PlaylistManager.setLastPlaylist( builder.build() );
			intent.putExtra(
				"com.mivorio.dev241078.app571636.PlaylistManager.extra.FILES_RES_ID",
				com.mivorio.dev241078.app571636.R.array.Radio163966_track_files
			);
			intent.putExtra(
				"com.mivorio.dev241078.app571636.PlaylistManager.extra.TITLES_RES_ID",
				com.mivorio.dev241078.app571636.R.array.Radio163966_track_titles
			);
			intent.putExtra(
				"com.mivorio.dev241078.app571636.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.mivorio.dev241078.app571636.R.array.Radio163966_track_descriptions
			);
			intent.putExtra(
				"com.mivorio.dev241078.app571636.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.mivorio.dev241078.app571636.R.array.Radio163966_track_types
			);
			intent.putExtra(
				"com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME",
				"Radio163966_playlist.json"
			);
			intent.putExtra(
				"com.mivorio.dev241078.app571636.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
			);
			startService( intent );
			startRefreshAnimation();
		}
	}
	/**
	 * Expands the action view at once when the menu item exists. Otherwise it sets
	 * startProgressWhenReady, which onCreateOptionsMenu checks when the menu is built.
	 */
	private void startRefreshAnimation()
	{
		boolean start = true;
		if ( refreshMenuItem != null )
		{
			start = false;
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
		}
		startProgressWhenReady = start;
	}
	/**
	 * Also clears startProgressWhenReady, so a menu rebuilt later does not start the spinner
	 * again.
	 */
	private void stopRefreshAnimation()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		startProgressWhenReady = false;
	}
	/**
	 * Does nothing unless the service is playing this activity's playlist. A position of -1 from
	 * the service shows as "0:00", and an inactive service also resets the time to "0:00". The
	 * play/pause buttons follow isPlaying either way.
	 */
	private void updatePlaybackUi()
	{
		if ( audioService != null && isPlayingOurPlaylist() )
		{
			if ( audioService.isActive() )
			{
				if ( trackTitleView == null )
				{
					setTrackTitle( audioService.getTrackTitle() );
				}
				int position = audioService.getPosition();
				setTimeText( position != -1 ? TimeFormatter.format( position ) : "0:00" );
				if ( audioService.isPlaying() )
				{
					if ( timeCurrentView != null )
					{
						// Starts the once-a-second position updates while playing. A pending tick is
						// removed first.
						timeCurrentView.removeCallbacks( progressUpdater );
						timeCurrentView.postDelayed( progressUpdater, 1000 );
					}
				}
			}
			else
			{
				setTimeText( "0:00" );
			}
			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}
	/**
	 * Hands the current playlist over through the manager's static slot and then starts SAVE with
	 * the same JSON file name that load and expand use.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.mivorio.dev241078.app571636.Radio163966.PlaylistManager.action.SAVE",
			null,
			this,
			Radio163966_PlaylistManager.class
		);
		intent.putExtra(
			"com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME",
			"Radio163966_playlist.json"
		);
		Radio163966_PlaylistManager.setLastPlaylist( playlist );
		startService( intent );
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
	 * back to the saved list position. Auto-play runs only when the service is stopped, or paused
	 * on a different list, because && binds tighter than ||. For example, a service paused on this
	 * same list is not restarted, yet autoPlayTrack is still reset to -1.
	 */
	private void refreshPlaylistView()
	{
		if ( recyclerView == null ) return;
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					com.mivorio.dev241078.app571636.R.layout.audio_list_row_radio163966
				)
			);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null ) adapter.setPlaylist( playlist );
		}
		restoreListPosition();
		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				boolean sameList = playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && ! sameList )
				{
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else
			if ( autoPlayPending )
			{
				boolean sameList = playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && ! sameList )
				{
					playTrack( 0 );
				}
				autoPlayPending = false;
			}
		}
	}
	/**
	 * Each tick shows the time view if it was hidden or hides it if shown. startBlink runs it on
	 * Paused and stopBlink ends it and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable()
		{
			@Override public void run()
			{
				if ( timeCurrentView != null )
				{
					timeCurrentView.setVisibility( timeBlinkOn ? View.VISIBLE : View.INVISIBLE );
					timeBlinkOn = ! timeBlinkOn;
				}
			}
		}
	);
	/**
	 * Adopts the bound service and reconciles playlists. An empty service gets this activity's
	 * list. A matching service list replaces ours, so the screen reads the service's current
	 * index. A different service list is left alone. Unlike refreshPlaylistView, a pending
	 * autoPlayTrack here plays regardless of the service state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected( ComponentName name, IBinder service )
		{
			// The binder only wraps a reference, so the get() result may be null. The null checks
			// that follow depend on that.
			audioService = (AudioService)( (ServiceBinder)service ).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if ( audioService != null
				&& isPlayingOurPlaylist()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused
			)
			{
				startBlink();
			}
			if ( playlist != null && audioService != null )
			{
				Playlist svcPlaylistRef = audioService.getPlaylist();
				if ( svcPlaylistRef == null || svcPlaylistRef.size() == 0 )
				{
					// Hand our playlist to the service
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setPending( false );
				}
				else
				if ( playlist.isSameAs( svcPlaylistRef ) )
				{
					// Same playlist: use the service's instance
					playlist = svcPlaylistRef;
					audioService.playerType = 3;
					audioService.setPending( false );
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.setPlaylist( svcPlaylistRef );
					}
				}
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if ( autoPlayPending )
				{
					playTrack( 0 );
					autoPlayPending = false;
				}
			}
		}
		@Override public void onServiceDisconnected( ComponentName name )
		{
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * On connect it selects the shared audio_cache.dat and folds this screen's own cache file into
	 * it through mergeAndDelete. Disconnect also drops refreshTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected( ComponentName name, IBinder service )
		{
			audioCacheService = (AudioCacheService)( (ServiceBinder)service ).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache( "audio_cache.dat" );
			audioCacheService.mergeAndDelete( "Radio163966_cache.dat" );
		}
		@Override public void onServiceDisconnected( ComponentName name )
		{
			cacheServiceBound = false;
			refreshTask = null;
		}
	};
	/**
	 * Looks up the view lazily and caches it. A layout without time_current makes this a no-op.
	 */
	private void setTimeText( String text )
	{
		if ( timeCurrentView == null )
		{
			timeCurrentView = (TextView)findViewById( com.mivorio.dev241078.app571636.R.id.time_current );
		}
		if ( timeCurrentView != null ) timeCurrentView.setText( text );
	}
	/**
	 * Stores the text in statusText even when the view is missing. The Stopped handling compares
	 * against it, and onSaveInstanceState keeps it.
	 */
	private void setTrackTitle( String text )
	{
		statusText = text;
		if ( trackTitleView == null )
		{
			trackTitleView = (TextView)findViewById( com.mivorio.dev241078.app571636.R.id.track_title );
		}
		if ( trackTitleView != null ) trackTitleView.setText( text );
	}
	/**
	 * Maps a TYPE_* constant to its user-facing label for error toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName( int ringtoneType )
	{
		int msgId = -1;
		switch ( ringtoneType )
		{
			case TYPE_RINGTONE:
				msgId = com.mivorio.dev241078.app571636.R.string.ringtone;
				break;
			case TYPE_NOTIFICATION:
				msgId = com.mivorio.dev241078.app571636.R.string.notification_sound;
				break;
			case TYPE_ALARM:
				msgId = com.mivorio.dev241078.app571636.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}
		return getString( msgId );
	}

	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( ! "com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"com.mivorio.dev241078.app571636.SetRingtoneService.ERROR".equals( action );
			}
		}
	}
	/**
	 * Consumes manager results. Both LOADED and EXPANDED adopt the playlist from the static slot,
	 * reapply the saved order and repeat mode, sync the service and refresh the list. Only LOADED
	 * saves again and restarts the blink on a paused service.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.mivorio.dev241078.app571636.Radio163966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Decided before the playlist is replaced, so it checks the service against the
				// old list. It is true only when a service exists and has no list or is on this
				// screen's list. For example, a service playing another screen's list keeps it.
				boolean updateService = true;
				if ( audioService == null
					|| audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs( playlist ) )
				{
					updateService = false;
				}
				// The saved preferences win over whatever order and repeat mode the loaded file
				// carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
				Playlist lastPlaylist = Radio163966_PlaylistManager.getLastPlaylist();
				if ( lastPlaylist != null )
				{
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist( playlist );
					refreshPlaylistView();
					savePlaylist();
					if ( updateService )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if ( audioService != null
						&& isPlayingOurPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused
					)
					{
						startBlink();
					}
				}
			}
			else
			if ( "com.mivorio.dev241078.app571636.Radio163966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// Nothing usable was saved, so the list is rebuilt from the resource arrays, which
				// ends in a PLAYLIST_EXPANDED broadcast.
				expandPlaylist();
			}
			else
			if ( "com.mivorio.dev241078.app571636.Radio163966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean updateService = true;
				if ( audioService == null
					|| audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs( playlist ) )
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
				Playlist lastPlaylist = Radio163966_PlaylistManager.getLastPlaylist();
				if ( lastPlaylist != null )
				{
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist( playlist );
					refreshPlaylistView();
					if ( updateService )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else
			if ( "com.mivorio.dev241078.app571636.Radio163966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{

			}
			else
			if ( "com.mivorio.dev241078.app571636.Radio163966.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String status = intent.getStringExtra(
					"com.mivorio.dev241078.app571636.PlaylistManager.extra.STATUS"
				);
				if ( status != null )
				{
					// The STATUS extra must be a PlaylistStatus constant name. Only
					// ERROR_EXPANDING is acted on, and it stops the spinner started by
					// expandPlaylist.
					PlaylistStatus plStatus = PlaylistStatus.valueOf( status );
					switch ( plStatus )
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Mirrors service broadcasts onto the controls. Every broadcast is ignored unless the service
	 * is on this screen's playlist. Each state change also redraws the list so rows can show the
	 * new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( ! isPlayingOurPlaylist() ) return;
			if ( "com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateString = intent.getStringExtra( "com.mivorio.dev241078.app571636.extra.STATE" );
				intent.getIntExtra( PLAYER_TYPE_EXTRA, 0 );
				// The STATE extra must name a PlaybackState constant. Preparing resets the seek
				// bar and time and already shows the pause button, so the controls react before
				// sound starts.
				switch ( AudioService.PlaybackState.valueOf( stateString ) )
				{
					case Preparing:
						if ( audioService != null ) setTrackTitle( audioService.getTrackTitle() );
						updatePlayPauseButtons( true );
						stopBlink();
						if ( seekBar != null ) seekBar.setProgress( 0 );
						setTimeText( "0:00" );
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons( true );
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons( false );
						startBlink();
						break;
					// The seek bar may not be cached yet, so it is looked up here. The title is
					// cleared unless it already shows the no_track text, which keeps that message
					// on screen.
					case Stopped:
						if ( seekBar == null )
						{
							seekBar = (SeekBar)findViewById( com.mivorio.dev241078.app571636.R.id.seekbar );
						}
						if ( seekBar != null ) seekBar.setProgress( 0 );
						setTimeText( "0:00" );
						updatePlayPauseButtons( false );
						stopBlink();
						if ( statusText != null
							&& ! statusText.equals( getString( com.mivorio.dev241078.app571636.R.string.no_track ) )
						)
						{
							setTrackTitle( "" );
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			if ( "com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// A missing SEEK_POSITION extra reads as 0, shown as the starting time. The time
				// text updates even when there is no seek bar.
				if ( seekBar != null )
				{
					int position = intent.getIntExtra(
						"com.mivorio.dev241078.app571636.extra.SEEK_POSITION",
						0
					);
					seekBar.setProgress( position );
					setTimeText(  TimeFormatter.format( position ) );
				}
				else
				{
					int position = intent.getIntExtra(
						"com.mivorio.dev241078.app571636.extra.SEEK_POSITION",
						0
					);
					setTimeText(  TimeFormatter.format( position ) );
				}
			}
			else
			if ( "com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// An empty text becomes the no_track string. While the service is stopped, any
				// other incoming text is blanked unless the title currently shows no_track.
				String text = intent.getStringExtra( "com.mivorio.dev241078.app571636.extra.NOW_PLAYING_TEXT" );
				if ( text == null || text.length() == 0 )
				{
					text = getString( com.mivorio.dev241078.app571636.R.string.no_track );
				}
				else
				if ( audioService != null
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
					&& statusText != null
					&& ! statusText.equals( getString( com.mivorio.dev241078.app571636.R.string.no_track ) )
				)
				{
					text = "";
				}
				setTrackTitle( text );
			}
			else
			if ( "com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED".equals( action ) )
			{

			}
			else
			if ( "com.mivorio.dev241078.app571636.broadcast.ERROR".equals( action ) )
			{
				// The error message replaces the title. A broadcast without the extra changes
				// nothing.
				String error = intent.getStringExtra( "com.mivorio.dev241078.app571636.extra.ERROR_MESSAGE" );
				if ( error != null ) setTrackTitle( error );
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent )
		{
		}
	}

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * The parent class names come from a string array resource, which the base activity uses.
	 */
	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( com.mivorio.dev241078.app571636.R.array.activity_000_classes );
	}
	/**
	 * Control buttons send action intents to the service and do not change the UI themselves. The
	 * resulting STATE_CHANGED broadcasts do that through AudioServiceReceiver.
	 */
	@Override public void onClick( View v )
	{
		if ( v != null )
		{
			switch ( v.getId() )
			{
				case com.mivorio.dev241078.app571636.R.id.play:
					if ( audioService != null )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
						Intent playIntent = new Intent(
							audioService.getPlayAction(),
							null,
							Radio163966.this,
							audioService.getClass()
						);
						// Playback starts from the playlist's current index, which row taps and
						// next/prev move. Without a playlist it starts at 0.
						int selectedTrack = playlist != null
							? playlist.getCurrentIndex()
							: 0;
						playIntent.putExtra( INDEX_EXTRA, selectedTrack );
						playIntent.putExtra( PLAYER_TYPE_EXTRA, 3 );
						startService( playIntent );
						// Analytics values are computed but not sent
						getRadioEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case com.mivorio.dev241078.app571636.R.id.pause:
					if ( audioService != null )
					{
						Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null,
							Radio163966.this,
							audioService.getClass()
						);
						startService( pauseIntent );
					}
					break;
				case com.mivorio.dev241078.app571636.R.id.stop:
					if ( audioService != null )
					{
						Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							Radio163966.this,
							audioService.getClass()
						);
						startService( stopIntent );
					}
					break;
				case com.mivorio.dev241078.app571636.R.id.next:
					// When the service is not on this list, next only moves the playlist's own
					// cursor with a MANUAL advance and redraws the rows. Nothing starts playing.
					if ( isPlayingOurPlaylist() )
					{
						Intent nextIntent = new Intent(
							audioService.getNextAction(),
							null,
							Radio163966.this,
							audioService.getClass()
						);
						startService( nextIntent );
					}
					else
					if ( playlist != null )
					{
						playlist.advance( Playlist.AdvanceReason.MANUAL );
						RecyclerView.Adapter plAdapter = recyclerView.getAdapter();
						if ( plAdapter != null ) plAdapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(
							this,
							com.mivorio.dev241078.app571636.R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
					}
					break;
				case com.mivorio.dev241078.app571636.R.id.prev:
					// As with next, when the service is elsewhere only the local cursor steps
					// back. A missing playlist shows the no-playlist toast.
					if ( isPlayingOurPlaylist() )
					{
						Intent prevIntent = new Intent(
							audioService.getPrevAction(),
							null,
							Radio163966.this,
							audioService.getClass()
						);
						startService( prevIntent );
					}
					else
					if ( playlist != null )
					{
						playlist.previous();
						RecyclerView.Adapter plAdapter = recyclerView.getAdapter();
						if ( plAdapter != null ) plAdapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(
							this,
							com.mivorio.dev241078.app571636.R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
					}
					break;
				case com.mivorio.dev241078.app571636.R.id.indicator_shuffle:
					// Only SEQUENTIAL counts as off, so any other saved order switches to
					// SEQUENTIAL on the next tap.
					if ( getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL )
					{
						setShuffleMode(
							Playlist.PlaybackOrder.SHUFFLE,
							getString( com.mivorio.dev241078.app571636.R.string.audio_shuffle_is_on )
						);
					}
					else
					{
						setShuffleMode(
							Playlist.PlaybackOrder.SEQUENTIAL,
							getString( com.mivorio.dev241078.app571636.R.string.audio_shuffle_is_off )
						);
					}
					break;
				case com.mivorio.dev241078.app571636.R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
					// the new mode each time.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch ( repeatMode )
					{
						case OFF:
							setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
								getString( com.mivorio.dev241078.app571636.R.string.repeating_current_song )
							);
							break;
						case ONE_TRACK:
							setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
								getString( com.mivorio.dev241078.app571636.R.string.repeating_all_songs )
							);
							break;
						case ALL_TRACKS:
							setRepeatMode( Playlist.RepeatMode.OFF,
								getString( com.mivorio.dev241078.app571636.R.string.repeat_is_off )
							);
							break;
						default:
							break;
					}
					break;
			}
		}
	}
	@Override public void onItemClick( int position )
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if ( position < 0 ) return;
		playTrack( position );
		getRadioEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * First step of the ringtone chain on devices that need WRITE_SETTINGS. It stores the pending
	 * request and offers the system settings screen. onActivityResult picks things up on return.
	 * Cancel, Back and any non-positive button clear the pending pair.
	 */
	private void requestWriteSettingsPermission( final int requestCode, final int position )
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showPermissionDialog(
			getString( com.mivorio.dev241078.app571636.R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:com.mivorio.dev241078.app571636" ) );
							startActivityForResult( intent, WRITE_SETTINGS_REQUEST_CODE );
							// Selection processing is done in onActivityResult()
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}
	/**
	 * Either finishes the ringtone request or asks for storage access. If access is already
	 * granted, it sets the sound at once and clears the pending pair. Otherwise it requests the
	 * permission, after a rationale dialog when Android asks for one, and
	 * onRequestPermissionsResult completes it with the stored index.
	 */
	private void requestStoragePermissionAndSet( final int requestCode, final int position )
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
			!= PackageManager.PERMISSION_GRANTED )
		{
			boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			);
			if ( needRationale )
			{
				showPermissionDialog(
					getString( com.mivorio.dev241078.app571636.R.string.file_save_permission_request ),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							switch ( which )
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Radio163966.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode
									);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode
				);
			}
		}
		else
		{
			switch ( requestCode )
			{
				case SET_RINGTONE_REQUEST_CODE:
					setRingtone( position, TYPE_RINGTONE );
					break;
				case SET_NOTIFICATION_SOUND_REQUEST_CODE:
					setRingtone( position, TYPE_NOTIFICATION );
					break;
				case SET_ALARM_SOUND_REQUEST_CODE:
					setRingtone( position, TYPE_ALARM );
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * onCreateTrackMenu adds each entry with the track position as its item id, so the id is the
	 * position and the group id picks the action. Groups that are handled return true even when a
	 * null check stops the action. Unknown groups and an id of -1 fall through to the base class.
	 */
	@Override public boolean onContextItemSelected( MenuItem item )
	{
		int position = item.getItemId();
		if ( position != -1 )
		{
			AudioItem audioItem;
			switch ( item.getGroupId() )
			{
				case 6:
					// Only records the item and opens the progress dialog. The lookup itself
					// starts in onPrepareDialog for GETTINGTRACKINFO_DIALOG.
					if ( playlist != null )
					{
						audioItem = playlist.getItem( position );
						if ( audioItem != null )
						{
							trackInfoItem = audioItem;
							showDialog( GETTINGTRACKINFO_DIALOG );
						}
					}
					break;
				case 11:
					if ( playlist != null )
					{
						audioItem = playlist.getItem( position );
						// Live streams and items that are not downloadable are skipped, so only
						// files with a real download path get here.
						if ( audioItem != null
							&& audioItem.isDownloadable()
							&& ! audioItem.type.isLive() )
						{
							// Download track and start playing it after download
							int intentId = RequestCodes.next();
							final String title = audioItem.title;
							// The play request is wrapped in a PendingIntent that the cache
							// service fires after the download. It carries the index, player type,
							// playlist id, the manager's action prefix and the title when present.
							// It also carries a pending load intent for the same JSON file, so the
							// service can reload the playlist if needed.
							Intent playIntent = new Intent(
								"com.mivorio.dev241078.app571636.audio.action.PLAY",
								null,
								this,
								AudioService.class
							);
							playIntent.putExtra( INDEX_EXTRA, position );
							playIntent.putExtra( PLAYER_TYPE_EXTRA, 3 );
							if ( playlist != null )
							{
								playIntent.putExtra( "com.mivorio.dev241078.app571636.extra.PLAYLIST_ID", playlist.id );
							}
							playIntent.putExtra(
								"com.mivorio.dev241078.app571636.extra.PLAYLIST_MANAGER_PREFIX",
								Radio163966_PlaylistManager.getActionPrefix()
							);
							if ( title != null && ! title.isEmpty() )
							{
								playIntent.putExtra( "com.mivorio.dev241078.app571636.extra.TITLE", title );
							}
							Intent loadPlaylistIntent = Radio163966_PlaylistManager.createLoadIntent( this, "Radio163966_playlist.json" );
							playIntent.putExtra(
								"com.mivorio.dev241078.app571636.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService( this, RequestCodes.next(), loadPlaylistIntent, 0 )
							);
							PendingIntent playPendingIntent = PendingIntent.getService(
								this,
								intentId,
								playIntent,
								0
							);
							if ( playPendingIntent != null )
							{
								// A bound cache service is called directly. Otherwise the same
								// request goes out as a DOWNLOAD intent with the autoplay
								// PendingIntent as an extra, which starts the service.
								if ( audioCacheService != null )
								{
									audioCacheService.downloadWithOptions(
										audioItem.uri,
										false,
										true,
										playPendingIntent
									);
								}
								else
								{
									Intent downloadIntent = new Intent(
										"com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
									downloadIntent.putExtra( "com.mivorio.dev241078.app571636.extra.FROM_URI", audioItem.uri );
									downloadIntent.putExtra( "com.mivorio.dev241078.app571636.extra.AUTOPLAY", true );
									downloadIntent.putExtra( "com.mivorio.dev241078.app571636.extra.AUTOPLAY_INTENT", playPendingIntent );
									startService( downloadIntent );
								}
								getRadioEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG
								).show();
							}
						}
					}
					break;
				case 12:
					if ( playlist != null )
					{
						audioItem = playlist.getItem( position );
						// Download without autoplay, using the same two routes as the group above.
						if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive() )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.downloadFile( audioItem.uri );
							}
							else
							{
								Intent downloadIntent = new Intent(
									"com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								downloadIntent.putExtra( "com.mivorio.dev241078.app571636.extra.FROM_URI", audioItem.uri );
								downloadIntent.putExtra( "com.mivorio.dev241078.app571636.extra.AUTOPLAY", false );
								startService( downloadIntent );
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service. There is no intent fallback here.
					if ( playlist != null && audioCacheService != null )
					{
						audioItem = playlist.getItem( position );
						if ( audioItem != null )
						{
							audioCacheService.cancelDownload( audioItem.uri );
						}
					}
					break;
				case 14:
				case 15:
					playTrack( position );
					getRadioEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop apply only when the row is the current item of the playlist
					// the service is playing. A tap on any other row does nothing.
					if ( audioService != null
						&& playlist != null
						&& playlist.isSameAs( audioService.getPlaylist() )
						&& playlist.isCurrentIndex( position )
					)
					{
						audioService.playerType = 3;
						audioService.setPending( false );
						Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null,
							Radio163966.this,
							audioService.getClass()
						);
						startService( pauseIntent );
					}
					break;
				case 17:
					if ( audioService != null
						&& playlist != null
						&& playlist.isSameAs( audioService.getPlaylist() )
						&& playlist.isCurrentIndex( position )
					)
					{
						audioService.playerType = 3;
						audioService.setPending( false );
						Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							Radio163966.this,
							audioService.getClass()
						);
						startService( stopIntent );
					}
					break;
				case 18:
					// Resetting progress on the row that is playing stops playback first. Any
					// other row only has its saved progress set to 0, which needs the cache
					// service. The list is redrawn only when a reset happened.
					boolean canReset = false;
					boolean progressReset = false;
					if ( audioService != null && playlist != null )
					{
						canReset = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
						if ( canReset )
						{
							audioService.playerType = 3;
							audioService.setPending( false );
							audioService.stopPlayback();
							if ( audioCacheService != null ) audioCacheService.setItemProgress( playlist.getItemUri( position ), 0 );
							progressReset = true;
						}
						else
						if ( audioCacheService != null )
						{
							audioCacheService.setItemProgress( playlist.getItemUri( position ), 0 );
							progressReset = true;
						}
						if ( progressReset )
						{
							RecyclerView.Adapter plAdapter = recyclerView.getAdapter();
							if ( plAdapter != null ) plAdapter.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					if ( playlist != null )
					{
						audioItem = playlist.getItem( position );
						if ( audioItem != null )
						{
							// Deletion goes through the bound cache service when available, and
							// otherwise through a DELETE intent carrying the item's URI.
							if ( audioCacheService != null )
							{
								audioCacheService.deleteCachedFile( audioItem.uri );
							}
							else
							{
								Intent deleteIntent = new Intent(
									"com.mivorio.dev241078.app571636.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								deleteIntent.putExtra( "com.mivorio.dev241078.app571636.extra.FROM_URI", audioItem.uri );
								startService( deleteIntent );
							}
						}
					}
					break;

				case 3:
					// Each sound type first needs WRITE_SETTINGS and then storage access. The
					// request code chosen here rides through both steps and decides which TYPE_*
					// is finally set.
					if ( alarmEnabled )
					{
						if ( canWriteSettings() )
						{
							requestStoragePermissionAndSet( SET_ALARM_SOUND_REQUEST_CODE, position );
						}
						else
						{
							requestWriteSettingsPermission( SET_ALARM_SOUND_REQUEST_CODE, position );
						}
					}
					break;
				case 2:
					if ( notificationEnabled )
					{
						if ( canWriteSettings() )
						{
							requestStoragePermissionAndSet( SET_NOTIFICATION_SOUND_REQUEST_CODE, position );
						}
						else
						{
							requestWriteSettingsPermission( SET_NOTIFICATION_SOUND_REQUEST_CODE, position );
						}
					}
					break;
				case 1:
					if ( ringtoneEnabled )
					{
						if ( canWriteSettings() )
						{
							requestStoragePermissionAndSet( SET_RINGTONE_REQUEST_CODE, position );
						}
						else
						{
							requestWriteSettingsPermission( SET_RINGTONE_REQUEST_CODE, position );
						}
					}
					break;

				case 4:
					// Shares the tapped row's text, falling back to "listening to" plus the app
					// name when the item gives no text. Missing playlist or item shows a toast
					// instead.
					if ( shareEnabled )
					{
						Intent shareIntent = null;
						if ( playlist != null )
						{
							AudioItem shareItem = playlist.getItem( position );
							if ( shareItem != null )
							{
								String status = buildNowPlayingText( shareItem );
								if ( status.length() == 0 )
								{
									status = getString( com.mivorio.dev241078.app571636.R.string.listening_to, AppInfo.getAppName( this, appNameResId ) );
								}
								shareIntent = new Intent( Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( Intent.EXTRA_TEXT, status );
							}
							else
							{
								Toast.makeText(
									this,
									com.mivorio.dev241078.app571636.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
								).show();
							}
						}
						else
						{
							Toast.makeText(
								this,
								com.mivorio.dev241078.app571636.R.string.error_no_playlist,
								Toast.LENGTH_LONG
							).show();
						}
						if ( shareIntent != null )
						{
							startActivity( shareIntent );
						}
					}
					break;
				default:
					return super.onContextItemSelected( item );
			}
			return true;
		}
		return super.onContextItemSelected( item );
	}
	/**
	 * Adds nothing for an invalid index. The ringtone entry also needs telephony, while
	 * notification and alarm entries need only their flags. Each entry's item id is the row
	 * position, which onContextItemSelected reads back.
	 */
	@Override public void onCreateTrackMenu( ContextMenu menu, int position )
	{
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem audioItem = playlist.getItem( position );
			if ( audioItem != null )
			{
				menu.setHeaderTitle( audioItem.title );
				menu.add(
					6,
					position,
					Menu.NONE,
					com.mivorio.dev241078.app571636.R.string.audio_context_menu_track_info
				);
			}
			else
			{
				menu.setHeaderTitle( com.mivorio.dev241078.app571636.R.string.audio_context_menu_title );
			}
			if ( ringtoneEnabled && hasTelephony() )
			{
				menu.add(
					1,
					position,
					Menu.NONE,
					com.mivorio.dev241078.app571636.R.string.audio_context_menu_ringtone
				);
			}
			if ( notificationEnabled )
			{
				menu.add(
					2,
					position,
					Menu.NONE,
					com.mivorio.dev241078.app571636.R.string.audio_context_menu_notification_sound
				);
			}
			if ( alarmEnabled )
			{
				menu.add(
					3,
					position,
					Menu.NONE,
					com.mivorio.dev241078.app571636.R.string.audio_context_menu_alarm_sound
				);
			}
			if ( shareEnabled )
			{
				menu.add(
					4,
					position,
					Menu.NONE,
					com.mivorio.dev241078.app571636.R.string.audio_context_menu_share
				);
			}
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
	 * telephony when the type is a ringtone. The first failure shows its toast. Only then does
	 * SetRingtoneService receive the item, the playlist's folder and the type.
	 */
	private void setRingtone( int position, int ringtoneType )
	{
		if ( isExternalStorageMounted() )
		{
			if ( playlist != null )
			{
				AudioItem audioItem = playlist.isValidIndex( position )
					? playlist.getItem( position )
					: null;
				if ( audioItem != null )
				{
					if ( audioItem.type.isLive() )
					{
						Toast.makeText(
							Radio163966.this,
							getString(
								com.mivorio.dev241078.app571636.R.string.unable_to_set_live_stream,
								getRingtoneTypeName( ringtoneType )
							),
							Toast.LENGTH_LONG
						).show();
					}
					else
					if ( ! hasTelephony() && ringtoneType == TYPE_RINGTONE )
					{
						Toast.makeText(
							Radio163966.this,
							com.mivorio.dev241078.app571636.R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();
					}
					else
					{
						Intent intent = new Intent( Radio163966.this, SetRingtoneService.class );
						intent.putExtra( "com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_ITEM", audioItem );
						intent.putExtra( "com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra( "com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
						startService( intent );
					}
				}
				else
				{
					Toast.makeText(
						Radio163966.this,
						com.mivorio.dev241078.app571636.R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else
			{
				Toast.makeText(
					Radio163966.this,
					com.mivorio.dev241078.app571636.R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
			}
		}
		else
		{
			Toast.makeText(
				Radio163966.this,
				getString(
					com.mivorio.dev241078.app571636.R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName( ringtoneType )
				),
				Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * The last title text shown. It is saved across recreation and compared against no_track in
	 * the receivers.
	 */
	private String statusText;
	@Override public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( com.mivorio.dev241078.app571636.R.string.Radio163966_activity_title );
		// Inflates the radio control bar into the music_controls stub. NO_ID keeps the inflated
		// layout's own id, and the stub is hidden if inflation gives nothing.
		ViewStub stub = (ViewStub)findViewById( com.mivorio.dev241078.app571636.R.id.music_controls );
		if ( stub != null )
		{
			stub.setLayoutResource( com.mivorio.dev241078.app571636.R.layout.radio_controls );
			stub.setInflatedId( View.NO_ID );
			if ( stub.inflate() == null ) stub.setVisibility( View.GONE );
		}
		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById( com.mivorio.dev241078.app571636.R.id.play );
		}
		if ( playButton != null ) playButton.setOnClickListener( this );
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( com.mivorio.dev241078.app571636.R.id.pause );
		}
		if ( pauseButton != null ) pauseButton.setOnClickListener( this );
		if ( stopButton == null )
		{
			stopButton = (ImageButton)findViewById( com.mivorio.dev241078.app571636.R.id.stop );
		}
		if ( stopButton != null ) stopButton.setOnClickListener( this );

		// The layout must contain a recycler view, since it is used here without a null check.
		recyclerView = (RecyclerView)findViewById( com.mivorio.dev241078.app571636.R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( appNameResId == -1 )
		{
			appNameResId = AppInfo.getAppNameRes( this );
		}

		boolean trackInfoPending;
		// Restores the track info dialog state, the title and the menu flags. A saved
		// trackInfoItem means a lookup was under way, so it counts as pending just like a shown
		// dialog.
		if ( savedInstanceState != null )
		{
			trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( trackInfoItem != null ) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null ) setTrackTitle( statusText );
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			refreshActionNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
		{
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if ( intent != null )
		{
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable list is loaded from the saved file with an age
		// limit, and a fixed list is built right away from the resource arrays. A busy manager
		// will broadcast its result anyway, so only the flags are set and the spinner resumed.
		if ( ! Radio163966_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable = Playlist.isExpandable(
				this,
				com.mivorio.dev241078.app571636.R.array.Radio163966_track_types,
				com.mivorio.dev241078.app571636.R.array.Radio163966_track_files
			);
			if ( playlistExpandable )
			{
				refreshActionNeeded = true;
				long maxAgeMillis;
				// While track info is pending or shown the limit is 0; otherwise 24*60*60*1000 =
				// 86,400,000 ms, one day.
				if ( showingTrackInfo || trackInfoPending )
				{
					maxAgeMillis = 0;
				}
				else
				{
					maxAgeMillis = 24 * 60 * 60 * 1000;
				}
				loadPlaylistIfStale( maxAgeMillis );
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				{
					builder.assetFolder = "Radio163966/radio_playlist_8";
					builder = builder.withResources(
						this,
						com.mivorio.dev241078.app571636.R.array.Radio163966_track_files,
						com.mivorio.dev241078.app571636.R.array.Radio163966_track_titles,
						com.mivorio.dev241078.app571636.R.array.Radio163966_track_descriptions,
						com.mivorio.dev241078.app571636.R.array.Radio163966_track_types
					);
					builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
					builder.playbackOrder = getPlaylistMode();
					builder.repeatMode = getRepeatMode();
					builder.id = getClass().getName();
					playlist = builder.build();
					refreshPlaylistView();
				}
			}
		}
		else
		{
			// After recreation these flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if ( savedInstanceState == null )
			{
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(
					this,
					com.mivorio.dev241078.app571636.R.array.Radio163966_track_types,
					com.mivorio.dev241078.app571636.R.array.Radio163966_track_files
				);
			}
			if ( Radio163966_PlaylistManager.isExpanding( this ) )
			{
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdHelper.loadAd( this, (LinearLayout)findViewById( com.mivorio.dev241078.app571636.R.id.contentAdLayout ) );

		Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null ) displayRotation = display.getRotation();
		applyThemeColors( -1 );
	}
	/**
	 * -1 means take the text color of the toolbar theme; any other value becomes the accent
	 * directly. Since -1 is also the int value of opaque white 0xFFFFFFFF, that color takes the
	 * theme path as well. If the theme attribute is missing, the accent keeps its previous value.
	 * Play, pause, stop, title and time are tinted with the accent.
	 */
	private void applyThemeColors( int highlightColor )
	{
		if ( highlightColor == -1 )
		{
			int themeRef = ThemeAttributes.resolveAttr( this, R.attr.toolbar_theme );
			if ( themeRef != 0 )
			{
				highlightColor = ThemeAttributes.getTextColor( ThemeAttributes.getThemedContext( this, themeRef ) );
				accentColor = highlightColor;
			}
		}
		else
		{
			accentColor = highlightColor;
		}
		secondaryColor = accentColor;
		int ref = ThemeAttributes.resolveAttr( this, R.attr.toolbar_theme );
		if ( ref != 0 )
		{
			secondaryColor = ThemeAttributes.getSecondaryTextColor(
				ThemeAttributes.getThemedContext( this, ref ),
				accentColor
			);
		}
		ImageView iv = (ImageView)findViewById( com.mivorio.dev241078.app571636.R.id.play );
		if ( iv != null ) iv.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		iv = (ImageView)findViewById( com.mivorio.dev241078.app571636.R.id.pause );
		if ( iv != null ) iv.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

		TextView trackTitle = (TextView)findViewById( com.mivorio.dev241078.app571636.R.id.track_title );
		if ( trackTitle != null ) trackTitle.setTextColor( accentColor );
		TextView timeTextView = (TextView)findViewById( com.mivorio.dev241078.app571636.R.id.time_current );
		if ( timeTextView != null ) timeTextView.setTextColor( accentColor );

		iv = (ImageView)findViewById( com.mivorio.dev241078.app571636.R.id.stop );
		if ( iv != null ) iv.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

	}
	/**
	 * A swatch color of -1 leaves the control bar background unchanged. The dark color is still
	 * passed on for the accent.
	 */
	@Override protected void onToolbarSwatchReady( int color, int primaryDarkColor )
	{
		if ( color != -1 )
		{
			toolbarColor = color;
			LinearLayout radio_controls = (LinearLayout)findViewById( com.mivorio.dev241078.app571636.R.id.music_controls );
			if ( radio_controls != null )
			{
				radio_controls.setBackgroundColor( toolbarColor );
			}
		}
		applyThemeColors( primaryDarkColor );
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override protected void setContentView()
	{
		setContentView( com.mivorio.dev241078.app571636.R.layout.audio_main );
	}
	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd( this, (LinearLayout)findViewById( com.mivorio.dev241078.app571636.R.id.contentAdLayout ) );
	}
	@Override protected boolean isDetailActivity()
	{
		return false;
	}
	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}
	@Override protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	@Override protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio163966_activity_title );
	}

	/**
	 * Uses the legacy managed dialogs. TRACKINFO_DIALOG keeps its inflated view in trackInfoView
	 * so onPrepareDialog can refill it, and closing it clears showingTrackInfo so it is not
	 * restored. The progress dialog's cancel aborts the lookup and removes the dialog, so the next
	 * showDialog builds a fresh one.
	 */
	@Override protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;
		switch ( id )
		{
			case TRACKINFO_DIALOG:
				trackInfoView = LayoutInflater.from( this )
					.inflate( R.layout.audio_track_info, null );
				dialog = new android.support.v7.app.AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( trackInfoView )
					.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;
			case GETTINGTRACKINFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override public void onCancel( DialogInterface dialog )
						{
							if ( trackInfoTask != null )
							{
								trackInfoTask.cancel( true );
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog( GETTINGTRACKINFO_DIALOG );
							}
						}
					}
				);
				break;
			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}
	/**
	 * Cancels any running lookup so its callback does not reach a destroyed activity.
	 */
	@Override public void onDestroy()
	{
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Shows share as an always-visible action when enabled, and keeps the refresh item only when
	 * refreshActionNeeded is set. A deferred spinner request is replayed once the item exists.
	 */
	@Override public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );
		if ( shareActionEnabled )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		if ( refreshActionNeeded )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady )
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( inflater, menu, false );
	}
	@Override public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}
	@Override public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		switch ( item.getItemId() )
		{
			case R.id.share:
				String status = "";
				// Prefers what the service is playing: the "listening to" title unless it is
				// no_track, plus the current item's URL. Otherwise it uses the playlist's current
				// item, and finally the app name.
				if ( audioService != null && audioService.isActive() )
				{
					String title = audioService.getTrackTitle();
					if ( title != null
						&& title.length() > 0
						&& ! title.equals( getString( R.string.no_track ) ) )
					{
						status = getString( R.string.listening_to, title );
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ( audioItem != null && audioItem.hasUri() )
					{
						if ( status.length() > 0 ) status += " ";
						status += audioItem.uri;
					}
				}
				else
				if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					status = buildNowPlayingText( playlist.getCurrentItem() );
				}
				if ( status.length() == 0 )
				{
					status = getString( R.string.listening_to, AppInfo.getAppName( this, appNameResId ) );
				}
				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, status );
				startActivity( shareIntent );
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(
					this,
					com.mivorio.dev241078.app571636.R.string.no_current_track,
					Toast.LENGTH_LONG
				).show();
				handled = true;
				break;
			// Saves the scroll position first, so the list rebuilt after expansion scrolls back to
			// the same row.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getRadioEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The shuffle items leave handled false, so the base class also sees them.
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.PlaybackOrder.SHUFFLE, null );
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.PlaybackOrder.SEQUENTIAL, null );
				break;
			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			case R.id.stop:
				{
					if ( audioService != null )
					{
						Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							Radio163966.this,
							audioService.getClass()
						);
						startService( stopIntent );
					}
					handled = true;
				}
				break;
		}
		return handled || super.onOptionsItemSelected( item );
	}
	/**
	 * The three ringtone request codes also serve as permission request codes. A grant sets the
	 * sound for the stored pendingTrackIndex. The pending pair is cleared after every result, the
	 * default case included.
	 */
	@Override public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults
	)
	{
		switch ( requestCode )
		{
			case SET_RINGTONE_REQUEST_CODE:
				if ( grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingTrackIndex, TYPE_RINGTONE );
				}
				break;
			case SET_NOTIFICATION_SOUND_REQUEST_CODE:
				if ( grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingTrackIndex, TYPE_NOTIFICATION );
				}
				break;
			case SET_ALARM_SOUND_REQUEST_CODE:
				if ( grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingTrackIndex, TYPE_ALARM );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * Returning from the system write-settings screen, permission is checked again. With both
	 * pending values present, the chain goes on to the storage step. Otherwise the request is
	 * dropped.
	 */
	@Override public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( requestCode == WRITE_SETTINGS_REQUEST_CODE )
		{
			if ( canWriteSettings() )
			{
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
				{
					requestStoragePermissionAndSet( pendingRequestCode, pendingTrackIndex );
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}
	/**
	 * Both buttons share one click listener, so callers switch on which: BUTTON_POSITIVE proceeds
	 * and anything else cancels.
	 */
	private void showPermissionDialog(
		String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener
	)
	{
		new android.support.v7.app.AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton( android.R.string.ok, clickListener )
			.setNegativeButton( android.R.string.cancel, clickListener )
			.setOnCancelListener( cancelListener )
			.create()
			.show();
	}

	/**
	 * For the info dialog, each optional section's heading, rule and text are shown only when the
	 * field has text, so empty fields leave no blank rows. For the progress dialog it starts the
	 * lookup that fits the item.
	 */
	@Override protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		switch ( id )
		{
			case TRACKINFO_DIALOG:
				if ( showingTrackInfo && trackInfoView != null )
				{
					TextView titleText = (TextView)trackInfoView.findViewById( R.id.title_text );
					if ( titleText != null )
					{
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString( R.string.track_has_no_title );
						titleText.setText( title );
					}
					View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
					View artistLine = trackInfoView.findViewById( R.id.artist_line );
					TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if ( artistHeading != null ) artistHeading.setVisibility( View.VISIBLE );
						if ( artistLine != null ) artistLine.setVisibility( View.VISIBLE );
						if ( artistText != null )
						{
							artistText.setText( trackInfoArtist );
							artistText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( artistHeading != null ) artistHeading.setVisibility( View.GONE );
						if ( artistLine != null ) artistLine.setVisibility( View.GONE );
						if ( artistText != null ) artistText.setVisibility( View.GONE );
					}
					View albumHeading = trackInfoView.findViewById( R.id.album_heading );
					View albumLine = trackInfoView.findViewById( R.id.album_line );
					TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text );
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if ( albumHeading != null ) albumHeading.setVisibility( View.VISIBLE );
						if ( albumLine != null ) albumLine.setVisibility( View.VISIBLE );
						if ( albumText != null )
						{
							albumText.setText( trackInfoAlbum );
							albumText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( albumHeading != null ) albumHeading.setVisibility( View.GONE );
						if ( albumLine != null ) albumLine.setVisibility( View.GONE );
						if ( albumText != null ) albumText.setVisibility( View.GONE );
					}
					View yearHeading = trackInfoView.findViewById( R.id.year_heading );
					View yearLine = trackInfoView.findViewById( R.id.year_line );
					TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text );
					if ( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if ( yearHeading != null ) yearHeading.setVisibility( View.VISIBLE );
						if ( yearLine != null ) yearLine.setVisibility( View.VISIBLE );
						if ( yearText != null )
						{
							yearText.setText( trackInfoYear );
							yearText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( yearHeading != null ) yearHeading.setVisibility( View.GONE );
						if ( yearLine != null ) yearLine.setVisibility( View.GONE );
						if ( yearText != null ) yearText.setVisibility( View.GONE );
					}
					View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
					View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
					TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.VISIBLE );
						if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.VISIBLE );
						if ( shoutcastText != null )
						{
							shoutcastText.setText( trackInfoShoutcast );
							shoutcastText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.GONE );
						if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.GONE );
						if ( shoutcastText != null ) shoutcastText.setVisibility( View.GONE );
					}
					View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
					View descriptionLine = trackInfoView.findViewById( R.id.description_line );
					TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text );
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.VISIBLE );
						if ( descriptionLine != null ) descriptionLine.setVisibility( View.VISIBLE );
						if ( descriptionText != null )
						{
							descriptionText.setText( trackInfoDescription );
							descriptionText.setVisibility( View.VISIBLE );
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
							if ( scrollView != null )
							{
								// Posted so the scroll runs after the dialog lays out. Before that
								// the ScrollView has no height to scroll within.
								scrollView.post(
									new Runnable()
									{
										@Override public void run()
										{
											scrollView.scrollTo( 0, trackInfoScrollY );
										}
									}
								);
							}
						}
					}
					else
					{
						if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.GONE );
						if ( descriptionLine != null ) descriptionLine.setVisibility( View.GONE );
						if ( descriptionText != null ) descriptionText.setVisibility( View.GONE );
					}
				}
				break;
			case GETTINGTRACKINFO_DIALOG:
				final AudioItem audioItem = trackInfoItem;
				if ( audioItem != null )
				{
					if ( audioItem.type.isLive() )
					{
						// A live URL equal to lastBadHtml is not fetched again, and the dialog
						// shows empty info straight away. A lookup failing with -1 or -3 sets it.
						boolean isNewHtml = isNewHtml( audioItem.uri );
						if ( isNewHtml )
						{
							trackInfoItem = audioItem;
							LiveInfoTask liveTask = new LiveInfoTask( new TrackInfoAudioListener( this, audioItem ) );
							trackInfoTask = liveTask;
							liveTask.execute( new String[] { audioItem.uri } );
						}
						else
						{
							handler.post( new TrackInfoEmptyRunnable( this, audioItem ) );
						}
					}
					else
					{
						// The asset path is built under the playlist's folder. Folder
						// "Radio163966/radio_playlist_8" and URI "a.mp3" give
						// "Radio163966/radio_playlist_8/a.mp3". A null or empty folder leaves the
						// URI as it is.
						trackInfoItem = audioItem;
						TrackInfoLoadedListener callback = new TrackInfoLoadedListener( this, audioItem );
						if ( audioItem.isAsset() )
						{
							AssetInfoTask assetTask = new AssetInfoTask( callback );
							trackInfoTask = assetTask;
							try
							{
								String fullPath = audioItem.uri;
								{
									String folder = playlist != null ? playlist.folder : "Radio163966/radio_playlist_8";
									if ( folder != null && ! "".equals( folder ) )
									{
										fullPath = folder + "/" + fullPath;
									}
								}
								assetTask.execute(
									new AssetFileDescriptor[] {
										getAssets().openFd( fullPath )
									}
								);
							}
							catch ( IOException e )
							{
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if ( handler != null )
								{
									handler.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog( GETTINGTRACKINFO_DIALOG );
												Toast.makeText(
													Radio163966.this,
													getString(
														R.string.error_unable_to_open_asset,
														audioItem.uri
													),
													Toast.LENGTH_LONG
												).show();
											}
										}
									);
								}
							}
						}
						else
						{
							FileInfoTask fileTask = new FileInfoTask( callback );
							trackInfoTask = fileTask;
							fileTask.execute( new String[] { audioItem.uri } );
						}
					}
				}
				else
				{
					// With no item to look up, an error runnable is posted to the UI thread.
					if ( handler != null )
					{
						handler.post( new TrackInfoErrorRunnable( this ) );
					}
				}
				break;
		}
	}
	/**
	 * Called with a lookup result. The task and item are dropped at once so a save will not
	 * restart them. The dialog swap happens on the UI thread, and the scroll is reset to the top
	 * for the new track.
	 */
	void showTrackInfo(
		final AudioItem audioItem,
		final AudioInfo audioInfo
	)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if ( handler != null )
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog( GETTINGTRACKINFO_DIALOG );
						fillTrackInfo( audioItem, audioInfo );
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog( TRACKINFO_DIALOG );
						isNewHtml( audioItem.uri );
					}
				}
			);
		}
	}
	/**
	 * AudioInfo.empty() is compared by identity, so only that instance counts as no data. Real
	 * metadata adds the song title after a blank line and five stream status lines. Artist, album
	 * and year are always blanked, which hides those sections.
	 */
	private void fillTrackInfo( AudioItem audioItem, AudioInfo audioInfo )
	{
		String shoutcast;
		if (
			audioInfo != null
			&& audioInfo != AudioInfo.empty()
		)
		{
			String eol = System.getProperty( "line.separator" );
			trackInfoTitle = audioInfo.getSongTitle().length() > 0
				? audioItem.title + eol + eol + audioInfo.getSongTitle()
				: audioItem.title;
			shoutcast = getString( audioInfo.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline
				) + eol
				+ getString(
					R.string.metadata_current_listeners,
					audioInfo.currentListeners,
					audioInfo.uniqueListeners
				) + eol
				+ getString(
					R.string.metadata_peak_listeners,
					audioInfo.peakListeners
				) + eol
				+ getString(
					R.string.metadata_max_listeners,
					audioInfo.maxListeners
				) + eol
				+ getString(
					R.string.metadata_bitrate,
					audioInfo.bitrate
				);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
	/**
	 * Drops the info dialog shown for an earlier track, so showDialog builds it afresh.
	 */
	void removeTrackInfoDialog()
	{
		removeDialog( TRACKINFO_DIALOG );
	}
	/**
	 * The lookup has answered: its task and item are dropped, as in showTrackInfo, so a saved state
	 * does not start it again.
	 */
	void dropTrackInfoLookup()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}
	/**
	 * The fields just set belong to a new track, so its info dialog opens at the top;
	 * onPrepareDialog puts them into the views.
	 */
	void applyTrackInfo()
	{
		trackInfoScrollY = 0;
	}
	/**
	 * Carries the service's current item and playback state over to newPlaylist, then makes it the
	 * service's list. A service list that is a different playlist makes the method return early,
	 * leaving the service untouched. When the service has no list, newPlaylist is handed over
	 * directly.
	 */
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if ( svcPlaylist != null )
			{
				Playlist.prepare();
				// Both callers assign playlist = newPlaylist first, so this compares the service's
				// playlist with the new one. When equals holds, the index step is skipped and only
				// the playback state is copied.
				if ( ! svcPlaylist.equals( playlist ) )
				{
					if ( ! svcPlaylist.isSameAs( newPlaylist ) )
					{
						return;
					}
					int index = svcPlaylist.getCurrentIndex();
					// The service's own index is trusted only while it still points at the
					// service's current item. Otherwise the item is searched for in newPlaylist,
					// first as an item and then by URL, so a reloaded list whose items are new
					// objects still finds it. Example: the service index is 4, but in the reloaded
					// list the item sits at 2, so indexOf or indexOfUri returns 2.
					if ( index == -1 || ! AudioItem.areSame( svcPlaylist.getItem( index ), audioService.getCurrentItem() ) )
					{
						// Locate the service's current item in the new playlist
						AudioItem current = audioService.getCurrentItem();
						if ( current != null )
						{
							index = newPlaylist.indexOf( current );
							if ( index == -1 )
							{
								index = newPlaylist.indexOfUri( current.uri );
							}
						}
						else
						{
							index = -1;
						}
					}
					if ( newPlaylist.isValidIndex( index ) )
					{
						newPlaylist.setCurrentIndex( index );
					}
				}
				// Runs for every non-null service playlist, the equals case included, so the list
				// carries the service's real playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}
	/**
	 * A null URL counts as not new. Any URL other than the last failed one counts as new.
	 */
	private boolean isNewHtml( String url )
	{
		return url != null && ! url.equals( lastBadHtml );
	}
	/**
	 * Reuses one Toast and replaces its text, so quick repeated taps on shuffle or repeat update a
	 * single message instead of queueing several.
	 */
	private void showToast( String text )
	{
		if ( text != null && text.length() > 0 )
		{
			if ( statusToast == null ) statusToast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( statusToast != null )
			{
				statusToast.setText( text );
				statusToast.show();
			}
		}
	}
	/**
	 * Applies the mode to the service, to the activity's playlist and to preferences, so each of
	 * them agrees and getRepeatMode returns it later.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String msg )
	{
		if ( audioService != null ) audioService.setRepeatMode( repeatMode );
		if ( playlist != null ) playlist.repeatMode = repeatMode;
		SharedPreferences settings = getAudioPreferences();
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		if ( msg != null && msg.length() > 0 ) showToast( msg );
	}
	private Toast statusToast = null;
	private void startBlink()
	{
		if ( blinkTimer != null )
		{
			blinkTimer.start();
		}
	}
	/**
	 * Does nothing when the time view was never found. Otherwise it stops the timer and leaves the
	 * time visible, whichever phase the blink was in.
	 */
	private void stopBlink()
	{
		if ( blinkTimer != null && timeCurrentView != null )
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing this screen's list,
	 * so a service playing another list still shows play here.
	 */
	private void updatePlayPauseButtons( boolean playing )
	{
		boolean visible = playing && isPlayingOurPlaylist();
		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById( com.mivorio.dev241078.app571636.R.id.play );
		}
		if ( playButton != null )
		{
			if ( visible )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( com.mivorio.dev241078.app571636.R.id.pause );
		}
		if ( pauseButton != null )
		{
			if ( visible )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}
	/**
	 * Refreshes the time, and the seek bar when present, from the service position. It re-posts
	 * itself every 1000 ms only while the service reports playing, so it stops on pause or stop. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setTimeText( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setTimeText( "0:00" );
					}
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
				else
				{
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						setTimeText( TimeFormatter.format( position ) );
					}
					else
					{
						setTimeText( "0:00" );
					}
					if ( audioService.isPlaying() )
					{
						timeCurrentView.postDelayed( progressUpdater, 1000 );
					}
				}
			}
		}
	};
	/**
	 * Saves the first fully visible row, 0 when none, to this activity's own preferences. It also
	 * saves the playlist's state and current index. restoreListPosition reads back only the row.
	 */
	private void saveListPosition()
	{
		if ( layoutManager != null )
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstVisible == RecyclerView.NO_POSITION ) firstVisible = 0;
			SharedPreferences p = getPreferences( Context.MODE_PRIVATE );
			if ( p != null )
			{
				SharedPreferences.Editor e = p.edit();
				if ( e != null )
				{
					e.putInt( "listIndex", firstVisible );
					if ( playlist != null )
					{
						e.putString( "playerState", playlist.playbackState.name() );
						e.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					e.commit();
				}
			}
		}
	}
	/**
	 * Saving on every pause means the scroll position is current whenever refreshPlaylistView
	 * restores it.
	 */
	@Override public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}
	private void restoreListPosition()
	{
		SharedPreferences p = getPreferences( Context.MODE_PRIVATE );
		if ( p != null )
		{
			int listPosition = p.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( listPosition );
			}
		}
	}
	@Override public void onResume()
	{
		super.onResume();
	}
	/**
	 * On return to an expandable list, an EXPANDED status triggers a new expansion, and a SAVED
	 * one reloads the file if it is older than the age limit.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();
		if ( playlistExpandable )
		{
			AdHelper.reset();
			PlaylistStatus status = Radio163966_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else
			if ( status == PlaylistStatus.SAVED )
			{
				final long maxAgeMillis = 24 * 60 * 60 * 1000; // One day in milliseconds
				loadPlaylistIfStale( maxAgeMillis );
			}
		}
	}
	/**
	 * A named file, so the shuffle and repeat modes are not tied to this activity's own
	 * getPreferences file.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return Radio163966.this.getSharedPreferences(
			"com.mivorio.dev241078.app571636.AudioActivity",
			Context.MODE_PRIVATE
		);
	}
	/**
	 * The scroll offset is read from the live view only while the info dialog is shown. Otherwise
	 * the last stored value is left out and the restore default of 0 applies.
	 */
	@Override public void onSaveInstanceState( Bundle savedInstanceState )
	{
		super.onSaveInstanceState( savedInstanceState );
		if ( trackInfoItem != null ) savedInstanceState.putParcelable( "GettingTrackInfo", trackInfoItem );
		savedInstanceState.putString( "LastBad7Html", lastBadHtml );
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null )
		{
			View v = trackInfoView.findViewById( R.id.scrollview );
			if ( v != null )
			{
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY",  trackInfoScrollY );
			}
		}
		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );
		savedInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		savedInstanceState.putBoolean( "NeedRefreshAction", refreshActionNeeded );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		savedInstanceState.putString( "StatusText", statusText );
	}
	/**
	 * Binds the audio service only when no bind is done or under way, and binds the cache service
	 * every time. Receivers are created only when null, and onStop nulls them, so each
	 * registration pairs with one unregister.
	 */
	@Override public void onStart()
	{
		super.onStart();

		Radio163966.this.playerType = PodcastPreferences.getPlayerType( Radio163966.this );
		if ( ! serviceBound && ! serviceBinding )
		{
			serviceBinding = true;
			Intent intent = new Intent(
				"com.mivorio.dev241078.app571636.audio.action.START",
				null,
				this,
				AudioService.class
			);
			intent.putExtra( PLAYER_TYPE_EXTRA, 3 );
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}
		bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		if ( audioServiceReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev241078.app571636.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				localBroadcastManager.registerReceiver(
					audioServiceReceiver,
					intentFilter
				);
			}
		}
		if ( setRingtoneReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "com.mivorio.dev241078.app571636.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
			{
				localBroadcastManager.registerReceiver(
					setRingtoneReceiver,
					intentFilter
				);
			}
		}
		if ( playlistManagerReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev241078.app571636.Radio163966.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "com.mivorio.dev241078.app571636.Radio163966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.mivorio.dev241078.app571636.Radio163966.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.mivorio.dev241078.app571636.Radio163966.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.mivorio.dev241078.app571636.Radio163966.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
			{
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver,
					intentFilter
				);
			}
		}
		// Refreshes the controls at once when the service was still bound. Otherwise
		// audioConnection does it on connect.
		updatePlaybackUi();
	}
	/**
	 * Saves the playlist unless the manager is already saving or expanding, then releases
	 * everything onStart took. Cached views are dropped so the next lookups find fresh ones, and
	 * pending progress ticks and the spinner are stopped.
	 */
	@Override public void onStop()
	{
		super.onStop();
		stopBlink();

		if ( playlistExpandable )
		{
			boolean isSavingOrExpanding = Radio163966_PlaylistManager.isSavingOrExpanding( this );
			if ( ! isSavingOrExpanding )
			{
				savePlaylist();
			}
		}
		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		if ( serviceBound || serviceBinding )
		{
			unbindService( audioConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService( cacheConnection );
		cacheServiceBound = false;
		if ( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		if ( timeCurrentView != null )
		{
			timeCurrentView.removeCallbacks( progressUpdater );
		}
		stopRefreshAnimation();
	}

	/**
	 * Managed dialog ids used with showDialog, removeDialog and onPrepareDialog.
	 */
	private final static int TRACKINFO_DIALOG = 2;
	private final static int GETTINGTRACKINFO_DIALOG = 3;
	/**
	 * Used both as context-flow request codes and as runtime permission request codes, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private final static int SET_RINGTONE_REQUEST_CODE = 1;
	private final static int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private final static int SET_ALARM_SOUND_REQUEST_CODE = 3;
	private final static int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * 1, 2 and 4 match the TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM values of Android's
	 * RingtoneManager, and they are sent as the RINGTONE_TYPE extra.
	 */
	private final static int TYPE_RINGTONE = 1;
	private final static int TYPE_NOTIFICATION = 2;
	private final static int TYPE_ALARM = 4;
	private final static String INDEX_EXTRA = "com.mivorio.dev241078.app571636.extra.TRACK_INDEX";
	private final static String PLAYER_TYPE_EXTRA = "com.mivorio.dev241078.app571636.extra.PLAYER_TYPE";

/**
 * Reconciles cache entries with the playlist. Flags are set from whether the file is on disk,
 * queued items are downloaded when auto-download is on, and play states follow the service. It
 * returns whether anything changed, so onPostExecute redraws the list only then. radio must be set
 * before execute, as doInBackground reads it without a check.
 */
final class CacheSyncTask extends AsyncTask
{
	Radio163966 radio;

	@Override protected final Object doInBackground( Object [] params )
	{
		Playlist currentPlaylist = radio.playlist;
		boolean dirty = false;
		if ( currentPlaylist != null && radio.audioCacheService != null )
		{
			// When isCacheEnabled is false, every cached file counts as missing. Flagged items are
			// unflagged, and downloaded ones reset to NONE.
			boolean cacheEnabled = CachePolicy.isCacheEnabled();
			boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
			if ( radio.audioService != null )
			{
				// The service counts as active only when it plays this list. Otherwise an empty
				// item stands in for the current one.
				boolean serviceActive = radio.playlist.isSameAs( radio.audioService.getPlaylist() );
				AudioItem currentItem = serviceActive
					? radio.audioService.getCurrentItem()
					: AudioItem.empty();
				int trackCount = radio.playlist.size();
				// Each pass also checks isCancelled, so a cancel from onStop ends the loop between
				// items.
				for ( int i = 0; i < trackCount && ! isCancelled(); i++ )
				{
					AudioItem audioItem = radio.playlist.getItem( i );
					if ( audioItem == null ) continue;
					String itemUri = audioItem.uri;
					boolean isCurrentItem = audioItem.isSameAs( currentItem );
					if ( radio.audioCacheService.hasItem( itemUri ) )
					{
						CacheItem cacheItem = radio.audioCacheService.getCacheItem( itemUri );
						// An entry flagged as cached whose file is gone, or whose cache is
						// disabled, loses its flag.
						if ( cacheItem.cached )
						{
							boolean fileExists = cacheEnabled
								&& radio.cachedFileExists( cacheItem.fileName );
							if ( ! fileExists )
							{
								radio.audioCacheService.setItemFlag( itemUri, false );
								dirty = true;
							}
						}
						else
						if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
						{
							boolean fileExists = cacheEnabled
								&& radio.cachedFileExists( cacheItem.fileName );
							if ( fileExists )
							{
								radio.audioCacheService.setItemFlag( itemUri, true );
							}
							else
							{
								radio.audioCacheService.setItemState( itemUri, CacheItem.CacheState.NONE );
							}
							dirty = true;
						}
						CacheItem.CacheState state = cacheItem.state;
						if ( autoDownloadEnabled && state == CacheItem.CacheState.QUEUED )
						{
							if ( audioItem.isDownloadable() && ! audioItem.type.isLive() )
							{
								radio.audioCacheService.downloadFile( audioItem.uri );
							}
						}
						else
						if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
						{
							if ( ! serviceActive || ! isCurrentItem )
							{
								radio.audioCacheService.setItemState( itemUri, CacheItem.CacheState.STOPPED );
								dirty = true;
							}
						}
					}
					// The current item mirrors the service: STREAMING or PLAYING while playing,
					// PAUSED while paused. Each of these marks the result as changed.
					if ( serviceActive && isCurrentItem )
					{
						if ( radio.audioService.isPlaying() )
						{
							if ( radio.audioService.isStreaming() )
							{
								radio.audioCacheService.setItemState( itemUri, CacheItem.CacheState.STREAMING );
							}
							else
							{
								radio.audioCacheService.setItemState( itemUri, CacheItem.CacheState.PLAYING );
							}
							dirty = true;
						}
						else
						if ( radio.audioService.isPaused() )
						{
							radio.audioCacheService.setItemState( itemUri, CacheItem.CacheState.PAUSED );
							dirty = true;
						}
					}
				}
			}
			else
			{
				// Without an audio service only the file checks run. Play states and auto-download
				// are left alone.
				int trackCount = radio.playlist.size();
				for ( int i = 0; i < trackCount && ! isCancelled(); i++ )
				{
					AudioItem audioItem = radio.playlist.getItem( i );
					if ( audioItem == null ) continue;
					String itemUri = audioItem.uri;
					if ( radio.audioCacheService.hasItem( itemUri ) )
					{
						CacheItem cacheItem = radio.audioCacheService.getCacheItem( itemUri );
						if ( cacheItem.cached )
						{
							boolean fileExists = cacheEnabled
								&& radio.cachedFileExists( cacheItem.fileName );
							if ( ! fileExists )
							{
								radio.audioCacheService.setItemFlag( itemUri, false );
								dirty = true;
							}
						}
						else
						if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
						{
							boolean fileExists = cacheEnabled
								&& radio.cachedFileExists( cacheItem.fileName );
							if ( fileExists )
							{
								radio.audioCacheService.setItemFlag( itemUri, true );
							}
							else
							{
								radio.audioCacheService.setItemState( itemUri, CacheItem.CacheState.NONE );
							}
							dirty = true;
						}
					}
				}
			}
		}
		else
		if ( radio.playlist != null )
		{
			AudioCacheService service = radio.audioCacheService;
		}
		return dirty;
	}
	/**
	 * The task returns a boxed Boolean. A cancelled task never redraws, even if it had found
	 * changes.
	 */
	@Override protected final void onPostExecute( Object result )
	{
		Boolean isDirty = (Boolean)result;
		if ( ! isCancelled() && isDirty )
		{
			if ( radio.recyclerView != null )
			{
				RecyclerView.Adapter playlistAdapter = radio.recyclerView.getAdapter();
				if ( playlistAdapter != null ) playlistAdapter.notifyDataSetChanged();
			}
		}
	}
	@Override protected final void onCancelled()
	{

	}
}

}

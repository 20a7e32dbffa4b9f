/*
 * Shows a playlist in a RecyclerView and, when a track is tapped, that track's info dialog.
 * onCreate registers for the playlist service's broadcasts and starts loading this class's
 * playlist file. A PLAYLIST_NOT_LOADED reply starts an expansion from the screen's resource
 * arrays; a loaded or expanded reply fills the list. A tap starts a TrackDataDownloader behind
 * progress dialog 3. Its result goes through the listener to handleLoadResult, which posts a
 * TrackDetailsCallback to the UI thread; the callback fills the info fields and shows dialog 2.
 * Subclasses swap the service, the playlist accessors and these pieces by overriding the factory
 * methods.
 */
package com.raltaZo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * An audio player screen: it lists the tracks of its playlist, loaded through its playlist
 * service, and shows a track's info when it is chosen. The base of the other four screens, which
 * name their own playlist service and track info pieces.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Prefix of the extra keys that expandPlaylist sends to the playlist service.
     */
    private static final String EXTRA_PREFIX = "com.raltaZo.PlaylistManager.extra.";

    // The running track info lookup, null when none runs.
    private TrackDataDownloader trackInfoLookup;

    // Dialog 2's text, built by the screen's update method.
    String trackInfoText = "";

    private RecyclerView playlistView;

    // Fields of this screen's track info pieces.
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoRequested;

    /**
     * Any action other than PLAYLIST_NOT_LOADED, which under this filter means PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, refreshes the list.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    String getActionPrefix() {
        return Audioplayer_1590773810_64679e2c93_PlaylistManager.getActionPrefix();
    }

    Class<?> getPlaylistService() {
        return Audioplayer_1590773810_64679e2c93_PlaylistManager.class;
    }

    Intent createLoadIntent(String filename) {
        return Audioplayer_1590773810_64679e2c93_PlaylistManager.createLoadIntent(this, filename);
    }

    Playlist getPlaylist() {
        return Audioplayer_1590773810_64679e2c93_PlaylistManager.getCurrentPlaylist();
    }

    void setPlaylist(Playlist playlist) {
        Audioplayer_1590773810_64679e2c93_PlaylistManager.setCurrentPlaylist(playlist);
    }

    TrackDataDownloader.DownloadListener createTrackDataListener(AudioItem item) {
        return new AudioplayerActivityTrackDataListener(this, item);
    }

    TrackDetailsCallback createTrackDetailsCallback(AudioItem item) {
        return new AudioplayerActivityTrackDetailsCallback(this, item);
    }

    Runnable createTrackInfoFallback(AudioItem item) {
        return new AudioplayerActivityTrackInfoFallback(this, item);
    }

    Runnable createTrackInfoFailed() {
        return new AudioplayerActivityTrackInfoFailed(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        playlistView = findViewById(R.id.playlist);
        playlistView.setLayoutManager(new ColumnGridLayoutManager(this, 1));

        // The receiver is registered before the load starts, so the service's reply cannot come
        // before it is listening; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Each subclass gets its own file, for example Audioplayer_1590773651_2f00e6f310.playlist.
     */
    private String getPlaylistFilename() {
        return getClass().getSimpleName() + ".playlist";
    }

    // No saved playlist: a new one is expanded from the screen's arrays and saved.
    private void expandPlaylist() {
        // The new playlist, named by the class's simple name and the screen title, is set before
        // the service is asked to expand it.
        setPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, this, getPlaylistService());
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.audio_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.audio_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.audio_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFilename());
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist() {
        Playlist playlist = getPlaylist();
        // A null playlist leaves the list as it was; the adapter keeps a reference to the
        // playlist's own track list.
        if (playlist != null) playlistView.setAdapter(new TrackAdapter(playlist.tracks));
    }

    void showTrackInfo(AudioItem item) {
        // A live stream has no end to read a tag from: the item's own fields are shown at once.
        if ("stream".equals(item.type)) {
            createTrackInfoFallback(item).run();
            return;
        }
        // Dialog 3 is shown before the lookup starts, and cancelling that dialog cancels the
        // lookup through trackInfoLookup.
        trackInfoLookup = new TrackDataDownloader(this, item.location, createTrackDataListener(item));
        showDialog(3);
        trackInfoLookup.start();
    }

    /** Runs on the lookup's thread. */
    void handleLoadResult(AudioItem item, TrackData data) {
        if (data == null) {
            runOnUiThread(createTrackInfoFailed());
            return;
        }
        // TrackDetails.read runs on the caller's thread; only the callback's onTrackDetails is
        // posted to the UI thread.
        final TrackDetails details = TrackDetails.read(data);
        final TrackDetailsCallback callback = createTrackDetailsCallback(item);
        runOnUiThread(() -> callback.onTrackDetails(details));
    }

    void stopTrackInfoLookup() {
        trackInfoLookup = null;
    }

    void updateTrackInfoFields() {
        trackInfoText = lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    // Dialog 2 is built again, with the new text, when it is next shown.
    void resetTrackInfoDialog() {
        removeDialog(2);
    }

    /** The non-empty fields, one on a line. */
    static String lines(String... fields) {
        // Example: lines("Song", null, "", "Album") gives Song and Album on two lines; with no
        // non-empty field the result is empty.
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field == null || field.isEmpty()) continue;
            if (text.length() > 0) text.append('\n');
            text.append(field);
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and then reused, which is why new text takes
        // effect only after dialog 2 is removed.
        if (id == 2) {
            return new AlertDialog.Builder(this).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setCancelable(true);
            dialog.setOnCancelListener(d -> {
                // The lookup may already have finished and been cleared, hence the null check.
                if (trackInfoLookup != null) trackInfoLookup.cancel();
                stopTrackInfoLookup();
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener is set on every bind, so a recycled row opens the item it now shows.
            holder.itemView.setOnClickListener(v -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}

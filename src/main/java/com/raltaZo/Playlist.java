package com.raltaZo;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. A playlist file holds one, written by Java
 * serialization.
 */
public class Playlist implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public String link;
    public String version;
    public String created;
    public String folder;
    public String path;
    public String extension;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from a file, or saves one to it. A bare name is a file in the app's files
     * folder, a name with a '/' is a path.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        // Another thread may set CANCELLED while a load or save runs.
        public volatile PlaylistFileState state;

        // The file's last-modified time, in milliseconds since the epoch.
        public long timestamp;

        private Playlist playlist;

        public PlaylistFile() {
            state = PlaylistFileState.LOADING;
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            state = PlaylistFileState.SAVING;
        }

        private static File fileFor(Context context, String name) {
            return name.indexOf('/') >= 0 ? new File(name) : new File(context.getFilesDir(), name);
        }

        public void load(Context context, String name) throws IOException {
            File file = fileFor(context, name);
            if (!file.isFile()) throw new FileNotFoundException(file.getPath());
            timestamp = file.lastModified();
            Object read = null;
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                read = in.readObject();
            } catch (ObjectStreamException | ClassNotFoundException | java.io.EOFException e) {
                // The file holds no playlist: FAILED, below.
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
            if (isCancelled()) return;
            if (read instanceof Playlist) {
                playlist = (Playlist) read;
                state = PlaylistFileState.LOADED;
            } else {
                state = PlaylistFileState.FAILED;
            }
        }

        public void save(Context context, String name) throws IOException {
            File file = fileFor(context, name);
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(playlist);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
            timestamp = file.lastModified();
            if (!isCancelled()) state = PlaylistFileState.SAVED;
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isLoading() { return state == PlaylistFileState.LOADING; }

        public boolean isSaving() { return state == PlaylistFileState.SAVING; }

        public boolean isCancelled() { return state == PlaylistFileState.CANCELLED; }

        public boolean hasFailed() { return state == PlaylistFileState.FAILED; }
    }

    /**
     * A playlist being expanded from the four string arrays of a playlist's resources: one
     * AudioItem per entry. cancel() may come from another thread while it runs.
     */
    public static class PlaylistExpander extends Playlist {

        private static final long serialVersionUID = 1L;

        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!moveTo(State.PENDING, State.RUNNING)) return this;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) return this;
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            moveTo(State.RUNNING, State.FINISHED);
            return this;
        }

        // A cancel from another thread is never overwritten by a later step.
        private synchronized boolean moveTo(State from, State to) {
            if (state != from) return false;
            state = to;
            return true;
        }

        /** The expanded playlist, or null once cancelled. */
        public Playlist build() {
            return isCancelled() ? null : this;
        }

        public synchronized void cancel() { state = State.CANCELLED; }

        public boolean isPending() { return state == State.PENDING; }

        public boolean isRunning() { return state == State.RUNNING; }

        public boolean isFinished() { return state == State.FINISHED; }

        public boolean isCancelled() { return state == State.CANCELLED; }
    }
}

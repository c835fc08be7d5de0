package com.dev.app.wadi3.safi;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current index, play order and modes. The item list never
 * changes; the index and the order are volatile, since background tasks read the list while the
 * UI thread moves through it. An activity and AudioService share one instance, so the index, the
 * order, the modes and the state are kept here and never copied.
 */
public class Playlist
{
    private static final String TAG = "Playlist";

    public static enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public static enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public static enum ExpandPolicy
    {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: MANUAL for the next button, AUTOMATIC when a track has finished
     * (which repeats the track under RepeatMode.ONE_TRACK).
     */
    public static enum AdvanceReason
    {
        MANUAL, AUTOMATIC
    }

    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String image;
    public String created;
    public String language;
    public String version;
    public String narrator;
    public String license;
    public String album;
    public String year;
    public String fileType;
    /**
     * Asset folder: an asset track opens folder + "/" + uri.
     */
    public String folder;
    public String ownerClassName;
    public ExpandPolicy expandPolicy;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private volatile int currentIndex = -1;
    /**
     * Shuffled play order (item indexes), made by shuffle(); replaced whole, never changed.
     */
    private volatile int[] order;

    Playlist(List<AudioItem> items)
    {
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
    }

    /**
     * Called before an activity compares its playlist with the service's. The fields compared
     * are volatile or never change, so there is nothing to prepare.
     */
    public static void checkState()
    {
    }

    /**
     * True when the track list holds a podcast feed, which the playlist manager expands on its
     * worker thread; false when the list can be built at once with fromResources.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayId);
        String[] files = resources.getStringArray(trackFilesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST)
            {
                return true;
            }
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null for an index out of range.
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An index out of range is ignored.
     */
    public void setCurrentIndex(int index)
    {
        if (isValidIndex(index))
        {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (TextUtils.equals(items.get(i).uri, uri))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist: the same id. False for null.
     */
    public boolean matches(Playlist other)
    {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Equal content: the same id and the same tracks in the same places, so an index means the
     * same track in both.
     */
    public boolean sameAs(Object other)
    {
        if (!(other instanceof Playlist))
        {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (!TextUtils.equals(id, playlist.id) || playlist.items.size() != items.size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameAs(playlist.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True when both objects move through one play order, as after the handover of one instance.
     */
    public boolean sharesOrderWith(Playlist other)
    {
        return other == this || (other != null && order != null && other.order == order);
    }

    /**
     * Makes a new random play order of all the tracks, with the current track first.
     */
    public void shuffle()
    {
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++)
        {
            newOrder[i] = i;
        }
        Random random = new Random();
        for (int i = newOrder.length - 1; i > 0; i--)
        {
            int j = random.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        int current = positionOf(newOrder, currentIndex);
        if (current > 0)
        {
            newOrder[current] = newOrder[0];
            newOrder[0] = currentIndex;
        }
        order = newOrder;
    }

    /**
     * Moves to the next track of the play order. ALL_TRACKS wraps round at the end; OFF and
     * ONE_TRACK stop there (and the result is false). An AUTOMATIC advance under ONE_TRACK stays
     * on the current track.
     */
    public boolean next(AdvanceReason reason)
    {
        int current = currentIndex;
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && current != -1)
        {
            return true;
        }
        return moveTo(positionOf(playOrder(), current) + 1);
    }

    /**
     * Moves to the previous track of the play order; ALL_TRACKS wraps round at the start.
     */
    public boolean previous()
    {
        return moveTo(positionOf(playOrder(), currentIndex) - 1);
    }

    private boolean moveTo(int position)
    {
        int count = items.size();
        if (count == 0)
        {
            return false;
        }
        if (position < 0 || position >= count)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            position = position < 0 ? count - 1 : 0;
        }
        int[] playOrder = playOrder();
        currentIndex = playOrder == null ? position : playOrder[position];
        return true;
    }

    /**
     * The shuffled order under SHUFFLE (made on first use), null for the list order.
     */
    private int[] playOrder()
    {
        if (shuffleMode != ShuffleMode.SHUFFLE)
        {
            return null;
        }
        if (order == null)
        {
            shuffle();
        }
        return order;
    }

    private static int positionOf(int[] playOrder, int index)
    {
        if (playOrder == null)
        {
            return index;
        }
        for (int i = 0; i < playOrder.length; i++)
        {
            if (playOrder[i] == index)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a Playlist: at once from the resource arrays (fromResources), or on the playlist
     * manager's worker thread, where podcast feeds are fetched (addTracks), which cancel() stops.
     */
    public static class PlaylistExpander
    {
        public String id;
        public String name;
        public String description;
        public String author;
        public String category;
        public String image;
        public String created;
        public String language;
        public String version;
        public String narrator;
        public String license;
        public String album;
        public String year;
        public String fileType;
        /**
         * Asset folder of the screen ("Audio4772NN/playlist_..."); it becomes Playlist.folder,
         * and the id when none is set.
         */
        public String assetPath;
        public String ownerClassName;
        public ExpandPolicy expandPolicy;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * For the activities; fromResources takes its own context, so none is kept.
         */
        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four parallel arrays, on the calling thread and without network:
         * podcast entries are left out (a list that has them goes through the playlist manager).
         */
        public PlaylistExpander fromResources(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId)
        {
            Resources resources = context.getResources();
            add(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId), false);
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays and expands each podcast feed into its
         * episodes. Runs on a worker thread and stops when cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            started = true;
            try
            {
                add(files, titles, descriptions, types, true);
            }
            finally
            {
                finished = true;
            }
            return this;
        }

        /**
         * The playlist built so far; null when a feed could not be expanded.
         */
        public Playlist build()
        {
            if (failed)
            {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = id != null ? id : assetPath;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.image = image;
            playlist.created = created;
            playlist.language = language;
            playlist.version = version;
            playlist.narrator = narrator;
            playlist.license = license;
            playlist.album = album;
            playlist.year = year;
            playlist.fileType = fileType;
            // The playlist manager rebuilds from the id alone, which is the asset path.
            playlist.folder = assetPath != null ? assetPath : id;
            playlist.ownerClassName = ownerClassName;
            playlist.expandPolicy = expandPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isPending()
        {
            return !started && !cancelled;
        }

        public boolean isRunning()
        {
            return started && !finished;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand)
        {
            for (int i = 0; i < files.length && !cancelled; i++)
            {
                AudioItem.Type type = AudioItem.Type.parse(types[i]);
                if (type != AudioItem.Type.PODCAST)
                {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
                else if (expand)
                {
                    addFeed(files[i], titles[i]);
                }
            }
        }

        /**
         * Each RSS item with an enclosure becomes a remote track; the feed's title in the
         * resources becomes the album.
         */
        private void addFeed(String url, String podcastTitle)
        {
            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) new URL(url).openConnection();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next())
                {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag))
                    {
                        item = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                        item.album = podcastTitle;
                    }
                    else if (event == XmlPullParser.START_TAG && item != null && "title".equals(tag))
                    {
                        item.title = parser.nextText();
                    }
                    else if (event == XmlPullParser.START_TAG && item != null && "description".equals(tag))
                    {
                        item.description = parser.nextText();
                    }
                    else if (event == XmlPullParser.START_TAG && item != null && "enclosure".equals(tag))
                    {
                        item.uri = parser.getAttributeValue(null, "url");
                    }
                    else if (event == XmlPullParser.END_TAG && item != null && "item".equals(tag))
                    {
                        if (item.uri != null)
                        {
                            items.add(item);
                        }
                        item = null;
                    }
                }
            }
            catch (IOException | XmlPullParserException e)
            {
                Log.w(TAG, "Unable to expand the feed " + url, e);
                failed = true;
            }
            finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Reads and writes a playlist file in app-private storage: one JSON object whose "header"
     * (the save time, "timestamp" in ms) comes first, so open() reads it without the body and
     * closes the file; read() opens it again for the body. Setting state to CANCELLED from another
     * thread stops a read or a write.
     */
    public static class PlaylistLoader
    {
        public static enum LoadState
        {
            IDLE, READING, WRITING, FAILED, CANCELLED
        }

        public volatile LoadState state = LoadState.IDLE;
        /**
         * Save time of the file, set by open() and write().
         */
        public long timestamp;

        private final Playlist playlist;
        private JsonReader reader;
        private String filename;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        /**
         * True when the file has no valid header.
         */
        public boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }

        public boolean isReading()
        {
            return state == LoadState.READING;
        }

        public boolean isWriting()
        {
            return state == LoadState.WRITING;
        }

        /**
         * Reads the header; throws FileNotFoundException when there is no such file.
         */
        public void open(Context context, String filename) throws IOException
        {
            this.filename = filename;
            reader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            setState(LoadState.READING);
            boolean found = false;
            try
            {
                reader.beginObject();
                if ("header".equals(reader.nextName()))
                {
                    reader.beginObject();
                    while (reader.hasNext())
                    {
                        if ("timestamp".equals(reader.nextName()))
                        {
                            timestamp = reader.nextLong();
                            found = true;
                        }
                        else
                        {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
            }
            catch (IllegalStateException | NumberFormatException e)
            {
                found = false;
            }
            finally
            {
                close();
                if (!found || isCancelled())
                {
                    setState(LoadState.FAILED);
                }
            }
        }

        /**
         * Reads the body after open().
         */
        public Playlist read(Context context) throws IOException
        {
            reader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try
            {
                reader.beginObject();
                PlaylistExpander expander = new PlaylistExpander(null, null);
                while (reader.hasNext())
                {
                    if ("playlist".equals(reader.nextName()))
                    {
                        readBody(expander);
                    }
                    else
                    {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                return expander.build();
            }
            catch (IllegalStateException | IllegalArgumentException e)
            {
                throw new IOException("Not a playlist file", e);
            }
            finally
            {
                close();
                setState(LoadState.IDLE);
            }
        }

        /**
         * Writes the header, with the time now, and the body. A cancelled write leaves no file.
         */
        public void write(Context context, String filename) throws IOException
        {
            setState(LoadState.WRITING);
            boolean written = false;
            Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            JsonWriter writer = new JsonWriter(out);
            try
            {
                timestamp = System.currentTimeMillis();
                writer.beginObject();
                writer.name("header").beginObject().name("timestamp").value(timestamp).endObject();
                writer.name("playlist").beginObject();
                writer.name("id").value(playlist.id);
                writer.name("name").value(playlist.name);
                writer.name("description").value(playlist.description);
                writer.name("author").value(playlist.author);
                writer.name("category").value(playlist.category);
                writer.name("image").value(playlist.image);
                writer.name("created").value(playlist.created);
                writer.name("language").value(playlist.language);
                writer.name("version").value(playlist.version);
                writer.name("narrator").value(playlist.narrator);
                writer.name("license").value(playlist.license);
                writer.name("album").value(playlist.album);
                writer.name("year").value(playlist.year);
                writer.name("fileType").value(playlist.fileType);
                writer.name("folder").value(playlist.folder);
                writer.name("ownerClassName").value(playlist.ownerClassName);
                writer.name("expandPolicy").value(playlist.expandPolicy == null ? null : playlist.expandPolicy.name());
                writer.name("items").beginArray();
                for (AudioItem item : playlist.items)
                {
                    checkCancelled();
                    writer.beginObject();
                    writer.name("uri").value(item.uri);
                    writer.name("title").value(item.title);
                    writer.name("description").value(item.description);
                    writer.name("type").value(item.type.name());
                    writer.name("artist").value(item.artist);
                    writer.name("album").value(item.album);
                    writer.name("year").value(item.year);
                    writer.name("genre").value(item.genre);
                    writer.endObject();
                }
                writer.endArray().endObject().endObject();
                written = true;
            }
            finally
            {
                if (written)
                {
                    writer.close();
                }
                else
                {
                    out.close();
                    context.deleteFile(filename);
                }
                setState(LoadState.IDLE);
            }
        }

        private void readBody(PlaylistExpander expander) throws IOException
        {
            reader.beginObject();
            while (reader.hasNext())
            {
                String key = reader.nextName();
                if ("items".equals(key))
                {
                    reader.beginArray();
                    while (reader.hasNext())
                    {
                        checkCancelled();
                        expander.items.add(readItem());
                    }
                    reader.endArray();
                    continue;
                }
                String value = nextString();
                switch (key)
                {
                    case "id": expander.id = value; break;
                    case "name": expander.name = value; break;
                    case "description": expander.description = value; break;
                    case "author": expander.author = value; break;
                    case "category": expander.category = value; break;
                    case "image": expander.image = value; break;
                    case "created": expander.created = value; break;
                    case "language": expander.language = value; break;
                    case "version": expander.version = value; break;
                    case "narrator": expander.narrator = value; break;
                    case "license": expander.license = value; break;
                    case "album": expander.album = value; break;
                    case "year": expander.year = value; break;
                    case "fileType": expander.fileType = value; break;
                    case "folder": expander.assetPath = value; break;
                    case "ownerClassName": expander.ownerClassName = value; break;
                    case "expandPolicy": expander.expandPolicy = value == null ? null : ExpandPolicy.valueOf(value); break;
                    default: break;
                }
            }
            reader.endObject();
        }

        private AudioItem readItem() throws IOException
        {
            AudioItem item = new AudioItem(null, null, null, null);
            reader.beginObject();
            while (reader.hasNext())
            {
                String key = reader.nextName();
                String value = nextString();
                switch (key)
                {
                    case "uri": item.uri = value; break;
                    case "title": item.title = value; break;
                    case "description": item.description = value; break;
                    case "type": item.type = AudioItem.Type.valueOf(value); break;
                    case "artist": item.artist = value; break;
                    case "album": item.album = value; break;
                    case "year": item.year = value; break;
                    case "genre": item.genre = value; break;
                    default: break;
                }
            }
            reader.endObject();
            return item;
        }

        private String nextString() throws IOException
        {
            if (reader.peek() == JsonToken.NULL)
            {
                reader.nextNull();
                return null;
            }
            return reader.nextString();
        }

        private void checkCancelled() throws InterruptedIOException
        {
            if (isCancelled())
            {
                throw new InterruptedIOException("Cancelled");
            }
        }

        /**
         * A cancel set from another thread is kept.
         */
        private void setState(LoadState newState)
        {
            if (state != LoadState.CANCELLED)
            {
                state = newState;
            }
        }

        private void close() throws IOException
        {
            if (reader != null)
            {
                reader.close();
                reader = null;
            }
        }
    }
}

/*
 * Keeps the list of image URLs behind the resist getters as an Observable that notifies observers
 * each time the list is replaced. The constructor first restores the list serialized to the
 * private file image_cache, dropping URLs whose stored Vote is VOTE_DOWN. It then configures the
 * Universal Image Loader and starts an AsyncTask that downloads the pins JSON and applies the same
 * vote filter. Both paths fill mNewItems and pass it to loadNewItems, which swaps it into mItems
 * under the lock. Only a finished download writes the list back to the cache. createInstance must
 * run before getInstance returns anything but null.
 */
package com.sollanor.perfectcinch.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mashape.unirest.http.JsonNode;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sollanor.perfectcinch.R;
import com.sollanor.perfectcinch.database.Vote;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageHelper extends Observable {

    private static String TAG = "PerfectCinch:ImageHelper";
    private static String mDaily;
    /**
     * Held only around the list swap in loadNewItems.
     */
    private final ReentrantLock mLock = new ReentrantLock();

    /**
     * mItems is the list the getters read. mNewItems is a staging slot filled by the cache load or
     * the download and cleared once it has been swapped in.
     */
    private ArrayList<String> mItems = null;
    private ArrayList<String> mNewItems = null;
    private Context mContext = null;

    private static ImageHelper mInstance = null;



    private ImageHelper(Context context) {
        mContext = context;

        // Runs synchronously before the download starts, so a cached list is published while the
        // network request is still pending.
        loadCacheImages();

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.loading)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .build();
        // init configures the process-wide ImageLoader, so every displayed image gets the loading
        // placeholder plus memory and disk caching.
        ImageLoader.getInstance().init(config);

        startLoadImages();
    }

    public static void createInstance(Context context) {
        // Only the first call's context is kept, and later calls are ignored.
        if (mInstance == null)
            mInstance = new ImageHelper(context);
    }

    public static ImageHelper getInstance() { return mInstance; }

    public String getResistItem(int pos) {
        // Fails while mItems is still null, before any list has loaded. getResistCount reports 0
        // in that state.
        return mItems.get(pos);
    }

    public int getResistCount() {
        return mItems == null ? 0 : mItems.size();
    }

    private void saveCacheImages() {
        Log.d(TAG, "Saving image cache...");
        try {
            // Writes only when a list exists, so a null list never overwrites the cache file.
            if (mItems != null) {
                Log.d(TAG, "Writing image cache...");
                // MODE_PRIVATE replaces the file's contents on each save instead of appending.
                FileOutputStream fos = mContext.openFileOutput("image_cache",Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(mItems);
                oos.close();
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getItemPosition(Object object) {
        // Matches with equals, so a URL string gives its index, or -1 when absent.
        return mItems.indexOf(object);
    }

    public void removeItem(String item) {
        // Changes only the in-memory list; the cache file keeps the entry until the next save
        // after a download.
        mItems.remove(item);
    }

    @SuppressWarnings("unchecked")
    private void loadCacheImages() {
        Log.d(TAG, "Loading image cache...");
        try {
            // On first run the file does not exist. The exception is caught below and mItems stays
            // null until a download finishes.
            FileInputStream fis = mContext.openFileInput("image_cache");
            ObjectInputStream ois = new ObjectInputStream(fis);
            mNewItems = (ArrayList<String>) ois.readObject();
            ois.close();
            fis.close();
            if (mNewItems != null) {
                // Uses the iterator's own remove, so entries can be dropped during the walk
                // without a ConcurrentModificationException.
                Iterator<String> iter = mNewItems.iterator();
                while (iter.hasNext()) {
                    String curItem = iter.next();
                    // Only the first matching Vote row is checked, and a URL with no row is kept.
                    List<Vote> exists = Vote.find(Vote.class, "url = ?", curItem);
                    if (exists.size() > 0) {
                        Vote curVote = exists.get(0);
                        if (curVote.vote == Vote.VOTE_DOWN) {
                            iter.remove();
                        }
                    }
                }
            }

            loadNewItems();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Cache loaded.");

    }

    private void loadNewItems() {
        // Observers are notified while the lock is held, on the calling thread: the thread that
        // called createInstance for the cache, and the main thread after a download.
        mLock.lock();
        try {
            mItems = mNewItems;
            setChanged();
            notifyObservers();
            // Clearing the slot means onPostExecute sees null when the download produced nothing,
            // so it does not publish the cached list a second time.
            mNewItems = null;
        } finally {
            mLock.unlock();
        }
    }

    protected void startLoadImages(){
        Log.d(TAG, "Loading items from network");
        DownloadUrlsTask task = new DownloadUrlsTask();
        // The three nulls fill the Void varargs. doInBackground runs off the main thread and
        // onPostExecute runs on it.
        task.execute(null, null, null);
    }

    private class DownloadUrlsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... v) {
            HttpClient client = new DefaultHttpClient();
            // The address comes from the pref_pins_url preference, with the fixed board address
            // used while that key is unset.
            HttpGet get = new HttpGet(PreferenceReader.getInstance().getPinsUrl("https://api.pinterest.com/v3/pidgets/boards/exampleuser/resist/pins/"));
            try {
                HttpResponse resp = client.execute(get);
                // Only statuses below 300 are parsed. Any other status leaves mNewItems untouched
                // and logs nothing.
                if (resp.getStatusLine().getStatusCode() < 300) {
                    String responseStr = EntityUtils.toString(resp.getEntity());
                    JSONArray items = null;

                    JsonNode node = new JsonNode(responseStr);

                    try {
                        JSONObject jObject = node.getObject();
                        // Expects an object whose data field holds a pins array. Any other shape
                        // leaves items null, and no list is built.
                        JSONObject data = jObject.getJSONObject("data");
                        items = data.getJSONArray("pins");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (items != null) {

                        // A JSONException partway through leaves the URLs gathered so far in this
                        // list, and onPostExecute still publishes and saves them.
                        mNewItems = new ArrayList<String>();
                        try {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);

                                String curUrl = null;
                                // A pin missing images, the 237x entry or its url throws
                                // JSONException, which ends the whole loop at the catch below.
                                JSONObject images = item.getJSONObject("images");
                                if (images != null) {
                                    JSONObject smallImage = images.getJSONObject("237x");
                                    if (smallImage != null) {
                                        curUrl = smallImage.getString("url");
                                    }
                                }
                                if (curUrl != null) {
                                    // The rewritten '/736x/' form is what gets vote-checked,
                                    // stored and displayed, so Vote rows must be saved under that
                                    // form to match.
                                    String toAdd = curUrl.replace("/236x/","/736x/");
                                    List<Vote> exists = Vote.find(Vote.class, "url = ?", toAdd);
                                    if (exists.size() > 0) {
                                        Vote curVote = exists.get(0);
                                        if (curVote.vote != Vote.VOTE_DOWN) {
                                            mNewItems.add(toAdd);
                                        }
                                    } else {
                                        mNewItems.add(toAdd);
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    Log.d(TAG, "Items loaded from network.");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(final Void v) {
            // Runs on the main thread. It publishes the new list first, then writes it to the
            // cache. A failed download leaves no new list, and the cached one stays.
            if (mNewItems != null) {
                loadNewItems();
                saveCacheImages();
            }

        }
    }




}

package com.sollanor.perfectcinch.helpers;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Sends the app's events to its own server in the background. The server's answer reaches the
 * handler as a message: what is the HTTP status, or -1 when the server could not be reached, and
 * obj is the body.
 */
public class NetworkHelper {
    private static final String TAG = "PerfectCinch:Network";
    /**
     * Used while PreferenceReader holds no server address.
     */
    private static final String DEFAULT_SERVER = "http://localhost:8080";

    public static void shedPound(int weight, Handler handler) {
        send("/pound?weight=" + weight, handler);
    }

    public static void voteFor(String url, int vote, Handler handler) {
        try {
            send("/vote?vote=" + vote + "&url=" + URLEncoder.encode(url, "UTF-8"), handler);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(final String event, final Handler handler) {
        final String server = PreferenceReader.getInstance().getServerUrl(DEFAULT_SERVER);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = handler.obtainMessage(-1);
                try {
                    HttpResponse response = new DefaultHttpClient().execute(new HttpPost(server + event));
                    message.what = response.getStatusLine().getStatusCode();
                    message.obj = EntityUtils.toString(response.getEntity());
                } catch (IOException e) {
                    Log.w(TAG, "Could not send " + event, e);
                }
                handler.sendMessage(message);
            }
        }).start();
    }
}

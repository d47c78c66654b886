/*
 * Fetches the latest Bing home-page image from the HPImageArchive JSON endpoint and publishes it
 * as Muzei artwork. onTryUpdate calls getImage, which does an HTTP GET with short timeouts and
 * wraps the parsed JSON in a Photo. Photo's getters read fields from the "images" array to build
 * the title, byline, image URL and change token. The static TABLET flag is written in onTryUpdate
 * before getUrl reads it, so that order must hold. After a successful fetch the next update is
 * scheduled three hours ahead.
 */
package com.welvolor.muzeibingsource;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.RemoteMuzeiArtSource;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This sets up Bing Source as a Muzei source
 */
public class BingSource extends RemoteMuzeiArtSource {
    /**
     * The base can be overridden with the "bing.uri" system property; it also prefixes the
     * relative image path in onTryUpdate.
     */
    private static final String BING_URI = System.getProperty("bing.uri", "https://www.bing.com");
    /**
     * idx=0 starts at the newest image, and n receives NO_OF_IMAGES to form the full request URI.
     */
    private static final String JSON_URI = BING_URI + "/HPImageArchive.aspx?format=js&idx=0&n=";
    private static final String MARKET = "&mkt=en-ww";
	private static final String SOURCE_NAME = "BingSource";
    private static final String TAG = "Muzei Bing Source";
    private static final String NO_OF_IMAGES = "1";
    private static final long MILLISECONDS_IN_A_DAY = 86400000L;
	private static final long HOUR = 3600000;
    /**
     * 3 × 3,600,000 gives 10,800,000 ms between scheduled updates.
     */
    private static final long REFRESH_TIME_MILLIS = HOUR * 3;
    /**
     * In milliseconds, applied both to establishing the connection and to waiting for data.
     */
    private static final int TIMEOUT = 3000;
    /**
     * Shared with Photo.getUrl, which picks the image resolution from it.
     */
    private static boolean TABLET;

    public BingSource() {
        super(SOURCE_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onTryUpdate(int reason) throws RetryException {
        // Null when nothing is published yet; TextUtils.equals then reports a change for any
        // non-null hash.
        String currentToken = (getCurrentArtwork() != null) ? getCurrentArtwork().getToken() : null;
        // Must be set before photo.getUrl() runs below, or a stale or default value picks the
        // resolution.
        TABLET = getResources().getBoolean(R.bool.isTablet);
        Photo photo;
        try {
            photo = getImage();
        } catch (RuntimeException e){
            Log.e(TAG, e.getMessage());
            throw new RetryException();
        }
        // getImage returns null on network or JSON failure; RetryException asks Muzei to try again
        // later.
        if (photo == null) {
            throw new RetryException();
        }
        final String token = photo.getHsh();
        final Uri photo_uri = Uri.parse(BING_URI + photo.getUrl());
        final ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Check if new image
        if (!TextUtils.equals(token, currentToken)) {
            publishArtwork(new Artwork.Builder()
                    .title(photo.getCopyRight())
                    .byline(photo.getCopyRightSource())
                    .imageUri(photo_uri)
                    .token(token)
                    .viewIntent(new Intent(Intent.ACTION_VIEW,
                            photo_uri))
                    .build());
            // If same image as before but we're on WiFi
        } else if (wifi.isConnected()) {
            // Same token as before, but republished while Wi-Fi is connected.
            publishArtwork(new Artwork.Builder()
                    .title(photo.getCopyRight())
                    .byline(photo.getCopyRightSource())
                    .imageUri(photo_uri)
                    .token(token)
                    .viewIntent(new Intent(Intent.ACTION_VIEW,
                            photo_uri))
                    .build());
        }
        // Reached only when no RetryException was thrown, e.g. now + 10,800,000 ms.
        final long nextUpdate = System.currentTimeMillis() + REFRESH_TIME_MILLIS;
        scheduleUpdate(nextUpdate);
    }

    /**
     * On a protocol or IO error responseBody stays "", so new JSONObject("") throws JSONException
     * and the method returns null.
     */
    static Photo getImage() {
        try {
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            String uri = JSON_URI + NO_OF_IMAGES;
            HttpUriRequest request = new HttpGet(uri);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String responseBody = "";
            try {
                responseBody = httpclient.execute(request, responseHandler);
            } catch (ClientProtocolException e) {
                Log.e(TAG, e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            // Runs whether or not execute succeeded, because its exceptions are caught above.
            httpclient.getConnectionManager().shutdown();
            try {
                JSONObject jsonObject = new JSONObject(responseBody);
                return new Photo(jsonObject);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
            return null;
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Holds the raw response; each getter re-reads the "images" array on every call.
     */
    static class Photo {
        private final String ARRAY_NAME = "images";
        private final JSONObject json;
        Photo(JSONObject json) {
            this.json = json;
        }
        /**
         * Returns the value of name from the last element that has it; an element lacking the key
         * logs and keeps the earlier result.
         */
        private String parseJson(String name) {
			JSONArray resultsArray = null;
            try {
                resultsArray = json.getJSONArray(ARRAY_NAME);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
            String result = null;
			for (int i = 0; i < resultsArray.length(); i++) {
                try {
    				JSONObject oneObject = resultsArray.getJSONObject(i);
    				result = oneObject.getString(name);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
			}
			return result;
		}
        /**
         * With wp "true" the bracketed source text is removed; otherwise only the text before the
         * first "(" is kept, e.g. "Title (© X)" gives "Title " with its trailing space.
         */
        public String getCopyRight() {
            String copyRight = parseJson("copyright");
            if ("true".equals(parseJson("wp"))) {
                String copyrightsource = parseJson("copyrightsource");
                copyRight = copyRight.replace("(" + copyrightsource + ")", "");
            } else {
                StringTokenizer tokens = new StringTokenizer(copyRight, "(");
                copyRight = tokens.nextToken();
            }
            return copyRight;
        }
        /**
         * For the non-wp case, "Title (© X)" splits on "(" into "Title " and "© X)", and dropping
         * ")" leaves "© X".
         */
        public String getCopyRightSource() {
            String copyRightSource;
            if ("true".equals(parseJson("wp"))) {
                copyRightSource = parseJson("copyrightsource");
            } else {
                String copyRight = parseJson("copyright");
                StringTokenizer tokens = new StringTokenizer(copyRight, "(");
                // Skip the title part before the bracketed source
                tokens.nextToken();
                copyRightSource = tokens.nextToken().replace(")", "");
            }
            return copyRightSource;
        }
        /**
         * Tablets get 1920x1200 when wp is "true" and 1920x1080 otherwise; phones get the portrait
         * 1080x1920.
         */
        public String getUrl() {
            String requestUrl;
            if (TABLET) {
                if ("true".equals(parseJson("wp")))
                {
                    requestUrl = parseJson("urlbase") + "_1920x1200.jpg";
                } else {
                    requestUrl = parseJson("urlbase") + "_1920x1080.jpg";
                }
            } else {
                requestUrl = parseJson("urlbase") + "_1080x1920.jpg";                
            }
            return requestUrl;
        }
        /**
         * The "hsh" value serves as the artwork token that onTryUpdate compares to detect a new
         * image.
         */
        public String getHsh() {
            return parseJson("hsh");
        }
        @Override
        public String toString() {
            return "Photo{" +
                    "json=" + json +
                    '}';
        }
    }

}

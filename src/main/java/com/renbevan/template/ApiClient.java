package com.renbevan.template;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The account, the parental PIN and the server address, kept in SharedPreferences, and the Xtream
 * Codes player API URLs built on them. Every request shares one OkHttpClient.
 */
public class ApiClient {
    private static final String PREF_NAME = "ApiClient";
    /** Used until a server address is stored through Settings. */
    private static final String DEFAULT_SERVER_URL = "http://sunucu-adresi.example:8080";
    private static final String DEFAULT_PIN = "0000";

    public static String USERNAME = "";
    public static String PASSWORD = "";
    public static String PARENTAL_PIN = DEFAULT_PIN;
    private static String serverUrl = DEFAULT_SERVER_URL;

    private static final OkHttpClient client = new OkHttpClient();

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void loadCredentials(Context context) {
        SharedPreferences p = getPrefs(context);
        USERNAME = p.getString("username", "");
        PASSWORD = p.getString("password", "");
        PARENTAL_PIN = p.getString("parental_pin", DEFAULT_PIN);
        serverUrl = p.getString("server_url", DEFAULT_SERVER_URL);
    }

    public static void saveCredentials(Context context, String user, String pass) {
        getPrefs(context).edit().putString("username", user).putString("password", pass).apply();
        USERNAME = user;
        PASSWORD = pass;
    }

    public static void savePin(Context context, String pin) {
        getPrefs(context).edit().putString("parental_pin", pin).apply();
        PARENTAL_PIN = pin;
    }

    public static void saveServerUrl(Context context, String url) {
        getPrefs(context).edit().putString("server_url", url).apply();
        serverUrl = url;
    }

    public static OkHttpClient getClient() {
        return client;
    }

    /**
     * Requests url and hands its JSON body, parsed as type, to onResult on the activity's UI
     * thread. A failed request, an error status or a body that does not parse is ignored.
     */
    public static <T> void fetchJson(Activity activity, String url, Type type, Consumer<T> onResult) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    return;
                }
                try {
                    T result = new Gson().fromJson(response.body().string(), type);
                    if (result != null) activity.runOnUiThread(() -> onResult.accept(result));
                } catch (RuntimeException e) {
                }
            }
        });
    }

    /** Whether key holds a value: providers often send JSON null for a field they leave empty. */
    public static boolean hasValue(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    /**
     * Text with a space, or shorter than 8 characters, is taken as plain. Text made of base64
     * characters is decoded; when it is not, or its bytes are not valid UTF-8, its characters are
     * re-read as Latin-1 bytes decoded as UTF-8. Text that is neither stays as it is.
     */
    public static String decodeBase64(String s) {
        if (s == null || s.isEmpty()) return "";
        if (s.contains(" ") || s.length() < 8) return s;
        try {
            if (!s.matches("[A-Za-z0-9+/=]+")) throw new IllegalArgumentException("not base64");
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.decode(s, Base64.DEFAULT))).toString();
        } catch (Exception e) {
            try {
                return StandardCharsets.UTF_8.newDecoder()
                        .decode(StandardCharsets.ISO_8859_1.newEncoder().encode(CharBuffer.wrap(s))).toString();
            } catch (Exception notLatin1Utf8) {
                return s;
            }
        }
    }

    public static String getLoginUrl(String user, String pass) {
        return serverUrl + "/player_api.php?username=" + user + "&password=" + pass;
    }

    private static String getActionUrl(String action) {
        return getLoginUrl(USERNAME, PASSWORD) + "&action=" + action;
    }

    public static String getLiveCategoriesUrl() {
        return getActionUrl("get_live_categories");
    }

    public static String getVodCategoriesUrl() {
        return getActionUrl("get_vod_categories");
    }

    public static String getSeriesCategoriesUrl() {
        return getActionUrl("get_series_categories");
    }

    /** An empty category id asks for every channel. */
    public static String getLiveStreamsUrl(String categoryId) {
        return getActionUrl("get_live_streams&category_id=" + categoryId);
    }

    public static String getVodStreamsUrl(String categoryId) {
        return getActionUrl("get_vod_streams&category_id=" + categoryId);
    }

    public static String getSeriesStreamsUrl(String categoryId) {
        return getActionUrl("get_series&category_id=" + categoryId);
    }

    public static String getMovieInfoUrl(String vodId) {
        return getActionUrl("get_vod_info&vod_id=" + vodId);
    }

    public static String getSeriesInfoUrl(String seriesId) {
        return getActionUrl("get_series_info&series_id=" + seriesId);
    }

    public static String getShortEpgUrl(String streamId) {
        return getActionUrl("get_short_epg&stream_id=" + streamId);
    }

    private static String getStreamUrl(String kind, String id, String extension) {
        return serverUrl + "/" + kind + "/" + USERNAME + "/" + PASSWORD + "/" + id + "." + extension;
    }

    public static String getLiveStreamUrl(String streamId) {
        return getStreamUrl("live", streamId, "ts");
    }

    public static String getMovieStreamUrl(String streamId, String extension) {
        return getStreamUrl("movie", streamId, extension);
    }

    public static String getSeriesStreamUrl(String episodeId, String extension) {
        return getStreamUrl("series", episodeId, extension);
    }
}

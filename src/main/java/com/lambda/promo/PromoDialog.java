/*
 * show fetches the list on a new plain thread and hands it to the UI thread, which both stores it
 * and calls showCached, so the promotions field is only written and read there. showCached builds
 * one AlertDialog whose rows and store links come from the same array by index. Every failure
 * along the way (network, HTTP status, JSON or launch) is logged and ends in showing nothing
 * rather than a crash.
 */
package com.lambda.promo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.lambda.video_downloader.R;

import org.json.JSONArray;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import util.error.logging.ErrorLogger;

/**
 * Lists the promoted apps that the promotion server names, a JSON list such as
 * [{"name": "Some app", "package": "com.example.app"}]. Choosing one opens its store page.
 */
public class PromoDialog {

    /**
     * The promotions query, ending in "&is_important=", and the page that the dialog's button
     * opens; PromotionManager sets both.
     */
    public static String promosUrl;
    public static String promosAllUrl;

    private JSONArray promotions;

    /**
     * Fetches the promotions off the UI thread and keeps them; a failed fetch or an empty list
     * shows nothing.
     */
    public void show(final Activity activity, final boolean important) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The boolean is appended as text, so the query ends in, for example,
                // "&is_important=true".
                final JSONArray fetched = fetch(promosUrl + important);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A later fetch replaces the kept list even when it failed, so a null
                        // result also clears what showCached would show.
                        promotions = fetched;
                        showCached(activity);
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the promotions kept from the last fetch, if any, without fetching again.
     */
    public void showCached(final Activity activity) {
        // A finishing activity can no longer host a new dialog, so none is built for it.
        if (promotions == null || promotions.length() == 0 || activity.isFinishing()) {
            return;
        }
        final String[] names = new String[promotions.length()];
        for (int i = 0; i < names.length; i++) {
            // optString gives an empty string when "name" is missing, so such an entry shows as a
            // blank row.
            names[i] = promotions.optJSONObject(i).optString("name");
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.more_apps)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index, and it matches the array index because
                        // names was filled in array order.
                        open(activity, "https://play.google.com/store/apps/details?id="
                                + promotions.optJSONObject(which).optString("package"));
                    }
                })
                .setPositiveButton(R.string.show_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        open(activity, promosAllUrl);
                    }
                })
                .show();
    }

    private static JSONArray fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // The \\A delimiter matches only at the start of input, so next returns the whole
                // body as one token. An empty body has no token and parses as an empty array.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                return new JSONArray(scanner.hasNext() ? scanner.next() : "[]");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    private static void open(Activity activity, String url) {
        try {
            // Caught so that a URL no app can open, or a promosAllUrl never set, is logged instead
            // of crashing the dialog's click.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}

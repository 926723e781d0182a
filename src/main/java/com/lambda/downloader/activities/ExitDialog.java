/*
 * Exit confirmation screen that is started for a result. The no and yes buttons finish it with
 * RESULT_CANCELED or RESULT_OK, so the activity that launched it decides whether to exit. The
 * other three buttons leave the screen open and start outside intents: a share chooser carrying
 * the app's store link, and two social pages that try the native app first and fall back to the
 * web.
 */
package com.lambda.downloader.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import util.error.logging.ErrorLogger;
import com.lambda.video_downloader.R;

public class ExitDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit_dialog);
        findViewById(R.id.shareAppButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });
        findViewById(R.id.instagramPageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInstagramPage();
            }
        });
        findViewById(R.id.facebookPageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFacebookPage();
            }
        });
        findViewById(R.id.confirmNoExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelExit();
            }
        });
        findViewById(R.id.confirmYesExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });
    }

    /**
     * The launching activity receives this result code in its result callback.
     */
    private void cancelExit() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void confirmExit() {
        setResult(RESULT_OK);
        finish();
    }

    private void openFacebookPage() {
        Uri uri = Uri.parse("fb://page/1000000000000001");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setPackage limits the intent to that one app. If the app is not installed, startActivity
        // throws ActivityNotFoundException, and the catch opens the page's web address instead.
        intent.setPackage("com.facebook.katana");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://m.facebook.com/1000000000000001/")));
        }
    }

    private void openInstagramPage() {
        Uri uri = Uri.parse("https://www.instagram.com/_u/examplestudio/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // Uses the same approach: try the native app first, then fall back to the web.
        intent.setPackage("com.instagram.android");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // The fallback intent has no package set, so any app that can handle the link, such as
            // a browser, may open it.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.instagram.com/examplestudio/")));
        }
    }

    private void shareApp() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            // The store link is built from the package name at run time, so it matches whatever
            // package id is installed.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
            sendIntent.setType("text/plain");
            // The chooser asks the user to pick a target every time, and any failure is logged
            // instead of being thrown.
            startActivity(Intent.createChooser(sendIntent, "Send to friend"));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }
}

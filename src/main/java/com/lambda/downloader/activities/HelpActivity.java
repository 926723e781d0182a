/*
 * Builds a screen that only sets activity_help as its content, after BaseActivity's own onCreate
 * has run.
 */
package com.lambda.downloader.activities;

import android.os.Bundle;

import com.lambda.video_downloader.R;

/**
 * Shows how to use the app.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}

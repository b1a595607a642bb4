package com.brivitor.trmpclient.activities;

import android.os.Bundle;

/**
 * A show's page: started by MainActivity.showSerialSingleActivity with the show's id and title.
 */
public class SerialSingleActivity extends MyFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
    }
}

/*
 * Inflates the activity_exoplayer layout as this screen's whole content when created, with no
 * state or logic beyond that.
 */
package com.lorneza.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorneza.R;

/**
 * Activity that shows the Exoplayer layout
 */

public final class ExoplayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exoplayer);
    }
}

/*
 * Base activity that adds no behavior of its own; onCreate only hands the saved state to
 * AppCompatActivity.
 */
package com.ixlatra.urduchinesetranslator;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

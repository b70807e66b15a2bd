package com.dalretro.dalrelia.common;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A shared parent for the activities. It adds nothing to AppCompatActivity.
 */
public class AppCompatActivityBase extends AppCompatActivity {
}

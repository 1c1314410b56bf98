/*
 * An activity that adds nothing to what BaseActivity provides.
 */
package com.garnerel.audio.ui;

import com.garnerel.audio.BaseActivity;

public class SettingActivity extends BaseActivity {
}

/*
 * Base activity that adds each subclass instance to App.instance() in onCreate and removes it
 * again in onDestroy.
 */
package com.garnerel.audio;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity基类
 */
public class BaseActivity extends AppCompatActivity {


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    App.instance().addActivity(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    App.instance().removeActivity(this);
  }
}

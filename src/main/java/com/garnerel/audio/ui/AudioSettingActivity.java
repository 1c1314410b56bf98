/*
 * Shows the available audio entries in a vertical list with dividers, rendered by
 * AudioListAdapter. The list holds the default audio from the AudioCheckService singleton,
 * followed by that service's full audio list. The toolbar's up arrow closes the screen with a fade
 * animation.
 */
package com.garnerel.audio.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garnerel.audio.BaseActivity;
import com.garnerel.audio.R;
import com.garnerel.audio.adapter.AudioListAdapter;
import com.garnerel.audio.model.Audio;
import com.garnerel.audio.service.AudioCheckService;

import java.util.ArrayList;
import java.util.List;

public class AudioSettingActivity extends BaseActivity {

    @BindView(R.id.list_audio)
    RecyclerView mAudioListView;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    private AudioListAdapter mAudioAdapter;

    /**
     * Filled once in onCreate and handed to the adapter as the same instance, so later changes to
     * it show up only after the adapter is notified.
     */
    private List<Audio> mAudios = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audiosetting);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Called right after finish so the fade replaces the default closing animation.
                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            }
        });

        // Added before addAll so the default entry is always at position 0 of the list.
        mAudios.add(AudioCheckService.getInstance().getDefaultAudio());
        mAudios.addAll(AudioCheckService.getInstance().getAudioList());
        mAudioAdapter = new AudioListAdapter(this,mAudios);
        mAudioListView.setLayoutManager(new LinearLayoutManager(this));
        mAudioListView.setItemAnimator(new DefaultItemAnimator());
        mAudioListView.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL));
        mAudioListView.setAdapter(mAudioAdapter);
    }

}

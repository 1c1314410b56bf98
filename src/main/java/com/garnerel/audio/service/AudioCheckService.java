/*
 * Keeps the app's audio list in memory, loads it from the LitePal database and refreshes it from a
 * server. checkNewAudio fetches the server response, turns it into Audio items and posts
 * AudioCheckEvent over EventBus. On new data, saveAudioList replaces both the in-memory list and
 * the database rows. mAudios is one shared list: the database load, the server save and
 * getAudioList all work on that same instance. The selected audio is stored separately through DB
 * by url.
 */
package com.garnerel.audio.service;

import android.content.Context;

import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.base.Request;
import com.garnerel.audio.bean.AudioCheckResult;
import com.garnerel.audio.bean.AudioCheckResultNew;
import com.garnerel.audio.db.DB;
import com.garnerel.audio.model.Audio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;
import org.litepal.crud.callback.FindMultiCallback;
import org.litepal.crud.callback.SaveCallback;
import org.litepal.crud.callback.UpdateOrDeleteCallback;

public class AudioCheckService {

    /**
     * Shared list that both the database load and a server sync replace wholesale; getAudioList
     * hands out this instance itself.
     */
    private List<Audio> mAudios = new ArrayList<Audio>();

    Gson gson = new Gson();

    private AudioCheckService() {

    }

    public static AudioCheckService getInstance() {
        return AudioCheckService.Singleton.service;
    }

    private static class Singleton {
        private static AudioCheckService service = new AudioCheckService();
    }

    // load audio data asyncronously from local database
    public void loadAudioDataAsync() {
        // The callback replaces the list only when the query finishes. Before then, getAudioList
        // returns the previous contents, which are empty at first.
        LitePal.findAllAsync(Audio.class).listen(new FindMultiCallback<Audio>() {
            @Override
            public void onFinish(List<Audio> list) {
                XLog.d(String.format("load %d audios from local database", list.size()));
                mAudios.clear();
                mAudios.addAll(list);
                XLog.d("current mAudios size= %d", mAudios.size());
            }
        });
    }

    // 跟服务器进行同步音频数据
    public void syncAudioDataWithServer(Context context) {
        // Fixed endpoint; no headers, params or sync time are sent.
        String url = "https://audio-api-test.example/testaudio/testaudio/latest";
        checkNewAudio(context, url, null, null);
    }

    /**
     * Posts CHECK_STARTED when the request starts, then a result event from onSuccess or onError.
     */
    public void checkNewAudio(final Context context, String url, Map<String, String> headers, Map<String, String> params) {
        GetRequest request = OkGo.get(url);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.headers(entry.getKey(), entry.getValue());
            }
        }
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                request.params(entry.getKey(), entry.getValue());
            }
        }
        request.tag(url);
        request.execute(new StringCallback() {
            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                AudioCheckEvent event = new AudioCheckEvent(AudioCheckEvent.EVENT_CHECK_STARTED, null);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onSuccess(Response<String> resp) {
                XLog.d("got audio list response :" + resp.body());
                // Built empty so each branch below only sets what and, for new data, audios.
                AudioCheckEvent event = new AudioCheckEvent();
                if (resp.body() == null) {
                    event.what = AudioCheckEvent.EVENT_ERROR;
                    EventBus.getDefault().post(event);
                    return;
                }

                // First tries the body as the newer single-item format.
                AudioCheckResultNew audioCheckResultNew = gson.fromJson(resp.body(), new TypeToken<AudioCheckResultNew>(){}.getType());
                // With no data here, NO_NEW_DATA is only a preset. Execution falls through to the
                // older list parse below, which overwrites what.
                if(audioCheckResultNew == null || audioCheckResultNew.data== null)
                {
                    event.what = AudioCheckEvent.EVENT_NO_NEW_DATA;
                }
                else {
                    // Wraps the single item into a one-element list, with fixed base and CDN urls
                    // and the server's file path and name.
                    AudioCheckResult audioCheckResult = new AudioCheckResult();
                    Audio item = new Audio();
                    item.baseUrl = "https://audio-api-test.example";
                    item.cdnUrl = "https://audio-api-test.example";
                    item.filePath = audioCheckResultNew.data.filePath;
                    item.name = audioCheckResultNew.data.name;
                    audioCheckResult.audios.add(item);
                    event.what = AudioCheckEvent.EVENT_NEW_DATA;
                    event.audios = audioCheckResult.audios;
                    // syncTime comes from a freshly built AudioCheckResult, so it holds that
                    // class's initial value.
                    saveAudioList(context, event.audios, audioCheckResult.syncTime);
                    EventBus.getDefault().post(event);
                    // Returns here so the older-format parse below never runs after the newer one
                    // succeeded.
                    return;
                }


                // Older list format: success gives new data, an explicit no-new-audio answer gives
                // no new data, and anything else gives an error.
                AudioCheckResult audioCheckResult = new AudioCheckResult();
                audioCheckResult.fromJson(resp.body());
                if (audioCheckResult.isSuccess()) {
                    event.what = AudioCheckEvent.EVENT_NEW_DATA;
                    event.audios = audioCheckResult.audios;
                    saveAudioList(context, event.audios, audioCheckResult.syncTime);
                }
                else if (audioCheckResult.hasNoNewAudio()) {
                    event.what = AudioCheckEvent.EVENT_NO_NEW_DATA;
                }
                else {
                    event.what = AudioCheckEvent.EVENT_ERROR;
                }


                EventBus.getDefault().post(event);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                AudioCheckEvent event = new AudioCheckEvent(AudioCheckEvent.EVENT_ERROR, null);
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Builds an in-memory Audio flagged as the default; it is not saved to the database.
     */
    public Audio getDefaultAudio() {
        Audio audio = new Audio();
        audio.setDefault(true);
        audio.setName("默认音频");
        return audio;
    }

    // save audio list to local database
    private void saveAudioList(final Context context, final List<Audio> data, final long synctime) {
        XLog.d(String.format("found %d new audios from server with synctime %d", data.size(), synctime));
        // Replaces the in-memory list before the database writes, so getAudioList shows the server
        // data at once.
        mAudios.clear();
        mAudios.addAll(data);
        // Deletes every row first and saves mAudios only in the delete callback, so the insert
        // waits for the delete. An empty list leaves the table empty and the sync time unchanged.
        LitePal.deleteAllAsync(Audio.class).listen(new UpdateOrDeleteCallback() {
            @Override
            public void onFinish(int rowsAffected) {
                if (data.size() > 0) {
                    LitePal.saveAllAsync(mAudios).listen(new SaveCallback() {
                        @Override
                        public void onFinish(boolean success) {
                            // The sync time is written only after a successful save, so a failed
                            // save keeps the previous sync time.
                            if (success) {
                                DB.getInstance().setAudioSyncTime(context, synctime);
                                XLog.d(String.format("saved %d audios to local database", mAudios.size()));
                            }
                            else {
                                XLog.d(String.format("failed to save %d audios to local database", mAudios.size()));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the live shared list, not a copy, so a later sync or load changes what callers
     * already hold.
     */
    public List<Audio> getAudioList() {
        XLog.d("getAudioList current mAudios size= %d", mAudios.size());
        return mAudios;
    }

    public String getSelectedAudio(Context context) {
        return DB.getInstance().getSelectedAudio(context);
    }

    public void setSelectedAudio(Context context, String url) {
        DB.getInstance().setSelectedAudio(context, url);
    }

    /**
     * Event posted at each stage of a check. audios starts as an empty list with the no-arg
     * constructor, but is null for the started and error events built with the two-argument
     * constructor.
     */
    public class AudioCheckEvent {

        public static final int EVENT_CHECK_STARTED = 0;
        public static final int EVENT_NEW_DATA = 1;
        public static final int EVENT_NO_NEW_DATA = 2;
        public static final int EVENT_ERROR = 3;

        public int what;
        public List<Audio> audios = new ArrayList<Audio>();

        public AudioCheckEvent() {

        }

        public AudioCheckEvent(int what, List<Audio> audios) {
            this.what = what;
            this.audios = audios;
        }

    }

}

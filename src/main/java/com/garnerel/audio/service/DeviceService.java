/*
 * Syncs the device list from a server into the local LitePal database and reports progress over
 * EventBus. syncDeviceDataWithServer sends the last stored sync time, and checkDevices posts
 * DeviceCheckEvent for the start and for the result. On new data, saveDeviceList replaces every
 * stored Device and DeviceParam on a background thread, then stores the server's sync time. The
 * next request therefore carries that time.
 */
package com.garnerel.audio.service;

import android.content.Context;

import com.elvishew.xlog.XLog;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.base.Request;
import com.garnerel.audio.bean.DeviceCheckResult;
import com.garnerel.audio.db.DB;
import com.garnerel.audio.model.Device;
import com.garnerel.audio.model.DeviceParam;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class DeviceService {

    private DeviceService() {

    }

    public static DeviceService getInstance() {
        return DeviceService.Singleton.service;
    }

    private static class Singleton {
        private static DeviceService service = new DeviceService();
    }

    public void syncDeviceDataWithServer(Context context) {
        // The stored sync time goes in the query string, and the response's sync time is written
        // back after a save, so each request carries the time of the last saved sync.
        String url = "https://device-api.example/api/device/list?synctime=" + DB.getInstance().getDeviceSyncTime(context);
        checkDevices(context, url, null, null);
    }

    public void checkDevices(final Context context, String url, Map<String, String> headers, Map<String, String> params) {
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
                DeviceCheckEvent event = new DeviceCheckEvent(DeviceCheckEvent.EVENT_CHECK_STARTED, null);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onSuccess(Response<String> resp) {
                // Empty event; each branch sets what, and only the new-data branch sets devices.
                DeviceCheckEvent event = new DeviceCheckEvent();
                if (resp.body() == null) {
                    event.what = DeviceCheckEvent.EVENT_ERROR;
                    EventBus.getDefault().post(event);
                    return;
                }

                DeviceCheckResult deviceCheckResult = new DeviceCheckResult();
                deviceCheckResult.fromJson(resp.body());
                // A valid device list gives new data, an explicit no-new-device answer gives no
                // new data, and anything else gives an error.
                if (deviceCheckResult.validDevice()) {
                    event.what = DeviceCheckEvent.EVENT_HASE_NEW_DATA;
                    event.devices = deviceCheckResult.devices;
                    saveDeviceList(context, event.devices, deviceCheckResult.syncTime);
                }
                else if (deviceCheckResult.hasNoNewDevice()) {
                    event.what = DeviceCheckEvent.EVENT_HASE_NO_NEW_DATA;
                }
                else {
                    event.what = DeviceCheckEvent.EVENT_ERROR;
                }

                EventBus.getDefault().post(event);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // Error events carry the response message in msg; devices stays null.
                DeviceCheckEvent event = new DeviceCheckEvent(DeviceCheckEvent.EVENT_ERROR);
                event.msg = response.message();
                EventBus.getDefault().post(event);
            }
        });
    }

    // save device list to local databases
    private void saveDeviceList(final Context context, final List<Device> data, final long synctime) {
        XLog.d(String.format("found %d devices from server with synctime %d", data.size(), synctime));
        // Runs on its own thread because the LitePal calls below are synchronous.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                int countParam = 0;
                // Params are deleted before devices and both tables are cleared whole, so the
                // database keeps only this response's devices.
                LitePal.deleteAll(DeviceParam.class);
                LitePal.deleteAll(Device.class);
                for (Device device : data) {
                    // A device's params are saved only if the device itself saved, and only
                    // successful saves are counted. For example, three devices with two params
                    // each, one of them failing, give 2 devices and 4 params.
                    if (device.save()) {
                        ++count;
                        for (DeviceParam param : device.getParams()) {
                            if (param.save()) {
                                ++countParam;
                            }
                        }
                    }
                }
                // Written however many saves succeeded.
                DB.getInstance().setDeviceSyncTime(context, synctime);
                XLog.d(String.format("saved %d devices and %d params to local database", count, countParam));
            }
        }).start();
    }

    /**
     * Event posted at each stage of a device check; devices is null except on the new-data event.
     */
    public class DeviceCheckEvent {

        public static final int EVENT_CHECK_STARTED = 0;
        public static final int EVENT_HASE_NEW_DATA = 1;
        public static final int EVENT_HASE_NO_NEW_DATA = 2;
        public static final int EVENT_ERROR = 3;

        public int what;
        public String msg;
        public List<Device> devices;

        public DeviceCheckEvent() {

        }

        public DeviceCheckEvent(int what) {
            this.what = what;
        }

        public DeviceCheckEvent(int what, List<Device> devices) {
            this.what = what;
            this.devices = devices;
        }

    }

}

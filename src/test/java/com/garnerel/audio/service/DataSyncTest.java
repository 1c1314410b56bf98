package com.garnerel.audio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.garnerel.audio.TestApp;
import com.garnerel.audio.model.Audio;
import com.garnerel.audio.model.Device;
import com.garnerel.audio.model.DeviceParam;
import com.garnerel.audio.model.Product;
import com.garnerel.audio.model.ProductImage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

/** J10: each service syncs its list from the (local) server into SQLite and loads it back; a server error keeps the rows. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> errors = new ArrayList<>();

    @Subscribe
    public void onAudio(AudioCheckService.AudioCheckEvent event) {
        if (event.what == AudioCheckService.AudioCheckEvent.EVENT_ERROR) errors.add(0);
    }

    @Subscribe
    public void onProduct(ProductService.ProductCheckEvent event) {
        if (event.what == ProductService.ProductCheckEvent.EVENT_ERROR) errors.add(1);
    }

    @Subscribe
    public void onDevice(DeviceService.DeviceCheckEvent event) {
        if (event.what == DeviceService.DeviceCheckEvent.EVENT_ERROR) errors.add(2);
    }

    @Before
    public void drainStartupSyncs() {
        EventBus.getDefault().register(this);
        // App.onCreate's own syncs met an empty route table: wait for their three 404 errors
        TestApp.await(() -> errors.size() >= 3);
        errors.clear();
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void audioListIsStoredLoadedBackAndKeptOnServerError() {
        serve("/testaudio/testaudio/latest", "{\"errcode\":0,\"SyncTime\":11,\"list\":["
                + "{\"Name\":\"tone 1\",\"BaseUrl\":\"http://b\",\"FilePath\":\"/a1.wav\"},"
                + "{\"Name\":\"tone 2\",\"CdnUrl\":\"http://c\",\"FilePath\":\"/a2.wav\"}]}");
        AudioCheckService service = AudioCheckService.getInstance();
        service.syncAudioDataWithServer(context);
        TestApp.await(() -> audios(LitePal.findAll(Audio.class)).equals("tone 1 http://b/a1.wav, tone 2 http://c/a2.wav"));
        List<Audio> synced = new ArrayList<>(service.getAudioList());
        service.loadAudioDataAsync();
        TestApp.await(() -> service.getAudioList().size() == 2 && !service.getAudioList().contains(synced.get(0)));
        assertEquals("tone 1 http://b/a1.wav, tone 2 http://c/a2.wav", audios(service.getAudioList()));

        failWith500("/testaudio/testaudio/latest");
        service.syncAudioDataWithServer(context);
        TestApp.await(() -> errors.contains(0));
        assertEquals("tone 1 http://b/a1.wav, tone 2 http://c/a2.wav", audios(LitePal.findAll(Audio.class)));

        // The newer answer's single sound is stored and reported as new data, not as an error.
        errors.clear();
        serve("/testaudio/testaudio/latest", "{\"msg\":\"ok\",\"code\":200,\"data\":{\"name\":\"tone 3\",\"filePath\":\"/a3.wav\"}}");
        service.syncAudioDataWithServer(context);
        TestApp.await(() -> audios(LitePal.findAll(Audio.class)).equals("tone 3 https://audio-api-test.example/a3.wav"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void productImagesAreStoredLoadedBackByProductAndKeptOnServerError() {
        serve("/product/product/list", "{\"code\":200,\"total\":2,\"rows\":["
                + "{\"id\":7,\"title\":\"P1\",\"images\":\"/p1.png\"},{\"id\":8,\"title\":\"P2\",\"images\":\"/p2.png\"}]}");
        ProductService service = ProductService.getInstance();
        service.syncProductDataWithServer(context);
        TestApp.await(() -> images(LitePal.findAll(ProductImage.class)).equals("/p1.png, /p2.png"));
        List<ProductImage> synced = new ArrayList<>(service.getProductImages());
        service.loadProductImageDataAsync();
        TestApp.await(() -> service.getProductImages().size() == 2 && !service.getProductImages().contains(synced.get(0)));
        assertEquals("/p1.png, /p2.png", images(service.getProductImages()));
        for (Product product : LitePal.findAll(Product.class)) {
            assertEquals(1, LitePal.where("product_id = ?", "" + product.getId()).find(ProductImage.class).size());
        }

        failWith500("/product/product/list");
        service.syncProductDataWithServer(context);
        TestApp.await(() -> errors.contains(1));
        assertEquals(2, LitePal.findAll(Product.class).size());
        assertEquals("/p1.png, /p2.png", images(LitePal.findAll(ProductImage.class)));
    }

    @Test
    public void productImagesFilledByTwoThreadsAtOnceAreListedOnceEach() {
        StringBuilder rows = new StringBuilder();
        List<String> paths = new ArrayList<>();
        for (int i = 1; i <= 40; i++) {
            rows.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"images\":\"/p").append(i).append(".png\"}");
            paths.add("/p" + i + ".png");
        }
        serve("/product/product/list", "{\"code\":200,\"total\":40,\"rows\":[" + rows + "]}");
        ProductService service = ProductService.getInstance();
        service.syncProductDataWithServer(context);
        TestApp.await(() -> LitePal.findAll(ProductImage.class).size() == 40);
        // Two loads at once (as App's start load meets a sync's save) while a screen copies the list
        service.loadProductImageDataAsync();
        service.loadProductImageDataAsync();
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; ) {
            assertEquals(String.join(", ", paths), images(new ArrayList<>(service.getProductImages())));
        }
    }

    @Test
    public void devicesAndParamsAreStoredFoundByIdsAndKeptOnServerError() {
        serve("/api/device/list", "{\"errcode\":0,\"SyncTime\":33,\"list\":["
                + "{\"VendorId\":4660,\"ProductId\":22136,\"Params\":[{\"Name\":\"Chips\",\"Value\":\"BES2300\"},{\"Name\":\"PCM\",\"Value\":\"32bit\"}]},"
                + "{\"VendorId\":1,\"ProductId\":2,\"Params\":[{\"Name\":\"Chips\",\"Value\":\"CX2070\"}]}]}");
        DeviceService.getInstance().syncDeviceDataWithServer(context);
        TestApp.await(() -> !LitePal.where("vendorid = ? and productid = ?", "1", "2").find(Device.class).isEmpty());
        assertEquals("Chips=BES2300, PCM=32bit", params(4660, 22136));
        assertEquals("Chips=CX2070", params(1, 2));

        failWith500("/api/device/list");
        DeviceService.getInstance().syncDeviceDataWithServer(context);
        TestApp.await(() -> errors.contains(2));
        assertEquals(2, LitePal.findAll(Device.class).size());
        assertEquals("Chips=BES2300, PCM=32bit", params(4660, 22136));
    }

    /** The rows HeadsetInfoActivity* look up: the device by its ids, then its params by device_id. */
    private static String params(int vid, int pid) {
        List<Device> devices = LitePal.where("vendorid = ? and productid = ?", "" + vid, "" + pid).find(Device.class);
        assertEquals(1, devices.size());
        List<String> texts = new ArrayList<>();
        for (DeviceParam param : LitePal.where("device_id = ?", "" + devices.get(0).getId()).find(DeviceParam.class)) {
            texts.add(param.getName() + "=" + param.getValue());
        }
        return String.join(", ", texts);
    }

    private static String audios(List<Audio> list) {
        List<String> texts = new ArrayList<>();
        for (Audio audio : list) {
            texts.add(audio.getName() + " " + audio.getDownloadUrl());
        }
        return String.join(", ", texts);
    }

    private static String images(List<ProductImage> list) {
        List<String> texts = new ArrayList<>();
        for (ProductImage image : list) {
            texts.add(image.filePath);
        }
        return String.join(", ", texts);
    }

    private static void serve(String path, String body) {
        TestApp.ROUTES.put(path, new MockResponse().setBody(body));
    }

    private static void failWith500(String path) {
        TestApp.ROUTES.put(path, new MockResponse().setResponseCode(500));
    }
}

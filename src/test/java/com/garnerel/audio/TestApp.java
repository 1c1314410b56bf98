package com.garnerel.audio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.syvonor.hearing.http.RetrofitClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Robolectric takes this in place of App (Test + the manifest's application class). Before the
 * real App starts, it points the HTTP clients that the code holds at a server on this machine, so
 * the code's fixed hosts answer from {@link #ROUTES} (path to response; anything else is a 404).
 */
public class TestApp extends App {

    public static final Map<String, MockResponse> ROUTES = new HashMap<>();
    private static MockWebServer server;

    @Override
    public void onCreate() {
        ROUTES.clear();
        // Each test starts as a fresh process would: ButterKnife's click guard, which a test that
        // ended right after a click leaves shut, is open, and EventBus has none of the earlier
        // tests' screens registered.
        setStatic(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        setStatic(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url().newBuilder().scheme("http")
                    .host(server().getHostName()).port(server().getPort()).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build();
        OkGo.getInstance().setOkHttpClient(client);
        super.onCreate();
        RetrofitClient.Companion.newInstance().setClient(client);
    }

    /** Runs the main looper while background threads post back, until the condition holds (at most 5 s). */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized MockWebServer server() {
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    MockResponse response = ROUTES.get(request.getRequestUrl().encodedPath());
                    return response != null ? response : new MockResponse().setResponseCode(404);
                }
            });
            try {
                server.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }
}

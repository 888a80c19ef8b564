package com.mivorio.dev241078.app571636;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's start in its host: launches each launcher entry of the manifest under Robolectric
 * and prints what the screen shows. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launchEachScreen() throws Exception {
        // The host creates the bound services and hands their binders to the screens.
        android.app.Application app = RuntimeEnvironment.getApplication();
        Map<String, Service> running = new HashMap<>();
        for (Class<? extends Service> type : Arrays.asList(AudioCacheService.class, AudioService.class)) {
            Service service = Robolectric.buildService(type).create().get();
            running.put(type.getName(), service);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), service.onBind(null));
        }
        // The stations' servers can't be had: a loopback server, set as the HTTP proxy, serves
        // their playlists (.pls) so that expandable playlists expand; anything else is not found.
        HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/", exchange -> {
            byte[] body = "[playlist]\nNumberOfEntries=1\nFile1=http://radio.invalid:8000/live\nTitle1=Live\n".getBytes("UTF-8");
            boolean found = exchange.getRequestURI().getPath().endsWith(".pls");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        station.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(station.getAddress().getPort()));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(type).setup().get();
            ShadowLooper.idleMainLooper();
            deliverStartedServices(app, running);
            System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "  ");
        }
        station.stop(0);
    }

    /** Hands the intents that the screen started to their services, as the system does. */
    @SuppressWarnings("unchecked")
    private static void deliverStartedServices(android.app.Application app, Map<String, Service> running) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (running.containsKey(type.getName())) {
                // Robolectric also lists bindService intents here; binding starts no command.
                if (intent.getAction() != null) {
                    running.get(type.getName()).onStartCommand(intent, 0, 1);
                }
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

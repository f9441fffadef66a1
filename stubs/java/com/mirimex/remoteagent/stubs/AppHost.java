package com.mirimex.remoteagent.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.mirimex.remoteagent.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stand-in for the host device: Robolectric plays the Android phone that this machine doesn't have.
 * Starts the stand-in broker and update server on 127.0.0.1, launches the app's MainActivity with
 * the login form pointed at the broker, and saves a picture of the first screen to
 * target/first-screen.png. Runs only on request:
 * mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 * Settings as in StubBroker.main and StubUpdateServer.main (stub.broker.*, stub.update.*).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppHost {
    @Test
    public void start() throws Exception {
        StubBroker broker = new StubBroker(
                Integer.getInteger("stub.broker.port", 8765),
                System.getProperty("stub.broker.username", "lks_ai"),
                System.getProperty("stub.broker.password", "secret"),
                new File(System.getProperty("stub.broker.data", "stubs/workspaces.json")));
        StubUpdateServer updates = new StubUpdateServer(
                Integer.getInteger("stub.update.port", 8766),
                new File(System.getProperty("stub.update.dir", "stubs/update")));
        broker.start();
        updates.start();
        try {
            System.setProperty("remoteagent.updateManifestUrls", updates.manifestUrl());
            // The app's own preference, as a user who typed the broker URL once would have it.
            RuntimeEnvironment.getApplication()
                    .getSharedPreferences("lks_ai_remote_agent", Context.MODE_PRIVATE)
                    .edit().putString("broker_url", broker.url()).commit();
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File picture = new File("target/first-screen.png").getAbsoluteFile();
            picture.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Broker: " + broker.url() + "  updates: " + updates.manifestUrl());
            System.out.println("First screen saved to " + picture);
        } finally {
            updates.shutdown();
            broker.shutdown();
        }
    }
}

// Test and start helper, not part of the app: writes the settings into the app's preferences,
// starts ConnectionService under Robolectric (the Android host) and waits on the main looper.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.elvalio.itelmobiledialer.service.ConnectionService;
import com.elvalio.itelmobiledialer.signalling.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Random;
import java.util.function.BooleanSupplier;

public final class Dialer {
    /** Starts the service with these settings: name, value, name, value... */
    public static ConnectionService start(String... settings) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Config.PREFS, 0).edit();
        for (int i = 0; i < settings.length; i += 2) {
            editor.putString(settings[i], settings[i + 1]);
        }
        editor.commit();
        return Robolectric.buildService(ConnectionService.class).create().get();
    }

    /** Runs the main looper until the condition holds; fails after the seconds. */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for that long. */
    public static void idleFor(int milliseconds) throws InterruptedException {
        long end = System.currentTimeMillis() + milliseconds;
        waitFor("nothing", milliseconds / 1000 + 1, () -> System.currentTimeMillis() > end);
    }

    /**
     * A port below the ephemeral range, so that no client socket takes it, free for UDP and, with
     * +1 and +22, for TCP: the switch stand-in's ports.
     */
    public static int freePort() {
        while (true) {
            int port = 10000 + new Random().nextInt(20000);
            try (DatagramSocket udp = new DatagramSocket(port); ServerSocket tcp = new ServerSocket(port);
                 ServerSocket next = new ServerSocket(port + 1); ServerSocket xor = new ServerSocket(port + 22)) {
                return port;
            } catch (IOException e) {
                // taken: try another
            }
        }
    }
}

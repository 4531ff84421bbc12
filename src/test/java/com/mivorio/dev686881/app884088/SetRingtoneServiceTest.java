/*
 * Starts SetRingtoneService on Robolectric the way a screen would and checks both the local
 * broadcast it answers with and the system default sound it leaves behind. The helper set runs the
 * service's work to completion on its own looper and then on the main looper, and defaultSound
 * reads the resulting default back through RingtoneManager and the content resolver.
 */
package com.mivorio.dev686881.app884088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService as the screens start it: the item, its folder and the sound type in, RINGTONE_SET or ERROR out. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names; stripping it turns a received action
     * into RINGTONE_SET or ERROR.
     */
    private static final String P = "com.mivorio.dev686881.app884088.SetRingtoneService.";

    private final Application context = RuntimeEnvironment.getApplication();

    private String set(String url, AudioItem.Source source, int type) {
        final List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(url, "Tone", "", source))
                .putExtra(P + "AUDIO_FOLDER", "Audio457155").putExtra(P + "RINGTONE_TYPE", type);
        // Create attaches the service; onStartCommand is then called directly with start id 1 to
        // hand it the intent.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        // The work runs on the service's own looper, reached through its mServiceLooper field; the
        // main looper is idled after so the local broadcast reaches the receiver.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first answer counts; with none, get throws and the test fails.
        return answers.get(0);
    }

    /** The sound now the default of its type: its MediaStore flags and folder, and its bytes. */
    private String defaultSound(int type) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        Cursor row = context.getContentResolver().query(uri, new String[] {MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        assertTrue(row.moveToFirst());
        // The empty string makes the first + a concatenation, so the three flags read as digits:
        // 010 is a notification only, 001 an alarm only.
        String text = row.getInt(0) + "" + row.getInt(1) + row.getInt(2) + " " + row.getString(3) + " " + row.getString(4) + " ";
        row.close();
        InputStream in = context.getContentResolver().openInputStream(uri);
        int length = 0;
        // Reads byte by byte to count the stored file's length, e.g. 5 for the night body.
        while (in.read() >= 0) {
            length++;
        }
        in.close();
        return text + length;
    }

    @Test
    public void copiesAnAssetOrARemoteFileRegistersItAndMakesItTheDefault() throws Exception {
        assertEquals("RINGTONE_SET", set("silence.wav", AudioItem.Source.ASSET, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("010 Notifications silence.wav 844", defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only night.mp3 is served; gone.mp3 matches no context, so the server answers 404.
        server.createContext("/Audio457155/night.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("night".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/Audio457155/";
            assertEquals("RINGTONE_SET", set(base + "night.mp3", AudioItem.Source.REMOTE, RingtoneManager.TYPE_ALARM));
            assertEquals("001 Alarms night.mp3 5", defaultSound(RingtoneManager.TYPE_ALARM));
            assertEquals("ERROR", set(base + "gone.mp3", AudioItem.Source.REMOTE, RingtoneManager.TYPE_RINGTONE));
            // The failed copy leaves no default ringtone set.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        } finally {
            // Stopped in finally so a failing assertion does not leave the port open.
            server.stop(0);
        }
    }
}

/*
 * Starts PodsService the way the boot broadcast does, then feeds it adverts through Launch.advert.
 * It checks the notification, the stored "airpodsP" values and the media keys this produces, and
 * the tile that reads those values.
 */
package com.garrovo.ocdairpods;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** PodsService as the boot receiver starts it, and the tile that reads what it writes. */
@RunWith(RobolectricTestRunner.class)
public class PodsServiceTest {
    private Application app;
    private SharedPreferences pods;
    /**
     * Both preference sets use the names PodsService uses, so tests can read its stored levels and
     * change its settings directly.
     */
    private SharedPreferences settings;

    /** A proximity-pairing advert with the given status, pods' levels and case byte. */
    private static String advert(int status, int levels, int casePod) {
        // After the company id comes the 27-byte payload PodsService accepts: type 07 at index 0,
        // status at index 5, pod levels at 6, case at 7, and 19 zero bytes to reach the required
        // length.
        return String.format("4c000719010e20%02x%02x%02x", status, levels, casePod) + "00".repeat(19);
    }

    private String notification() {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Before
    public void bootStartsTheService() {
        app = Launch.phone();
        pods = app.getSharedPreferences("airpodsP", 0);
        settings = app.getSharedPreferences("airpodsS", 0);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast, so the service has been started before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PodsService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(PodsService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void readsTheLevelsWithEitherPodPrimary() {
        // Status 0x20 makes the left pod primary. Levels 0x98 give primary 8 (80%) and other 9
        // (90%); case 0xF7 gives 7 (70%).
        Launch.advert(advert(0x20, 0x98, 0xF7));
        assertEquals("左 80% 右 90% 盒 70%", notification());
        assertEquals("80%", pods.getString("leftPod", null));
        assertEquals("90%", pods.getString("rightPod", null));
        Launch.advert(advert(0x00, 0x98, 0xF7));
        assertEquals("左 90% 右 80% 盒 70%", notification());
    }

    @Test
    public void ignoresOtherAdvertsAndUnknownLevels() {
        String advert = advert(0x20, 0x98, 0xF7);
        // These three adverts are rejected: another company id, type 06 instead of 07, and a
        // payload cut to 24 bytes. None of them changes the not-connected state that onCreate
        // stored.
        Launch.advert("e000" + advert.substring(4));
        Launch.advert("4c0006" + advert.substring(6));
        Launch.advert(advert.substring(0, 52));
        assertEquals(null, notification());
        assertEquals(false, pods.getBoolean("leftConn", true));
        // The levels' high nibble F and the case byte's low nibble F are above 10. Right and case
        // become null, so they show as dots and are stored as not connected.
        Launch.advert(advert(0x20, 0xF8, 0x0F));
        assertEquals("左 80% 右 · 盒 ·", notification());
        assertEquals(false, pods.getBoolean("rightConn", true));
        assertEquals(false, pods.getBoolean("caseConn", true));
    }

    @Test
    public void goneNotifyRemovesTheNotification() {
        Launch.advert(advert(0x20, 0x98, 0xF7));
        settings.edit().putBoolean("goneNotify", true).commit();
        Launch.advert(advert(0x20, 0x98, 0xF7));
        assertEquals(null, notification());
        // goneNotify only cancels the notification; the levels are still stored.
        assertEquals(true, pods.getBoolean("leftConn", false));
    }

    @Test
    public void autoPausePausesOnlyWhenAPodLeavesAnEar() {
        // Status 0x0A sets both ear bits, while 0x08 and 0x02 set one each. This first pair runs
        // with autoPause off and only leaves the in-ear count at 1.
        Launch.advert(advert(0x0A, 0x98, 0xF7));
        Launch.advert(advert(0x08, 0x98, 0xF7));
        settings.edit().putBoolean("autoPause", true).commit();
        Launch.advert(advert(0x0A, 0x98, 0xF7));
        // With autoPause on, 2 to 1 is the only drop, so one pause press (a down and an up) is
        // dispatched. The step from 1 to 1 sends nothing.
        Launch.advert(advert(0x08, 0x98, 0xF7));
        Launch.advert(advert(0x02, 0x98, 0xF7));
        List<KeyEvent> keys = shadowOf(app.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents();
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
    }

    @Test
    public void tenSecondsWithoutAnAdvertIsNotConnected() {
        Launch.advert(advert(0x20, 0x98, 0xF7));
        // Ten seconds matches the timeout PodsService reschedules on each accepted advert. With no
        // further advert, it stores everything as not connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(false, pods.getBoolean("leftConn", true));
        assertEquals(false, pods.getBoolean("rightConn", true));
        assertEquals(false, pods.getBoolean("caseConn", true));
        assertEquals(null, notification());
    }

    @Test
    public void tileShowsTheLevelsAndOpensTheMainScreen() {
        TitleService tile = Robolectric.buildService(TitleService.class).create().get();
        tile.onStartListening();
        assertEquals("未连接", tile.getQsTile().getLabel());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        Launch.advert(advert(0x20, 0xF8, 0xF7));
        // Read right after the advert with no further call on the tile; the missing right level
        // shows as a dot.
        assertEquals("左 80 右 · 盒 70", tile.getQsTile().getLabel());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

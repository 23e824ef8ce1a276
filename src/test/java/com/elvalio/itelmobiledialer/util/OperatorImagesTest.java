package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.StartUpActivtiy;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.ImageServer;

/** The operator's background, splash and icon from its image server, and the contacts' avatars. */
@RunWith(RobolectricTestRunner.class)
public class OperatorImagesTest {
    private TestHost host;
    private ImageServer images;
    private ServiceController<DialerService> service;

    /**
     * Loader and Glide are static. Left set, they would keep the previous test's context and its
     * cached downloads.
     */
    @Before
    public void servers() throws Exception {
        // this app instance's loader and Glide, with its own caches
        ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        host = new TestHost();
        images = new ImageServer();
        // Sizes tell the images apart: background width/height is 64/16 = 4, splash height/width
        // is 64/16 = 4, and the icon is 40 wide. The bundled background gives 1.
        images.put("42", "background.png", png(64, 16));
        images.put("42", "splash.png", png(16, 64));
        images.put("42", "icon.png", png(40, 20));
        // Operator code 42 prefixes each file on the server, as in /42_background.png.
        TestHost.prefs().edit().putString("op_code", "42").commit();
    }

    @After
    public void stop() {
        // Only tests that called config made a service.
        if (service != null) {
            service.destroy();
        }
        images.stop();
        host.stop();
        // The config is static and would leak into the next test.
        SIPProvider.getConfig().reset();
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the dimensions matter; the pixels stay black.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The app's config from the switch, with these image entries. */
    private void config(String customization, String checksum) {
        host.switchServer.setConfig("enableCustomization", customization);
        host.switchServer.setConfig("imageChecksum", checksum);
        host.switchServer.setConfig("imageDownloadURL", images.address());
        // The first call starts the service, which fetches the config. Later calls restart the SIP
        // provider to fetch it again.
        if (service == null) {
            service = Robolectric.buildService(DialerService.class).create();
        } else {
            TestHost.command("restart_sip_provider", "");
        }
        // The checksum arrives as text and is held as a long.
        wait(() -> images.address().equals(SIPProvider.getConfig().imageDownloadURL)
                && SIPProvider.getConfig().imageChecksum == Long.parseLong(checksum));
        // with its config applied the service loads the operator's icon
        wait(() -> customization.equals("0")
                || ImageLoader.getInstance(TestHost.app()).getDrawable().getIntrinsicWidth() == 40);
    }

    /**
     * Polls for up to 10 s, running main-looper tasks 10 ms ahead each round.
     */
    private static void wait(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The background as a signup screen loads it; width / height of what it shows once Glide is done. */
    private static int background() {
        BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ImageView view = new ImageView(screen);
        screen.setContentView(view);
        ImageLoader.getInstance(screen).loadBackground(screen, view, screen.getString(R.string.background_file_name));
        wait(() -> shown(view) instanceof GlideDrawable);
        // Integer division: 64 / 16 = 4, while the bundled image gives 1.
        return shown(view).getIntrinsicWidth() / shown(view).getIntrinsicHeight();
    }

    /** What an ImageView ends up showing: Glide cross-fades from a placeholder. */
    private static Drawable shown(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Layer 1 of a cross-fade is the loaded image.
        return drawable instanceof TransitionDrawable ? ((TransitionDrawable) drawable).getDrawable(1) : drawable;
    }

    @Test
    public void backgroundIsDownloadedOnceForEachChecksum() {
        // The same checksum serves the cached copy, one request. Checksum 8 fetches again, two
        // requests.
        config("1", "7");
        assertEquals(4, background());
        assertEquals(1, images.requests("/42_background.png"));
        assertEquals(4, background());
        assertEquals(1, images.requests("/42_background.png"));

        config("1", "8");
        assertEquals(4, background());
        assertEquals(2, images.requests("/42_background.png"));
    }

    @Test
    public void withoutCustomizationTheBundledImagesShow() {
        // With customization "0", config skips the icon wait and no image is requested.
        config("0", "7");
        assertEquals(1, background());
        assertEquals(0, images.requests("/42_background.png"));
    }

    @Test
    public void startScreenShowsTheOperatorsSplashAndDialogsGetItsIcon() {
        config("1", "7");
        TestHost.allowPermissions();
        StartUpActivtiy start = Robolectric.buildActivity(StartUpActivtiy.class).setup().get();
        ImageView splash = (ImageView) start.findViewById(R.id.splash_image);
        wait(() -> splash.getDrawable() instanceof GlideDrawable);
        // 64 / 16 = 4, height over width.
        assertEquals(4, splash.getDrawable().getIntrinsicHeight() / splash.getDrawable().getIntrinsicWidth());
        wait(() -> ImageLoader.getInstance(start).getDrawable().getIntrinsicWidth() == 40);
        assertEquals(1, images.requests("/42_splash.png"));
        assertEquals(1, images.requests("/42_icon.png"));
    }

    @Test
    public void aConfigWithCustomizationButNoImageAddressLogsTheSplashFailure() {
        // Set directly, so no config is fetched and the splash URL stays null.
        SIPProvider.getConfig().enableCustomization = true; // no imageDownloadURL: no splash URL to load
        TestHost.allowPermissions();
        Robolectric.buildActivity(StartUpActivtiy.class).setup();
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("GlideImageLoader-StartUpActivtiy").stream()
                .anyMatch(log -> log.msg.equals("Failed null")));
    }

    @Test
    public void aConfigArrivingAfterTheStartBringsTheIconAndTheMandatoryUpdate() {
        // The config can then arrive only after the registered start.
        SIPProvider.getConfig().reset(); // a fresh start: no config yet
        host.switchServer.setConfig("enableCustomization", "1");
        host.switchServer.setConfig("imageDownloadURL", images.address());
        // Version 9.0 with mandatoryAutoUpdate 1 must raise the "Update required" dialog.
        host.switchServer.setConfig("dialerVersion", "9.0");
        host.switchServer.setConfig("mandatoryAutoUpdate", "1");
        host.useAccount("8801711000001", "secret", 12.5);
        RootActivity root = TestHost.startRegistered();
        wait(() -> ImageLoader.getInstance(root).getDrawable().getIntrinsicWidth() == 40);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Update required", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
        root.finish();
    }

    @Test
    public void contactsWithoutAPhotoGetTheirInitials() throws Exception {
        BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ImageView noPath = new ImageView(screen);
        // A null path draws initials at once, without waiting. The double space still gives "RK".
        ImageUtil.loadImageOrInitials(screen, null, noPath, "Rahim  Khan");
        assertInitials("RK", "Rahim  Khan", noPath.getDrawable());

        ImageView missing = new ImageView(screen);
        screen.setContentView(missing);
        // A missing file falls back to initials only after the load fails. The leading "+" gives
        // no initial, leaving "8".
        ImageUtil.loadImageOrInitials(screen, "/no/such/photo.png", missing, "+8801711000002");
        wait(() -> missing.getDrawable() instanceof ShapeDrawable);
        assertInitials("8", "+8801711000002", missing.getDrawable());

        File photo = File.createTempFile("photo", ".png");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(png(30, 30));
        out.close();
        ImageView found = new ImageView(screen);
        screen.setContentView(found);
        ImageUtil.loadImageOrInitials(screen, photo.getPath(), found, "Rahim Khan");
        wait(() -> found.getDrawable() != null);
        assertTrue(found.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    /**
     * Reads the drawable's private text field. The colour is picked from the caption, so the same
     * caption always gets the same colour.
     */
    private static void assertInitials(String initials, String caption, Drawable drawable) {
        assertEquals(initials, ReflectionHelpers.getField(drawable, "text"));
        assertEquals(ImageUtil.InitialsAvatar.ColorPalette.standard.pickColor(caption),
                ((ShapeDrawable) drawable).getPaint().getColor());
    }
}

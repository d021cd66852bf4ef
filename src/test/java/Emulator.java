import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs MicroEmulator's default 176x220 device in the test JVM without a window, and the MIDlet
 * Main from target/classes through the emulator's own MIDlet class loader. Game's classes are
 * therefore reached by reflection; frames are painted on demand into an off-screen image.
 */
final class Emulator {
    private static Common common;
    private static Object game;
    /** The last address the MIDlet asked the device to open through platformRequest. */
    static String requestedUrl;

    static synchronized Common device() {
        if (common == null) {
            System.setProperty("java.awt.headless", "true");
            common = new Common(new EmulatorContext() {
                // Repaint requests are dropped: the tests paint each frame themselves, so no
                // second thread paints at the same time.
                final DisplayComponent component = new NoUiDisplayComponent() {
                    public void repaintRequest(int x, int y, int width, int height) {
                    }
                };
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay display = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) {
                    requestedUrl = url;
                    return false;
                }
            });
            common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclasspath", "target/classes", "Main",
                    "--propertiesjad", "Main.jad")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        return common;
    }

    /** The running MIDlet's Game canvas, starting the MIDlet on first use. */
    static synchronized Object game() throws Exception {
        if (game == null) {
            device().initMIDlet(true);
            Object midlet = MIDletBridge.getCurrentMIDlet();
            game = midlet.getClass().getField("canvas").get(midlet);
        }
        return game;
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, game().getClass().getClassLoader());
    }

    static Object get(String cls, String field) throws Exception {
        Field f = type(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(f.getDeclaringClass() == game().getClass() ? game() : null);
    }

    static Object get(String field) throws Exception {
        return get("Game", field);
    }

    static void set(String cls, String field, Object value) throws Exception {
        Field f = type(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(f.getDeclaringClass() == game().getClass() ? game() : null, value);
    }

    static Object call(String method, Object... args) throws Exception {
        for (Method m : game().getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(game(), args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static Object field(Object obj, String name) throws Exception {
        Field f = obj.getClass().getField(name);
        return f.get(obj);
    }

    static void setField(Object obj, String name, Object value) throws Exception {
        obj.getClass().getField(name).set(obj, value);
    }

    static Object invoke(Object obj, String method, Object... args) throws Exception {
        for (Method m : obj.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(obj, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** A key press as the device reports it: arrows and soft keys are negative codes. */
    static void key(int keyCode) throws Exception {
        call("keyPressed", keyCode);
    }

    /** Paints the given number of frames and returns the last one. */
    static Image paint(int frames) throws Exception {
        Image image = Image.createImage(176, 220);
        for (int i = 0; i < frames; i++) {
            call("paint", image.getGraphics());
        }
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}

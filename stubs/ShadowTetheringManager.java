package stubs;

import android.content.Context;
import android.content.Intent;
import android.net.TetheringManager;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Stand-in for Android's tethering service (a Robolectric shadow of TetheringManager, which hangs
 * under Robolectric). It holds the device's USB tethering state: the tetherable USB patterns and
 * the tethered interfaces. Switching USB tethering changes that state and broadcasts
 * TETHER_STATE_CHANGED, as Android does.
 */
@Implements(value = TetheringManager.class, isInAndroidSdk = false)
public class ShadowTetheringManager {
    private static final String USB_IFACE = "rndis0";
    private static String[] usbRegexs;
    private static boolean switchable;
    private static final List<String> tethered = new ArrayList<>();

    private Context context;

    static {
        reset();
    }

    /** A device that can't tether over USB at all. */
    public static void setCannotTether() {
        usbRegexs = new String[0];
    }

    /** A device whose USB tethering the app can't switch. */
    public static void setSwitchable(boolean canSwitch) {
        switchable = canSwitch;
    }

    /** USB tethering switched on or off outside the app, without a broadcast. */
    public static void setUsbTethered(boolean on) {
        tethered.clear();
        if (on) tethered.add(USB_IFACE);
    }

    /** Back to a device that can tether, switchable, with USB tethering off. */
    public static void reset() {
        usbRegexs = new String[]{"rndis\\d"};
        switchable = true;
        tethered.clear();
    }

    @Implementation
    protected void __constructor__(Context context, Supplier<IBinder> connectorSupplier) {
        // The connector supplier is ignored, so no tethering service is ever bound, unlike
        // Android's TetheringManager, which connects through it.
        this.context = context;
    }

    @Implementation
    protected String[] getTetherableUsbRegexs() {
        return usbRegexs.clone();
    }

    @Implementation
    protected String[] getTetheredIfaces() {
        return tethered.toArray(new String[0]);
    }

    @Implementation
    protected boolean isTetheringSupported() {
        return usbRegexs.length > 0;
    }

    @Implementation
    protected int setUsbTethering(boolean enable) {
        if (!switchable || usbRegexs.length == 0) {
            return TetheringManager.TETHER_ERROR_SERVICE_UNAVAIL;
        }
        setUsbTethered(enable);
        // Plain and without extras, unlike Android's sticky TETHER_STATE_CHANGED, which lists the
        // available, active and errored interfaces; receivers must query getTetheredIfaces.
        context.sendBroadcast(new Intent(TetheringManager.ACTION_TETHER_STATE_CHANGED));
        return TetheringManager.TETHER_ERROR_NO_ERROR;
    }
}

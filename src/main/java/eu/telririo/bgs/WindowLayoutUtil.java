package eu.telririo.bgs;

import android.view.WindowManager;

/** Задава режима за изрязването на дисплея. */
public final class WindowLayoutUtil {
    /**
     * layoutInDisplayCutoutMode exists only from API 28, so older devices must not call this.
     */
    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}

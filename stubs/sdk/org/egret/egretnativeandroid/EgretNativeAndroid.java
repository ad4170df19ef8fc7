// Stand-in for the Egret native runtime: draws nothing, keeps the game's interfaces and the app's answers.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean enableGLBatch;
        public long loadingTimeout;
        public String preloadPath;
        public boolean transparentGameView;
        public boolean renderLabelWithFreeType;
        public boolean immersiveMode;
        public boolean useCutout;
    }

    public Config config = new Config();

    /** The app's answers to the game, in order; each is {name, message}. */
    public final List<String[]> answers = new ArrayList<String[]>();

    private final Context context;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<String, INativePlayer.INativeInterface>();
    private String url;
    private FrameLayout rootLayout;

    public EgretNativeAndroid(Context context) {
        this.context = context;
    }

    public boolean checkGlEsVersion() {
        // Fixed true here; the runtime checks the device's OpenGL ES version.
        return true;
    }

    public boolean initialize(String url) {
        // The url is only kept; nothing is loaded from it.
        this.url = url;
        rootLayout = new FrameLayout(context);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootLayout;
    }

    public void pause() {
        // nothing runs, so nothing to pause
    }

    public void resume() {
        // nothing runs, so nothing to resume
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface iface) {
        interfaces.put(name, iface);
    }

    public void callExternalInterface(String name, String message) {
        answers.add(new String[]{name, message});
    }

    /** Calls the interface kept under name, as the game's script would. */
    public void gameCall(String name, String message) {
        INativePlayer.INativeInterface iface = interfaces.get(name);
        if (iface == null) {
            throw new IllegalArgumentException("no external interface " + name);
        }
        iface.callback(message);
    }
}

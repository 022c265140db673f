/*
 * Binds to the native solvolix library, which loads when the class initializes. It covers model
 * load, streamed generation that hands UTF-8 chunks to a Listener, stopping, thread count, a
 * device scan and transcription.
 */
package ai.solvolix.mobile;

import android.content.res.AssetManager;

final class NativeEngine {
    interface Listener { void onText(byte[] utf8); }
    static native void load(String path);
    static native void unload();
    static native void generate(byte[] prompt, int max, Listener listener);
    static native void stop();
    static native void resetStop();
    static native void threads(int n);
    static native long scan();
    static native byte[] transcribe(AssetManager assets, short[] pcm, int max, boolean cpu);
    static { System.loadLibrary("solvolix"); }
}

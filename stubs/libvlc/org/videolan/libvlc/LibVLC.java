/*
 * Stand-in for LibVLC (stubs/, see README): the engine handle. It renders nothing and takes no
 * options; MediaPlayer does the plain work of opening media and keeping time.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    public LibVLC(Context context, ArrayList<String> options) {
    }

    public void release() {
    }
}

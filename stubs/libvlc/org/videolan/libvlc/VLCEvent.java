/*
 * Stand-in for LibVLC (stubs/, see README): the base of the events that MediaPlayer delivers.
 */
package org.videolan.libvlc;

public class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}

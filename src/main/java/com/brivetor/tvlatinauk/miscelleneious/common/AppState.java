package com.brivetor.tvlatinauk.miscelleneious.common;

/**
 * State shared by the screens.
 */
public class AppState {
    /** Whether the live TV screen's video box may go fullscreen; not while its list is empty. */
    public static boolean fullscreenAllowed = true;
}

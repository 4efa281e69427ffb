package com.brivetor.tvlatinauk.view.vlcplayer;

/**
 * The live channel screens, on the sample channels 1 to 6 (stream ids 101 to 106).
 */
public abstract class LiveScreenTest extends PlayerScreenTest {
    private static final String[] TITLES = {"1 - News 24", "2 - World News", "3 - Sports One", "4 - Sports Two",
            "5 - Kids Club", "6 - Local TV"};

    @Override
    protected String media(int index) {
        return "/live/user/pass/10" + (index + 1) + ".ts";
    }

    @Override
    protected String title(int index) {
        return TITLES[index];
    }
}

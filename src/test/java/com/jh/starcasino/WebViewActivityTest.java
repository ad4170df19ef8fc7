package com.jh.starcasino;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void localStorageKeepsWhatTheGameSaves() throws Exception {
        GameScreen game = new GameScreen();
        game.call("callNativesLocalStorageGet", "coins");
        assertEquals("(null)", game.answer("FeiFanLocalStorageGetcoins"));
        game.call("callNativesLocalStorageSave", "coins=>120");
        game.call("callNativesLocalStorageGet", "coins");
        assertEquals("120", game.answer("FeiFanLocalStorageGetcoins"));
    }
}

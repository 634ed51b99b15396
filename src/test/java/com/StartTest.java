package com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashMusicPromptTitleMainMenu() {
        Phone phone = Phone.start();
        phone.waitFor("music prompt", () -> phone.state() == 1);
        phone.pressUntil(Phone.LEFT_SOFT, 2);
        assertEquals(true, phone.get("util.GameUtil", "musicOn"));
        phone.pressUntil(Phone.FIRE, 10);
        phone.stop();
    }
}

package com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RaceTest {

    @Test
    public void raceRunsToTheFinish() {
        Phone phone = Phone.start().toMenu().toRace();
        phone.driveToFinish();
        System.out.println("TEST rank " + phone.get("com.RacerCanvas", "bonusLevel") + " coins " + phone.get("com.RacerCanvas", "bonusBase") + " rams " + phone.get("com.RacerCanvas", "comboCount"));
        assertEquals(30, phone.state());
        phone.stop();
    }
}

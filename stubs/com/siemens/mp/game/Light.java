/*
 * Stand-in for the Siemens phone API class com.siemens.mp.game.Light, which only the phone
 * provides (no jar of it is served). A phone switches its display backlight here; the emulator
 * has no backlight, so this stand-in only remembers the last state asked for.
 */
package com.siemens.mp.game;

public class Light {
    private static boolean on;

    /**
     * Only stores the flag; a Siemens phone switches the backlight.
     */
    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }
}

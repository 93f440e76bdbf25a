/*
 * Holds the platform launcher of the running game and applies what it reports to the game's
 * state before the app starts.
 */
package com.boot;

import com.valvonix.langlalau.DesktopLauncher;
import valvonix.DataCenter;

public class GameM {
    public static DesktopLauncher launcher;

    public static void setLauncher(DesktopLauncher value) {
        launcher = value;
    }

    public static void initLauncher(DesktopLauncher value) {
        DataCenter.gI().typeOS = value.osType();
    }
}

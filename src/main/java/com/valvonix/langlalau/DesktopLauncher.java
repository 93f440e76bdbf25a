/*
 * The desktop platform the game runs on: the operating-system code the game reports to the server
 * in its handshake: 5, the desktop client.
 */
package com.valvonix.langlalau;

public class DesktopLauncher {
    public int osType() {
        return 5;
    }
}

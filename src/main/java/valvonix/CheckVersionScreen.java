/*
 * The first screen of a slot: the splash background and logo without buttons, shown while the
 * data tables load on the work queue. DataCenter moves on to the login splash once they are in.
 */
package valvonix;

public class CheckVersionScreen extends ScreenLogin {
}

/*
 * A command a screen offers (a soft-key or menu entry): id is the command's own id and actionId
 * the action the screen runs for it in onCommand.
 */
package valvonix;

public class PriviRio_Command {
    public int id;
    public int actionId;
}

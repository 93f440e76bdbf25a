/*
 * One costume of the legacy part renderer: its id, its type (0..4) and its 33 frames.
 */
package valvonix;

public class CostumeEntry {
    public int id, type;
    public CostumeFrame[] frames;
}

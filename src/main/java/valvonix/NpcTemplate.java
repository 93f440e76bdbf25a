/*
 * The static description of an NPC kind: its name and detail line, its size, the hp and mp shown
 * in its labels, its data index, and its animation: frames, each built from image parts, and for
 * each status the sequence of frame indices its idle animation cycles through. In the data pack
 * the animation is text: animation lists each status's frame indices ("0,0,1,1/0,1"), parts each
 * frame's parts as imageId:transform:dx:dy, ";" between parts and "/" between frames.
 */
package valvonix;

public class NpcTemplate {
    public int id;
    public String name = "";
    public String detail = "";
    public int width;
    public int height;
    public int hp;
    public int mp;
    public int indexData;
    public String animation;
    public String parts;
    public byte[][] sequences;
    public PriviRio_Frame[] frames;

    public NpcTemplate(String animation, String parts) {
        this.animation = animation;
        this.parts = parts;
        String[] statuses = animation.split("/");
        sequences = new byte[statuses.length][];
        for (int s = 0; s < statuses.length; s++) {
            String[] steps = statuses[s].split(",");
            sequences[s] = new byte[steps.length];
            for (int i = 0; i < steps.length; i++) {
                sequences[s][i] = Byte.parseByte(steps[i].trim());
            }
        }
        String[] frameTexts = parts.split("/");
        frames = new PriviRio_Frame[frameTexts.length];
        for (int f = 0; f < frameTexts.length; f++) {
            String[] partTexts = frameTexts[f].split(";");
            PriviRio_Frame.Part[] list = new PriviRio_Frame.Part[partTexts.length];
            for (int p = 0; p < partTexts.length; p++) {
                String[] v = partTexts[p].split(":");
                list[p] = new PriviRio_Frame.Part(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
                        Integer.parseInt(v[2].trim()), Integer.parseInt(v[3].trim()));
            }
            frames[f] = new PriviRio_Frame(list);
        }
    }
}

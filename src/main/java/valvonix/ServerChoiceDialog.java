/*
 * The server choice over the login screen: one button per server of the list that RLoadServer
 * read, the chosen one marked. A tap chooses that server (DataCenter.setServer, which saves it for
 * RLoadServer to pick again at the next start). While the list is empty, the one
 * button loads it again.
 */
package valvonix;

import java.util.Vector;

public class ServerChoiceDialog extends PriviRio_Dialog {
    private static final int RELOAD = 1100, ROW = 24;
    private final Vector servers = new Vector();

    public ServerChoiceDialog(MainScreen screen) {
        super(screen);
        ArrayServer[] groups = DataCenter.gI().arrayServers;
        for (int i = 0; i < groups.length; i++) {
            for (int j = 0; j < groups[i].servers.length; j++) {
                servers.addElement(groups[i].servers[j]);
            }
        }
        setSize(220, 40 + Math.max(1, servers.size()) * ROW + 10);
        for (int i = 0; i < servers.size(); i++) {
            Server sv = (Server) servers.elementAt(i);
            String mark = isChosen(sv) ? "> " : "";
            addComponent(new PriviRio_Button(20, 36 + i * ROW, 180, 20, mark + sv.array.nameServers + " - " + sv.name, this, i, 7));
        }
        if (servers.isEmpty()) {
            addComponent(new PriviRio_Button(20, 36, 180, 20, "Tải lại danh sách", this, RELOAD, 7));
        }
    }

    /** The server the next connection goes to (DataCenter.setServer). */
    static boolean isChosen(Server sv) {
        return sv.ip.equals(DataCenter.gI().ipServer) && sv.port == DataCenter.gI().portServer;
    }

    /** The chosen server's row, or null before the list is read. */
    static Server chosen() {
        ArrayServer[] groups = DataCenter.gI().arrayServers;
        for (int i = 0; i < groups.length; i++) {
            for (int j = 0; j < groups[i].servers.length; j++) {
                if (isChosen(groups[i].servers[j])) return groups[i].servers[j];
            }
        }
        return null;
    }

    @Override
    public void paint(Graphics g) {
        paintFrame(g, cx, cy, width, height, "Chọn máy chủ", (byte) 2);
    }

    @Override
    public void onButtonPressed(PriviRio_Button button, int x, int y) {
        if (button.id == RELOAD) {
            close();
            new Thread(new RLoadServer(AppListener.gI()), "LoadServerList").start();
            mainScreen.showMessage("Đang tải danh sách máy chủ...", -1);
            return;
        }
        Server sv = (Server) servers.elementAt(button.id);
        if (!isChosen(sv)) {
            // A connection made for the other server (a registration) is not reused.
            MessageDispatcher.disconnect(null);
        }
        DataCenter.gI().setServer(sv);
        close();
        mainScreen.showMessage("Máy chủ: " + sv.name, MessageDispatcher.GREEN);
    }
}

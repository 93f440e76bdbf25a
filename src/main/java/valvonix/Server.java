/*
 * One row of the server list that RLoadServer parses: the game server's host and ports with the
 * optional label, status, default mark, versions, type and extra data of the row.
 */
package valvonix;

public class Server {
    public int id;
    public String name;
    public String TEXT = "";
    public String ip;
    public int port;
    public int portCheck;
    public String STR_STATUS;
    public boolean SELECT;
    public int version1;
    public int version2;
    public int typeServer;
    public String[] arrayData;
    public ArrayServer array;
}

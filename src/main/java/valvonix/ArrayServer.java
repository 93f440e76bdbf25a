/*
 * A named group of servers in the server list.
 */
package valvonix;

public class ArrayServer {
    public String nameServers;
    public Server[] servers;
}

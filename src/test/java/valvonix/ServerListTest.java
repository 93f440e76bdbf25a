/*
 * RLoadServer reads the server list from privirio.serverlist (Utils.serverListUrl) over HTTP.
 */
package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;
import com.weltarex.model.Caption;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerListTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer http;

    @After
    public void stop() {
        if (http != null) http.stop(0);
    }

    /**
     * Port 0 lets the system choose a free port; the URL and Binary.basePath are set so
     * RLoadServer fetches from this server and stores under the temporary folder.
     */
    private void serve(String text) throws Exception {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/static/serverlist.txt", ex -> {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        http.start();
        Utils.serverListUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/static/serverlist.txt";
        Binary.basePath = folder.getRoot().getPath() + "/";
    }

    @Test
    public void groupsRowsDefaultAndSavedChoice() throws Exception {
        // Each "id=" line opens a group; a row is name=id:host:port:port with optional extra
        // fields, an optional "TEXT:" prefix on the name, and pipe-separated fields after.
        serve("id=Local\r\nLocal 1=1:127.0.0.1:14444:14445:ok:true|3|4|2|a@b\r\nTEST:Local 2=2:127.0.0.1:14446:14447|0|0|0|\r\n"
                + "Pick=101:127.0.0.1:1:1\r\nid=Other\r\nOther=7:10.0.0.2:2000:2001\r\n");
        new RLoadServer(null).run();
        DataCenter dc = DataCenter.gI();
        // The 101 row is not listed and, coming last in its group, drops that group.
        assertEquals(1, dc.arrayServers.length);
        assertEquals("Other", dc.arrayServers[0].nameServers);
        // The unlisted 101 row still becomes selectServer, while the chosen default is the first
        // server of the group that is left.
        assertEquals(101, dc.selectServer.id);
        assertSame(dc.arrayServers[0].servers[0], ServerChoiceDialog.chosen());

        Caption.loadVN();
        serve("id=Local\r\nLocal 1=1:127.0.0.1:14444:14445:ok:true|3|4|2|a@b\r\nTEST:Local 2=2:127.0.0.1:14446:14447|0|0|0|\r\n"
                + "hidden:Secret=9:127.0.0.1:3000:3001\r\n");
        new RLoadServer(null).run();
        // The hidden row is left out, so two servers remain.
        assertEquals(2, dc.arrayServers[0].servers.length);
        Server first = dc.arrayServers[0].servers[0], second = dc.arrayServers[0].servers[1];
        assertEquals("TEST", second.TEXT);
        assertEquals("Local 2", second.name);
        // A "TEST:" prefix goes to TEXT and the rest to name; a row without one gets an empty
        // TEXT.
        assertEquals("", first.TEXT);
        assertEquals(14444, first.port);
        assertSame(first, ServerChoiceDialog.chosen());
        assertEquals(3, dc.VER1);
        // From "|3|4|2|a@b" on the first row, VER1 takes the first field, 3, and typeArr the
        // third, 2.
        assertEquals(2, dc.typeArr);

        // The saved host:port matches Local 2, so it is chosen over the default and its port
        // becomes portServer.
        Binary.writeUTF("arr_server", "127.0.0.1:14446");
        new RLoadServer(null).run();
        assertSame(dc.arrayServers[0].servers[1], ServerChoiceDialog.chosen());
        assertEquals(14446, dc.portServer);

        // A last group of hidden rows only: the default is the last server of the group before it.
        serve("id=Local\r\nLocal 1=1:127.0.0.1:14444:14445\r\nid=Secret\r\nhidden:Secret=9:127.0.0.1:3000:3001\r\n");
        new RLoadServer(null).run();
        assertSame(dc.arrayServers[0].servers[0], ServerChoiceDialog.chosen());

        // A port above 32767 is an ordinary port.
        serve("id=Local\r\nLocal 1=1:127.0.0.1:43507:43508\r\n");
        new RLoadServer(null).run();
        assertEquals(43507, ServerChoiceDialog.chosen().port);
    }
}

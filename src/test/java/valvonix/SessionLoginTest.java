/*
 * The connection as the client makes it: the -113 handshake, the login through Session and the
 * dispatcher into the map, and the way back to the login screen when the connection is lost.
 */
package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SessionLoginTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void handshakeCarriesScreenVersionsAndFeatureTags() throws Exception {
        try (Loopback server = new Loopback(folder.getRoot().getPath())) {
            DataCenter dc = DataCenter.gI();
            dc.widthScreen = 1100;
            dc.heightScreen = 600;
            dc.VER1 = 3;
            // Connects through Session directly, without a login, so the only frame expected is
            // the handshake.
            Session.gI().connect(dc.ipServer, dc.portServer);
            server.accept();
            Message hs = server.in.readMessage();
            assertEquals(Session.HANDSHAKE, hs.cmd);
            assertEquals(dc.gameVersion, hs.readByte());
            assertEquals(dc.typeOS, hs.readByte());
            assertEquals(1100, hs.readShort());
            assertEquals(600, hs.readShort());
            hs.readByte();
            hs.readByte();
            assertEquals(3, hs.readShort());
            hs.reader.dis.skipBytes(2 + 1 + 16);
            assertEquals(2, hs.readShort());
            StringBuilder tags = new StringBuilder();
            // Tags run to the end of the body, because the loop stops only when no bytes remain.
            while (hs.reader.dis.available() > 0) {
                int tag = hs.readInt();
                // Each tag is four ASCII letters packed big-endian into an int, followed by a
                // version byte, so SVP1 with version 1 prints as "SVP11" and GRP1 with version 3
                // as "GRP13".
                tags.append((char) (tag >>> 24)).append((char) (tag >>> 16 & 255)).append((char) (tag >>> 8 & 255))
                    .append((char) (tag & 255)).append(hs.readByte()).append(' ');
            }
            assertEquals("SVP11 BPV11 MAP11 MNT11 SKP12 IFX12 SKR11 MEQ11 SMV11 CDV11 SPJ11 MST11 AMG11 GRP13 ", tags.toString());
        }
    }

    @Test
    public void loginEntersTheMapAndALostConnectionReturnsToLogin() throws Exception {
        try (Loopback server = new Loopback(folder.getRoot().getPath())) {
            MessageDispatcher.login("tester", "secret1");
            server.accept();
            assertEquals(Session.HANDSHAKE, server.in.readMessage().cmd);
            Message login = server.in.readMessage();
            assertEquals(MessageDispatcher.LOGIN, login.cmd);
            assertEquals("tester", login.readUTF());
            assertEquals("secret1", login.readUTF());
            // The account name is stored under the saved login key once the login is sent.
            assertEquals("tester", Binary.readUTF(IsolatedGameBridge.savedLoginKey()));

            // A true flag with an empty text, then the character and the map entry, sent in that
            // order.
            Message reply = new Message(MessageDispatcher.LOGIN);
            reply.writeBoolean(true);
            reply.writeUTF("");
            server.out.writeMessage(reply);
            Message character = new Message(MessageDispatcher.CHARACTER);
            character.writeInt(1001);
            character.writeUTF("Tester");
            character.writeUTF("tester");
            character.writeByte(2);
            character.writeShort(5);
            for (int v : new int[] {90, 100, 40, 50}) character.writeInt(v);
            character.writeByte(0);
            character.writeByte(0);
            server.out.writeMessage(character);
            Message map = new Message(MessageDispatcher.MAP_ENTER);
            map.writeShort(1);
            map.writeByte(0);
            map.writeShort(1600);
            map.writeShort(640);
            map.writeShort(240);
            map.writeShort(300);
            for (int i = 0; i < 5; i++) map.writeShort(0); // nothing else stands on the map
            server.out.writeMessage(map);

            // The character's name shows this login arrived; an earlier test may have left the game screen up.
            assertTrue(Loopback.pump(() -> DataCenter.gI().currentScreen == GameSrc.gI() && "Tester".equals(Char.gI().name)));
            assertEquals("Tester", Char.gI().name);
            // cx equals the 240 written after the map's 1600 by 640 size.
            assertEquals(240, Char.gI().cx);
            assertEquals(1, GameSrc.gI().mapID);
            assertEquals(Char.gI(), GameSrc.gI().mainChar);

            // Dropping the server side of the connection sends the client back to ScreenLogin.
            server.drop();
            assertTrue(Loopback.pump(() -> DataCenter.gI().currentScreen instanceof ScreenLogin));
        }
    }
}

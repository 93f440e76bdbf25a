/*
 * Opens the socket for a Session, sets up its Writer and Reader, and on success waits for the
 * session's send and receive threads. It then releases waiters on lockTimeOut and chooses the
 * local data path. Next it sends the -113 handshake with version, screen, OS and feature data, and
 * finally calls handler.onConnected. Any failure closes the session.
 */
package valvonix;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

public class RSendTypeClient implements Runnable {
   	public String host;
   	public int port;
   	public Session session;

   	public RSendTypeClient(Session session, String host, int port) {
      this.session = session;
      this.host = host;
      this.port = port;
   	}

   	@Override
   	public void run() {
		try {
			this.session.socket = new mSocket(host, port);
			this.session.writer = new Writer(this.session.socket.getOutput());
			this.session.reader = new Reader(this.session.socket.getInput());
			// isConnected is read from the session, not set here; when it is false the session is
			// closed without a handshake.
			if (this.session.isConnected) {
				// Polls every 100 ms until both threads exist and are alive, so the handshake is
				// queued only once they run.
				while(this.session.threadSendMessage == null || !this.session.threadSendMessage.isAlive() || this.session.threadRecvMessage == null || !this.session.threadRecvMessage.isAlive()) {
					Utils.sleep(100L);
				}

				Utils.sleep(100L);
				this.session.isConnecting = false;
				// isConnecting is cleared before notify so a thread woken on lockTimeOut sees the
				// finished connect.
				synchronized(this.session.lockTimeOut) {
					this.session.lockTimeOut.notify();
				}

				String dataFolderName;
				if (Gdx.files.isExternalStorageAvailable()) {
					if (Gdx.app.getType() != Application.ApplicationType.Desktop) {
						Session.setDataPath(this.session, Gdx.files.getExternalStoragePath());
					} else {
						// On desktop a 15-length name from Utils.randomAlphanumeric is stored under
						// "arr_binary" once and reused, so later runs keep the same data folder.
						dataFolderName = Binary.readUTF("arr_binary");
						if (dataFolderName == null || dataFolderName.length() == 0) {
							dataFolderName = Utils.randomAlphanumeric(15);
							Binary.writeUTF("arr_binary", dataFolderName);
						}

						Session.setDataPath(this.session, Gdx.files.getExternalStoragePath()+ "PriviRio"+ java.io.File.separator +dataFolderName);
					}
				} else {
					Session.setDataPath(this.session, Gdx.files.getLocalStoragePath());
				}

				DataCenter dt = DataCenter.gI();
				Message ms = new Message(Session.HANDSHAKE);
				ms.writeByte(dt.gameVersion);
				if (dt.forceOsType) {
					ms.writeByte(5);
				} else {
					ms.writeByte(dt.typeOS);
				}

				ms.writeShort(dt.widthScreen);
				ms.writeShort(dt.heightScreen);
				ms.writeByte(dt.zoomLevelScreen);
				ms.writeByte(mConfig.gI().readByte(2));
				ms.writeShort(dt.VER1);
				ms.writeShort(dt.VER2);
				ms.writeByte(dt.typeArr);
				ms.writeInt(dt.A);
				ms.writeInt(dt.B);
				ms.writeInt(dt.D);
				ms.writeInt(dt.C);
				ms.writeShort(2);
				// each feature: a four-character ASCII tag followed by its version byte
				ms.writeInt(MessageDispatcher.SVP1);
				ms.writeByte(1);
				ms.writeInt(1112561201);
				ms.writeByte(1);
				ms.writeInt(1296126001);
				ms.writeByte(1);
				ms.writeInt(MessageDispatcher.MNT1);
				ms.writeByte(1);
				// The reset calls between feature tags clear client-side state only; they write
				// nothing into the message.
				DynamicSkillCatalog.reset();
				ServerSkillPanel.reset();
				ms.writeInt(1397444657);
				ms.writeByte(2);
				ms.writeInt(1229346865);
				ms.writeByte(2);
				ms.writeInt(1397445169);
				ms.writeByte(1);
				ms.writeInt(1296388401);
				ms.writeByte(1);
				SummonVisualSessions.reset();
				SpineVisualState.clear();
				ms.writeInt(MessageDispatcher.SMV1);
				ms.writeByte(1);
				ms.writeInt(SkillCooldownState.MAGIC);
				ms.writeByte(1);
				ms.writeInt(1397770801);
				ms.writeByte(1);
				ms.writeInt(1297306673);
				ms.writeByte(1);
				ms.writeInt(1095583537);
				ms.writeByte(1);
				ms.writeInt(1196576817);
				ms.writeByte(3);
				this.session.sendMessage(ms);
				this.session.handler.onConnected();
				return;
			}

			this.session.close();
			return;
		} catch (Exception e) {
			this.session.close();
			// Sets the interrupt flag after closing, so later code on this thread can see the
			// failure.
			Thread.currentThread().interrupt();
		}
   	}
}

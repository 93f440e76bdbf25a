/*
 * Runs one game instance as one of up to six slots inside a host, implementing the host's client
 * callbacks: create boots the launcher and app, frame drives every tick, and dispose tears it all
 * down. Static flags (isolated, stop, audible, slot, syncOptIn) are process-wide, so other game
 * code can ask about audio permission, the saved-login key or local party peers without holding
 * the bridge. Each frame publishes this slot to a shared party roster, runs party following,
 * applies auto-train changes published by another slot, then either renders or only ticks in the
 * background. create reads a preference keyed by slot, so configureSlot should run before it.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.valvonix.langlalau.DesktopLauncher;
import com.valvonix.x6.IsolatedClient;
import com.valvonix.x6.LocalPartyRoster;
import com.valvonix.x6.SharedAutoCommand;
import com.valvonix.x6.VpsProfile;
import com.boot.GameM;
import com.weltarex.model.Caption;

public final class IsolatedGameBridge implements IsolatedClient {
   /**
    * Set only by create; until then audio is always allowed, requestStop refuses and syncEnabled
    * stays false.
    */
   private static volatile boolean isolated;
   private static volatile boolean stop;
   private static volatile boolean audible = true;
   private AppListener app;
   private long autoVersion;
   /**
    * Zero means no slot was configured, and savedLoginKey then falls back to the unslotted key.
    */
   private static int slot;
   private static boolean syncOptIn;
   /**
    * Millisecond timestamps before which invites/joins (partyRetry) or travel and zone changes
    * (travelRetry) are not retried.
    */
   private long partyRetry;
   private long travelRetry;
   /**
    * Remembers that auto-train was switched off for a trip, so it is switched back on once this
    * player reaches the leader's map and zone.
    */
   private boolean resumeAfterTravel;

   public static boolean audioAllowed() {
      return !VpsProfile.enabled() && (!isolated || audible);
   }

   public static void userAuto(boolean enabled) {
      SettingsTab.gI().setAutoTrain(enabled);
      // The local setting is always changed; publishing only when synced lets other slots pick it
      // up through the version check in frame.
      if (isolated && syncEnabled()) {
         SharedAutoCommand.publish(enabled);
      }

   }

   public static int diagnosticSlot() {
      return slot;
   }

   public static boolean syncEnabled() {
      return isolated && syncOptIn;
   }

   public static void setSync(boolean enabled) {
      syncOptIn = enabled;
      // Opting out drops this slot from the roster at once instead of waiting for the next frame,
      // and leaves the party kept with the other slots (syncPartyTick starts from no party); the
      // choice is stored per slot.
      if (!enabled) {
         LocalPartyRoster.remove(slot);
         GameSrc src = GameSrc.current();
         if (src != null) {
            src.party.members.removeAllElements();
         }
      }

      Gdx.app.getPreferences("x6-account-switcher").putBoolean("syncAuto.slot." + slot, enabled).flush();
   }

   @Override
   public void configureSlot(int slot) {
      if (slot >= 1 && slot <= 6) {
         IsolatedGameBridge.slot = slot;
      } else {
         throw new IllegalArgumentException("slot 1..6");
      }
   }

   public static String savedLoginKey() {
      // For example, slot 3 gives "arr_acc_x6_slot_3".
      return slot == 0 ? "arr_acc" : "arr_acc_x6_slot_" + slot;
   }

   public static boolean requestStop() {
      if (!isolated) {
         return false;
      } else {
         // Once set, frame skips all work and stopped reports true.
         stop = true;
         return true;
      }
   }

   @Override
   public void create() {
      isolated = true;
      syncOptIn = Gdx.app.getPreferences("x6-account-switcher").getBoolean("syncAuto.slot." + slot, false);
      // Records the current command version so a command published before this instance started is
      // not applied on its first frame.
      this.autoVersion = SharedAutoCommand.version();
      Binary.basePath = "animesoft/1/";
      DesktopLauncher launcher = new DesktopLauncher();
      GameM.setLauncher(launcher);
      GameM.initLauncher(launcher);
      Caption.loadVN();
      this.app = AppListener.gI();
      this.app.create();
   }

   // Keeps the local party together: the leader invites peers, others join the leader and follow it across maps and zones.
   private void syncPartyTick() {
      if (syncEnabled() && Session.gI().isConnected() && DataCenter.gI().currentScreen instanceof GameSrc) {
         GameSrc src = GameSrc.gI();
         Char player = Char.gI();
         String serverIdentity = Session.gI().x6ServerIdentity;
         boolean partyLeader = src.party != null && !src.party.isEmpty() && src.party.isLeader();
         // This slot's position is published on every tick, even while on cooldown, so the
         // leader's map, zone and coordinates stay current.
         LocalPartyRoster.location(slot, partyLeader, serverIdentity, player.name, src.mapID, src.zoneID, player.cx, player.cy);
         long now = System.currentTimeMillis();
         LocalPartyRoster.Leader leader = LocalPartyRoster.leader(serverIdentity);
         // No leader on this server means there is nobody to invite or follow.
         if (leader == null) {
            return;
         }

         if (now >= this.partyRetry) {
            // Invites and join requests go out at most once every 10 seconds.
            this.partyRetry = now + 10000L;
            if (partyLeader) {
               String[] peers;
               int count = (peers = LocalPartyRoster.peers(serverIdentity)).length;

               for(int i = 0; i < count; ++i) {
                  String peer = peers[i];
                  // Skips this player's own name and anyone already in the party.
                  if (!peer.equals(player.name) && !src.party.hasMember(peer)) {
                     GameSrc.inviteParty(peer);
                  }
               }
            } else if (src.party == null || src.party.isEmpty()) {
               GameSrc.requestJoinParty(leader.name);
            }
         }

         // Following only happens when the party's first member is the roster's leader, the player
         // is not busy and the travel cooldown has passed.
         if (!partyLeader && src.party != null && !src.party.isEmpty() && ((PriviRio_PartyMember)src.party.members.firstElement()).name.equals(leader.name) && !player.isBusy() && now >= this.travelRetry) {
            if (src.treoQuai.isActive()) {
               // While treoQuai is active, following is suspended and any pending auto-train
               // resume is dropped.
               this.resumeAfterTravel = false;
               return;
            }

            if (src.mapID != leader.map) {
               // A new trip starts only when none is running; auto-train is turned off for the
               // trip and flagged for resumption.
               if (src.travelTarget == null) {
                  if (SettingsTab.gI().autoTrain) {
                     this.resumeAfterTravel = true;
                     SettingsTab.gI().setAutoTrain(false);
                  }

                  src.travelTarget = new PriviRio_TravelTarget(leader.map, leader.x, leader.y);
                  this.travelRetry = now + 5000L;
                  System.out.println("[X6 follow] slot=" + slot + " map=" + leader.map);
               }
            } else if (src.zoneID != leader.zone) {
               // The cooldown is set before sending, so a failed send also waits 10 seconds before
               // retrying.
               this.travelRetry = now + 10000L;

               try {
                  // Marks the zone change as pending, then sends message -7 carrying the leader's
                  // zone.
                  GameSrc.changingZone = true;
                  Message message = new Message((byte)-7);
                  message.writeByte(leader.zone);
                  message.send();
               } catch (Exception e) {
                  Utils.println(e);
               }
            } else if (this.resumeAfterTravel && src.travelTarget == null) {
               this.resumeAfterTravel = false;
               SettingsTab.gI().setAutoTrain(true);
            }
         }

      }
   }

   @Override
   public void resize(int width, int height) {
      if (this.app != null) {
         this.app.resize(width, height);
      }

   }

   @Override
   public void frame(boolean audible) {
      if (!stop) {
         // Outside a synced, connected game screen the slot is removed so other slots stop seeing
         // it as a peer.
         if (syncEnabled() && Session.gI().isConnected() && DataCenter.gI().currentScreen instanceof GameSrc) {
            LocalPartyRoster.update(slot, Session.gI().x6ServerIdentity, Char.gI().name);
         } else {
            LocalPartyRoster.remove(slot);
         }

         this.syncPartyTick();
         long version;
         if ((version = SharedAutoCommand.version()) != this.autoVersion) {
            // The version is consumed even when sync is off, so enabling sync later does not
            // replay an old command.
            this.autoVersion = version;
            if (syncEnabled() && DataCenter.gI().currentScreen instanceof GameSrc) {
               boolean enabled = SharedAutoCommand.enabled();
               if (SettingsTab.gI().autoTrain != enabled) {
                  SettingsTab.gI().setAutoTrain(enabled);
               }

               System.out.println("[X6 auto] slot=" + slot + " enabled=" + enabled);
            }
         }

         // The audio manager is told only when audibility actually changes.
         if (IsolatedGameBridge.audible != audible) {
            IsolatedGameBridge.audible = audible;
            SoundManager.getInstance().setTabAudible(audible);
         }

         if (audible) {
            this.app.render();
         } else {
            // Inaudible tabs skip rendering and only tick in the background.
            this.app.canvas.tickIsolatedBackground();
         }
      }
   }

   @Override
   public TextureRegion accountButtonArt() {
      mImage image;
      // Uses cached image 460 only when it has a texture and is at least 2 pixels wide; otherwise
      // returns null.
      return (image = PriviRio_ImageCache.get(460)) != null && image.texture != null && image.width >= 2 ? new TextureRegion(image.texture, 0, 0, image.width, image.height) : null;
   }

   @Override
   public void showAccountPicker() {
      MainScreen currentScreen;
      if ((currentScreen = DataCenter.gI().currentScreen) != null) {
         // The picker takes a zero-based index, hence slot - 1.
         currentScreen.showPopup(new AccountPickerPopup(currentScreen, slot - 1));
      }
   }

   @Override
   public void deactivate() {
      // Mutes this tab, releases the keys it holds and clears any touch focus held by the stage.
      audible = false;
      SoundManager.getInstance().setTabAudible(false);
      if (this.app != null) this.app.releaseKeys();
      if (this.app != null && this.app.canvas != null && this.app.canvas.stage != null) {
         this.app.canvas.stage.cancelTouchFocus();
      }

   }

   @Override
   public void pause() {
      if (this.app != null) this.app.pause();
   }

   @Override
   public void resume() {
      if (this.app != null) this.app.resume();
   }

   public static boolean localPartyPeer(String name) {
      // True for a name listed in the roster for the same server, excluding this player's own
      // name.
      return syncEnabled() && Session.gI().isConnected() && LocalPartyRoster.contains(Session.gI().x6ServerIdentity, name) && !name.equals(Char.gI().name);
   }

   @Override
   public int fps() {
      return PerformanceSettings.fps();
   }

   @Override
   public boolean stopped() {
      return stop;
   }

   @Override
   public void dispose() {
      // stop is raised first so no later frame runs while the roster entry, session, prefetching
      // and app are shut down.
      stop = true;
      LocalPartyRoster.remove(slot);
      Session.gI().close();
      AssetPrefetch.stop();
      if (this.app != null) {
         this.app.dispose();
      }

   }
}

/*
 * Tracks the coin offers shown to the current character and the popups that present them. update
 * is polled while the given screen is current. It resets everything when the character id changes,
 * refreshes the offer list every 30 seconds, and steps down through older capability messages when
 * no list arrives. It also opens the login popup through open. Server replies come in through read
 * for the offer list, result for a purchase status and readHinata for an asset descriptor; that
 * bundle loads on one daemon worker and is published only if no reset happened meanwhile. Popups
 * call active, pending, remaining and purchase, and only one purchase may be pending at a time.
 */
package valvonix;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class CoinCharacterOffers {
   /**
    * Offer list filled by CoinOfferWire.read; reset swaps in an empty one when the character
    * changes.
    */
   private CoinOfferState<Item> state = new CoinOfferState();
   /**
    * Integer.MIN_VALUE stands for no character, so the first update with a real id runs reset.
    */
   private int character = Integer.MIN_VALUE;
   /**
    * nanoTime of the next periodic request; zero after reset makes the next update send one at
    * once.
    */
   private long nextRequest;
   /**
    * nanoTime deadline for an answer to the last capability message, zero when none is awaited;
    * while it is set, request sends nothing.
    */
   private long legacyFallback;
   /**
    * Set once the step-down has sent the legacy form, so the next deadline sends the final form
    * and stops.
    */
   private boolean fallbackV1;
   private CoinOfferPopup popup;
   private long nextHinata;
   /**
    * These volatile fields are read by the UI thread without the lock, and are written under the
    * lock in reset, readHinata and the worker.
    */
   private volatile HinataRemoteAssets.Descriptor hinataSignal;
   private volatile HinataRemoteAssets.Bundle hinataAssets;
   private volatile int hinataGeneration;
   /**
    * True from the moment a descriptor is accepted until the matching load publishes; guarded by
    * this.
    */
   private boolean hinataLoading;
   private static final Executor HINATA_WORKER = Executors.newSingleThreadExecutor((target) -> {
      Thread thread = new Thread(target, "Hinata-assets");
      thread.setDaemon(true);
      return thread;
   });
   /**
    * Key of a purchase sent but not yet settled; it blocks further purchases and shortcut opening.
    */
   private String pending;
   private long pendingAt;
   /**
    * Set by result so that the next read clears pending; the popup leaves its sending state only
    * once a fresh list follows the status.
    */
   private boolean resultSeen;

   /**
    * Returns every field to its starting state; the offer request goes out on the next update,
    * while the Hinata request waits one second.
    */
   public void reset() {
      this.state = new CoinOfferState<>();
      this.character = Integer.MIN_VALUE;
      this.nextRequest = 0L;
      this.legacyFallback = 0L;
      this.fallbackV1 = false;
      this.pending = null;
      this.resultSeen = false;
      this.popup = null;
      this.nextHinata = System.nanoTime() + 1000000000L;
      // Bumping the generation discards any asset load still running for the previous character.
      synchronized(this) {
         ++this.hinataGeneration;
         this.hinataSignal = null;
         this.hinataAssets = null;
         this.hinataLoading = false;
      }
   }

   /**
    * Does nothing unless src is the current screen, so requests and popups are handled only while
    * it is shown.
    */
   public void update(GameSrc src, boolean panelAllowed) {
      if (DataCenter.gI().currentScreen != src) {
         return;
      }
      final int idEntity = Char.gI().idEntity;
      if (this.character != idEntity) {
         this.reset();
         this.character = idEntity;
      }
      final long nanoTime = System.nanoTime();
      // Without an answer, retry with the older capability and finally give up.
      if (this.legacyFallback != 0L && nanoTime >= this.legacyFallback) {
         // Trace with a request at t: at t+2s no list has arrived, so the legacy form goes out
         // with a new deadline at t+4s. At t+4s the final form is sent and legacyFallback returns
         // to zero with no further deadline.
         if (this.fallbackV1) {
            this.legacyFallback = 0L;
            this.sendCapability(false);
         } else {
            this.fallbackV1 = true;
            this.legacyFallback = nanoTime + 2000000000L;
            this.sendCapability(true);
         }
      }
      if (nanoTime >= this.nextRequest) {
         this.request();
         this.nextRequest = nanoTime + 30000000000L;
      }
      // A purchase unsettled for 15 seconds is dropped so purchases are not blocked for good, and
      // the list is asked for again.
      if (this.pending != null && nanoTime - this.pendingAt >= 15000000000L) {
         this.pending = null;
         this.request();
      }
      // Forget the popup once it is no longer focused; it is not closed here.
      if (this.popup != null && src.focused() != this.popup) {
         this.popup = null;
      }
      if (this.popup != null) {
         final CoinOfferState.Offer current = this.state.find(this.popup.key());
         // Close the popup when its offer has gone, is unavailable at this level, or has a new
         // revision or price, so a purchase never goes out on terms the player did not see.
         if (current == null || !this.state.available(current, nanoTime, Char.gI().level()) || current.revision != this.popup.revision() || current.price != this.popup.price()) {
            this.popup.close();
            this.popup = null;
         }
      }
      // The login offer is eligible only when the caller allows the panel and the login panel is
      // ready; the Hinata request below runs on every update either way.
      final CoinOfferState.Offer popupOffer = this.state.loginOffer(nanoTime, Char.gI().level(), panelAllowed && src.loginPanelReady());
      this.requestHinata();
      if (popupOffer != null) {
         this.open(src, popupOffer, null);
         if (this.popup != null && src.focused() == this.popup) {
            src.timedLoginPopup(this.popup);
         }
      }
   }

   /**
    * Asks for the asset descriptor at most every 30 seconds, only while connected, and only until
    * one has been received.
    */
   private void requestHinata() {
      if (!Session.gI().isConnected()) {
         return;
      }
      final long nanoTime = System.nanoTime();
      if (this.hinataSignal == null && nanoTime >= this.nextHinata) {
         this.nextHinata = nanoTime + 30000000000L;
         try {
            CoinOfferWire.hinataCapability().send();
         } catch (Exception e) {
            Utils.println(e);
         }
      }
   }

   /**
    * Only the first descriptor per character is accepted. The captured generation lets the worker
    * skip the load if reset ran before it started, and drop the result if reset ran during it. If
    * loading fails, the bundle stays null and the descriptor stays set, so nothing more is
    * requested and hinataPopup uses the bundled assets.
    */
   public synchronized void readHinata(Message message) throws IOException {
      if (this.hinataSignal != null || this.hinataLoading) {
         return;
      }
      final HinataRemoteAssets.Descriptor descriptor = HinataRemoteAssets.Descriptor.read(message.reader);
      this.hinataSignal = descriptor;
      this.hinataLoading = true;
      final int hinataGeneration = this.hinataGeneration;
      HINATA_WORKER.execute(() -> {
         HinataRemoteAssets.Bundle loaded = null;
         try {
            if (hinataGeneration == this.hinataGeneration) {
               loaded = HinataRemoteAssets.load(descriptor);
            }
         } catch (Exception e) {
            System.out.println("[Hinata] Remote assets unavailable; using fallback");
         }
         synchronized (this) {
            if (hinataGeneration == this.hinataGeneration) {
               this.hinataAssets = loaded;
               this.hinataLoading = false;
            }
         }
      });
   }

   public boolean hasOffers() {
      return this.state.next(System.nanoTime(), Char.gI().level(), false) != null;
   }

   public boolean hasHinataOffer() {
      final CoinOfferState.Offer offer;
      return (offer = this.state.find("after_first_topup")) != null
            && this.state.available(offer, System.nanoTime(), Char.gI().level());
   }

   /**
    * Works only when src itself has focus, so no popup is already over it; it also asks for a
    * fresh list.
    */
   public void reopen(GameSrc src) {
      if (src.focused() != src) {
         return;
      }
      this.request();
      final CoinOfferState.Offer next;
      if ((next = this.hasHinataOffer() ? this.state.find("after_first_topup") : this.state.next(System.nanoTime(), Char.gI().level(), false)) != null) {
         this.openShortcut(src, next.key);
      }
   }

   /**
    * Fills keys with the offers on hand for the HUD's icons, those already in keys first, and
    * returns their count.
    */
   int hudKeys(String[] keys) {
      return this.state.shortcuts(System.nanoTime(), Char.gI().level(), keys);
   }

   void openShortcut(GameSrc src, String key) {
      if (src.focused() != src || this.pending != null) {
         return;
      }
      final CoinOfferState.Offer offer;
      if ((offer = this.state.find(key)) != null && this.active(offer)) {
         this.open(src, offer, null);
      }
   }

   /**
    * Fills keys with the shortcut keys and returns their count, making sure current is among them.
    * With a 5-slot array, if shortcuts returns 3 keys without current, current goes to slot 3 and
    * 4 is returned.
    */
   int dockKeys(String current, String[] keys) {
      int count = this.state.shortcuts(System.nanoTime(), Char.gI().level(), keys);
      for (int index = 0; index < count; ++index) {
         if (current.equals(keys[index])) {
            return count;
         }
      }
      // The shown offer always keeps a slot, replacing the last one when the dock is full.
      if (count == keys.length) {
         keys[count - 1] = current;
      } else {
         keys[count++] = current;
      }
      return count;
   }

   /**
    * Only the tracked popup, while it has focus and nothing is pending, may switch offers; the new
    * popup takes over the old one's dock and position.
    */
   void openDockOffer(CoinOfferPopup owner, String key) {
      if (this.popup != owner || owner.parent.focused() != owner || this.pending != null) {
         return;
      }
      final CoinOfferState.Offer offer;
      if ((offer = this.state.find(key)) != null && this.active(offer) && owner.parent instanceof GameSrc) {
         this.open((GameSrc)owner.parent, offer, owner);
      }
   }

   /**
    * Widths below 179 give no popup. The remote bundle is used when its layout fits the reward
    * count; otherwise the bundled assets are tried, and null is returned if those are missing or
    * also too small.
    */
   CoinOfferPopup hinataPopup(GameSrc src, CoinOfferState.Offer<Item> offer) {
      int width = HinataOfferGeometry.widthFor(DataCenter.gI().widthScreen, DataCenter.gI().heightScreen);
      if (width < CoinOfferTanThuLayout.MIN_WIDTH) {
         return null;
      }
      HinataRemoteAssets.Bundle assets = this.hinataAssets;
      HinataOfferGeometry geometry = assets == null ? null : new HinataOfferGeometry(assets.layout, width);
      if (geometry == null || !geometry.fits(offer.rewards.size())) {
         assets = HinataRemoteAssets.bundled();
         if (assets == null) {
            return null;
         }
         geometry = new HinataOfferGeometry(assets.layout, width);
      }
      if (!geometry.fits(offer.rewards.size())) {
         return null;
      }
      return new CoinOfferPopup(src, this, offer, assets, geometry);
   }

   /**
    * The popup becomes the tracked one, and popupOpened is counted, only if showPopup gave it
    * focus.
    */
   private void open(GameSrc src, CoinOfferState.Offer<Item> offer, CoinOfferPopup owner) {
      final CoinOfferPopup created;
      if ((created = this.hinataPopup(src, offer)) == null) {
         return;
      }
      if (owner != null) {
         created.inheritDock(owner);
         owner.close();
      }
      src.showPopup(created);
      if (src.focused() == created) {
         this.popup = created;
         this.state.popupOpened();
      }
   }

   /**
    * Sends the newest capability form and starts the 2-second deadline that update uses for the
    * step-down; a send failure is only logged and the deadline still runs.
    */
   public void request() {
      if (this.legacyFallback != 0L) {
         return;
      }
      this.fallbackV1 = false;
      this.legacyFallback = System.nanoTime() + 2000000000L;
      try {
         CoinOfferWire.quantityCapability().send();
      } catch (Exception e) {
         Utils.println(e);
      }
   }

   private void sendCapability(boolean legacy) {
      try {
         CoinOfferWire.capability(legacy).send();
      } catch (Exception e) {
         Utils.println(e);
      }
   }

   /**
    * Any offer list ends the step-down.
    */
   public void read(Message message) throws IOException {
      CoinOfferWire.read(this.state, message, System.nanoTime());
      this.legacyFallback = 0L;
      if (this.resultSeen) {
         this.pending = null;
         this.resultSeen = false;
      }
   }

   /**
    * With no purchase pending nothing is shown. Insufficient coin and success each have their own
    * message, any other status is placed in the text, and a fresh list is then requested.
    */
   public void result(Message message) throws IOException {
      final String status = CoinOfferWire.status(message);
      if (this.pending == null) {
         return;
      }
      this.resultSeen = true;
      final String text;
      if ("INSUFFICIENT_COIN".equals(status)) {
         text = "S\u1ed1 d\u01b0 c\u1ee7a em y\u00eau kh\u00f4ng \u0111\u1ee7";
      } else if (CoinOfferWire.success(status)) {
         text = "Mua g\u00f3i qu\u00e0 th\u00e0nh c\u00f4ng.";
      } else {
         text = "Kh\u00f4ng th\u1ec3 mua g\u00f3i qu\u00e0 (" + status + "). \u0110ang c\u1eadp nh\u1eadt.";
      }
      GameSrc.gI().showMessage(text, -256);
      this.request();
   }

   /**
    * Compares the held offer with the latest one under the same key by revision and price, and
    * checks that it is still available at the character's level.
    */
   public boolean active(CoinOfferState.Offer<Item> offer) {
      final CoinOfferState.Offer current;
      return (current = this.state.find(offer.key)) != null
            && current.revision == offer.revision
            && current.price == offer.price
            && this.state.available(current, System.nanoTime(), Char.gI().level());
   }

   public long remaining(CoinOfferState.Offer<Item> offer) {
      return Math.max(0L, offer.expiresAt - this.state.now(System.nanoTime()));
   }

   public boolean pending(String key) {
      return key.equals(this.pending);
   }

   /**
    * The message is built before pending is set, so a build failure leaves nothing pending;
    * pendingAt starts the 15-second timeout in update. Returns true only once the message has been
    * sent.
    */
   public boolean purchase(CoinOfferState.Offer<Item> offer) {
      if (this.pending == null && this.active(offer)) {
         try {
            final Message message = CoinOfferWire.purchase(offer.key, offer.revision);
            this.pending = offer.key;
            this.resultSeen = false;
            this.pendingAt = System.nanoTime();
            message.send();
            return true;
         } catch (Exception e) {
            this.pending = null;
            Utils.println(e);
            return false;
         }
      }
      return false;
   }
}

/*
 * Shows one offer as a dialog: its rewards in a paged grid of cells, a price button, a title strip
 * that drags the dialog, and a column of shortcuts to other offers on its left. Every update
 * rebuilds the shortcut keys through the owning CoinCharacterOffers and relabels the buy button
 * from its pending and active checks. A buy needs two taps, and the second goes to purchase.
 * Positions come from the skin's layout and the geometry, and rewards are copied into display so
 * preview levels can be set without changing the offer's items.
 */
package valvonix;

import java.util.Vector;

public final class CoinOfferPopup extends PriviRio_Dialog {
   private final CoinCharacterOffers owner;
   private final CoinOfferState.Offer<Item> offer;
   private final HinataOfferGeometry geometry;
   private final HinataRemoteAssets.Bundle skin;
   /**
    * Room for LIMIT shortcuts plus this offer's own key; only the first dockCount entries are
    * valid.
    */
   private final String[] dockKeys = new String[1 + CoinOfferDock.LIMIT];
   private int dockCount;
   private int grabX;
   private int grabY;
   /**
    * A press becomes exactly one of a drag, a shortcut press or a normal dialog press, and
    * pressedDock keeps the pressed key until release.
    */
   private boolean dragging;
   private String pressedDock;
   private PriviRio_ScrollList[] slots;
   /**
    * Reward copies carrying the preview levels, indexed by page times page size plus slot.
    */
   private final Item[] display;
   private final PriviRio_Button buy;
   private final PriviRio_Button pageButton;
   /**
    * Index of the selected cell on the current page, or -1 for none.
    */
   private int selected = -1;
   private int page;
   /**
    * Set by the first buy tap; confirmAt times both the minimum gap before the second tap and the
    * 15-second expiry.
    */
   private boolean confirm;
   private long confirmAt;

   public long price() {
      return this.offer.price;
   }

   public String key() {
      return this.offer.key;
   }

   public long revision() {
      return this.offer.revision;
   }

   CoinOfferPopup(
      MainScreen origin,
      CoinCharacterOffers owner,
      CoinOfferState.Offer<Item> offer,
      HinataRemoteAssets.Bundle skin,
      HinataOfferGeometry geometry
   ) {
      this.skin = skin;
      this.geometry = geometry;
      this.parent = origin;
      this.owner = owner;
      this.offer = offer;
      this.frameStyle = 2;
      // Resize comes first because the skin layout and geometry positions below depend on width
      // and height.
      this.setSize(geometry.width, geometry.height);
      int buttonY = skin.layout.y(1, this.height);
      this.buy = this.addButton(skin.layout.x(1, this.width), buttonY, this.priceLabel(), this, 1000, 15);
      this.buy.setSize(100, 22);
      // Re-clamps the current position for the new size.
      this.moveTo(this.cx, this.cy);
      // owner is already set above, which refreshDock needs because it calls into it.
      this.refreshDock();
      this.display = new Item[offer.rewards.size()];

      for (int index = 0; index < this.display.length; index++) {
         this.display[index] = offer.rewards.get(index).copy();
         this.display[index].effectLevel = offer.previews[index];
      }

      // A page button exists only when the rewards need more than one page, so later code checks
      // it for null.
      this.pageButton = this.display.length > this.pageSize()
         ? this.addButton(geometry.pageX, buttonY, "", this, 1002, 15)
         : null;
      if (this.pageButton != null) {
         this.pageButton.setSize(geometry.pageWidth, 22);
         this.updatePageLabel();
      }

      this.touchArea = new PriviRio_ScrollList((byte) 0, 0, 0, this.width, 24, 1, 1);
      this.touchArea.parent = this;
      this.grid();
   }

   /**
    * Clamps through CoinOfferDock so the shortcut column fits to the left of the dialog.
    */
   void moveTo(int x, int y) {
      DataCenter data = DataCenter.gI();
      this.setXY(CoinOfferDock.x(x, data.widthScreen, this.width), CoinOfferDock.y(y, data.heightScreen, this.height));
   }

   /**
    * Also runs on every update, so the column follows offer availability while keeping this
    * offer's key.
    */
   private void refreshDock() {
      if (this.dockCount == 0) {
         this.dockKeys[0] = this.offer.key;
      }
      this.dockCount = this.owner.dockKeys(this.offer.key, this.dockKeys);
   }

   /**
    * Used when a shortcut opens another offer: the old column and position carry over, then the
    * keys are refreshed for this offer.
    */
   void inheritDock(CoinOfferPopup incoming) {
      System.arraycopy(incoming.dockKeys, 0, this.dockKeys, 0, this.dockKeys.length);
      this.dockCount = incoming.dockCount;
      this.refreshDock();
      this.moveTo(incoming.cx, incoming.cy);
   }

   @Override
   public boolean pointerPressed(int x, int y) {
      this.dragging = false;
      this.pressedDock = null;
      int slot = CoinOfferDock.slot(x, y, this.cx, this.stackTop(), this.dockKeys, this.dockCount, this.offer.key);
      if (slot >= 0) {
         this.pressedDock = this.dockKeys[slot];
         return true;
      }
      int localX = x - this.cx;
      int localY = y - this.cy;
      // Pressing the title strip, left of the close button, starts dragging the popup.
      if (localX >= 0 && localX < Math.min(this.width - 38, this.skin.layout.x(0, this.width)) && localY >= 0 && localY < 24) {
         this.dragging = true;
         this.grabX = localX;
         this.grabY = localY;
         // Dragging cancels a first buy tap, the item info and the selection.
         this.confirm = false;
         this.popup = null;
         this.selected = -1;
         return true;
      }
      return super.pointerPressed(x, y);
   }

   @Override
   public boolean pointerDragged(int x, int y) {
      if (this.dragging) {
         this.moveTo(x - this.grabX, y - this.grabY);
      } else if (this.pressedDock == null) {
         super.pointerDragged(x, y);
      }
      return true;
   }

   @Override
   public boolean pointerReleased(int x, int y) {
      if (this.dragging) {
         this.dragging = false;
         this.moveTo(this.cx, this.cy);
         return true;
      }
      if (this.pressedDock != null) {
         String key = this.pressedDock;
         this.pressedDock = null;
         int slot = CoinOfferDock.slot(x, y, this.cx, this.stackTop(), this.dockKeys, this.dockCount, this.offer.key);
         // A shortcut opens only if the press is released over a slot that still holds the pressed
         // key and that key is not this offer.
         if (slot >= 0 && !this.offer.key.equals(key) && key.equals(this.dockKeys[slot])) {
            this.owner.openDockOffer(this, key);
         }
         return true;
      }
      return super.pointerReleased(x, y);
   }

   /**
    * The column starts DROP below the dialog's top and is moved up if it would pass the screen
    * bottom.
    */
   private int stackTop() {
      return CoinOfferDock.top(this.cy, DataCenter.gI().heightScreen, this.dockKeys, this.dockCount, this.offer.key);
   }

   private void drawDock(Graphics graphics) {
      // Shortcuts are drawn only while this dialog has focus; when drawGift returns false a plain
      // icon is drawn instead.
      if (this.parent.focused() != this) {
         return;
      }
      int top = this.stackTop();
      int localY = top - this.cy;

      for (int index = 0; index < this.dockCount; index++) {
         int size = CoinOfferDock.size(this.dockKeys[index], this.offer.key);
         int localX = CoinOfferDock.left(this.cx, size) - this.cx;
         int half = size / 2;
         if (!HinataHudButton.drawGift(graphics, localX + half, localY + half, size)) {
            PriviRio_Sprites.drawIcon(graphics, 716, 0, localX + half - 10, localY + half - 10, 20);
         }
         localY += size + CoinOfferDock.GAP;
      }
   }

   @Override
   public PriviRio_Button createCloseButton() {
      return this.addButton(this.skin.layout.x(0, this.width), this.skin.layout.y(0, this.height), "", this, -7, 6);
   }

   private String priceLabel() {
      return Utils.numberFormat(this.offer.price) + " coin";
   }

   private int pageSize() {
      return this.geometry.capacity;
   }

   /**
    * Ceiling division: 10 rewards at capacity 8 give 2 pages.
    */
   private int pageCount() {
      return (this.display.length + this.pageSize() - 1) / this.pageSize();
   }

   private void updatePageLabel() {
      if (this.pageButton != null) {
         this.pageButton.text = this.page + 1 + "/" + this.pageCount();
      }
   }

   private void grid() {
      // The last page holds only the remainder, for example 2 cells for 10 rewards on page 1 at
      // capacity 8; rebuilding clears the selection, the confirm and the item info.
      int count = Math.min(this.pageSize(), this.display.length - this.page * this.pageSize());
      this.slots = new PriviRio_ScrollList[count];

      for (int index = 0; index < count; index++) {
         this.slots[index] = new PriviRio_ScrollList((byte)1, this.geometry.x(index, count), this.geometry.y(index, count), 30, 30, 1, 1);
      }

      this.selected = -1;
      this.confirm = false;
      this.popup = null;
   }

   @Override
   public void onTouch(PriviRio_Action itemMenu, int x, int y) {
      if (this.parent instanceof GameSrc) {
         ((GameSrc)this.parent).loginPopupInteracted(this);
      }

      super.onTouch(itemMenu, x, y);
      if (itemMenu.id == 1002) {
         this.page = (this.page + 1) % this.pageCount();
         this.grid();
         this.updatePageLabel();
         this.refresh();
      } else if (itemMenu.id == 300) {
         this.selected = (Integer)itemMenu.data;
         if (this.selected >= 0 && this.selected < this.slots.length) {
            this.popup = createItemTooltip(this, this.slots[this.selected].cx + 32, this.slots[this.selected].cy, 30, this.display[this.page * this.pageSize() + this.selected].copy());
         }
      } else if (itemMenu.id == 1000 && !this.owner.pending(this.offer.key) && this.owner.active(this.offer)) {
         // Buying takes a second tap, ignored if it follows the first too quickly.
         if (!this.confirm) {
            this.confirm = true;
            this.confirmAt = System.nanoTime();
         } else if (System.nanoTime() - this.confirmAt >= 350000000L
            && this.owner.purchase(this.offer)) {
            this.confirm = false;
         }
      }
   }

   @Override
   public Vector touchZones() {
      Vector menu = new Vector();

      for (int index = 0; index < this.slots.length; index++) {
         // Each cell's action carries its index, which onTouch reads back for id 300.
         menu.addElement(this.slots[index].createTaggedAction(300, this, Integer.valueOf(index)));
      }

      menu.addElement(this.touchArea.createAction(-9999, this));
      return menu;
   }

   @Override
   public void onCommand(int keyTemp, Object p) {
   }

   @Override
   public void onCommandFrom(int keyTemp, Object p, PriviRio_ActionSource menuItem) {
   }

   private void text(Graphics graphics, String text, int y, int colour) {
      // Text is cut to the dialog width less 24 pixels, using the regular font's measure.
      text = CoinOfferLayout.fit(text, this.width - 24, new CoinOfferLayout.Measure() {
         @Override
         public int width(String value) {
            return mFont.getWidth(mFont.defaultFont, value);
         }
      });
      mFont.drawString(mFont.defaultFont, graphics, text, this.width / 2, y, 2, colour);
   }

   @Override
   public void paint(Graphics graphics) {
      // Falls back from this skin's image to the bundled image, then to a plain filled box with a
      // title.
      if (!CoinOfferTanThuPreview.drawSkin(graphics, this.skin.png, this.width, this.height)) {
         HinataRemoteAssets.Bundle fallback = HinataRemoteAssets.bundled();
         if (fallback == null || !CoinOfferTanThuPreview.drawSkin(graphics, fallback.png, this.width, this.height)) {
            graphics.setColor(2629662);
            graphics.fillRect(0, 0, this.width, this.height);
            this.text(graphics, "Ưu đãi cùng Hinata", 4, -6489);
         }
      }

      for (int index = 0; index < this.slots.length; index++) {
         drawRewardWithoutLevel(
            graphics,
            this.slots[index].cx,
            this.slots[index].cy,
            this.display[this.page * this.pageSize() + index],
            this.selected == index
         );
      }

      // An offer that ends shows the time it has left.
      if (this.offer.expiresAt != 0L) {
         this.text(graphics, "Còn " + ActivityContent.time((int) Math.min(Integer.MAX_VALUE, this.owner.remaining(this.offer) / 1000L)), 18, -1);
      }
      this.drawDock(graphics);
   }

   @Override
   public void update() {
      this.refreshDock();
      for (PriviRio_ScrollList slot : this.slots) {
         slot.update();
      }

      // An unanswered first tap lapses after 15 seconds.
      if (this.confirm && System.nanoTime() - this.confirmAt > 15000000000L) {
         this.confirm = false;
      }

      // Label precedence: sending state first, then an offer no longer active, then waiting for
      // the second tap, otherwise the price.
      this.buy.text = this.owner.pending(this.offer.key) ? "Đang gửi..." : (!this.owner.active(this.offer) ? "Cập nhật" : (this.confirm ? "Xác nhận" : this.priceLabel()));
   }
}

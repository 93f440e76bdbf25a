/*
 * Base type for drawable objects on the map: subclasses supply their bounding box, painting, kind
 * and labels, and this class derives facing, busy state, the centre point and whether a point is
 * walkable from the shared fields dir, status, cx and the GameSrc map limits.
 */
package valvonix;

import java.util.Comparator;
import java.util.Vector;

public abstract class Entity extends PriviRio_Positioned {
	public int moveSpeed = 10;
	public int idEntity;

	public byte dir;

	public byte status;

	public byte idleTicks;

	public byte frameIndex;

	public boolean visible;

	public Vector children = new Vector();

	public static Comparator comparator = new PriviRio_EntityComparator();

	double caveDrawLevel;
	short spriteX, spriteY;

	int igen;

	abstract public int getLeft();

	abstract public int getRight();

	abstract public int getTop();

	abstract public int getBottom();


	abstract public void paintBack(Graphics g);

	abstract public void paintFront(Graphics g);

	abstract public int getKind();

	abstract public String getName();

	abstract public String getTitle();

	abstract public String getTooltip();

	/**
	 * dir 2 means facing right; setDir stores 2 when this entity lies left of the other one, and 3
	 * otherwise.
	 */
	public boolean isFacingRight() {
		return dir == 2;
	}


	/**
	 * Status values 4, 5 and 6 count as busy, so setIdle leaves them unchanged; any other status
	 * becomes 1 with idleTicks reset.
	 */
	public boolean isBusy() {
		return status == 4 || status == 5 || status == 6;
	}

	public void setDir(Entity entity) {
		if (entity != null) {
			this.dir = (byte) (this.cx < entity.cx ? 2 : 3);
		}
	}

	public void setIdle() {
		if (status != 4 && status != 5 && status != 6) {
			idleTicks = 0;
			status = 1;
		}
	}

	public void onUpdate() {
	}

	public int getCenterX() {
		// Integer division truncates, so left 10 and right 15 give a centre of 12.
		return getLeft() + (getRight() - getLeft()) / 2;
	}

	public int getCenterY() {
		return getTop() + (getBottom() - getTop()) / 2;
	}

	public boolean canMoveTo(int x, int y) {
		Char me;
		// A Char that has a target, is not me, or is auto-training with an auto target skips every
		// bounds and HUD check.
		if (this instanceof Char && ((me = (Char) this).target != null || !me.isMe() || SettingsTab.gI().autoTrain && GameSrc.gI().focusTarget != null)) {
			return true;
		}
		// Points within 10 pixels of the left, right or bottom map edge, or above y 30, are
		// refused.
		if (x < 10 || y < 30 || x > GameSrc.gI().maxX - 10 || y > GameSrc.gI().maxY - 10) {
			return false;
		}
		// the top-left and top-right screen corners are reserved for the HUD
		if ((x < 125 && y < 70)
				|| (x > GameSrc.gI().maxX - 100 && y < 100)
				|| GameSrc.gI().hud.contains(x, y)
				) {
			return false;
		}
		return true;
	}
}

/*
 * Draws a ground marker under a target entity, choosing the image, the rx value and a vertical
 * offset from the target mob's template and id. When atMobFoot is set, the marker is drawn at the
 * mob's own position. Otherwise it is drawn at its own position, moved down to the entity found
 * there. Its bounds are all zero.
 */
package valvonix;

public class PriviRio_TargetMarker extends Entity {
    public boolean markerShown;

    private Entity target;
    /**
     * When set and the target is a mob, the marker follows the mob instead of using its own
     * position.
     */
    boolean atMobFoot;

    public PriviRio_TargetMarker(boolean shown, int x, int y, Entity target) {
        this.setXY(x, y);
        this.markerShown = shown;
        this.target = target;
    }

    /**
     * Lets one marker be reused for a new target; it also clears atMobFoot and the inherited ipx,
     * ipy and igen.
     */
    public void reset(boolean shown, int x, int y, Entity target) {
        this.setXY(x, y);
        this.markerShown = shown;
        this.target = target;
        this.atMobFoot = false;
        ipx = 0;
        ipy = 0;
        igen = 0;
    }

    @Override
    public int getLeft() {
        return 0;
    }

    @Override
    public int getRight() {
        return 0;
    }

    @Override
    public int getTop() {
        return 0;
    }

    @Override
    public int getBottom() {
        return 0;
    }

    @Override
    public void paintBack(Graphics g) {
        Char targetChar;
        // Nothing is drawn while effects are disabled. A Char target also needs to be the local
        // one or not invisible, and must not be hidden; other targets only need effects to be on.
        if (!Utils.hideOptionalEffects()
                && (!(this.target instanceof Char) || ((targetChar = (Char) this.target)
                .isMe() || !targetChar.invisible) && !targetChar.isHidden())) {
            // Default image, rx and offset, used for players and for mobs that no case below
            // matches.
            int frameIdx = 642;
            int rx = 100;
            int ry = 0;
            // Some mobs use a different marker image, size or offset
            if (this.target instanceof Mob) {
                Mob mob = (Mob) this.target;
                // Cases are tested in order and the first match wins; for example, mob id 163 uses
                // image 21 with rx 62 and moves up 5 pixels.
                if (mob.getMobTemplate().indexData == 255) {
                    rx = 120;
                } else if (mob.getMobTemplate().indexData == 256) {
                    frameIdx = 21;
                    rx = 75;
                } else if (mob.levelBoss != 8 && mob.id != 265 && mob.id != 266
                        && mob.id != 263 && mob.id != 276 && mob.id != 278) {
                    if (mob.id == 163) {
                        frameIdx = 21;
                        rx = 62;
                        ry = ry - 5;
                    } else if (mob.id == 188) {
                        frameIdx = 21;
                        ry -= 2;
                    } else if (mob.id != 179 && mob.id != 173 && mob.id != 183
                            && mob.id != 273 && mob.id != 275 && mob.id != 277
                            && mob.id != 274) {
                        if (mob.id != 180 && mob.id != 120 && mob.id != 66
                                && mob.id != 176 && mob.id != 121 && mob.id != 182
                                && mob.id != 262) {
                            if (mob.id != 166 && mob.id != 178 && mob.id != 185
                                    && mob.id != 97 && mob.id != 264) {
                                if (mob.id == 189) {
                                    frameIdx = 21;
                                    rx = 88;
                                } else if (mob.id == 190) {
                                    frameIdx = 21;
                                    rx = 130;
                                } else if (mob.id == 192) {
                                    frameIdx = 21;
                                    rx = 110;
                                } else if (mob.id == 193) {
                                    frameIdx = 21;
                                    rx = 115;
                                } else if (mob.id >= 285 && mob.id <= 289) {
                                    rx = 105;
                                } else if (mob.id == 172 || mob.id == 178
                                        || mob.id == 236
                                        || mob.levelBoss == 9
                                        || mob.getMobTemplate().category == 3
                                        && (!GameSrc.gI().isEventMap()
                                        || GameSrc.gI().getMapTemplate().type == 16)) {
                                    // Besides the listed ids and boss level 9, category 3 mobs use
                                    // image 21 outside event maps or on maps of type 16, keeping
                                    // the default rx.
                                    frameIdx = 21;
                                }
                            } else {
                                frameIdx = 21;
                                rx = 70;
                            }
                        } else {
                            frameIdx = 21;
                            rx = 62;
                            ry -= 2;
                        }
                    } else {
                        frameIdx = 21;
                        rx = 52;
                    }
                } else {
                    // Reached for boss level 8 and ids 263, 265, 266, 276 and 278, which keep the
                    // default image with rx 120, as template index 255 does.
                    rx = 120;
                }
            }

            if (this.atMobFoot && this.target instanceof Mob) {
                Mob mob = (Mob) this.target;
                // The mob's marker is skipped while the mob is hidden, in mode 2, has a positive
                // timer or is in status 4 or 6; ry is not applied on this path.
                if (!mob.hidden && mob.mode != 2 && mob.timer <= 0 && mob.status != 4
                        && mob.status != 6) {
                    UiArtPanels.drawScaled(g, frameIdx, 0, mob.cx, mob.cy, rx, (byte) 3);
                }
            } else {
                // The marker's own cy is replaced by the cy of the entity found at its position,
                // so the move carries over into later paints.
                XYEntity ground = Char.groundAt(this.cx, this.cy);
                if (ground != null) {
                    this.cy = ground.cy;
                }

                UiArtPanels.drawScaled(g, frameIdx, 0, this.cx, this.cy + ry, rx, (byte) 3);
            }

        }
    }

    @Override
    public int getKind() {
        // Marker kind is fixed at 4, independent of any template or data.
        return 4;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getTooltip() {
        return null;
    }

    @Override
    public void paintFront(Graphics g) {
    }
}

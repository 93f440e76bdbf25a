/*
 * Drives cast effects, summons, mounts, wings and costumes through MessageDispatcher and GameSrc.
 * Each test feeds server messages built with WorldTest.message, then ticks or paints the game and
 * checks the state left on Char, GameSrc or DataCenter. setUp places the local character (id 1000)
 * at 300,400 on map 1, marks the session connected and empties the outgoing queue, so checks on
 * sent requests see only what the test causes. DataCenter and system properties are shared between
 * tests, so tests that replace them restore them in finally blocks. The helpers svp1, smv1, looks
 * and appearance build the binary blocks and rows the tests send.
 */
package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** Cast effects, summons, mounts and auto-mount, wings and talisman levels, through the dispatcher and the game screen. */
public class VisualsTest {
    @Before
    public void setUp() {
        DataCenter.gI().widthScreen = 480;
        DataCenter.gI().heightScreen = 320;
        Char me = new Char();
        me.idEntity = 1000;
        me.setXY(300, 400);
        me.hp = me.hpFull = 100;
        Char.setMe(me);
        GameSrc.gI().loadMap(1, 0, 1600, 640, null);
        GameSrc.gI().treoQuai.endWorldRefresh(true);
        Session.gI().isConnected = true;
        new Message(Session.HANDSHAKE).send();
        // The handshake is sent first and then drained, so PendingRequests.outgoing starts empty
        // in every test.
        PendingRequests.outgoing.clear();
    }

    /**
     * Each call uses a fresh MessageDispatcher, so no dispatcher state carries from one message to
     * the next.
     */
    static void dispatch(byte cmd, WorldTest.Body body) throws IOException {
        new MessageDispatcher().onMessage(WorldTest.message(cmd, body));
    }

    /** An SVP1 block with one binding of the kind (0 mob, 2 summon) and its animation states. */
    static void svp1(DataOutputStream d, int kind, int id, String anchor, String... states) throws IOException {
        // The body goes into its own buffer first because its byte count must precede it: the last
        // write puts the SVP1 tag, then raw.size(), then the bytes.
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(raw);
        b.writeByte(1); b.writeShort(1);
        // One binding: the kind, the id, the name rig_<id>, a 64-character string and rig_<id>
        // again.
        b.writeByte(kind); b.writeInt(id); b.writeUTF("rig_" + id); b.writeUTF("ab".repeat(32)); b.writeUTF("rig_" + id);
        b.writeUTF("rig/rig.json"); b.writeByte(0); b.writeUTF("3.8.99"); b.writeLong(1);
        // Four floats precede the anchor name; the tests change only the anchor and the state
        // list.
        b.writeFloat(0); b.writeFloat(0); b.writeFloat(0.5f); b.writeFloat(1); b.writeUTF(anchor);
        b.writeByte(states.length);
        // Each state is written as a pair of equal strings.
        for (String s : states) { b.writeUTF(s); b.writeUTF(s); }
        d.writeInt(MessageDispatcher.SVP1); d.writeInt(raw.size()); d.write(raw.toByteArray());
    }

    static void smv1(int action, long serial, int... rest) throws IOException {
        dispatch(MessageDispatcher.VISUALS, d -> {
            // The length counts the 14 fixed bytes that follow (version byte, action byte, owner
            // id 1000 as an int and the serial as a long: 1 + 1 + 4 + 8) plus 4 per extra int, so
            // with rest {5, 60000} it is 22.
            d.writeInt(MessageDispatcher.SMV1); d.writeInt(14 + 4 * rest.length);
            d.writeByte(1); d.writeByte(action); d.writeInt(1000); d.writeLong(serial);
            for (int v : rest) d.writeInt(v);
        });
    }

    @Test
    public void summonStartsBehindItsOwnerAndStops() throws IOException {
        Char me = Char.gI();
        // Registers summon 5 (kind 2) anchored behind its owner, with the four states it plays.
        dispatch(MessageDispatcher.VISUALS, d -> svp1(d, 2, 5, "behind_owner", "idle", "move", "attack", "death"));
        // Action 0 with serial 1 and the values 5 and 60000 starts the summon, and while it runs
        // the owner's title is hidden.
        smv1(0, 1, 5, 60000);
        assertTrue(me.summonVisual.hidesOwnerTitle(me));
        // A target attack launches a shot; STOP plays the death phase, and the owner's title shows again.
        smv1(3, 1, 1, 500, 400);
        assertTrue(me.summonVisual.hidesOwnerTitle(me));
        // Action 2 on the same serial stops the summon.
        smv1(2, 1);
        assertFalse(me.summonVisual.hidesOwnerTitle(me));
    }

    @Test
    public void autoMountRidesTheDragonAndTheCatalogMount() throws IOException {
        Char me = Char.gI();
        dispatch(MessageDispatcher.LOOKS, d -> {
            d.writeInt(1000); d.writeByte(20);
            // Twenty body slots, all empty (-1) except slot 18 = 1040 and slot 19 = 1072; the
            // boolean after them is false here and true in the later message that shows the mount.
            for (int i = 0; i < 20; i++) d.writeShort(i == 19 ? 1072 : i == 18 ? 1040 : -1);
            d.writeBoolean(false);
            d.writeByte(0); d.writeBoolean(false); d.writeByte(0); d.writeBoolean(false); d.writeBoolean(false);
        });
        assertEquals(1040, me.arrItemBody[18].id);
        assertFalse(ThanLongMount.riding(me));
        // Setting 200 on: the game's tick asks to use the mount slot (21 [byte 16]).
        // It tries at most once a second, so the tick runs until it asks.
        SettingsTab.gI().options[200] = 1;
        // Each pass advances gameTick, runs one update and sleeps 50 ms, so 30 passes span about
        // 1.5 s, enough for an attempt made at most once a second; the loop stops at the first
        // ACTIVATE_SLOT request.
        Message use = null;
        try {
            for (int i = 0; i < 30 && use == null; i++) {
                DataCenter.gI().gameTick++;
                GameSrc.gI().update();
                for (Message m; (m = PendingRequests.outgoing.poll()) != null; ) if (m.cmd == GameSrc.ACTIVATE_SLOT) use = m;
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            // Option 200 is reset in finally so later tests do not auto-mount.
            SettingsTab.gI().options[200] = 0;
        }
        assertNotNull(use);
        assertEquals(16, use.getData()[0]);
        // The server shows the mount: the rider sits 35 up on the dragon.
        dispatch(MessageDispatcher.LOOKS, d -> {
            d.writeInt(1000); d.writeByte(20);
            // Slot 18 is now empty and the flag is true, and riding then holds.
            for (int i = 0; i < 20; i++) d.writeShort(i == 19 ? 1072 : -1);
            d.writeBoolean(true);
            d.writeByte(0); d.writeBoolean(false); d.writeByte(0); d.writeBoolean(false); d.writeBoolean(false);
        });
        assertTrue(ThanLongMount.riding(me));
        assertEquals(me.cy - 35, ThanLongMount.renderY(me));
        // The mount catalog (MNT1) adds mount 855 with its seat.
        dispatch(MessageDispatcher.VISUALS, d -> {
            d.writeInt(MessageDispatcher.MNT1); d.writeByte(1); d.writeShort(1);
            svp1(d, 0, 855, "feet", "idle", "run");
            // Two floats, 0 and -30, follow the binding inside the MNT1 entry.
            d.writeFloat(0); d.writeFloat(-30);
        });
        assertTrue(MountCatalog.contains(855));
    }

    @Test
    public void castPlaysTheSkillsCompositeEffect() throws IOException {
        DataCenter dc = DataCenter.gI();
        // The effect, part and mob tables are saved here so the finally block can put them back.
        EffectTemplate[] effects = dc.effects;
        EffectPart[] parts = dc.effectParts;
        EffectTemplate effect = new EffectTemplate();
        PriviRio_EffectLayer layer = new PriviRio_EffectLayer();
        effect.layers = new PriviRio_EffectLayer[] {layer};
        EffectPart part = new EffectPart();
        part.frames = new PriviRio_PartFrame[] {new PriviRio_PartFrame(), new PriviRio_PartFrame()};
        // The effect sits at index 1 because motion.effectId is 1; index 0 stays null.
        dc.effects = new EffectTemplate[] {null, effect};
        dc.effectParts = new EffectPart[] {part};
        PriviRio_SkillMotion motion = new PriviRio_SkillMotion();
        motion.effectId = 1;
        // Template 41 (Dao) moves as template 26.
        PriviRio_SkillMotion before = dc.skillMotions.put((short) 26, motion);
        MobTemplate[] mobs = dc.MobTemplate;
        dc.MobTemplate = new MobTemplate[] {new MobTemplate()};
        try {
            // Mob 7 stands at 360,400, 60 to the right of the player at 300.
            Mob mob = new Mob(7, 0, 360, 400, 100, 100);
            GameSrc game = GameSrc.gI();
            game.vMob.addElement(mob);
            Skill dao = new Skill();
            dao.id = 300;
            dao.idTemplate = 41;
            Char.gI().useSkill(dao, mob);
            // useSkill followed by one update both queues a USE_SKILL request and adds a
            // PriviRio_SpellEffect to game.effects.
            game.update();
            assertTrue(PendingRequests.outgoing.stream().anyMatch(m -> m.cmd == Char.USE_SKILL));
            assertTrue(game.effects.lastElement() instanceof PriviRio_SpellEffect);
            // Up to 40 ticks, with 5 ms sleeps, give the effect time to finish; the loop leaves as
            // soon as effects is empty.
            for (int i = 0; i < 40 && !game.effects.isEmpty(); i++) {
                DataCenter.gI().gameTick++;
                game.update();
                Thread.sleep(5);
            }
            assertTrue(game.effects.isEmpty());
            // Another character's cast (-114) plays the same visuals at that character, facing the mob.
            Char other = new Char();
            other.idEntity = 900;
            other.setXY(420, 400);
            game.vChar.addElement(other);
            Skill[] table = dc.Skill;
            // 301 entries is the smallest table that has index 300, the skill id the CAST_SEEN
            // message names.
            dc.Skill = new Skill[301];
            dc.Skill[300] = dao;
            try {
                // Fields: caster 900, skill 300, target mob 7 and a byte 1.
                dispatch(MessageDispatcher.CAST_SEEN, d -> { d.writeInt(900); d.writeShort(300); d.writeInt(7); d.writeByte(1); });
            } finally {
                dc.Skill = table;
            }
            // The caster stands at 420, to the right of the mob at 360, so facing the mob means
            // facing left.
            assertTrue(other.isFacingLeft());
            assertEquals(420, ((PriviRio_SpellEffect) game.effects.lastElement()).cx);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            if (before != null) dc.skillMotions.put((short) 26, before);
            dc.MobTemplate = mobs;
            dc.effects = effects;
            dc.effectParts = parts;
        }
    }

    @Test
    public void npc28CarriesItsEffect() throws IOException {
        SkillDataTest.tables();
        GameSrc game = GameSrc.gI();
        // NPC template 28 is placed at 100,420.
        game.addNpc(new Npc((byte) 0, 28, 100, 420));
        // Effect 182 hands its parts (20, and 21 from frame 3) to the scene; finished ones leave it.
        boolean late = false;
        for (int i = 0; i < 40; i++) {
            WorldTest.step(game);
            // Every element is cast to PriviRio_SkillEffect; a part with skillId 21 sets late on
            // any of the 40 steps.
            for (Object e : game.effects) late |= ((PriviRio_SkillEffect) e).skillId == 21;
            // The scene never holds more than three effects at once, which shows finished parts
            // are removed.
            assertTrue(game.effects.size() <= 3);
        }
        assertTrue(late);
    }

    @Test
    public void aTimedEntryShowsItsEffectsUntilItExpires() throws Exception {
        SkillDataTest.tables();
        GameSrc game = GameSrc.gI();
        Char.gI().setXY(300, 400);
        // ENTRY for the player carries a short 3, the bytes 7 and 1, then effect 182 with offsets
        // -30 and 10.
        dispatch(MessageDispatcher.ENTRY, d -> { d.writeInt(Char.gI().idEntity); d.writeShort(3); d.writeByte(7); d.writeByte(1); d.writeShort(182); d.writeShort(-30); d.writeShort(10); });
        SoundEntry entry = (SoundEntry) game.activeEntries.lastElement();
        PriviRio_SpellEffect shown = entry.entries[0].shown;
        // 300 + (-30) = 270 and 400 + 10 = 410, so the effect sits at the player's position plus
        // the entry's offset.
        assertEquals(270, shown.cx);
        assertEquals(410, shown.cy);
        // It loops while the entry lasts, and leaves the scene with it.
        for (int i = 0; i < 60; i++) WorldTest.step(game);
        assertTrue(game.effects.contains(shown));
        java.lang.reflect.Field start = SoundEntry.class.getDeclaredField("startTime");
        start.setAccessible(true);
        // Moving startTime 5 s into the past through reflection makes the entry old enough to
        // expire on the next step, without waiting.
        start.setLong(entry, System.currentTimeMillis() - 5000);
        WorldTest.step(game);
        assertFalse(game.activeEntries.contains(entry));
        assertFalse(game.effects.contains(shown));
    }

    @Test
    public void aPlayerAtHpZeroIsDrawnDeadAndComesBack() throws Exception {
        X6Harness.start();
        SkillDataTest.tables();
        Char me = Char.gI();
        me.idEntity = 1000;
        me.hp = me.hpFull = 100;
        GameSrc game = GameSrc.gI();
        Graphics g = new Graphics();
        // Painting needs an open sprite batch, which is ended after the loop.
        g.getSpriteBatch().begin();
        for (int hp : new int[] {0, 100}) {
            game.read(WorldTest.message(GameSrc.CHAR_HP, d -> { d.writeInt(1000); d.writeInt(hp); d.writeInt(100); }));
            WorldTest.step(game);
            // At hp 0 the step sets actionState 6, and at full hp it returns to 0.
            assertEquals(hp == 0 ? 6 : 0, me.actionState);
            // Dead, the default rig of its appearance row is the body (drawn once it has loaded).
            me.paintBack(g);
        }
        g.getSpriteBatch().end();
    }

    @Test
    public void costumeCatalogGrowsTheCostumeTables() throws IOException {
        DataCenter dc = DataCenter.gI();
        dispatch(MessageDispatcher.VISUALS, d -> {
            d.writeInt(MessageDispatcher.CST1); d.writeByte(1); d.writeShort(1);
            // One costume entry: table 169, costume 920, a byte 1, then 33 frames, each a short
            // image id and an int.
            d.writeShort(169); d.writeShort(920); d.writeByte(1); d.writeByte(33);
            for (int i = 0; i < 33; i++) {
                // Frame 0 has image 0, and frames 1 to 32 use images 5001 to 5032, so 5032 is
                // registered and 0 is not.
                d.writeShort(i == 0 ? 0 : 5000 + i);
                d.writeInt(i == 0 ? 0 : 0x08281028);
            }
            // The item catalog (ITC1) that the costume catalog carries: 75 upgrade rows.
            d.writeInt(0x49544331); d.writeByte(2); d.writeLong(1); d.writeShort(75);
            for (int kind = 0; kind < 3; kind++)
                for (int level = 1; level <= 25; level++) { d.writeByte(kind); d.writeByte(level); d.writeInt(0); d.writeLong(10); d.writeInt(5000); }
            // Three zero shorts close the catalog block.
            d.writeShort(0); d.writeShort(0); d.writeShort(0);
        });
        assertEquals(33, dc.costumeEntries[920].frames.length);
        assertEquals(40, dc.costumeEntries[920].frames[5].h);
        // Costume 920 becomes the first id of row 2 in variant table 169.
        assertEquals(920, dc.costumeVariantTables[169].ids[2][0]);
        assertTrue(DataCenter.costumeImageIds.contains((short) 5032));
        assertFalse(DataCenter.costumeImageIds.contains((short) 0));
        // The item catalog goes back to none for the other tests.
        ItemContentCatalog.read(dc, new DataInputStream(new ByteArrayInputStream(new byte[0])));
    }

    /** An appearance row built on one body part. */
    static PriviRio_Appearance appearance(int part) {
        PriviRio_Appearance row = new PriviRio_Appearance();
        row.parts = new short[] {(short) part};
        return row;
    }

    /** -116 for a character: body slot 14 (costume), 10 (talisman, with its options) and 18 (wings). */
    static void looks(int id, int costume, int talisman, String options, int wings) throws IOException {
        dispatch(MessageDispatcher.LOOKS, d -> {
            d.writeInt(id); d.writeByte(20);
            // Only slots 14, 10 and 18 take the given ids; the callers pass -1 for those they
            // leave empty, the same value as every other slot.
            for (int i = 0; i < 20; i++) d.writeShort(i == 14 ? costume : i == 10 ? talisman : i == 18 ? wings : -1);
            d.writeBoolean(false);
            // The option count is 1 only when a talisman is worn; its entry is slot 10 followed by
            // the options string, such as "1,50,100;2,100,100".
            d.writeByte(talisman < 0 ? 0 : 1);
            if (talisman >= 0) { d.writeByte(10); d.writeUTF(options); }
            d.writeBoolean(false); d.writeByte(0); d.writeBoolean(false); d.writeBoolean(false);
        });
    }

    @SuppressWarnings("unchecked")
    @Test
    public void defaultLooksByGenderCostumesAndThePreview() throws Exception {
        X6Harness.start();
        DataCenter dc = DataCenter.gI();
        PriviRio_Appearance[] table = dc.appearances;
        ItemTemplate[] items = dc.ItemTemplate;
        // Disposes CostumeSpine before the test and again in finally, so rig loading here starts
        // from a disposed state and leaves none behind.
        CostumeSpine.dispose();
        try {
            // 29 entries are enough to hold ids 27 and 28.
            dc.ItemTemplate = new ItemTemplate[29];
            dc.ItemTemplate[27] = new ItemTemplate(27, "Cải trang Naruto", 14, 10, 27);
            dc.ItemTemplate[28] = new ItemTemplate(28, "Cải trang Sasuke", 14, 10, 28);
            // Gender 0 class 0 is built on part 4 (default rig 01, id -1001), gender 1 on part 6 (02, -1002).
            dc.appearances = new PriviRio_Appearance[] {appearance(4), null, null, null, null, appearance(6)};
            GameSrc game = GameSrc.gI();
            game.read(WorldTest.message(GameSrc.CHAR_ADD, d -> {
                d.writeInt(900); d.writeUTF("Shikamaru"); d.writeByte(0); d.writeShort(12); d.writeInt(180); d.writeInt(200);
                d.writeShort(500); d.writeShort(420); d.writeByte(1); d.writeByte(0); d.writeBoolean(false); d.writeBoolean(false); d.writeBoolean(false);
            }));
            Char me = Char.gI(), other = game.findChar(900);
            // Reads CostumeSpine's private rigs map through X6Harness to see which rigs painting
            // has asked for.
            Map<Integer, Object> rigs = (Map<Integer, Object>) X6Harness.field(CostumeSpine.class, "rigs");
            Graphics g = new Graphics();
            g.getSpriteBatch().begin();
            me.paintBack(g);
            other.paintBack(g);
            assertTrue(rigs.containsKey(-1001) && rigs.containsKey(-1002));
            // The costume rigs (SCP1) of items 27 and 28; the player wears 27 and draws its rig.
            dispatch(MessageDispatcher.VISUALS, d -> {
                d.writeInt(MessageDispatcher.SCP1); d.writeByte(1); d.writeByte(2);
                // Each SCP1 entry holds an item id, a rig path, a float and the idle, run and
                // attack state names.
                for (int id = 27; id <= 28; id++) { d.writeShort(id); d.writeUTF("costume/character_c" + id + "/C" + id); d.writeFloat(.25f); d.writeUTF("idle"); d.writeUTF("run"); d.writeUTF("attack"); }
            });
            looks(1000, 27, -1, null, -1);
            me.paintBack(g);
            assertTrue(rigs.containsKey(27));
            // The other wears 28 and a talisman; its info shows the talisman's level, and the preview asks for its costume rig.
            looks(900, 28, 602, "1,50,100;2,100,100", -1);
            // rigs is cleared, so the later check shows that the info popup's preview asked for
            // rig 28 itself.
            rigs.clear();
            game.read(WorldTest.message(PriviRio_MainPanel.PLAYER_INFO, d -> {
                d.writeUTF("Shikamaru"); d.writeShort(12); d.writeByte(0); d.writeInt(180); d.writeInt(200); d.writeShort(1);
            }));
            PriviRio_Popup info = (PriviRio_Popup) game.hud.popup;
            assertTrue(String.join("\n", info.lines).contains("Bùa 602: cấp 8"));
            // Fonts are initialised before the popup is painted.
            mFont.init();
            info.paint(g);
            assertTrue(rigs.containsKey(28));
            g.getSpriteBatch().end();
        } finally {
            dc.appearances = table;
            dc.ItemTemplate = items;
            CostumeSpine.dispose();
        }
    }

    @Test
    public void wings1045AnimateTheirFramesFromTheImageCdn() throws Exception {
        X6Harness.start();
        DataCenter dc = DataCenter.gI();
        PriviRio_Appearance[] table = dc.appearances;
        String cdn = System.getProperty("privirio.assets.cdn");
        try (HttpsOrigin origin = new HttpsOrigin()) {
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            // A blank 40x30 PNG is served for every frame.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
            // Frames 8650 to 8655 are all served under the same path pattern.
            for (int frame = 8650; frame <= 8655; frame++) origin.files.put("/static/img/zoom2/iconChar/" + frame + ".png", png.toByteArray());
            System.setProperty("privirio.assets.cdn", origin.origin);
            dc.appearances = new PriviRio_Appearance[] {appearance(4)};
            looks(1000, -1, -1, null, 1045);
            Graphics g = new Graphics();
            g.getSpriteBatch().begin();
            // Wings 1045 cycle frames 8650..8655, one every 5 ticks; each frame is fetched when first drawn.
            long drawn = 0;
            for (int i = 0; i < 100 && drawn < 2; i++) {
                // gameTick alternates between 0 and 5, so consecutive paints fall into different
                // 5-tick frames, 8650 and then 8651.
                dc.gameTick = i % 2 * 5;
                g.getSpriteBatch().flush();
                // Flushing before reading the counter and again after the paint keeps only this
                // paint's submissions, so drawn counts only paints that actually drew, which
                // happens once the frame's texture has arrived.
                long before = DiagnosticSpriteBatch.submissions;
                Char.gI().paintBack(g);
                g.getSpriteBatch().flush();
                if (DiagnosticSpriteBatch.submissions > before) drawn++;
                // The sleep gives the pending fetch time to complete before the next paint.
                Thread.sleep(50);
            }
            g.getSpriteBatch().end();
            assertTrue(PriviRio_Icons.requestIconChar(8650).texture() != null && PriviRio_Icons.requestIconChar(8651).texture() != null);
            // The loop stops as soon as drawn reaches 2, so exactly two paints must have drawn.
            assertEquals(2, drawn);
        } finally {
            dc.appearances = table;
            // Restores the CDN property, or clears it when it was unset before the test.
            if (cdn == null) System.clearProperty("privirio.assets.cdn"); else System.setProperty("privirio.assets.cdn", cdn);
        }
    }
}

/*
 * Holds a character's companion-beast snapshot and handles the beast packet sub-protocol. read()
 * dispatches on a leading sub-type byte. It either updates per-character fields (equipped
 * identity, bag details, target, shield end time), forwards an attack to ViThuSpine, or builds a
 * new ViThuState from a validated snapshot and installs it on the character. requestMode and
 * requestEvolution send the other way, all through Message.create((byte)-118) with a sub-command byte.
 * Stars, bonuses and instanceId stay mutable because trailing snapshot data or later packets fill
 * them in after construction.
 */
package valvonix;

import java.io.IOException;

public final class ViThuState {

    public final int type;

    public final int model;

    public final int level;

    public final int exp;

    public final int expNext;

    public final int mode;

    public int stars = 1;

    public int hpBonus;

    public int chakraBonus;

    /**
     * Stays empty until a type 9 packet sets it; while empty, evolution requests use the short
     * form with no identity.
     */
    String instanceId = "";

    public final boolean active;

    private final int[] optionIds;

    private final int[] optionValues;

    private final int[] skills;

    /**
     * Slots 0 to 2; ranks run 1 to 7 from type 6 packets and are all 1 otherwise.
     */
    public int skillLevel(int slot) { return skills[slot]; }

    private ViThuState(int type, int model, int level, int exp, int expNext,
                       boolean active, int mode, int[] optionIds, int[] optionValues, int[] skills) {
        this.skills=skills; this.type=type; this.model=model; this.level=level; this.exp=exp; this.expNext=expNext;
        this.active=active; this.mode=mode; this.optionIds=optionIds; this.optionValues=optionValues;
    }

    /** Cost of the next star; 0 once the maximum of 10 stars is reached. */
    public int evolutionCost() {
        // Indexed by stars - 1, so a beast with 3 stars pays 2000 for its fourth; nine entries
        // cover stars 1 to 9, which read() guarantees.
        int[] costs = {500, 1000, 2000, 4000, 5000, 6000, 7500, 9000, 12000};
        return stars >= 10 ? 0 : costs[stars - 1];
    }

    /** Chance of the next star; 0 once the maximum of 10 stars is reached. */
    public int evolutionChance() {
        int[] chances = {50, 40, 30, 20, 20, 18, 15, 12, 10};
        return stars >= 10 ? 0 : chances[stars - 1];
    }

    /** Appearance tier derived from stars and level. */
    public int visualLevel() {
        // Every two stars form a family of five tiers. With 3 stars at level 50, familyStar is 1
        // and sublevel is 49, so the tier is 5 + 49*5/200 = 6 and 7 is returned; with 4 stars at
        // level 100, sublevel is 199 and 10 is returned.
        int familyStar = (stars - 1) / 2, sublevel = (stars - 1) % 2 * 100 + Math.max(0, Math.min(99, level - 1));
        int tier = familyStar * 5 + (sublevel >= 199 ? 4 : Math.min(3, sublevel * 5 / 200)); return tier + 1;
    }

    /** Number of random bonuses. */
    public int optionCount() { return optionIds.length; }

    /** Random bonus id at the given slot. */
    public int optionId(int slot) { return optionIds[slot]; }

    /** Random bonus value at the given slot. */
    public int optionValue(int slot) { return optionValues[slot]; }


    /**
     * Accepts the empty string or 36 characters of lowercase hex with hyphens at positions 8, 13,
     * 18 and 23; uppercase hex is rejected.
     */
    static boolean validIdentity(String value) {
        if (value.isEmpty()) return true;
        if (value.length()!=36) return false;
        for(int i=0;i<36;i++){char c=value.charAt(i);boolean d=i==8||i==13||i==18||i==23;if(d){if(c!='-')return false;}
            else if(!((c>='0'&&c<='9')||(c>='a'&&c<='f')))return false;} return true;
    }

    /** Requests server-side evolution when client preflight passes. */
    public static void requestEvolution() {
        // Nothing is sent unless the beast is below 10 stars and at level 100, the highest level
        // read() accepts.
        ViThuState state=Char.gI().viThuState; if(state==null||state.stars>=10||state.level<100)return;
        // Sub-command 101 sends only the star count; otherwise the identity form is used, and an
        // IOException is only logged.
        try{if(state.instanceId.isEmpty()){Message m=Message.create(MessageDispatcher.BEAST);m.writeByte(101);m.writeByte(state.stars);m.send();}
            else evolutionMessage(state.stars,state.instanceId).send();}catch(IOException e){Utils.println(e);}
    }

    /**
     * The identity is revalidated so a malformed one is never encoded; it is written as
     * sub-command 104, the star, then 36 single-byte characters.
     */
    static Message evolutionMessage(int star, String id) throws IOException {
        if(star<1||star>=10||id.length()!=36||!validIdentity(id)) throw new IOException("Invalid evolution identity");
        Message m=Message.create(MessageDispatcher.BEAST);m.writeByte(104);m.writeByte(star);
        for(int i=0;i<36;i++) m.writeByte(id.charAt(i)); return m;
    }

    public static void requestMode(int mode) {
        try { Message m=Message.create(MessageDispatcher.BEAST); m.writeByte(100); m.writeByte(mode); m.send(); }
        catch (IOException e) { Utils.println("Beast mode: "+e); }
    }

    /** Dispatches an incoming beast packet by its sub-type. */
    public static void read(Message message) throws IOException {
        byte type = message.readByte();
        if (type == ViThuSalvage.RESPONSE) { ViThuSalvage.read(message); return; }
        if (type == 9) {
            // The length byte is read unsigned, and the packet must end exactly after the
            // identity; the value applies only when rider is the local character.
            int rider=message.readInt(); int length=message.readByte()&255;
            if(length!=0&&length!=36)throw new IOException("Invalid equipped identity");
            StringBuilder id=new StringBuilder(length); for(int i=0;i<length;i++)id.append((char)(message.readByte()&255));
            String value=id.toString(); if(message.reader.dis.available()!=0||!validIdentity(value))throw new IOException("Invalid equipped identity");
            Char owner=Char.gI(); if(owner.idEntity==rider&&owner.viThuState!=null)owner.viThuState.instanceId=value; return;
        }
        if (type == ViThuBagDetails.RESPONSE || type == ViThuBagDetails.INDIVIDUAL_RESPONSE) {
            // Type 8 uses the individual reader; the details are kept only when ownerId matches
            // the local character.
            ViThuBagDetails details=type==ViThuBagDetails.INDIVIDUAL_RESPONSE?ViThuBagDetails.readIndividual(message.reader.dis):ViThuBagDetails.read(message.reader.dis);
            Char me=Char.gI(); if(details.ownerId==me.idEntity)me.bagBeastDetails=details; return;
        }
        if (type == 2) {
            int entityId = message.readInt();
            byte action = message.readByte();
            // Action 1 plays the skill clip and action 0 the basic attack.
            if (action != 0 && action != 1) throw new IOException("Invalid beast action");
            Char character = GameSrc.gI().findChar(entityId);
            if (character != null) ViThuSpine.attack(character, action == 1);
            return;
        }
        if (type == 5) {
            Char character = GameSrc.gI().findChar(message.readInt());
            // Durations run from 0 to 22000 ms; the shield end is set to now + duration, so 0 ends
            // a shield at once, and the log fires only when a new shield starts for the local
            // character.
            int duration = message.readInt(); if (duration < 0 || duration > 22000) throw new IOException("Invalid shield duration");
            if (character != null) { long now=System.currentTimeMillis(); if(character.isMe()&&duration>0&&character.viThuShieldUntil<=now)Utils.println("[Beast shield] active remainingMs="+duration); character.viThuShieldUntil=now+duration; }
            return;
        }
        if (type == 4) {
            Char character=GameSrc.gI().findChar(message.readInt()); int target=message.readInt();
            if(character!=null)character.viThuTarget=target; return;
        }
        // The remaining snapshot versions: 3 and 6 add an explicit mode byte, and 6 also adds
        // three skill ranks.
        if (type != 1 && type != 3 && type != 6) throw new IOException("Unsupported beast version: " + type);
        int entityId = message.readInt();
        ViThuState state = null;
        if (message.readBoolean()) {
            byte beastType = message.readByte();
            short model = message.readShort();
            byte level = message.readByte();
            int exp = message.readInt();
            int expNext = message.readInt();
            boolean activeBeast = message.readBoolean();
            // Version 1 has no mode byte, so an active beast gets mode 0 and an inactive one mode
            // 2.
            byte mode = type >= 3 ? message.readByte() : activeBeast ? (byte)0 : (byte)2;
            if (mode < 0 || mode > 2) throw new IOException("Invalid mode");
            int[] skills = { 1, 1, 1 };
            if (type == 6) for (int skill = 0; skill < 3; skill++) { skills[skill] = message.readByte(); if (skills[skill] < 1 || skills[skill] > 7) throw new IOException("Invalid skill rank"); }
            byte optionCount = message.readByte();
            if (beastType < 0 || beastType > 8 || model < 0 || level < 1 || level > 100
                    || exp < 0 || expNext < 0 || optionCount != 2) {
                throw new IOException("Invalid beast snapshot");
            }
            int[] optionIds = new int[optionCount];
            int[] optionValues = new int[optionCount];
            for (int option = 0; option < optionCount; option++) {
                optionIds[option] = message.readShort();
                optionValues[option] = message.readInt();
                if (optionIds[option] < 0 || optionValues[option] < 0)
                    throw new IOException("Invalid beast option");
            }
            state = new ViThuState(beastType, model, level, exp, expNext, activeBeast,
                mode, optionIds, optionValues,skills);
        }
        if (state != null) {
            // Default bonuses grow linearly with level: HP from 2000 at level 1 to 2000 +
            // 140000*99/9900 = 3400 at level 100, chakra from 200 to 340.
            state.hpBonus=2000+(int)(140000L*(state.level-1)/9900L);
            state.chakraBonus=200+(int)(14000L*(state.level-1)/9900L);
            // Exactly nine trailing bytes (a star byte and two ints) override the defaults; any
            // other remainder is rejected.
            if(message.reader.dis.available()>0){if(message.reader.dis.available()!=9)throw new IOException("Invalid beast evolution extension");
                state.stars=message.readByte();state.hpBonus=message.readInt();state.chakraBonus=message.readInt();
                if(state.stars<1||state.stars>10||state.hpBonus<0||state.chakraBonus<0)throw new IOException("Invalid beast evolution stats");}
        }
        Char character = GameSrc.gI().findChar(entityId);
        if (character != null) {
            character.viThuState = state;
            // Without a beast in mode 1 the target is reset to -1, so update stops chasing
            // anything.
            if (state == null || state.mode != 1)
                character.viThuTarget = -1;
        }
    }
}

/*
 * Decodes a server-sent skill catalog into display-only Skill entries, keeps one snapshot per
 * DataCenter instance returned by DataCenter.gI(), and answers lookups against it. apply validates
 * the whole stream before publishing, or hands version 3 streams to DynamicSkillCatalog without
 * publishing anything here. describe, rank and merge read whichever snapshot is current and return
 * cloneSkill() results or new Preview objects rather than the stored entries. The weak map lets a
 * snapshot be released together with its DataCenter, while reset removes it explicitly and also
 * resets SpineRigs. All snapshot access goes through synchronized static methods.
 */
package valvonix;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Read-only projection of server skill metadata for display.
 *
 * <p>Server names, descriptions, cooldowns, ranges and level requirements are kept in a side catalog
 * keyed by the matching template IDs.</p>
 */
public final class ServerSkillPanel {
    /** Display-only server skill snapshots keyed by the owning {@link DataCenter}. */
    private static final Map<DataCenter, Skill[]> snapshots = new WeakHashMap<DataCenter, Skill[]>();

    /**
     * Gets the server skill snapshot associated with the current data center.
     *
     * @return snapshot for the active world data, otherwise an empty array
     */
    private static synchronized Skill[] snapshot() {
        // Looks up the snapshot for the object returned by DataCenter.gI().
        Skill[] skills = snapshots.get(DataCenter.gI());
        // Before any successful apply this yields a fresh empty array, so callers can loop without
        // a null check.
        return skills == null ? new Skill[0] : skills;
    }

    /**
     * Publishes a server skill snapshot for the current data center.
     *
     * @param skills server skill snapshot
     */
    private static synchronized void publish(Skill[] skills) {
        snapshots.put(DataCenter.gI(), skills);
    }

    private ServerSkillPanel() {
    }

    /**
     * Every entry stored by apply is a Preview, and it returns the template decoded with it;
     * authoritativeRank is true only for version 2 entries, whose rank byte was actually read.
     */
    private static final class Preview extends Skill {
        SkillTemplate template;
        boolean authoritativeRank;

        @Override
        public SkillTemplate getSkillTemplate() {
            return template;
        }
    }

    public static synchronized void reset() {
        snapshots.remove(DataCenter.gI());
        SpineRigs.reset();
    }

    public static void apply(DataInputStream stream) throws IOException {
        // Rejects streams reporting more than 1 MiB available, or lacking the expected leading
        // int, before any other field is read.
        if (stream.available() > 1_048_576 || stream.readInt() != 0x534B5031) {
            throw new IOException("Skill panel size/magic");
        }
        int version = stream.readUnsignedByte();
        if (version == 3) {
            DynamicSkillCatalog.apply(stream, DataCenter.gI());
            return;
        }
        // Only versions 1 and 2 are decoded below.
        if (version != 1 && version != 2) {
            throw new IOException("Skill panel version");
        }
        int count = stream.readUnsignedShort();
        if (count > 2048) {
            throw new IOException("Skill count");
        }
        Skill[] skills = new Skill[count];
        // Each (template, rank) pair is packed as templateId * 128 + rank, which is unique because
        // rank is capped at 127; for example template 5 rank 3 becomes 643, and a repeat of that
        // pair makes add fail.
        HashSet<Integer> ranks = new HashSet<Integer>();
        for (int i = 0; i < skills.length; i++) {
            short templateId = stream.readShort();
            // Version 1 has no rank byte, so every entry gets rank 0 and only one entry per
            // template is accepted.
            int rank = version == 2 ? stream.readUnsignedByte() : 0;
            if (templateId < 0 || rank > Byte.MAX_VALUE || !ranks.add(templateId * 128 + rank)) {
                throw new IOException("Skill ID/rank");
            }
            // Fields are read in the fixed wire order, so any change here must match the sender
            // byte for byte.
            SkillTemplate template = new SkillTemplate(templateId);
            template.name = stream.readUTF();
            template.detail = stream.readUTF();
            template.levelNeed = stream.readShort();
            template.idChar = stream.readByte();
            template.levelMax = stream.readByte();
            template.type = stream.readByte();
            template.idIcon = stream.readShort();
            Preview preview = new Preview();
            preview.template = template;
            preview.authoritativeRank = version == 2;
            // An id of -1 marks a catalog entry not bound to a learned skill; describe overwrites
            // it with the caller's id.
            preview.id = -1;
            preview.idTemplate = templateId;
            preview.level = (byte) rank;
            preview.levelNeed = stream.readShort();
            preview.mpUse = stream.readShort();
            preview.coolDown = stream.readInt();
            preview.rangeNgang = stream.readShort();
            preview.rangeDoc = stream.readShort();
            preview.maxTarget = stream.readByte();
            preview.strOptions = stream.readUTF();
            // Checked only after all fields of the entry are read; the rank must not exceed
            // levelMax.
            if (template.levelMax <= 0 || rank > template.levelMax
                    || template.name.length() == 0 || preview.coolDown < 0)
                throw new IOException("Skill metadata");
            skills[i] = preview;
        }
        // Unread bytes invalidate the whole panel, and since publish runs only after this check,
        // any failed stream leaves the previous snapshot in place.
        if (stream.available() != 0) {
            throw new IOException("Skill panel trailing data");
        }
        publish(skills);
    }

    public static Skill describe(Skill skill) {
        if (skill == null) {
            return null;
        }
        // An exact version 2 match on template and level wins outright; its server values are kept
        // and only the caller's id is copied in.
        Skill exact = rank(skill.idTemplate, skill.level);
        if (exact != null) {
            exact.id = skill.id;
            return exact;
        }
        // Otherwise the first entry with the same template lends only its template, while every
        // numeric field comes from the caller's skill; with no match the caller's object is
        // returned unchanged.
        for (Skill candidate : snapshot()) {
            if (candidate.idTemplate == skill.idTemplate) {
                Preview preview = new Preview();
                preview.template = candidate.getSkillTemplate();
                preview.id = skill.id;
                preview.idTemplate = skill.idTemplate;
                preview.level = skill.level;
                preview.levelNeed = skill.levelNeed;
                preview.mpUse = skill.mpUse;
                preview.coolDown = skill.coolDown;
                preview.rangeNgang = skill.rangeNgang;
                preview.rangeDoc = skill.rangeDoc;
                preview.maxTarget = skill.maxTarget;
                preview.strOptions = skill.strOptions;
                return preview;
            }
        }
        return skill;
    }

    /** Returns an exact authoritative definition for one learned rank, if the server supplied one. */
    public static Skill rank(int templateId, int level) {
        for (Skill candidate : snapshot()) {
            // The cast holds because apply stores only Preview objects; a match returns
            // cloneSkill() of the entry, not the stored one.
            if (((Preview) candidate).authoritativeRank && candidate.idTemplate == templateId
                    && candidate.level == level) {
                return candidate.cloneSkill();
            }
        }
        return null;
    }

    /**
     * Learned skills come first, deduplicated by template with the first one kept; catalog
     * templates not yet present are then appended as level 0 entries. For example, learned
     * template 7 plus catalog entries template 7 rank 1 and template 9 rank 0 yields the learned 7
     * and a level 0 copy of 9.
     */
    public static Skill[] merge(Skill[] learnedSkills, int characterId) {
        ArrayList<Skill> merged = new ArrayList<Skill>();
        HashSet<Integer> templates = new HashSet<Integer>();
        if (learnedSkills != null) {
            for (Skill learned : learnedSkills) {
                if (learned != null && templates.add((int) learned.idTemplate))
                    merged.add(learned);
            }
        }
        for (Skill remote : snapshot()) {
            // Level 0 or 1 covers version 1 entries and the first rank of version 2 ones, and the
            // idChar test keeps only templates whose idChar equals characterId.
            if (remote.level <= 1 && remote.getSkillTemplate().idChar == characterId
                    && templates.add((int) remote.idTemplate)) {
                Skill preview = remote.cloneSkill();
                preview.level = 0;
                merged.add(preview);
            }
        }
        return merged.toArray(new Skill[merged.size()]);
    }
}

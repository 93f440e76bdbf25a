/*
 * The skill window, opened from the HUD's skill button: the player's learned skills, then the
 * class's other skills at level 0 (the server's panel, ServerSkillPanel, when it sent one, else
 * SkillPanelCatalog from the tables), one row each: its level when the player owns it, else
 * whether it is learned from a book only (DynamicSkillCatalog). A tap on a row selects it, makes a
 * learned attack the primary one (SkillBindings.selectPanelPrimary) and shows its description
 * (PriviRio_TextPopup) with previous, next and, for a learned skill that may go on the bar, "bind
 * to a button", whose slot menu (SkillBindings.chooseSlot, ids 9500..9511) comes back here and
 * stores the binding; a second tap on the selected row binds it to the first free button
 * (SkillBindings.assignFirstEmpty).
 */
package valvonix;

import java.util.Vector;

public class PriviRio_SkillScreen extends PriviRio_TabPanel {
    private static PriviRio_SkillScreen instance;
    public static final int ROW = 7000, ROW_HEIGHT = 22;
    public Skill[] list;
    public int selected = -1;

    public PriviRio_SkillScreen(MainScreen screen) {
        super(screen);
        instance = this;
        initSize(260, 250);
        setTabs(new PriviRio_MenuData(-1000, new String[] { "Kỹ năng" }), 0, 0, 0);
        PriviRio_Button close = addButton(width - 70, height - 26, "Đóng", this, 0, -8);
        close.setSize(58, 20);
        Char me = Char.gI();
        Skill[] learned = GameSrc.gI().skills;
        // The server's panel lists more than the learned skills once it sent one.
        Skill[] server = ServerSkillPanel.merge(learned, me.idClass);
        list = server.length > learned.length ? server
                : SkillPanelCatalog.merge(learned, me.idClass, DataCenter.gI().SkillTemplate, DataCenter.gI().Skill);
    }

    /** The skill window opened last. */
    public static PriviRio_SkillScreen getInstance() {
        return instance;
    }

    private int rows() {
        return Math.min(list.length, (height - getContentY() - 34) / ROW_HEIGHT);
    }

    /** The selected skill when it is learned and may go on the skill bar, else null. */
    public Skill selectedBindableSkill() {
        Skill skill = selected >= 0 && selected < list.length ? list[selected] : null;
        return skill != null && skill.level > 0 && SkillBindings.eligible(skill) ? skill : null;
    }

    public void showNext() {
        show(selected + 1);
    }

    public void showPrevious() {
        show(selected - 1);
    }

    /** Selects row index and shows its description beside the list. */
    public void show(int index) {
        if (index < 0 || index >= list.length) return;
        selected = index;
        Skill skill = ServerSkillPanel.describe(list[index]);
        SkillTemplate t = skill.getSkillTemplate();
        String caption = (t == null ? "#" + skill.idTemplate : t.name) + " - cấp " + skill.level
                + "\n" + (t == null ? "" : t.detail)
                + "\nMP: " + skill.mpUse + " - Hồi chiêu: " + skill.coolDown / 1000f + " giây"
                + "\nCấp cần: " + skill.levelNeed;
        popup = new PriviRio_TextPopup(10, getContentY(), width - 20, this, caption,
                index < list.length - 1, index > 0, true);
    }

    @Override
    public Vector getActions() {
        Vector v = super.getActions();
        for (int i = 0; i < rows(); i++) {
            int y = getContentY() + i * ROW_HEIGHT;
            v.addElement(new PriviRio_Action(ROW + i, 10, y, width - 10, y + ROW_HEIGHT, null, this));
        }
        return v;
    }

    @Override
    public void onAction(PriviRio_Action e, int x, int y) {
        if (e.id >= ROW && e.id < ROW + rows()) {
            if (e.id - ROW == selected) {
                SkillBindings.assignFirstEmpty(selectedBindableSkill());
                return;
            }
            show(e.id - ROW);
            SkillBindings.selectPanelPrimary(Char.gI(), list, selected);
        } else {
            super.onAction(e, x, y);
        }
    }

    /** The slot menu of "bind to a button". */
    @Override
    public void onCommand(int command, Object data, PriviRio_ActionSource sender) {
        if (command >= 9500 && command < 9512) {
            SkillBindings.assignSlot(command - 9500);
            popup = null;
        }
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        Skill[] learned = GameSrc.gI().skills;
        for (int i = 0; i < rows(); i++) {
            Skill skill = list[i];
            SkillTemplate t = skill.getSkillTemplate();
            boolean owned = SkillPanelCatalog.owned(skill, learned);
            int y = cy + getContentY() + i * ROW_HEIGHT;
            PriviRio_Sprites.drawBox(g, cx + 10, y, width - 20, ROW_HEIGHT - 2, i == selected ? 1 : -2);
            mFont.drawString(mFont.defaultFont, g, (t == null ? "#" + skill.idTemplate : t.name), cx + 16, y + 4, 0,
                    owned ? -1 : 0xff909090, -16777216);
            mFont.drawString(mFont.defaultFont, g, owned ? "Cấp " + skill.level
                    : DynamicSkillCatalog.bookOnly(skill.idTemplate) ? "Học từ sách" : "Chưa học", cx + width - 16, y + 4, 1,
                    -2560, -16777216);
        }
    }
}

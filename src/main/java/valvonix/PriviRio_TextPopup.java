/*
 * Shows a caption wrapped into a scrollable text list inside a frame with a close button and, on
 * request, previous, next and skill-binding buttons. The constructor sizes the popup from the line
 * count and builds one touch area list per button. getTouchAreas turns the buttons that are
 * present, the text list and the whole popup into touch areas, and onAction runs the matching
 * action ids.
 */
package valvonix;

import com.weltarex.model.Caption;

import java.util.Vector;

public class PriviRio_TextPopup extends PriviRio_Popup {

    private PriviRio_Button[] buttons;
    private PriviRio_ScrollList[] buttonAreas;
    private PriviRio_ScrollList textList;
    public String[] lines;

    public PriviRio_TextPopup(int x, int y, int panelWidth, PriviRio_Screen screen, String caption, boolean showNextEnabled,
                     boolean showPreviousEnabled, boolean showActions) {
        this.buttons = new PriviRio_Button[4];
        this.screen = screen;
        this.setXY(x, y);
        // Lines are wrapped to the panel width less 20 pixels.
        this.lines = mFont.splitLines(mFont.defaultFont, caption, panelWidth - 20);
        // At most 10 lines count toward the height, at 13 pixels each plus 10, with a floor of
        // 100. For example, 3 lines give 49 and so 100, while 12 lines give 10 * 13 + 10 = 140.
        int visibleLines = this.lines.length > 10 ? 10 : this.lines.length;
        int h = visibleLines * 13 + 10;
        if (h < 100) {
            h = 100;
        }

        PriviRio_TextPopup.this.setSize(panelWidth, h);
        this.buttons[0] = new PriviRio_Button(panelWidth - 17, 3, 0, 0, "", screen, 2001,
                52);
        this.buttons[1] = new PriviRio_Button(panelWidth - 45, this.height - 26, 0, 0,
                Caption.previous, screen, 3001, 7);
        this.buttons[1].setSize(40, 20);
        this.buttons[1].setEnabled(showPreviousEnabled);
        this.buttons[2] = new PriviRio_Button(panelWidth - 90, this.height - 26, 0, 0,
                Caption.next, screen, 3000, 7);
        this.buttons[2].setSize(40, 20);
        this.buttons[2].setEnabled(showNextEnabled);

        // The binding button exists only on a skill screen that has a bindable skill selected, and
        // it moves previous and next 23 pixels higher to free the bottom row.
        if (showActions && screen instanceof PriviRio_SkillScreen
                && ((PriviRio_SkillScreen) screen).selectedBindableSkill() != null) {
            this.buttons[3] = new PriviRio_Button(5, this.height - 26, 0, 0, "Gán vào nút đánh", screen, 9500, 7);
            this.buttons[3].setSize(120, 20);
            this.buttons[1].setXY(panelWidth - 45, this.height - 49);
            this.buttons[2].setXY(panelWidth - 90, this.height - 49);
        }

        // The areas are made before previous and next may be set to null below, which is why touch
        // handling checks each button for null.
        this.buttonAreas = createButtonAreas(this.buttons);
        // The text fills the popup above its button rows (one row, two with the binding button,
        // none without actions) and scrolls when longer.
        this.textList = new PriviRio_ScrollList((byte) 1, 0, 5, panelWidth, this.height - (!showActions ? 36 : this.buttons[3] != null ? 54 : 31), 13,
                this.lines.length);
        // Without actions, previous and next are dropped and the popup loses the 26 pixels their
        // row took.
        if (!showActions) {
            this.buttons[1] = null;
            this.buttons[2] = null;
            this.setSize(panelWidth, this.height - 26);
        }

    }

    @Override
    public void paint(Graphics g) {
        paintFrame(g, 0, 0, this.width, this.height, -11, 55, 56);
        int oldX = g.translateX;
        int oldY = g.translateY;
        beginListClip(g, this.textList);

        // Every line is drawn at its list position, and the clip started above hides the lines
        // scrolled out of view.
        for (int i = 0; i < this.lines.length; ++i) {
            mFont.drawString(mFont.defaultFont, g, this.lines[i], 8, i * this.textList.itemSize + 5, 0, -1,
                    -16777216);
        }

        endClip(g);
        setTranslate(g, oldX, oldY);
        this.textList.paintScrollBar(g, -21, 0);
        paintButtons(g, this.buttons, oldX, oldY);
    }

    @Override
    public void update() {
        this.textList.update();
        updateButtons(this.buttons, this.buttonAreas);
    }

    @Override
    public Vector getTouchAreas() {
        Vector areas = new Vector();

        // Null, hidden and disabled buttons get no touch area; the text list area and a
        // whole-popup area with id 1011 are added after the buttons.
        for (int i = 0; i < this.buttons.length; ++i) {
            if (this.buttons[i] != null && !this.buttons[i].hidden && !this.buttons[i].disabled) {
                areas.addElement(this.buttonAreas[i].createArea(this.buttons[i].actionId, this));
            }
        }

        areas.add(this.textList.createArea(2000, this));
        areas.addElement(new PriviRio_Action(1011, 0, 0, this.width, this.height, this.textList,
                this));
        return areas;
    }

    @Override
    public void onAction(PriviRio_Action area, int x, int y) {
        switch (area.actionId) {
            case 2000 -> {
                return;
            }
            case 2001 -> this.screen.closePopup(this);
            case 3000 -> {
                // The disabled check is repeated here before the skill screen moves on and the
                // popup closes.
                if (!this.buttons[2].disabled) {
                    PriviRio_SkillScreen.getInstance().showNext();
                    this.screen.closePopup(this);
                }
            }
            case 3001 -> {
                if (!this.buttons[1].disabled) {
                    PriviRio_SkillScreen.getInstance().showPrevious();
                    this.screen.closePopup(this);
                }
            }
            case 9500 -> {
                if (this.screen instanceof PriviRio_SkillScreen) {
                    // The skill is read before closePopup and then passed on to the slot chooser.
                    Skill skill = ((PriviRio_SkillScreen) this.screen).selectedBindableSkill();
                    this.screen.closePopup(this);
                    SkillBindings.chooseSlot(this.screen, skill);
                }
            }
        }

    }
}

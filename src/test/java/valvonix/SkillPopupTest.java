/*
 * Drives the HUD's skill window end to end on the headless backend: it sets up a GL that needs no
 * display, loads fonts and a map, swaps in two templates and two learned skills, then taps the
 * skills button and works through row taps, the description popup's buttons and the bind menu,
 * checking the popup title, the slot bindings and the primary skill. The finally block closes the
 * focused layer and puts back the learned skills and the template table, so later tests find the
 * shared singletons as they were.
 */
package valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.weltarex.model.Caption;

import java.lang.reflect.Proxy;

import org.junit.Test;

/** The skill bar's description popup: the HUD's skill window, a row's description, next, "bind to a button" into slot 8, the primary and the quick bind. */
public class SkillPopupTest {
    /**
     * Presses and releases at one point, the pair a real tap produces.
     */
    static void tap(PriviRio_Layer layer, int x, int y) {
        layer.pointerPressed(x, y);
        layer.pointerReleased(x, y);
    }

    @Test
    public void describeStepAndBind() {
        HeadlessApplication app = new HeadlessApplication(new ApplicationAdapter() {}, new HeadlessApplicationConfiguration());
        GameSrc game = GameSrc.gI();
        DataCenter dc = DataCenter.gI();
        // Saved so the finally block can restore the shared template table and learned skills.
        SkillTemplate[] templates = dc.SkillTemplate;
        Skill[] learnedBefore = game.skills;
        try {
            Caption.loadVN();
            // No display: GL calls answer zero, so the fonts' pages load without a context.
            Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
                    (proxy, method, args) -> method.getReturnType() == boolean.class ? false
                            : method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null);
            mFont.init();
            dc.widthScreen = 480;
            dc.heightScreen = 320;
            Char me = new Char();
            me.name = me.username = "popup";
            Char.setMe(me);
            game.loadMap(1, 0, 1600, 640, null);
            game.hud.popup = null;
            // Template ids 0 and 1 match the skills' idTemplate values below; the title checked
            // later joins this name with the skill's level 2.
            dc.SkillTemplate = new SkillTemplate[] {new SkillTemplate(0), new SkillTemplate(1)};
            for (SkillTemplate t : dc.SkillTemplate) {
                t.name = "Chiêu " + t.id;
                t.detail = "Gây sát thương.";
                t.type = 1;
            }
            Skill first = new Skill(), second = new Skill();
            first.idTemplate = 0;
            second.idTemplate = 1;
            first.id = 1;
            second.id = 2;
            first.level = second.level = 2;
            // The array and the list hold the same two skills in the same order, so the window's
            // first row is the first skill.
            game.skills = new Skill[] {first, second};
            game.skillList.clear();
            game.skillList.add(first);
            game.skillList.add(second);

            // Widget positions are relative to the HUD, so the HUD's offset is added; 15 units in
            // lands inside the skills button.
            for (Object c : game.hud.components) {
                PriviRio_Widget b = (PriviRio_Widget) c;
                if (b.id == PriviRio_MainPanel.SKILLS) tap(game.hud, game.hud.cx + b.cx + 15, game.hud.cy + b.cy + 15);
            }
            PriviRio_SkillScreen screen = (PriviRio_SkillScreen) game.focusedLayer;
            // 40 in from the left and 5 below the content top lands on the first row.
            tap(screen, screen.cx + 40, screen.cy + screen.getContentY() + 5);
            PriviRio_TextPopup popup = (PriviRio_TextPopup) screen.popup;
            assertEquals("Chiêu 0 - cấp 2", popup.lines[0]);
            // "Sau" shows the next skill; "Gán vào nút đánh" offers the 12 slots; slot 8 keeps it.
            tap(screen, screen.cx + popup.cx + popup.width - 70, screen.cy + popup.cy + popup.height - 40);
            popup = (PriviRio_TextPopup) screen.popup;
            assertEquals("Chiêu 1 - cấp 2", popup.lines[0]);
            tap(screen, screen.cx + popup.cx + 20, screen.cy + popup.cy + popup.height - 16);
            assertTrue(screen.popup instanceof PriviRio_PopupMenu);
            // Picks the menu row by its command; the assertions after it show that 9508 puts the
            // second skill in slot 8 and closes the menu.
            screen.onCommand(9508, null, screen.popup);
            assertSame(second, SkillBindings.get(8));
            assertNull(screen.popup);
            // A tap on a learned attack makes it the primary; a second one, its description
            // closed, binds it to the first free button.
            tap(screen, screen.cx + 40, screen.cy + screen.getContentY() + 5);
            assertSame(first, me.primarySkill);
            screen.closePopup(screen.popup);
            tap(screen, screen.cx + 40, screen.cy + screen.getContentY() + 5);
            assertSame(first, SkillBindings.get(0));
        } finally {
            // Undoes every change to the shared game and data center before exiting the headless
            // app.
            game.closePopup(game.focusedLayer);
            game.skillList.clear();
            game.skills = learnedBefore;
            dc.SkillTemplate = templates;
            app.exit();
        }
    }
}

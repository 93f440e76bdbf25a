/*
 * Slips from the reading notes mended in place, one test each: Daikokuten (51) takes the motion
 * of its template 8 like Moc Long (50).
 */
package valvonix;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NotedSlipsTest {
    // skills
    @Test
    public void daikokutenPlaysTheMotionOfItsTemplate() {
        assertEquals(8, Skill70Registry.baseId(DaikokutenRegistry.TEMPLATE_ID));
    }
}

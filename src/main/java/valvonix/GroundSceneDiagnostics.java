/*
 * Prints a mob visibility report for the ground map at most once every five seconds, then resets
 * its two counters. mobDraw() counts on every call, while correction() counts only while the
 * ground policy is active. In the report, received is the vMob size and admitted is the count of
 * Mob objects in sceneObjects. Because alive and hidden are tested separately, one mob can be
 * counted in both.
 */
package valvonix;

import java.util.Vector;

final class GroundSceneDiagnostics {
    private static long next;
    private static int drawn;
    private static int corrections;

    private GroundSceneDiagnostics() {}

    static void mobDraw() { drawn++; }

    static void correction() {
        if (GroundMapPolicy.active()) corrections++;
    }

    static void frame(GameSrc game) {
        if (!GroundMapPolicy.active()) return;
        long now = System.nanoTime();
        if (now < next) return;
        next = now + 5_000_000_000L;
        int admitted = 0;
        int alive = 0;
        int hidden = 0;
        for (Object object : game.sceneObjects) {
            if (object instanceof Mob) admitted++;
        }
        for (Mob mob : (Vector<Mob>) game.vMob) {
            if (!mob.isDead() && mob.hp > 0) alive++;
            // Any one of the three conditions is enough to count a mob as hidden.
            if (mob.hidden || mob.status == 2 || mob.hideTime > 0) hidden++;
        }
        System.out.println("[GroundScene] received=" + game.vMob.size() +
            " alive=" + alive +
            " admitted=" + admitted +
            " hidden=" + hidden +
            " drawAttempts=" + drawn +
            " corrections=" + corrections +
            " camera=" + game.cameraX + "," + game.cameraY +
            " actor=" + Char.gI().cx + "," + Char.gI().cy);
        corrections = 0;
        drawn = 0;
    }
}

/*
 * Once per second, while the game screen is shown and setting 200 is on, requests action 16 when
 * the living character has one of the fixed mounts equipped, then waits five seconds before the
 * next attempt.
 */
package valvonix;

public final class AutoMount {
    private static long nextAttempt;

    private AutoMount() {
    }

    public static void tick() {
        long now = System.nanoTime();
        if (now < nextAttempt) return;
        // The throttle is set before any check, so a failed check also waits one second.
        nextAttempt = now + 1_000_000_000L;
        if (!(DataCenter.gI().currentScreen instanceof GameSrc)) return;
        SettingsTab settings = SettingsTab.gI();
        // Setting slot 200 toggles automatic mounting.
        if (settings.options == null || settings.options.length <= 200
                || settings.options[200] != 1) return;
        Char me = Char.gI();
        // Skips the request when the character is dead, in status 4 or 5, has a fashion mount
        // effect, or has no body equipment.
        if (me == null || me.hp <= 0 || me.status == 4 || me.status == 5
                || me.hasFashionMountEffect() || me.arrItemBody == null) return;
        Item equipped = MountEquipment.equipped(me);
        if (equipped == null) return;
        String options = equipped.strOptions;
        // A mount counts as fixed if MountCatalog contains its id, if its id is in this list, or
        // if its options string starts with "340," followed by one of the listed ids other than
        // 1072.
        boolean fixedMount = MountCatalog.contains(equipped.id) || equipped.id == 1072
                || equipped.id == 789
                || equipped.id == 812
                || equipped.id == 855
                || equipped.id == 880
                || (options != null
                && (options.startsWith("340,789")
                || options.startsWith("340,812")
                || options.startsWith("340,855")
                || options.startsWith("340,880")));
        if (!fixedMount) return;
        // After a request, the next attempt waits five seconds instead of one.
        nextAttempt = now + 5_000_000_000L;
        GameSrc.activateSlot(16);
    }
}

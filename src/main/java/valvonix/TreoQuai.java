/*
 * Runs an automatic training mode. Each tick checks the session, the world and the UI, then
 * attacks an eligible player if there is one. Failing that it handles ground loot, casts at the
 * best mob in range, walks a planned route toward a mob, or marks itself as waiting. A Scope
 * records the player, session epoch, server and map/zone at start, and every tick checks it still
 * matches; a mismatch or lost connection switches auto off but keeps a reconnect intent.
 * resumeAfterReconnect replays that intent once identityLoaded and endWorldRefresh have both
 * recorded the current epoch. Mob types seen in the zone become a filter menu (prepareMenu, then
 * choose), and moves placed on the player are tracked in autoMove so that moves started elsewhere
 * are never cancelled.
 */
package valvonix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

final class TreoQuai {
    /**
     * Menu action ids run from here to LAST_ACTION; Menu assigns FIRST_ACTION + index, so at most
     * 500 entries fit in this band.
     */
    static final int FIRST_ACTION = 12500;
    static final int LAST_ACTION = 12999;
    /**
     * Filter value meaning any mob template; canTarget and the menu's first entry both use it.
     */
    static final int ALL = -1;

    private final GameSrc game;
    private final TreoTeleportClient teleport = new TreoTeleportClient();
    /**
     * Incoming teleport messages are handled under this instance's lock, so they never interleave
     * with a tick or another synchronized entry point.
     */
    synchronized boolean receiveTeleport(Message m) throws IOException { return teleport.receive(m); }
    /**
     * preserveIntent is true only around the setAutoTrain(false) calls in connectionLost and
     * worldReplacing, so onAutoStopped keeps the remembered intent; refreshing is true between
     * beginWorldRefresh and endWorldRefresh.
     */
    private boolean preserveIntent, refreshing, waitingForMob;
    /**
     * The epoch fields hold DataCenter.sessionEpoch values, with -1 meaning nothing has been
     * recorded for any epoch.
     */
    private int filter, cursor, restoreEpoch = -1, completedWorldEpoch = -1;
    /**
     * -2 means no saved filter; it cannot be confused with ALL (-1) or a template id.
     */
    private int identityEpoch = -1, savedFilter = TreoTeleportClient.DISARMED;
    /**
     * The PointMove this class put on the player; comparing me.pointMove against it separates
     * owned moves from moves started elsewhere.
     */
    private PointMove autoMove;
    private Entity moveTarget;
    private ItemMap lootTarget;
    private int lootOriginX, lootOriginY;
    /**
     * nanoTime deadlines where 0 means unset; the code compares them as now - deadline >= 0, which
     * stays correct when nanoTime wraps.
     */
    private long nextLoot, lootDeadline, harvestDeadline, lootYieldUntil;
    /**
     * A chosen item must be reached within 1.25 s, or tickLoot marks it tried.
     */
    static long lootChaseNanos() { return 1_250_000_000L; }
    /**
     * After a pickup combat gets 0.3 s before loot runs again; after an abandoned target it gets
     * 0.75 s.
     */
    static long lootCombatYieldNanos(boolean picked) {
        return picked ? 300_000_000L : 750_000_000L;
    }
    /**
     * Identity-based so items match by instance; an item given up on is never chosen again until
     * it leaves vItemMap, when tickLoot prunes it.
     */
    private final Set<ItemMap> triedLoot =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private PriviRio_CastWindup windup;
    private long diagnosticAt;
    /**
     * A mob whose route failed is ignored for 4 s while it stays within 48 horizontally and 24
     * vertically of where it was deferred. For example, deferred at (100,200), it is still skipped
     * at (140,210), but at (150,200) dx is 50 and it becomes a candidate again.
     */
    private static final class SkippedMob {
        final long until; final int x, y;
        SkippedMob(Mob m, long now) { until = now + 4_000_000_000L; x = m.cx; y = m.cy; }
        boolean stillSkipped(Mob m, long now) {
            return now < until && Math.abs(m.cx - x) < 48 && Math.abs(m.cy - y) < 24;
        }
    }
    /**
     * Pruned to mobs still in vMob at each planChase and emptied by resetNavigation.
     */
    private final Map<Mob, SkippedMob> skipped = new IdentityHashMap<>();
    /**
     * nextPlan throttles planChase to once per 400 ms; lastProgress is when the distance to the
     * current waypoint last shrank.
     */
    private long nextPlan, lastProgress;
    /**
     * waypointDistance is the Manhattan distance to points[waypoint] at the last progress.
     */
    private int waypointDistance, waypoint;
    /**
     * The blockMap instance terrain was built from; when game.blockMap changes, tick resets
     * navigation and rebuilds terrain.
     */
    private XYBlockMap collision;
    private TreoTerrain terrain;
    /**
     * A planned route to a mob, with the ready skill whose range shaped it and the mob's priority;
     * x and y hold the mob's position at planning, so tick drops the chase once the mob drifts 36
     * horizontally or 18 vertically.
     */
    private static final class Chase {
        final Mob mob; final Skill skill; final TreoRoutes.Route route;
        final int x, y, rank;
        Chase(Mob m, Skill s, TreoRoutes.Route r, int rank) {
            mob = m; skill = s; route = r; this.rank = rank; x = m.cx; y = m.cy;
        }
    }
    private Chase chase;
    PriviRio_Popup popup;
    private TreoReconnectIntent reconnect;
    private long restoreLogAt;
    /**
     * Prints at most one line every 3 s across all stages, so a frequent stage can hide others
     * within that window; cooldownMs is clamped to 0..Integer.MAX_VALUE and is -1 without a skill.
     */
    private void diagnostic(String stage, Char me, Mob target, Skill skill) {
        long now = System.nanoTime();
        if (now - diagnosticAt < 3_000_000_000L) return;
        diagnosticAt = now;
        int cooldownMs = skill == null ? -1 : (int) Math.min(Integer.MAX_VALUE,
                Math.max(0L, skill.time - Utils.time()));
        String counts = "";
        if ("no-target".equals(stage)) {
            int alive = 0, inFilter = 0, blocked = 0;
            for (Object o : game.vMob.toArray()) {
                if (!(o instanceof Mob)) continue;
                Mob m = (Mob) o;
                // alive counts every live, non-busy combat mob whatever the filter; selected
                // narrows to the filter, and excluded counts the selected mobs canTarget would
                // reject.
                if (m.isBusy() || m.hp <= 0 || !isCombatMob(m)) continue;
                alive++;
                if (filter == ALL || filter == m.id) { inFilter++; if (m.isProtected() || !m.isTargetable() || game.isExcluded(m)) blocked++; }
            }
            counts = " alive=" + alive + " selected=" + inFilter + " excluded=" + blocked
                    + " deferred=" + skipped.size();
        } else if ("ui-or-world-gate".equals(stage)) {
            counts = " ready=" + readyWorld()
                    + " bl=" + game.actionProgress + " emptyUi=" + game.layers.isEmpty()
                    + " modal=" + (!game.layers.isEmpty() && game.layers.lastElement() instanceof PriviRio_ModalDialog)
                    + " actionDialog=" + (game.currentDialog() instanceof PriviRio_PopupMenu)
                    + " blocked=" + game.keyboard.locked + " ca=" + game.screenLocked
                    + " travel=" + (game.travelTarget != null) + " aq=" + game.autoPaused;
        } else if ("skill-wait".equals(stage)) {
            long serverNow = Utils.time();
            int known = 0, ready = 0, lowestMp = Integer.MAX_VALUE;
            for (Skill s : SkillBindings.trainingSlots(me)) {
                if (s == null) continue;
                known++; lowestMp = Math.min(lowestMp, s.mpUse);
                if (TrainingAttackPolicy.ready(s, me, serverNow)) ready++;
            }
            counts = " known=" + known + " ready=" + ready + " minMp=" + (known == 0 ? -1 : lowestMp);
        }
        System.out.println("[TreoDiag] reason=" + stage
                + " map=" + game.mapID + " zone=" + game.zoneID
                + " at=" + me.cx + "," + me.cy + " filter=" + filter
                + " mobs=" + game.vMob.size() + " status=" + me.status + " mp=" + me.mp
                + " move=" + (me.pointMove != null)
                + " av=" + (me.activeCast != null) + " ax=" + (me.pendingCast != null)
                + " target=" + (target == null ? "-" : target.id + "@" + target.cx + ',' + target.cy + '/' + target.hp)
                + " skill=" + (skill == null ? -1 : skill.idTemplate)
                + " mpCost=" + (skill == null ? -1 : skill.mpUse)
                + " cooldownMs=" + cooldownMs + counts);
    }
    /**
     * Entry 0 is always ALL; the rest follow observedTypes' first-seen order. With three types,
     * size is 4 and the ids are 12500 to 12503; size is capped at 500, so the last id is
     * LAST_ACTION.
     */
    private final static class Menu {
        final Scope scope; final int[] filters; final PriviRio_MenuData options;
        Menu(Scope s, Map<Integer, String> m) {
            scope = s; int size = Math.min(m.size() + 1, 500);
            filters = new int[size];
            short[] ids = new short[size]; String[] labels = new String[size];
            filters[0] = ALL; ids[0] = (short) FIRST_ACTION; labels[0] = "Tàn sát: Tất cả quái";
            int i = 1;
            for (Map.Entry<Integer, String> e : m.entrySet()) {
                // Stops filling once the 500-entry cap is reached, dropping later templates.
                if (i == size) break;
                filters[i] = e.getKey(); ids[i] = (short) (FIRST_ACTION + i);
                String name = e.getValue();
                if (name == null || name.trim().isEmpty()) name = "Quái #" + e.getKey();
                // Commas are replaced so the label stays a single menu field.
                labels[i] = "Tàn sát: " + name.replace(',', ' ');
                // If another template shares this name, the template id is appended so the two
                // entries stay distinguishable.
                for (Map.Entry<Integer, String> other : m.entrySet()) {
                    if (!e.getKey().equals(other.getKey())
                            && name.equals(other.getValue())) {
                        labels[i] += " (#" + e.getKey() + ")";
                        break;
                    }
                }
                i++;
            }
            options = new PriviRio_MenuData(0, ids, labels);
        }
    }
    private Menu pending;
    /**
     * Fields are captured from the singletons at construction. matches checks only the same Char
     * and Session objects, the character id, the epoch, the connection and the map/zone. account,
     * character, host and port are kept for building a reconnect intent.
     */
    private final static class Scope {
        final Char player = Char.gI();
        final int characterId = player.idEntity;
        final Session session = Session.gI();
        final int epoch = DataCenter.sessionEpoch;
        final String account = TreoLoginIdentity.account(player);
        final String character = player.name;
        final String host = DataCenter.gI().ipServer;
        final int port = DataCenter.gI().portServer;
        final int map, zone;
        Scope(GameSrc g) { map = g.mapID; zone = g.zoneID; }
        boolean matches(GameSrc g) {
            return player == Char.gI() && characterId == player.idEntity
                    && epoch == DataCenter.sessionEpoch && session == Session.gI()
                    && session.isConnected() && map == g.mapID && zone == g.zoneID;
        }
    }
    private Scope active;
    private Scope observedScope;
    /**
     * Insertion order is first-seen order, which becomes the menu order.
     */
    private final Map<Integer, String> observedTypes =
            new LinkedHashMap<>();

    TreoQuai(GameSrc game) { this.game = game; }

    synchronized boolean isActive() { return active != null; }

    /**
     * Returns null unless a run is active, waiting for a mob, and still in its scope; with a
     * specific filter and no recorded name, the label falls back to the template id.
     */
    synchronized String waitingMessage() {
        if (active == null || !waitingForMob || !active.matches(game)) return null;
        MapTemplate mt = game.getMapTemplate();
        String name = filter == ALL ? "đợt quái tiếp theo"
                : observedTypes.get(Integer.valueOf(filter));
        if (name == null || name.trim().isEmpty()) name = "quái #" + filter;
        String map = mt != null && mt.name != null ? mt.name + " · khu " + active.zone
                : "khu " + active.zone;
        return "Treo: chờ " + name + " — " + map;
    }

    /**
     * Acts as a toggle. Any sign Treo is on or pending turns everything off and forgets the
     * intent: the auto flag, an active scope, a reconnect intent, or a filter loaded this epoch.
     * Otherwise it starts with ALL.
     */
    synchronized void press() {
        if (SettingsTab.gI().autoTrain || active != null || reconnect != null
                || (restoreEpoch == DataCenter.sessionEpoch && savedFilter != TreoTeleportClient.DISARMED)) {
            savedFilter = TreoTeleportClient.DISARMED;
            reconnect = null;
            // Clears the stored intent so resumeAfterReconnect finds nothing to restore.
            TreoTeleportClient.remember(Char.gI(), false);
            SettingsTab.gI().setAutoTrain(false);
            cancelMenu();
            return;
        }
        cancelMenu();
        if (!startAllFromAttackButton())
            game.showMessage("Chờ nhân vật và bản đồ sẵn sàng để bật Treo.", -2560);
    }
    private void cancelMenu() {
        pending = null;
        if (popup != null) game.closePopup(popup);
        popup = null;
    }
    /**
     * Returns null when the world is not ready, the player is busy, or no combat mob type has been
     * seen; the menu is kept so choose can match the dialog by identity.
     */
    synchronized PriviRio_MenuData prepareMenu() {
        cancelMenu();
        if (!readyWorld() || Char.gI().isBusy()) return null;
        observeSnapshot();
        if (observedTypes.isEmpty()) return null;
        pending = new Menu(new Scope(game), observedTypes);
        return pending.options;
    }

    synchronized void choose(int actionID, Object dlg) {
        // Callbacks from any other dialog object are ignored, as is a second choice after
        // cancelMenu cleared pending.
        if (pending == null || pending.options != dlg) return;
        Menu menu = pending; cancelMenu();
        // The scope is checked again because the player may have changed map or session while the
        // menu was open; an id such as 12499 gives index -1 and is rejected.
        int index = actionID - FIRST_ACTION;
        if (index < 0 || index >= menu.filters.length || !menu.scope.matches(game)
                || !readyWorld() || menu.scope.player.isBusy() || SettingsTab.gI().autoTrain) return;
        start(menu.scope, menu.filters[index]);
    }
    synchronized boolean startAllFromAttackButton() {
        // Already running counts as success, so press shows no message.
        if (SettingsTab.gI().autoTrain) return true;
        if (!readyWorld() || Char.gI().isBusy()) return false;
        start(new Scope(game), ALL);
        return true;
    }
    private void start(Scope scope, int mobTemplate) { start(scope, mobTemplate, false); }
    /**
     * A restoring start neither persists the intent again nor clears the auto options, leaving
     * settings as they were before the disconnect.
     */
    private void start(Scope scope, int mobTemplate, boolean restoring) {
        reconnect = null;
        teleport.reset();
        savedFilter = TreoTeleportClient.DISARMED;
        if (!restoring) TreoTeleportClient.remember(scope.player, true, mobTemplate);
        SettingsTab tab = SettingsTab.gI();
        // Clear the conflicting auto options before Treo takes over combat.
        if (!restoring) { tab.options[17] = tab.options[21] = tab.options[22] = tab.options[23] = tab.options[24] = 0; tab.saveOptions(); }
        cancelMenu();
        // A missing primary skill only shows a warning; the run still starts.
        if (SkillBindings.trainingPrimary(scope.player) == null)
            game.showMessage("Hãy chọn Kiếm thuật cơ bản hoặc chiêu 1x, 4x, 7x đã học trong tab Kỹ năng.",
                    -2560);
        // Loot origin, deadlines, tried items, focus and travel state are reset so nothing from an
        // earlier run leaks in.
        filter = mobTemplate; waitingForMob = false; cursor = 0;
        lootOriginX = scope.player.cx; lootOriginY = scope.player.cy;
        harvestDeadline = lootDeadline = nextLoot = 0L;
        triedLoot.clear();
        game.autoPaused = false; game.focusedObject = game.focusTarget = null; game.focusIndex = 0;
        game.travelTarget = null; game.autoWalking = false;
        scope.player.pendingCast = null; resetNavigation(scope.player);
        scope.player.stopMove();
        // active is assigned last, after all resets.
        active = scope; SettingsTab.gI().startTreoQuai();
    }
    /**
     * All of these must hold before anything is started, restored, or acted on in a tick.
     */
    private boolean readyWorld() {
        return DataCenter.gI().currentScreen == game && Session.gI().isConnected() && !refreshing
                && game.mapID >= 0 && game.mapLoaded && game.isReady() && !game.changingMap;
    }
    /**
     * Tears down run state; the remembered intent is forgotten unless preserveIntent is set.
     */
    synchronized void onAutoStopped() {
        if (!preserveIntent && active != null) TreoTeleportClient.remember(active.player, false);
        teleport.reset();
        if (active == null) return;
        reconnect = null;
        cancelMenu();
        Char me = active.player;
        // Only a pending cast this class started as windup is cleared, never one from elsewhere.
        if (me.pendingCast != null && me.pendingCast == windup) me.pendingCast = null;
        resetNavigation(me);
        game.focusedObject = game.focusTarget = null; game.focusIndex = 0; game.autoPaused = false; windup = null;
        lootTarget = null; triedLoot.clear(); waitingForMob = false; active = null;
    }
    /**
     * On a scheduled reconnect with nothing remembered, the intent is dropped and auto is switched
     * off. Otherwise the active scope and current filter become a reconnect intent, kept only if
     * valid().
     */
    synchronized void connectionLost(boolean scheduledReconnect) {
        BattlefieldFaction.reset();
        if (scheduledReconnect && !TreoTeleportClient.remembered(Char.gI())) { reconnect = null;
            if (active != null) SettingsTab.gI().setAutoTrain(false); return; }
        if (active != null) {
            Scope s = active;
            TreoReconnectIntent restored = new TreoReconnectIntent(s.account, s.character,
                    s.host, s.port, s.map, s.zone, filter, s.epoch);
            preserveIntent = true;
            // finally resets preserveIntent even if setAutoTrain throws, so later stops still
            // forget the intent.
            try { SettingsTab.gI().setAutoTrain(false); } finally { preserveIntent = false; }
            reconnect = restored.valid() ? restored : null;
        }
        // Both epochs are cleared, so resumption waits for identityLoaded and endWorldRefresh in
        // the new session.
        identityEpoch = completedWorldEpoch = -1;
    }
    /**
     * A run left from an older epoch is first turned into a reconnect intent; the intent is then
     * dropped if the account, name or server now differ.
     */
    synchronized void identityLoaded() {
        if (active != null && active.epoch != DataCenter.sessionEpoch) connectionLost(false);
        identityEpoch = DataCenter.sessionEpoch;
        restoreEpoch = -1;
        savedFilter = TreoTeleportClient.DISARMED;
        if (reconnect != null && !reconnect.samePlayer(TreoLoginIdentity.account(Char.gI()),
                Char.gI().name, DataCenter.gI().ipServer, DataCenter.gI().portServer)) reconnect = null;
    }
    /**
     * Logs at most every 3 s and only when a restore is intended; the return value is just the
     * intended flag, passed back to the caller.
     */
    private boolean restoreWait(String reason, boolean intended) {
        long now = System.nanoTime();
        if (intended && now - restoreLogAt >= 3_000_000_000L) {
            restoreLogAt = now;
            System.out.println("[TreoRestore] wait=" + reason + " epoch=" + DataCenter.sessionEpoch
                    + " map=" + game.mapID + " zone=" + game.zoneID + " armed=" + intended);
        }
        return intended;
    }
    synchronized void resumeLogicalTick() { if (active == null) resumeAfterReconnect(); }
    /**
     * The gates run in order: epochs recorded and world ready, identity fields present, then the
     * intent source. The source is either a reconnect intent for the same player in a fresh world
     * or a saved filter loaded once per epoch. Input, cast and modal checks and skill data come
     * last. true means a restore is pending or has started.
     */
    private boolean resumeAfterReconnect() {
        int epoch = DataCenter.sessionEpoch;
        if (identityEpoch != epoch || completedWorldEpoch != epoch || !readyWorld())
            return restoreWait("identity-or-world", reconnect != null);
        Char me = Char.gI(); DataCenter dc = DataCenter.gI();
        String account = TreoLoginIdentity.account(me);
        if (account == null || account.isEmpty() || me.name == null || me.name.isEmpty()
                || dc.ipServer == null || dc.ipServer.isEmpty() || dc.portServer <= 0)
            return restoreWait("identity-fields", reconnect != null);
        if (reconnect != null) {
            if (!reconnect.samePlayer(account, me.name, dc.ipServer, dc.portServer)) {
                // restoreEpoch is set so the saved filter is not loaded for this epoch either.
                reconnect = null; savedFilter = TreoTeleportClient.DISARMED; restoreEpoch = epoch; return false;
            }
            if (!reconnect.freshWorld(epoch, completedWorldEpoch) || dc.loggingIn) return true;
        } else if (restoreEpoch != epoch) {
            // Loaded only once per epoch; a value of -2 stops the restore just below.
            savedFilter = TreoTeleportClient.rememberedFilter(me);
            restoreEpoch = epoch;
        }
        int reconnectFilter = reconnect != null ? reconnect.filter() : savedFilter;
        if (reconnectFilter == TreoTeleportClient.DISARMED) return false;
        // Same readiness test as tick: actionProgress below 1000 counts as an action in progress,
        // and an empty uiStack is treated as not ready.
        if (dc.loggingIn || me.isBusy() || me.activeCast != null || me.pendingCast != null
                || game.actionProgress < 1000 || game.keyboard.locked || game.screenLocked || game.travelTarget != null
                || game.layers.isEmpty() || game.layers.lastElement() instanceof PriviRio_ModalDialog
                || game.currentDialog() instanceof PriviRio_PopupMenu) return restoreWait("input-cast-or-modal", true);
        if (SkillBindings.trainingPrimary(me) == null) return restoreWait("skill-data", true);
        start(new Scope(game), reconnectFilter, true);
        System.out.println("[Treo] resumed map=" + game.mapID + " zone=" + game.zoneID
                + " filter=" + reconnectFilter);
        return true;
    }
    /**
     * Per-world state is dropped, but the run stays active; tick does nothing while refreshing.
     */
    synchronized void beginWorldRefresh() {
        BattlefieldFaction.reset();
        if (active != null && active.epoch != DataCenter.sessionEpoch) connectionLost(false);
        completedWorldEpoch = -1; refreshing = true;
        cancelMenu();
        if (active == null) return;
        Char me = active.player;
        if (me.pendingCast != null && me.pendingCast == windup) me.pendingCast = null;
        windup = null; resetNavigation(me); game.focusedObject = game.focusTarget = null; game.focusIndex = 0;
        lootTarget = null; triedLoot.clear(); harvestDeadline = lootDeadline = nextLoot = 0L;
        waitingForMob = false;
    }
    synchronized void endWorldRefresh(boolean loaded) {
        refreshing = false;
        // A failed load, a changed map/zone/session, or a busy player ends the run while keeping
        // the intent for a later restore.
        if (!loaded || (active != null && (!active.matches(game) || active.player.isBusy())))
            worldReplacing();
        // Recording the epoch lets resumeAfterReconnect pass its first gate; the snapshot fills
        // observedTypes for the new zone.
        if (loaded) { completedWorldEpoch = DataCenter.sessionEpoch; observeSnapshot(); }
    }
    synchronized void worldReplacing() {
        // Observed types belong to the old zone, so they are discarded with the menu.
        cancelMenu(); observedScope = null; observedTypes.clear();
        if (active != null) {
            // Switch auto off but keep the remembered intent for a later restore.
            preserveIntent = true;
            try { SettingsTab.gI().setAutoTrain(false); } finally { preserveIntent = false; }
            // -1 makes resumeAfterReconnect reload the saved filter in this epoch.
            restoreEpoch = -1;
        }
    }
    /**
     * observedTypes is cleared whenever the recorded scope no longer matches, so the menu never
     * lists mobs from another zone.
     */
    private void ensureObservedScope() {
        if (observedScope == null || !observedScope.matches(game)) {
            observedScope = new Scope(game); observedTypes.clear();
        }
    }
    private void observeSnapshot() {
        if (game.mapID < 0 || !Session.gI().isConnected()) return;
        ensureObservedScope();
        for (Object o : game.vMob.toArray()) if (o instanceof Mob) recordMob((Mob) o);
    }
    synchronized void mobSpawned(Mob mob) {
        if (refreshing || game.mapID < 0 || !Session.gI().isConnected()) return;
        ensureObservedScope(); recordMob(mob);
    }
    /**
     * Keeps the first name seen per template id; non-combat mobs are never recorded.
     */
    private void recordMob(Mob mob) {
        if (isCombatMob(mob) && !observedTypes.containsKey((int) mob.id))
            observedTypes.put((int) mob.id, mob.getMobTemplate().name);
    }
    /**
     * Always returns true except when inactive, where it returns whether a restore is pending; the
     * gates run from session validity to world/UI state, then player, loot, in-range mob, chase,
     * and plan.
     */
    synchronized boolean tick() {
        if (refreshing) { if (active != null) diagnostic("world-refresh", active.player, null, null); return true; }
        if (active != null && (active.epoch != DataCenter.sessionEpoch || !Session.gI().isConnected())) connectionLost(false);
        if (active == null) return resumeAfterReconnect();
        Char me = active.player;
        if (!active.matches(game)) { worldReplacing(); return true; }
        // Auto was switched off while a scope remains; calling setAutoTrain(false) again drives
        // the teardown.
        if (!SettingsTab.gI().autoTrain) { diagnostic("scope-or-disabled", me, null, null); SettingsTab.gI().setAutoTrain(false); return true; }
        if (me.isBusy()) { diagnostic("dead", me, null, null); stopOwnedMove(me); return true; }
        // After picking up item id 223, tick waits up to 15 s for actionProgress to return to
        // 1000; on timeout it forces progress to 1000 and stops the run with a message.
        if (harvestDeadline != 0L) {
            if (game.actionProgress >= 1000) harvestDeadline = 0L;
            else if (System.nanoTime() - harvestDeadline >= 0L) { diagnostic("harvest-timeout", me, null, null); game.actionProgress = 1000; SettingsTab.gI().setAutoTrain(false); game.showMessage("Nhặt vật phẩm đặc biệt chưa phản hồi; Treo đã tạm dừng.", -2560); return true; }
        }
        if (!readyWorld() || game.actionProgress < 1000 || game.layers.isEmpty()
                || game.layers.lastElement() instanceof PriviRio_ModalDialog || game.currentDialog() instanceof PriviRio_PopupMenu
                || game.keyboard.locked || game.screenLocked || game.travelTarget != null || game.autoPaused) {
            diagnostic("ui-or-world-gate", me, null, null); stopOwnedMove(me); return true;
        }
        if (GroundMapPolicy.active() && (game.keyboard.held[2] || game.keyboard.held[4] || game.keyboard.held[6]
                || game.keyboard.held[8] || GroundMapMovement.padHeld(game))) {
            // A held direction key takes over movement from Treo.
            stopOwnedMove(me); GroundTrainingRoute.cancel(me); chase = null; return true;
        }
        Char player = acquirePlayer(me);
        // A player target takes over: a windup this class started against a mob is dropped so the
        // player can be attacked.
        if (player != null && me.pendingCast == windup && windup != null && windup.target instanceof Mob) { me.pendingCast = null; windup = null; }
        if (me.activeCast != null || me.pendingCast != null) { diagnostic("cast-state", me, null, null); return true; }
        if (player != null) { tickPlayer(me, player); return true; }
        if (moveTarget instanceof Char) stopOwnedMove(me);
        windup = null;
        // A true result means loot owns this tick, so combat and chasing wait.
        if (tickLoot(me, SettingsTab.gI(), System.nanoTime())) { chase = null; diagnostic("loot", me, null, null); return true; }
        game.autoCombat = true;
        Skill[] skills = SkillBindings.trainingSlots(me);
        long now = Utils.time();
        long nanos = System.nanoTime();
        // When the blockMap instance changes, navigation is reset and terrain rebuilt; with no
        // terrain and no ground-map mode, nothing can be planned.
        if (collision != game.blockMap) { resetNavigation(me); collision = game.blockMap;
            terrain = collision == null || collision.blockMaps == null ? null
                    : new TreoTerrain(collision, game.maxX, game.maxY); }
        if (terrain == null && !GroundMapPolicy.active()) return true;

        Mob target = acquireInRange(me, skills, now);
        boolean prioritizeBoss = AutoPro.isAuto(1), prioritizeElite = AutoPro.isAuto(2);
        Mob preferred = target == null || prioritizeBoss || prioritizeElite
                ? preferredMob(me, prioritizeBoss, prioritizeElite) : null;
        // Teleports only to a strictly higher-priority mob that no ready aimed skill can reach
        // yet, and only if the request is accepted. For example, an in-range mob of priority 1
        // with a preferred mob of priority 3 out of reach triggers a request.
        if (preferred != null && (target == null || TrainingAttackPolicy.priority(preferred,
                prioritizeBoss, prioritizeElite) > TrainingAttackPolicy.priority(target,
                prioritizeBoss, prioritizeElite))
                && hasReadyAimed(me, skills, now)
                && !canHit(me, preferred, skills, now)
                && teleport.request(game, 1, preferred.idEntity)) {
            stopOwnedMove(me); chase = null; selectTarget(preferred);
            waitingForMob = false; return true;
        }
        if (target != null) {
            chase = null; stopOwnedMove(me); selectTarget(target); waitingForMob = false;
            // Round-robin from cursor. With 4 slots and cursor 2, if slot 2 is not ready and slot
            // 3 casts, cursor becomes 0; it advances only when the skill timestamp changed or a
            // cast state appeared.
            for (int i = 0; i < skills.length; i++) {
                int index = (cursor + i) % skills.length; Skill skill = skills[index];
                if (skill == null || !TrainingAttackPolicy.ready(skill, me, now)
                        || !(skill.isSelfCast() || TrainingAttackPolicy.inRange(me, target, skill))) continue;
                // Checked again right before casting; the tick ends without casting if the target
                // became invalid.
                if (!canTarget(target) || !game.vMob.contains(target)) return true;
                if (me.pointMove != null) me.stopMove();
                long beforeCast = skill.time; me.useSkill(skill, skill.isSelfCast() ? null : target);
                if (me.pendingCast != null) windup = me.pendingCast;
                if (skill.time == beforeCast && me.activeCast == null && me.pendingCast == null) diagnostic("cast-rejected", me, target, skill);
                else { cursor = (index + 1) % skills.length; diagnostic("cast-started", me, target, skill); }
                return true;
            }
        }
        // The chase continues only while the mob is targetable, present, near its planned
        // position, and the skill is still in the training slots.
        if (chase != null) {
            if (canTarget(chase.mob) && game.vMob.contains(chase.mob)
                    && Math.abs(chase.mob.cx - chase.x) < 36
                    && Math.abs(chase.mob.cy - chase.y) < 18
                    && stillInRotation(me, chase.skill)) {
                if (walkChase(me, nanos)) { waitingForMob = false; return true; }
            } else { stopOwnedMove(me); chase = null; }
        }
        // A move started elsewhere is left alone and blocks planning.
        if (me.pointMove != null && me.pointMove != autoMove) return true;
        boolean castReady = false;
        for (Skill s : skills) if (s != null && !s.isSelfCast() && TrainingAttackPolicy.ready(s, me, now)) { castReady = true; break; }
        // With no aimed skill ready there is nothing to walk toward, so planning is skipped.
        if (!castReady) { waitingForMob = false; diagnostic("skill-wait", me, null, skills[0]); return true; }
        // Replans at most every 400 ms and restarts at the route's first waypoint.
        if (nanos - nextPlan >= 0L) {
            nextPlan = nanos + 400_000_000L; chase = planChase(me, skills, now, nanos); waypoint = 0;
            if (chase != null) {
                selectTarget(chase.mob);
                waitingForMob = false;
                diagnostic("route-planned", me, chase.mob, chase.skill);
                if (walkChase(me, nanos)) return true;
            }
        }
        // Reached only when nothing was cast, chased or planned; waitingMessage reports this
        // state.
        waitingForMob = true; selectTarget(null); diagnostic("no-target", me, null, null); return true;
    }
    /**
     * A player counts as a target only if PK mode is on, they are me's PK target, they are flagged
     * isCuuSat, or the map template type is 6, 7 or 10, and they are also present, alive, visible,
     * not immune and attackable.
     */
    private boolean canTargetPlayer(Char me, Char c) {
        return c != null && c != me && c.idEntity != me.idEntity
                && (me.typePK != 0 || me.idCharPk == c.idEntity || c.isCuuSat
                || game.getMapTemplate().type == 6 || game.getMapTemplate().type == 7
                || game.getMapTemplate().type == 10)
                && game.vChar.contains(c) && !c.isBusy()
                && c.hp > 0 && !c.hidden && !c.immune && !game.isExcluded(c) && game.canAttack(c);
    }
    /**
     * Returns me's PK target at once; otherwise it keeps the current focus target, and only when
     * no focus is found does the smallest squared distance win.
     */
    private Char acquirePlayer(Char me) {
        Char nearest = null; long distance = Long.MAX_VALUE;
        for (Object o : game.vChar.toArray()) {
            if (!(o instanceof Char)) continue;
            Char c = (Char) o;
            if (!canTargetPlayer(me, c)) continue;
            if (c.idEntity == me.idCharPk) return c;
            long dx = (long) me.cx - c.cx, dy = (long) me.cy - c.cy, d = dx * dx + dy * dy;
            if (nearest == null || c == game.focusTarget
                    || (nearest != game.focusTarget && d < distance)) { nearest = c; distance = d; }
        }
        return nearest;
    }
    /**
     * Player combat mirrors mob combat: with no ready aimed skill it stops owned movement; with
     * none in range it approaches the player, unless a move is already underway.
     */
    private void tickPlayer(Char me, Char c) {
        chase = null; waitingForMob = false; cancelLoot(me);
        if (moveTarget != null && moveTarget != c) stopOwnedMove(me);
        game.focusTarget = c; game.focusedObject = null; game.focusIndex = 0; game.autoCombat = true;
        Skill[] skills = SkillBindings.trainingSlots(me); long now = Utils.time();
        boolean armed = false; for (Skill s : skills) if (s != null && !s.isSelfCast() && TrainingAttackPolicy.ready(s, me, now)) { armed = true; }
        if (!armed) { stopOwnedMove(me); return; }
        for (int i = 0; i < skills.length; i++) {
            int index = (cursor + i) % skills.length; Skill skill = skills[index];
            if (skill == null || !TrainingAttackPolicy.ready(skill, me, now) || !TrainingAttackPolicy.inRange(me, c, skill)) continue;
            if (!canTargetPlayer(me, c)) return;
            // A move started elsewhere prevents casting so player input is not overridden.
            if (me.pointMove != null && me.pointMove != autoMove) return;
            stopOwnedMove(me); long beforeCast = skill.time; me.useSkill(skill, skill.isSelfCast() ? null : c);
            if (me.pendingCast != null) windup = me.pendingCast;
            // cursor advances only when the cast was accepted, as in tick.
            if (skill.time != beforeCast || me.activeCast != null || me.pendingCast != null)
                cursor = (index + 1) % skills.length;
            return;
        }
        if (me.pointMove != null) return;
        if (canTargetPlayer(me, c)) approach(me, c);
    }
    private void selectTarget(Mob target) {
        if (game.focusTarget == target) return;
        game.focusTarget = target; game.focusedObject = null; game.focusIndex = 0;
    }
    private boolean canHit(Char me, Mob target, Skill[] skills, long now) {
        for (Skill s : skills) if (s != null && !s.isSelfCast() && TrainingAttackPolicy.ready(s, me, now) && TrainingAttackPolicy.inRange(me, target, s)) return true;
        return false;
    }
    private boolean hasReadyAimed(Char me, Skill[] skills, long now) {
        for (Skill s : skills) if (s != null && !s.isSelfCast() && TrainingAttackPolicy.ready(s, me, now)) return true;
        return false;
    }
    /**
     * Skips mobs with a boss profile or a denied teleport. The highest priority wins; on a tie the
     * current focus is kept, otherwise the nearer mob is taken.
     */
    private Mob preferredMob(Char me, boolean boss, boolean elite) {
        Mob selected = null; int priority = -1; long selectedDistance = Long.MAX_VALUE;
        for (Object object : game.vMob.toArray()) {
            if (!(object instanceof Mob)) continue;
            Mob mob = (Mob) object;
            if (!canTarget(mob) || mob.hasBossProfile
                    || teleport.denied(1, mob.idEntity, System.nanoTime())) continue;
            int value = TrainingAttackPolicy.priority(mob, boss, elite);
            long distance = distanceSquared(me, mob);
            if (value > priority || (value == priority
                    && (mob == game.focusTarget || (selected != game.focusTarget && distance < selectedDistance)))) {
                selected = mob; priority = value; selectedDistance = distance;
            }
        }
        return selected;
    }
    /**
     * Considers only mobs some ready aimed skill already reaches, using the same priority, focus
     * and distance order as preferredMob.
     */
    private Mob acquireInRange(Char me, Skill[] skills, long now) {
        boolean prioritizeBoss = AutoPro.isAuto(1), prioritizeElite = AutoPro.isAuto(2);
        Mob best = null; int bestPriority = -1; long bestDistance = Long.MAX_VALUE;
        for (Object object : game.vMob.toArray()) {
            if (!(object instanceof Mob)) continue;
            Mob mob = (Mob) object;
            if (!canTarget(mob)) continue;
            boolean reachable = false;
            for (Skill s : skills) if (s != null && !s.isSelfCast() && TrainingAttackPolicy.ready(s, me, now) && TrainingAttackPolicy.inRange(me, mob, s)) { reachable = true; break; }
            if (!reachable) continue;
            int value = TrainingAttackPolicy.priority(mob, prioritizeBoss, prioritizeElite);
            long distance = distanceSquared(me, mob);
            if (value > bestPriority || (value == bestPriority && (mob == game.focusTarget || (best != game.focusTarget && distance < bestDistance)))) { best = mob; bestPriority = value; bestDistance = distance; }
        }
        return best;
    }
    /**
     * The first ready aimed skill shapes routes, with its ranges reduced by 2 so the end point
     * lies inside reach; a rangeNgang of 60 gives 58, and 1 gives 0.
     */
    private Chase planChase(Char me, Skill[] skills, long now, long nanos) {
        skipped.keySet().retainAll(game.vMob);
        Skill chaseSkill = null;
        for (Skill s : skills) if (s != null && !s.isSelfCast() && TrainingAttackPolicy.ready(s, me, now)) { chaseSkill = s; break; }
        if (chaseSkill == null) return null;
        boolean prioritizeBoss = AutoPro.isAuto(1), prioritizeElite = AutoPro.isAuto(2);
        List<Mob> candidates = new ArrayList<>();
        for (Object object : game.vMob.toArray()) if (object instanceof Mob) {
            Mob mob = (Mob) object; if (!canTarget(mob)) continue;
            SkippedMob deferred = skipped.get(mob);
            if (deferred == null || !deferred.stillSkipped(mob, nanos)) candidates.add(mob);
        }
        Collections.sort(candidates, (a, b) -> {
            int priority = Integer.compare(TrainingAttackPolicy.priority(b, prioritizeBoss, prioritizeElite),
                    TrainingAttackPolicy.priority(a, prioritizeBoss, prioritizeElite));
            return priority != 0 ? priority : Long.compare(distanceSquared(me, a), distanceSquared(me, b));
        });
        Chase best = null;
        // At most three candidates are routed. The loop stops when priority falls below the best
        // found, and among equal ranks the shortest route wins.
        for (int i = 0; i < Math.min(3, candidates.size()); i++) {
            Mob mob = candidates.get(i);
            int priority = TrainingAttackPolicy.priority(mob, prioritizeBoss, prioritizeElite);
            if (best != null && priority < best.rank) break;
            TreoRoutes.Route route = GroundMapPolicy.active()
                    ? GroundTrainingRoute.poll(me, mob, chaseSkill)
                    : TreoRoutes.find(terrain, game.maxX, game.maxY, me.cx, me.cy, mob.cx, mob.cy,
                    Math.max(0, chaseSkill.rangeNgang - 2), Math.max(0, chaseSkill.rangeDoc - 2));
            // A ground route still being computed ends planning early with whatever is best so
            // far; the next plan retries.
            if (GroundMapPolicy.active() && route == null && GroundTrainingRoute.pending(me)) return best;
            if (route != null && !route.points.isEmpty()) {
                if (best == null || route.length < best.route.length)
                    best = new Chase(mob, chaseSkill, route, priority);
            } else {
                // Unroutable mobs are deferred so the next plans try others.
                skipped.put(mob, new SkippedMob(mob, nanos));
                diagnostic("route-deferred", me, mob, chaseSkill);
            }
        }
        return best;
    }
    /**
     * Skips waypoints already reached. While moving, progress means the Manhattan distance shrank;
     * 1.5 s without progress falls through. When idle, a new leg starts only if the path to the
     * waypoint is clear. Returns false when the chase ended and a replan is needed.
     */
    private boolean walkChase(Char me, long now) {
        if (me.pointMove != null && me.pointMove != autoMove) { chase = null; return true; }
        while (waypoint < chase.route.points.size()) {
            TreoRoutes.Point point = chase.route.points.get(waypoint);
            int distance = Math.abs(me.cx - point.x) + Math.abs(me.cy - point.y);
            if (distance == 0) { waypoint++; autoMove = null; continue; }
            if (me.pointMove != null) {
                if (distance < waypointDistance) { waypointDistance = distance; lastProgress = now; }
                if (now - lastProgress < 1_500_000_000L) return true;
            } else {
                boolean clear = GroundMapPolicy.active()
                        ? GroundMapPolicy.plane().wireClear(me.cx, me.cy, point.x, point.y)
                        : (me.cx == point.x || me.cy == point.y)
                        && terrain.clear(me.cx, me.cy, point.x, point.y);
                if (clear) {
                    me.setDir(chase.mob); autoMove = new PointMove((short) point.x, (short) point.y, me.speedMove);
                    moveTarget = chase.mob; waypointDistance = distance; lastProgress = now; me.pointMove = autoMove; return true;
                }
            }
            break;
        }
        Mob deferred = chase.mob; Skill skill = chase.skill;
        // Only a stalled owned move defers the mob for 4 s; other endings just replan.
        if (me.pointMove == autoMove && autoMove != null && now - lastProgress >= 1_500_000_000L) skipped.put(deferred, new SkippedMob(deferred, now));
        diagnostic("route-replan", me, deferred, skill); stopOwnedMove(me); chase = null; return false;
    }
    /**
     * long arithmetic keeps squared distances from overflowing int.
     */
    private static long distanceSquared(Char me, Mob mob) {
        long dx = (long) mob.cx - me.cx, dy = (long) mob.cy - me.cy; return dx * dx + dy * dy;
    }
    private void resetNavigation(Char me) {
        GroundTrainingRoute.cancel(me); stopOwnedMove(me); chase = null;
        // Clearing collision forces tick to rebuild terrain from the current blockMap.
        collision = null; terrain = null; nextPlan = 0L; skipped.clear();
    }
    private boolean lootCandidate(ItemMap item, Char me, SettingsTab tab, int radius) {
        return GameSrc.wantsGroundLoot(me, tab, item)
                && !triedLoot.contains(item) && !game.vItemMapPickUp.contains(item)
                && !game.isExcluded(item);
    }
    /**
     * Returns true while loot owns the tick. Each scan picks the nearest wanted item not yet
     * tried, and targets are limited by a 1.25 s deadline, 250 ms rescans and yield windows after
     * pickups.
     */
    private boolean tickLoot(Char me, SettingsTab tab, long now) {
        if (!tab.lootEnabled()) { cancelLoot(me); triedLoot.clear(); nextLoot = 0L; return false; }
        // Give combat a turn after a pickup or an abandoned loot target.
        if (lootYieldUntil != 0L && now - lootYieldUntil < 0L) return false;
        int radius = tab.lootRadius();
        if (lootTarget != null && (!game.vItemMap.contains(lootTarget)
                || !lootCandidate(lootTarget, me, tab, radius))) cancelLoot(me);
        // A missed deadline marks the item tried and yields 0.75 s to combat.
        if (lootTarget != null && now - lootDeadline >= 0L) {
            triedLoot.add(lootTarget); cancelLoot(me);
            lootYieldUntil = now + lootCombatYieldNanos(false);
            return false;
        }
        // Between scans the tick only reports whether a target is still held.
        if (nextLoot != 0L && now - nextLoot < 0L) return lootTarget != null;
        nextLoot = now + 250_000_000L;
        if (lootTarget == null) {
            // Tried items that left the ground are forgotten.
            triedLoot.retainAll(game.vItemMap);
            int bestRange = Integer.MAX_VALUE;
            for (Object object : game.vItemMap.toArray()) {
                if (!(object instanceof ItemMap)) continue;
                ItemMap item = (ItemMap) object;
                if (!lootCandidate(item, me, tab, radius)) continue;
                int range = Utils.getRange(me, item);
                if (range < bestRange) { bestRange = range; lootTarget = item; }
            }
            if (lootTarget == null) return false;
            lootDeadline = now + lootChaseNanos();
        }
        if (moveTarget != lootTarget) stopOwnedMove(me);
        // Within range 50 a pickup is sent instead of walking.
        if (Utils.getRange(me, lootTarget) < 50) {
            if (game.sendTreoPickup(lootTarget, me, tab)) {
                if (lootTarget.item.id == 223) harvestDeadline = now + 15_000_000_000L;
                cancelLoot(me);
                lootYieldUntil = now + lootCombatYieldNanos(true);
                return true;
            }
            // A rejected pickup drops the target without marking it tried, so a later scan can
            // choose it again.
            cancelLoot(me); return false;
        }
        // Teleport request kind 2 for the item; if accepted, walking stops.
        if (teleport.request(game, 2, lootTarget.idEntity)) { stopOwnedMove(me); return true; }
        if (approach(me, lootTarget)) return true;
        // An item neither teleported to nor approachable is marked tried.
        triedLoot.add(lootTarget); cancelLoot(me); return false;
    }
    private void cancelLoot(Char me) {
        if (lootTarget != null && moveTarget == lootTarget) stopOwnedMove(me);
        lootTarget = null;
    }
    /**
     * Compares by identity, so a skill rebound to another slot object no longer counts.
     */
    private boolean stillInRotation(Char me, Skill skill) {
        Skill[] slots = SkillBindings.trainingSlots(me);
        for (int i = 0; i < slots.length; i++) if (slots[i] == skill) return true;
        return false;
    }
    /**
     * Windups this class did not start are always allowed. Its own windup is checked again at
     * release for scope, world, input, a valid target, a skill still slotted and ready, and range.
     * A mob windup is refused once a player target exists.
     */
    synchronized boolean allowWindup(Char me, PriviRio_CastWindup pending) {
        if (refreshing) return false;
        if (pending != windup) return true;
        return active != null && active.player == me && active.matches(game)
                && readyWorld() && SettingsTab.gI().autoTrain && !me.isBusy()
                && !game.keyboard.locked && game.travelTarget == null && ((pending.target instanceof Mob
                && acquirePlayer(me) == null
                && canTarget((Mob) pending.target) && game.vMob.contains(pending.target))
                || (pending.target instanceof Char && canTargetPlayer(me, (Char) pending.target)))
                && stillInRotation(me, pending.skill)
                && TrainingAttackPolicy.ready(pending.skill, me, Utils.time())
                && TrainingAttackPolicy.inRange(me, pending.target, pending.skill);
    }
    private static boolean isCombatMob(Mob mob) {
        // Mob id 30, a missing template, and template types 9, 10 and 11 are never treated as
        // combat mobs.
        if (mob.id == 30) return false;
        MobTemplate template = mob.getMobTemplate();
        return template != null && template.type != 9 && template.type != 10 && template.type != 11;
    }
    private boolean canTarget(Mob mob) {
        return (filter == ALL || mob.id == filter) && isCombatMob(mob) && !mob.isBusy()
                && mob.hp > 0 && mob.isTargetable() && !game.isExcluded(mob);
    }
    private void stopOwnedMove(Char me) {
        // Only the move this class started is stopped, and only on the current player.
        if (autoMove != null && me == Char.gI() && me.pointMove == autoMove) me.stopMove();
        autoMove = null; moveTarget = null;
    }
    private boolean approach(Char me, Entity target) {
        // Movement started elsewhere is never replaced here.
        if (me.pointMove != null) return me.pointMove == autoMove;
        if (GroundMapPolicy.active()) {
            if (!GroundMapMovement.target(me, target.cx, target.cy)) return false;
            autoMove = me.pointMove; moveTarget = target; return autoMove != null;
        }
        if (game.blockMap == null || game.maxX < 32) return false;
        // Clamps x to 16..maxX-16 and aims 2 above the target but never below y 30. With maxX 800
        // and a target at (5,20), the goal is (16,30).
        int x = Math.max(16, Math.min(game.maxX - 16, target.cx)), y = Math.max(30, target.cy - 2);
        Vector path = MoveSmart.findPath(me, XYEntity.create(x, y), true);
        if (path == null || path.size() < 2) return false;
        // Only the first step of the path is taken; later ticks call approach again from the new
        // position.
        XYEntity next = (XYEntity) path.get(1);
        if (next.cx < 16 || next.cx > game.maxX - 16 || next.cy < 30 || (next.cx == me.cx && next.cy == me.cy)) return false;
        me.setDir(target); autoMove = new PointMove(next.cx, next.cy, me.speedMove);
        moveTarget = target; me.pointMove = autoMove; return true;
    }
}

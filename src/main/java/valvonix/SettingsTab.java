/*
 * The player's game settings that the world reads: whether auto-training is on, and the numbered
 * options (auto-training's priorities and loot, auto-mount at 200 and so on), kept in the Binary
 * store. Auto-training is switched through setAutoTrain, which the slot bridge and the settings
 * toggle call; startTreoQuai turns it on for Treo, and turning it off tells Treo.
 */
package valvonix;

public class SettingsTab {
    private static SettingsTab instance;
    public static final int LOOT = 5, LOOT_RADIUS = 6;

    public boolean autoTrain;
    /** When set, the stone merge tab fills itself once with the bag's stones. */
    public static boolean autoFillStones;
    public int[] options = new int[256];

    public static SettingsTab gI() {
        if (instance == null) {
            instance = new SettingsTab();
            instance.loadOptions();
        }
        return instance;
    }

    public void setAutoTrain(boolean on) {
        boolean was = autoTrain;
        // Switched on from outside Treo (another slot's shared command): Treo starts on all mobs.
        if (on && !was && GameSrc.gI().treoQuai != null) {
            GameSrc.gI().treoQuai.startAllFromAttackButton();
        }
        autoTrain = on;
        if (!on) {
            GameSrc.gI().autoCombat = false;
            if (was && GameSrc.gI().treoQuai != null) {
                GameSrc.gI().treoQuai.onAutoStopped();
            }
        }
    }

    public void startTreoQuai() {
        autoTrain = true;
    }

    public boolean lootEnabled() {
        return options[LOOT] != 0;
    }

    /** How far auto-loot reaches, in map units (a radius option of 0 means 150). */
    public int lootRadius() {
        return options[LOOT_RADIUS] > 0 ? options[LOOT_RADIUS] : 150;
    }

    private void loadOptions() {
        String saved = Binary.readUTF("settings_options");
        if (saved == null || saved.isEmpty()) {
            return;
        }
        String[] values = saved.split(",");
        for (int i = 0; i < values.length && i < options.length; i++) {
            try {
                options[i] = Integer.parseInt(values[i]);
            } catch (NumberFormatException e) {
                options[i] = 0;
            }
        }
    }

    public void saveOptions() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < options.length; i++) {
            text.append(i == 0 ? "" : ",").append(options[i]);
        }
        Binary.writeUTF("settings_options", text.toString());
    }
}

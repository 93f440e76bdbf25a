/*
 * The player's game settings that the world reads: whether auto-training is on. Auto-training
 * is switched through setAutoTrain, which the slot bridge and the settings toggle call.
 */
package valvonix;

public class SettingsTab {
    private static SettingsTab instance;

    public boolean autoTrain;

    public static SettingsTab gI() {
        if (instance == null) {
            instance = new SettingsTab();
        }
        return instance;
    }

    public void setAutoTrain(boolean on) {
        autoTrain = on;
        if (!on) {
            GameSrc.gI().autoCombat = false;
        }
    }
}

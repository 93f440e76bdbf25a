/*
 * Returns the first of at most 64 rules whose "when" conditions all hold, whose animation exists
 * in the skeleton and whose speed is in range. Otherwise it returns the default animation at speed
 * 1 with the weapon shown.
 */
package valvonix;

import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.spine.SkeletonData;

/** Selects an animation from the manifest's animationRules, falling back to the default one. */
public final class CostumeAnimationRules {
    private CostumeAnimationRules() {
    }

    public static final class Result {
        public String animation;
        public boolean loop;
        public boolean hideWeapon;
        public float speed;

        Result(String animation, boolean loop, float speed, boolean hideWeapon) {
            this.animation = animation;
            this.loop = loop;
            this.speed = speed;
            this.hideWeapon = hideWeapon;
        }
    }

    public static Result select(JsonValue manifest, String pose, float idleSeconds, float hpPercent,
                                String defaultAnimation, SkeletonData data) {
        // The default loops for every animation except "die".
        Result result = new Result(defaultAnimation, !"die".equals(defaultAnimation), 1.0f, false);
        JsonValue rules = manifest == null ? null : manifest.get("animationRules");
        if (rules == null || !rules.isArray()) return result;
        int evaluated = 0;
        // The cap counts every rule examined, including skipped and malformed ones.
        for (JsonValue rule = rules.child; rule != null && evaluated++ < 64; rule = rule.next) {
            try {
                JsonValue when = rule.get("when");
                if (when == null || !when.isObject()) continue;
                boolean match = true;
                for (JsonValue condition = when.child; condition != null; condition = condition.next) {
                    String name = condition.name;
                    // An unknown condition key makes the rule fail, while an empty "when" object
                    // always matches.
                    if ("pose".equals(name)) match &= pose.equals(condition.asString());
                    else if ("idleSecondsGte".equals(name)) match &= idleSeconds >= condition.asFloat();
                    else if ("hpPercentLte".equals(name))
                        match &= hpPercent >= 0.0f && hpPercent <= condition.asFloat();
                    else if ("hpPercentGte".equals(name))
                        match &= hpPercent >= condition.asFloat();
                    else match = false;
                }
                String animation = rule.getString("animation", null);
                if (!match || animation == null || data.findAnimation(animation) == null) continue;
                float speed = rule.getFloat("speed", 1.0f);
                // A speed that is out of range or not finite skips the rule instead of being
                // clamped.
                if (Float.isNaN(speed) || Float.isInfinite(speed) || speed < 0.05f || speed > 4.0f) continue;
                return new Result(animation, rule.getBoolean("loop", true),
                        speed, rule.getBoolean("hideWeapon", false));
            } catch (RuntimeException invalidRule) {
                // A malformed rule is skipped.
            }
        }
        return result;
    }
}

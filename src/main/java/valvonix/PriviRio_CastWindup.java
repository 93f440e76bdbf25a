/*
 * A skill cast that is waiting for its wind-up to end: the skill and the entity it is aimed at.
 */
package valvonix;

public class PriviRio_CastWindup {
    public Entity target;
    public Skill skill;

    public PriviRio_CastWindup(Skill skill, Entity target) {
        this.skill = skill;
        this.target = target;
    }
}

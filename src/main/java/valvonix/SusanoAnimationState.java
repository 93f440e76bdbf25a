/*
 * Tracks the animation phase of a single summon identified by a serial number and picks the clip
 * name for its variant. summon starts a lifetime of duration milliseconds. attack and stop move
 * the summon into the attack or death phase. animation is polled each frame: it advances timed
 * phases and returns the clip to play. Every phase except idle lasts attackDuration seconds, and
 * once a death phase finishes the variant is cleared, so no clip is returned.
 */
package valvonix;

public final class SusanoAnimationState {
  /**
   * Variant index for template 54, the only variant that opens with a summon phase instead of
   * idle.
   */
  private static final int QUEEN=2;
  private static final String[] IDLE={"standby","standby","standby_1","standby"};
  private static final String[] WALK={"walk","walk","walk_1","walk"};
  private static final String[] ATTACK={"ATACK","ataCK","atack","ATACK"};
  private static final String[] DEATH={"death","death","death_1","death"};

  /**
   * variant is template minus 52, or -1 when nothing is shown; hitSequence only accepts strictly
   * increasing attack numbers.
   */
  private int variant=-1, hitSequence;
  private long serial=-1L, endsAt, phaseAt;
  private String phase;
  private boolean stopped;

  public boolean summon(long serial,int template,int duration,long now) {
    // Serials must strictly increase, so a replayed or older summon is ignored. Templates 52 to 55
    // map to variants 0 to 3, and validTime keeps now plus duration from overflowing.
    if(serial<0L||serial<=this.serial||template<52||template>55||duration<1||duration>600_000||!validTime(now,duration)) return false;
    this.serial=serial; variant=template-52;
    endsAt=now+(long)duration; phaseAt=now; hitSequence=0; stopped=false;
    phase=variant==QUEEN?"summon":"idle";
    return true;
  }

  public boolean attack(long serial,int hitSequence,long now) {
    if(serial!=this.serial||hitSequence<=this.hitSequence||!alive(now)) return false;
    this.hitSequence=hitSequence; phase="attack"; phaseAt=now; return true;
  }

  public boolean stop(long serial,long now) {
    if(serial!=this.serial||variant<0||stopped||now<phaseAt) return false;
    stopped=true; phase="death"; phaseAt=now; return true;
  }

  public String animation(long now,boolean moving,float attackDuration) {
    if(variant<0||now<phaseAt) return null;
    // Expiry is stamped at endsAt rather than now, so a poll that comes 300 ms late shows the
    // death clip already 0.3 s in.
    if(!stopped&&now>=endsAt) { stopped=true; phase="death"; phaseAt=endsAt; }
    if(!"idle".equals(phase)) {
      if(Float.isNaN(attackDuration)||Float.isInfinite(attackDuration)||attackDuration<=0f) return null;
      // Example: attackDuration 0.5 ends the phase once 500 ms have passed since phaseAt.
      if((double)(now-phaseAt)>=(double)attackDuration*1000d) {
        if(stopped) { variant=-1; return null; }
        phase="idle"; phaseAt=now;
      }
    }
    if("summon".equals(phase)) return "revive_1";
    if("attack".equals(phase)) return ATTACK[variant];
    if("death".equals(phase)) return DEATH[variant];
    return moving?WALK[variant]:IDLE[variant];
  }

  public boolean loop() {
    return "idle".equals(phase);
  }

  public float seconds(long now) {
    return now<phaseAt?0f:(now-phaseAt)/1000f;
  }

  public int template() { return variant<0?-1:52+variant; }
  public long serial() { return serial; }
  private boolean alive(long now) { return variant>=0&&!stopped&&now>=phaseAt&&now<endsAt; }

  private static boolean validTime(long now,int duration) {
    return now>=0L&&now<=Long.MAX_VALUE-duration;
  }

  public void reset() {
    variant=-1; hitSequence=0; serial=-1L; phaseAt=0L; endsAt=0L;
    phase=null; stopped=false;
  }
}

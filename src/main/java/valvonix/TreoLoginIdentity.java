/*
 * Remembers which account name was submitted for a login. Once the matching character arrives, it
 * binds that character, so account can answer for characters that carry no username. submitted
 * must be called first. characterReceived binds only when the connection, login epoch and realm
 * host and port still match. account rechecks those same values, so a binding from an older login
 * is never returned.
 */
package valvonix;

/**
 * Runtime-only binding between the submitted login and the character received for it.
 */
final class TreoLoginIdentity {
  private static String submitted, host, bound, character;
  private static int port, epoch = -1, actor = -1;

  private TreoLoginIdentity() {}

  static synchronized void submitted(String user, String realmHost, int realmPort, int loginEpoch) {
    submitted = user;
    host = realmHost;
    port = realmPort;
    epoch = loginEpoch;
    bound = null;
    character = null;
    actor = -1;
  }

  static synchronized void characterReceived(Char c) {
    DataCenter dc = DataCenter.gI();
    // Any mismatch or missing identity leaves the previous state untouched and logs which checks
    // failed.
    if (c == null || !Session.gI().isConnected() || epoch != DataCenter.loginEpoch
        || port != dc.portServer || host == null || !host.equals(dc.ipServer)
        || submitted == null || submitted.isEmpty() || c.idEntity <= 0
        || c.name == null || c.name.isEmpty()) {
      System.out.println("[TreoIdentity] character-bind rejected epochMatch=" + (epoch == DataCenter.loginEpoch)
          + " realmMatch=" + dcMatches(dc) + " loginKnown=" + (submitted != null && !submitted.isEmpty()));
      return;
    }
    // A character naming a different username is ignored silently; a blank username is accepted
    // and logged as legacy.
    if (c.username != null && !c.username.isEmpty() && !submitted.equals(c.username)) return;
    bound = submitted;
    character = c.name;
    actor = c.idEntity;
    System.out.println("[TreoIdentity] character-bound epoch=" + epoch + " legacyBlank="
        + (c.username == null || c.username.isEmpty()));
  }

  private static boolean dcMatches(DataCenter dc) {
    return port == dc.portServer && host != null && host.equals(dc.ipServer);
  }

  static synchronized String account(Char c) {
    if (c == null) return null;
    // A non-empty username on the character itself always wins over the binding.
    if (c.username != null && !c.username.isEmpty()) return c.username;
    DataCenter dc = DataCenter.gI();
    return epoch == DataCenter.loginEpoch && dcMatches(dc) && actor == c.idEntity
        && character != null && character.equals(c.name) ? bound : null;
  }
}

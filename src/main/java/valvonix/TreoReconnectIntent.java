/*
 * Immutable record of where a player was, checked before reconnecting: account, character, realm
 * host and port, map, zone, a filter value and the login epoch it was taken in.
 */
package valvonix;

/** Account-scoped reconnect target. */
final class TreoReconnectIntent {
  private final String account, character, host;
  private final int port, map, zone, filter, epoch;

  TreoReconnectIntent(String account, String character, String host, int port,
      int map, int zone, int filter, int epoch) {
    this.account = account;
    this.character = character;
    this.host = host;
    this.port = port;
    this.map = map;
    this.zone = zone;
    this.filter = filter;
    this.epoch = epoch;
  }

  boolean valid() {
    return account != null && !account.isEmpty()
        && character != null && !character.isEmpty()
        && host != null && !host.isEmpty()
        && port > 0 && map >= 0 && zone >= 0;
  }

  /**
   * Requires valid() first, so an incomplete intent never matches any player.
   */
  boolean samePlayer(String acc, String name, String realm, int realmPort) {
    return valid() && account.equals(acc) && character.equals(name)
        && host.equals(realm) && port == realmPort;
  }

  boolean samePlace(int currentMap, int currentZone) { return map == currentMap && zone == currentZone; }
  /**
   * True only after a newer login whose pending epoch equals the current one, for example intent
   * epoch 3, current 4, pending 4.
   */
  boolean freshWorld(int currentEpoch, int pending) { return currentEpoch != epoch && pending == currentEpoch; }
  int filter() { return filter; }
}

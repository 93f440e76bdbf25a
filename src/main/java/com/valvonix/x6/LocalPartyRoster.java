/*
 * Shares, across all slots, which character name each slot is logged in as on which server, and
 * which slot leads a party and where. update() refreshes a slot's name with a timestamp. Lookups
 * count only names refreshed within three seconds, so a slot that stops reporting drops out
 * without calling remove().
 */
package com.valvonix.x6;

import java.util.ArrayList;

public final class LocalPartyRoster {
  public static final class Leader {
    public final String name;
    public final String server;
    public final int map;
    public final int zone;
    public final int x;
    public final int y;

    Leader(String name, String server, int map, int zone, int x, int y) {
      this.name = name;
      this.server = server;
      this.map = map;
      this.zone = zone;
      this.x = x;
      this.y = y;
    }
  }

  private static final String[] names = new String[6];
  private static final String[] servers = new String[6];
  private static final Leader[] leaders = new Leader[6];

  /**
   * Expects slot 1..6 without checking it; a non-leader report clears that slot's leader entry.
   */
  public static synchronized void location(int slot, boolean leader, String server, String name, int map, int zone, int x, int y) {
    leaders[slot - 1] = leader ? new Leader(name, server, map, zone, x, y) : null;
  }

  /**
   * Returns the only stored leader whose name is currently seen on the given server; two matches
   * give null. The leader's own server field is not compared.
   */
  public static synchronized Leader leader(String server) {
    Leader result = null;
    for (int i = 0; i < leaders.length; i++)
      if (leaders[i] != null && contains(server, leaders[i].name)) {
        if (result != null)
          return null;
        result = leaders[i];
      }
    return result;
  }

  /**
   * A name reported by two slots is listed twice.
   */
  public static synchronized String[] peers(String serverName) {
    ArrayList<String> result = new ArrayList<String>();
    for (String name : names)
      if (name != null && contains(serverName, name))
        result.add(name);
    return result.toArray(new String[0]);
  }

  private static final long[] seen = new long[6];

  public static synchronized void update(int slot, String serverName, String name) {
    if (slot < 1 || slot > 6)
      return;
    names[slot - 1] = name;
    servers[slot - 1] = serverName;
    seen[slot - 1] = System.nanoTime();
  }

  public static synchronized void remove(int slot) {
    if (slot <= 0 || slot > 6)
      return;
    leaders[slot - 1] = null;
    names[slot - 1] = null;
    servers[slot - 1] = null;
  }

  // True when a slot reported this name on this server within the last three seconds.
  public static synchronized boolean contains(String serverName, String name) {
    if (serverName == null || serverName.isEmpty() || name == null || name.isEmpty())
      return false;
    for (int i = 0; i < names.length; i++)
      if (name.equals(names[i]) && serverName.equals(servers[i]) && System.nanoTime() - seen[i] < 3000000000L)
        return true;
    return false;
  }
}

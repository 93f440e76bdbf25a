/*
 * Parses the server list text from Binary.loadText into named groups of Server objects, publishes
 * them as DataCenter.arrayServers, then picks the active server. Text splits into groups at each
 * "id=": the first line of a group is its name, and each later line is one server row. Hidden rows
 * are skipped, and an id 101 row becomes DataCenter.selectServer. Any other row becomes a list
 * entry. A saved "ip:port" match beats the default, which is the last SELECT row or else the last
 * kept server.
 */
package valvonix;

import com.weltarex.model.Caption;

import java.util.Vector;

public class RLoadServer implements Runnable {
	
   AppListener listener;
   
   public RLoadServer(AppListener listener) {
      this.listener = listener;
   }
   
   /**
    * Turns each int into one char by dropping its low three bits, so 520 becomes char code 65; the
    * shifted-out bits are ignored.
    */
   public static String decode(int[] code) {
	 StringBuilder sb = new StringBuilder();
     for(int ch : code) {
    	sb.append(((char) (ch >> 3)));
     }		 		
     return sb.toString();
   }

   @Override
   public void run() {
      boolean fPassCheck = false;

      try {
         fPassCheck = true;
         Vector groupList = new Vector();
         String listText = Binary.loadText(Utils.serverListUrl, 1);
         DataCenter.gI().defaultServer = null;
         // Spaces around "=" are removed first so "id = x" still splits; any non-blank text before
         // the first "id=" lands in groups[0] and is parsed as a group too.
         String[] groups = listText.replaceAll(" =", "=").replaceAll("= ", "=").split("id=");
         // carried across groups: cleared by a selection entry (id 101), set again by any other listed server
         boolean keepGroup = true;

         for(int i = 0; i < groups.length; ++i) {
            if (groups[i].trim().length() > 0) {
               String[] serversSplit = groups[i].trim().split("\r\n");
               ArrayServer arrServer = new ArrayServer();
               arrServer.nameServers = serversSplit[0];
               Vector servers = new Vector();

               for(int j = 1; j < serversSplit.length; ++j) {
                  if (serversSplit[j].trim().length() > 0) {
                     // A row looks like
                     // "TEXT:name=id:host:port:portCheck[:status[:select]]|version1|version2|typeServer|a@b";
                     // for example "Main=5:host:14444:14445" gives name Main, id 5, port 14444 and
                     // no TEXT.
                     String[] row = Utils.split(serversSplit[j], "|");
                     String[] name = row[0].split("=");
                     String[] svInfo = name[0].split(":");
                     String[] svData = name[1].split(":");
                     // Written for every row, hidden and id 101 rows included, so after the loop
                     // these hold the last row's host and port.
                     DataCenter.gI().ipServer = svData[1];
                     DataCenter.gI().portServer = Integer.parseInt(svData[2]);
                     Server sv = new Server();
                     sv.array = arrServer;
                     if (svInfo.length <= 1) {
                        sv.name = name[0];
                     } else {
                        sv.TEXT = svInfo[0];
                        sv.name = svInfo[1];
                     }

                     if (!sv.TEXT.toUpperCase().equals(Caption.hiddenServer)) {
                        // A non-numeric id, port or portCheck throws, and the outer catch ends
                        // the whole load with arrayServers left as before.
                        sv.id = Integer.parseInt(svData[0]);
                        sv.ip = svData[1];
                        sv.port = Integer.parseInt(svData[2]);
                        sv.portCheck = Integer.parseInt(svData[3]);
                        if (svData.length > 4) {
                           sv.STR_STATUS = svData[4];
                        }

                        if (svData.length > 5) {
                           sv.SELECT = Boolean.parseBoolean(svData[5]);
                        }

                        if (sv.id == 101) {
                           keepGroup = false;
                           DataCenter.gI().selectServer = sv;
                        } else {
                           // Each trailing column is optional: a missing or non-numeric one leaves
                           // that Server field at its default.
                           try {
                              sv.version1 = Integer.parseInt(row[1]);
                           } catch (Exception e) {
                           }

                           try {
                              sv.version2 = Integer.parseInt(row[2]);
                           } catch (Exception e) {
                           }

                           try {
                              sv.typeServer = Integer.parseInt(row[3]);
                           } catch (Exception e) {
                           }

                           try {
                              sv.arrayData = Utils.split(row[4], "@");
                           } catch (Exception e) {
                           }

                           keepGroup = true;
                           servers.add(sv);
                        }
                     }
                  }
               }

               // A group is dropped when its id 101 row came after its last normal row, because
               // only a normal row sets keepGroup back to true.
               if (keepGroup) {
                  arrServer.servers = new Server[servers.size()];

                  for(int j = 0; j < servers.size(); ++j) {
                     arrServer.servers[j] = (Server)servers.get(j);
                     // Later SELECT rows overwrite earlier ones, so the last selected server
                     // across kept groups becomes the default.
                     if (arrServer.servers[j].SELECT) {
                        DataCenter.gI().defaultServer = arrServer.servers[j];
                     }
                  }

                  groupList.add(arrServer);
               }
            }
         }

         DataCenter.gI().arrayServers = new ArrayServer[groupList.size()];

         for(int i = 0; i < groupList.size(); ++i) {
            DataCenter.gI().arrayServers[i] = (ArrayServer)groupList.get(i);
         }

         if (DataCenter.gI().defaultServer == null) {
            for(int i = DataCenter.gI().arrayServers.length - 1; i >= 0 && DataCenter.gI().defaultServer == null; --i) {
               if (DataCenter.gI().arrayServers[i].servers.length > 0) {
                  DataCenter.gI().defaultServer = DataCenter.gI().arrayServers[i].servers[DataCenter.gI().arrayServers[i].servers.length - 1];
               }
            }
         }

         fPassCheck = false;
      } catch (Exception e) {
         e.printStackTrace();
         fPassCheck = false;
      } finally {
         // only reached when an Error escapes the parsing above
         if (fPassCheck) {
            try {
               String[] saved = Binary.readUTF("arr_server").split(":");

               for(int i = 0; i < DataCenter.gI().arrayServers.length; ++i) {
                  for(int j = 0; j < DataCenter.gI().arrayServers[i].servers.length; ++j) {
                     Server temp = DataCenter.gI().arrayServers[i].servers[j];
                     if (temp.ip.toLowerCase().equals(saved[0].toLowerCase()) && temp.port == Integer.parseInt(saved[1])) {
                        DataCenter.gI().setServer(temp);
                        return;
                     }
                  }
               }
            } catch (Exception e) {
            }

            DataCenter.gI().setServer(DataCenter.gI().defaultServer);
         }
      }

      // pick the saved "ip:port" server, else the default one
      try {
         // The stored value splits at ":" into host and port; the host compares ignoring case and
         // the port numerically, and the first match in group order wins. A missing key, a bad
         // port or no match falls through to the default below.
         String[] saved = Binary.readUTF("arr_server").split(":");

         for(int i = 0; i < DataCenter.gI().arrayServers.length; ++i) {
            for(int j = 0; j < DataCenter.gI().arrayServers[i].servers.length; ++j) {
               Server temp = DataCenter.gI().arrayServers[i].servers[j];
               if (temp.ip.toLowerCase().equals(saved[0].toLowerCase()) && temp.port == Integer.parseInt(saved[1])) {
                  DataCenter.gI().setServer(temp);
                  return;
               }
            }
         }
      } catch (Exception e) {
      }

      DataCenter.gI().setServer(DataCenter.gI().defaultServer);
   }
}

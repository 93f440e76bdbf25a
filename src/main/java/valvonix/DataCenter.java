/*
 * The slot's shared game state: the current screen, the screen size and zoom, the values the
 * handshake reports, the server chosen, the counters that tell stale work from current work
 * (epochs), and the static tables loaded from the arr_data_game pack.
 */
package valvonix;


import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataCenter {
    private static DataCenter instance;

    /** Bumped on every new connection, login, session, map and data load respectively. */
    public static int connectionEpoch, loginEpoch, sessionEpoch, mapEpoch, dataEpoch;

    public MainScreen currentScreen;
    /** Game update steps so far. */
    public int gameTick;
    /** Screen size in units; one unit is zoomLevel pixels (1..4). */
    public int widthScreen, heightScreen;
    public int zoomLevel = 1;
    /** zoomLevel as the server knows it (the handshake's byte). */
    public int zoomLevelScreen = 1;
    public int gameVersion = 1;
    /** 5 is the desktop client; forceOsType reports 5 whatever typeOS is. */
    public int typeOS = 5;
    public boolean forceOsType;
    /** The server row's versions, data type and extra values, echoed in the handshake. */
    public int VER1, VER2, typeArr, A, B, C, D;
    public String ipServer;
    public int portServer;
    public boolean loggingIn;
    /** The server list by group, its default row and its id-101 row (RLoadServer fills them). */
    public ArrayServer[] arrayServers = new ArrayServer[0];
    public Server defaultServer, selectServer;
    /** Set once the data pack is read; tablesError says why reading it failed. */
    public volatile boolean tablesLoaded;
    public volatile String tablesError;

    public static DataCenter gI() {
        if (instance == null) {
            instance = new DataCenter();
        }
        return instance;
    }

    /** Picks the zoom for a window size and sets the screen size in units from it. */
    public void setScreenSize(int pixelWidth, int pixelHeight) {
        zoomLevel = Math.max(1, Math.min(4, pixelHeight / 360));
        zoomLevelScreen = zoomLevel;
        widthScreen = Math.max(1, pixelWidth / zoomLevel);
        heightScreen = Math.max(1, pixelHeight / zoomLevel);
        if (currentScreen != null) {
            currentScreen.width = widthScreen;
            currentScreen.height = heightScreen;
        }
    }

    /** The server to connect to; its row's versions, type and extra values go in the handshake. */
    public void setServer(Server server) {
        if (server == null) return;
        ipServer = server.ip;
        portServer = server.port;
        VER1 = server.version1;
        VER2 = server.version2;
        typeArr = server.typeServer;
        int[] extra = new int[4];
        for (int i = 0; server.arrayData != null && i < Math.min(4, server.arrayData.length); i++) {
            try {
                extra[i] = Integer.parseInt(server.arrayData[i].trim());
            } catch (NumberFormatException e) {
                extra[i] = 0;
            }
        }
        A = extra[0];
        B = extra[1];
        C = extra[2];
        D = extra[3];
        Binary.writeUTF("arr_server", server.ip + ":" + server.port);
    }

    /**
     * The splash has shown its frames. On the version check screen: once the tables are in, the
     * login splash comes up (or the check waits a little longer); on the login splash: the server
     * list is fetched and the login goes on from there.
     */
    public void onPendingFramesElapsed() {
        AppListener app = AppListener.gI();
        if (currentScreen instanceof CheckVersionScreen) {
            if (tablesError != null) {
                PriviRio_PopupOverlay.getInstance().show("Dữ liệu hỏng: " + tablesError);
            } else if (!tablesLoaded) {
                app.pendingFrames = 10;
            } else {
                PriviRio_PopupOverlay.getInstance().hide();
                new ScreenLogin().switchToMe();
                app.pendingFrames = 90;
            }
        } else {
            WorkQueue.post(new QueuedTask("server list", new RLoadServer(app)));
        }
    }

    /** Reads the arr_data_game pack into the tables; runs on the work queue. */
    public void loadTables() {
        try {
            readTables(this, new String(Binary.readPack("arr_data_game"), StandardCharsets.UTF_8));
            // The client's own skills 41..51 are added to the tables in template order.
            DaoSkill70.install(this);
            Skill70Registry.install(this);
            PvpSkillRegistry.install(this);
            MocLongRegistry.install(this);
            DaikokutenRegistry.install(this);
            dataEpoch++;
            tablesLoaded = true;
        } catch (Exception e) {
            tablesError = e.getMessage();
            Utils.println(e);
        }
    }

    /**
     * The pack is UTF-8 text. "#" starts a comment line. "@<Table>" followed by tab-separated
     * column names opens a table, <Table> being an array field of DataCenter; each later line is a
     * row of tab-separated values. A row of a class table is one object: the columns begin with the
     * constructor's arguments (the constructor with the fewest), and every column also sets the
     * field of its name; a class with an id field puts each row at its id (a map table, such as
     * skillMotions, keys each row by its id). A table of numbers or strings takes one value per
     * row. Lists are comma-separated, a list inside a list "/"-separated; a column holding an object
     * gives its public fields in declaration order, ":"-separated.
     */
    static void readTables(DataCenter target, String text) throws IOException {
        String[] lines = text.split("\r?\n");
        int at = 0;
        while (at < lines.length) {
            String line = lines[at];
            if (line.isEmpty() || line.startsWith("#")) {
                at++;
                continue;
            }
            if (!line.startsWith("@")) throw new IOException("line " + (at + 1) + ": row outside a table");
            String[] head = line.substring(1).split("\t");
            int start = ++at;
            while (at < lines.length && !lines[at].startsWith("@")) at++;
            readTable(target, head, lines, start, at);
        }
    }

    private static void readTable(DataCenter target, String[] head, String[] lines, int from, int to) throws IOException {
        Field table;
        try {
            table = DataCenter.class.getField(head[0]);
        } catch (NoSuchFieldException e) {
            throw new IOException("line " + from + ": no table " + head[0]);
        }
        boolean map = Map.class.isAssignableFrom(table.getType());
        Class<?> type = map ? (Class<?>) ((ParameterizedType) table.getGenericType()).getActualTypeArguments()[1] : table.getType().getComponentType();
        if (type == null || Modifier.isStatic(table.getModifiers())) throw new IOException("line " + from + ": " + head[0] + " is not a table");
        boolean plain = type.isPrimitive() || type == String.class;
        Field[] columns = new Field[head.length - 1];
        Constructor<?> maker = null;
        Field id = null;
        if (!plain) {
            for (Constructor<?> c : type.getConstructors()) {
                if (maker == null || c.getParameterCount() < maker.getParameterCount()) maker = c;
            }
            if (maker == null || maker.getParameterCount() > columns.length) throw new IOException("line " + from + ": " + head[0] + " has no constructor for its columns");
            for (int i = 0; i < columns.length; i++) {
                try {
                    columns[i] = type.getField(head[i + 1]);
                } catch (NoSuchFieldException e) {
                    throw new IOException("line " + from + ": " + head[0] + " has no column " + head[i + 1]);
                }
                if (head[i + 1].equals("id")) id = columns[i];
            }
        } else if (columns.length != 1) {
            throw new IOException("line " + from + ": " + head[0] + " takes one column");
        }
        List<Object> rows = new ArrayList<>();
        int size = 0;
        for (int at = from; at < to; at++) {
            if (lines[at].isEmpty() || lines[at].startsWith("#")) continue;
            String[] cells = lines[at].split("\t", -1);
            if (cells.length != columns.length) throw new IOException("line " + (at + 1) + ": " + cells.length + " values for " + columns.length + " columns");
            try {
                if (plain) {
                    rows.add(value(type, cells[0]));
                    size++;
                    continue;
                }
                Class<?>[] kinds = maker.getParameterTypes();
                Object[] arguments = new Object[kinds.length];
                for (int i = 0; i < kinds.length; i++) arguments[i] = value(kinds[i], cells[i]);
                Object row = maker.newInstance(arguments);
                for (int i = 0; i < columns.length; i++) columns[i].set(row, value(columns[i].getType(), cells[i]));
                rows.add(row);
                size = id == null ? size + 1 : Math.max(size, ((Number) id.get(row)).intValue() + 1);
            } catch (IOException | IllegalArgumentException e) {
                throw new IOException("line " + (at + 1) + ": " + e.getMessage());
            } catch (ReflectiveOperationException e) {
                throw new IOException("line " + (at + 1) + ": " + e);
            }
        }
        try {
            if (map) {
                for (Object row : rows) ((Map<Object, Object>) table.get(target)).put(id.get(row), row);
                return;
            }
        } catch (IllegalAccessException e) {
            throw new IOException(e.toString());
        }
        Object array = Array.newInstance(type, size);
        for (int i = 0; i < rows.size(); i++) {
            int index = i;
            if (id != null) {
                try {
                    index = ((Number) id.get(rows.get(i))).intValue();
                } catch (IllegalAccessException e) {
                    throw new IOException(e.toString());
                }
                if (index < 0 || Array.get(array, index) != null) throw new IOException(head[0] + ": id " + index + " repeated or negative");
            }
            Array.set(array, index, rows.get(i));
        }
        try {
            table.set(target, array);
        } catch (IllegalAccessException e) {
            throw new IOException(e.toString());
        }
    }

    private static Object value(Class<?> type, String cell) throws IOException {
        return value(type, cell, false);
    }

    private static Object value(Class<?> type, String cell, boolean inList) throws IOException {
        try {
            if (type == String.class) return cell;
            if (type == int.class || type == Integer.class) return Integer.parseInt(cell);
            if (type == short.class) return Short.parseShort(cell);
            if (type == byte.class) return Byte.parseByte(cell);
            if (type == long.class) return Long.parseLong(cell);
            if (type == float.class) return Float.parseFloat(cell);
            if (type == boolean.class) {
                if (!cell.equals("true") && !cell.equals("false")) throw new NumberFormatException(cell);
                return cell.equals("true");
            }
            if (type.isArray()) {
                String[] parts = cell.isEmpty() ? new String[0] : cell.split(inList ? "/" : ",", -1);
                Object list = Array.newInstance(type.getComponentType(), parts.length);
                for (int i = 0; i < parts.length; i++) Array.set(list, i, value(type.getComponentType(), parts[i], true));
                return list;
            }
            Field[] fields = type.getFields();
            String[] parts = cell.split(":", -1);
            if (fields.length == 0 || parts.length != fields.length) throw new IOException("no column of type " + type.getSimpleName() + " \"" + cell + "\"");
            Object row = type.getConstructor().newInstance();
            for (int i = 0; i < fields.length; i++) fields[i].set(row, value(fields[i].getType(), parts[i], true));
            return row;
        } catch (NumberFormatException e) {
            throw new IOException("bad " + type.getSimpleName() + " \"" + cell + "\"");
        } catch (ReflectiveOperationException e) {
            throw new IOException(e.toString());
        }
    }

    // ---- item table ----
    /** The item templates by id; empty until the data pack is read. */
    public ItemTemplate[] ItemTemplate = new ItemTemplate[0];

    // ---- world tables ----
    /** The NPC, mob and map templates by id; empty until the data pack is read. */
    public NpcTemplate[] NpcTemplate = new NpcTemplate[0];
    public MobTemplate[] MobTemplate = new MobTemplate[0];
    public MapTemplate[] MapTemplate = new MapTemplate[0];
    /** The base looks by gender and class, and the costume variants by source (the character rigs). */
    public PriviRio_Appearance[] appearances = new PriviRio_Appearance[0];
    public CostumeVariantTable[] costumeVariantTables = new CostumeVariantTable[0];

    // ---- skill and effect tables ----
    /** The skill templates and their ranks (Skill rows) by id. */
    public SkillTemplate[] SkillTemplate = new SkillTemplate[0];
    public Skill[] Skill = new Skill[0];
    /** Effects, their parts and the projectiles by id; skill motions by base template id. */
    public EffectTemplate[] effects = new EffectTemplate[0];
    public EffectPart[] effectParts = new EffectPart[0];
    public PriviRio_Projectile[] projectiles = new PriviRio_Projectile[0];
    public final java.util.Hashtable<Short, PriviRio_SkillMotion> skillMotions = new java.util.Hashtable<>();

    // ---- costume tables ----
    /** The legacy costume frames by costume id, each costume's id table, and every image id they draw (CST1). */
    public CostumeEntry[] costumeEntries = new CostumeEntry[0];
    public CostumeIdTable[] costumeIdTables = new CostumeIdTable[0];
    public static final java.util.Vector<Short> costumeImageIds = new java.util.Vector<>();

    // ---- item options, stone merge and upgrade tables ----
    /** The item option templates by id; empty until the data pack is read. */
    public ItemOptionTemplate[] ItemOptionTemplate = new ItemOptionTemplate[0];
    /**
     * Stone points by stone (ids 0..11 at their id, ids from 1005 on at 12 and up) and the silver
     * fee of a stone merge by the level it makes; the pack sets them and the item catalog (ITC1)
     * replaces the points.
     */
    public long[] pointGhepDa = new long[0];
    public int[] bacKhoaGhepDa = new int[0];
    /** Upgrade fees and points by level 1..25 for weapons, armour and accessories (ITC1). */
    public int[] bacKhoaUpgradeVuKhi = new int[0], bacKhoaUpgradeTrangBi = new int[0], bacKhoaUpgradePhuKien = new int[0];
    public long[] pointUpgradeVuKhi = new long[0], pointUpgradeTrangBi = new long[0], pointUpgradePhuKien = new long[0];

    // ---- class names ----

    /** The class names by class id, from the DataNameChar table. */
    public DataNameChar[] DataNameChar = new DataNameChar[0];
}

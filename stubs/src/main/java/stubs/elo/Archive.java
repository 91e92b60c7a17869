/*
 * Stand-in for the ELO archive behind the desktop client "ELO.enterprise": a
 * small archive of its own in one folder (system property "eloclient.dir",
 * default ~/.eloclient), so tiles and documents survive a restart.
 *
 *   client.properties   users, masks, workflows, client options (option.N)
 *   archive.properties  the objects: <id>.<field>=value
 *   files/              stored document files
 *   scripts/            executables run by RunEloScript
 *   messages/           "tile|file" messages handed out by GetDropzoneInfo
 *   postbox/ checkout/ printer/   in-tray, working copies, Dropzone print folder
 */
package stubs.elo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

public class Archive {

    static final int ROOT = 1;
    static final int FOLDER = 1;
    static final int DOCUMENT = 254;
    static final String DROPZONE_GUID = "(E10E1000-E100-E100-E100-E10E10E10E19)";

    final File dir;
    final Properties client = new Properties();
    final Map<Integer, Map<String, String>> objects = new TreeMap<>();

    Archive(File dir) {
        this.dir = dir;
        File clientFile = new File(dir, "client.properties");
        if (!clientFile.exists()) {
            create();
        }
        load(clientFile, client);
        Properties stored = new Properties();
        load(new File(dir, "archive.properties"), stored);
        for (String key : stored.stringPropertyNames()) {
            int dot = key.indexOf('.');
            objects.computeIfAbsent(Integer.parseInt(key.substring(0, dot)), k -> new TreeMap<>())
                    .put(key.substring(dot + 1), stored.getProperty(key));
        }
    }

    /** the archive folder: system property eloclient.dir, default ~/.eloclient */
    public static File defaultDir() {
        return new File(System.getProperty("eloclient.dir", System.getProperty("user.home") + "/.eloclient"));
    }

    File folder(String name) {
        File folder = new File(dir, name);
        folder.mkdirs();
        return folder;
    }

    /** A new archive: users, masks, workflows, the Dropzone folder and the global config. */
    private void create() {
        dir.mkdirs();
        Properties seed = new Properties();
        seed.setProperty("arcname", "Demo Archive");
        seed.setProperty("user.0.name", "Administrator");
        seed.setProperty("user.0.password", "elo");
        seed.setProperty("user.0.flags", "1");
        seed.setProperty("workflows", "Approval|Invoice Check");
        mask(seed, 0, "Basic Entry", 0x8 | 0x10, "");
        mask(seed, 1, "Invoice", 0x8 | 0x10, "[¶Invoices¶]+L3");
        line(seed, 1, 0, "Invoice No", "INVNO", 1, 0);
        line(seed, 1, 1, "Invoice Date", "INVDATE", 4, 0);
        line(seed, 1, 2, "Amount", "AMOUNT", 1, 0);
        line(seed, 1, 3, "Customer", "CUSTOMER", 0, 0);
        mask(seed, 2, "Correspondence", 0x8 | 0x10, "");
        line(seed, 2, 0, "Sender", "SENDER", 0, 0);
        line(seed, 2, 1, "Recipient", "RECIPIENT", 0, 0);
        line(seed, 2, 2, "Received", "RECEIVED", 4, 0);
        mask(seed, 3, "Invoice Search", 0x10, "");
        line(seed, 3, 0, "Invoice No", "INVNO", 1, 0);
        line(seed, 3, 1, "Customer", "CUSTOMER", 0, 0);
        mask(seed, 4, "Project", 0x400000, "");
        line(seed, 4, 0, "Project No", "PROJNO", 1, 0);
        store(new File(dir, "client.properties"), seed, "ELO client stand-in: users, masks, settings");

        create(0, FOLDER, "Archive");
        int admin = create(ROOT, FOLDER, "Administration");
        int dropzone = create(admin, FOLDER, "Dropzone");
        objects.get(dropzone).put("guid", DROPZONE_GUID);
        int global = create(dropzone, FOLDER, "Global");
        File printer = folder("printer");
        objects.get(global).put("memo", "Printer.Dir=" + printer.getAbsolutePath() + "\r\n"
                + "MoveTo.Dir=" + folder("printer-errors").getAbsolutePath() + "\r\n"
                + "LocalDateFormat=MDY\r\n");
        save();
    }

    private static void mask(Properties seed, int no, String name, int flags, String index) {
        seed.setProperty("mask." + no + ".name", name);
        seed.setProperty("mask." + no + ".guid", "(" + UUID.nameUUIDFromBytes(name.getBytes()).toString().toUpperCase() + ")");
        seed.setProperty("mask." + no + ".flags", Integer.toString(flags));
        seed.setProperty("mask." + no + ".index", index);
    }

    private static void line(Properties seed, int mask, int no, String name, String key, int type, int flags) {
        String prefix = "mask." + mask + ".line." + no + ".";
        seed.setProperty(prefix + "name", name);
        seed.setProperty(prefix + "key", key);
        seed.setProperty(prefix + "type", Integer.toString(type));
        seed.setProperty(prefix + "flags", Integer.toString(flags));
        seed.setProperty(prefix + "min", "0");
        seed.setProperty(prefix + "max", type == 4 ? "10" : "50");
    }

    String mask(int no, String field) {
        return client.getProperty("mask." + no + "." + field);
    }

    String maskLine(int mask, int line, String field, String defaultValue) {
        return client.getProperty("mask." + mask + ".line." + line + "." + field, defaultValue);
    }

    int create(int parent, int type, String name) {
        int id = objects.isEmpty() ? ROOT : ((TreeMap<Integer, Map<String, String>>) objects).lastKey() + 1;
        Map<String, String> obj = new TreeMap<>();
        obj.put("parent", Integer.toString(parent));
        obj.put("type", Integer.toString(type));
        obj.put("short", name);
        obj.put("guid", "(" + UUID.randomUUID().toString().toUpperCase() + ")");
        objects.put(id, obj);
        return id;
    }

    Map<String, String> get(int id) {
        return objects.get(id);
    }

    List<Integer> children(int parent) {
        List<Integer> result = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, String>> entry : objects.entrySet()) {
            Map<String, String> obj = entry.getValue();
            String refs = "," + obj.getOrDefault("refs", "") + ",";
            if (obj.get("parent").equals(Integer.toString(parent)) || refs.contains("," + parent + ",")) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    int child(int parent, String name) {
        for (int id : children(parent)) {
            if (objects.get(id).get("short").equalsIgnoreCase(name)) {
                return id;
            }
        }
        return -1;
    }

    void delete(int id) {
        for (int child : children(id)) {
            if (objects.get(child).get("parent").equals(Integer.toString(id))) {
                delete(child);
            }
        }
        objects.remove(id);
    }

    boolean isBelow(int id, int ancestor) {
        while (id > 0 && objects.containsKey(id)) {
            if (id == ancestor) {
                return true;
            }
            id = Integer.parseInt(objects.get(id).get("parent"));
        }
        return false;
    }

    void save() {
        Properties stored = new Properties();
        for (Map.Entry<Integer, Map<String, String>> obj : objects.entrySet()) {
            for (Map.Entry<String, String> field : obj.getValue().entrySet()) {
                stored.setProperty(obj.getKey() + "." + field.getKey(), field.getValue());
            }
        }
        store(new File(dir, "archive.properties"), stored, "ELO client stand-in: archive objects");
    }

    private static void load(File file, Properties props) {
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot read " + file, ex);
            }
        }
    }

    private static void store(File file, Properties props, String comment) {
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, comment);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot write " + file, ex);
        }
    }
}

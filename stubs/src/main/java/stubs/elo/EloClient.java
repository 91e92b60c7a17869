/*
 * Stand-in for the ELO desktop client, COM ProgID "ELO.enterprise". It keeps
 * its own small archive (see Archive) and implements the members that
 * de.velrovo.dropzone.ix.OleConnect calls, with the meaning OleConnect gives
 * them. Dialogs answer as a user would who accepts what is filled in or picks
 * the client's current folder; window calls have no effect on screen.
 */
package stubs.elo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EloClient {

    private static final Logger log = LogManager.getLogger(EloClient.class.getName());
    private static final int FILE_NAME_ATTRIB = 0x33;

    private final Archive archive = new Archive(Archive.defaultDir());
    private final Map<String, String> cookies = new HashMap<>();
    private final List<Integer> searchHits = new ArrayList<>();
    private Map<String, String> buffer = new TreeMap<>();
    private int bufferId;
    private int currentMask;
    private int userId = -1;
    private int readUser;
    private int selectedId = Archive.ROOT;
    private int lastCreatedId;
    private String ocrText = "";
    private List<String> barcodes = new ArrayList<>();

    // ---- user and session

    public int Login(String user, String password, String archiveName) {
        if (user.equals("LOGOUT")) {
            log.info("Logout");
            userId = -1;
            return 1;
        }
        for (int id = 0; archive.client.getProperty("user." + id + ".name") != null; id++) {
            String name = archive.client.getProperty("user." + id + ".name");
            // no name given: the user accepts the login dialog with the first user
            if (user.isEmpty() || (name.equalsIgnoreCase(user)
                    && archive.client.getProperty("user." + id + ".password", "").equals(password))) {
                userId = id;
                log.info("Login " + name);
                return 1;
            }
        }
        log.info("Login refused: " + user);
        return -1;
    }

    public int SelectView(int view) {
        return userId >= 0 ? 1 : 0;
    }

    public int ActiveUserId() {
        return userId;
    }

    public String LoadUserName(int id) {
        return archive.client.getProperty("user." + id + ".name", "");
    }

    public String GetArcName() {
        return archive.client.getProperty("arcname", "");
    }

    public int ReadUser(int id) {
        readUser = id;
        return archive.client.getProperty("user." + id + ".name") != null ? 1 : -1;
    }

    public int UserFlags() {
        return Integer.parseInt(archive.client.getProperty("user." + readUser + ".flags", "0"));
    }

    public int Version() {
        return 2100000;
    }

    public int EditDlgActive() {
        return 0;
    }

    /** client options: "option.N" in client.properties, else 14 default mask, 18 MD5 mode, 22 language, 41 mask list */
    public String QueryOption(int option) {
        String value = archive.client.getProperty("option." + option);
        if (value != null) {
            return value;
        }
        switch (option) {
            case 14:
            case 18:
                return "0";
            case 22:
                return "E";
            case 41:
                return maskList();
            default:
                return "";
        }
    }

    // ---- the object buffer

    public int PrepareObjectEx(int objId, int type, int maskNo) {
        if (objId > 0) {
            Map<String, String> obj = archive.get(objId);
            if (obj == null) {
                return -1;
            }
            load(objId, obj);
            return 1;
        }
        buffer = new TreeMap<>();
        buffer.put("type", Integer.toString(type == 0 ? Archive.DOCUMENT : type));
        buffer.put("mask", Integer.toString(Math.max(maskNo, 0)));
        buffer.put("idate", new SimpleDateFormat("yyyyMMdd").format(new Date()));
        bufferId = 0;
        currentMask = Math.max(maskNo, 0);
        return 1;
    }

    private void load(int id, Map<String, String> obj) {
        buffer = new TreeMap<>(obj);
        bufferId = id;
        currentMask = Integer.parseInt(obj.getOrDefault("mask", "0"));
    }

    public int UpdateObject() {
        if (bufferId == 0) {
            String parent = buffer.getOrDefault("parent", "#0").substring(1);
            if (archive.get(Integer.parseInt(parent)) == null) {
                return -1;
            }
            int type = Integer.parseInt(buffer.get("type"));
            lastCreatedId = archive.create(Integer.parseInt(parent), type, buffer.getOrDefault("short", ""));
            bufferId = lastCreatedId;
            buffer.remove("parent");
        }
        Map<String, String> obj = archive.get(bufferId);
        if (obj == null) {
            return -1;
        }
        buffer.forEach((key, value) -> {
            if (!key.equals("parent") && !key.equals("guid")) {
                obj.put(key, value);
            }
        });
        archive.save();
        return 1;
    }

    public String ObjShort() {
        return buffer.getOrDefault("short", "");
    }

    public void ObjShort(String value) {
        buffer.put("short", value);
    }

    public String ObjMemo() {
        return buffer.getOrDefault("memo", "");
    }

    public void ObjMemo(String value) {
        buffer.put("memo", value);
    }

    /** "#id" of the parent of a new object */
    public void ObjIndex(String value) {
        buffer.put("parent", value);
    }

    public String ObjXDate() {
        return buffer.getOrDefault("xdate", "");
    }

    public void ObjXDate(String value) {
        buffer.put("xdate", value);
    }

    public String ObjSDate() {
        return buffer.getOrDefault("sdate", "");
    }

    public void ObjSDate(String value) {
        buffer.put("sdate", value);
    }

    public String ObjIDate() {
        return buffer.getOrDefault("idate", "");
    }

    public void ObjIDate(String value) {
        buffer.put("idate", value);
    }

    public String ObjSIDate() {
        return buffer.getOrDefault("sidate", "");
    }

    public void ObjSIDate(String value) {
        buffer.put("sidate", value);
    }

    public int DocKind() {
        return Integer.parseInt(buffer.getOrDefault("dockind", "0"));
    }

    public void DocKind(int value) {
        buffer.put("dockind", Integer.toString(value));
    }

    public String FulltextSearchText() {
        return buffer.getOrDefault("fulltext", "");
    }

    public void FulltextSearchText(String value) {
        buffer.put("fulltext", value);
    }

    public int ObjFlags() {
        return Integer.parseInt(buffer.getOrDefault("flags", "0"));
    }

    public int ObjKey() {
        return Integer.parseInt(buffer.getOrDefault("key", "0"));
    }

    public String ObjGuid() {
        return buffer.getOrDefault("guid", "");
    }

    public int ObjTypeEx() {
        return Integer.parseInt(buffer.getOrDefault("type", "0"));
    }

    public String GetObjAttrib(int line) {
        return buffer.getOrDefault("a." + line, "");
    }

    public int SetObjAttrib(int line, String value) {
        buffer.put("a." + line, value);
        return 1;
    }

    public int GetEntryId(int which) {
        if (which == -1) {
            return selectedId;
        }
        return which == -2 ? lastCreatedId : which;
    }

    public int DeleteObj(int id) {
        if (archive.get(id) == null) {
            return -1;
        }
        archive.delete(id);
        archive.save();
        return 1;
    }

    public String CollectChildList(int parent) {
        StringBuilder result = new StringBuilder();
        for (int id : archive.children(parent)) {
            result.append(result.length() > 0 ? "," : "").append(id);
        }
        return result.toString();
    }

    /** Creates the missing levels of "¶A¶B" (absolute) or "A¶B" relative to -root; returns each level's id. */
    public String CreateStructure(String path, int root) {
        int parent = root < 0 ? -root : Archive.ROOT;
        StringBuilder ids = new StringBuilder();
        for (String name : path.split("¶")) {
            if (name.isEmpty()) {
                continue;
            }
            int id = archive.child(parent, name);
            if (id < 0) {
                id = archive.create(parent, Archive.FOLDER, name);
            }
            ids.append(ids.length() > 0 ? "¶" : "").append(id);
            parent = id;
        }
        archive.save();
        return ids.toString();
    }

    /** "¶A¶B" path, "#id" or a GUID; -1 when there is no such entry */
    public int LookupIndex(String index) {
        if (index.startsWith("#")) {
            int id = Integer.parseInt(index.substring(1));
            return archive.get(id) != null ? id : -1;
        }
        if (index.startsWith("(")) {
            return GetObjFromGuid(index);
        }
        int id = Archive.ROOT;
        for (String name : index.split("¶")) {
            if (!name.isEmpty() && (id = archive.child(id, name)) < 0) {
                return -1;
            }
        }
        return index.startsWith("¶") ? id : -1;
    }

    public int GetObjFromGuid(String guid) {
        for (Map.Entry<Integer, Map<String, String>> obj : archive.objects.entrySet()) {
            if (guid.equalsIgnoreCase(obj.getValue().get("guid"))) {
                return obj.getKey();
            }
        }
        return -1;
    }

    /** path of the selected entry below the archive root */
    public String GetTreePath(int mode, String delimiter, int maxLevels) {
        List<String> names = new ArrayList<>();
        for (int id = selectedId; id > Archive.ROOT && archive.get(id) != null;
                id = Integer.parseInt(archive.get(id).get("parent"))) {
            names.add(0, archive.get(id).get("short"));
        }
        return String.join(delimiter, names);
    }

    public int GotoId(int id) {
        if (archive.get(id) == null) {
            return -1;
        }
        selectedId = id;
        log.info("Client shows entry " + id + ": " + archive.get(id).get("short"));
        return 1;
    }

    public int UpdateSelection() {
        Map<String, String> obj = archive.get(selectedId);
        if (obj != null) {
            load(selectedId, obj);
        }
        return 1;
    }

    public int CheckObjAcl(int id) {
        return archive.get(id) != null ? 0x1F : 0;
    }

    public int InsertRef(int objId, int oldParent, int newParent, int mode) {
        Map<String, String> obj = archive.get(objId);
        if (obj == null || archive.get(newParent) == null) {
            return -1;
        }
        String refs = obj.getOrDefault("refs", "");
        obj.put("refs", refs.isEmpty() ? Integer.toString(newParent) : refs + "," + newParent);
        archive.save();
        return 1;
    }

    // ---- masks

    private String maskList() {
        StringBuilder docs = new StringBuilder();
        StringBuilder searches = new StringBuilder();
        for (int no = 0; archive.mask(no, "name") != null; no++) {
            int flags = Integer.parseInt(archive.mask(no, "flags"));
            String guid = "\t" + archive.mask(no, "guid") + "¶";
            if ((flags & 0x8) != 0) {
                docs.append(archive.mask(no, "name")).append(guid);
            } else if ((flags & 0x400000) != 0) {
                docs.append(archive.mask(no, "name")).append(" (*)").append(guid);
            }
            if ((flags & 0x10) != 0) {
                searches.append(archive.mask(no, "name")).append(guid);
            }
        }
        return docs + "¶¶" + searches;
    }

    public int ReadObjMask(int no) {
        if (archive.mask(no, "name") == null) {
            return -1;
        }
        currentMask = no;
        return 1;
    }

    public String ObjMName() {
        return archive.mask(currentMask, "name");
    }

    public int MaskKey() {
        return 1;
    }

    public int MaskFlags() {
        return Integer.parseInt(archive.mask(currentMask, "flags"));
    }

    public String ObjMIndex() {
        return archive.mask(currentMask, "index");
    }

    public int LookupMaskName(String nameOrGuid) {
        for (int no = 0; archive.mask(no, "name") != null; no++) {
            if (archive.mask(no, "name").equalsIgnoreCase(nameOrGuid) || archive.mask(no, "guid").equalsIgnoreCase(nameOrGuid)) {
                return no;
            }
        }
        return -1;
    }

    public String GetObjAttribName(int line) {
        return archive.maskLine(currentMask, line, "name", "");
    }

    public String GetObjAttribKey(int line) {
        return archive.maskLine(currentMask, line, "key", "");
    }

    public int GetObjAttribMin(int line) {
        return Integer.parseInt(archive.maskLine(currentMask, line, "min", "0"));
    }

    public int GetObjAttribMax(int line) {
        return Integer.parseInt(archive.maskLine(currentMask, line, "max", "0"));
    }

    public int GetObjAttribFlags(int line) {
        return Integer.parseInt(archive.maskLine(currentMask, line, "flags", "0"));
    }

    public int GetObjAttribType(int line) {
        return Integer.parseInt(archive.maskLine(currentMask, line, "type", "0"));
    }

    // ---- documents

    public int LookupDocType(String fileName, int defaultType) {
        return Archive.DOCUMENT;
    }

    public int UpdateDocumentEx(int objId, int mode, String path, String version, String comment) {
        Map<String, String> obj = archive.get(objId);
        File source = new File(path);
        if (obj == null || !source.isFile()) {
            return -1;
        }
        File stored = new File(archive.folder("files"), objId + "_" + System.currentTimeMillis() + "_" + source.getName());
        try {
            Files.copy(source.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            obj.put("file", stored.getAbsolutePath());
            obj.put("md5", md5(stored));
            obj.put("a." + FILE_NAME_ATTRIB, source.getName());
        } catch (IOException ex) {
            log.warn("Cannot store " + path + ": " + ex);
            return -1;
        }
        archive.save();
        return 1;
    }

    public int AddSignature(int objId, String path) {
        Map<String, String> obj = archive.get(objId);
        File source = new File(path);
        try {
            File stored = new File(archive.folder("files"), objId + "_" + source.getName());
            Files.copy(source.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            obj.put("signature", stored.getAbsolutePath());
        } catch (IOException | NullPointerException ex) {
            return -1;
        }
        archive.save();
        return 1;
    }

    /** puts the file with the filled index data into the in-tray */
    public int AddPostboxFile(String path) {
        File source = new File(path);
        File postbox = archive.folder("postbox");
        try {
            Files.copy(source.toPath(), new File(postbox, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            StringBuilder index = new StringBuilder();
            buffer.forEach((key, value) -> index.append(key).append('=').append(value).append('\n'));
            Files.writeString(new File(postbox, source.getName() + ".index").toPath(), index);
        } catch (IOException ex) {
            return -1;
        }
        return 1;
    }

    /** id of a stored document with the same content, else 0 */
    public int CheckFileHash(String application, String path, int mode) {
        try {
            String hash = md5(new File(path));
            for (Map.Entry<Integer, Map<String, String>> obj : archive.objects.entrySet()) {
                if (hash.equals(obj.getValue().get("md5"))) {
                    return obj.getKey();
                }
            }
            return 0;
        } catch (IOException ex) {
            return -1;
        }
    }

    public String GetDocumentPath(int objId, int mode) {
        Map<String, String> obj = archive.get(objId);
        return obj == null ? "" : obj.getOrDefault("file", "");
    }

    /** attaches a working copy of the draft's file to the document and returns its path */
    public String AddCheckoutFile(int objId, String sourceFile, int sourceId, int checkinMode) {
        Map<String, String> obj = archive.get(objId);
        File source = new File(sourceFile);
        File checkout = new File(archive.folder("checkout"), objId + "_" + source.getName());
        try {
            Files.copy(source.toPath(), checkout.toPath(), StandardCopyOption.REPLACE_EXISTING);
            obj.put("file", checkout.getAbsolutePath());
            obj.put("md5", md5(checkout));
        } catch (IOException | NullPointerException ex) {
            log.warn("Cannot check out " + sourceFile + ": " + ex);
            return "";
        }
        archive.save();
        return checkout.getAbsolutePath();
    }

    private static String md5(File file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
    }

    // ---- dialogs: the user accepts

    public int DoEditObjectEx(int mode, int objId, int flags) {
        return 1;
    }

    private int currentFolder() {
        Map<String, String> obj = archive.get(selectedId);
        if (obj == null) {
            return Archive.ROOT;
        }
        return Integer.parseInt(obj.get("type")) < Archive.DOCUMENT ? selectedId : Integer.parseInt(obj.get("parent"));
    }

    public int DoSelArcTree3(int mode, String title, int a, int b, int c, int d) {
        return currentFolder();
    }

    public int DoSelArcTree4(int mode, String title, int a, int b, int c, int d, String path) {
        return currentFolder();
    }

    // ---- search

    /** searches the documents by the filled fields of the buffer */
    public int DoSearchEx(String text, int mode) {
        searchHits.clear();
        int dropzoneRoot = GetObjFromGuid(Archive.DROPZONE_GUID);
        for (Map.Entry<Integer, Map<String, String>> entry : archive.objects.entrySet()) {
            Map<String, String> obj = entry.getValue();
            if (Integer.parseInt(obj.get("type")) < Archive.DOCUMENT || archive.isBelow(entry.getKey(), dropzoneRoot)) {
                continue;
            }
            boolean hit = matches(obj.getOrDefault("short", ""), buffer.getOrDefault("short", ""));
            for (Map.Entry<String, String> field : buffer.entrySet()) {
                if (field.getKey().startsWith("a.") && !field.getValue().isBlank()) {
                    hit &= matches(lineByKey(obj, Integer.parseInt(field.getKey().substring(2))), field.getValue());
                }
            }
            hit &= inRange(obj.getOrDefault("xdate", ""), buffer.get("xdate"), buffer.get("sdate"));
            hit &= inRange(obj.getOrDefault("idate", ""), buffer.get("idate"), buffer.get("sidate"));
            if (hit) {
                searchHits.add(entry.getKey());
            }
        }
        log.info("Search found " + searchHits);
        return searchHits.size();
    }

    /** the document's value of the line that has the key of the search mask's line */
    private String lineByKey(Map<String, String> obj, int searchLine) {
        String key = archive.maskLine(currentMask, searchLine, "key", "");
        int mask = Integer.parseInt(obj.getOrDefault("mask", "0"));
        for (int line = 0; archive.maskLine(mask, line, "name", null) != null; line++) {
            if (archive.maskLine(mask, line, "key", "").equals(key)) {
                return obj.getOrDefault("a." + line, "");
            }
        }
        return "";
    }

    private static boolean matches(String value, String pattern) {
        if (pattern.isBlank()) {
            return true;
        }
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.trim().toLowerCase().split("\\*", -1)) {
            regex.append(Pattern.quote(part)).append(".*");
        }
        return value.toLowerCase().matches(regex.toString());
    }

    private static boolean inRange(String value, String from, String to) {
        if (from == null || from.isEmpty()) {
            return true;
        }
        String upTo = to == null || to.isEmpty() ? from : to;
        return value.compareTo(from) >= 0 && value.compareTo(upTo) <= 0;
    }

    public int SelectSearchListLine(int line) {
        int index = Math.max(line, 0);
        return index < searchHits.size() ? GotoId(searchHits.get(index)) : -1;
    }

    // ---- tile store

    private int storeFolder() {
        String[] ids = CreateStructure("Store", -GetObjFromGuid(Archive.DROPZONE_GUID)).split("¶");
        return Integer.parseInt(ids[0]);
    }

    public int PublishTileIntoStore(int objId) {
        Map<String, String> tile = archive.get(objId);
        if (tile == null) {
            return -1;
        }
        int copy = archive.create(storeFolder(), Archive.DOCUMENT, tile.get("short"));
        archive.get(copy).put("memo", tile.getOrDefault("memo", ""));
        archive.save();
        return 1;
    }

    public String SelectTileFromStore() {
        List<Integer> tiles = archive.children(storeFolder());
        return tiles.isEmpty() ? "" : archive.get(tiles.get(tiles.size() - 1)).getOrDefault("memo", "");
    }

    // ---- scripts and messages

    public int SetCookie(String name, String value) {
        cookies.put(name, value);
        return 1;
    }

    public String GetCookie(String name) {
        return cookies.getOrDefault(name, "");
    }

    public int RunEloScript(String name) {
        String param = cookies.getOrDefault("JS.PARAM", "");
        switch (name) {
            case "JS.WorkflowTemplates":
                cookies.put("JS.RESULT", archive.client.getProperty("workflows", ""));
                return 1;
            case "JS.StartWorkflow":
                return startWorkflow(param.split("\n"));
            case "JS.StoreMAP":
                return storeMap(param);
            case "JS.DropzoneClientInfo":
                cookies.put("JS.RESULT", "User:" + LoadUserName(userId) + "|Archive:" + GetArcName()
                        + "|UserId:" + userId + "|Version:" + Version());
                return 1;
            default:
                return runExecutable(name, param);
        }
    }

    private int startWorkflow(String[] param) {
        Map<String, String> obj = archive.get(Integer.parseInt(param[0].trim()));
        if (obj == null || param.length < 2) {
            return -1;
        }
        String flows = obj.getOrDefault("workflows", "");
        String flow = param[1] + (param.length > 3 && !param[3].isEmpty() ? " (" + param[3] + ")" : "");
        obj.put("workflows", flows.isEmpty() ? flow : flows + "|" + flow);
        archive.save();
        return 1;
    }

    private int storeMap(String param) {
        Map<String, String> obj = null;
        for (String line : param.split("\n")) {
            String[] field = line.split("\t", 2);
            if (field.length < 2) {
                continue;
            }
            if (field[0].equals("LastStoredObjectId")) {
                obj = archive.get(Integer.parseInt(field[1].trim()));
            } else if (obj != null) {
                obj.put("map." + field[0], field[1]);
            }
        }
        if (obj == null) {
            return -1;
        }
        archive.save();
        return 1;
    }

    /** runs scripts/NAME with JS.PARAM on standard input; its output becomes JS.RESULT */
    private int runExecutable(String name, String param) {
        File script = new File(archive.folder("scripts"), name);
        if (!script.canExecute()) {
            log.info("Unknown script: " + name);
            return -1;
        }
        try {
            Process process = new ProcessBuilder(script.getAbsolutePath()).start();
            process.getOutputStream().write(param.getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().close();
            String result;
            try (InputStream out = process.getInputStream()) {
                result = new String(out.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            int exit = process.waitFor();
            cookies.put("JS.RESULT", result);
            return exit == 0 ? 0 : -1;
        } catch (IOException ex) {
            return -1;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** the oldest message file "tile|file" of the message folder, or "" */
    public String GetDropzoneInfo() {
        File[] messages = archive.folder("messages").listFiles(File::isFile);
        if (messages == null || messages.length == 0) {
            return "";
        }
        Arrays.sort(messages, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        try {
            String message = Files.readString(messages[0].toPath()).trim();
            Files.delete(messages[0].toPath());
            return message;
        } catch (IOException ex) {
            return "";
        }
    }

    // ---- services: OCR, barcodes, group lookups

    public int OcrClearRect() {
        ocrText = "";
        return 1;
    }

    /** the whole page is read, whatever the rectangle */
    public int OcrAddRect(String rect) {
        return 1;
    }

    public int OcrAnalyze(String file, int page) {
        String text = ClientServices.ocr(new File(file), page);
        ocrText = text == null ? "" : text;
        return text == null ? -1 : 1;
    }

    public String OcrGetText(int rect) {
        return ocrText;
    }

    public int ReadBarcodes(String file, String options, int page, int mode) {
        try {
            barcodes = ClientServices.barcodes(new File(file));
            return barcodes.size();
        } catch (IOException ex) {
            log.warn("Cannot read barcodes of " + file + ": " + ex);
            return -1;
        }
    }

    public String GetBarcode(int index) {
        return index >= 1 && index <= barcodes.size() ? barcodes.get(index - 1) : "";
    }

    /** runs the group's SQL (or optSql) on its channel (or optChannel), a JDBC URL */
    public String QueryGroupInfo(String group, String input, String optSql, String optChannel) {
        Map<String, String> config = new HashMap<>();
        int groups = archive.child(GetObjFromGuid(Archive.DROPZONE_GUID), "Groups");
        for (String line : (groups < 0 ? "" : archive.get(groups).getOrDefault("memo", "")).split("\\R")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                config.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        String sql = optSql;
        String channel = optChannel;
        for (int i = 0; i < 100; i++) {
            if (group.equals(config.get("G" + i))) {
                sql = sql.isEmpty() ? config.getOrDefault("S" + i, "").replace("¶", "\r\n") : sql;
                channel = channel.isEmpty() ? config.getOrDefault("D" + i, "") : channel;
            }
        }
        try {
            return ClientServices.query(channel, sql, input);
        } catch (java.sql.SQLException ex) {
            log.warn("Group query failed: " + ex);
            return "";
        }
    }

    // ---- window calls: no effect on screen

    public int EloWindow(String mode) {
        log.info("EloWindow " + mode);
        return 1;
    }

    public int BringToFront() {
        return 1;
    }

    public int CheckUpdate(int mode) {
        return 1;
    }

    public int ClickOn(String name) {
        log.info("ClickOn " + name);
        return 1;
    }

    public int MsgBox(String message, String title, int type) {
        log.info("MsgBox " + title + ": " + message);
        return 1;
    }
}

/*
 * Keeps one shared connection to a backend client and fronts it for the rest of the program: most
 * methods forward straight to the ConnectInterface held in con. presetParams must run before the
 * first getInstance, because the constructor passes the preset login values to the backend once,
 * then calls init, reads the two tile folder ids and the group text, and builds the configuration.
 * The configuration is kept in three maps (private, global, and a merged view where private keys
 * win). They are rebuilt by renewConfig after each save through saveRegExData or saveConfigData.
 * Tiles travel to and from the backend as key=value text through mapToString and mapFromString.
 */
package de.velrovo.dropzone.ix;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.TileData;
import de.velrovo.dropzone.groups.GroupInfo;
import de.velrovo.dropzone.helper.DateParser;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Connect {
    public static final int INDEX_LINE_COUNT = 200;
    public static final int INDEX_LINE_COUNT_EXT = 202;
    private static final Logger log = LogManager.getLogger(Connect.class.getName());
    /**
     * Used by getMaxFulltextPages when "maxfulltextpages" is missing or not a number.
     */
    private static final int DEFAULT_MAX_FULLTEXT_PAGES = 10;
    private static final String PRINTER_PATH_HKCU = "Software\\ELO Digital\\PdfPrinterDZ";
    private static final String PRINTER_PATH_HKLM = "Software\\WOW6432Node\\ELO Digital\\PdfPrinterDZ";
    /**
     * Set only after the constructor succeeds; if it throws, this stays null and the next
     * getInstance tries again.
     */
    private static Connect connect = null;
    /**
     * The preset fields are read by the constructor only, so values set after the instance exists
     * do not reach the backend; presetZoom is the exception, read on each getPresetZoom call.
     */
    private static String presetUserName = null;
    private static String presetPassword = null;
    private static String presetArchiveName = null;
    private static boolean presetNoMinimize = false;
    private static String presetZoom = null;

    private final ConnectInterface con;
    /**
     * Folder of the private tiles, from getParentId(true); globalId is from getParentId(false).
     * loadTiles and saveTile choose between the two.
     */
    private int parentId = 0;
    private int globalId = 0;
    private final boolean initOk;
    /**
     * Merged view: private values first, global values only for keys the private text lacks.
     */
    private final Map<String, String> config = new HashMap<>();
    private final Map<String, String> globalConfig = new HashMap<>();
    private final Map<String, String> privateConfig = new HashMap<>();
    /**
     * Read once in the constructor and parsed again on every renewConfig.
     */
    private String groupInfo;

    public static Connect getInstance() throws DropZoneError
    {
        // Creates the instance lazily on first use; later calls return the same object.
        if (connect == null) {
            connect = new Connect();
        }
        return connect;
    }

    /**
     * Never creates an instance, so this returns null until a getInstance call has succeeded.
     */
    public static Connect getActiveInstance()
    {
        return connect;
    }

    /**
     * Each argument is a switch followed by its value with no space, e.g. "-uadmin" sets the user
     * name to "admin"; "-m" needs no value, a repeated switch overwrites the earlier one, and
     * other arguments are ignored.
     */
    public static void presetParams(List<String> params)
    {
        Iterator<String> iter = params.iterator();
        while (iter.hasNext()) {
            String param = iter.next();
            if (param.startsWith("-u")) {
                presetUserName = param.substring(2);
            } else if (param.startsWith("-p")) {
                presetPassword = param.substring(2);
            } else if (param.startsWith("-a")) {
                presetArchiveName = param.substring(2);
            } else if (param.startsWith("-m")) {
                presetNoMinimize = true;
            } else if (param.startsWith("-z")) {
                presetZoom = param.substring(2);
            }
        }
    }

    public String getPresetZoom()
    {
        return presetZoom;
    }

    public Map<String, String> getParentAttributes()
    {
        return con.getParentAttributes();
    }

    public String tick()
    {
        return con.tick();
    }

    public boolean isInitOk()
    {
        return initOk;
    }

    public String getOcrFulltext(File fileName, int page)
    {
        return con.getOcrFulltext(fileName, page);
    }

    public String getGroupInfo(String groupName, String userInput, String optSql, String optChannel)
    {
        return con.getGroupInfo(groupName, userInput, optSql, optChannel);
    }

    private Connect() throws DropZoneError
    {
        con = new OleConnect();
        // The presets must reach the backend before init, which makes the connection.
        con.setParams(presetArchiveName, presetUserName, presetPassword, presetNoMinimize);
        initOk = con.init();
        // Since the constructor throws here, any existing instance has initOk true.
        if (!initOk)
            throw new DropZoneError("Cannot connect Client application.");
        parentId = con.getParentId(true);
        globalId = con.getParentId(false);
        groupInfo = con.getGroups();
        // Runs last because it parses groupInfo, read on the line above.
        renewConfig();
    }

    /**
     * Order matters: fillupConfigMap never overwrites a key, so loading private text before global
     * text makes private values win in config. E.g. private "allowocr=false" and global
     * "allowocr=true" give config "false". It then passes the group settings to GroupInfo.GI, adds
     * a Printer.Dir fallback, and sets the date order for DateParser.
     */
    private void renewConfig()
    {
        // Clearing is required because fillupConfigMap only adds missing keys; without it, old
        // values would survive a reload.
        config.clear();
        privateConfig.clear();
        globalConfig.clear();
        //First, fill local configuration
        fillupConfigMap(con.getConfig(true), config);
        fillupConfigMap(con.getConfig(true), privateConfig);
        //Now, adding global, but without overwriting local
        fillupConfigMap(con.getConfig(false), config);
        fillupConfigMap(con.getConfig(false), globalConfig);
        Map<String, String> groupConfig = new HashMap<>();
        fillupConfigMap(groupInfo, groupConfig);
        GroupInfo.GI.init(groupConfig);
        // If either map has Printer.Dir, the merge has already copied it into config.
        if (globalConfig.get("Printer.Dir") == null && privateConfig.get("Printer.Dir") == null) {
            // No printer directory configured: take the printer path from the registry, else the default
            String printerPath = loadRegistryItem(WinReg.HKEY_CURRENT_USER, PRINTER_PATH_HKCU, "PrintPath");
            // Looks in the current user's registry hive first, then the machine hive; the final
            // default still holds the unexpanded %APPDATA% variable.
            if (printerPath.isEmpty()) {
                printerPath = loadRegistryItem(WinReg.HKEY_LOCAL_MACHINE, PRINTER_PATH_HKLM, "PrintPath");
                if (printerPath.isEmpty())
                    printerPath = "%APPDATA%\\ELO\\ELOprint\\Dropzone";
            }
            // The fallback goes into the private and merged maps only, so updateConfig later
            // writes it out with the private settings.
            privateConfig.put("Printer.Dir", printerPath);
            config.put("Printer.Dir", printerPath);
        }
        String ldf = getConfig("LocalDateFormat", true);
        String gdf = getConfig("LocalDateFormat", false);
        // DateParser prefers the private value and falls back to the global one, then to DMY.
        DateParser.setLocalDateFormat(gdf, ldf);
    }

    public String selectArcPath()
    {
        return con.selectArcPath();
    }

    public String getMaskGuid(String maskName)
    {
        return con.getMaskGuid(maskName);
    }

    public String getMaskName(String maskGuid)
    {
        return con.getMaskName(maskGuid);
    }

    public void saveGroupConfig(String config) {
        con.setGroups(config);
    }

    /**
     * Both a thrown exception (such as a missing key or value) and a null result become "", so
     * callers only need to test isEmpty.
     */
    private String loadRegistryItem(WinReg.HKEY root, String path, String name)
    {
        try {
            String item = Advapi32Util.registryGetStringValue(root, path, name);
            return item==null ? "":item;
        } catch (Exception ex) {
            return "";
        }
    }

    public String getConfig(String key)
    {
        return config.get(key);
    }

    /**
     * Reads one side only, without the merge; returns null when the key is absent there.
     */
    public String getConfig(String key, boolean isPrivate)
    {
        if (isPrivate)
            return privateConfig.get(key);
        return globalConfig.get(key);
    }

    public boolean saveRegExData(Map<String, String> data)
    {
        // The maps are reloaded even if the save fails, so they always show what the backend now
        // holds.
        boolean res = con.saveRegExData(data);
        renewConfig();
        return res;
    }

    public boolean saveConfigData(Map<String, String> data, boolean isGlobal)
    {
        boolean res = con.saveConfigData(data, isGlobal);
        renewConfig();
        return res;
    }

    /**
     * Changes the in-memory maps directly, without a reload, and writes the whole private map
     * (including the PrinterExtensions default and any Printer.Dir fallback) as private data;
     * globalConfig is left as it was.
     */
    public void updateConfig(String name, String value)
    {
        privateConfig.put(name, value);
        config.put(name, value);
        con.saveConfigData(privateConfig, false);
    }

    /**
     * The key is matched case-sensitively; a number that parses is returned as it is, even zero or
     * negative.
     */
    public int getMaxFulltextPages()
    {
        String pages = config.get("maxfulltextpages");
        if (pages != null) {
            try {
                return Integer.parseInt(pages);
            } catch (NumberFormatException ex) {
                log.info("Invalid page number: " + pages + " : " + ex);
                return DEFAULT_MAX_FULLTEXT_PAGES;
            }
        }
        return DEFAULT_MAX_FULLTEXT_PAGES;
    }

    /**
     * A missing key allows OCR; any other value than exactly "true" (such as "TRUE") disables it.
     */
    public boolean allowOcr()
    {
        String ocr = config.get("allowocr");
        if (ocr == null)
            return true;
        return ocr.equals("true");
    }

    /**
     * Copies only the entries whose keys start with one of the five prefixes into a new map, so
     * the caller can change the result without touching config.
     */
    public Map<String, String> getRegExConfig()
    {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> item : config.entrySet()) {
            if (!(item.getKey().startsWith("Title.")
             || item.getKey().startsWith("File.")
             || item.getKey().startsWith("Text.")
             || item.getKey().startsWith("Clipboard.")
             || item.getKey().startsWith("Barcode."))) {
                continue;
            }
            result.put(item.getKey(), item.getValue());
        }
        return result;
    }

    /**
     * Unlike allowOcr, a missing key gives false here.
     */
    public boolean getBooleanConfig(String key)
    {
        String value = getConfig(key);
        return (value != null && value.equals("true"));
    }

    public void close()
    {
        con.close();
    }

    public List<String> getMaskNames()
    {
        return con.getMaskNames();
    }

    public List<String> getSearchMaskNames()
    {
        return con.getSearchMaskNames();
    }

    public boolean hasOwnIndexingDialog()
    {
        return con.hasOwnIndexingDialog();
    }

    public boolean showIndexDialog(TileData data, boolean isSearch)
    {
        return con.showIndexDialog(data, isSearch);
    }

    public String callScript(String scriptName, TileData data) throws DropZoneError
    {
        return con.callScript(scriptName, data);
    }

    public boolean storeDocument(TileData data, File document, int dublette)
    {
        return con.storeDocument(data, document, dublette);
    }

    public boolean createOutlookMail(TileData data)
    {
        return con.createOutlookMail(data);
    }

    public int checkMd5(File document)
    {
        return con.checkMd5(document);
    }

    public List<IndexLine> getIndexLines(String maskName)
    {
        return con.getIndexLines(maskName);
    }

    public String getIndexPath(String maskName)
    {
        return con.getIndexPath(maskName);
    }

    public boolean deleteTile(int tileId) throws DropZoneError
    {
        return con.deleteTile(tileId);
    }

    public void startSave()
    {
        con.startSave();
    }

    public void endSave()
    {
        con.endSave();
    }

    public void cleanup(File file)
    {
        con.cleanup(file);
    }

    /**
     * The whole map, including name and id, is stored as the description. The id entry must hold
     * an integer, or parseInt throws NumberFormatException.
     */
    public int saveTile(Map<String, String> map) throws DropZoneError
    {
        String desc = mapToString(map);
        String name = map.get("name");
        String idString = map.get("id");
        int folderId = Dropzone.isGlobalMode() ? globalId : parentId;
        return con.save(folderId, Integer.parseInt(idString), name, desc);
    }

    public ConnectInfo getInfo()
    {
        return con.getInfo();
    }

    public boolean isAdministrator()
    {
        return con.isAdministrator();
    }

    /**
     * The parent folder's stored texts are each parsed by mapFromString; the array has one map per
     * text.
     */
    public Map<String, String> [] loadTiles(boolean privateTiles)
    {
        int parent = privateTiles ? parentId : globalId;
        String[] tileMemos = con.loadTiles(parent);
        Map<String, String>[] tiles = new Map[tileMemos.length];
        for (int i = 0; i < tileMemos.length; ++i)
            tiles[i] = mapFromString(tileMemos[i]);
        return tiles;
    }

    public Map<String, String> selectTileFromStore()
    {
        String newTile = con.selectTileFromStore();
        // An empty backend result means no tile was chosen and gives an empty map.
        if (newTile.length() > 0)
            return mapFromString(newTile);
        return new HashMap<>();
    }

    public boolean publishTile(int objid)
    {
        return con.publishTile(objid);
    }

    /**
     * Writes one key=value line per entry in the map's iteration order; mapFromString reads this
     * format back.
     */
    public String mapToString(Map<String, String> map)
    {
        StringBuilder buf = new StringBuilder(5000);
        for (Map.Entry<String, String> item : map.entrySet()) {
            buf.append(item.getKey());
            buf.append("=");
            buf.append(item.getValue());
            buf.append("\n");
        }
        return buf.toString();
    }

    /**
     * Skips empty lines, lines starting with '#' and lines without '='. Stored "id" lines are
     * dropped and "realid" is read as "id", so a tile's id comes from its realid line.
     */
    public Map<String, String> mapFromString(String data)
    {
        Map<String, String> map = new HashMap<>();
        String[] items = data.split("\\r?\\n");
        for (String item : items) {
            if (item.length() < 1)
                continue;
            if (item.charAt(0) == '#')
                continue;
            int eqPos = item.indexOf('=');
            if (eqPos < 0)
                continue;
            // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c".
            String key = item.substring(0, eqPos);
            if (key.equals("id"))
                continue;
            if (key.equals("realid"))
                key = "id";
            String value = "";
            if (item.length() > eqPos)
                value = item.substring(eqPos + 1);
            // A destination holding this marker value is turned into type=search.
            if (key.equals("destination") && value.equals("¶¶¶")) {
                key = "type";
                value = "search";
            }
            map.put(key, value);
        }
        return map;
    }

    public void gotoId(Integer objid)
    {
        con.gotoId(objid);
    }

    public void doSearch(TileData data)
    {
        con.doSearch(data);
    }

    public String addViewCheckoutFile(int objid, String sourceFile, int sourceId, int checkinMode,
            Map<String, String> indexData)
    {
        return con.addViewCheckoutFile(objid, sourceFile, sourceId, checkinMode, indexData);
    }

    /**
     * Uses the same line format as mapFromString, but keeps the first value of a key, both against
     * keys already in the map and against later lines of the same text.
     */
    private void fillupConfigMap(String source, Map<String, String> config)
    {
        String[] items = source.split("\\r?\\n");
        for (String item : items) {
            if (item.length() < 1)
                continue;
            if (item.charAt(0) == '#')
                continue;
            int eqPos = item.indexOf('=');
            if (eqPos < 0)
                continue;
            String key = item.substring(0, eqPos);
            String value = "";
            if (item.length() > eqPos)
                value = item.substring(eqPos + 1);
            if (!config.containsKey(key))
                config.put(key, value);
        }
        // Added after parsing, so a configured PrinterExtensions wins. Every map filled here gets
        // this default, including the group map.
        if (!config.containsKey("PrinterExtensions"))
            config.put("PrinterExtensions", "|pdf|doc|docx|xls|xlsx|ppt|pptx|msg|eml|txt|");
    }

    public String getBarcodes(File sourceFile)
    {
        return con.getBarcodes(sourceFile);
    }

    public List<String> getWorkflowNames()
    {
        return con.getWorkflowNames();
    }

    /**
     * Unlike the TileData overload above, this one declares no DropZoneError.
     */
    public String callScript(String name, String param)
    {
        return con.callScript(name, param);
    }
}

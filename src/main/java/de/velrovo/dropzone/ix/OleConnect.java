/*
 * Connects the application's connector interface to an archive client driven over COM automation
 * through JACOB, sending every property read, property write and named call through one
 * ActiveXComponent. init must run first. It enters a single-threaded apartment, creates the
 * component, waits for a login and resolves the user, global and group settings folders below a
 * fixed administration folder; the descriptions of these folders hold the stored configuration.
 * Storing and searching share one pattern: fillKeywording prepares a fresh object and writes its
 * subject, date, memo, colour and index lines, then storeDocument or a dialog call commits it, and
 * references, scripts and workflows run afterwards. Mask names, index lines and the last mask
 * lookup are cached per instance, and tick or close release the COM thread.
 */
package de.velrovo.dropzone.ix;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import de.velrovo.dropzone.DateRestriction;
import de.velrovo.dropzone.DateUtils;
import de.velrovo.dropzone.DestinationType;
import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.DzUtils;
import de.velrovo.dropzone.FXMsg;
import de.velrovo.dropzone.HistoryData;
import de.velrovo.dropzone.TileData;
import de.velrovo.dropzone.TileType;
import de.velrovo.dropzone.helper.DateParser;
import de.velrovo.dropzone.workflow.WorkflowData;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * All session state lives in instance fields filled by init and by the lazy readers. The component
 * field is set to null when init fails or close runs, and tick and deleteTile check it before
 * calling.
 */
public class OleConnect implements ConnectInterface {

    private static final Logger log = LogManager.getLogger(OleConnect.class.getName());
    /**
     * Upper bound for the slow mask scan in internalReadMaskNames, which probes mask numbers 0 to
     * 511 one at a time when the bulk query fails.
     */
    private static final int MAX_MASK_NO = 512;
    /**
     * Lookup path for the administration folder, tried only when the GUID lookup in checkRootPath
     * finds nothing. The pilcrow separates path segments here, as it does in the results that
     * findCreateFolder and findCreateDestination split.
     */
    private static final String ROOT_PATH = "¶Administration¶Dropzone";
    /**
     * Identifier tried first to locate the root folder; checkRootPath accepts any result of 1 or
     * more as the object id.
     */
    private static final String ROOT_GUID = "(E10E1000-E100-E100-E100-E10E10E10E19)";
    /**
     * Destination value that sends storeDocument to the postbox path and makes showIndexDialog
     * prepare with the INTRAY type.
     */
    private static final String INTRAY = "INTRAY";

    /**
     * Object id of the root folder, set by checkRootPath. findCreateFolder passes its negation so
     * that folder paths are created relative to it. It stays 0 until init gets that far.
     */
    private int dzRootId = 0;

    /**
     * Login values set by setParams. A non-empty value in any of the three makes waitForLogin
     * request minimizing after init.
     */
    private String userName = "";
    private String archiveName = "";
    private String password = "";

    private String postDirPath = "";
    private String tempDirPath = "";

    /**
     * When true, init never minimizes the client window, even after a login.
     */
    private boolean noMinimize = false;

    /**
     * Active user id read in initInternal; it names the per-user folder as 'User.<id>', e.g.
     * 'User.7'.
     */
    private int user;
    /**
     * Per-user settings folder id and its loaded description. getParentId(true) and
     * getConfig(true) return these, and saveConfigData rewrites the description.
     */
    private int userRoot = 0;
    private NodeInfo userConfig = new NodeInfo();
    /**
     * Global settings folder id and description. initInternal replaces the default 'Global' path
     * when the user config names another one.
     */
    private int globalRoot = 0;
    private NodeInfo globalConfig = new NodeInfo();
    /**
     * Maps key number to access value. readUserKeys fills it only for the office variant, and the
     * slow mask scan consults it.
     */
    private final Map<Integer, Integer> userKeys = new HashMap<>();

    /**
     * Lazy caches built together by internalReadMaskNames; the GUID map turns a mask GUID into its
     * name. A non-null docMaskNames marks the cache as loaded, and nothing resets these fields, so
     * the names are read once per instance.
     */
    private List<String> docMaskNames = null;
    private List<String> searchMaskNames = null;
    private Map<String, String> guidMaskLookup = null;
    /**
     * Index line lists keyed by cleaned mask name. Only complete mask reads are stored; the early
     * returns for empty or unknown masks are not cached.
     */
    private Map<String, List<IndexLine>> maskLinesCache = new HashMap<>();

    /**
     * Set from bit 0 of the user flags. It is also forced true when the stored key of the global
     * folder has bit 1 set.
     */
    private boolean isAdministrator = false;
    /**
     * doMinimize asks init to minimize the client window once after login. doLogout is set only
     * while this instance waits for a login it started, so close logs out only such sessions.
     */
    private boolean doMinimize = false;
    private boolean doLogout = false;

    /**
     * Switches login detection, mask access filtering, tick and the post-store view call between
     * two client variants.
     */
    private boolean isELOoffice = false;

    /**
     * The one automation object every call is dispatched on; null means init has not succeeded or
     * close has run.
     */
    ActiveXComponent oleComponent = null;

    /**
     * Client version read after init; queryParentId uses the older tree selection call when the
     * value is below 903000.
     */
    private int clientVersion = 0;

    /**
     * One-entry cache for lookupMaskName. The '*none*' start value keeps the first real lookup
     * from matching by accident.
     */
    private String lastMaskName = "*none*";
    private int lastMaskNo;
    /**
     * Folder id and description for group settings, read by getGroups and written by setGroups.
     */
    private int groupRoot;
    private NodeInfo groupConfig;

    /**
     * Passes all four arguments straight to the client's group query and returns its string result
     * unchanged, logging it on the way.
     */
    @Override
    public String getGroupInfo(String groupName, String userInput, String optSql, String optChannel) {
        Variant result = Dispatch.call(oleComponent, "QueryGroupInfo", 
                new Object[] {groupName, userInput, optSql, optChannel});
        String retVal = result.getString();
        log.info("QueryGroupInfo: " + retVal);
        return retVal;
    }
    
    /**
     * A null argument keeps the previous value, which starts as the empty string, so callers can
     * update only some fields; noMinimize is overwritten on every call.
     */
    @Override
    public void setParams(String archiveName, String userName, String password, boolean noMinimize) {
        if (userName != null) {
            this.userName = userName;
        }
        if (password != null) {
            this.password = password;
        }
        if (archiveName != null) {
            this.archiveName = archiveName;
        }
        this.noMinimize = noMinimize;
    }

    /**
     * Connects once; later calls return true while the component exists. The steps depend on each
     * other in order: apartment entry, component creation, login wait, waiting for the edit dialog
     * to close, then folder setup. Any Throwable clears the component and returns false, so the
     * next init starts again from scratch.
     */
    @Override
    public boolean init() {
        if (oleComponent != null) {
            return true;
        }

        try {
            log.info("init COM");
            // JACOB requires the calling thread to enter a COM apartment before the component is
            // created; close and tick leave it again through ComThread.Release.
            ComThread.InitSTA();
            log.info("InitSTA done.");
            startCom();
            String client = "ELO.enterprise";
            log.info("Now create ActiveXComponent for Client: " + client);
            oleComponent = new ActiveXComponent(client);
            log.info("ActiveXComponent created.");
            // waitForLogin returns false only when its sleep between polls reports false; the
            // component is dropped so a later init retries.
            if (!waitForLogin()) {
                log.info("Login aborted");
                oleComponent = null;
                return false;
            }
            log.info("initInternal");
            // Folder setup reads and writes archive objects, so it waits until the client's edit
            // dialog is closed.
            waitForNotActive();
            boolean res = initInternal();
            // Minimizes only when a login happened or credentials were supplied, and only if the
            // caller did not set noMinimize.
            if (doMinimize && !noMinimize) {
                // A failed pause returns false before the window is minimized.
                if (!DzUtils.sleep(100)) {
                    return false;
                }
                Dispatch.call(oleComponent, "EloWindow", new Object[]{"MINIMIZE"});
                doMinimize = false;
            }
            if (client.equals("ELO.enterprise")) {
                // The version read here decides which tree selection dialog queryParentId opens.
                clientVersion = Dispatch.get(oleComponent, "Version").getInt();
            }
            log.info("Init done");
            return res;
        } catch (Throwable ex) {
            log.warn("Error init COM", ex);
            oleComponent = null;
            return false;
        } finally {
            endCom();
        }
    }
    
    /**
     * Polls once per second until the client reports its edit dialog inactive (0). After more than
     * ten polls it shows a localized wait message on each further round. It returns only once the
     * dialog is closed.
     */
    private void waitForNotActive() {
        int wait = 0;
        while (true) {
            // The property is read fresh on every round because the user closes the dialog in the
            // client while this loop waits.
            Variant vRes = Dispatch.get(oleComponent, "EditDlgActive");
            int res = vRes.getInt();
            if (res == 0) {
                return;
            }
            // wait for EditDlg end
            log.debug("Wait for EditDialog");
            DzUtils.sleep(1000);
            wait += 1;
            if (wait > 10) {
                String errormsg = Dropzone.getString("errorwait");
                String errorhdr = Dropzone.getString("errorwaitheader");
                FXMsg.showMessageDialog(Dropzone.getStage(), errormsg, errorhdr);
            }
        }
    }

    /**
     * Polls once per second until the client reports a positive view or login state. Login is sent
     * only on the first failed poll, using the stored credentials; later rounds just wait.
     * Reaching the wait sets doMinimize and doLogout, so init minimizes the window and close logs
     * out only sessions that needed a login here. Returns false only when the sleep reports false.
     */
    private boolean waitForLogin() {
        Variant vRes;
        // Supplied credentials also request minimizing, even when the client is already logged in
        // and the loop returns on its first poll.
        if (userName.length() > 0 || password.length() > 0 || archiveName.length() > 0) {
            doMinimize = true;
        }
        boolean loginDone = false;
        while (true) {
            int view;
            // The two variants report login state differently: a LoggedIn property, or
            // SelectView(0) returning the current view. Both count as logged in when the value is
            // positive.
            if (this.isELOoffice) {
                vRes = Dispatch.get(oleComponent, "LoggedIn");
                view = vRes.getInt();
            } else {
                vRes = Dispatch.call(oleComponent, "SelectView", 0);
                view = vRes.getInt();
            }
            if (view > 0) {
                return true;
            }
            if (!loginDone) {
                // Empty strings are sent when no credentials were set, e.g. when setParams was
                // never called or got only nulls.
                Dispatch.call(oleComponent, "Login", userName, password, archiveName);
                loginDone = true;
            }
            // wait for Login
            log.debug("Wait for login");
            doMinimize = true;
            doLogout = true;
            if (!DzUtils.sleep(1000)) {
                return false;
            }
        }
    }

    /**
     * Finds the administration root folder, first by GUID and then by path; an id of 1 or more is
     * accepted. When both fail it throws DropZoneError, which init catches and turns into false.
     */
    private void checkRootPath() throws DropZoneError {
        Variant vid = Dispatch.call(oleComponent, "GetObjFromGuid", ROOT_GUID);
        if (vid.getInt() < 1) {
            // search by name
            vid = Dispatch.call(oleComponent, "LookupIndex", ROOT_PATH);
            if (vid.getInt() < 1) {
                // not found - error
                throw new DropZoneError("Missing Administration/Dropzone Folder.");
            }
        }
        dzRootId = vid.getInt();

    }

    /**
     * Reads the user id and flags, then resolves three settings folders under the root, creating
     * any that are missing, and loads each folder's description. Order matters: checkRootPath must
     * set dzRootId before any folder is created, and the user config must be loaded before the
     * global path is chosen, because it can redirect that path.
     */
    private boolean initInternal() throws DropZoneError {
        Variant vuser = Dispatch.get(oleComponent, "ActiveUserId");
        user = vuser.getInt();
        log.info("User: " + user);

        Dispatch.call(oleComponent, "ReadUser", user);
        Variant vflags = Dispatch.get(oleComponent, "UserFlags");
        int flags = vflags.getInt();
        // Bit 0 of the user flags grants administrator rights; e.g. flags 5 gives true and flags 4
        // gives false.
        isAdministrator = (flags & 1) == 1;

        if (this.isELOoffice) {
            // User keys are needed only by the office variant's mask filter in
            // internalReadMaskNames.
            readUserKeys();
        }

        checkRootPath();

        // userConfig
        String userPath = "User." + user;
        // The folder name 'User.<id>' is resolved relative to the root, so each user gets a
        // separate settings node.
        userRoot = this.findCreateFolder(userPath);
        log.info("Root: " + userRoot);
        userConfig = loadNodeInfo(userRoot);

        // globalConfig
        String globalPath = "Global";
        // A non-null getGlobal value from the user config replaces the default 'Global' folder
        // path.
        String alternateGlobalPath = userConfig.getGlobal();
        if (alternateGlobalPath != null) {
            globalPath = alternateGlobalPath;
        }
        globalRoot = this.findCreateFolder(globalPath);
        log.info("Global: " + globalRoot);
        globalConfig = loadNodeInfo(globalRoot);
        
        // Bit 1 of the global folder's stored key also grants administrator rights; e.g. access 2
        // or 3 sets it, access 1 does not.
        if ((globalConfig.access & 2) == 2) {
            isAdministrator = true;
        }
        
        // group config
        String groupPath = "Groups";
        groupRoot = this.findCreateFolder(groupPath);
        groupConfig = loadNodeInfo(groupRoot);

        return true;
    }

    /**
     * Reads the object's memo into desc and its key into access. If the object cannot be prepared,
     * the result keeps only the id and NodeInfo's defaults. A failing key read falls back to
     * access 0 instead of aborting init.
     */
    private NodeInfo loadNodeInfo(int objId) {
        NodeInfo result = new NodeInfo();
        result.objId = objId;
        // Prepares the existing object so that the ObjMemo and ObjKey reads below refer to it.
        Variant res = Dispatch.call(oleComponent, "PrepareObjectEx", objId, 0, 0);
        if (res.getInt() > 0) {
            res = Dispatch.get(oleComponent, "ObjMemo");
            result.desc = res.getString();
            try {
                res = Dispatch.get(oleComponent, "ObjKey");
                result.access = res.getInt();
            } catch (Exception ex) {
                result.access = 0;
            }
        }
        return result;
    }

    /**
     * Replaces an object's memo text and commits it. Returns true only when both the prepare and
     * the update report a positive result.
     */
    private boolean storeDesc(int objid, String text) {
        Variant res = Dispatch.call(oleComponent, "PrepareObjectEx", objid, 0, 0);
        if (res.getInt() > 0) {
            Dispatch.put(oleComponent, "ObjMemo", text);
            res = Dispatch.call(oleComponent, "UpdateObject");
            if (res.getInt() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the folder path if needed and returns the first id in the client's pilcrow-separated
     * result; e.g. a result '123¶124' gives 123.
     */
    private int findCreateFolder(String folder) {
        // -dzRootId : ROOT_PATH as relative path
        Variant result = Dispatch.call(oleComponent, "CreateStructure", folder, -dzRootId);
        String[] ids = result.getString().split("¶");
        // An empty or non-numeric first part makes parseInt throw NumberFormatException, which
        // reaches init's Throwable handler.
        return Integer.parseInt(ids[0]);
    }

    /**
     * Parses the comma-separated list as alternating key number and access pairs; e.g. '3,1,5,0'
     * gives {3=1, 5=0}. A trailing unpaired value is ignored because the loop steps by two from
     * index 1. The map is cleared first, so a re-read replaces every earlier pair.
     */
    private void readUserKeys() {
        String[] keys = Dispatch.get(oleComponent, "UserKeys").getString().split("\\,");
        userKeys.clear();
        for (int i = 1; i < keys.length; i += 2) {
            int keyno = Integer.parseInt(keys[i - 1]);
            int access = Integer.parseInt(keys[i]);
            userKeys.put(keyno, access);
            log.debug("UserKey: " + keyno + " : " + access);
        }
    }

    /**
     * Returns the cached list instance itself, not a copy, so every caller sees the same list.
     */
    @Override
    public List<String> getMaskNames() {
        internalReadMaskNames();
        return docMaskNames;
    }

    /**
     * Reverse lookup by case-insensitive name over the GUID-to-name map; returns an empty string
     * when no name matches. If two GUIDs carry the same name, the one the HashMap happens to
     * iterate first wins.
     */
    @Override
    public String getMaskGuid(String maskName) {
        internalReadMaskNames();
        for (Map.Entry<String, String> entry : guidMaskLookup.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(maskName)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Exact GUID lookup; an unknown GUID gives an empty string rather than null.
     */
    @Override
    public String getMaskName(String maskGuid) {
        internalReadMaskNames();
        String name = guidMaskLookup.get(maskGuid);
        if (name == null) {
            return "";
        }
        return name;
    }

    @Override
    public List<String> getSearchMaskNames() {
        internalReadMaskNames();
        return searchMaskNames;
    }
    
    /**
     * Each entry has the form 'name<TAB>guid'. The name is always added to the list, but only
     * entries with exactly two parts go into the GUID map. E.g. 'Invoice\tABC' lists Invoice and
     * maps ABC to Invoice; a bare 'Invoice' is listed and a warning is logged.
     */
    private void fillupNameParts(String[] docMasks, List<String> namesList, Map<String, String> mapping) {
        for (String name : docMasks) {
            String[] nameParts = name.split("\t");
            namesList.add(nameParts[0]);
            if (nameParts.length != 2) {
                log.warn("Mask without guid found: {}", name);
            } else {
                mapping.put(nameParts[1], nameParts[0]);
            }
        }
    }
    
    /**
     * Reads all mask names in one query. The result holds two sections split by a triple pilcrow,
     * document masks first and search masks second, and each section is a pilcrow-separated list.
     * Returns false on 'ERROR' or when there are not exactly two sections, so the caller falls
     * back to the per-mask scan.
     */
    private boolean fastInternalReadNames() {
        Variant res = Dispatch.call(oleComponent, "QueryOption", 41);
        String names = res.getString();
        if (names.equals("ERROR")) {
            return false;
        }
        String[] parts = names.split("¶¶¶");
        if (parts.length != 2) {
            return false;
        }
        
        // The new map replaces the empty one the caller created. Both lists write into this one
        // map, so a search mask with the same GUID overwrites the document mask's name.
        guidMaskLookup = new HashMap<>();
        
        String[] docMasks = parts[0].split("¶");
        docMaskNames = new ArrayList<>();
        fillupNameParts(docMasks, docMaskNames, guidMaskLookup);
        
        String[] searchMasks = parts[1].split("¶");
        searchMaskNames = new ArrayList<>();
        fillupNameParts(searchMasks, searchMaskNames, guidMaskLookup);
        return true;
    }

    /**
     * Loads the mask names once per instance. The bulk query is tried first; only if it fails is
     * each mask number from 0 to 511 read on its own and filtered by name, access key and flags.
     * Both paths end by sorting the two lists case-insensitively.
     */
    private void internalReadMaskNames() {
        if (docMaskNames != null) {
            return;
        }
        // The fields are assigned before any read, so the non-null check above treats the cache as
        // loaded from this point on.
        docMaskNames = new ArrayList<>();
        searchMaskNames = new ArrayList<>();
        guidMaskLookup = new HashMap<>();

        try {
            startCom();
            if (!fastInternalReadNames()) {
                for (int i = 0; i < MAX_MASK_NO; i++) {
                    Variant res = Dispatch.call(oleComponent, "ReadObjMask", i);
                    // A result below 1 means no mask exists at that number, and the slot is
                    // skipped.
                    if (res.getInt() >= 1) {
                        String name = Dispatch.get(oleComponent, "ObjMName").getString();
                        if (name == null || name.length() == 0) {
                            log.debug("Mask without name ignored: " + i);
                            continue;
                        }
                        // In the office variant a positive MaskKey must map to a non-zero access
                        // value in userKeys. A key of 0 or below needs no check, and the mask is
                        // kept.
                        if (this.isELOoffice) {
                            res = Dispatch.get(oleComponent, "MaskKey");
                            if (res.getInt() > 0) {
                                Integer access = userKeys.get(res.getInt());
                                log.debug("Check MaskKey: " + res.getInt() + " : " + access);
                                if (access == null || access == 0) {
                                    // No user access, mask ignored
                                    continue;
                                }
                            }
                        } else {
                            // ELOview: Check read access
                            res = Dispatch.get(oleComponent, "MaskKey");
                            // Bit 0 of the key grants read access; e.g. key 5 passes and key 4 is
                            // skipped.
                            if ((res.getInt() & 1) == 0) {
                                // No read access, mask ignored
                                log.debug("No read access, mask ignored: " + name);
                                continue;
                            }
                        }
                        // One flags value can place a mask in several lists: bit 0x8 for
                        // documents, bit 0x10 for search, and bit 0x400000 without 0x8 for
                        // folders.
                        res = Dispatch.get(oleComponent, "MaskFlags");
                        if ((res.getInt() & 0x8) != 0) { // document index
                            // Low three bits equal to 2 skip the mask as a document mask; e.g.
                            // flags 0x0A is skipped and 0x09 is kept.
                            if ((res.getInt() & 0x07) == 2) { // check for write protected mask
                                log.info("Write protected mask ignored: " + name);
                            } else {
                                log.debug("Document mask found: " + name);
                                docMaskNames.add(name);
                            }
                        }
                        if ((res.getInt() & 0x10) != 0) { // search index
                            log.debug("Search mask found: " + name);
                            searchMaskNames.add(name);
                        }
                        // Masking with 0x400008 and comparing to 0x400000 needs the folder bit set
                        // and the document bit clear; e.g. 0x400010 qualifies and 0x400008 does
                        // not. Such masks are listed with a ' (*)' suffix.
                        if ((res.getInt() & 0x400008) == 0x400000) { // folder mask
                            log.debug("Folder mask found: " + name);
                            docMaskNames.add(name + " (*)");
                        }
                    }
                }
            }
            // Sorting happens after either read path, so the bulk result is ordered the same way
            // as the scanned one.
            Collections.sort(docMaskNames, String.CASE_INSENSITIVE_ORDER);
            Collections.sort(searchMaskNames, String.CASE_INSENSITIVE_ORDER);
        } finally {
            endCom();
        }
    }

    /**
     * Adds a pseudo line for a fixed field with a negative number: -1 subject, -2 date, -3
     * recipient. minLength comes from the caller and maxLength is always 0.
     */
    private void addBaseValue(int lineNo, List<IndexLine> maskLines, String name, String group, int min) {
        IndexLine line = new IndexLine(lineNo);
        line.displayName = name;
        line.groupName = group;
        line.minLength = min;
        line.keyFlags = lineNo == -1 ? IndexLine.INPUT_REQUIRED : 0; // special flag for the subject line
        line.maxLength = 0;
        maskLines.add(line);
    }

    /**
     * Builds the line list for a mask: the subject and date pseudo lines first, then one IndexLine
     * per client line number. Runs of unnamed lines become hidden lines so that list positions
     * stay aligned with line numbers. Results are cached by cleaned mask name.
     */
    @Override
    public List<IndexLine> getIndexLines(String maskName) {
        // Cleaning first makes cache keys and lookups agree for names with and without decorations
        // such as the folder suffix.
        maskName = DzUtils.cleanupMaskName(maskName);
        List<IndexLine> maskLines = this.maskLinesCache.get(maskName);
        if (maskLines != null) {
            return maskLines;
        }
        try {
            startCom();

            maskLines = new ArrayList<>();

            addBaseValue(-1, maskLines, Dropzone.getString("ixsubject"), "", 1);
            addBaseValue(-2, maskLines, Dropzone.getString("ixdate"), "", 0);

            // An empty mask name yields only the three pseudo lines, and that list is not cached.
            if (maskName.isEmpty()) {
                addBaseValue(-3, maskLines, Dropzone.getString("ixrecipient"), "", 0);
                return maskLines;
            }

            int maskNo = lookupMaskName(maskName);
            // An unknown mask returns just subject and date without caching, so a later call looks
            // it up again.
            if (maskNo < 0) {
                return maskLines;
            }
            Variant res = Dispatch.call(oleComponent, "ReadObjMask", maskNo);
            if (res.getInt() < 1) {
                return maskLines;
            }
            int pendingStart = -1;
            for (int i = 0; i < Connect.INDEX_LINE_COUNT; i++) {
                Variant vVal = Dispatch.call(oleComponent, "GetObjAttribName", i);
                String group = vVal.getString();
                if (group != null && group.length() != 0) {
                    if (pendingStart >= 0) {
                        for (int pendingLine = pendingStart; pendingLine < i; pendingLine++) {
                            IndexLine p = new IndexLine(pendingLine);
                            p.setHidden();
                            maskLines.add(p);
                        }
                        pendingStart = -1;
                    }
                } else {
                    if (pendingStart < 0) {
                        pendingStart = i;
                    }
                    continue;
                }
                // Each named line copies its display name, key (stored in groupName), minimum and
                // maximum length, flags and type from the client's mask definition.
                IndexLine line = new IndexLine(i);
                line.displayName = group;
                vVal = Dispatch.call(oleComponent, "GetObjAttribKey", i);
                line.groupName = vVal.getString();
                vVal = Dispatch.call(oleComponent, "GetObjAttribMin", i);
                line.minLength = vVal.getInt();
                vVal = Dispatch.call(oleComponent, "GetObjAttribMax", i);
                line.maxLength = vVal.getInt();
                vVal = Dispatch.call(oleComponent, "GetObjAttribFlags", i);
                line.keyFlags = vVal.getInt();
                vVal = Dispatch.call(oleComponent, "GetObjAttribType", i);
                line.lineType = vVal.getInt();
                maskLines.add(line);
            }
            // Reached only after a successful mask read, so only complete lists enter the cache.
            maskLinesCache.put(maskName, maskLines);
            return maskLines;
        } finally {
            endCom();
        }
    }

    private void startCom() {
    }

    private void endCom() {
    }

    @Override
    public int getParentId(boolean privateTiles) {
        // Folder ids set by initInternal; 0 before init.
        return privateTiles ? userRoot : globalRoot;
    }

    @Override
    public String getConfig(boolean privateConfig) {
        // Returns the description loaded at init or last written by saveConfigData or
        // saveRegExData; it is not re-read from the client.
        return privateConfig ? userConfig.desc : globalConfig.desc;
    }

    @Override
    public String getGroups() {
        return groupConfig.desc;
    }

    @Override
    public void setGroups(String groupInfo) {
        // Writes the text as the memo of the groups folder found at init.
        storeDesc(groupConfig.objId, groupInfo);
    }

    /**
     * Creates or updates a tile object. Id 0 prepares a new entry, files it under parentId through
     * ObjIndex and reads the new id back; a non-zero id rewrites name and memo in place. Throws
     * DropZoneError when prepare or update reports a negative result.
     */
    @Override
    public int save(int parentId, int id, String name, String desc) throws DropZoneError {
        waitForNotActive();
        try {
            startCom();

            Variant res = Dispatch.call(oleComponent, "PrepareObjectEx", id, 254, 0);
            if (res.getInt() < 0) {
                throw new DropZoneError("Cannot read or initialize tile.");
            }
            Dispatch.put(oleComponent, "ObjShort", name);
            Dispatch.put(oleComponent, "ObjMemo", desc);
            if (id == 0) {
                // '#' followed by the parent id files the new entry under that object; e.g. parent
                // 42 gives '#42'.
                Dispatch.put(oleComponent, "ObjIndex", "#" + parentId);
            }
            res = Dispatch.call(oleComponent, "UpdateObject");
            if (res.getInt() < 0) {
                throw new DropZoneError("OLE Error - Cannot write entry, Errorcode: " + res.getInt());
            }
            if (id == 0) {
                // Same id readback that storeDocument uses after its own UpdateObject.
                res = Dispatch.call(oleComponent, "GetEntryId", -2);
                id = res.getInt();
            }
            return id;
        } finally {
            endCom();
        }
    }

    /**
     * Child ids arrive as one string separated by colons or commas, and each is loaded with
     * loadTile in that order; e.g. '12:15,17' yields three memo strings. An empty result gives an
     * empty array. A tile that cannot be read throws InvalidParameterException and ends the whole
     * load.
     */
    @Override
    public String[] loadTiles(int parentId) {
        try {
            startCom();
            Variant res = Dispatch.call(oleComponent, "CollectChildList", parentId);
            if (res.getString().length() > 0) {
                String[] childList = res.getString().split("[\\:\\,]");
                String[] tiles = new String[childList.length];

                for (int i = 0; i < childList.length; i++) {
                    int id = Integer.parseInt(childList[i]);
                    String memo = loadTile(id);
                    tiles[i] = memo;
                }
                return tiles;
            } else {
                return new String[0];
            }
        } finally {
            endCom();
        }
    }

    @Override
    public String selectTileFromStore() {
        try {
            startCom();
            Variant res = Dispatch.call(oleComponent, "SelectTileFromStore");
            // An empty result means nothing was selected; otherwise the client's text is returned
            // unchanged.
            if (res.getString().length() <= 0) {
                return "";
            }
            return res.getString();
        } finally {
            endCom();
        }
    }

    @Override
    public boolean publishTile(int objid) {
        Variant res = Dispatch.call(oleComponent, "PublishTileIntoStore", objid);
        // Success is any positive result from the client.
        return res.getInt() > 0;
    }

    /**
     * Returns the memo with a line naming the object id appended; e.g. id 15 adds '\nrealid=15',
     * so the parsed tile text carries its id.
     */
    private String loadTile(int id) {
        Variant res = Dispatch.call(oleComponent, "PrepareObjectEx", id, 254, 0);
        if (res.getInt() < 0) {
            throw new InvalidParameterException("Cannot read tile: " + id);
        }
        Variant memo = Dispatch.get(oleComponent, "ObjMemo");
        String memoText = memo.getString();
        // add realid
        memoText += "\nrealid=" + id;
        return memoText;
    }

    @Override
    public boolean hasOwnIndexingDialog() {
        return true;
    }

    /**
     * Reads a client option that controls hashing: value '1' skips the check and returns 0, '2'
     * selects mode 0x200, and any other value mode 0x80. Returns -1 on a client error, the
     * client's result when it is greater than 1, and 0 otherwise.
     */
    @Override
    public int checkMd5(File document) {
        Variant voption = Dispatch.call(oleComponent, "QueryOption", 18);
        log.debug("md5 Option: " + voption.getString());
        if (voption.getString().equals("1")) {
            return 0; // no md5 check
        }
        int mode = 0x80;
        if (voption.getString().equals("2")) {
            mode = 0x200;
        }

        Variant vcheckMd5 = Dispatch.call(oleComponent, "CheckFileHash", "ELO Dropzone", document.getPath(), mode);
        int checkMd5 = vcheckMd5.getInt();
        if (checkMd5 < 0) {
            return -1;
        }
        if (checkMd5 > 1) {
            log.debug("md5 return " + checkMd5);
            return checkMd5;
        }
        return 0;
    }

    /**
     * Resolves a mask name or GUID to its number using a one-entry cache, so repeated lookups for
     * the same cleaned value skip the COM call. Negative results are cached as well.
     */
    private int lookupMaskName(String maskName) {
        maskName = DzUtils.cleanupMaskName(maskName);
        if (maskName.equals(this.lastMaskName)) {
            return this.lastMaskNo;
        }

        Variant vmaskNo = Dispatch.call(oleComponent, "LookupMaskName", maskName);
        this.lastMaskName = maskName;
        this.lastMaskNo = vmaskNo.getInt();
        return vmaskNo.getInt();
    }

    @Override
    public boolean showIndexDialog(TileData data, boolean isSearch) {
        waitForNotActive();
        try {
            startCom();
            // The GUID is preferred when present. If the lookup fails, the client's default mask
            // option is used, and a negative value there falls back to mask 0.
            int maskNo = lookupMaskName(data.maskGuid.isEmpty() ? data.mask : data.maskGuid);
            if (maskNo < 0) {
                maskNo = Integer.parseInt(Dispatch.call(oleComponent, "QueryOption", 14).getString());
                if (maskNo < 0) {
                    maskNo = 0;
                }
            }
            // Folder masks and documents are prepared with different object types.
            int type = DzUtils.isFolderDestination(data.mask) ? 2 : 254;

            OleDestinationType prepObjType = OleDestinationType.ARCHIVE;
            if (isSearch) {
                prepObjType = OleDestinationType.SEARCH;
            } else if (data.destination.equals(INTRAY)) {
                prepObjType = OleDestinationType.INTRAY;
            }
            fillKeywording(maskNo, type, data.indexLines, prepObjType, data.description, data.docColor, data.ablDateRange);
            if (data.fulltextValue == null) {
                data.fulltextValue = "";
            }
            // FulltextSearchText is written after fillKeywording, because that call prepares a
            // fresh object and would otherwise discard it.
            Dispatch.put(oleComponent, "FulltextSearchText", data.fulltextValue);

            Dispatch.call(oleComponent, "BringToFront");

            // Mode 2 opens a search and 1 an edit, and 0x10 is always added; e.g. a search gives
            // 0x12 and an edit 0x11.
            int mode = isSearch ? 2 : 1;
            mode |= 0x10;
            Variant res = Dispatch.call(oleComponent, "DoEditObjectEx", mode, -1, 0);
            // Only a result of exactly 1 counts as confirmed; any other value leaves data
            // unchanged.
            boolean isOk = (res.getInt() == 1);
            if (isOk) {
                data.indexLines[0] = Dispatch.get(oleComponent, "ObjShort").getString().trim();
                data.indexLines[1] = Dispatch.get(oleComponent, "ObjXDate").getString().trim();
                data.fulltextValue = Dispatch.get(oleComponent, "FulltextSearchText").getString().trim();
                data.description = Dispatch.get(oleComponent, "ObjMemo").getString().trim();
                data.docColor = Dispatch.get(oleComponent, "DocKind").getInt();

                if (isSearch) {
                    // sndDateTo
                    String sndDate = Dispatch.get(oleComponent, "ObjSDate").getString();
                    if (sndDate.length() > 0) {
                        data.indexLines[1] += "..." + sndDate.trim();
                    }
                    // arc dates
                    data.ablDateFrom = Dispatch.get(oleComponent, "ObjIDate").getString();
                    data.ablDateTo = Dispatch.get(oleComponent, "ObjSIDate").getString();
                }
                for (int i = 2; i < data.indexLines.length; i++) {
                    Variant vstr = Dispatch.call(oleComponent, "GetObjAttrib", i - 2);
                    String value = vstr.getString();
                    data.indexLines[i] = value.trim();
                }
            }
            return isOk;
        } finally {
            endCom();
        }
    }

    /**
     * Dispatches by destination: INTRAY drops go to the postbox, tiles with a name use their
     * destination list, and nameless drops ask the user for a folder. It first waits for the edit
     * dialog to close.
     */
    @Override
    public boolean storeDocument(TileData data, File document, int dublette
    ) {
        waitForNotActive();

        if (data.destination.equals(INTRAY)) {
            return storeDocumentIntray(data, document);
        }

        if (data.name.length() > 0) {
            // TileData: check for destination list
            return storeDocumentWithTileData(data, document, dublette);
        } else {
            // pure dropzone, no TileData
            return storeDocumentNoTileData(data, document);
        }
    }

    /**
     * Prepares keywording from the tile and hands the file to the client's postbox; success is a
     * positive result. This path sets no parent and creates no references or scripts.
     */
    private boolean storeDocumentIntray(TileData data, File document) {
        // Intray Drop
        try {
            startCom();
            this.prepareKeywording(lookupMaskName(data.maskGuid), getFileNameInfo(data, document), data.indexLines, data.description, data.docColor);
            Variant vres = Dispatch.call(oleComponent, "AddPostboxFile", document.getPath());
            int result = vres.getInt();
            return result > 0;
        } finally {
            endCom();
        }
    }

    /**
     * Asks the user for a target folder, checks write rights, prepares keywording and stores the
     * file. A cancelled dialog (id below 1) or missing rights return false. A write-protected
     * preparation or a failed store throws InvalidParameterException.
     */
    private boolean storeDocumentNoTileData(TileData data, File document) {
        // pure dropzone, no tile data
        try {
            startCom();
            int parentId = queryParentId(document.getPath());
            if (parentId < 1) {
                return false;
            }
            if (!checkAclWithMessage(parentId)) {
                return false;
            }
            this.prepareKeywording(lookupMaskName(data.maskGuid), getFileNameInfo(data, document), data.indexLines, data.description, data.docColor);
            // Must follow prepareKeywording, because that call prepares a new object and the file
            // name is written onto it.
            setFileNameInfo(document);
            data.lastStoredDocumentId = storeDocument(parentId, document);

            if (isELOoffice) {
                Dispatch.call(oleComponent, "CreateStandardWv");
            }
            return true;
        } finally {
            endCom();
        }
    }

    /**
     * Refreshes the client's selection and returns its name, id, GUID, document and archive dates,
     * plus each non-empty index line keyed as 'Selection.<key>'. The scan stops at the first line
     * with an empty key, so lines after such a gap are not reported.
     */
    @Override
    public Map<String, String> getParentAttributes() {
        Dispatch.call(oleComponent, "UpdateSelection");

        Map<String, String>  result = new HashMap<>();

        // standard values
        result.put("Selection.NAME", Dispatch.call(oleComponent, "ObjShort").getString());
        // GetEntryId(-1) reads the selected object's id, while storing code uses -2 for the object
        // just written.
        result.put("Selection.ID", Integer.toString(Dispatch.call(oleComponent, "GetEntryId", -1).getInt()));
        result.put("Selection.GUID", Dispatch.call(oleComponent, "ObjGuid").getString());
        result.put("Selection.DOCDATE", Dispatch.call(oleComponent, "ObjXDate").getString());
        result.put("Selection.ARCDATE", Dispatch.call(oleComponent, "ObjIDate").getString());

        for (int i = 0; i < Connect.INDEX_LINE_COUNT; i++) {
            String key = Dispatch.call(oleComponent, "GetObjAttribKey", i).getString();
            if (key.isEmpty()) {
                break;
            }
            String value = Dispatch.call(oleComponent, "GetObjAttrib", i).getString();
            if (!value.isEmpty()) {
                result.put("Selection." + key, value);
            }
        }
        return result;
    }
    
    /**
     * A destination starting with a pilcrow is treated as a path and created if missing, and the
     * last id in the result is returned; e.g. a result '10¶11' gives 11. Other strings are looked
     * up with LookupIndex. Null or empty returns 0, which callers treat as unknown.
     */
    private int findCreateDestination(String destination) {
        if (destination == null || destination.length() == 0) {
            return 0;
        }
        if (destination.charAt(0) == '¶') {
            // path names
            Variant vpath = Dispatch.call(oleComponent, "CreateStructure", destination, 1);
            String[] parts = vpath.getString().split("¶");
            return Integer.parseInt(parts[parts.length - 1]);
        } else {
            Variant vdest = Dispatch.call(oleComponent, "LookupIndex", destination);
            return vdest.getInt();
        }
    }

    @Override
    public boolean createOutlookMail(TileData data) {
        try {
            log.debug("Create Outlook Mail");
            ActiveXComponent outlook = new ActiveXComponent("Outlook.Application");
            // OlItemType.olMailItem = 0
            Dispatch mail = Dispatch.call(outlook, "CreateItem", 0).toDispatch();
            Dispatch.put(mail, "Subject", data.indexLines[0]);
            // Display runs before the body is edited, so the HtmlBody read below is the content of
            // the displayed item.
            Dispatch.call(mail, "Display");

            String recipient = data.indexLines[2];
            if (!recipient.isEmpty()) {
                Dispatch recipients = Dispatch.get(mail, "Recipients").toDispatch();
                Dispatch.call(recipients, "Add", recipient);
            }

            // Attachments are added for MAIL_WITH_ATTACHMENT tiles, or whenever draft files are
            // present.
            boolean hasDocument = data.destType.equals(DestinationType.MAIL_WITH_ATTACHMENT)
                    || (data.draftFiles != null && !data.draftFiles.isEmpty());
            log.debug("HasDocument: " + hasDocument);

            if (hasDocument) {
                try {
                    Dispatch attachments = Dispatch.get(mail, "Attachments").toDispatch();
                    if (data.draftFiles != null && !data.draftFiles.isEmpty()) {
                        // Multiple attachments
                        for (File file : data.draftFiles) {
                            // OlAttachmentType.olByValue = 1
                            Dispatch.call(attachments, "Add", file.getPath(), 1, 1, file.getName());
                        }
                    } else {
                        // Single document
                        int objid = Integer.parseInt(data.indexData.get("Selection.ID"));
                        String documentPath = Dispatch.call(oleComponent, "GetDocumentPath", objid, 0).getString();
                        log.debug("Document path: " + documentPath);
                        // The attachment name joins the selection name and the result of
                        // DzUtils.getExt with a dot.
                        String name = data.indexData.get("Selection.NAME") + "." + DzUtils.getExt(documentPath);
                        if (!documentPath.isEmpty()) {
                            // OlAttachmentType.olByValue = 1
                            Dispatch.call(attachments, "Add", documentPath, 1, 1, name);
                        }
                    }
                } catch (Exception ex) {
                    log.warn("Cannot append attachments", ex);
                }
            }

            String addToBody = data.indexLines[1];
            if (!addToBody.isEmpty()) {
                String body = Dispatch.get(mail, "HtmlBody").getString();
                log.debug("Body: " + body);
                // get <body> tag info
                int bodyStart = body.indexOf("<body");
                int bodyTagEnd = body.indexOf(">", bodyStart);
                log.debug("Start: " + bodyStart + ", End: " + bodyTagEnd);
                // Text goes right after the opening body tag, and only when that tag starts after
                // position 0 and is closed.
                if (bodyStart > 0 && bodyTagEnd > 0) {
                    // build style
                    String[] lines = addToBody.split("¶");
                    String result = "";
                    for (String line : lines) {
                        result += "<div class=\"MsoNormal\">" + line + "</div>";
                    }
                    body = body.substring(0, bodyTagEnd + 1) + result + body.substring(bodyTagEnd + 1);
                    log.debug("Body combined: " + body);
                    Dispatch.putRef(mail, "HtmlBody", body);
                }
            }
            return true;
        } catch (Exception ex) {
            log.warn("Cannot create mail", ex);
            return false;
        }
    }

    /**
     * Stores a file for a configured tile. Mail tiles become a mail item instead. Otherwise the
     * first destination is found or created, rights are checked, the document is stored there and
     * the remaining destinations get references. Afterwards the tile script, the workflows, the
     * draft checkout and the map script run in that order on the stored id.
     */
    private boolean storeDocumentWithTileData(TileData data, File document, int dublette) {
        // TileData: check for destination list
        log.debug("StorDocument with Tile Data");
        if (DzUtils.isMail(data)) {
            // do Outlook integration in this case.
            return createOutlookMail(data);
        }

        String[] destinationParts;
        // Destinations split on the '‼' character when it appears, else on '|'; e.g. '¶A¶B|123'
        // gives a path plus an index lookup.
        if (data.fileDestination.contains("‼")) {
            destinationParts = data.fileDestination.split("‼");
        } else {
            destinationParts = data.fileDestination.split("\\|");
        }
        try {
            startCom();

            int docType = getFileNameInfo(data, document);
            // A draft needs a source file path, which getFileNameInfo may just have filled from
            // the draft object; if it is still empty, there is nothing to copy.
            if (data.tileType.equals(TileType.Draft)
                    && data.draftPath.isEmpty()) {
                log.info("Missing draft document file, creation aborted.");
                return false;
            }

            int parentId;
            if (data.fileDestination.length() == 0) {
                // let the user select the parent
                String path = document == null ? "" : document.getPath();
                parentId = queryParentId(path);
                if (parentId < 1) {
                    // User Abort
                    return false;
                }
            } else {
                parentId = findCreateDestination(destinationParts[0]);
            }

            // Only failed lookups or creations reach this point. The client shows a message box,
            // and the exception aborts the store.
            if (parentId < 1) {
                String msg = Dropzone.getString("createdesterror") + ":\r\n" + data.fileDestination;
                Dispatch.call(oleComponent, "MsgBox", msg, Dropzone.getString("storeerror"), 0);
                throw new InvalidParameterException("Unknown archive destination: " + data.fileDestination);
            }

            if (!checkAclWithMessage(parentId)) {
                return false;
            }

            // A dublette above 1 is an existing object id: the file is not stored again, only
            // referenced in the target folder, and that id is recorded as stored. Scripts and
            // workflows do not run in this case.
            if (dublette > 1) {
                Dispatch.call(oleComponent, "InsertRef", dublette, -1, parentId, 1);
                data.lastStoredDocumentId = dublette;
                return true;
            }

            // Folder masks store in two steps. First an empty folder object with the tile's mask
            // is created; then the file is stored inside that new folder with mask 0, using the
            // file name without its extension as subject.
            if (DzUtils.isFolderDestination(data.mask)) {
                this.prepareKeywording(lookupMaskName(data.maskGuid), 1, data.indexLines, data.description, data.docColor);
                parentId = storeDocument(parentId, null);
                // second call: index file as document, parent = folder we just stored
                String[] docIndex = new String[]{DzUtils.stripExtension(document.getName()), ""};
                this.fillKeywording(0, docType, docIndex, OleDestinationType.ARCHIVE, data.description, data.docColor);
            } else {
                this.prepareKeywording(lookupMaskName(data.maskGuid), docType, data.indexLines, data.description, data.docColor);
            }
            setFileNameInfo(document);
            int objid = storeDocument(parentId, document);

            // additional destinations as references
            for (int refs = 1; refs < destinationParts.length; refs++) {
                // A reference destination that resolves to 0 or below is logged and skipped
                // instead of failing the store.
                parentId = findCreateDestination(destinationParts[refs]);
                if (parentId > 0) {
                    Dispatch
                            .call(
                                    oleComponent,
                                    "InsertRef",
                                    objid,
                                    -1,
                                    parentId,
                                    1);
                } else {
                    log.debug("Unknown destination in reference list ignored: " + destinationParts[refs]);
                }
            }

            if (isELOoffice) {
                Dispatch.call(oleComponent, "CreateStandardWv");
            }

            data.lastStoredDocumentId = objid;
            addWv(objid, lookupMaskName(data.maskGuid), docType);

            // A failing tile script becomes an InvalidParameterException, which skips the
            // workflows and the draft checkout even though the document is already stored.
            if (data.scriptName != null && !data.scriptName.isBlank()) {
                try {
                    callScript(data.scriptName, data);
                } catch (DropZoneError ex) {
                    log.info("Error calling script: " + data.scriptName + " : " + ex.toString());
                    throw new InvalidParameterException("Invalid script call: " + data.scriptName);
                }
            }

            try {
                callWorkflowScript(data);
            } catch (DropZoneError ex) {
                log.info("Error calling workflow script: " + data.workflowName + " : " + ex.toString());
                throw new InvalidParameterException("Invalid workflow script call: " + data.workflowName);
            }
            
            if (data.tileType.equals(TileType.Draft)) {
                // withAutoCheckin selects checkin mode 1 instead of 0.
                int checkinMode = data.withAutoCheckin ? 1 : 0;
                String destFile = addViewCheckoutFile(objid, data.draftPath, data.objid, checkinMode, data.indexData);
                log.info("Checkout file: " + destFile);
            }

            // Map script errors are only logged here; callMapScript records its own failure in
            // history.
            if (data.tileType.equals(TileType.Store)) {
                log.info("Call script store map data.");
                try {
                    callMapScript(data);
                } catch (DropZoneError ex) {
                    log.info("Error calling MAP script: " + ex.toString());
                }
            }

            return true;
        } finally {
            endCom();
        }
    }

    /**
     * Asks the client to attach the source file to objid as a checkout copy and returns the path
     * it chose, or an empty string. Mode 4 is sent as mode 1 without opening the file. DOCX copies
     * get their {{name}} placeholders filled from indexData before the desktop editor opens and
     * the client navigates to the object.
     */
    @Override
    public String addViewCheckoutFile(int objid, String sourceFile, int sourceId, int checkinMode, Map<String, String> indexData) {
        log.info("addViewFile: " + checkinMode);
        if (sourceFile == null || sourceFile.isEmpty()) {
            log.info("Missing sourceFile, aborted.");
            return "";
        }
        boolean viewDoc = true;
        // mode 4: auto checkin without opening the document
        if (checkinMode == 4) {
            checkinMode = 1;
            viewDoc = false;
        }
        String destFile = Dispatch.call(oleComponent, "AddCheckoutFile",
                objid, sourceFile, sourceId, checkinMode).getString();
        log.info("Checkout file name from client: " + destFile);
        if (!destFile.isEmpty()) {
            try {
                // DOCX update errors are caught and logged on their own, so the file still opens
                // when placeholder replacement fails.
                if (indexData != null && destFile.toLowerCase().endsWith(".docx")) {
                    log.info("update word content.");
                    try {
                        updateWord(destFile, indexData);
                    } catch (Throwable  wordError) {
                        log.warn("Error processing word document", wordError);
                    }
                }
                if (viewDoc) {
                    log.info("Edit document");
                    // Desktop.edit opens the file in the editor registered for its type; gotoId
                    // then shows the new object in the client.
                    Desktop.getDesktop().edit(new File(destFile));
                    gotoId(objid);
                }
            } catch (Exception ex) {
                log.warn("cannot edit file: " + destFile, ex);
            }
        }
        return destFile;
    }

    /**
     * Deletes only files whose path contains '\temp\intraydnd', ignoring case, together with their
     * '.es8' and '.index' companions. Any other path is left alone, and delete results are not
     * checked.
     */
    @Override
    public void cleanup(File pasteFile) {
        if (! pasteFile.getPath().toLowerCase().contains("\\temp\\intraydnd")) {
            return;
        }
        pasteFile.delete();
        File es8File = new File(pasteFile.getPath() + ".es8");
        es8File.delete();
        File indexFile = new File(pasteFile.getPath() + ".index");
        indexFile.delete();
    }

    /**
     * True when the last '{{' has no '}}' after it, meaning a placeholder starts but does not end
     * in this text; e.g. 'a {{X' gives true, while 'a {{X}}' and 'abc' give false.
     */
    private boolean hasOnlyOpen(String text) {
        int lastOpen = text.lastIndexOf("{{");
        if (lastOpen >= 0) {
            int lastClosed = text.indexOf("}}", lastOpen);
            return lastClosed < 0;
        }
        return false;
    }

    /**
     * Rewrites the DOCX through Apache POI into a sibling '.$$$' file, replacing placeholders in
     * table cells first and then in body paragraphs, and then swaps that file in for the original.
     * try-with-resources closes both streams before the delete and rename.
     */
    private void updateWord(String wordFileName, Map<String, String> indexLines) throws FileNotFoundException, IOException {
        File sourceFile = new File(wordFileName);
        File tempFile = new File(wordFileName + ".$$$");
        
        try (FileInputStream fis = new FileInputStream(sourceFile); FileOutputStream fos = new FileOutputStream(tempFile)) {
            XWPFDocument doc = new XWPFDocument(fis);
            // replace in tables
            List<XWPFTable> ts = doc.getTables();
            for (XWPFTable t : ts) {
                List<XWPFTableRow> rs = t.getRows();
                for (XWPFTableRow r : rs) {
                    List<XWPFTableCell> cs = r.getTableCells();
                    for (XWPFTableCell c : cs) {
                        processParagraphs(c.getParagraphs(), indexLines);
                    }
                }
            }
            List<XWPFParagraph> paras = doc.getParagraphs();
            processParagraphs(paras, indexLines);

            doc.write(fos);
            doc.close();
        }
        // Any exception during reading or writing propagates before this point, so the original
        // stays untouched unless the new file was written completely.
        sourceFile.delete();
        tempFile.renameTo(sourceFile);
    }

    /**
     * A placeholder can be split across several runs, so common splits are joined before
     * replacing. Three runs merge when the first ends with '{{', the second holds under 40
     * characters without '}}' and the third contains '}}'. Two runs merge when the first has an
     * unclosed '{{' or is exactly '{' and the second contains '}}'. Merged runs are emptied and
     * skipped, and the text lands in the first run.
     */
    private void processParagraphs(List<XWPFParagraph> paras, Map<String, String> indexLines) {
        String text, text2, text3;
        XWPFRun run, run2, run3;
        for (XWPFParagraph para : paras) {
            List<XWPFRun> runs = para.getRuns();
            for (int r = 0; r < runs.size(); r++) {
                run = runs.get(r);
                text = run.getText(0);
                if (text == null || text.isEmpty()) {
                    continue;
                }
                if (text.endsWith("{{") && r + 2 < runs.size()) {
                    // placeholder name starts in next run
                    run2 = runs.get(r + 1);
                    text2 = run2.getText(0);
                    run3 = runs.get(r + 2);
                    text3 = run3.getText(0);
                    if (text2 != null && text3 != null && text3.contains("}}")) {
                        // combine 3 runs
                        if (!text2.contains("}}")) {
                            // check for short texts
                            if (text2.length() < 40) {
                                log.info("Combine3: {} : {} : {}", text, text2, text3);
                                text += text2 + text3;
                                run2.setText("", 0);
                                run3.setText("", 0);
                                // Advancing the index past the emptied runs keeps them from being
                                // processed again.
                                r += 2;
                            }
                        }
                    }
                } else if ((hasOnlyOpen(text) || text.equals("{")) && r + 1 < runs.size()) {
                    // placeholder ends in next run
                    run2 = runs.get(r + 1);
                    text2 = run2.getText(0);
                    log.info("Combine2: {} : {}", text, text2);
                    if (text2 != null && text2.contains("}}")) {
                        // combine 2 runs
                        text += text2;
                        run2.setText("", 0);
                        r += 1;
                    }
                }
                log.info("Run: {}", text);
                // replace returns null when nothing matched, so unmatched runs keep their original
                // text.
                text = replace(text, indexLines);
                if (text != null) {
                    log.info("Replaced: {}", text);
                    run.setText(text, 0);
                }
            }
        }
    }

    /**
     * Substitutes each '{{name}}' whose name is in the map and returns null when nothing was
     * replaced. The search resumes after the inserted value, so braces inside values are not
     * expanded again. Unknown names stay as written, and the search continues from their closing
     * braces. E.g. 'Dear {{Name}}, {{X}}' with Name=Ann gives 'Dear Ann, {{X}}'.
     */
    private String replace(String source, Map<String, String> indexLines) {
        boolean changed = false;
        int start, end = 0;
        while ((start = source.indexOf("{{", end)) >= 0) {
            if ((end = source.indexOf("}}", start)) < 0) {
                break;
            }
            String name = source.substring(start + 2, end);
            String value = indexLines.get(name);
            if (value == null) {
                log.info("Unknown indexline ignored: " + name);
                continue;
            }
            changed = true;
            source = source.substring(0, start) + value + source.substring(end + 2);
            end = start + value.length();
        }
        return changed ? source : null;
    }

    /**
     * Commits the object prepared by fillKeywording under parentId and reads its new id. When a
     * file is given, it uploads the file and attaches the first signature file found next to it. A
     * null document creates an object without a file, as the folder step does. Any negative result
     * throws InvalidParameterException.
     */
    private int storeDocument(int parentId, File document) {
        int objid;
        Variant res;
        Dispatch.put(oleComponent, "ObjIndex", "#" + parentId);
        res = Dispatch.call(oleComponent, "UpdateObject");
        if (res.getInt() < 0) {
            throw new InvalidParameterException("Cannot create new document entry.");
        }
        res = Dispatch.call(oleComponent, "GetEntryId", -2);
        objid = res.getInt();
        if (document != null) {
            // Runs after the entry exists, because the upload needs the new object id.
            res = Dispatch.call(oleComponent, "UpdateDocumentEx", objid, 0, document.getPath(), "1", "ELO Dropzone");
            if (res.getInt() < 0) {
                throw new InvalidParameterException("Cannot store new document file.");
            }
            File signature = searchSignatureFile(document);
            if (signature != null) {
                res = Dispatch.call(oleComponent, "AddSignature", objid, signature.getPath());
                if (res.getInt() < 0) {
                    throw new InvalidParameterException("Cannot store signature file: " + signature.getName());
                }
            }
        }
        return objid;
    }

    /**
     * Checks six candidate names in the document's folder in a fixed order: the three
     * DzUtils.replaceExt variants first, then the full name with '.pk7', '.pks' or '.sig'
     * appended, e.g. 'a.pdf.sig'. The first existing file wins, and null means none was found.
     */
    private File searchSignatureFile(File document) {
        File parentDir = document.getParentFile();

        // signature search sequence
        String[] files = new String[]{
            DzUtils.replaceExt(document, ".pk7"),
            DzUtils.replaceExt(document, ".pks"),
            DzUtils.replaceExt(document, ".sig"),
            document.getName() + ".pk7",
            document.getName() + ".pks",
            document.getName() + ".sig",};
        for (int i = 0; i < files.length; i++) {
            File check = new File(parentDir, files[i]);
            log.debug("Search for signature File: " + check.getPath());
            if (check.exists()) {
                return check;
            }
        }
        return null;
    }

    /**
     * Fills a new archive object and refuses to continue when the object flags show write
     * protection; e.g. flags 2 or 3 throw, while 0 or 1 pass.
     */
    private void prepareKeywording(int maskNo, int docType, String[] indexLines, String desc, int docColor) {
        fillKeywording(maskNo, docType, indexLines, OleDestinationType.ARCHIVE, desc, docColor);
        int flags = Dispatch.get(oleComponent, "ObjFlags").getInt();
        if ((flags & 0x03) > 1) {
            // write protected
            throw new InvalidParameterException("Cannot store write protected documents");
        }
    }

    /**
     * Returns the document type used for storing. Draft tiles reuse data.docType, reloading the
     * type and the draft file path from the draft object when the type is unknown (-1) or the path
     * is empty, and write both back into data. Other tiles ask the client to look up the type from
     * the file name.
     */
    private int getFileNameInfo(TileData data, File document) {

        if (data.tileType.equals(TileType.Draft)) {
            // index data from last draft, if changed or on draftPath empty
            if (data.docType == -1 || data.draftPath.isEmpty()) {
                Variant res = Dispatch.call(oleComponent, "PrepareObjectEx", data.objid, 0, 0);
                if (res.getInt() > 0) {
                    data.docType = Dispatch.get(oleComponent, "ObjTypeEx").getInt();
                }
                data.draftPath = Dispatch.call(oleComponent, "GetDocumentPath", data.objid, 0).getString();
            }
            return data.docType;
        } else {
            Variant vdocType = Dispatch.call(oleComponent, "LookupDocType", document.getName(), 254);
            return vdocType.getInt();
        }
    }

    /**
     * Writes the file name into a fixed attribute of the prepared object. A null document, as in
     * the folder step, writes nothing.
     */
    private void setFileNameInfo(File document) {
        if (document != null) {
            Dispatch.call(oleComponent, "SetObjAttrib", 0x33, document.getName());
        }
    }

    /**
     * Bit 0x10 of the ACL result is required for storing; e.g. 0x1F passes and 0x0F fails. Without
     * it the read-only message is queued onto the JavaFX thread with Platform.runLater, and false
     * is returned at once.
     */
    private boolean checkAclWithMessage(int parentId) {
        Variant vaccess = Dispatch.call(oleComponent, "CheckObjAcl", parentId);
        int access = vaccess.getInt();
        if ((access & 0x10) == 0) {
            Platform.runLater(() -> {
                String errormsg = Dropzone.getString("errorreadonly");
                String errorhdr = Dropzone.getString("storeerror");
                FXMsg.showMessageDialog(Dropzone.getStage(), errormsg, errorhdr);
            });
            return false;
        }
        return true;
    }

    private int queryParentId(String documentPath) {
        // older clients only support DoSelArcTree3
        Variant vparent;

        // Both dialog variants return the chosen folder id, and callers treat values below 1 as a
        // cancel. Only the newer one also receives the document path.
        if (clientVersion < 903000) {
            vparent = Dispatch.call(oleComponent, "DoSelArcTree3", 0, "Dropzone", 1, 0, 0, 1);
        } else {
            vparent = Dispatch.call(oleComponent, "DoSelArcTree4", 0, "Dropzone", 1, 0, 0, 1, documentPath);
        }
        return vparent.getInt();
    }

    private void addWv(int objid, int maskNo, int docType) {
    }

    /**
     * Overload without a date restriction; UNLIMITED leaves the archive date bounds empty when the
     * mode is SEARCH.
     */
    private void fillKeywording(int maskNo, int docType, String[] indexLines, OleDestinationType mode, String desc, int docColor) {
        fillKeywording(maskNo, docType, indexLines, mode, desc, docColor, DateRestriction.UNLIMITED);
    }

    /**
     * Prepares a fresh object of the given mode, type and mask, then writes subject, memo, colour,
     * document date and index lines. indexLines[0] is the subject and [1] the date, optionally a
     * range. From position 2 on, each value goes to line i - 2, and date-typed lines are converted
     * with DateParser. Empty or null values are skipped.
     */
    private void fillKeywording(int maskNo, int docType, String[] indexLines, OleDestinationType mode,
            String desc, int docColor, DateRestriction ablDate) {
        Dispatch.call(oleComponent, "PrepareObjectEx", mode.getValue(), docType, maskNo);

        if (mode.equals(OleDestinationType.SEARCH)) {
            // add arc date range
            String fromDate = "";
            String toDate = "";
            // Search ranges count back from today and end tomorrow, so today's entries fall
            // inside; e.g. ONE_WEEK on the 10th gives the 3rd to the 11th. Any value not listed
            // uses 366 days back.
            if (!ablDate.equals(DateRestriction.UNLIMITED)) {
                int delta;
                switch (ablDate) {
                    case ONE_WEEK:
                        delta = -7;
                        break;
                    case ONE_MONTH:
                        delta = -31;
                        break;
                    case ONE_QUARTER:
                        delta = -92;
                        break;
                    case THREE_YEARS:
                        delta = -1096;
                        break;
                    default:
                        delta = -366;
                        break;
                }
                Calendar cal = Calendar.getInstance();
                Date now = new Date();

                cal.setTime(now);
                cal.add(Calendar.DATE, delta);
                Date from = cal.getTime();
                cal.setTime(now);
                cal.add(Calendar.DATE, 1);
                Date upTo = cal.getTime();
                fromDate = DateUtils.toIsoString(from);
                toDate = DateUtils.toIsoString(upTo);
            }
            Dispatch.put(oleComponent, "ObjIDate", fromDate);
            Dispatch.put(oleComponent, "ObjSIDate", toDate);
        }
        Dispatch.put(oleComponent, "ObjShort", indexLines[0]);
        Dispatch.put(oleComponent, "ObjMemo", desc);
        Dispatch.put(oleComponent, "DocKind", docColor);
        DateParser dp = new DateParser();
        // '...' separates a date range; e.g. 'A...B' sets ObjXDate from A and ObjSDate from B,
        // while a single value sets only ObjXDate.
        String[] xdates = indexLines[1].split("\\.\\.\\.");
        Dispatch.put(oleComponent, "ObjXDate", dp.parse(xdates[0], true));
        if (xdates.length > 1) {
            Dispatch.put(oleComponent, "ObjSDate", dp.parse(xdates[1], true));
        }
        log.debug("Number of indexLines: " + indexLines.length);
        for (int i = 2; i < indexLines.length; i++) {
            String value = indexLines[i];
            if (value == null || value.length() <= 0) {
                continue;
            }
            log.debug("SetObjAttrib - KeyNo: " + (i - 2) + ", Value: " + value);
            int keyNo = i - 2;
            // date keywords are stored in iso format
            boolean isIsoDate = Dispatch.call(oleComponent, "GetObjAttribType", keyNo).getInt() == 4;
            if (isIsoDate) {
                value = dp.parse(value, true);
            }
            Dispatch.call(oleComponent, "SetObjAttrib", keyNo, value);
        }
    }

    /**
     * Restores and raises the client window before navigating, so the target object is visible.
     */
    @Override
    public void gotoId(Integer objid) {
        try {
            startCom();
            Dispatch.call(oleComponent, "EloWindow", "NORMAL");
            Dispatch.call(oleComponent, "BringToFront");
            Dispatch
                    .call(
                            oleComponent,
                            "GotoId",
                            objid);
        } finally {
            endCom();
        }
    }

    /**
     * Collects login name, archive name and interface language. The client's language codes are
     * mapped to locale tags, e.g. 'D' to 'de', and unknown codes fall back to 'en'.
     */
    @Override
    public ConnectInfo getInfo() {
        try {
            startCom();
            ConnectInfo info = new ConnectInfo();
            Variant userId = Dispatch.get(oleComponent, "ActiveUserId");
            Variant userName = Dispatch.call(oleComponent, "LoadUserName", userId.getInt());
            info.loginName = userName.getString();

            Variant archive = Dispatch.call(oleComponent, "GetArcName");
            info.archiveName = archive.getString();

            Variant lang = Dispatch.call(oleComponent, "QueryOption", 22);
            switch (lang.getString()) {
                case "C":
                    info.language = "cs";
                    break;
                case "D":
                    info.language = "de";
                    break;
                case "DK":
                    info.language = "dk";
                    break;
                case "ES_419":
                    info.language = "es_419";
                    break;
                case "F":
                    info.language = "fr";
                    break;
                case "FI":
                    info.language = "fi";
                    break;
                case "H":
                    info.language = "hu";
                    break;
                case "I":
                    info.language = "it";
                    break;
                case "ID":
                    info.language = "id";
                    break;
                case "N":
                    info.language = "nl";
                    break;
                case "O":
                    info.language = "ro";
                    break;
                case "P":
                    info.language = "pl";
                    break;
                case "PT":
                    info.language = "pt";
                    break;
                case "PT_BR":
                    info.language = "pt_BR";
                    break;
                case "RU":
                    info.language = "ru";
                    break;
                case "S":
                case "ES":
                    info.language = "es";
                    break;
                case "TR":
                    info.language = "tr";
                    break;
                case "K":
                    info.language = "sk";
                    break;
                case "SV":
                    info.language = "sv";
                    break;
                case "EL":
                case "GR":
                    info.language = "gr";
                    break;
                default:
                    info.language = "en";
                    break;
            }
            return info;
        } finally {
            endCom();
        }
    }

    @Override
    public boolean isAdministrator() {
        return this.isAdministrator;
    }

    /**
     * Logs out only when this instance started the login (doLogout), then drops the component and
     * releases the COM thread. Logout errors are logged and ignored, and a second close does
     * nothing because the component is already null.
     */
    @Override
    public void close() {
        if (oleComponent != null) {
            log.info("close called, do ELO logout.");
            if (doLogout) {
                try {
                    Dispatch.call(oleComponent, "Login", "LOGOUT", "", "");
                } catch (Exception ex) {
                    log.info("Logout error: " + ex.getMessage());
                }
            }
            oleComponent = null;
            ComThread.Release();
        }
    }

    /**
     * Ids below 1 count as already deleted. Without a component, or on a non-positive result, it
     * throws DropZoneError; the reported code stays -1 when no call was made.
     */
    @Override
    public boolean deleteTile(int tileId) throws DropZoneError {
        if (tileId < 1) {
            return true;
        }
        int result = -1;
        if (oleComponent != null) {
            Variant vRes = Dispatch.call(oleComponent, "DeleteObj", tileId);
            result = vRes.getInt();
            if (result > 0) {
                return true;
            }
        }
        throw new DropZoneError("OLE Error - cannot delete Tile, Errorcode: " + result);
    }

    /**
     * Periodic connection check. While the client answers it returns the client's info message or
     * an empty string. When the client reports no login, returns 'ERROR' or throws, the COM thread
     * is released and the JVM exits.
     */
    @Override
    public String tick() {
        if (oleComponent == null) {
            log.debug("no connection available, do nothing");
            return "";
        }
        try {
            if (this.isELOoffice) {
                Variant vRes = Dispatch.get(oleComponent, "LoggedIn");
                int view = vRes.getInt();
                if (view > 0) {
                    log.debug("View available, go on.");
                    return "";
                }
            } else {
                // check flag for Dropzone indexing running
                String message = Dispatch.call(oleComponent, "GetDropzoneInfo").getString();
                if (!message.equals("ERROR")) {
                    return message;
                }
            }
        } catch (Exception ex) {
            log.warn("COM error", ex);
        }
        log.info("Client connection lost, terminate process now.");
        try {
            ComThread.Release();
        } catch (Exception ex) {
        }
        System.exit(0);
        return "";
    }

    /**
     * Switches the client to its search view, fills a search object from the tile and starts a new
     * search. Archive date bounds set explicitly on the tile override the range computed from
     * ablDateRange.
     */
    @Override
    public void doSearch(TileData data) {
        int maskNo = lookupMaskName(data.maskGuid);
        Dispatch.call(oleComponent, "SelectView", 4);
        Dispatch.call(oleComponent, "EloWindow", "NORMAL");
        fillKeywording(maskNo, 0, data.indexLines, OleDestinationType.SEARCH, "", data.docColor, data.ablDateRange);
        if (!data.ablDateFrom.isEmpty()) {
            Dispatch.put(oleComponent, "ObjIDate", data.ablDateFrom);
            Dispatch.put(oleComponent, "ObjSIDate", data.ablDateTo);
        }
        Dispatch.put(oleComponent, "FulltextSearchText", data.fulltextValue);

        Dispatch.call(oleComponent, "DoSearchEx", "", 1); // new search
        Dispatch.call(oleComponent, "SelectSearchListLine", -1);
    }

    /**
     * Interprets script names by prefix: 'GOTO.<dest>' navigates to an id or pilcrow path,
     * 'TILE.HIDE' toggles the window, other 'TILE.' names are forwarded as clicks, and anything
     * else runs as a client script. Scripts receive the tile's serialized index data in the
     * JS.PARAM cookie and can report back through JS.RESULT, which processJsResult records in
     * history.
     */
    @Override
    public String callScript(String scriptName, TileData data) throws DropZoneError {
        if (scriptName.startsWith("GOTO.")) {
            String dest = scriptName.substring(5);
            // resolveDest returns 1 for an empty destination, so 'GOTO.' on its own navigates to
            // object 1.
            int id = resolveDest(dest);
            if (id < 1) {
                String errormsg = Dropzone.getString("invaliddestination");
                throw new DropZoneError(errormsg + ": " + dest);
            }
            Dispatch.call(oleComponent, "SelectView", 1);
            Dispatch.call(oleComponent, "EloWindow", "NORMAL");
            Dispatch.call(oleComponent, "GotoId", id);
            return "";
        }

        if (scriptName.equals("TILE.HIDE")) {
            Dispatch.call(oleComponent, "EloWindow", "TOGGLE");
            return "";
        }
        if (scriptName.startsWith("TILE.")) {
            // click on tile
            Dispatch.call(oleComponent, "EloWindow", "NORMAL");
            Dispatch.call(oleComponent, "ClickOn", scriptName);
            return "";
        }
        Dispatch.call(oleComponent, "SetCookie", "JS.PARAM", data.getSerialIndexData());
        // JS.RESULT is cleared first, so a script that writes nothing is not read as reporting a
        // value left over from an earlier run.
        Dispatch.call(oleComponent, "SetCookie", "JS.RESULT", "");
        int result = Dispatch.call(oleComponent, "RunEloScript", scriptName).getInt();
        // A negative script result marks the reported history entry as an error; the numeric
        // result is returned as text.
        processJsResult(result < 0, Dispatch.call(oleComponent, "GetCookie", "JS.RESULT").getString());
        return Integer.toString(result);
    }

    /**
     * Runs the store-map script with the tile's map data. Only a negative result is acted on, by
     * adding a failed history entry for the stored document.
     */
    private String callMapScript(TileData data) throws DropZoneError {
        Dispatch.call(oleComponent, "SetCookie", "JS.PARAM", data.getSerialMapData());
        Dispatch.call(oleComponent, "SetCookie", "JS.RESULT", "");
        int result = Dispatch.call(oleComponent, "RunEloScript", "JS.StoreMAP").getInt();

        if (result < 0) {
            HistoryData.insertStore(data.lastStoredDocumentId, data.name,
                    Dropzone.getString("lrnMapStoreError"),
                    data.destination, false);
        }
        return Integer.toString(result);
    }

    /**
     * Runs a named script with a raw parameter and returns its JS.RESULT text, or an empty string
     * when the script result is negative.
     */
    @Override
    public String callScript(String name, String param) {
        log.info("Get Client info.");        
        Dispatch.call(oleComponent, "SetCookie", "JS.PARAM", param);
        Dispatch.call(oleComponent, "SetCookie", "JS.RESULT", "");
        int result = Dispatch.call(oleComponent, "RunEloScript", name).getInt();
        if (result < 0) {
            log.debug("No Client data available.");
            return "";
        } else {
            String value = Dispatch.call(oleComponent, "GetCookie", "JS.RESULT").getString();
            log.debug("Return {}", value);
            return value;
        }
    }

    /**
     * Starts each configured workflow whose name is not blank and whose trigger matches. Without a
     * trigger name it always runs; a trigger name without a value needs that index field
     * non-blank; otherwise the field must equal the value exactly. A failed start is recorded in
     * history and does not stop later workflows.
     */
    private void callWorkflowScript(TileData data) throws DropZoneError {
        if (data.workflowData == null) {
            return;
        }

        for (WorkflowData flow : data.workflowData) {
            if (flow.getFlowName() == null || flow.getFlowName().isBlank()) {
                continue;
            }
            boolean runWorkflow = true;
            if (!flow.getTriggerName().isBlank()) {
                String triggerValue = data.indexData.get(flow.getTriggerName());
                triggerValue = triggerValue == null ? "" : triggerValue;
                if (flow.getTriggerValue().isBlank()) {
                    runWorkflow = !triggerValue.isBlank();
                } else {
                    runWorkflow = triggerValue.equals(flow.getTriggerValue());
                }
            }

            if (!runWorkflow) {
                continue;
            }

            // parameters: object id, workflow name, subject, active flow name, tile name
            String activeFlowName = data.resolveLine(flow.getActiveFlowName());
            // Five newline-separated lines; e.g. id 77, flow 'Review', subject 'Offer', active
            // 'Step', tile 'Inbox' give '77\nReview\nOffer\nStep\nInbox'.
            String param = data.lastStoredDocumentId + "\n"
                    + flow.getFlowName() + "\n"
                    + data.indexLines[0].trim() + "\n"
                    + activeFlowName + "\n"
                    + data.name;

            Dispatch.call(oleComponent, "SetCookie", "JS.PARAM", param);
            Dispatch.call(oleComponent, "SetCookie", "JS.RESULT", "");
            int result = Dispatch.call(oleComponent, "RunEloScript", "JS.StartWorkflow").getInt();

            if (result < 0) {
                HistoryData.insertStore(data.lastStoredDocumentId,
                        data.name,
                        Dropzone.getString("lrnDestWorkflowError"),
                        data.destination, false);
            }
        }
    }

    /**
     * A result of exactly four '|'-separated fields becomes a history entry in the order object
     * id, tile name, message, destination; e.g. '12|Inbox|Stored|¶A'. Other shapes are ignored,
     * and a non-numeric id throws NumberFormatException.
     */
    private void processJsResult(boolean isError, String result) {
        if (result == null || result.isEmpty()) {
            return; // nothing to do
        }
        String[] parts = result.split("\\|");
        if (parts.length == 4) {
            int objId = Integer.parseInt(parts[0]);
            HistoryData.insertStore(objId, parts[1], parts[2], parts[3], isError);
        }
    }

    /**
     * Pilcrow-prefixed values are looked up as paths and others are parsed as numeric ids; an
     * empty value yields 1.
     */
    private int resolveDest(String dest) {
        if (dest.length() > 0) {
            if (dest.charAt(0) == '¶') {
                return Dispatch.call(oleComponent, "LookupIndex", dest).getInt();
            } else {
                return Integer.parseInt(dest);
            }
        }
        return 1;
    }

    @Override
    public void startSave() {
        // freeze view updates
        Dispatch.call(oleComponent, "CheckUpdate", 0);
    }

    @Override
    public void endSave() {
        // unfreeze view updates
        Dispatch.call(oleComponent, "CheckUpdate", 1);
    }

    /**
     * Rewrites the global folder description. It keeps every line that does not start with Text,
     * File, Title, Clipboard or Barcode and appends the new key=value pairs with CRLF endings;
     * saveConfigData does the opposite and keeps exactly those lines. The description is re-read
     * from the client rather than taken from globalConfig. An empty description leaves a blank
     * first line.
     */
    @Override
    public boolean saveRegExData(Map<String, String> data) {
        String oldConfig = loadNodeInfo(globalRoot).desc;
        String[] items = oldConfig.split("\\r?\\n");
        StringBuilder buf = new StringBuilder();
        for (String item : items) {
            if (!item.startsWith("Text") && !item.startsWith("File") && !item.startsWith("Title") &&
                    !item.startsWith("Clipboard") && !item.startsWith("Barcode")) {
                buf.append(item);
                buf.append("\r\n");
            }
        }
        // Lines are appended in the map's iteration order, so a HashMap gives no fixed order.
        Iterator<String> iter = data.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = data.get(key);
            buf.append(key);
            buf.append("=");
            buf.append(value);
            buf.append("\r\n");
        }
        String newConfig = buf.toString();
        // The cached description is updated only after the client confirms the write.
        if (storeDesc(globalRoot, newConfig)) {
            globalConfig.desc = newConfig;
            return true;
        } else {
            return false;
        }
    }


    /**
     * Counterpart of saveRegExData for the global or user folder: it keeps only the lines starting
     * with the five prefixes and appends the new pairs. The cached description of the chosen
     * folder is updated only after a successful write.
     */
    @Override
    public boolean saveConfigData(Map<String, String> data, boolean isGlobal) {
        String oldConfig = loadNodeInfo(isGlobal ? globalRoot : userRoot).desc;
        String[] items = oldConfig.split("\\r?\\n");
        StringBuilder buf = new StringBuilder();
        for (String item : items) {
            if (item.startsWith("Text") || item.startsWith("File") 
                    || item.startsWith("Title") || item.startsWith("Clipboard")
                    || item.startsWith("Barcode")) {
                buf.append(item);
                buf.append("\r\n");
            }
        }
        Iterator<String> iter = data.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = data.get(key);
            buf.append(key);
            buf.append("=");
            buf.append(value);
            buf.append("\r\n");
        }
        String newConfig = buf.toString();
        if (storeDesc(isGlobal ? globalRoot : userRoot, newConfig)) {
            if (isGlobal) {
                globalConfig.desc = newConfig;
            } else {
                userConfig.desc = newConfig;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs OCR on the given page with one rectangle '0,0,999,999' and returns the text of area 0,
     * or 'ERROR' when the analysis fails; a null file gives an empty string.
     */
    @Override
    public String getOcrFulltext(File fileName, int page) {
        if (fileName == null) {
            return "";
        }
        Dispatch.call(oleComponent, "OcrClearRect");
        Dispatch.call(oleComponent, "OcrAddRect", "0,0,999,999");
        if (Dispatch.call(oleComponent, "OcrAnalyze", fileName.getPath(), page).getInt() < 0) {
            return "ERROR";
        }
        return Dispatch.call(oleComponent, "OcrGetText", 0).getString();
    }

    /**
     * Converts the mask's stored index path into a template string. Alternatives separated by '|'
     * are converted one by one and rejoined with '|'. Unknown masks give an empty string.
     */
    @Override
    public String getIndexPath(String maskName) {
        try {
            startCom();

            int maskNo = lookupMaskName(maskName);
            if (maskNo < 0) {
                return "";
            }
            Variant res = Dispatch.call(oleComponent, "ReadObjMask", maskNo);
            if (res.getInt() < 1) {
                return "";
            }
            String indexPath = Dispatch.get(oleComponent, "ObjMIndex").getString();
            StringBuilder result = new StringBuilder();
            String[] pathList = indexPath.split("\\|");
            for (int i = 0; i < pathList.length; i++) {
                if (i > 0) {
                    result.append("|");
                }
                processIndexPath(result, pathList[i]);
            }
            return result.toString();
        } finally {
            endCom();
        }
    }

    /**
     * Parses one path: '[text]' copies the literal text, 'L<part>' up to the next '+' becomes a
     * field template, and '+' only separates. Parsing stops on an unclosed bracket or any other
     * leading character, keeping what was appended so far. E.g. '[Inv]+LK+L3' gives
     * 'Inv{Grp.0}{Grp.5}'.
     */
    private void processIndexPath(StringBuilder result, String indexPath) {
        int closePos;
        while (indexPath.length() > 0) {
            if (indexPath.charAt(0) == '[') {
                closePos = indexPath.indexOf(']');
                if (closePos < 0) {
                    return;
                }
                result.append(indexPath.substring(1, closePos));
            } else if (indexPath.charAt(0) == '+') {
                closePos = 0;
            } else if (indexPath.charAt(0) == 'L') {
                closePos = indexPath.indexOf('+', 1);
                if (closePos < 0) {
                    closePos = indexPath.length();
                }
                String part = indexPath.substring(1, closePos);
                processIndexPathPart(result, part);
            } else {
                // invalid grammar
                return;
            }
            if (closePos == indexPath.length()) {
                break;
            }
            indexPath = indexPath.substring(closePos + 1).trim();
       }
    }

    /**
     * Maps 'K' to group 0, 'D' to group 1 and a number n to group n + 2, the same shift indexLines
     * uses after subject and date. A trailing '(...)' is copied inside the braces; e.g. '2(1,3)'
     * gives '{Grp.4(1,3)}'. A part that is none of these makes parseInt throw.
     */
    private void processIndexPathPart(StringBuilder result, String part) {
        String subPart = null;
        if (part.endsWith(")")) {
            int startSub = part.indexOf('(');
            subPart = part.substring(startSub);
            part = part.substring(0, startSub);
        }
        if (part.equals("K")) {
            result.append("{Grp.0");
        } else if (part.equals("D")) {
            result.append("{Grp.1");
        } else {
            int line = Integer.parseInt(part);
            result.append("{Grp.");
            result.append(line + 2);
        }
        if (subPart != null) {
            result.append(subPart);
        }
        result.append("}");
    }

    /**
     * Reads barcodes from an existing file with a fixed setting string and returns them joined by
     * CRLF; the client numbers results from 1. A missing file or no hits give an empty string.
     */
    @Override
    public String getBarcodes(File sourceFile) {
        if (sourceFile == null || !sourceFile.exists()) {
            return "";
        }
        int count = Dispatch.call(oleComponent, "ReadBarcodes", sourceFile.getPath(), "R(0,0,999,999)L(4,144)T(1611210751)", -1, 1).getInt();
        if (count > 0) {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < count; i++) {
                if (i > 0) buf.append("\r\n");
                String barc = Dispatch.call(oleComponent, "GetBarcode", i + 1).getString();
                buf.append(barc);
            }
            return buf.toString();
        }
        return "";
    }

    /**
     * Prefixes the client's tree path with a pilcrow, the form that findCreateDestination and
     * resolveDest treat as a path.
     */
    @Override
    public String selectArcPath() {
        return "¶" + Dispatch.call(oleComponent, "GetTreePath", 0, "¶", 100).getString();
    }

    /**
     * Runs the template script and splits its '|'-separated JS.RESULT into a list the caller can
     * modify. The script's return code is not checked, and an empty result gives a list holding
     * one empty string.
     */
    @Override
    public List<String> getWorkflowNames() {
        Dispatch.call(oleComponent, "SetCookie", "JS.PARAM", "");
        Dispatch.call(oleComponent, "SetCookie", "JS.RESULT", "");
        Dispatch.call(oleComponent, "RunEloScript", "JS.WorkflowTemplates").getInt();
        String[] flowNames = Dispatch.call(oleComponent, "GetCookie", "JS.RESULT").getString().split("\\|");
        return new ArrayList<>(Arrays.asList(flowNames));
    }
}

/*
 * Contract that Connect forwards to for each backend action. Connect calls setParams, then init,
 * then the id, group and config getters; after that, any method may follow. Several results are
 * text that Connect parses itself.
 */
package de.velrovo.dropzone.ix;

import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.TileData;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface ConnectInterface {
    void setParams(String arcName, String userName, String passwd, boolean dontMinimize);
    String tick();
    String getOcrFulltext(File fileName, int page);
    String getGroupInfo(String groupName, String userInput, String optSql, String optChannel);
    void cleanup(File file);
    boolean createOutlookMail(TileData data);
    List<String> getMaskNames();
    String getMaskGuid(String maskName);
    String getMaskName(String maskGuid);
    String getIndexPath(String maskName);
    List<String> getSearchMaskNames();
    List<IndexLine> getIndexLines(String maskName);
    /**
     * Connect passes true for the private tile folder and false for the global one.
     */
    int getParentId(boolean isPrivate);
    /**
     * Connect reads the result as key=value lines and splits it on line breaks, so it must not be
     * null.
     */
    String getConfig(boolean isPrivate);
    String getGroups();
    void setGroups(String groups);
    int save(int folderId, int tileId, String name, String desc) throws DropZoneError;
    boolean saveRegExData(Map<String, String> regExData);
    boolean saveConfigData(Map<String, String> configData, boolean isGlobal);
    boolean init();
    /**
     * Connect reads one text per tile with mapFromString.
     */
    String[] loadTiles(int parentId);
    String selectTileFromStore();
    boolean publishTile(int objid);
    boolean hasOwnIndexingDialog();
    boolean showIndexDialog(TileData data, boolean isSearch);
    int checkMd5(File document);
    boolean storeDocument(TileData data, File document, int dublette);
    void gotoId(Integer objid);
    ConnectInfo getInfo();
    Map<String,String> getParentAttributes();
    boolean isAdministrator();
    boolean deleteTile(int id) throws DropZoneError;
    void close();
    void doSearch(TileData data);
    String callScript(String name, TileData data) throws DropZoneError;
    void startSave();
    void endSave();
    String addViewCheckoutFile(int objid, String sourceFile, int sourceId, int checkinMode, Map<String, String> indexData);
    String getBarcodes(File sourceFile);
    String selectArcPath();
    List<String> getWorkflowNames();
    String callScript(String scriptName, String param);
}

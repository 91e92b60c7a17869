/*
 * Holds one tile's settings and turns its placeholder templates into concrete values for storing,
 * mailing or running a workflow. The map constructor and asMap convert to and from a flat string
 * map, and missing keys are read as empty, false or zero. mark copies the editable fields into the
 * o-prefixed snapshot that reset restores and hasChanged compares, so mark must run before either
 * of them. The resolve methods replace each {Name} with a value from indexData, or each {Grp.N}
 * with a value from indexLines, which resolveIndexLines fills. indexData must be set before any
 * non-Grp placeholder is resolved.
 */
package de.velrovo.dropzone;

import de.velrovo.dropzone.ix.Connect;
import de.velrovo.dropzone.ix.IndexLine;
import de.velrovo.dropzone.workflow.WorkflowData;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TileData
{

    private static final Logger log = LogManager.getLogger(TileData.class.getName());

    public static final int VIRTUAL_FULLTEXT_LINE = 100;
    /**
     * Length of mapLines and oMapLines, and so the number of maplinesN keys that are read and
     * written.
     */
    public static final int MAX_MAP_LINE = 100;
    public String name = ""; // Text on tile
    private String oName;
    public String maskGuid = "";
    public String mask = ""; // Display name of mask
    private String oMask;
    public String destination = ""; // Folder or mail address
    private String oDestination;
    public String scriptName = "";
    private String oScriptName;
    public String workflowName = "";
    private String oWorkflowName;
    public String newFlowName;
    private String oNewFlowName;

    /**
     * Raw index templates, one per mask line; their resolved results go into indexLines at the
     * same position.
     */
    public String[] lines = new String[Connect.INDEX_LINE_COUNT_EXT];
    private String[] oLines = new String[Connect.INDEX_LINE_COUNT_EXT];
    /**
     * Raw map templates in the form read by DzUtils.getMapName and getMapContent. The map
     * constructor fills them; the default constructor leaves them null until mark replaces the
     * nulls with empty strings.
     */
    public String[] mapLines = new String[MAX_MAP_LINE];
    public String[] oMapLines = new String[MAX_MAP_LINE];
    /**
     * Resolved values written by resolveIndexLines and read back through {Grp.N} placeholders.
     */
    public String[] indexLines = new String[Connect.INDEX_LINE_COUNT_EXT];
    /**
     * Last value returned by resolveDestination.
     */
    public String fileDestination = "";
    public Integer iconId; // Index of icon
    public Integer oIconId;
    public String color;//Tile Color
    public String oColor;

    public boolean hasFilesystemFolder;
    public boolean hasDialog;
    private boolean oHasDialog;
    public boolean withDelete;
    private boolean oWithDelete;
    public boolean withAutoCheckin;
    private boolean oWithAutoCheckin;
    public String fulltextSearch;
    private String oFulltextSearch;
    public String fulltextValue;
    public boolean oHasFilesystemFolder;
    public int objid;
    public int docColor;
    /**
     * Source values for placeholders, and also what getSerialIndexData writes out; resolveDbLookup
     * swaps it out temporarily.
     */
    public Map<String, String> indexData;
    public boolean isPrivateTile;
    public TileType tileType = TileType.Store;
    private TileType oType;
    public String hotKey;
    private String oHotKey;
    public String trigger;
    private String oTrigger;
    public int postprocess;
    private int oPostprocess;
    public WorkflowData[] workflowData;
    /**
     * Set when the map constructor converts a legacy workflow entry, and cleared by mark.
     */
    public boolean workflowDataChanged = false;
    public String printername;
    private String oPrintername;
    /**
     * Mask line definitions, fetched on the first resolveIndexLines call and kept for the life of
     * this object.
     */
    private List<IndexLine> maskLineInfo = null;
    private boolean indexingNeeded;
    public String description;
    private String oDescription;
    public DestinationType destType;
    private DestinationType oDestType;
    public DateRestriction ablDateRange;
    private DateRestriction oAblDateRange;
    public String ablDateFrom;
    public String ablDateTo;
    public String dbLookup;
    private String oDbLookup;
    public String attachRegEx;
    private String oAttachRegEx;
    public int lastStoredDocumentId = 0;
    public int docType = -1;
    public String draftPath = "";

    public String group;

    public List<File> draftFiles;

    /**
     * Defaults for a new tile: Store type, archive destination, unlimited date range and every
     * index template empty.
     */
    public TileData()
    {
        name = "";
        mask = "";
        maskGuid = "";
        group = "Start";
        color = ColorManager.getInstance().getColor(12);
        iconId = 9; // Index of icon
        destination = "";
        scriptName = "";
        workflowName = "";
        newFlowName = "";
        hotKey = "";
        trigger = "";
        postprocess = 0;
        printername = "";
        description = "";
        destType = DestinationType.ARCHIVE;
        dbLookup = "";
        attachRegEx = "";
        fulltextSearch = "";
        ablDateRange = DateRestriction.UNLIMITED;

        for (int i = 0; i < lines.length; i++)
        {
            lines[i] = "";
        }
    }

    /**
     * Builds a tile from a stored string map. Keys absent from the map give empty strings, false
     * or 0, so no String field read here is left null.
     */
    public TileData(Map<String, String> data)
    {
        name = getNotNull(data, "name");
        mask = getNotNull(data, "mask");
        maskGuid = getNotNull(data, "maskguid");
        // A missing GUID is looked up from the mask name. If that lookup fails, the GUID stays
        // empty and construction still succeeds.
        if (maskGuid.isEmpty())
        {
            try
            {
                maskGuid = Connect.getInstance().getMaskGuid(mask);
            }
            catch (DropZoneError ex)
            {
                maskGuid = "";
            }
        }
        group = getNotNull(data, "group", "Start");
        destination = getNotNull(data, "destination");
        scriptName = getNotNull(data, "script");
        hotKey = getNotNull(data, "hotkey");
        trigger = getNotNull(data, "trigger");
        objid = getInt(data, "id");
        // getInt gives 0 for a missing icon, unlike the default constructor's 9.
        iconId = getInt(data, "iconid");
        postprocess = getInt(data, "postprocess");
        printername = getNotNull(data, "printername");
        description = getNotNull(data, "msg");
        color = getNotNull(data, "color");
        // Any color that is not exactly six characters long, including an absent one, falls back
        // to a fixed default.
        if (color.length() != 6)
        {
            color = "85aad7";
        }
        hasFilesystemFolder = getBoolean(data, "hasfolder");
        hasDialog = getBoolean(data, "hasdialog");
        withDelete = getBoolean(data, "withdelete");
        withAutoCheckin = getBoolean(data, "autocheckin");
        fulltextSearch = getNotNull(data, "fulltext");
        dbLookup = getNotNull(data, "dblookup");
        attachRegEx = getNotNull(data, "attachregex");

        String adr = getNotNull(data, "daterange");
        // A non-empty value must match a DateRestriction constant name exactly, as asMap writes it
        // with name().
        if (adr.isEmpty())
        {
            ablDateRange = DateRestriction.UNLIMITED;
        }
        else
        {
            ablDateRange = DateRestriction.valueOf(adr);
        }

        String ttype = getNotNull(data, "type");
        // Both create and any unknown string give Store.
        switch (ttype)
        {
            case "search":
                tileType = TileType.Search;
                break;
            case "create":
                tileType = TileType.Store;
                break;
            case "script":
                tileType = TileType.Script;
                break;
            case "draft":
                tileType = TileType.Draft;
                break;
            default:
                tileType = TileType.Store;
                break;
        }

        String dType = getNotNull(data, "desttype");
        switch (dType)
        {
            case "mail":
                destType = DestinationType.MAIL;
                break;
            case "mailattach":
                destType = DestinationType.MAIL_WITH_ATTACHMENT;
                break;
            default:
                destType = DestinationType.ARCHIVE;
                break;
        }

        // Keys are numbered from zero, so lines0 fills lines[0]; absent keys give empty templates.
        for (int i = 0; i < lines.length; i++)
        {
            lines[i] = getNotNull(data, "lines" + i);
        }
        for (int i = 0; i < mapLines.length; i++)
        {
            mapLines[i] = getNotNull(data, "maplines" + i);
        }

        workflowName = getNotNull(data, "workflow");
        newFlowName = getNotNull(data, "newflowname");
        workflowDataChanged = false;
        String extworkflow = getNotNull(data, "extworkflow");
        // A stored single workflow is prepended to the extended list as name|||newflow¶ and the
        // old fields are cleared. workflowDataChanged is set so the converted form counts as
        // changed.
        if (!workflowName.isBlank())
        {
            // Convert the old single workflow entry into the extended workflow list
            String convertWorkflow = workflowName + "|||" + newFlowName + "\u00b6";
            extworkflow = convertWorkflow + extworkflow;
            workflowName = "";
            newFlowName = "";
            workflowDataChanged = true;
        }
        workflowData = WorkflowData.fromString(extworkflow);
    }

    public String getOldName()
    {
        return oName;
    }

    /**
     * Each of these need checks asks prefixUsed whether a placeholder group appears; on a Script
     * tile they all return true.
     */
    public boolean fulltextNeeded()
    {
        return prefixUsed("{Text.") || prefixUsed("{Content.Fulltext}");
    }

    public boolean allNeeded()
    {
        return prefixUsed("{All.");
    }

    public boolean wordNeeded()
    {
        return prefixUsed("{Word.");
    }

    public boolean headerNeeded()
    {
        return prefixUsed("{Header.");
    }

    public boolean barcodeNeeded()
    {
        return prefixUsed("{Barcode.");
    }

    public boolean parentNeeded()
    {
        // Draft tiles and mails with attachments need the parent regardless of any {Selection.}
        // placeholder.
        return tileType.equals(TileType.Draft) || prefixUsed("{Selection.") || destType.equals(DestinationType.MAIL_WITH_ATTACHMENT);
    }

    /**
     * Searches destination, lines and mapLines for the text and skips null entries; fulltextSearch
     * and dbLookup are not checked.
     */
    private boolean prefixUsed(String prefix)
    {
        if (tileType.equals(TileType.Script))
        {
            return true;    // Bei Scripten immer signalisieren, dass Textdaten benötigt werden
        }

        if (destination.contains(prefix))
        {
            return true;
        }

        for (String line : lines)
        {
            if (line != null && line.contains(prefix))
            {
                return true;
            }
        }
        for (String line : mapLines)
        {
            if (line != null && line.contains(prefix))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a header line LastStoredObjectId<TAB>id, then one name<TAB>value line per named map
     * entry. When a content has a multi-valued key, resolveMapLine returns it as
     * prefix¶¶v1¶v2¶¶suffix, and splitting on ¶¶ yields the prefix, the value list and an optional
     * suffix.
     */
    public String getSerialMapData() throws DropZoneError
    {
        StringBuilder builder = new StringBuilder();
        builder.append("LastStoredObjectId").append("\t").append(lastStoredDocumentId).append("\n");
        for (String mapEntry : mapLines)
        {
            String mapName = DzUtils.getMapName(mapEntry);
            if (!mapName.isEmpty())
            {
                String mapContent = DzUtils.getMapContent(mapEntry);
                String contentValue = resolveMapLine(mapContent);
                if (contentValue.contains("\u00b6\u00b6"))
                {
                    String[] parts = contentValue.split("\u00b6\u00b6");
                    if (parts.length > 1)
                    {
                        String[] keys = parts[1].split("\u00b6");
                        // A name ending in 1 expands into one numbered line per value: Key1 with
                        // A¶¶a¶b¶¶B gives Key1<TAB>AaB and Key2<TAB>AbB. Any other name keeps only
                        // the first value.
                        if (mapName.endsWith("1"))
                        {
                            mapName = mapName.substring(0, mapName.length() - 1);
                            for (int i = 0; i < keys.length; i++)
                            {
                                builder.append(mapName).append(i + 1).append("\t").append(parts[0]).append(keys[i]);
                                if (parts.length == 3)
                                {
                                    builder.append(parts[2]);
                                }
                                builder.append("\n");
                            }
                        }
                        else
                        {
                            builder.append(mapName).append("\t").append(parts[0]).append(keys[0]);
                            if (parts.length == 3)
                            {
                                builder.append(parts[2]);
                            }
                            builder.append("\n");
                        }
                    }
                    else
                    {
                        // Reached when nothing follows the first ¶¶, so there is no value list.
                        log.warn("Invalid MAP definition ignored: " + mapContent);
                    }
                }
                else
                {
                    builder.append(mapName).append("\t").append(contentValue).append("\n");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Without indexData even the header line is left out and the result is empty. The entries
     * follow the map's own iteration order.
     */
    public String getSerialIndexData()
    {
        if (indexData == null)
        {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("LastStoredObjectId").append("\t").append(lastStoredDocumentId).append("\n");
        Iterator<Map.Entry<String, String>> items = indexData.entrySet().iterator();
        while (items.hasNext())
        {
            Map.Entry<String, String> item = items.next();
            builder.append(item.getKey()).append("\t").append(item.getValue()).append("\n");
        }
        return builder.toString();
    }

    /**
     * Any placeholder that resolves empty raises DropZoneError instead of producing a partial
     * destination; the result is also kept in fileDestination.
     */
    public String resolveDestination() throws DropZoneError
    {
        fileDestination = resolveLine(destination, false);
        return fileDestination;
    }

    public String resolveNewFlowName() throws DropZoneError
    {
        return resolveLine(newFlowName, false).trim();
    }

    /**
     * Lenient variant: an empty placeholder or an aborted selection is logged and gives an empty
     * string instead of an exception.
     */
    public String resolveLine(String data)
    {
        try
        {
            return resolveLine(data, false).trim();
        }
        catch (DropZoneError ex)
        {
            log.info("Error resolving line : " + data + " : " + ex.getMessage());
            return "";
        }
    }

    /**
     * Resolves dbLookup against the given values instead of indexData, and restores the previous
     * indexData in finally even on error. Because empty values are accepted, only an aborted
     * selection reaches the catch, which returns the unresolved template.
     */
    public String resolveDbLookup(Map<String, String> items)
    {
        Map<String, String> saveIndexData = indexData;
        try
        {
            indexData = items;
            return resolveLine(dbLookup, true);
        }
        catch (DropZoneError ex)
        {
            return dbLookup;
        }
        finally
        {
            indexData = saveIndexData;
        }
    }

    /**
     * Resolves each index template up to the shorter of the mask line count and lines.length, then
     * resolves fulltextSearch. Returns true when any resolved value fails its mask line's
     * hasValidLength check.
     */
    public boolean resolveIndexLines() throws DropZoneError
    {
        if (maskLineInfo == null)
        {
            maskLineInfo = Connect.getInstance().getIndexLines(maskGuid);
        }
        indexingNeeded = false;
        // Clearing first means a {Grp.N} reference sees an empty string unless line N has already
        // been resolved in this pass.
        clearMetadata();

        int lastLine = maskLineInfo.size() - 1;
        if (lastLine >= lines.length)
        {
            lastLine = lines.length - 1;
        }
        for (int i = lastLine; i >= 0; i--)
        {
            IndexLine line = maskLineInfo.get(i);
            String value = lines[i];
            String indexValue = resolveLine(value, true);

            if (DzUtils.isNumericField(line))
            {
                // Attempt to fix numeric values 'on the fly'
                String origValue = indexValue;
                // The cleaned value replaces the resolved one before the length check below, and
                // any change is logged with both values.
                indexValue = DzUtils.clearNumber(indexValue);
                if (origValue != null && !origValue.equals(indexValue))
                {
                    log.info("Numeric value " + origValue + " changed to " + indexValue);
                }
            }
            indexLines[i] = indexValue;
            if (!line.hasValidLength(indexValue))
            {
                indexingNeeded = true;
            }
        }

        // Fulltext is resolved after all the lines, so it can refer to any {Grp.N}.
        fulltextValue = resolveLine(fulltextSearch, true);

        return indexingNeeded;
    }

    /**
     * Also empties description, along with every resolved index value.
     */
    private void clearMetadata()
    {
        description = "";
        for (int i = 0; i < indexLines.length; i++)
        {
            indexLines[i] = "";
        }
    }

    /**
     * Splits on ¶, drops duplicates and sorts, so b¶a¶b becomes [a, b]; taking parts[0] therefore
     * picks the alphabetically first value.
     */
    private String[] splitUnique(String value)
    {
        String[] items = value.split("\u00b6");
        Set<String> uniqueItems = new HashSet<>();
        for (int i = 0; i < items.length; i++)
        {
            uniqueItems.add(items[i]);
        }
        String[] result = new String[uniqueItems.size()];
        Iterator<String> iter = uniqueItems.iterator();
        for (int i = 0; i < result.length; i++)
        {
            result[i] = iter.next();
        }
        Arrays.sort(result);
        return result;
    }

    /**
     * If a key contains multiple values, the result is prefixed with two '¶' Then subsequent results follow. See {@link #getSerialMapData() serialMapData}
     */
    private String resolveMapLine(String value)
    {
        // Unlike resolveLine, this never asks the user and never fails on empty values: missing
        // keys give empty text, and multi-valued keys keep all their values, each passed through
        // the placeholder's apply.
        if (value == null || value.isBlank())
        {
            return "";
        }

        int startingBracket;
        int endingBracket;
        int actPos = 0;

        while (true)
        {
            // The scan resumes after each inserted value, so text coming from the data is never
            // read as a placeholder. A { without a closing } stops the scan and returns the text
            // resolved so far.
            startingBracket = value.indexOf('{', actPos);
            if (startingBracket < 0)
            {
                return value;
            }
            endingBracket = value.indexOf('}', startingBracket);
            if (endingBracket < 0)
            {
                break;
            }

            String key = value.substring(startingBracket + 1, endingBracket);
            Placeholder ph = new Placeholder(key);
            key = ph.getName();

            String newValue;
            if (key.startsWith("Grp."))
            {
                // Grp.N reads an already resolved index line, so N must be a valid index into
                // indexLines.
                int lineNo = Integer.parseInt(key.substring(4));
                newValue = indexLines[lineNo];
            }
            else
            {
                newValue = indexData.get(key);
            }

            if (newValue == null)
            {
                newValue = "";
            }
            if (newValue.contains("\u00b6"))
            {
                String[] parts = splitUnique(newValue);
                StringBuilder buf = new StringBuilder(newValue.length() + 20);
                // If apply leaves the values unchanged, b¶a becomes ¶¶a¶b¶¶: a leading ¶¶, each
                // value followed by ¶, then one more ¶ to close the pair.
                buf.append("\u00b6\u00b6");
                for (String part : parts)
                {
                    buf.append(ph.apply(part));
                    buf.append("\u00b6");
                }
                buf.append("\u00b6");     // 2 Trennzeichen am Ende
                newValue = buf.toString();
            }
            else
            {
                newValue = ph.apply(newValue);
            }

            if (endingBracket == value.length() - 1)
            {
                value = value.substring(0, startingBracket) + newValue;
            }
            else
            {
                value = value.substring(0, startingBracket) + newValue + value.substring(endingBracket + 1);
            }
            // Skips past the substituted text: replacing {X} at position 4 with abc resumes the
            // search at 7.
            actPos = startingBracket + newValue.length();
        }
        return value;
    }

    /**
     * Resolves the placeholders inside a DZ data line. If the placeholder requests a query and the field from the prior
     * processing contains multiple entries, a query popup showing all possible values is displayed. Otherwise the first
     * value is used.
     *
     * @param value Line
     * @param acceptEmptyKeys whether placeholders may resolve to an empty value
     * @return Resolved line
     * @throws DropZoneError if a field resolves to an empty value or the selection was aborted
     */
    private String resolveLine(String value, boolean acceptEmptyKeys) throws DropZoneError
    {

        if (value == null)
        {
            return "";
        }

        int startingBracket;
        int endingBracket;
        int actPos = 0;
        while (true)
        {
            startingBracket = value.indexOf('{', actPos);
            if (startingBracket < 0)
            {
                return value;
            }
            endingBracket = value.indexOf('}', startingBracket);
            if (endingBracket < 0)
            {
                break;
            }
            String key = value.substring(startingBracket + 1, endingBracket);
            Placeholder ph = new Placeholder(key);
            key = ph.getName();

            String newValue;
            if (key.startsWith("Grp."))
            {
                int lineNo = Integer.parseInt(key.substring(4));
                newValue = indexLines[lineNo];
            }
            else
            {
                newValue = indexData.get(key);
                // With query enabled and more than one distinct value, the user picks one;
                // otherwise the first of the sorted distinct values is used. Grp.N values are
                // taken as they are.
                if (newValue != null && newValue.indexOf('\u00b6') >= 0)
                {
                    String[] parts = splitUnique(newValue);
                    if (parts.length > 1 && ph.withQuery)
                    {
                        String title = Dropzone.getString("multititle");
                        String subTitle = Dropzone.getString("multisub", key);
                        int sel = FXMsg.selectOne(title, subTitle, parts);
                        if (sel < 0)
                        {
                            throw new DropZoneError(Dropzone.getString("multiabort"));
                        }
                        newValue = parts[sel];
                    }
                    else
                    {
                        newValue = parts[0];
                    }
                }
            }

            if (newValue == null)
            {
                newValue = "";
            }
            // apply runs before the empty check, so the error depends on the transformed value.
            newValue = ph.apply(newValue);
            if (!acceptEmptyKeys && newValue.length() == 0)
            {
                throw new DropZoneError(Dropzone.getString("multierror", key));
            }

            if (endingBracket == value.length() - 1)
            {
                value = value.substring(0, startingBracket) + newValue;
            }
            else
            {
                value = value.substring(0, startingBracket) + newValue + value.substring(endingBracket + 1);
            }
            actPos = startingBracket + newValue.length();
        }
        return value;
    }

    /**
     * Produces the map that the map constructor reads back. Empty lines and blank map lines are
     * left out, and the constructor reads them as empty again.
     */
    public Map<String, String> asMap()
    {
        Map<String, String> map = new HashMap<>();

        map.put("name", name);
        map.put("mask", mask);
        map.put("maskguid", maskGuid);
        map.put("group", group);
        map.put("iconid", Integer.toString(iconId));
        map.put("color", color);
        map.put("destination", destination);
        map.put("script", scriptName);
        map.put("workflow", workflowName);
        map.put("newflowname", newFlowName);
        map.put("hotkey", hotKey);
        map.put("trigger", trigger);
        map.put("hasfolder", hasFilesystemFolder ? "true" : "false");
        map.put("hasdialog", hasDialog ? "true" : "false");
        map.put("withdelete", withDelete ? "true" : "false");
        map.put("autocheckin", withAutoCheckin ? "true" : "false");
        map.put("postprocess", Integer.toString(postprocess));
        map.put("printername", printername);
        map.put("fulltext", fulltextSearch);
        map.put("msg", description);
        map.put("daterange", ablDateRange.name());
        map.put("dblookup", dbLookup);
        map.put("attachregex", attachRegEx);

        switch (tileType)
        {
            case Search:
                map.put("type", "search");
                break;
            case Script:
                map.put("type", "script");
                break;
            case Draft:
                map.put("type", "draft");
                break;
            default:
                // Store and any other type are written as store, which the constructor maps back
                // to Store through its default branch.
                map.put("type", "store");
        }

        String type = "archive";
        switch (destType)
        {
            case MAIL:
                type = "mail";
                break;
            case MAIL_WITH_ATTACHMENT:
                type = "mailattach";
                break;
            default:
                type = "archive";
        }
        map.put("desttype", type);

        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i];
            if (line != null && line.length() > 0)
            {
                map.put("lines" + i, lines[i]);
            }
        }
        for (int i = 0; i < mapLines.length; i++)
        {
            String line = mapLines[i];
            if (line != null && !line.isBlank())
            {
                map.put("maplines" + i, line);
            }
        }
        map.put("extworkflow", WorkflowData.toString(workflowData));

        return map;
    }

    private String getNotNull(Map<String, String> data, String name)
    {
        return getNotNull(data, name, "");
    }

    private String getNotNull(Map<String, String> data, String name, String defaultValue)
    {
        String result = data.get(name);
        if (result == null)
        {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Only the exact lowercase text true counts; anything else, including TRUE, is false.
     */
    private boolean getBoolean(Map<String, String> data, String name)
    {
        String value = getNotNull(data, name);
        return value.equals("true");
    }

    /**
     * Absent, empty or unparsable values all become 0.
     */
    private int getInt(Map<String, String> data, String name)
    {
        String value = getNotNull(data, name);
        if (value.length() == 0)
        {
            return 0;
        }
        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException ex)
        {
            return 0;
        }
    }

    /**
     * Takes the snapshot used by reset and hasChanged. Null lines and map lines are first turned
     * into empty strings, because hasChanged calls equals on the snapshot entries.
     */
    public void mark()
    {
        oType = tileType;
        oName = name;
        oMask = mask;
        oDestination = destination;
        oScriptName = scriptName;
        oWorkflowName = workflowName;
        oNewFlowName = newFlowName;
        oIconId = iconId;
        oColor = color;
        oHasFilesystemFolder = hasFilesystemFolder;
        oWithDelete = withDelete;
        oWithAutoCheckin = withAutoCheckin;
        oFulltextSearch = fulltextSearch;
        oHasDialog = hasDialog;
        oHotKey = hotKey;
        oTrigger = trigger;
        oAblDateRange = ablDateRange;
        oPostprocess = postprocess;
        oPrintername = printername;
        oDescription = description;
        oDestType = destType;
        oDbLookup = dbLookup;
        oAttachRegEx = attachRegEx;
        for (int i = 0; i < lines.length ; i++)
        {
            if (lines[i] == null)
            {
                lines[i] = "";
            }
            oLines[i] = lines[i];
        }
        for (int i = 0; i < mapLines.length ; i++)
        {
            if (mapLines[i] == null)
            {
                mapLines[i] = "";
            }
            oMapLines[i] = mapLines[i];
        }
        // Workflow changes are tracked only by this flag, not by the snapshot.
        workflowDataChanged = false;
    }

    /**
     * Restores the fields copied by mark; workflowData, maskGuid and group are left as they are.
     */
    public void reset()
    {
        tileType = oType;
        name = oName;
        mask = oMask;
        destination = oDestination;
        scriptName = oScriptName;
        workflowName = oWorkflowName;
        newFlowName = oNewFlowName;
        iconId = oIconId;
        color = oColor;
        hasFilesystemFolder = oHasFilesystemFolder;
        withDelete = oWithDelete;
        withAutoCheckin = oWithAutoCheckin;
        fulltextSearch = oFulltextSearch;
        hasDialog = oHasDialog;
        hotKey = oHotKey;
        trigger = oTrigger;
        ablDateRange = oAblDateRange;
        postprocess = oPostprocess;
        printername = oPrintername;
        description = oDescription;
        destType = oDestType;
        dbLookup = oDbLookup;
        attachRegEx = oAttachRegEx;
        for (int i = 0; i < lines.length ; i++)
        {
            lines[i] = oLines[i];
        }
        for (int i = 0; i < mapLines.length ; i++)
        {
            mapLines[i] = oMapLines[i];
        }
    }

    /**
     * Compares every field saved by mark, plus each line and map line. mark must have run first,
     * because the snapshot fields start as null; maskGuid, group and workflowData are not
     * compared.
     */
    public boolean hasChanged()
    {
        if (oName.equals(name)
            && oMask.equals(mask)
            && oScriptName.equals(scriptName)
            && oWorkflowName.equals(workflowName)
            && oNewFlowName.equals(newFlowName)
            && oDestination.equals(destination)
            && iconId.equals(oIconId)
            && oColor.equals(color)
            && hasFilesystemFolder == oHasFilesystemFolder
            && hasDialog == oHasDialog
            && withDelete == oWithDelete
            && oTrigger.equals(trigger)
            && oHotKey.equals(hotKey)
            && oAblDateRange.equals(ablDateRange)
            && oFulltextSearch.equals(fulltextSearch)
            && withAutoCheckin == oWithAutoCheckin
            && oPostprocess == postprocess
            && oPrintername.equals(printername)
            && oType.equals(tileType)
            && oDescription.equals(description)
            && oDestType.equals(destType)
            && oDbLookup.equals(dbLookup)
            && oAttachRegEx.equals(attachRegEx))
        {
            for (int i = 0; i < lines.length; i++)
            {
                if (!oLines[i].equals(lines[i]))
                {
                    return true;
                }
            }
            for (int i = 0; i < mapLines.length; i++)
            {
                if (!oMapLines[i].equals(mapLines[i]))
                {
                    return true;
                }
            }

            return false;
        }
        return true;
    }
}

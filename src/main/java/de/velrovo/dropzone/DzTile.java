/*
 * Makes one JavaFX tile that holds a tile's settings and turns drops and clicks into actions:
 * storing files as documents, running a script, starting a search or creating a draft. Dropped
 * files enter through processFiles, either directly or queued in a lock-guarded pending list that
 * checkFolder later drains on the FX thread. They then pass through checkDropFiles and
 * processOneFile to the handler for the tile type, which analyses input with Chain and talks to
 * Connect. Clicks arrive in handle and split on learn mode. Outcomes build up in feedbackCounter
 * until showFeedback plays them, and name or position edits raise hasChanged for
 * conditionallySave.
 */
package de.velrovo.dropzone;

import com.sun.jna.platform.FileUtils;

import de.velrovo.dropzone.analyzer.Chain;
import de.velrovo.dropzone.clickandfind.TileHotkeyListener;
import de.velrovo.dropzone.groups.GroupInfo;
import de.velrovo.dropzone.ix.Connect;
import de.velrovo.dropzone.learn.LearnDlg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of a tile in the tileview. Contains all tiledata and the elements of the
 * tile itself.
 *
 */
public class DzTile extends BorderPane implements EventHandler
{

    /**
     * Shared by all tiles; used for progress, warnings and swallowed errors.
     */
    private final static Logger log = LogManager.getLogger(DzTile.class.getName());

    private final DzTileManager manager;
    private final DzTileFolder tileFolder;
    /**
     * Holds the tile's settings and the per-operation index data; getTileData and getMarkedData
     * hand out this same object, not a copy.
     */
    private final TileData data;
    private TilePosition position;
    private Transition animate;
    // defined after store in ELO
    private int id;
    /**
     * Label at the bottom of the tile; its text can differ from data.name once a placeholder is
     * hidden or filled in.
     */
    private Label tileName;
    /**
     * Text currently shown in tileName, kept so checkName only touches the label when the text
     * really changes.
     */
    private String actTileName;
    /**
     * Placeholder name found between braces in the tile name, or null if none was ever found.
     */
    private String varName;
    private File file;
    /**
     * While set, save() returns without storing anything.
     */
    private boolean isLoading = false;
    private String lastError = "";
    /**
     * Set by setName and setPosition and cleared by conditionallySave; each setter call overwrites
     * the value left by the previous one.
     */
    private boolean hasChanged = false;
    private TileHotkeyListener listener;

    /**
     * Files queued by setPendingDropFiles; getPendingDropFiles takes them and sets this back to
     * null, so each queued list is handled once.
     */
    private List<File> pendingDropFiles = null;
    private final Object pendingDropFilesLock = new Object();
    /**
     * Marks the queued files as private temp copies that checkPendingDropFiles deletes after
     * processing.
     */
    private boolean pendingDropFilesDelete;
    
    /**
     * Initialize a tile with the data from the database
     *
     * @param manager
     * @param initData
     */
    public DzTile(DzTileManager manager, Map<String, String> initData, boolean isPrivateTile)
    {
        // Set for the whole constructor so that save() is a no-op while the tile is built from
        // stored data.
        isLoading = true;
        this.manager = manager;
        data = new TileData(initData);
        data.isPrivateTile = isPrivateTile;
        String text = initData.get("name");
        init(text);
        // getInt yields 0 for a missing key, so a map without "id" gives a tile that isNew reports
        // as new.
        this.id = getInt(initData, "id");
        int column = getInt(initData, "column");
        int row = getInt(initData, "row");
        position = new TilePosition(row, column);
        setBackground();

        tileFolder = new DzTileFolder(this);

        // Unlike the constructor for a new tile, this one registers a hotkey listener and does not
        // call settle.
        listener = TileHotkeyListener.addTileHotkeyListener(this);

        isLoading = false;
    }
    
    public boolean isMemberOf(String groupName)
    {
        // An empty group name matches every tile, and tiles with no group count as members of
        // "Start".
        if(groupName.isEmpty()) return true;
        if(data.group.isEmpty() && groupName.equals("Start")) return true;
        return data.group.equals(groupName);
    }
    
    public void setPendingDropFiles(List<File> files)
    {
        // Writer side of the hand-off to checkPendingDropFiles; the lock keeps the list and its
        // delete flag from being read half-set.
        synchronized(pendingDropFilesLock)
        {
            pendingDropFilesDelete = false;
            File temp = new File(System.getProperty("java.io.tmpdir"));
            
            // Only the first file's folder is tested, so the list must hold at least one file.
            File firstDir = files.get(0).getParentFile();
            
            // Files lying directly in the system temp folder are moved into a fresh private folder
            // and flagged for deletion after processing. If creating that folder fails, the
            // original list is queued unchanged and the flag stays false.
            if(temp.equals(firstDir))
            {
                // files in the system temp folder => move them to an own temp folder:
                try
                {
                    List<File> newFiles = new ArrayList<>();
                    Path tempDir = Files.createTempDirectory("ELOdropzoneTemp");
                    // deleteOnExit removes a directory only if it is empty when the JVM exits.
                    tempDir.toFile().deleteOnExit();
                    
                    for(File nextFile : files)
                    {
                        File newFile = new File(tempDir.toFile(), nextFile.getName());
                        nextFile.renameTo(newFile);
                        newFiles.add(newFile);
                    }
                    files = newFiles;
                    pendingDropFilesDelete = true;
                }
                catch(IOException ex)
                {
                    log.warn("", ex);
                }
            }
            pendingDropFiles = files;
        }
    }
    
    public List<File> getPendingDropFiles()
    {
        List<File> result;
        synchronized(pendingDropFilesLock)
        {
            // Take-and-clear under the lock: a second call returns null until new files are
            // queued.
            result = pendingDropFiles;
            pendingDropFiles = null;
        }
        return result;
    }

    public final void setBackground()
    {
        // Shared tiles are greyed in learn mode unless global mode is on. Otherwise data.color is
        // appended after '#', so it is stored as bare hex digits.
        if(Dropzone.isLearnMode() && !Dropzone.isGlobalMode() && ! data.isPrivateTile)
        {
            // grey background in learn mode and shared 
            setStyle("-fx-background-radius: 6px; -fx-background-color: #E0E0E0");
        }
        else
        {
            setStyle("-fx-background-radius: 6px; -fx-background-color: #" + data.color);
        }
    }

    public String getLastError()
    {
        return lastError;
    }

    public void checkFolder()
    {
        // Both steps run later on the FX application thread, queued files first and then the tile
        // folder check.
        Platform.runLater(() ->
        {
            checkPendingDropFiles();
            tileFolder.checkFolder();
        });

    }

    /**
     * Fills the placeholder in data.name with the value from titleVars, keeping only the text
     * before the first '¶'. Example: name "Invoices {cust}" with cust = "Acme¶x" shows "Invoices
     * Acme". A missing key replaces the placeholder with an empty string.
     */
    public void checkName(Map<String, String> titleVars)
    {
        if ((this.varName != null) && (titleVars != null))
        {
            String[] values = titleVars.getOrDefault(this.varName, "").split("¶");
            String value = values[0];
            
            String newName = data.name.replace("{" + this.varName + "}", value);
            if (!newName.equals(actTileName))
            {
                tileName.setText(newName);
                actTileName = newName;
            }
        }
    }

    /**
     * Missing keys give 0; a value that is not a plain integer throws NumberFormatException.
     */
    private int getInt(Map<String, String> data, String name)
    {
        String value = data.get(name);
        if (value != null)
        {
            return Integer.parseInt(value);
        }
        return 0;
    }

    public boolean isPrivate()
    {
        return data.isPrivateTile;
    }

    public boolean isChecked()
    {
        return data.hasFilesystemFolder;
    }

    public boolean isNew()
    {
        return id == 0;
    }

    /**
     * Builds a tile that has never been stored: id 0 makes isNew true, and settle animates it into
     * its grid cell.
     */
    public DzTile(DzTileManager manager, TilePosition position, String text, boolean isPrivateTile)
    {
        this.manager = manager;
        this.id = 0;
        data = new TileData();
        data.isPrivateTile = isPrivateTile;
        init(text);
        this.position = position;
        tileFolder = new DzTileFolder(this);
        setBackground();
        settle();
    }

    /**
     * Shared set-up for both constructors: fixed square size and clip, label, icon and the click
     * handler. data.name must be set before processVarName because later renames compare against
     * it.
     */
    private void init(String text)
    {
        setPrefSize(Dropzone.tileSize, Dropzone.tileSize);
        setMinSize(Dropzone.tileSize, Dropzone.tileSize);
        setMaxSize(Dropzone.tileSize, Dropzone.tileSize);
        setClip(new Rectangle(Dropzone.tileSize, Dropzone.tileSize));

        getStyleClass().add("dzTile");
        setOpacity(1.0);

        data.name = text;

        // A missing icon id falls back to icon 0.
        if(data.iconId == null) data.iconId = 0;

        tileName = new Label("");
        processVarName(text);
        
        tileName.setPrefWidth(88);
        tileName.setAlignment(Pos.BOTTOM_CENTER);
        tileName.getStyleClass().add("dzTileText");
        tileName.setWrapText(true);
        setBottom(tileName);

        ImageView image = IconManager.getInstance().getIcon(data.iconId);
        setCenter(image);

        // The tile handles its own clicks through handle(Event).
        setOnMouseClicked(this);
    }

    /**
     * Overlays id, grid position and color onto the data map. position must not be null here,
     * although setPosition accepts null.
     */
    public Map<String, String> asMap()
    {
        Map<String, String> map = data.asMap();
        map.put("id", Integer.toString(id));
        map.put("row", Integer.toString(position.row));
        map.put("column", Integer.toString(position.column));
        map.put("color", data.color);
        
        return map;
    }
    
    public void conditionallySave()
    {
        if (hasChanged)
        {
            // Only saves after setName or setPosition reported a real change; the flag is cleared
            // even if save() fails.
            save();
            hasChanged = false;
        }
    }

    public void save()
    {
        if (isLoading)
        {
            return;
        }

        try
        {
            Connect ix = Connect.getInstance();
            Map<String, String> map = asMap();
            // The id returned by the server replaces the local one and is copied into data.objid.
            id = ix.saveTile(map);
            data.objid = id;
            
            manager.updateTile(this);
            // After saving, draft tiles open the stored entry: by id when no file is attached, or
            // as a checked-out file otherwise. A warning is shown first when the file lacks full
            // access.
            if(getTileData().tileType.equals(TileType.Draft))
            {
                if(file == null)
                {
                    Connect.getInstance().gotoId(id);
                }
                else
                {
                    if(!DzUtils.hasFullAccess(file))
                    {
                        String msg = Dropzone.getString("lrnCloseFile");
                        FXMsg.showMessageDialog(Dropzone.getStage(), msg, "ELO Dropzone");
                    }
                    Connect.getInstance().addViewCheckoutFile(id, file.getPath() , 0, 4, null);
                }
            }
        }
        catch (DropZoneError er)
        {
            log.info("Error", er);
            er.show("errorsave");
            // A DropZoneError shows its own message and returns, skipping the id check below.
            return;
        }
        catch (Exception ex)
        {
            log.info("Client Communication error", ex);
            String msg = Dropzone.getString("errorcomm");
            String hdr = Dropzone.getString("errorcommheader");
            FXMsg.showMessageDialog(Dropzone.getStage(), msg, hdr);
        }
        // Reached after success or a communication error. A new tile whose save threw still has id
        // 0, so the user then sees this dialog as well as the communication one.
        if (id < 1)
        {
            String errormsg = Dropzone.getString("errorsave");
            String errorhdr = Dropzone.getString("errorheader");
            FXMsg.showMessageDialog(Dropzone.getStage(), errormsg, errorhdr);
        }
    }

    public TileData getMarkedData()
    {
        // Calls mark() on the shared data before handing it out; the caller gets the live object.
        this.data.mark();
        return data;
    }

    public TileData getTileData()
    {
        return data;
    }

    public DzTileManager getManager()
    {
        return manager;
    }

    public void update()
    {
        // Label, icon, background and folder are refreshed only when the data reports a change.
        if (data.hasChanged())
        {
            this.setName(data.name);

            ImageView image = IconManager.getInstance().getIcon(data.iconId);
            setCenter(image);

            setBackground();

            tileFolder.initFolder();

        }
        // The old hotkey listener is removed before a new one is added, so the tile holds at most
        // one.
        removeHotkey();
        listener = TileHotkeyListener.addTileHotkeyListener(this);
    }

    public String getName()
    {
        return data.name;
    }

    public void setName(String name)
    {
        name = name.trim();
        // Compared after trimming, so "  Foo " against a stored "Foo" counts as unchanged.
        hasChanged = !name.equals(getTileData().name);
        data.name = name;
        
        processVarName(name);
    }

    /**
     * Extracts the first {name} placeholder into varName. Outside learn mode it also hides the
     * placeholder from the label. Example: "Invoices {cust}" gives start 9 and end 14, which is
     * the last character, so the label shows "Invoices". For "A {x} B" the middle is cut out,
     * leaving "A  B". In learn mode the full text stays visible for editing.
     */
    private void processVarName(String name)
    {
        int start = name.indexOf('{');
        if (start >= 0)
        {
            int end = name.indexOf('}', start);
            // indexOf returns -1 when no closing brace follows, which leaves the text and varName
            // untouched.
            if (end > 0)
            {
                varName = name.substring(start + 1, end);
                
                // remove variable definition part to hide it from user
                if(!Dropzone.isLearnMode())
                {
                    if (end + 1 >= name.length())
                    {
                        name = name.substring(0, start).trim();
                    }
                    else
                    {
                        name = name.substring(0, start) + name.substring(end + 1);
                    }
                }
            }
        }
        
        actTileName = name;
        tileName.setText(name);    
        
    }

    public File getFile()
    {
        return file;
    }

    public int getTileId()
    {
        return id;
    }

    public void setPosition(TilePosition position)
    {
        // A null position always counts as a change.
        hasChanged = (position == null) || (!position.equals(this.position));
        this.position = position;
    }

    public TilePosition getPosition()
    {
        return position;
    }

    /**
     * Animates to a 100-pixel grid with a 5/10 pixel offset. Example: column 2, row 1 moves to x
     * 205, y 110.
     */
    public final void settle()
    {
        double delta = 100.0;
        animate = new NodeTransition(this, position.column * delta + 5, position.row * delta + 10);
        animate.play();
    }

    public void move(MouseEvent event, final DragDelta dragDelta)
    {
        // Scene coordinates are divided by the zoom factor to get layout coordinates. Example:
        // sceneX 300 with drag offset -20 at zoom 2 gives 140.
        setLayoutX((event.getSceneX() + dragDelta.x) / Dropzone.zoomFactor);
        setLayoutY((event.getSceneY() + dragDelta.y) / Dropzone.zoomFactor);

    }

    /**
     * Outside learn mode this only remembers the file. In learn mode the file is analysed without
     * tile settings, and the learn dialog opens on the FX thread.
     */
    public void processFile(File file, String clipText, boolean autoCreated)
    {
        this.file = file;
        if (Dropzone.isLearnMode())
        {
            data.indexData = Chain.getInstance().analyze(file, clipText, null);
            
            Platform.runLater(() ->
            {
                LearnDlg dlg = new LearnDlg(Dropzone.getStage(), this);
                dlg.showAndWait();
                // A tile created automatically for this file is deleted again if the user aborts
                // the dialog; a failed delete is only logged.
                if(autoCreated && dlg.wasAborted())
                {
                    try
                    { 
                        manager.deleteTile(this);
                    } 
                    catch (DropZoneError ex)
                    {
                        log.info("Cannot delete auto-created tile." );
                    }
                }
            });
        }
    }

    public boolean processFiles(List<File> files, boolean processAsync)
    {
        // Index tiles need a mask before accepting files; script and draft tiles do not. The
        // rejection message is kept as lastError.
        if(!isScript() && !isDraft() && data.mask.length() == 0)
        {
            String errormsg = Dropzone.getString("maskerror");
            String errorhdr = Dropzone.getString("maskerrorheader");
            FXMsg.showMessageDialog(Dropzone.getStage(), errormsg, errorhdr);
            lastError = errormsg;
            return false;
        }
        lastError = "";
        
        // When queued, true only means the files were accepted; the real outcome appears later
        // through checkFolder and feedback.
        if(processAsync)
        {
            setPendingDropFiles(files);
            return true;
        }
        else
        {
            return checkDropFiles(files);
        }
    }
    
    private void checkPendingDropFiles()
    {
        List<File> files = getPendingDropFiles();
        
        // A null list from an empty queue passes through checkDropFiles as a no-op.
        checkDropFiles(files);
        
        // Deletes only the private temp copies made in setPendingDropFiles, whether or not
        // processing succeeded.
        if(pendingDropFilesDelete && files != null)
        {
            for(File delFile:files)
            {
                delFile.delete();
            }
        }
    }
    
    private boolean checkDropFiles(List<File> files)
    {
        if (files != null)
        {
            Pane mainPane = Dropzone.getMainController().getMainPane();
            // The main pane stays disabled while files are handled. The finally block re-enables
            // it, clears draftFiles and shows the collected feedback on every exit path.
            mainPane.setDisable(true);
            try
            {
                // A draft tile takes the whole list at once as draft files instead of handling
                // files one by one.
                if(isDraft())
                {
                    data.draftFiles = files;
                    startDraft("");
                    return true;
                }

                for (File oneFile : files)
                {
                    boolean fileIsTempFile = false;

                    String ext = DzUtils.getExt(oneFile);
                    // For .msg and .eml files, when an attachment pattern is set, the matching
                    // attachment is extracted and processed instead of the mail. If extraction
                    // fails, the mail is logged and marked failed, and the loop goes on to the
                    // next file.
                    if(ext.equals("msg") && (data.attachRegEx != null) && !data.attachRegEx.isBlank())
                    {
                        oneFile = AttachmentHelper.extractMsgAttachment(oneFile, data.attachRegEx);
                        if(oneFile == null)
                        {
                            HistoryData.insertError(Dropzone.getString("errorattachment"), "", lastError);
                            addFeedback(false);
                            continue;
                        }
                        fileIsTempFile = true;
                    }

                    if(ext.equals("eml") && (data.attachRegEx != null)  && !data.attachRegEx.isBlank())
                    {
                        oneFile = AttachmentHelper.extractEmlAttachment(oneFile, data.attachRegEx);
                        if(oneFile == null)
                        {
                            HistoryData.insertError(Dropzone.getString("errorattachment"), "", lastError);
                            addFeedback(false);
                            continue;
                        }
                        fileIsTempFile = true;
                    }

                    // The first failed file ends the loop and returns false, leaving later files
                    // unprocessed. An extracted attachment is deleted only after it was processed
                    // successfully.
                    if (!processOneFile(oneFile, null))
                    {
                        HistoryData.insertError(Dropzone.getString("errorheader"), "", lastError);
                        return false;
                    }
                    else
                    {
                        if (fileIsTempFile)
                        {
                            oneFile.delete();
                        }
                    }
                }
                return true;
            }
            finally
            {
                mainPane.setDisable(false);
                data.draftFiles = null;
                showFeedback();
            }
        }
        return true;
    }

    public boolean isScript()
    {
        return data.tileType.equals(TileType.Script);
    }
    
    public boolean isSearch()
    {
        return data.tileType.equals(TileType.Search);
    }
    
    public boolean isDraft()
    {
        return data.tileType.equals(TileType.Draft);
    }

    public int getLastStoredDocumentId()
    {
        return data.lastStoredDocumentId;
    }

    
    public String getScriptName()
    {
        return data.scriptName;
    }

    /**
     * Dispatches one dropped file by tile type: script, then search, otherwise indexing. In learn
     * mode it always reports failure.
     */
    private boolean processOneFile(File file, String clipText)
    {
        this.file = file;
        if (Dropzone.isLearnMode())
        {
            return false;
        }

        if (isScript())
        {
            processScript(clipText);
            return true;
        }
        
        if(isSearch())
        {
            startSearch(clipText);
            return true;
        }
        
        return processIndexing(clipText);
    }

    public void processScript(String clipboardText)
    {
        try
        {
            if(file != null)
            {
                log.info("Start Drag&Drop file as script: {}", file.getName());
            }
            data.indexData = Chain.getInstance().analyze(file, clipboardText, data);
            if(clipboardText != null)
            {
                // Line breaks are flattened for the script: CR becomes a space and LF becomes '¶'.
                // Example: "a\r\nb" becomes "a ¶b".
                clipboardText = clipboardText.replace('\r', ' ').replace('\n', '\u00B6');
                data.indexData.put("Clipboard.Text", clipboardText);
            }
            String result = Connect.getInstance().callScript(getScriptName(), data);
            // was ok
            if (result.equals("0"))
            {
                addFeedback(true);
            }
            else if (result.equals("-1"))
            {
                addFeedback(false);
            }
        }
        catch (DropZoneError ex)
        {
            log.warn("Error calling script", ex);
            lastError = ex.toString();
            String errormsg = Dropzone.getString("scripterror");
            HistoryData.insertError(getName(), errormsg, lastError);
            addFeedback(false);
        }
    }

    /**
     * Collects the outcome of one batch: a positive value counts successes, and -1 sticks after
     * any failure until showFeedback resets it. Example: ok, ok gives 2, while ok, fail, ok gives
     * -1.
     */
    int feedbackCounter = 0;

    public void addFeedback(boolean ok)
    {
        if (ok && feedbackCounter >= 0)
        {
            feedbackCounter++;
        }
        else
        {
            feedbackCounter = -1;
        }
    }

    public void showFeedback()
    {
        // The counter is reset before the animation starts. Zero, meaning nothing was recorded, is
        // shown like a failure because success needs a count above 0.
        int localFeedbackCount = feedbackCounter;
        feedbackCounter = 0;
        FeedbackAnimator.showFeedback(localFeedbackCount > 0, localFeedbackCount, this, manager);
    }

    /**
     * Returns false only when trash is unavailable or the move fails. A failure in the server-side
     * cleanup after a successful move is logged, and true is still returned.
     */
    private boolean cleanup(TileData data, File file)
    {
        if (data.withDelete)
        {
            FileUtils fileUtils = FileUtils.getInstance();
            if (!fileUtils.hasTrash())
            {
                log.info("No MoveToTrash Function available.");
                return false;
            }
            try
            {
                fileUtils.moveToTrash(new File[]
                {
                    file
                }
                );
            }
            catch (IOException ioe)
            {
                log.info("MoveToTrash Exception", ioe);
                return false;
            }
            try
            {
                Connect.getInstance().cleanup(file);
            }
            catch (DropZoneError ex)
            {
                log.info("Cannot update intray");
            }
        }
        return true;
    }
    
    /**
     * Runs only when the tile's trigger field names a key with a non-empty value in fileData. That
     * map becomes the index data before the indexing path runs with an empty clip text. The file
     * is deleted after success only when withDelete is set, and a failed delete is only logged.
     */
    public boolean processConditionalIndexing(File file, Map<String,String> fileData, boolean withDelete)
    {
        String trigger = getTileData().trigger;
        if(trigger != null && trigger.length() > 0)
        {
            String value = fileData.get(trigger);
            if(value != null && value.length() > 0)
            {
                log.info("Tile triggered by " + trigger + " : " + value);
                data.indexData = fileData;
                this.file = file;
                if(processIndexing(""))
                {
                    if(withDelete && !file.delete())
                    {
                        log.debug("Cannot delete File: " + file.getName());
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private boolean processIndexing(String clipText)
    {
        log.info("Start Drag&Drop file: {}", file.getName());

        data.indexData = Chain.getInstance().analyze(file, clipText, data);

        return processIndexing();
    }
    
    /**
     * Stores the analysed file as a document. Returns true only when storeDocument succeeds, and
     * records success or failure feedback, except on the early duplicate-check exit.
     */
    private boolean processIndexing()
    {
        boolean indexingNeeded;

        try
        {
            log.debug("resolveIndexLines");
            indexingNeeded = data.resolveIndexLines();
            Connect ix = Connect.getInstance();
            log.debug("checkMd5");
            // checkMd5 result: negative ends with false and no feedback recorded, zero means a new
            // file, positive means a duplicate.
            int dublette = ix.checkMd5(file);

            if (dublette < 0)
            {
                return false;
            }

            // check error and try dublette case 
            if (dublette > 0)
            {
                // For a duplicate, a destination that cannot be resolved forces the index dialog
                // instead of aborting.
                try
                {
                    log.debug("resolveDestination dublette");
                    data.resolveDestination();

                }
                catch (DropZoneError ex)
                {
                    indexingNeeded = true;
                }
            }

            boolean goOn = true;
            // Reads as (hasDialog and not a duplicate) or indexing needed. Example: a tile with a
            // dialog dropping a duplicate skips the dialog unless index lines or the destination
            // need input.
            if (data.hasDialog && dublette == 0 || indexingNeeded)
            {
                log.debug("showIndexDialog");
                goOn = ix.showIndexDialog(data, false);
            }

            // A cancelled dialog leaves goOn false and ends as a failure below.
            if (goOn)
            {
                log.debug("resolveDestination");
                data.resolveDestination();
                log.debug("storeDocument");
                if (ix.storeDocument(data, file, dublette))
                {
                    log.debug("update history");
                    HistoryData.insertStore(data);

                    log.info("Store D&D file done.");
                    addFeedback(true);
                    if (!cleanup(data, file))
                    {
                        log.info("Cannot delete file: {}", file.getName());
                    }
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            log.warn("Error storing document", ex);
            lastError = ex.toString();
        }
        addFeedback(false);
        return false;
    }

    public void removeHotkey()
    {
        if (listener != null)
        {
            listener.removeListener();
            listener = null;
        }
    }

    @Override
    public void handle(Event event)
    {
        if (event instanceof MouseEvent)
        {
            MouseEvent me = (MouseEvent) event;
            // Clicks never reuse a previously dropped file; the handlers analyse without one.
            file = null;
            if (Dropzone.isLearnMode())
            {
                handleLearnEvent(me);
            }
            else
            {
                handleStoreEvent(me);
            }
        }
    }

    // ignore repeated clicks within 100 ms
    private long lastEvent = 0;

    /**
     * Only single primary clicks count. lastEvent is stamped after processing ends, so the 100 ms
     * gap is measured from the end of the previous action.
     */
    private void handleStoreEvent(MouseEvent event)
    {
        if (event.getButton() == MouseButton.PRIMARY
                && event.getClickCount() == 1 && (System.currentTimeMillis() - lastEvent > 100))
        {
            processEvent();
            lastEvent = System.currentTimeMillis();
        }
    }

    public void processEvent()
    {
        localProcessEvent(null);
        showFeedback();

    }

    /**
     * Uses OCR text from a window capture as input. The capture file is deleted after reading.
     * Feedback is collected but not shown here, and a DropZoneError ends the call silently.
     */
    public void processEvent(File windowContentFile)
    {
        try
        {
            String content = Connect.getInstance().getOcrFulltext(windowContentFile, 0);
            if (windowContentFile != null && !windowContentFile.delete())
            {
                log.debug("Cannot delete File: " + windowContentFile.getName());
            }
            localProcessEvent(content);
        }
        catch (DropZoneError e)
        {
        }
    }

    private void localProcessEvent(String text)
    {
        // Empty or missing text falls back to the system clipboard's string content.
        if (text == null || text.length() == 0)
        {
            Clipboard cp = Clipboard.getSystemClipboard();
            text = cp.getString();
        }
        // The tile's group is activated and the view refreshed before the action runs.
        GroupInfo.GI.activateGroup(data.group);
        Dropzone.getMainController().refreshTilesView();
        if (isScript())
        {
            processScript(text);
        }
        else if (isSearch())
        {
            startSearch(text);
        }
        else if (isDraft())
        {
            startDraft(text);
        }
        else
        // goto last stored document
        {
            // Plain index tiles have no click action of their own; they open the last stored
            // document if one exists.
            if (data.lastStoredDocumentId > 0)
            {
                try
                {
                    Connect.getInstance().gotoId(data.lastStoredDocumentId);
                }
                catch (DropZoneError er)
                {
                    log.info("Error", er);
                }
            }
        }
    }

    private void handleLearnEvent(MouseEvent event)
    {
        Object target = event.getTarget();

        // Learn-mode clicks act only on private tiles, or on any tile in global mode.
        if (isPrivate() || Dropzone.isGlobalMode())
        {
            // A right click on the icon or the tile background opens the edit menu. A right click
            // on the label falls through to the log line below.
            if ((target instanceof ImageView || target instanceof DzTile))
            {
                if (event.getButton() == MouseButton.SECONDARY)
                {
                    ContextMenu cm = manager.getContextMenu(this);
                    cm.show(this, event.getScreenX(), event.getScreenY());
                    event.consume();
                    return;
                }
            }

            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2)
            {
                // A double click opens the learn dialog for this tile without a file.
                processFile(null, "", false);
                event.consume();
            }
            else
            {
                log.info("Unknown target action ignored.");
            }
        }
    }

    /**
     * Walks up the scene-graph parents from an event target and returns the first enclosing tile.
     * Returns null once a non-Node or the root is reached.
     */
    public static DzTile findTile(Object target)
    {
        Object t = target;
        while (t != null)
        {
            if (t instanceof DzTile)
            {
                return (DzTile) t;
            }
            if (t instanceof Node)
            {
                t = ((Node) t).getParent();
            }
            else
            {
                break;
            }
        }
        return null;
    }

    public void startSearch(String clipText)
    {
        log.info("Start search of tile: {}", getName());
        data.indexData = Chain.getInstance().analyze(file, clipText, data);
        try
        {
            // Unresolved index lines do not stop a search; the search runs with what was resolved.
            data.resolveIndexLines();
        }
        catch (DropZoneError ex)
        {
            log.info("Incomplete Search continued", ex);
        }
        
        try
        {
            Connect con = Connect.getInstance();
            boolean doShow;
            if(data.hasDialog)
            {
                doShow  = con.showIndexDialog(data, true);
            }
            else 
            {
                // Without a dialog the date-from field is cleared before searching. Feedback is
                // recorded but shown by the caller.
                data.ablDateFrom = "";
                doShow = true;
            }
            if(doShow)
            {
                con.doSearch(data);
                addFeedback(true);
            }
        }
        catch (DropZoneError er)
        {
            log.info("Search aborted", er);
            addFeedback(false);
        }
    }

    public void startDraft(String clipText)
    {
        log.info("Start create draft document of tile: {}", getName());
        data.indexData = Chain.getInstance().analyze(file, clipText, data);
        try
        {
            data.resolveIndexLines();
        }
        catch (DropZoneError ex)
        {
            log.info("Incomplete Draft continued", ex);
        }
        
        try
        {
            Connect con = Connect.getInstance();
            boolean doCreate;
            if(data.hasDialog)
            {
                doCreate  = con.showIndexDialog(data, true);
            }
            else 
            {
                doCreate = true;
            }
            if(doCreate)
            {

                data.resolveDestination();
                log.debug("storeDocument");
                // A draft is stored with no file and duplicate state 0.
                boolean result = con.storeDocument(data, null, 0);
                if (result)
                {
                    HistoryData.insertStore(data);
                }
                else
                {
                    // An empty draftPath selects the missing-template message; otherwise the
                    // insert itself is reported as failed.
                    String errorMsg = data.draftPath.isEmpty() ? "missingDraftDocument" : "insertDraftError";
                    HistoryData.insertError(data.name, Dropzone.getString("insertDraft"), Dropzone.getString(errorMsg));
                }
                addFeedback(result);
            }

        }
        catch (DropZoneError er)
        {
            log.info("Draft aborted", er);
            HistoryData.insertError(data.name, Dropzone.getString("insertDraft"), er.getMessage());
            addFeedback(false);
        }
        // Unlike startSearch, the draft path shows its own feedback, even after a dialog is
        // cancelled.
        showFeedback();
    }
}

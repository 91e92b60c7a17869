/*
 * A single enum constant, GI, keeps the group list, the selected group, the set of active group
 * names, and the context menu for adding, deleting and editing groups. init builds the groups from
 * numbered config keys, and serialize writes them back with the same key scheme. Group buttons are
 * styled and switched through activateButton, changeGroup and activateGroup. Result lines flow
 * through the selection box: updateSelection lists them, changeSelection moves the highlight, and
 * acceptFirstSelection or closeSelection fixes one line on the selected group and ends selection
 * mode. setSelectionPane must run before any selection method, and setActiveGroups before the menu
 * or the active-set methods are used.
 */
package de.velrovo.dropzone.groups;

import de.velrovo.dropzone.ColorManager;
import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.IconManager;
import de.velrovo.dropzone.ix.Connect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class keeps the information of Groups.
 */
public enum GroupInfo {

// singleton ======================================================================

    GI;
    
// static =========================================================================    

    private static final int MAX_GROUPS = 32;    
    private static final Logger log = LogManager.getLogger(GroupInfo.class.getName());
    
// attributes =====================================================================          
            
    private List<Group> groups = null;
    /**
     * Group whose lines fill the selection box; set by activateButton and updateGroups, and may be
     * null.
     */
    private Group selectedGroup;
    /**
     * Built lazily by getMenu and dropped by init, so the next getMenu creates a fresh one.
     */
    private ContextMenu menu = null;
    /**
     * Names used to disable submenu entries and to decide whether deleting is allowed; null until
     * setActiveGroups runs.
     */
    private Set<String> activeGroups;
    private Menu add;
    /**
     * Its user data holds the button the menu was opened on, set in showMenu.
     */
    private MenuItem del;
    private MenuItem edit;
    private VBox selection;
    /**
     * Handler saved from the old menu in init and installed on the new one, so group entries keep
     * firing the same action after a reload.
     */
    private EventHandler<ActionEvent> rememberAction = null;
    /**
     * Lookup by name used only during init to carry panes and selected lines over; cleared again
     * at the end.
     */
    private Map<String,Group> rememberGroups = null;
    
    /** Currently selected line */
    private int actSelectionLine;
    
// methods ========================================================================    

    public void init( Map<String,String> config) {
        if (menu != null) {
            log.debug("refresh group info, remember menu action");
            rememberAction = menu.getOnAction();
            menu = null;
        }
        if (groups != null) {
            rememberGroups = new HashMap<>();
            for (Group grp : groups) {
                rememberGroups.put( grp.getName(), grp);
            }
        }
        groups = new ArrayList<>();
        for (int i = 0; i < MAX_GROUPS; i++) {
            try {
                String name = config.get("G"+i);
                String sql = config.get("S"+i);
                // Line breaks are stored as '¶' in the config; this undoes the conversion
                // serialize applies.
                if (sql != null) sql = sql.replaceAll("¶", "\r\n");
                String format = config.get("F"+i);
                String header = config.get("T"+i);
                String connect = config.get("D"+i);
                int color = Integer.parseInt(config.get("C"+i));
                int icon = Integer.parseInt(config.get("I"+i)); 
                Group g = new Group( name, sql, format, header, connect, icon, color);

                // found it, move button
                Group grp;
                // Matching is by name, so a renamed group gets no pane here.
                if (rememberGroups != null && (grp = rememberGroups.get(name)) != null) {
                    log.debug("connect new group to existing panel.");
                    g.setPane( grp.getPane());
                    g.setSelectedLine(grp.getSelectedLine());
                }
                
                groups.add(g);
            } catch (NumberFormatException exn) {
                log.debug("Incomplete group skipped: "+i);
            } catch (Exception ex) {
                log.info("Error loading group: "+ex);
            }
        }
        rememberGroups = null;
    }

    /** Converts the config to a string.
     * 
     * @return Serialized group configuration.
     */
    public String serialize() {
        // Writes one "key=value\r\n" line per field, for example "G0=Start\r\nC0=3\r\n".
        StringBuilder buf = new StringBuilder(1000);
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            // Deleted groups are skipped, but the index stays the list position, so the numbering
            // can have gaps, which init tolerates.
            if (!group.isDeleted()) {
                String name = group.getName();
                if (name.isEmpty()) name = "no name";
                addBufferItem(buf, "G", i, name);
                // \R matches any line break, so CRLF, LF and CR all become '¶'.
                addBufferItem(buf, "S", i, group.getSql().replaceAll("\\R", "¶"));
                addBufferItem(buf, "F", i, group.getFormatString());
                addBufferItem(buf, "T", i, group.getHeaderLine());
                addBufferItem(buf, "D", i, group.getDbConnect());
                addBufferItem(buf, "C", i, Integer.toString(group.getColorNo()));
                addBufferItem(buf, "I", i, Integer.toString(group.getIconNo()));
            }
        }
        
        String groupConfig = buf.toString();
        log.debug("Save group config: "+groupConfig);
        
        return groupConfig;
    }

    private void addBufferItem( StringBuilder buf, String part, int index, String value) {
            buf.append(part);
            buf.append(index);
            buf.append("=");
            buf.append(value);
            buf.append("\r\n");
    }

    /**
     * When dbLookup is non-empty, the first line returned by the database becomes the selected
     * group's chosen line. Then every group's header-to-value map is merged into result.
     */
    public void addActItems( Map<String, String> result, String groupName, String dbLookup) {
        log.debug("update items: "+groupName+", Lookup: "+dbLookup);
        if (!dbLookup.isEmpty()) {
            try {
                // An empty response splits into one empty element, so closeSelection("") clears
                // the current selection.
                String[] dbLines = Connect.getInstance().getGroupInfo( groupName, dbLookup, "", "").split("\\R");
                if (dbLines.length > 0) {
                    closeSelection(dbLines[0]);
                }
            } catch (DropZoneError ex) {
                // ignore error and do nothing
            }
        }  
        
        // Groups are merged in list order, so a later group overwrites earlier values stored under
        // the same header.
        for (Group group : groups) {
            group.addActItems(result);
        }
    }
    
    public void setSelectionPane( VBox selection) {
        this.selection = selection;
    }
    
    /**
     * Needs a non-null selectedGroup and selection box. Blank lines are not listed.
     */
    public void updateSelection( String lines) {
        String[] lineArray = lines.split("\\R");
        selection.getChildren().clear();
        for (String line : lineArray) {
            if (!line.isEmpty()) {
                Region item = selectedGroup.formatLine( line);
                selection.getChildren().add(item);            
            }
        }
        actSelectionLine = 0;
        // Stepping up from index 0 stays at 0, so this only highlights the first item.
        changeSelection(true);
    }
    
    /**
     * Null and "" both clear the selected group's line; any other line is stored, parsed, and
     * shown as the single item.
     */
    public void closeSelection( String line) {
        if (line == null) line = "";
        selection.getChildren().clear();
        if (line.isEmpty()) {
            selectedGroup.clearSelectedLine();
        } else {
            selectedGroup.setSelectedLine(line);
            Region item = selectedGroup.formatLine(line);
            selection.getChildren().add(item);            
        }
        endSelectionMode();
    }
    
    public void acceptFirstSelection() {
        if ( selection.getChildren().isEmpty()) {
            selection.getChildren().clear();
            selectedGroup.clearSelectedLine();
        } else {
            // Takes the highlighted item, not necessarily the first. The cast holds because
            // formatLine(line) returns a Pane.
            Pane item = (Pane)selection.getChildren().get(actSelectionLine);
            String line = (String)(item.getUserData());
            closeSelection(line);
        }
        endSelectionMode();        
    }
    
    /**
     * A group named exactly "Start" wins. Otherwise the first group is used, and "" is returned
     * when there are none.
     */
    public String getDefaultGroup() {
        for (Group group : groups) {
            if (group.getName().equals("Start")) {
                log.debug("Default Start group activated.");
                return group.getName();
            }
        }
        
        if (groups.isEmpty()) {
            log.debug("No Groups available.");
            return "";
        }
        
        log.debug("First group activated: "+groups.get(0).getName());
        return groups.get(0).getName();
    }
    
    public void setActiveGroups( String activeGroups) {
        // Empty names from doubled or trailing commas are dropped, and duplicates collapse in the
        // set.
        String[] activeGroupList = activeGroups.split("\\,");
        this.activeGroups = new HashSet<>();        
        for (String group : activeGroupList) {
            if ( !group.isEmpty()) {
                this.activeGroups.add( group);
            }
        }
    }
    
    /**
     * Requires setActiveGroups to have run first.
     */
    public void addGroup( String newGroup) {
        activeGroups.add(newGroup);
    }
    
    public void deleteGroup( String delGroup) {
        activeGroups.remove(delGroup);
    }
    
    /**
     * This runs after getMenu, so the choice made here replaces the count-based delete state set
     * there. HBox sources get delete disabled; any other node is stored as the target.
     */
    public void showMenu(Node sourceButton, double xPos, double yPos) {
        ContextMenu ctxmenu = getMenu();
        if (sourceButton instanceof HBox) {
            del.setDisable(true);
        } else {
            del.setDisable(false);
            del.setUserData(sourceButton);
        }
        ctxmenu.show( sourceButton, xPos, yPos);
    }
    
    /**
     * Iteration order of the HashSet is unspecified, so the name order may differ from the input.
     */
    public String getActiveGroups() {
        StringBuilder buf = new StringBuilder();
        boolean isNext = false;
        for (String grp : activeGroups) {
            if ( isNext) {
                buf.append(",");
            } else {
                isNext = true;
            }
            buf.append(grp);
        }
        return buf.toString();
    }
    
    public ContextMenu getMenu() {
       if (menu == null) {
           menu = new ContextMenu();
           menu.setOnAction(rememberAction);
       }
       
       // Items are rebuilt whenever the list is empty, which is the case after updateGroups clears
       // them.
       if (menu.getItems().isEmpty()) {
           this.del = new MenuItem(Dropzone.getString("ccfgdelete"));
           this.add = new Menu( Dropzone.getString("ccfgadd"));
           this.edit = new MenuItem(Dropzone.getString("ccfgEdit"));
           edit.setOnAction((ActionEvent e) -> {
               GroupConfig groupConfig = new GroupConfig(Dropzone.getStage());
               groupConfig.showAndWait();
           });
           for (Group g : groups) {
               MenuItem gm = new MenuItem(g.getName());
               gm.setUserData(g.getName());
               // Each group entry forwards to the menu's shared handler, which can read the group
               // name from the item's user data.
               gm.setOnAction((ActionEvent e) -> {
                   menu.getOnAction().handle(e);
               });
               add.getItems().add(gm);
           }
           menu.getItems().addAll( del, edit, add);
       }
       // deactivate items in sub menu
       for (MenuItem mi : add.getItems()) {
           // Groups already active cannot be added again.
           mi.setDisable(activeGroups.contains(mi.getText()));
       }
       // Delete is disabled when fewer than two groups are active.
       del.setDisable(activeGroups.size() < 2  );
       
       return menu;
    }

    public Group getSelected() {
        return selectedGroup;
    }

    public String getSelectedName() {
        if (selectedGroup != null) {
            return selectedGroup.getName();
        } else {
            return "";
        }
    }
    
    public boolean hasSelectedSql() {
        if (selectedGroup != null) {
            return selectedGroup.hasSql();
        } else {
            return false;
        }
    }

    public List<Group> getGroups()
    {
        return groups;
    }

    /** Clones the Groups.
     * 
     * @return New list with new clone of each Group. 
     */
    public List<Group> cloneGroups() {
        // Each clone shares its source's format and header arrays, as the copy constructor does.
        List<Group> clones = new ArrayList<>(groups.size());
        for (Group group : groups)
        {
            clones.add (new Group(group));
        }
        return clones;
    }

    /** Sets all new groups.
     * 
     * @param groups New list of groups.
     */
    public void updateGroups( List<Group> groups) {
        // Takes the caller's list itself and selects its first group, or null when the list is
        // empty.
        this.groups = groups;

        if ( !groups.isEmpty()) {
            selectedGroup = groups.get(0);
        } else {
            selectedGroup = null;
        }
        
        // Clearing the items makes the next getMenu rebuild the submenu from the new groups.
        if (menu != null) {
            if (menu.getItems() != null) {
                menu.getItems().clear();
            }
        }
    }
    
    public List<String> getGroupNames()
    {
        List<String> names = new ArrayList<>(groups.size());
        for (Group group : groups)
        {
            names.add(group.getName());
        }
        return names;
    }

    /**
     * Leaves selection mode, then restyles each group that has a pane. The matching group becomes
     * selected, has its chosen line cleared, and gets a white background. All others get their
     * color from ColorManager. Every pane gets a fresh 35x35 icon, using the active variant for
     * the selected group.
     */
    public void activateButton(Pane button) {
        endSelectionMode();
        if (groups != null) {

            for (Group g : groups) {
                if (g.getPane() == null) continue;
                boolean active = button == g.getPane();
                if (active) {
                    selectedGroup = g;
                    // Passing null clears the newly selected group's line and empties the
                    // selection box.
                    closeSelection(null);
                    log.debug("Activate group: "+g.getName());
                    
                    // The check keeps the style class from being added twice on repeated
                    // activation.
                    if ( !g.getPane().getStyleClass().contains("selected-group")) {
                        g.getPane().getStyleClass().add("selected-group");
                    }
                    g.getPane().setStyle("-fx-background-color: #ffffff");
                } else {
                    g.getPane().getStyleClass().remove("selected-group");
                    g.getPane().setStyle("-fx-background-color: #" + ColorManager.getInstance().getColor(g.getColorNo()));
                }
                
                ImageView icon = IconManager.getInstance().getIcon(g.getIconNo(), active);
                        
                icon.setFitHeight(35);
                icon.setFitWidth(35);
                g.getPane().getChildren().clear();
                g.getPane().getChildren().add(icon);
            }
        }
    }
    
    public void startSelectionMode() {
        actSelectionLine = 0;
        Dropzone.getMainController().showTiles(false);
    }
    
    public void endSelectionMode() {
        Dropzone.setManualEntryText("");
        Dropzone.getMainController().showTiles(true);
    }    
    
    /**
     * Moves the highlight by one and clamps at both ends. Example: with three items and the
     * highlight at index 2, stepping down stays at 2.
     */
    public void changeSelection(boolean stepUp) {
        if (selection.getChildren().isEmpty()) return;
        Node node = selection.getChildren().get(actSelectionLine);
        if ( node != null) node.setStyle("-fx-background-color: #ffffff");        
        if (stepUp) {
            if (actSelectionLine > 0) --actSelectionLine;
        } else {
            int max = selection.getChildren().size();
            ++actSelectionLine;
            if (actSelectionLine >= max) --actSelectionLine;
        }
        node = selection.getChildren().get(actSelectionLine);
        if ( node != null) node.setStyle("-fx-background-color: #f0f0f0");
    }
    
    /**
     * Moves to the nearest group in the chosen direction that has a pane, skipping paneless ones.
     * At either end it does nothing and does not wrap. If the selected group is not in the list,
     * nothing happens.
     */
    public void changeGroup(boolean stepRight) {
        if (groups != null) {
            int cnt = groups.size();
            for (int i = 0; i < cnt; i++) {
                Group g = groups.get(i);
                if (g == selectedGroup) {
                    if ( stepRight) {
                        while (true) {
                            ++i;
                            if ( i >= cnt) return;
                            g = groups.get(i);
                            if (g.getPane() != null) break;
                        }
                        activateButton(g.getPane());
                    } else {
                        while (true) {
                            --i;
                            if ( i < 0) return;
                            g = groups.get(i);
                            if (g.getPane() != null) break;
                        }
                        activateButton(g.getPane());
                    }
                    return;
                }
            }
            return;
        }
    } 
    
    /**
     * True only when groups are loaded and more than one name is active.
     */
    public boolean hasGroups() {
        return (groups != null && activeGroups.size() > 1);
    }

    /**
     * Does nothing when no group is selected or the requested group is already selected; otherwise
     * it activates the pane of each group with that name.
     */
    public void activateGroup(String groupName) {
        if ( selectedGroup != null && !groupName.equals(selectedGroup.getName())) {
            for (Group g : groups) {
                if (g.getName().equals(groupName)) {
                   activateButton(g.getPane());
                }
            }    
        }       
    }
}

/*
 * Holds one configurable group: its SQL text, display format lines, column headers, database
 * connection, icon and color numbers, and the line the user picked from it. The constructor splits
 * the format on '|' and the headers on ',', and the getters join them back the same way so the
 * group can be serialized. setSelectedLine maps the columns of a '¶'-separated result line onto
 * the headers, and addActItems later copies that map out. formatLine renders such a line as a
 * clickable pane by filling {n} placeholders, and a click hands the line to the GroupInfo
 * singleton.
 */
package de.velrovo.dropzone.groups;

import de.velrovo.dropzone.Dropzone;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Group implementation, containing all informations.
 */
public class Group {

// static ======================================================================

    private static final Logger log = LogManager.getLogger(Group.class.getName());

// attributes ==================================================================

    private int iconNo;
    /**
     * Passed to ColorManager by GroupInfo to pick the button background, as iconNo is passed to
     * IconManager.
     */
    private int colorNo;
    /**
     * Only flipped by toggleDeleted; GroupInfo.serialize leaves deleted groups out of the saved
     * config.
     */
    private boolean deleted;
    
    private String name;
    /**
     * Constructors store "" for null, so hasSql can call isEmpty without a null check.
     */
    private String sql;
    /**
     * One entry per rendered display line, each of which may hold {n} placeholders that refer to
     * column n of a line.
     */
    private String[] format;
    /**
     * Position i names column i of a '¶'-separated line and serves as the key in actItems.
     */
    private String[] header;
    /**
     * Pane used as this group's button; GroupInfo.init hands it to the rebuilt group with the same
     * name after a reload.
     */
    private Pane button;
    
    /** Tracking name of group, necessary after renaming */
    private final String initialName;
    
    /** Currently selected line for this group. */
    private String selectedLine = "";
    
    /** Map of selected line, keyed by header. */ 
    private Map<String,String> actItems = new HashMap<>();
    
    private String dbConnect;

// constructors ================================================================    

    public Group(String name, String sql, String format, String header, String dbConnect, int iconNo, int colorNo) {
        log.debug("Create new group: "+name);
        
        this.name = name;
        
        this.sql = sql == null ? "" : sql;
        
        // Example: "{0} | {1}" splits into "{0} " and " {1}", which trim then turns into "{0}" and
        // "{1}".
        this.format = (format == null ? new String[0] : format.split("\\|"));
        // Trims the array in place, so stray blanks around separators do not end up in the
        // rendered text or in header keys.
        trim(this.format);
        
        this.header = (header == null ? new String[0] : header.split(","));
        trim(this.header);
        
        this.dbConnect = (dbConnect == null ? "" : dbConnect);
        
        this.iconNo = iconNo;
        this.colorNo = colorNo;
        
        this.deleted = false;
        
        // Fixed at construction, so it keeps the old name after setName renames the group.
        this.initialName = name;
    }
    
    public Group() {
        this.name = "";
        
        this.sql = "";
        
        this.format = new String[0];
        
        this.header = new String[0];
        
        this.dbConnect = "";
        
        this.iconNo = 0;
        this.colorNo = 0;
        this.deleted = false;
        
        this.initialName = "";
    }

    /**
     * The format and header arrays are shared by reference, so changing their elements affects
     * both groups, while setFormat or setHeader replace only this one's array. The pane and the
     * selection are not copied, and initialName becomes the source's current name.
     */
    public Group(Group clone) {
        log.debug("Clone group: "+clone.name);
        
        this.name = clone.name;
        
        this.sql = clone.sql;
        
        this.format = clone.format;
        
        this.header = clone.header;
        
        this.dbConnect = clone.dbConnect;
                
        this.iconNo = clone.iconNo;
        this.colorNo = clone.colorNo;
        this.deleted = clone.deleted;
        
        this.initialName = clone.name;
    }
    
// methods =====================================================================       
    
    @Override
    public String toString() {
        return name;
    }
    
// getter/setter ================================================================ 

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
    public String getInitialName() {
        return initialName;
    }
    
    public void setDbConnect(String dbConnect) {
        this.dbConnect = dbConnect;
    }
    
    public String getDbConnect() {
        return dbConnect;
    }
    
    public void setSql(String sql) {
        this.sql = sql;
    }    
    
    public String getSql() {
        return sql;
    }

    public boolean hasSql() {
        return !sql.isEmpty();
    }
    
    /**
     * Joins with "|", the separator the constructor splits on, so serialize and a later init give
     * back the same entries.
     */
    public String getFormatString() {
        return join(format, "|");
    }
    
    public String[] getFormat() {
        return format;
    }
    
    public void setFormat(String[] lines) {
        this.format = lines;
    }
    
    public void clearSelectedLine() {
        selectedLine = "";
        actItems.clear();
    }
    
    public String getSelectedLine() {
        return selectedLine;
    }
    
    public String[] getHeaders() {
        return header;
    }
    
    public String getHeaderLine() {
        return join(header, ",");
    }
    
    public void setHeader(String[] headers) {
        this.header = headers;
    }
    
    public void toggleDeleted() {
        this.deleted = !deleted;
    }
    
    public boolean isDeleted() {
        return deleted;
    }
    
    /**
     * Example: headers {"id","name"} and line "7" give id=7 and name="". Columns beyond the header
     * count are ignored.
     */
    public void setSelectedLine( String line) {
        this.selectedLine = line;
        this.actItems.clear();
        
        // String.split drops trailing empty fields, so missing trailing columns fall back to "" in
        // the next step.
        String[] columns = line.split("¶");
        for (int i = 0; i < header.length; i++) {
            
            String value = (i >= columns.length ? "" : columns[i]);
            actItems.put(header[i], value);
        }
    }
    
    /**
     * Existing keys in result are overwritten by this group's values for the same header name.
     */
    public void addActItems( Map<String,String> result) {
        if ( actItems != null) result.putAll(actItems); 
    }
    
    public void setIconNo( int iconNo) {
        this.iconNo = iconNo;
    }
    
    public int getIconNo() {
        return iconNo;
    }
    
    public void setColorNo( int colorNo) {
        this.colorNo = colorNo;
    }
    
    public int getColorNo() {
        return colorNo;
    }
    
    public void setPane(Pane pane) {
        button = pane;
    }
    
    public Pane getPane() {
        return button;
    }
    
    public Region formatLine( String line) {
        return formatLine(line, false, format);
    }
    
    /**
     * Example: the format line "{0} - {1}" applied to "7¶Bob" gives the label "7 - Bob". An index
     * out of range (including a negative one) gives "", and a brace with non-numeric contents
     * loses only its '{'.
     */
    public Region formatLine( String line, boolean withScroll, String[] format) {
        String[] columns = line.split("¶");
        log.debug("format group ("+columns.length+") : "+line );
        
        Pane root = new Pane();
        // The raw line is kept as user data; the click handler and GroupInfo.acceptFirstSelection
        // read it back from the pane.
        root.setUserData(line);
        root.setOnMouseClicked( (MouseEvent e) -> {
            // Stores the clicked line on this group, then lets GroupInfo show it as the chosen
            // line and leave selection mode.
            this.selectedLine = (String)(((Pane)e.getSource()).getUserData()); 
            GroupInfo.GI.closeSelection(selectedLine);            
        });
        
        VBox lines = new VBox();
        lines.setSpacing(3);
        lines.setLayoutX(5);

        for (String parts : format) {
            int col = 0;
            int pos = 0; // the inserted column text is not scanned again
            // replace each {n} placeholder by column n of the line
            while ((col=parts.indexOf('{', pos)) >= 0) {
                int end = parts.indexOf('}', col);
                // A '{' with no closing '}' ends the scan, so the rest of that format line is
                // shown literally.
                if (end < 0) break;
                try {
                    int id = Integer.parseInt(parts.substring(col+1, end));
                    String text;
                    if (id >= 0 && id < columns.length) {
                        text = columns[id];
                    } else {
                        text = "";
                    }
                    parts = parts.substring(0, col) + text + parts.substring(end+1);
                    // Scanning resumes after the inserted text, so a '{' inside column data is
                    // never expanded.
                    pos = col + text.length();
                } catch (NumberFormatException ex) {
                    // Example: "{x}" becomes "x}"; scanning resumes at the former brace position.
                    parts = parts.substring(0, col) + parts.substring(col+1);
                    pos = col;
                }
            }
            Label oneLine = new Label(parts);
            lines.getChildren().add(oneLine);    
        }
        
        Separator separator = new Separator();
        // The separator width tracks the small stage width minus 15, so each item spans the narrow
        // window.
        separator.setMinWidth(Dropzone.smallStage-15);
        separator.setMaxWidth(Dropzone.smallStage-15);
        lines.getChildren().add(separator);
        root.getChildren().add(lines);   
       
        root.getStyleClass().add("dzSelectionItem"); 
        
        // The scroll variant never shows a horizontal bar; GroupInfo only calls the plain
        // overload, which returns the Pane itself.
        if (withScroll) {
            ScrollPane scroll = new ScrollPane();
            scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            scroll.setContent(root);
            return scroll;
        } else {
            return root;
        }
    }
    
// internal ====================================================================
    
    private void trim( String[] items) {
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
    }
    
    /**
     * An empty array yields "". The delimiter goes only between items, so a single item is
     * returned unchanged.
     */
    private String join(String[] items, String delimiter) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) buf.append(delimiter);
            buf.append(items[i]);
        }
        return buf.toString();
    }
}

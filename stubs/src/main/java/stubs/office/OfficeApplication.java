/*
 * Stand-in for the Office programs Word, Excel and PowerPoint (ProgIDs
 * Word.Application, Excel.Application, PowerPoint.Application) as the Dropzone
 * analyzers drive them: open a document and read its built-in properties and,
 * for Word, form fields, headers, content controls and text. The documents are
 * read with Apache POI.
 */
package stubs.office;

public class OfficeApplication {

    public void DisplayAlerts(boolean value) {
        // no window, no alerts
    }

    public void Visible(boolean value) {
        // no window to show
    }

    public Documents Documents() {
        return new Documents();
    }

    public Documents Workbooks() {
        return new Documents();
    }

    public Documents Presentations() {
        return new Documents();
    }

    public void Quit() {
        // nothing stays open
    }

    public void Quit(int saveChanges) {
        // nothing stays open
    }

    /** the open documents of the program */
    public static class Documents {

        public OfficeDocument Open(String path) throws Exception {
            return new OfficeDocument(path);
        }

        public OfficeDocument Open(String path, boolean readOnly, boolean untitled, boolean withWindow) throws Exception {
            return new OfficeDocument(path);
        }
    }
}

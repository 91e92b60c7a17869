/*
 * Stand-in for an open Office document (see OfficeApplication): its built-in
 * properties, and for Word documents the form fields, the headers of the first
 * section, the content controls and the text, read with Apache POI.
 */
package stubs.office;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSDT;

public class OfficeDocument {

    private static final int TEXT = 4;
    private static final int DATE = 3;
    private static final int NUMBER = 1;
    private static final Pattern FIELD_NAME = Pattern.compile("<w:ffData>\\s*<w:name w:val=\"([^\"]*)\"");

    private final List<Item> properties = new ArrayList<>();
    private final List<Item> formFields = new ArrayList<>();
    private final List<Item> headers = new ArrayList<>();
    private final List<Item> contentControls = new ArrayList<>();
    private String text = "";

    OfficeDocument(String path) throws Exception {
        File file = new File(path);
        boolean word = path.toLowerCase().endsWith(".doc") || path.toLowerCase().endsWith(".docx");
        if (FileMagic.valueOf(file) == FileMagic.OOXML) {
            try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ)) {
                readProperties(new POIXMLProperties(pkg));
            }
            if (word) {
                readWord(file);
            }
        } else {
            try (POIFSFileSystem fs = new POIFSFileSystem(file, true)) {
                readProperties(fs);
            }
            // For a .doc file, form fields and content controls are never read, so those
            // collections stay empty, unlike in Word.
            if (word) {
                try (InputStream in = new FileInputStream(file); HWPFDocument doc = new HWPFDocument(in);
                        WordExtractor extractor = new WordExtractor(doc)) {
                    text = extractor.getText();
                    // A .doc yields at most one header entry holding the whole header story, while
                    // a section's Headers collection in Word always has three.
                    String header = doc.getHeaderStoryRange() == null ? "" : doc.getHeaderStoryRange().text().trim();
                    if (!header.isEmpty()) {
                        headers.add(range(header));
                    }
                }
            }
        }
    }

    /**
     * Properties without a value are left out, so Count covers only set ones; Word's
     * BuiltInDocumentProperties always holds the full built-in set.
     */
    private void property(String name, int type, Object value) {
        if (value != null) {
            properties.add(new Item().with("Name", name).with("Type", type).with("Value", value));
        }
    }

    private void readProperties(POIXMLProperties props) {
        POIXMLProperties.CoreProperties core = props.getCoreProperties();
        POIXMLProperties.ExtendedProperties ext = props.getExtendedProperties();
        property("Title", TEXT, core.getTitle());
        property("Subject", TEXT, core.getSubject());
        property("Author", TEXT, core.getCreator());
        property("Last author", TEXT, core.getLastModifiedByUser());
        property("Template", TEXT, ext.getTemplate());
        property("Creation date", DATE, core.getCreated());
        property("Last save time", DATE, core.getModified());
        property("Number of pages", NUMBER, ext.getPages());
        property("Number of words", NUMBER, ext.getWords());
        property("Number of characters", NUMBER, ext.getCharacters());
        property("Company", TEXT, ext.getCompany());
        property("Content status", TEXT, core.getContentStatus());
        property("Document version", TEXT, core.getVersion());
    }

    private void readProperties(POIFSFileSystem fs) throws IOException {
        try {
            SummaryInformation si = (SummaryInformation) org.apache.poi.hpsf.PropertySetFactory.create(
                    fs.getRoot(), SummaryInformation.DEFAULT_STREAM_NAME);
            property("Title", TEXT, si.getTitle());
            property("Subject", TEXT, si.getSubject());
            property("Author", TEXT, si.getAuthor());
            property("Last author", TEXT, si.getLastAuthor());
            property("Template", TEXT, si.getTemplate());
            property("Creation date", DATE, si.getCreateDateTime());
            property("Last save time", DATE, si.getLastSaveDateTime());
            property("Number of pages", NUMBER, si.getPageCount());
            property("Number of words", NUMBER, si.getWordCount());
            property("Number of characters", NUMBER, si.getCharCount());
        } catch (Exception ex) {
            // no summary information
        }
        try {
            DocumentSummaryInformation dsi = (DocumentSummaryInformation) org.apache.poi.hpsf.PropertySetFactory
                    .create(fs.getRoot(), DocumentSummaryInformation.DEFAULT_STREAM_NAME);
            property("Company", TEXT, dsi.getCompany());
            property("Content status", TEXT, dsi.getContentStatus());
            property("Document version", TEXT, dsi.getDocumentVersion());
        } catch (Exception ex) {
            // no document summary information
        }
    }

    private void readWord(File file) throws IOException {
        try (InputStream in = new FileInputStream(file); XWPFDocument doc = new XWPFDocument(in);
                XWPFWordExtractor extractor = new XWPFWordExtractor(doc)) {
            text = extractor.getText();
            XWPFHeaderFooterPolicy policy = doc.getHeaderFooterPolicy();
            if (policy != null) {
                for (XWPFHeader header : new XWPFHeader[] {policy.getDefaultHeader(), policy.getFirstPageHeader(),
                        policy.getEvenPageHeader()}) {
                    headers.add(range(header == null ? "" : header.getText().replace('\n', '\r'))); // Word ends paragraphs with CR
                }
            }
            // Only top-level body elements are scanned, so form fields and content controls inside
            // tables are not listed, unlike in Word.
            for (IBodyElement element : doc.getBodyElements()) {
                if (element instanceof XWPFSDT) {
                    XWPFSDT sdt = (XWPFSDT) element;
                    contentControls.add(new Item().with("Tag", sdt.getTag()).with("Range", range(sdt.getContent().getText())));
                } else if (element instanceof XWPFParagraph) {
                    readFormFields((XWPFParagraph) element);
                }
            }
        }
    }

    /** legacy form fields: the name in the field's begin, the result between separate and end */
    private void readFormFields(XWPFParagraph paragraph) {
        String name = null;
        StringBuilder result = null;
        for (XWPFRun run : paragraph.getRuns()) {
            String xml = run.getCTR().xmlText();
            Matcher matcher = FIELD_NAME.matcher(xml);
            if (matcher.find()) {
                name = matcher.group(1);
            } else if (name != null && xml.contains("w:fldCharType=\"separate\"")) {
                result = new StringBuilder();
            } else if (name != null && xml.contains("w:fldCharType=\"end\"")) {
                formFields.add(new Item().with("Name", name).with("Result", result == null ? "" : result.toString()));
                name = null;
                result = null;
            } else if (result != null && run.text() != null) {
                result.append(run.text());
            }
        }
    }

    private static Item range(String text) {
        return new Item().with("Range", new Item().with("Text", text));
    }

    public Collection BuiltInDocumentProperties() {
        return new Collection(properties);
    }

    public Collection FormFields() {
        return new Collection(formFields);
    }

    public Collection ContentControls() {
        return new Collection(contentControls);
    }

    /**
     * Always exactly one section, whereas Word lists every section of the document.
     */
    public Collection Sections() {
        return new Collection(List.of(new Item().with("Headers", new Collection(headers))));
    }

    public Item Content() {
        return new Item().with("Text", text);
    }

    public void Close() {
        // read only: nothing to save
    }

    public void Close(int saveChanges) {
        // read only: nothing to save
    }

    /** a COM collection: Count and Item(1..Count) */
    public static class Collection {

        private final List<Item> items;

        Collection(List<Item> items) {
            this.items = items;
        }

        public int Count() {
            return items.size();
        }

        public Item Item(int index) {
            return items.get(index - 1);
        }
    }

    /** a COM object with named read-only properties */
    public static class Item {

        private final java.util.Map<String, Object> values = new java.util.HashMap<>();

        Item with(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Object Name() {
            return values.get("Name");
        }

        public Object Type() {
            return values.get("Type");
        }

        public Object Value() {
            return values.get("Value");
        }

        public Object Result() {
            return values.get("Result");
        }

        public Object Tag() {
            return values.get("Tag");
        }

        public Object Range() {
            return values.get("Range");
        }

        public Object Text() {
            return values.get("Text");
        }

        public Object Headers() {
            return values.get("Headers");
        }
    }
}

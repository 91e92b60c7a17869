/*
 * Stand-in for services of the ELO desktop client: OCR (handed on to Debian's
 * tesseract), barcode reading (handed on to zxing, PDFs rendered with pdfbox)
 * and the SQL group lookups (JDBC, H2 as the driver on the class path).
 */
package stubs.elo;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

class ClientServices {

    private static final Logger log = LogManager.getLogger(ClientServices.class.getName());

    /** the text tesseract reads from that page of the image file, null when there is no such page */
    static String ocr(File image, int page) {
        File pageFile = null;
        try (ImageInputStream in = ImageIO.createImageInputStream(image)) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            if (page >= reader.getNumImages(true)) {
                return null;
            }
            pageFile = File.createTempFile("ocr", ".png");
            ImageIO.write(reader.read(page), "png", pageFile);
            Process process = new ProcessBuilder("tesseract", pageFile.getPath(), "stdout", "-l", "eng")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return process.waitFor() == 0 ? text.trim() : null;
        } catch (IOException ex) {
            log.warn("OCR of " + image + " failed: " + ex);
            return null;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (pageFile != null) {
                pageFile.delete();
            }
        }
    }

    /** the barcodes of an image, or of page 1 of a PDF */
    static List<String> barcodes(File file) throws IOException {
        BufferedImage image;
        if (file.getName().toLowerCase().endsWith(".pdf")) {
            try (PDDocument doc = Loader.loadPDF(file)) {
                image = new PDFRenderer(doc).renderImageWithDPI(0, 200);
            }
        } else {
            image = ImageIO.read(file);
        }
        List<String> codes = new ArrayList<>();
        if (image == null) {
            return codes;
        }
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        try {
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(bitmap, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE))) {
                codes.add(result.getText());
            }
        } catch (NotFoundException ex) {
            // no barcode on the page
        }
        return codes;
    }

    /** runs the query on the JDBC URL with the input bound to each "?"; rows as lines, columns joined by ¶ */
    static String query(String url, String sql, String input) throws SQLException {
        StringBuilder lines = new StringBuilder();
        try (Connection con = DriverManager.getConnection(url); PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 1; i <= stmt.getParameterMetaData().getParameterCount(); i++) {
                stmt.setString(i, input);
            }
            try (ResultSet rows = stmt.executeQuery()) {
                int columns = rows.getMetaData().getColumnCount();
                while (rows.next()) {
                    for (int col = 1; col <= columns; col++) {
                        lines.append(col > 1 ? "¶" : "").append(rows.getString(col) == null ? "" : rows.getString(col));
                    }
                    lines.append("\r\n");
                }
            }
        }
        return lines.toString();
    }
}

package kd.bos.fileservice.impl;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.watermark.WatermarkParameter;

/**
 * Stand-in for the host platform's watermark service: stamps text and/or a picture on images (Java2D), PDFs
 * (PDFBox) and text files (turned into a PDF); other types are left as they are.
 */
public class WatermarkService {

    private static final PDFont PDF_FONT = PDType1Font.HELVETICA;

    /** Type 1 needs text (blank counts), 2 a picture, 3 both. */
    public boolean checkValid(InputStream image, String text, int type) {
        return type == 1 ? text != null : type == 2 ? image != null : type == 3 && text != null && image != null;
    }

    /** Replaces the RESULT stream of {@code result} by the watermarked content. */
    public void addWatermark(Map<String, Object> result, String fileName, WatermarkParameter p) throws IOException {
        String key = PreviewParams.RESULT.getEnumName();
        if (!(result.get(key) instanceof InputStream) || fileName == null) {
            return;
        }
        byte[] src;
        try (InputStream in = (InputStream) result.get(key)) {
            src = in.readAllBytes();
        }
        result.put(key, new ByteArrayInputStream(src)); // stays readable should stamping fail
        String type = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        int kind = p.getType() == null ? 0 : p.getType();
        String text = kind != 2 ? p.getText() : null;
        byte[] picture = kind != 1 && p.getImage() != null ? p.getImage().readAllBytes() : null;
        byte[] out;
        if (List.of("png", "jpg", "jpeg", "bmp", "gif").contains(type)) {
            out = stampImage(src, "jpeg".equals(type) ? "jpg" : type, text, picture, p);
        } else if ("pdf".equals(type) || "txt".equals(type)) {
            Object cs = result.get(PreviewParams.CHARSET.getEnumName());
            Charset charset = cs instanceof String && Charset.isSupported((String) cs)
                    ? Charset.forName((String) cs) : StandardCharsets.UTF_8;
            try (PDDocument doc = "pdf".equals(type) ? PDDocument.load(src)
                    : textToPdf(new String(src, charset).replace("\uFEFF", ""))) {
                out = stampPdf(doc, text, picture, p);
            }
        } else {
            return;
        }
        result.put(key, new ByteArrayInputStream(out));
    }

    private static byte[] stampImage(byte[] src, String format, String text, byte[] picture, WatermarkParameter p)
            throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(src));
        if (img == null) {
            return src;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        boolean opaque = "jpg".equals(format) || "bmp".equals(format);
        BufferedImage canvas = new BufferedImage(w, h, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha(p)));
        g.rotate(Math.toRadians(p.getRotation()), w / 2.0, h / 2.0);
        if (text != null) {
            int size = Math.max(1, p.getSize());
            g.setColor(p.getColor());
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
            FontMetrics fm = g.getFontMetrics();
            // tiled over three times the canvas, so the rotated corners are covered too
            for (int y = -h; y < 2 * h; y += fm.getHeight() + 4 * size) {
                for (int x = -w; x < 2 * w; x += fm.stringWidth(text) + 4 * size) {
                    g.drawString(text, x, y);
                }
            }
        }
        BufferedImage pic = picture == null ? null : ImageIO.read(new ByteArrayInputStream(picture));
        if (pic != null) {
            g.drawImage(pic, (w - pic.getWidth()) / 2, (h - pic.getHeight()) / 2, null);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        return ImageIO.write(canvas, format, out) ? out.toByteArray() : src;
    }

    /** Stamps every page in append mode and answers the saved document. */
    private static byte[] stampPdf(PDDocument doc, String text, byte[] picture, WatermarkParameter p) throws IOException {
        String safe = text == null ? "" : encodable(text);
        PDImageXObject pic = picture == null ? null : PDImageXObject.createFromByteArray(doc, picture, "watermark");
        PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
        gs.setNonStrokingAlphaConstant(alpha(p));
        gs.setStrokingAlphaConstant(alpha(p));
        float size = Math.max(1, p.getSize());
        for (PDPage page : doc.getPages()) {
            PDRectangle box = page.getMediaBox();
            try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND,
                    true, true)) {
                cs.setGraphicsStateParameters(gs);
                if (!safe.isEmpty()) {
                    cs.setNonStrokingColor(p.getColor());
                    cs.beginText();
                    cs.setFont(PDF_FONT, size);
                    float stepX = PDF_FONT.getStringWidth(safe) / 1000 * size + 4 * size;
                    for (float y = box.getLowerLeftY(); y < box.getUpperRightY(); y += 5 * size) {
                        for (float x = box.getLowerLeftX(); x < box.getUpperRightX(); x += stepX) {
                            cs.setTextMatrix(Matrix.getRotateInstance(Math.toRadians(p.getRotation()), x, y));
                            cs.showText(safe);
                        }
                    }
                    cs.endText();
                }
                if (pic != null) {
                    cs.drawImage(pic, box.getLowerLeftX() + (box.getWidth() - pic.getWidth()) / 2,
                            box.getLowerLeftY() + (box.getHeight() - pic.getHeight()) / 2);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        return out.toByteArray();
    }

    /** Lays the text's lines out on A4 pages (10pt, 50pt margins), wrapping lines wider than the page. */
    private static PDDocument textToPdf(String content) throws IOException {
        PDRectangle a4 = PDRectangle.A4;
        List<String> lines = new ArrayList<>();
        for (String line : content.split("\r\n|\r|\n", -1)) {
            StringBuilder cur = new StringBuilder();
            float width = 0;
            for (char c : encodable(line).toCharArray()) {
                float cw = PDF_FONT.getStringWidth(String.valueOf(c)) / 100; // 1/1000 em at 10pt
                if (width + cw > a4.getWidth() - 100 && cur.length() > 0) {
                    lines.add(cur.toString());
                    cur.setLength(0);
                    width = 0;
                }
                cur.append(c);
                width += cw;
            }
            lines.add(cur.toString());
        }
        int perPage = (int) ((a4.getHeight() - 100) / 12);
        PDDocument doc = new PDDocument();
        for (int start = 0; start < lines.size(); start += perPage) {
            PDPage page = new PDPage(a4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDF_FONT, 10);
                cs.setLeading(12);
                cs.newLineAtOffset(50, a4.getHeight() - 50);
                for (String line : lines.subList(start, Math.min(lines.size(), start + perPage))) {
                    cs.showText(line);
                    cs.newLine();
                }
                cs.endText();
            }
        }
        return doc;
    }

    /** Replaces the characters standard Helvetica cannot encode by '?'. */
    private static String encodable(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        text.codePoints().forEach(cp -> {
            String ch = new String(Character.toChars(cp));
            try {
                PDF_FONT.encode(ch);
                sb.append(ch);
            } catch (IllegalArgumentException | IOException e) {
                sb.append('?');
            }
        });
        return sb.toString();
    }

    private static float alpha(WatermarkParameter p) {
        return Math.max(0f, Math.min(1f, p.getAlpha()));
    }
}

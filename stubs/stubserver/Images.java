// Test/development stand-in for the ticket server the app talks to: draws the logo, the ticket
// barcode and the line-plan PDF the stand-in hands out (fictional content, not the real service).
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

final class Images {
    private Images() {
    }

    private static int rgb(String hex, int dflt) {
        try {
            return Integer.parseInt(hex, 16);
        } catch (Exception e) {
            return dflt;
        }
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            return b.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A logo of the size the client asks for: the region's colour with an accent stripe. */
    static byte[] logo(int w, int h, String color, String accent) {
        w = Math.max(8, Math.min(w, 1024));
        h = Math.max(8, Math.min(h, 512));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int c = rgb(color, 0x1A6FB0), a = rgb(accent, 0xFFFFFF);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, (x > w / 8 && x < w / 8 + h / 2 && y > h / 4 && y < 3 * h / 4) || y > h - h / 8 ? a : c);
        return png(img);
    }

    /** A square 2D code drawn from the ticket's content (a stand-in for the real barcode). */
    static byte[] barcode(String content) {
        int n = 25, cell = 6;
        BufferedImage img = new BufferedImage(n * cell, n * cell, BufferedImage.TYPE_INT_RGB);
        long h = 1125899906842597L;
        for (char ch : content.toCharArray()) h = 31 * h + ch;
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                boolean finder = (x < 7 && y < 7) || (x >= n - 7 && y < 7) || (x < 7 && y >= n - 7);
                boolean on;
                if (finder) {
                    int fx = x >= n - 7 ? x - (n - 7) : x, fy = y >= n - 7 ? y - (n - 7) : y;
                    on = fx == 0 || fy == 0 || fx == 6 || fy == 6 || (fx >= 2 && fx <= 4 && fy >= 2 && fy <= 4);
                } else {
                    h ^= h << 13; h ^= h >>> 7; h ^= h << 17;
                    on = (h & 1) == 1;
                }
                for (int dy = 0; dy < cell; dy++)
                    for (int dx = 0; dx < cell; dx++) img.setRGB(x * cell + dx, y * cell + dy, on ? 0 : 0xFFFFFF);
            }
        return png(img);
    }

    /** A one-page PDF naming the plan. */
    static byte[] pdf(String org, String title) {
        String text = "BT /F1 18 Tf 60 760 Td (" + pdfText(title) + ") Tj 0 -28 Td /F1 12 Tf (" + pdfText(org) + ") Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        int[] off = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            off[i] = b.length();
            b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : off) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replaceAll("[^\\x20-\\x7e]", "?");
    }
}

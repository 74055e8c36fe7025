/*
 * Stand-in for the app's typesetting service (POST /as/pdf), for tests and local runs: answers a small plain PDF
 * (Courier, letter size, made with pdfbox) showing the text of each paragraph of the posted script.
 */
package com.taldevik.stub;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Typesetter {

    private static final Pattern PARA = Pattern.compile("<p\\b[^>]*?(?:/>|>(.*?)</p>)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");
    private static final int COLUMNS = 65, LINES = 46, SIZE = 12, LEADING = 14;

    /** The paragraphs' plain text, a blank line between paragraphs, wrapped at word breaks. */
    static List<String> lines(String html) {
        int body = html.toLowerCase().indexOf("<body");
        Matcher p = PARA.matcher(body < 0 ? html : html.substring(body));
        List<String> lines = new ArrayList<>();
        while (p.find()) {
            String text = p.group(1) == null ? "" : unescape(p.group(1).replaceAll("<[^>]*>", "")).replaceAll("\\s+", " ").trim();
            if (!lines.isEmpty()) lines.add("");
            StringBuilder line = new StringBuilder();
            for (String word : text.split(" ")) {
                while (word.length() > COLUMNS) {
                    if (line.length() > 0) lines.add(line.toString());
                    lines.add(word.substring(0, COLUMNS));
                    line.setLength(0);
                    word = word.substring(COLUMNS);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > COLUMNS) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    static byte[] pdf(String html) throws IOException {
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.COURIER);
        List<String> lines = lines(html);
        try (PDDocument doc = new PDDocument()) {
            for (int first = 0; first == 0 || first < lines.size(); first += LINES) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(font, SIZE);
                    cs.setLeading(LEADING);
                    cs.newLineAtOffset(72, page.getMediaBox().getHeight() - 72);
                    for (String line : lines.subList(first, Math.min(first + LINES, lines.size()))) {
                        cs.showText(printable(font, line));
                        cs.newLine();
                    }
                    cs.endText();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** Characters the standard font cannot show become "?". */
    private static String printable(PDType1Font font, String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            String c = s.substring(i, i + 1);
            try {
                font.encode(c);
                b.append(c);
            } catch (Exception e) {
                b.append('?');
            }
        }
        return b.toString();
    }

    private static String unescape(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String e = m.group(1), r = m.group();
            try {
                if (e.startsWith("#x")) r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                else if (e.startsWith("#")) r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
            } catch (RuntimeException ignored) {
            }
            if (!e.startsWith("#")) r = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">"
                    : e.equals("quot") ? "\"" : e.equals("apos") ? "'" : e.equals("nbsp") ? " " : r;
            m.appendReplacement(out, Matcher.quoteReplacement(r));
        }
        return m.appendTail(out).toString();
    }
}

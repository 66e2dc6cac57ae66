// Stand-in for com.artifex.mupdfdemo.MuPDFCore of the MuPDF viewer library, which no registry
// here serves. Only the members the app calls. It is no renderer: it reads the PDF file itself,
// takes the page count from the document's page tree (the /Count of its root /Pages object) and
// each page's size from its /MediaBox, and gives a plain white page of that shape.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {

    private static final Pattern ROOT = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern PAGES = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    private final int pageCount;
    /** Width and height of each page's media box, in page order of the file. */
    private final List<float[]> pageSizes = new ArrayList<float[]>();

    public MuPDFCore(Context context, String filename) throws Exception {
        String pdf = new String(Files.readAllBytes(new File(filename).toPath()), StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF-")) {
            throw new IOException("not a PDF file: " + filename);
        }
        Matcher root = ROOT.matcher(pdf);
        Matcher pages = root.find() ? PAGES.matcher(object(pdf, root.group(1))) : null;
        // A page tree kept in a compressed object stream is not found here and gives an
        // IOException, while MuPDF opens such files.
        Matcher count = pages != null && pages.find() ? COUNT.matcher(object(pdf, pages.group(1))) : null;
        if (count == null || !count.find()) {
            throw new IOException("no page tree in " + filename);
        }
        pageCount = Integer.parseInt(count.group(1));
        Matcher object = Pattern.compile("\\d+\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL).matcher(pdf);
        while (object.find()) {
            Matcher box = MEDIA_BOX.matcher(object.group(1));
            if (PAGE.matcher(object.group(1)).find() && box.find()) {
                pageSizes.add(new float[] { Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)),
                        Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)) });
            }
        }
    }

    /** The text of object number n. */
    private static String object(String pdf, String n) throws IOException {
        Matcher m = Pattern.compile("(?<!\\d)" + n + "\\s+0\\s+obj(.*?)endobj", Pattern.DOTALL).matcher(pdf);
        if (!m.find()) {
            throw new IOException("object " + n + " missing");
        }
        return m.group(1);
    }

    public synchronized int countPages() {
        return pageCount;
    }

    /** A plain page for index (0-based) at the given width, with the page's aspect ratio (A4 if unknown). */
    synchronized Bitmap renderPage(int index, int width) {
        float[] size = index < pageSizes.size() ? pageSizes.get(index) : new float[] { 595, 842 };
        int height = Math.max(1, (int) (width * size[1] / Math.max(1, size[0])));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    /**
     * Releases nothing here; MuPDF's own onDestroy frees the native document.
     */
    public synchronized void onDestroy() {
    }
}

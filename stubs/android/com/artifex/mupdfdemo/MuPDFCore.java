// Stand-in for com.artifex.mupdfdemo.MuPDFCore of the MuPDF viewer library, which no registry
// here serves. Only the members the app calls: it opens the PDF file with Android's PdfRenderer
// and renders its pages to bitmaps.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;

public class MuPDFCore {

    private final ParcelFileDescriptor descriptor;
    private final PdfRenderer renderer;

    public MuPDFCore(Context context, String filename) throws Exception {
        descriptor = ParcelFileDescriptor.open(new File(filename), ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            renderer = new PdfRenderer(descriptor);
        } catch (Exception e) {
            descriptor.close();
            throw e;
        }
    }

    public synchronized int countPages() {
        return renderer.getPageCount();
    }

    /** Renders page index (0-based) at the given width, keeping the page's aspect ratio. */
    synchronized Bitmap renderPage(int index, int width) {
        PdfRenderer.Page page = renderer.openPage(index);
        try {
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } finally {
            page.close();
        }
    }

    public synchronized void onDestroy() {
        try {
            renderer.close();
            descriptor.close();
        } catch (Exception e) {
            // already closed
        }
    }
}

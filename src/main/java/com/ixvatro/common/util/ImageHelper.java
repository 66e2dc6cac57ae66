/*
 * Loads drawables by name into a shared static cache, chooses transit line icons by trying names
 * from most to least specific, converts bitmaps to grayscale, and moves bitmaps between memory,
 * files and HTTP URLs. getBitmap is the single lookup path: every getLineIcon variant and
 * getMotIcon build a drawable name and pass it there. The cache is the only shared state;
 * setSpecificBitmap and clearImage write to it directly. The file and URL loaders read all bytes
 * before decoding, and saveBitmap writes PNG.
 */
package com.ixvatro.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.PartialTrip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

public class ImageHelper
{
    /**
     * Keys are drawable names after getBitmap has turned '-' into '_', or raw keys from
     * setSpecificBitmap. Entries stay until clearImage removes them.
     */
    private static HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
    /**
     * Prefix for the "package:drawable/name" identifiers that getBitmap and setSpecificBitmap pass
     * to getIdentifier.
     */
    public static String PACKAGE = "com.ixvatro.companion";

    /**
     * Matches the key exactly, with no '-' to '_' conversion, so pass the name in the form
     * getBitmap cached it.
     */
    public static void clearImage(String resId)
    {
        if (images.containsKey(resId))
        {
            images.remove(resId);
        }
    }

    /**
     * Changes the given bitmap in place rather than returning a copy, so Android requires the
     * bitmap to be mutable for setPixels.
     */
    public static void desaturateBitmap(Bitmap bitmap)
    {
        int[] allpixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(allpixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        for (int i = 0; i < allpixels.length; i++)
        {
            // Alpha stays in its original top byte and is added back unchanged, so transparency is
            // kept.
            int alpha = allpixels[i] & 0xFF000000;
            int red = (allpixels[i] & 0xFF0000) >> 16;
            int green = (allpixels[i] & 0xFF00) >> 8;
            int blue = (allpixels[i] & 0xFF);
            // Uses integer division, so red 200, green 100, blue 0 gives 100 (0x64) and the gray
            // pixel 0x646464 under the old alpha.
            int average = (red + green + blue)/3;
            int pixel = alpha + (average << 16);
            pixel += average << 8;
            pixel += average;
            allpixels[i] = pixel;
        }

        bitmap.setPixels(allpixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public static Bitmap getBitmap(Context context, String resId)
    {
        Bitmap result = null;

        // Drawable names use '_' instead of '-'.
        resId = resId.replaceAll("-", "_");

        // Check if the bitmap is already in the image hash map.
        if (images.containsKey(resId))
        {
            result = images.get(resId);
        }
        // The image was not in the image hash map so that we will now try to load it.
        else
        {
            try
            {
                if (context.getResources() != null)
                {
                    // getIdentifier returns 0 when no drawable has this name, and that case leaves
                    // result null.
                    int resIdInt = context.getResources().getIdentifier(new StringBuilder(String.valueOf(PACKAGE)).append(":drawable/").append(resId).toString(), null, null);
                    if (resIdInt != 0)
                    {
                        // If the drawable is not a BitmapDrawable, the cast throws and the catch
                        // below logs it as not found.
                        BitmapDrawable bmpDrawable = ((BitmapDrawable) context.getResources().getDrawable(resIdInt));

                        // Cancel if the drawable isn't there.
                        if (bmpDrawable != null)
                        {
                            // Only hits are cached, so a name that is not found is looked up again
                            // on every call.
                            images.put(resId, bmpDrawable.getBitmap());

                            result = bmpDrawable.getBitmap();
                        }
                    }
                }
            }
            catch(Exception e)
            {
                Log.w("ImageHelper", "Could not find image '" + resId + "'.");
            }
        }

        return result;
    }

    public static Bitmap getLineIcon(Context context, Line l)
    {
        return getLineIcon(context, l.getNumber(), l.getBranch(), l.getNet(), l.getMotType());
    }

    public static Bitmap getLineIcon(Context context, PartialTrip pt)
    {
        // This path passes no branch, so the branch icon step in getLineIcon is skipped.
        return getLineIcon(context, pt.getLineName(), pt.getLine().getNet(), pt.getMot());
    }

    public static Bitmap getLineIcon(Context context, String lineName, String net, int mot)
    {
        return getLineIcon(context, lineName, null, net, mot);
    }

    /**
     * Tries to load the most suitable linegraphic by selecting the most
     * specific graphic.
     */
    public static Bitmap getLineIcon(Context context, String lineName, String branch, String net, int mot)
    {
        // Tries line, then branch, then net, then the bare mot icon, and returns the first one
        // found; the result can still be null if even "mot" plus the mot number is missing.
        Bitmap result = null;

        if (lineName != null)
        {
            // Try line icon
            String resId = "line_" + lineName.toLowerCase() + "_" + mot;
            // For example, lineName "S 1 (E)" with mot 2 becomes "line_s 1 (e)_2" and then
            // "line_s_1__e__2".
            resId = resId.replace(' ', '_').replace('(', '_').replace(')', '_').replace('-', '_');
            result = getBitmap(context, resId);
            if (result != null) { return result; }
        }

        if (branch != null && net != null)
        {
            // Try branch icon
            String resId = "mot" + mot + "_" + net.toLowerCase() + "_branch" + branch;
            resId = resId.replace(' ', '_');
            result = getBitmap(context, resId);
            if (result != null) { return result; }
        }

        if (net != null)
        {
            // Try net icon
            String resId = "mot" + mot + "_" + net.toLowerCase();
            // Unlike the branch name, spaces in net are kept here; getBitmap only turns '-' into
            // '_'.
            result = getBitmap(context, resId);
            if (result != null) { return result; }
        }

        // Finally, try mot icon
        result = getMotIcon(context, mot);

        return result;
    }

    protected static Bitmap getMotIcon(Context context, int mot) {
        // mot icon
        String resId = "mot" + mot;
        return getBitmap(context, resId);
    }

    public static Bitmap loadBitmap(File file)
    {
        Bitmap bitmap = null;

        InputStream is = null;
        try
        {
            is = new FileInputStream(file);
            // Reads one byte at a time through an 8190-byte buffer into a growable buffer, so the
            // whole file is in memory before decoding.
            BufferedInputStream bis = new BufferedInputStream(is, 8190);
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;

            while ((current = bis.read()) != -1)
            {
                baf.append((byte) current);
            }

            byte[] d = baf.toByteArray();

            // decodeByteArray returns null for data it cannot decode, so a readable but non-image
            // file also gives null.
            bitmap = BitmapFactory.decodeByteArray(d, 0, d.length);
        }
        catch(Exception ex)
        {
            // Any failure, such as a missing file, is only printed, and the method returns null.
            ex.printStackTrace();
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch(IOException ex)
                {
                    // Ignore
                }
            }
        }

        return bitmap;
    }

    public static Bitmap loadBitmap(String url)
    {
        Bitmap bitmap = null;

        try
        {
            URL aURL = new URL(url);
            // Any failure here, including a bad URL or a connection or read error, is caught below
            // and returns null.
            HttpURLConnection con = (HttpURLConnection) aURL.openConnection();
            con.setDoInput(true);
            con.connect();
            InputStream is = con.getInputStream();

            BufferedInputStream bis = new BufferedInputStream(is, 8190);
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;

            while ((current = bis.read()) != -1)
            {
                baf.append((byte) current);
            }

            byte[] d = baf.toByteArray();

            bitmap = BitmapFactory.decodeByteArray(d, 0, d.length);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Saves a given bitmap to a given path as PNG.
     *
     * @return true if the bitmap was written.
     */
    public static boolean saveBitmap(File file, Bitmap bitmap)
    {
        // Stays false for a null bitmap, for a file that cannot be opened, or when compress
        // reports failure.
        boolean result = false;

        if (bitmap != null)
        {
            FileOutputStream out = null;
            try
            {
                out = new FileOutputStream(file);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                {
                    result = true;
                }
            }
            catch(FileNotFoundException ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch(IOException ex)
                    {
                        /** Ignored */
                    }
                }
            }
        }

        return result;
    }

    /**
     * Caches the drawable named drawableName under the key resId, so later getBitmap(resId) calls return
     * that image. resId is used as given and is not normalized with '_'.
     */
    public static void setSpecificBitmap(Context context, String resId, String drawableName)
    {
        try
        {
            if (context.getResources() != null)
            {
                int resIdInt = context.getResources().getIdentifier(new StringBuilder(String.valueOf(PACKAGE)).append(":drawable/").append(drawableName).toString(), null, null);
                if (resIdInt == 0)
                {
                    // MDVLogger.v only writes when LOG_LEVEL is verbose, so a missing drawable is
                    // usually silent here.
                    MDVLogger.v("ImageHelper","Could not set specific Bitmap because it couldn't be found!");
                }
                else
                {
                    BitmapDrawable bmpDrawable = ((BitmapDrawable) context.getResources().getDrawable(resIdInt));

                    // Cancel if the drawable isn't there.
                    if (bmpDrawable != null)
                    {
                        // Replaces any existing entry under the key. Since the key is raw, storing
                        // "a-b" is never reached by getBitmap("a-b"), which looks up "a_b".
                        images.put(resId, bmpDrawable.getBitmap());
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.w("ImageHelper", "Could not find image '" + resId + "'.");
        }
    }

}

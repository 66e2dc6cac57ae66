/*
 * Static text helpers that load raw resources, assets and streams into strings or line lists, tidy
 * links and HTML, and break text into display lines. The wrapText overloads all end in the
 * five-argument version, which splits at explicit newlines and spaces, measures candidate lines in
 * pixels with a Paint, and hands words too wide for the remaining room to splitWord to break at a
 * hyphen or slash. split prefixes each piece with a right-to-left mark when the app-wide RTL
 * layout flag is set.
 */
package com.ixvatro.common.util;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TextHelper {

    /**
     * Unicode U+200F RIGHT-TO-LEFT MARK, prepended by split in RTL layouts.
     */
    public static final String RTL_MARK_UNICODE = "\u200F";

    /**
     * Swaps German umlauts and sharp s for numeric HTML entities and the C1 control character
     * U+0080 for the euro entity &#8364;; a null argument throws.
     */
    public static String fixEncodingWorkaround(String html) {
        return html.replace("ä", "&#228;").replace("ö", "&#246;").replace("ü", "&#252;").replace("Ä", "&#196;")
                .replace("Ö", "&#214;").replace("Ü", "&#220;").replace("ß", "&#223;").replace("\u0080", "&#8364;");
    }

    public static boolean isHtmlLink(String link) {
        return link != null && (link.startsWith("http://") || link.startsWith("<a href="));
    }

    /**
     * Decodes the whole raw resource with the default charset and logs the full text; any failure
     * is logged and yields null.
     */
    public static String loadResToString(int resourceId, Context context) {
        try {
            InputStream inputStream = context.getResources().openRawResource(resourceId);

            byte[] buffer = new byte[4096];
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            while (true) {
                int l = inputStream.read(buffer);
                if (l == -1) {
                    break;
                }
                bo.write(buffer, 0, l);
            }
            bo.close();
            inputStream.close();
            String result = bo.toString();
            Log.i("TextHelper", "ResourceUtils loaded resource to string:" + result);

            return result;
        } catch (Exception e) {
            Log.e("TextHelper", "ResourceUtils failed to load resource to string", e);
            return null;
        }
    }

    public static String readAssetTextFile(Context context, String fileName) {
        BufferedReader reader = null;
        String content = "";
        try {

            InputStream in = context.getAssets().open(fileName);
            content = readFully(in);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    /**
     * Decodes with the default charset; an IOException returns the lines read so far, and the
     * stream stays open for the caller.
     */
    public static ArrayList<String> readByLine(InputStream is) {
        ArrayList<String> lines = new ArrayList<String>();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        try {
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    public static ArrayList<String> readByLine(InputStream in, String charsetName) {
        ArrayList<String> lines = new ArrayList<String>();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, charsetName));
            String line;

            while ((line = br.readLine()) != null) {
                lines.add(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * Appends 1024-byte chunks until read returns -1; the first IOException ends the loop and
     * returns what was read so far.
     */
    public static String readFully(InputStream in) {
        String content = "";
        byte[] b = new byte[1024];
        int numRead = 0;
        while (numRead != -1) {
            try {
                numRead = in.read(b);
                if (numRead > 0) {
                    content += new String(b, 0, numRead);
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        return content;
    }

    public static String rectifyLink(String link) {

        String retVal = "";
        if (link == null) {
            return retVal;
        }
        retVal = link;
        if (link.endsWith("$")) {
            // Strip last char
            retVal = retVal.substring(0, retVal.length() - 1);
        }

        // prepend http://
        if (retVal.startsWith("www"))
            retVal = "http://" + retVal;

        return retVal;
    }

    /**
     * Cuts the trimmed text at each occurrence of expression, always returning at least one piece;
     * adjacent separators give empty pieces and null text throws.
     */
    public static List<String> split(String text, String expression) {

        List<String> words = new ArrayList<String>();
        String trimmedText = text.trim();

        int currentCharIndex = 0;
        int lastindex = 0;

        while ((currentCharIndex = trimmedText.indexOf(expression, lastindex)) > -1) {
            if (AppConfig.getInstance().Layout_RTL) {
                words.add(RTL_MARK_UNICODE + trimmedText.substring(lastindex, currentCharIndex));
            } else {
                words.add(trimmedText.substring(lastindex, currentCharIndex));
            }
            // Skips only one character past the match, so a longer separator leaves its tail on
            // the next piece: "a, b" split by ", " gives "a" and " b".
            lastindex = currentCharIndex + 1;
        }

        if (AppConfig.getInstance().Layout_RTL) {
            words.add(RTL_MARK_UNICODE + trimmedText.substring(lastindex));
        } else {
            words.add(trimmedText.substring(lastindex));
        }

        return words;
    }

    /**
     * Greedily moves pieces of word, each with its separator, into the first part while offsetX
     * plus their measured width stays within width, and rejoins the rest into the second. With
     * "well-known", "-" and room only for "well-", the result is "well-" and "known"; a word
     * without the separator gives "" and the whole word.
     */
    protected static String[] splitWord(Paint paint, String word, String characterToSplitBy, int width, int offsetX) {
        String firstPart = "";
        String otherPart = "";
        for (int i = 0; i < characterToSplitBy.length(); i++) {
            String c = new StringBuilder().append(characterToSplitBy.charAt(i)).toString();
            String[] parts = word.split(c);
            if (parts.length == 1) {
                otherPart = word;
            } else if (parts.length >= 2) {
                int p = 0;

                while (offsetX + paint.measureText(firstPart) + paint.measureText(parts[p] + c) <= width) {
                    firstPart += parts[p] + c;
                    p++;
                }
                for (int o = p; o < parts.length; o++) {
                    otherPart += parts[o];

                    if (o < parts.length - 1)
                        otherPart += c;
                }
            }
        }
        String[] parts = { firstPart, otherPart };
        return parts;
    }

    /**
     * Removes every tag and every entity from "&" to the nearest ";", so "a &amp; <b>b</b>"
     * becomes "a  b".
     */
    public static String stripHTML(String html) {
        if (html == null) {
            return "";
        }

        return html.replaceAll("\\<[^>]*>", "").replaceAll("\\&.*?\\;", "");
    }

    public static ArrayList<String> wrapText(String text, Paint paint, int width) {
        return wrapText(text, paint, width, false);
    }

    public static ArrayList<String> wrapText(String text, Paint paint, int width, boolean isRTL) {
        // helper function wrapping for all lines being of same with
        return wrapText(text, paint, width, width, isRTL);
    }

    public static ArrayList<String> wrapText(String text, Paint paint, int firstLinewidth, int otherLinesWidth) {
        return wrapText(text, paint, firstLinewidth, otherLinesWidth, false);
    }

    /**
     * firstLinewidth applies only while nothing has been emitted, so it limits the first output
     * line of the whole text, not of each paragraph.
     */
    public static ArrayList<String> wrapText(String text, Paint paint, int firstLinewidth, int otherLinesWidth,
            boolean isRTL) {
        // splits string into multiple lines at spaces to get the width of the
        // text block
        // to be smaller than width parameter
        // \n is honored and handled as an explicit newline.
        ArrayList<String> lines = new ArrayList<String>();
        if (text != null) {
            String[] explicitLines = text.split("\n");
            for (int i = 0; i < explicitLines.length; i++) {
                String[] words = explicitLines[i].split(" ");
                String line = "";
                for (int j = 0; j < words.length; j++) {

                    int width = lines.size() == 0 ? firstLinewidth : otherLinesWidth;
                    // In RTL mode the words of each explicit line are taken last to first, so each
                    // output line holds them in reverse order.
                    int index = isRTL ? words.length - j - 1 : j;
                    String w = words[index];
                    // The candidate is measured with a leading space even for the first word, so
                    // that space counts toward the limit.
                    if (paint.measureText(line + " " + w) <= width) {
                        if (j == 0) {
                            line = w;
                        } else {
                            line += " " + w;
                        }
                    } else if (w.contains("-")) {
                        // Passing the pixel width of the line plus a space as offset lets
                        // splitWord fill only the room left; its first part ends this line and the
                        // remainder starts the next.
                        String[] parts = splitWord(paint, w, "-", width, (int) paint.measureText(line + " "));
                        lines.add(line + " " + parts[0]);

                        line = parts[1];
                    } else if (w.contains("/")) {
                        String[] parts = splitWord(paint, w, "/", width, (int) paint.measureText(line + " "));
                        lines.add(line + " " + parts[0]);

                        line = parts[1];
                    } else {
                        // honor also empty lines, if the full text block is
                        // seen as on line
                        if (line.length() > 0 || firstLinewidth != otherLinesWidth) {
                            lines.add(line);
                        }
                        line = w;
                    }
                }
                // A blank explicit line, such as the middle of "a\n\nb", leaves line empty and
                // adds nothing as long as a space fits the width.
                if (line.length() > 0) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }
}

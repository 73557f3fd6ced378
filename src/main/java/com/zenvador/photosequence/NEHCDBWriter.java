/*
 * Builds a text file of key=value lines with one writer object per file. The constructor
 * optionally deletes an existing file, then appends a header; every later write goes through
 * writeStringInFile, which opens the file in append mode, writes one string and closes it. The
 * typed helpers format one or more lines with Locale.ENGLISH and return false as soon as a line
 * fails, leaving earlier lines in place. All writes synchronize on one static lock shared by every
 * instance.
 */
package com.zenvador.photosequence;

import android.graphics.PointF;

import com.zenvador.camera.camera2.point;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Class responsible for writng data in NEHCDB
 */

public class NEHCDBWriter {

    private File writeFilehandle;

    /**
     * Shared by all instances; helpers hold it while calling writeStringInFile, which takes it
     * again, and Java monitors are reentrant so this does not block.
     */
    public static final Object[] DATA_LOCK = new Object[0];

    // Öffnet die Datei, löscht sie bei Bedarf vorher und schreibt den Header in die Datei
    public NEHCDBWriter(String fileName, boolean killgivenfile)
    {
        writeFilehandle = new File(fileName);
        // Without killgivenfile the header is appended after whatever the file already holds.
        if(writeFilehandle.exists() && killgivenfile)
        {
            writeFilehandle.delete();
        }

        writeStringInFile("[View]\nHCDBState=0\n");
    }

    // Schreibe
    public boolean writeStringInFile(String inputString)
    {
        try {
            synchronized (DATA_LOCK) {
                if (writeFilehandle != null) {
                    // Creates the file if absent; the FileWriter opens it for appending, and
                    // try-with-resources flushes and closes it after each string.
                    writeFilehandle.createNewFile();
                    try (Writer writer = new BufferedWriter(new FileWriter(writeFilehandle, true), 4096)) {
                        writer.write(inputString);
                    }
                } else {
                    return false;
                }
            }
        }
        catch(IOException e)
        {
            // Any IOException, including one from creating the file, is reported as false.
            return false;
        }
        return true;
    }

    //Helper to write POI and Stabilisers Position
    public boolean writePointList(ArrayList<point> pointList, boolean bPointListFlip, int width)
    {
        // The lock is held across the whole list so lines written by other threads cannot fall
        // between these pairs.
        synchronized (DATA_LOCK){
            if (writeFilehandle != null) {
                for (int i = 0; i < pointList.size(); i++) {

                    point p = pointList.get(i);

                    if (bPointListFlip) {
                        // Flipping mirrors x as width*2 - x, e.g. width 500 and x 300 give 700; y
                        // is never flipped. Keys are tix and tiy followed by the point key.
                        if (!writeStringInFile(String.format(Locale.ENGLISH, "tix%s=%d\n", p.key, width*2 - p.coordinates_x)))
                            return false;
                    } else {
                        if (!writeStringInFile(String.format(Locale.ENGLISH, "tix%s=%d\n", p.key, p.coordinates_x)))
                            return false;
                    }

                    if (!writeStringInFile(String.format(Locale.ENGLISH, "tiy%s=%d\n", p.key, p.coordinates_y)))
                        return false;
                }

            } else {
                return false;
            }
            return true;
        }
    }

    public boolean writeIntProperty(String key, int value) {
        synchronized (DATA_LOCK) {
            if (writeFilehandle != null) {
                if (!writeStringInFile(String.format(Locale.ENGLISH, "%s=%d\n", key, value))) {
                    return false;
                }
            } else
                return false;
        }
        return true;
    }

    public boolean writeFloatProperty(String key, float value) {
        synchronized (DATA_LOCK) {
            if (writeFilehandle != null) {
                // %f gives six decimals with a dot separator, e.g. 1.5 becomes 1.500000.
                if (!writeStringInFile(String.format(Locale.ENGLISH, "%s=%f\n", key, value))) {
                    return false;
                }
            } else
                return false;
        }
        return true;
    }

    public boolean writeStringProperty(String key, String value) {
        synchronized (DATA_LOCK) {
            if (writeFilehandle != null) {
                // The value is written verbatim between double quotes.
                if (!writeStringInFile(String.format(Locale.ENGLISH, "%s=\"%s\"\n", key, value))) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public boolean writeNumberTextProperty(String key, String text)
    {
        // Unlike writeStringProperty, the text is written without quotes.
        synchronized (DATA_LOCK) {
            if (writeFilehandle != null) {
                if (!writeStringInFile(String.format(Locale.ENGLISH, "%s=%s\n", key, text)))
                    return false;
            } else
                return false;
        }
        return true;
    }

    //Write the point of  spline silhouette
    public boolean writePath(int imageType, PointF[] points, boolean bPointListFlip, int width)
    {
        synchronized (DATA_LOCK){
            if (writeFilehandle != null) {

                // unknown image types fall back to the front suffix
                String suffix = "F";
                if (imageType == CPPSnakeHelper.ImageTypeFront)
                    suffix = "F";
                else if (imageType == CPPSnakeHelper.ImageTypeSide)
                    suffix = "S";

                // The count line nbptcompF or nbptcompS comes first, followed by one x and one y
                // line per point, e.g. ptcompFx0 and ptcompFy0.
                int nbPOINT = points.length;

                if (!writeStringInFile(String.format(Locale.ENGLISH, "nbptcomp%s=%d\n", suffix, nbPOINT)))
                    return false;

                for(int i = 0; i < points.length; ++i)
                {
                    PointF currentPoint = points[i];
                    if (bPointListFlip) {
                            // Same mirroring as writePointList, then the int cast truncates toward
                            // zero, e.g. width 400 and x 120.7 give 679.3, written as 679.
                            if (!writeStringInFile(String.format(Locale.ENGLISH, "ptcomp%sx%d=%d\n", suffix, i, (int)(width*2-currentPoint.x) )))
                                return false;
                    } else {
                            if (!writeStringInFile(String.format(Locale.ENGLISH, "ptcomp%sx%d=%d\n", suffix, i, (int)currentPoint.x)))
                                return false;
                    }

                    if (!writeStringInFile(String.format(Locale.ENGLISH, "ptcomp%sy%d=%d\n", suffix, i,(int)currentPoint.y)))
                        return false;

                    }
            } else {
                return false;
            }
            return true;
        }
    }


}

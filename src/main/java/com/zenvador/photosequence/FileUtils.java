/*
 * Reads files into byte arrays and installs the camera constant assets under the app files
 * directory, in ressources/cameraConst. initCameraConst creates that directory and copies every
 * asset listed under cameraConst into it, while readFromCameraConst reads one file from the same
 * directory by name and returns null if it is not there, so reads only find data after the copy
 * has run. read loads any file path in 4096-byte chunks.
 */
package com.zenvador.photosequence;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Utils file
 */

public class FileUtils {

    public final static String resCameraConst = "cameraConst";
    public final static String resourceDir = "ressources";

    /**
     * Read the content of the given file.
     *
     * @param filePath path of the file to read
     * @return Content of the file as a byte array.
     * @throws IOException
     */
    public static byte[] read(String filePath) throws IOException {

        // Open given file and copy the contents.
        InputStream in = null;
        try {
            // The whole file is gathered in memory; the finally block closes the input when
            // reading throws before the inline close, and close errors are ignored.
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            in = new FileInputStream(new File(filePath));
            int n;
            while ((n = in.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            try
            {
                bos.close();
            }
            catch(IOException e) {}

            try{
                in.close();
            }
            catch(IOException e) {}

            return bos.toByteArray();

        } finally {
            if (in != null) {
                try
                {
                    in.close();
                }
                catch(IOException e) {}
            }
        }
    }

    public static String getCameraConstPath(Activity act)
    {
        // The path ends with a separator so a file name can be appended directly, e.g.
        // <filesDir>/ressources/cameraConst/ plus the name.
        return act.getFilesDir().getAbsolutePath() + File.separator + resourceDir + File.separator + resCameraConst + File.separator;
    }
    public static byte[] readFromCameraConst(String fileName, Activity act) throws IOException
    {
        File f = new File(getCameraConstPath(act) + fileName);
        // A missing file yields null instead of an exception; IOException is thrown only when
        // opening or reading fails.
        if (!f.exists())
            return null;

        // Open given file and copy the contents.
        ByteArrayOutputStream bos = null;
        InputStream in = null;
        try {
            bos = new ByteArrayOutputStream();
            in = new FileInputStream(f);
            // Apache Commons IO copies the entire stream into the buffer.
            IOUtils.copy(in, bos);
            return bos.toByteArray();

        } finally {
            if (bos != null) {
                try
                {
                    bos.close();
                }
                catch(IOException e) {}

            }

            if (in != null) {
                try
                {
                    in.close();
                }
                catch(IOException e) {}

            }
        }
    }

    public static void initCameraConst(Activity act)
    {
        File resourceDirFile = new File(act.getFilesDir().getAbsolutePath() + "/" + resourceDir);
        // The result of mkdir is not checked here.
        if (!resourceDirFile.isDirectory())
            resourceDirFile.mkdir();

        File CameraConstDirFile = new File(resourceDirFile.getAbsolutePath() + "/" + resCameraConst);
        // An existing cameraConst directory is taken to mean the assets were already installed, so
        // later calls return without copying.
        if (CameraConstDirFile.isDirectory())
            return;
        else
            CameraConstDirFile.mkdir();

        AssetManager assetManager = act.getAssets();

        String[] files = null;
        try {
            // If listing fails the error is logged, files stays null and no copy is attempted.
            files = assetManager.list(resCameraConst);
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        // Each asset is copied on its own; a failure on one file is logged and the loop moves on
        // to the next, closing both streams in finally.
        if (files != null) for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(resCameraConst + "/" + filename);
                File outFile = new File(CameraConstDirFile, filename);
                out = new FileOutputStream(outFile);
                copyFile(in, out);
            } catch(IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            }
            finally {
                if (in != null) {
                    try{
                        in.close();
                    }
                    catch(IOException e) {}
                }
                if (out != null) {
                    try{
                        out.close();
                    }
                    catch(IOException e) {}
                }
            }
        }
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte blocks until read signals end of stream with -1.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
}

/*
 * Collects static helpers for file work in app-private storage: reading a whole file into a byte
 * array, copying the bundled ResManikin assets once into the files directory and reading them
 * back, copying files, building flat zip archives, and hiding a face in a photo. initResManikin
 * must run before readFromResManikin can find anything, since both rely on the folder layout that
 * getResManikinPath returns. The face-hiding helper decodes the image, reads a JSON descriptor and
 * runs an asynchronous face detector. It then paints a blurred filled ellipse over the first face
 * found, or over the descriptor's stored face position, and overwrites the image as PNG before
 * notifying an OnCompletionListener.
 */
package com.zenvador.zenvador.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;
import com.google.gson.Gson;
import com.zenvador.camera.camera2.PhotoSequence;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class FileUtils {

    /**
     * Reads the whole file into memory in 4 KB chunks, so the result size is bounded only by the
     * heap. A missing file throws FileNotFoundException from the stream constructor. Close errors
     * are swallowed in finally, so they never replace a read error or the returned array.
     */
    public static byte[] read(String filePath) throws IOException {
        ByteArrayOutputStream out = null;
        InputStream in = null;
        try {
            byte[] buf = new byte[4096];
            out = new ByteArrayOutputStream();
            in = new FileInputStream(new File(filePath));
            for (int c = in.read( buf ); c != -1; c = in.read( buf ) )
                out.write( buf, 0, c );

            return out.toByteArray();
        }
        finally {
            if ( out != null ) try { out.close(); } catch ( IOException e ) { }
            if ( in != null ) try { in.close(); } catch ( IOException e ) { }
        }
    }

    /**
     * The returned path ends with a separator, so callers append a bare file name, as
     * readFromResManikin does. It must match the folder that initResManikin creates:
     * filesDir/ressources/ResManikin.
     */
    public static String getResManikinPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator +
                "ressources"+ File.separator + "ResManikin" + File.separator;
    }

    /**
     * Returns null rather than throwing when the named file is absent, for example before
     * initResManikin has copied the assets, so callers must check for null. A read failure on an
     * existing file still throws IOException.
     */
    public static byte[] readFromResManikin(String fileName, Context context) throws IOException {
        File file = new File(getResManikinPath(context) + fileName);

        if (!file.exists()) {
            return null;
        }


        ByteArrayOutputStream out = null;
        InputStream in = null;
        try {
            out = new ByteArrayOutputStream();
            in = new FileInputStream(file);
            IOUtils.copy(in, out);

            return out.toByteArray();
        }
        finally {
            if ( out != null ) try { out.close(); } catch ( IOException e ) { }
            if ( in != null ) try { in.close(); } catch ( IOException e ) { }
        }
    }

    /**
     * Copies the entries listed under the ResManikin asset folder into
     * filesDir/ressources/ResManikin, creating both folders as needed.
     */
    public static void initResManikin(Context context){
        File ressourcesFolder = new File(context.getFilesDir().getAbsolutePath() + "/ressources");
        if(!ressourcesFolder.isDirectory()){
            ressourcesFolder.mkdir();
        }
        File resManikinFolder = new File(ressourcesFolder.getAbsolutePath() + "/ResManikin");
        // The folder's existence is the only marker of a finished copy. Once it exists nothing is
        // copied again, even if an earlier run left some files uncopied or the bundled assets have
        // changed.
        if(resManikinFolder.isDirectory()){
            return;
        }
        resManikinFolder.mkdir();

        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("ResManikin");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        // A listing failure has been logged above and leaves files null, so the copy ends quietly
        // with the folder empty.
        if(files == null){
            return;
        }
        // Each asset is copied on its own: a failure on one file is logged and the loop moves on,
        // and both streams are closed in finally however the copy ends.
        for(String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open("ResManikin/" + filename);
                File outFile = new File(resManikinFolder, filename);
                out = new FileOutputStream(outFile);
                copyFile(in, out);
            } catch(IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
        }

    }

    /**
     * Streams until read reports -1 at end of input. Neither stream is closed here; the caller
     * owns both.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Creates or overwrites dst with the bytes of src. try-with-resources closes the output and
     * then the input even when a read or write throws, and the exception propagates to the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }


    /**
     * Writes each entry of folderPath's listing into a new archive at zipPath under its bare name,
     * so the archive is flat and holds nothing below the top level. Any IOException returns false;
     * this includes a subfolder in the listing, which FileInputStream cannot open.
     */
    public static boolean zipFolder(String folderPath, String zipPath){
        try{
            File[] files = new File(folderPath).listFiles();


            //create ZipOutputStream to write to the zip file
            FileOutputStream fos = new FileOutputStream(zipPath);
            ZipOutputStream zos = new ZipOutputStream(fos);
            for(int i=0; i < files.length; i++){
                //add a new Zip Entry to the ZipOutputStream
                byte[] buffer = new byte[1024];

                FileInputStream fis = new FileInputStream(files[i]);
                //put next entry to the zip file
                zos.putNextEntry(new ZipEntry(files[i].getName()));
                int length;
                //read the content of the file and add to the ZipOutputStream

                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                //close the Zip Entry
                zos.closeEntry();
                //close the InputStream
                fis.close();
            }
            //close the ZipOutputStream
            zos.close();
            return true;
        }
        catch(IOException ioe){
            return false;
        }

    }

    /**
     * Same archive layout as zipFolder, but built from an explicit list of paths.
     */
    public static boolean zipFiles(String[] filesPath, String zipPath){
        try{
            // Every path is checked before zipPath is opened, so one missing file returns false
            // without creating or truncating the archive.
            for (int i = 0; i < filesPath.length; i++) {
                if(!new File(filesPath[i]).exists()){
                    return false;
                }

            }

            //create ZipOutputStream to write to the zip file
            FileOutputStream fos = new FileOutputStream(zipPath);
            ZipOutputStream zos = new ZipOutputStream(fos);
            for(int i=0; i < filesPath.length; i++){
                //add a new Zip Entry to the ZipOutputStream
                byte[] buffer = new byte[1024];

                // Only the base name goes into the entry. Two paths with the same file name in
                // different folders therefore produce a duplicate entry, ZipOutputStream throws
                // ZipException (an IOException), and the method returns false.
                File file = new File(filesPath[i]);

                FileInputStream fis = new FileInputStream(file);
                //put next entry to the zip file
                zos.putNextEntry(new ZipEntry(file.getName()));
                int length;
                //read the content of the file and add to the ZipOutputStream

                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                //close the Zip Entry
                zos.closeEntry();
                //close the InputStream
                fis.close();
            }
            //close the ZipOutputStream
            zos.close();
            return true;
        }
        catch(IOException ioe){
            return false;
        }

    }


    /**
     * Hides a face in the image at imagePath, overwrites that file as PNG, and reports through
     * listener. The work finishes asynchronously in the detector callbacks, so returning from this
     * method does not mean the file has been written; callers must wait for onCompletion. The
     * early exits, the outer catch and the success callback each call the listener.
     */
    public static void anonimizer(final String imagePath, final String descriptorPath, final OnCompletionListener listener){
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false; // Disable Dithering mode
            options.inPurgeable = true; // Tell to gc that whether it needs free memory, the Bitmap can be cleared
            options.inInputShareable = true; // Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
            options.inTempStorage = new byte[32 * 1024];

            Bitmap bitmap = null;

            // Decoding falls back after each OutOfMemoryError: first full size, then subsampled
            // after a gc request, then a bounds-only decode.
            try {
                bitmap = BitmapFactory.decodeFile(imagePath, options);
            }catch (OutOfMemoryError error){
                System.gc();
                try {
                    options.inSampleSize = 6;
                    bitmap = BitmapFactory.decodeFile(imagePath, options);
                }catch (OutOfMemoryError error1){
                    try {
                        // With inJustDecodeBounds set, decodeFile returns no pixels and yields
                        // null, so this last attempt leads to the early return below.
                        options.inJustDecodeBounds = true;
                        bitmap = BitmapFactory.decodeFile(imagePath, options);
                    }catch (OutOfMemoryError error2){
                        // impossible d'ouvrir la photo
                    }
                }
            }

            if(bitmap == null){
                listener.onCompletion();
                return;
            }

            // A mutable ARGB_8888 copy is needed because Canvas can only draw into a mutable
            // bitmap, and the decoded bitmap need not be mutable.
            final Bitmap bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if(bitmapCopy == null){
                listener.onCompletion();
                return;
            }

            // The descriptor is parsed before detection so the callbacks can use its face
            // position. A missing descriptor lands in the outer catch.
            InputStream is = new FileInputStream(descriptorPath);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder builder = new StringBuilder();
            String line;

            // readLine drops the line breaks, so the JSON is joined into a single line before Gson
            // parses it.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            is.close();
            Gson gson = new Gson();
            // Only facePosition (x, y, width, height) is used, as the area to cover when detection
            // finds nothing or fails.
            final PhotoSequence tempPhotoSequence = gson.fromJson(builder.toString(), PhotoSequence.class);

            // Accurate mode with landmarks and classification turned off, because only the
            // bounding boxes are used.
            FirebaseVisionFaceDetectorOptions faceDetectorOptions =
                    new FirebaseVisionFaceDetectorOptions.Builder()
                            .setPerformanceMode(FirebaseVisionFaceDetectorOptions.ACCURATE)
                            .setLandmarkMode(FirebaseVisionFaceDetectorOptions.NO_LANDMARKS)
                            .setClassificationMode(FirebaseVisionFaceDetectorOptions.NO_CLASSIFICATIONS)
                            .build();

            FirebaseVisionFaceDetector detector = FirebaseVision.getInstance()
                    .getVisionFaceDetector(faceDetectorOptions);

            // Detection runs on the copy, so the box coordinates are in the same pixel space the
            // canvas draws into.
            FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmapCopy);

            detector.detectInImage(image)
                    .addOnSuccessListener(new OnSuccessListener<List<FirebaseVisionFace>>() {
                        @Override
                        public void onSuccess(List<FirebaseVisionFace> faces) {

                            // When no face is found, the descriptor's face position is covered,
                            // as when detection itself fails.
                            try {
                                Paint paint = new Paint();
                                Canvas canvas = new Canvas(bitmapCopy);

                                // The blur mask with radius 8 feathers the edge of the filled
                                // shape, and the fixed color fills it.
                                paint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
                                paint.setColor(Color.parseColor("#db9065"));
                                paint.setStyle(Paint.Style.FILL);

                                RectF r = new RectF();

                                // Fallback area from the descriptor: 10% in from each side,
                                // starting 20% down and ending at the bottom. With x=100, y=200,
                                // width=300 and height=400, it spans 130 to 370 horizontally and
                                // 280 to 600 vertically.
                                if (faces.isEmpty()) {
                                    r.set(tempPhotoSequence.facePosition.x + (tempPhotoSequence.facePosition.width * 0.1f),
                                            tempPhotoSequence.facePosition.y + (tempPhotoSequence.facePosition.height * 0.2f),
                                            tempPhotoSequence.facePosition.x + (tempPhotoSequence.facePosition.width * 0.9f),
                                            tempPhotoSequence.facePosition.y + tempPhotoSequence.facePosition.height);
                                } else {
                                    // Only the first detected face is covered. aux is a tenth of
                                    // the box width by integer division and is trimmed from both
                                    // sides, using the full box height: a box from left 50 to
                                    // right 250 gives aux 20 and an ellipse from 70 to 230.
                                    int aux = (faces.get(0).getBoundingBox().right - faces.get(0).getBoundingBox().left)/10;

                                    r.set(faces.get(0).getBoundingBox().left + aux,
                                            faces.get(0).getBoundingBox().top,
                                            faces.get(0).getBoundingBox().right - aux,
                                            faces.get(0).getBoundingBox().bottom);
                                }

                                // A 360-degree sweep with useCenter true draws the full ellipse
                                // inscribed in r.
                                canvas.drawArc (r, 0, 360, true, paint);

                                // The original path is overwritten with PNG bytes whatever its
                                // former format. A write failure is only printed, and the listener
                                // still fires.
                                try (FileOutputStream out = new FileOutputStream(imagePath)) {
                                    bitmapCopy.compress(Bitmap.CompressFormat.PNG, 100, out); // png
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                listener.onCompletion();
                            } catch (Exception e){
                                listener.onCompletion();
                            }



                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Detection failure covers the same descriptor-based area as the
                            // no-face branch, then saves and notifies in the same order.
                            Paint paint = new Paint();
                            Canvas canvas = new Canvas(bitmapCopy);

                            paint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
                            paint.setColor(Color.parseColor("#db9065"));
                            paint.setStyle(Paint.Style.FILL);

                            RectF r = new RectF();
                            r.set(tempPhotoSequence.facePosition.x + (tempPhotoSequence.facePosition.width * 0.1f),
                                    tempPhotoSequence.facePosition.y + (tempPhotoSequence.facePosition.height * 0.2f),
                                    tempPhotoSequence.facePosition.x + (tempPhotoSequence.facePosition.width * 0.9f),
                                    tempPhotoSequence.facePosition.y + tempPhotoSequence.facePosition.height);

                            canvas.drawArc (r, 0, 360, true, paint);

                            try (FileOutputStream out = new FileOutputStream(imagePath)) {
                                bitmapCopy.compress(Bitmap.CompressFormat.PNG, 100, out); // png
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }

                            listener.onCompletion();

                        }
                    });

        }catch (Exception e){
            // Catches synchronous failures that happen before the detector starts, such as an I/O
            // or parsing error on the descriptor.
            e.printStackTrace();
            listener.onCompletion();
        }
    }

    /**
     * A single callback with no result or error argument, so the caller cannot tell a covered and
     * saved image from an early exit.
     */
    public interface OnCompletionListener{
        void onCompletion();
    }




}

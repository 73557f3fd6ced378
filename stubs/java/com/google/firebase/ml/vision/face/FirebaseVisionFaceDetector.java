/*
 * Stand-in for Firebase ML Kit face detection (com.google.firebase.ml.vision), which no package
 * registry serves. Written from this app's callers only: NECamera2Fragment.faceDetectTask and
 * utils/FileUtils. The detector is a plain skin-tone finder, see FirebaseVisionFaceDetector.
 */
package com.google.firebase.ml.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds at most one face: the largest patch of skin-coloured pixels in the upper 60% of the
 * picture, where a standing person's head is. A pixel counts as skin by a common RGB rule (red
 * above 95, green above 40, blue above 20, red the largest channel by more than 15 over green, and
 * the channels spread by more than 15). Patches are joined through their four neighbours. A patch
 * smaller than 0.1% of the searched area (and at least 4 samples) is no face. The box is the
 * patch's bounds, cut to at most 1.4 times its width in height so a bare neck is not counted.
 */
public class FirebaseVisionFaceDetector {

    private final FirebaseVisionFaceDetectorOptions options;

    public FirebaseVisionFaceDetector(FirebaseVisionFaceDetectorOptions options) {
        this.options = options;
    }

    /**
     * The search runs at once; the task is already complete, with the faces found (an empty list
     * when there is none) or with the exception that stopped the search.
     */
    public Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        try {
            return Tasks.forResult(findFaces(image.getBitmap()));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    private List<FirebaseVisionFace> findFaces(Bitmap bitmap) {
        List<FirebaseVisionFace> faces = new ArrayList<>();
        int step = options.performanceMode == FirebaseVisionFaceDetectorOptions.ACCURATE ? 1 : 2;
        int width = bitmap.getWidth();
        int height = (int) (bitmap.getHeight() * 0.6);
        int gridW = (width + step - 1) / step;
        int gridH = (height + step - 1) / step;
        if (gridW == 0 || gridH == 0) return faces;

        boolean[] skin = new boolean[gridW * gridH];
        int[] row = new int[width];
        for (int gy = 0; gy < gridH; gy++) {
            bitmap.getPixels(row, 0, width, 0, gy * step, width, 1);
            for (int gx = 0; gx < gridW; gx++) {
                skin[gy * gridW + gx] = isSkin(row[gx * step]);
            }
        }

        // The largest four-connected patch, found by a breadth-first fill from each unvisited
        // skin sample.
        boolean[] visited = new boolean[skin.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        int bestCount = 0;
        int bestMinX = 0, bestMinY = 0, bestMaxX = 0, bestMaxY = 0;
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || visited[start]) continue;
            int count = 0;
            int minX = gridW, minY = gridH, maxX = -1, maxY = -1;
            visited[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int cell = queue.poll();
                int x = cell % gridW;
                int y = cell / gridW;
                count++;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                if (x > 0) visit(cell - 1, skin, visited, queue);
                if (x < gridW - 1) visit(cell + 1, skin, visited, queue);
                if (y > 0) visit(cell - gridW, skin, visited, queue);
                if (y < gridH - 1) visit(cell + gridW, skin, visited, queue);
            }
            if (count > bestCount) {
                bestCount = count;
                bestMinX = minX;
                bestMinY = minY;
                bestMaxX = maxX;
                bestMaxY = maxY;
            }
        }

        if (bestCount < Math.max(4, skin.length / 1000)) return faces;

        int left = bestMinX * step;
        int top = bestMinY * step;
        int right = Math.min(width, (bestMaxX + 1) * step);
        int bottom = Math.min(bitmap.getHeight(), (bestMaxY + 1) * step);
        bottom = Math.min(bottom, top + (int) ((right - left) * 1.4f));
        faces.add(new FirebaseVisionFace(new Rect(left, top, right, bottom)));
        return faces;
    }

    private static void visit(int cell, boolean[] skin, boolean[] visited, ArrayDeque<Integer> queue) {
        if (skin[cell] && !visited[cell]) {
            visited[cell] = true;
            queue.add(cell);
        }
    }

    private static boolean isSkin(int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && r - g > 15 && r > b;
    }
}

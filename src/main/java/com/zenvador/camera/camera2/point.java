package com.zenvador.camera.camera2;

/**
 * One body point on a picture, in image pixels. id is its POI index, key the name written to the
 * HCDB file, tag the number the extra-point search matches on, and the thumbnail the drawable
 * shown while it is dragged.
 */
public class point {
    public int id;
    public String key;
    /**
     * The picture the point is on: 0 front, 1 side (as CPPPOIHelper.ImageTypeFront/ImageTypeSide).
     */
    public int imageType;
    public int coordinates_x;
    public int coordinates_y;
    public int tag;
    private int thumbnail;

    public point(int id, String key, int imageType, int x, int y, int tag, int thumbnailDrawable) {
        this.id = id;
        this.key = key;
        this.imageType = imageType;
        this.coordinates_x = x;
        this.coordinates_y = y;
        this.tag = tag;
        this.thumbnail = thumbnailDrawable;
    }

    public int getThumbnail() {
        return thumbnail;
    }

    /**
     * A separate copy, so moving this point later leaves the copy where it was.
     */
    public point duplicate() {
        return new point(id, key, imageType, coordinates_x, coordinates_y, tag, thumbnail);
    }
}

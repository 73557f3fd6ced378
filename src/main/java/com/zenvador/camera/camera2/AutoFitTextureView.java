package com.zenvador.camera.camera2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The camera preview surface of fragment_camera2_basic. NECamera2Fragment sizes the preview to
 * the view and maps it with setTransform, so the view itself fills the space the layout gives it.
 */
public class AutoFitTextureView extends TextureView {

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * One page of a gesture help pager. newInstance stores the page index in the fragment arguments,
 * onCreate reads it back, and onCreateView picks the image and caption for pages 0 to 3. Any other
 * index leaves the layout's default content.
 */
package com.zenvador.zenvador;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class GestureFragment extends Fragment {

    final static String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    final static String SAVE_PAGE_NUMBER = "save_page_number";

    int pageNumber;

    /**
     * Passing the index through arguments rather than a constructor lets it survive when the
     * framework recreates the fragment with its no-argument constructor.
     */
    static GestureFragment newInstance(int page) {
        GestureFragment pageFragment = new GestureFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when the fragment was built through newInstance.
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gesture, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.img_gesture);
        TextView textViewGesture = (TextView) view.findViewById(R.id.textViewGestureDesk);

        // Page 0 shows one-finger drag, 1 pinch, 2 double tap and 3 two-finger swipe. The order
        // must match the pager's page count and ordering.
        if (pageNumber == 0) {
            imageView.setImageResource(R.mipmap.one_finger_drag);
            textViewGesture.setText(getString(R.string.GESTURE_DRAG_HELP));
        } else if (pageNumber == 1) {
            imageView.setImageResource(R.mipmap.pinch_gesture);
            textViewGesture.setText(getString(R.string.GESTURE_PINCH_HELP));
        } else if (pageNumber == 2) {
            imageView.setImageResource(R.mipmap.double_tap);
            textViewGesture.setText(getString(R.string.GESTURE_DOUBLE_TAP_HELP));
        } else if (pageNumber == 3) {
            imageView.setImageResource(R.mipmap.finger_swipe);
            textViewGesture.setText(getString(R.string.GESTURE_TWO_FINGER_SWIPE_HELP));
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index is also written to the outgoing state, but onCreate takes it from the
        // arguments, which the framework restores anyway.
        outState.putInt(SAVE_PAGE_NUMBER, pageNumber);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

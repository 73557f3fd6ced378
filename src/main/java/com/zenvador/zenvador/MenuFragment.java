package com.zenvador.zenvador;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvador.zenvador.utils.Preferences;

/**
 * One page of the home menu pager, titled by Preferences.getMenuNames(). Clicking the title opens
 * the page's feature: 0 a new body scan, 1 the customize view of the 3D body, 2 the body
 * measurements, 3 the size advice, 4 the comparison of two bodies. Screens are started through
 * the activity, so their results reach NEManikinContainerActivity.onActivityResult under its
 * request codes. Pages 1 to 4 work on the current body and do nothing until there is one.
 */
public class MenuFragment extends Fragment {

    final static String ARGUMENT_PAGE_NUMBER = "arg_page_number";

    int pageNumber;

    /**
     * The page is stored in the arguments so that it survives when the system recreates the
     * fragment.
     */
    static MenuFragment newInstance(int page) {
        MenuFragment pageFragment = new MenuFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        TextView textViewMenu = (TextView) view.findViewById(R.id.textViewMenu);
        textViewMenu.setText(Preferences.getInstance(getActivity()).getMenuNames()[pageNumber]);
        textViewMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage();
            }
        });

        return view;
    }

    private void openPage() {
        NEManikinContainerActivity activity = (NEManikinContainerActivity) getActivity();
        if (activity == null) return;

        if (pageNumber == 0) {
            activity.startActivityForResult(new Intent(activity, BodyScanActivity.class), NEManikinContainerActivity.SCAN_REQUEST);
            return;
        }

        if (NEManikinContainerActivity.user == null || NEManikinContainerActivity.user.currentManikin == null) {
            return;
        }

        if (pageNumber == 1) {
            activity.showViewMenu(true, false);
        } else if (pageNumber == 2) {
            activity.startActivityForResult(new Intent(activity, BodyMetricsActivity.class), NEManikinContainerActivity.DIMENSIONS_REQUEST);
        } else if (pageNumber == 3) {
            activity.startActivity(new Intent(activity, SizeAdviceActivity.class));
        } else if (pageNumber == 4) {
            activity.startActivityForResult(new Intent(activity, BodyTrackingActivity.class), NEManikinContainerActivity.BODY_TRACKING_REQUEST);
        }
    }
}

/*
 * Searches for other users while the search text changes and lists them, each with a share icon.
 * Sharing shares the manikin passed in the intent with one chosen user, after a dialog asks
 * whether undressing is allowed. A keystroke triggers getFriendsList, which needs at least three
 * characters. Its response is used only if the text still matches, and it replaces the list's
 * adapter. Tapping a row's icon opens shareConfirm, which calls share; on success the user's
 * Shared flag is set and the row switches to the "already shared" icon. The MANIKIN extra and
 * NEManikinContainerActivity.user must both be set before this screen opens.
 */
package com.zenvador.zenvador;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.network.SearchUserResponse;
import com.zenvador.zenvador.network.ShareRequest;
import com.zenvador.zenvador.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BodyShareSearchContactsActivity extends BaseActivity {
    /**
     * Intent extra key under which the caller passes the NEManikin to share.
     */
    public static String MANIKIN = "MANIKIN";
    DisplayMetrics metrics = new DisplayMetrics();
    private ListView listViewShare;
    private TextView tvStatus;
    private NEManikin manikin;
    private FriendsAdapter friendsAdapter;
    /**
     * Holds the list from the latest accepted search response; each response replaces it, and the
     * adapter is built on this same list.
     */
    private ArrayList<SearchUserResponse> friends;
    /**
     * Kept in a field so that the dialog's own Close and Share buttons can dismiss it.
     */
    private AlertDialog alertDialog;
    private EditText editTextSearch;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_share_search_contacts);

        // The manikin is required: the title line reads its name right away, and the search and
        // share calls use its humId.
        manikin = (NEManikin) getIntent().getSerializableExtra(MANIKIN);
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        findViewById(R.id.textViewClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView tvTitle = (TextView) findViewById(R.id.textViewTitle);
        tvTitle.setText(getString(R.string.SHARE) + " " + manikin.name);

        listViewShare = (ListView) findViewById(R.id.listViewContacts);
        tvStatus = (TextView)findViewById(R.id.tvStatus);

        editTextSearch = (EditText) findViewById(R.id.editTextSearch);
        editTextSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every text change sends a new request with no delay, so several may be in flight at
            // once; onResponse discards any that no longer match the field.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getFriendsList(s.toString());
            }
        });
        editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done or Next only hides the keyboard; returning false leaves the default editor
                // action handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    private void getFriendsList(String searchTerm) {

        // Empty text shows the instructions and 1–2 characters show the minimum-length hint;
        // neither sends a request. For example, "ab" only shows the hint while "abc" queries the
        // server. The list keeps whatever adapter it last had.
        if (searchTerm.length() == 0) {
            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setText(getResources().getString(R.string.SEARCH_ZENVADOR_USER_INSTRUCTION));
            return;
        } else if (searchTerm.length() < 3) {
            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setText(getResources().getString(R.string.TYPE_3_LETTERS_MINIMUM));
            return;
        }

        if(friends==null){
            friends=new ArrayList<>();
        }

        ZenvadorAPI apiService;
        // If the client cannot be built, the search is dropped silently and the status text is
        // left unchanged.
        try {
            apiService = Preferences.getClient().create(ZenvadorAPI.class);
        }catch (Exception e) {
            return;
        }

        Call<List<SearchUserResponse>> call = apiService.getUserListToShareManikin(String.valueOf(NEManikinContainerActivity.user.userId), String.valueOf(manikin.humId),
                searchTerm, getAuthHeader());
        call.enqueue(new Callback<List<SearchUserResponse>>() {
            @Override
            public void onResponse(Call<List<SearchUserResponse>>call, Response<List<SearchUserResponse>> response) {
                // An answer for a term that is no longer the search text is dropped, so the list
                // always matches what is typed.
                if (!searchTerm.equals(editTextSearch.getText().toString())) {
                    return;
                }
                // Retrofit leaves body() null on a non-success status, which shows the search
                // error; a network or parsing failure arrives in onFailure instead.
                if (response.body() != null) {
                    // The cast requires the deserialized list to be an ArrayList, since the field
                    // and FriendsAdapter use that type.
                    friends =(ArrayList<SearchUserResponse>) response.body();
                    if (friends.size() > 0) {
                        tvStatus.setVisibility(View.GONE);
                    } else {
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(getResources().getString(R.string.NO_USERS_FOUND));
                    }
                    // A fresh adapter is built on each response, so the Shared flags shown come
                    // from the server data of that search.
                    friendsAdapter = new FriendsAdapter(BodyShareSearchContactsActivity.this, R.layout.list_item_user, friends);
                    listViewShare.setAdapter(friendsAdapter);
                } else
                    showAlert(BodyShareSearchContactsActivity.this, getString(R.string.GENERIC_ERROR_TITLE),getString(R.string.SEARCH_WS_ERROR), getString(R.string.OK));
            }

            @Override
            public void onFailure(Call<List<SearchUserResponse>> call, Throwable t) {
                showAlert(BodyShareSearchContactsActivity.this, getString(R.string.GENERIC_ERROR_TITLE),getString(R.string.SEARCH_WS_ERROR), getString(R.string.OK));
            }
        });
    }

    /**
     * Hides the keyboard and opens a dialog in which two toggles act as a yes/no pair for allowing
     * undress.
     */
    private void shareConfirm(final SearchUserResponse userResponse) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_sharing_options, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final ToggleButton mode_yes =(ToggleButton) dialogView.findViewById(R.id.mode_yes);
        final ToggleButton mode_no =(ToggleButton) dialogView.findViewById(R.id.mode_no);

        // Checking yes clears no, and no's own listener then sets yes again. Because the value is
        // unchanged, that raises no further event, but it does run colorizeToggle, so the colors
        // update whichever toggle the user taps.
        mode_yes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mode_no.setChecked(!b);
            }
        });

        mode_no.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mode_yes.setChecked(!b);
                colorizeToggle(mode_no,mode_yes);
            }
        });

        // Close
        dialogView.findViewById(R.id.textViewClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // The dialog is closed before the request is sent, and the yes toggle's state
                // becomes the undress permission.
                share(userResponse,mode_yes.isChecked());
            }
        });

        dialogBuilder.setView(dialogView);
        alertDialog = dialogBuilder.show();

    }

    /**
     * A checked toggle gets the button text color and an unchecked one the button background
     * color, so the selected option stands out.
     */
    private void colorizeToggle(ToggleButton mode_no, ToggleButton mode_yes) {
        if(mode_no.isChecked())
            mode_no.setTextColor(getResources().getColor(R.color.colorButtonText));
        else
            mode_no.setTextColor(getResources().getColor(R.color.colorButtonBG));
        if(mode_yes.isChecked())
            mode_yes.setTextColor(getResources().getColor(R.color.colorButtonText));
        else
            mode_yes.setTextColor(getResources().getColor(R.color.colorButtonBG));
    }

    /**
     * Grants a share to one user by user id; the undressed argument sets AllowUndress.
     */
    private void share(final SearchUserResponse userResponse, boolean undressed) {

        ZenvadorAPI apiService;
        try {
            apiService = Preferences.getClient().create(ZenvadorAPI.class);
        }catch (Exception e) {
            // A failure to build the client aborts silently, with no alert.
            return;
        }

        ShareRequest request = new ShareRequest();
        request.AllowUndress=undressed;
        request.ManikinId=manikin.humId;
        request.ResourceType="manikin";
        request.GrantBy="id";
        request.Id=userResponse.UserId;

        Call<ResponseBody> call = apiService.shareManikin(String.valueOf(NEManikinContainerActivity.user.userId), request,
                getAuthHeader());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody>call, Response<ResponseBody> response) {
                // Shared is set on the same object the adapter holds, so notifyDataSetChanged
                // redraws its row with the disabled icon. The "%@" placeholder in the success text
                // is replaced with the user's first name.
                if (response.body() != null) {
                    userResponse.Shared=true;
                    friendsAdapter.notifyDataSetChanged();
                    showAlert(BodyShareSearchContactsActivity.this,getString(R.string.SHARE_SUCCESS), getString(R.string.SHARE_GRANT_SENT).replace("%@", userResponse.FirstName), getString(R.string.OK));

                } else
                    showAlert(BodyShareSearchContactsActivity.this, getString(R.string.GENERIC_ERROR_TITLE),getString(R.string.SEND_SHARING_ERROR), getString(R.string.OK));

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showAlert(BodyShareSearchContactsActivity.this, getString(R.string.GENERIC_ERROR_TITLE),getString(R.string.SEND_SHARING_ERROR), getString(R.string.OK));
            }
        });

    }

    private class FriendsAdapter extends ArrayAdapter<SearchUserResponse>
    {
        private final LayoutInflater mInflater;

        public FriendsAdapter(Context context, int textViewResourceId, ArrayList<SearchUserResponse> objects) {
            super(context, textViewResourceId, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row is inflated only when convertView is null, and its
            // ViewHolder is stored in the tag for later reuse.
            final SearchUserResponse data = getItem(position);
            View row = convertView;

            if (row == null) {
                row = mInflater.inflate(R.layout.list_item_user, null);
                row.setTag(new ViewHolder(row));
            }

            ViewHolder holder = (ViewHolder) row.getTag();
            // "+" characters in the name are shown as spaces, so "Ana+Maria Lopez" appears as "Ana
            // Maria Lopez".
            holder.getName().setText((data.FirstName+" "+data.LastName).replace("+"," "));

            ImageView shareImage = holder.getShareImage();
            ImageView sharedImage = holder.getSharedImage();
            if (!data.Shared) {
                shareImage.setVisibility(View.VISIBLE);
                sharedImage.setVisibility(View.GONE);
                // The click listener is set again on every bind, so a recycled row always opens
                // the dialog for the user it currently shows.
                shareImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        shareConfirm(data);

                    }
                });

            } else {
                // For users already shared with, the share icon is hidden, which means it cannot
                // be tapped again.
                sharedImage.setVisibility(View.VISIBLE);
                shareImage.setVisibility(View.GONE);
            }

            return row;
        }
    }

    /**
     * Looks up each child view of a row the first time it is asked for, then returns the cached
     * view on later calls.
     */
    private class ViewHolder {
        private TextView name = null;
        private ImageView shareImage = null;
        private ImageView sharedImage = null;
        private final View mRow;

        public ViewHolder(View row) {
            mRow = row;
        }

        public ImageView getShareImage() {
            if (shareImage == null) {
                shareImage = (ImageView) mRow.findViewById(R.id.imageViewShare);
            }
            return shareImage;
        }

        public ImageView getSharedImage() {
            if (sharedImage == null) {
                sharedImage = (ImageView) mRow.findViewById(R.id.imageViewShareDisable);
            }
            return sharedImage;
        }
        public TextView getName() {
            if (name == null) {
                name = (TextView) mRow.findViewById(R.id.tvName);
            }
            return name;
        }

    }

}

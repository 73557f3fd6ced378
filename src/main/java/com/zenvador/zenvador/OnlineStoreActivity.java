/*
 * Lists the manikins passed in through the launching intent and lets the user share one with the
 * online store of the business named in the intent. Tapping a row turns its icon blue and opens a
 * confirmation dialog. Confirming sends a share request through the API; the dialog's other two
 * buttons either close the screen or restore the icon and the start banner. The single alert field
 * is shared by the dialog buttons and the guard in confirmShare, so only one confirmation dialog
 * can be open at a time.
 */
package com.zenvador.zenvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.network.ShareOnlineStoreRequest;
import com.zenvador.zenvador.utils.FontManager;
import com.zenvador.zenvador.utils.Preferences;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnlineStoreActivity extends BaseActivity {

    /**
     * Intent extra keys read in onCreate: the serialized manikin list, the id sent as the share
     * request's Id, and the business name shown in the dialog and success texts.
     */
    public static final String MANIKIN_LIST = "manikin_list";
    public static final String USER_ID = "user_id";
    public static final String BUSINESS_NAME = "business_name";
    private TextView textViewTitle;
    private TextView textViewClose;
    private ListView listViewMe;

    /**
     * Holds the open confirmation dialog, or null when none is shown; each of the three dialog
     * buttons resets it to null.
     */
    private AlertDialog alert;
    private ArrayList<NEManikin> manikins = new ArrayList<>();
    private ManikinsAdapter manikinsAdapter;
    /**
     * Read from the intent and 0 when the extra is missing; it is sent as the Id field of the
     * share request.
     */
    private int userId;
    private String businessName;
    private View ll_alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_online_store);

        // Set the font for the textView title
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewTitle.setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont());

        // Close the screen when the close button is tapped
        textViewClose = (TextView) findViewById(R.id.textViewClose);
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // get a reference to the listView
        listViewMe = (ListView) findViewById(R.id.listViewMe);
        listViewMe.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // The extras are read before the adapter is built, so the adapter wraps the list received
        // from the caller rather than the empty initial list.
        Intent intent = getIntent();
        if (intent != null) {
            manikins = (ArrayList<NEManikin>) intent.getSerializableExtra(MANIKIN_LIST);
            userId = intent.getIntExtra(USER_ID, 0);
            businessName = intent.getStringExtra(BUSINESS_NAME);
        }

        manikinsAdapter = new ManikinsAdapter(this,
                R.layout.list_item_manikin, manikins);

        listViewMe.setAdapter(manikinsAdapter);

        // The banner is shown on every start and again when the user picks the other option in the
        // confirmation dialog.
        ll_alert = findViewById(R.id.ll_alert);
        showStartMessage();
    }

    private void showStartMessage() {

        // Only the close icon hides the banner again; calling this repeatedly just re-attaches the
        // same listener.
        ll_alert.setVisibility(View.VISIBLE);

        findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_alert.setVisibility(View.GONE);
            }
        });
    }

    private void confirmShare(final NEManikin manikin, final ImageView imgShare) {

        // Taps are ignored while a dialog is open, so quick repeated taps on rows cannot stack
        // dialogs.
        if (alert != null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_confirm_share, null);
        builder.setView(dialogView);

        TextView tv = (TextView) dialogView.findViewById(R.id.textViewTitle);
        // The resource text must contain the XXXX marker with text after it, because split drops a
        // trailing empty part and index 1 would not exist. The result joins the text before the
        // marker, the bold manikin name, the text after it, a space and the bold business name.
        // For example, "Share XXXX with" with manikin Body1 and business Shop reads "Share
        // <b>Body1</b> with <b>Shop</b>".
        String str = getString(R.string.ANDROID_ONLINE_SHARE_DIALOG_TITLE);
        tv.setText(Html.fromHtml(str.split("XXXX")[0] + "<b>" + manikin.name + "</b>" + str.split("XXXX")[1] + " " + "<b>" + businessName + "</b>"));

        dialogView.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the dialog from its close icon also closes the whole screen.
                alert.dismiss();
                alert = null;
                finish();
            }
        });

        dialogView.findViewById(R.id.textViewOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                // Clearing alert before the request starts lets a later tap open a new dialog
                // while the request runs.
                alert = null;
                share(manikin, imgShare);
            }
        });

        dialogView.findViewById(R.id.img_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                alert = null;
                // The other option keeps the user on the list: the row's icon goes back from blue
                // to the normal share icon and the start banner appears again.
                imgShare.setImageResource(R.mipmap.manikin_share);
                showStartMessage();
            }
        });

        alert = builder.create();

        // A fully transparent window background lets only the custom dialog layout show, without
        // the default dialog frame.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        // Back presses and outside taps cannot dismiss the dialog, so only the three buttons above
        // clear alert. Any other dismissal would leave the guard at the top of this method
        // blocking later dialogs.
        alert.setCancelable(false);

        try {
            // A failure to show the dialog is printed and not rethrown.
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void share(final NEManikin manikin, final ImageView imgShare) {
        ZenvadorAPI apiService;
        try {
            // If no API client can be built, the method returns quietly before any progress
            // indicator appears.
            apiService = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception ex) {
            return;
        }

        ShareOnlineStoreRequest request = new ShareOnlineStoreRequest();
        // The manikin is identified by its humId. Id carries the user id received from the intent,
        // while the path below uses the signed-in user's id from NEManikinContainerActivity.
        request.ManikinId = manikin.humId;
        request.Id = userId;

        startProgress("");

        Call<ResponseBody> call = apiService.shareOnlineStoreManikin(String.valueOf(NEManikinContainerActivity.user.userId), request, getAuthHeader());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                stopProgress();

                // Any non-null body counts as success, and the OK button of the success alert
                // finishes the screen. A null body, which Retrofit returns for non-2xx responses,
                // resets the row icon and shows the sharing error.
                if (response.body() != null) {
                    String str = getString(R.string.ANDROID_ONLINE_SHARE_ALERT);
                    String msg = str.split("XXXX")[0] + "<b>" + manikin.name + "</b>" + str.split("XXXX")[1] + " " + "<b>" + businessName + "</b>";
                    showAlert(OnlineStoreActivity.this, getString(R.string.SHARE_SUCCESS), Html.fromHtml(msg), getString(R.string.OK), new AlertCallback() {
                        @Override
                        public void onCompleted() {
                            finish();
                        }
                    });
                } else {
                    imgShare.setImageResource(R.mipmap.manikin_share);
                    showAlert(OnlineStoreActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.SEND_SHARING_ERROR), getString(R.string.OK));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network or conversion failures take the same path as a null body: progress
                // stops, the icon is reset and the sharing error is shown.
                stopProgress();
                imgShare.setImageResource(R.mipmap.manikin_share);
                showAlert(OnlineStoreActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.SEND_SHARING_ERROR), getString(R.string.OK));
            }
        });
    }

    /**
     * Caches a row's child views: each getter calls findViewById on the row only on first use and
     * then returns the stored view, so a recycled row is searched at most once per child.
     */
    private class ViewHolder {
        private final View mRow;
        public TextWatcher textWatcher;
        private EditText name = null;
        private TextView value = null;
        private ImageView image = null;
        private ImageView delete = null;
        private TextView tvDelete = null;
        private LinearLayout share_container = null;
        private ImageView img_no_share = null;
        private ImageView img_share = null;


        public ViewHolder(View row) {
            mRow = row;
        }

        public ImageView getImageNoShare() {

            if (img_no_share == null) {
                img_no_share = (ImageView) mRow
                        .findViewById(R.id.img_no_share);
            }
            return img_no_share;
        }

        public ImageView getImageShare() {

            if (img_share == null) {
                img_share = (ImageView) mRow
                        .findViewById(R.id.img_share);
            }
            return img_share;
        }

        public LinearLayout getShareContainer() {

            if (share_container == null) {
                share_container = (LinearLayout) mRow
                        .findViewById(R.id.share_container);
            }
            return share_container;
        }

        public TextView getDeleteTextView() {

            if (tvDelete == null) {
                tvDelete = (TextView) mRow
                        .findViewById(R.id.tvDelete);
            }
            return tvDelete;
        }

        public ImageView getImage() {

            if (image == null) {
                image = (ImageView) mRow
                        .findViewById(R.id.imageViewInfo);
            }
            return image;
        }

        public ImageView getDeleteImage() {

            if (delete == null) {
                delete = (ImageView) mRow
                        .findViewById(R.id.imageViewDelete);
            }
            return delete;
        }

        public EditText getName() {
            if (name == null) {
                name = (EditText) mRow.findViewById(R.id.tvName);
            }
            return name;
        }

        public TextView getValue() {
            if (value == null) {
                value = (TextView) mRow.findViewById(R.id.tvSize);
            }
            return value;
        }
    }

    /**
     * Array adapter over the manikin list that inflates list_item_manikin rows and wires each
     * row's tap into the share flow.
     */
    private class ManikinsAdapter extends ArrayAdapter<NEManikin> {

        private final LayoutInflater mInflater;

        public ManikinsAdapter(Context context, int resource,
                               ArrayList<NEManikin> neManikins) {
            super(context, resource, neManikins);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final NEManikin manikin = this.getItem(position);
            // A row is inflated only when there is none to recycle; its ViewHolder is stored as
            // the tag, so reused rows skip the view lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_manikin, null);
                convertView.setTag(new ViewHolder(convertView));
            }

            {

                ViewHolder holder = (ViewHolder) convertView.getTag();
                EditText name = holder.getName();
                // Clearing the movement method and the key listener lets the EditText show the
                // name without being editable.
                name.setMovementMethod(null);
                name.setKeyListener(null);
                name.setText(manikin.name);

                // The delete icon is hidden because rows on this screen can only be shared.
                holder.getDeleteImage().setVisibility(View.GONE);

                holder.getValue().setText(manikin.manikinCellInfoDescription(preferences));

                final ImageView imgShare = holder.getImage();

                // The icon is reset on every bind because a recycled row may still show the blue
                // icon from an earlier tap.
                imgShare.setImageResource(R.mipmap.manikin_share);
                // The listener is replaced on each bind, so it captures this position's manikin
                // and icon, not those of the row's previous item.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Blue marks the row being shared until the dialog or the request result
                        // resets it.
                        imgShare.setImageResource(R.mipmap.btn_home_share_blue);
                        confirmShare(manikin, imgShare);
                    }
                });
            }
            return convertView;
        }
    }
}

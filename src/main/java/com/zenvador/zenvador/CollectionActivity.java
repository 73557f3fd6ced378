/*
 * Shows the clothes of one collection and lets the user pick one. onCreate reads the collection id
 * from the intent, and loadClothes fetches the list through ZenvadorAPI and fills a ListView
 * through ClothAdapter. Each row starts a DownloadImageTask for its thumbnail. Tapping a row calls
 * show3DWithClothes, which requests that cloth for the current manikin. Both server calls read the
 * static user held by NEManikinContainerActivity and show a progress indicator until their
 * callback runs.
 */
package com.zenvador.zenvador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvador.zenvador.models.NECloth;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.utils.Preferences;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CollectionActivity extends BaseActivity {

    //region Constants
    public static final String COLLECTION_ID = "collection_id";
    //endregion

    //region Vars
    private int collectionId;
    /**
     * Replaced by the server list in onResponse. The row click listener indexes into it, so its
     * positions match the adapter's.
     */
    private ArrayList<NECloth> neCloths = new ArrayList<>();

    /**
     * Stored as the row's tag. Each child view is looked up only on first access and then reused
     * whenever the row is recycled.
     */
    private class ViewHolder {
        private final View mRow;
        private TextView name = null;
        private ImageView image = null;
        public ViewHolder(View row) {
            mRow = row;
        }
        public TextView getName() {
            if (null == name) {
                name = mRow.findViewById(R.id.tvName);
            }
            return name;
        }
        public ImageView getImage() {
            if (null == image) {
                image = mRow.findViewById(R.id.imageViewBitmap);
            }
            return image;
        }
    }

    private class ClothAdapter extends ArrayAdapter<NECloth> {
        private final LayoutInflater mInflater;

        public ClothAdapter(Context context, int textViewResourceId, ArrayList<NECloth> objects) {
            super(context, textViewResourceId, objects);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A row is inflated only when no recycled view is supplied, because a recycled row already
         * carries its ViewHolder tag. Every call, including calls for recycled rows, starts its
         * own thumbnail download for that row's image view.
         */
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            NECloth cloth = getItem(pos);
            View row = convertView;
            if (null == row) {
                row = mInflater.inflate(R.layout.list_item_cloth, null);
                ViewHolder holder = new ViewHolder(row);
                row.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) row.getTag();
            holder.getName().setText(cloth.Name);

            ImageView imageView = holder.getImage();
            new DownloadImageTask(imageView)
                    .execute(cloth.ThumbnailUrl);
            return row;
        }
    }
    //endregion

    //region Life cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);
        Bundle extras = getIntent().getExtras();

        // Without extras, collectionId keeps its default of 0 and that value is sent to the
        // server.
        if(extras != null) {
            collectionId = extras.getInt(COLLECTION_ID);
        }
        loadClothes();
    }
    //endregion

    //region Server flow
    private void loadClothes() {

        ZenvadorAPI client = null;
        // If client creation throws, the method returns before startProgress, so no progress
        // indicator is left showing.
        try {
            client = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }

        startProgress("");
        // User and collection ids are sent as strings, together with the auth header from the base
        // activity.
        client.loadClothes(
                String.valueOf(NEManikinContainerActivity.user.userId),
                String.valueOf(collectionId),
                getAuthHeader())
                .enqueue(new Callback<List<NECloth>>() {
                    @Override
                    public void onResponse(Call<List<NECloth>> call, Response<List<NECloth>> response) {
                        stopProgress();
                        // A null body, which Retrofit gives for non-success responses, leaves the
                        // screen without an adapter.
                        if (null != response.body()) {
                            // The cast requires the converter to have produced an ArrayList. The
                            // same list object then backs both the adapter and the click lookup.
                            neCloths = (ArrayList<NECloth>) response.body();
                            ClothAdapter adapter = new ClothAdapter(CollectionActivity.this, R.layout.list_item_cloth, neCloths);
                            ListView clothesListView = (ListView) findViewById(R.id.listViewClothes);
                            clothesListView.setAdapter(adapter);
                            clothesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    show3DWithClothes(neCloths.get(position).Id);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<List<NECloth>> call, Throwable t) {
                        stopProgress();
                    }
                });
    }

    /**
     * Sends the user id, the current manikin's humId and the chosen cloth id. In both callbacks,
     * stopping the progress indicator is the only visible effect.
     */
    private void show3DWithClothes(int clothId) {
        ZenvadorAPI client = null;
        try {
            client = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }

        startProgress("");
        client.getClothesForUserId(String.valueOf(NEManikinContainerActivity.user.userId), String.valueOf(NEManikinContainerActivity.user.currentManikin.humId),
                String.valueOf(clothId), getAuthHeader()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                stopProgress();
                response.body();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                stopProgress();
            }
        });
    }
    //endregion

    //region Internal classes

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * The view that receives the decoded bitmap in onPostExecute.
         */
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Runs off the UI thread and tries up to three decodes, each opening a fresh connection
         * because the previous stream has already been consumed.
         */
        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;                     //Disable Dithering mode
            options.inPurgeable = true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
            options.inInputShareable = true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
            // A 32 KB scratch buffer for the decoder, shared by all attempts through the same
            // options object.
            options.inTempStorage = new byte[32 * 1024];

            try {
                try {
                    InputStream in = new URL(urldisplay).openConnection().getInputStream();
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                } catch (OutOfMemoryError e) {
                    System.gc();
                    try {
                        // After an OutOfMemoryError the image is decoded again at reduced size.
                        // The decoder rounds 6 down to a power of two, which is 4, giving a
                        // quarter of the width and height and about 1/16 of the pixels.
                        options.inSampleSize = 6;
                        InputStream in = new URL(urldisplay).openConnection().getInputStream();
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                        in.close();
                    } catch (OutOfMemoryError e1) {
                        try {
                            // With inJustDecodeBounds set, decodeStream only fills outWidth and
                            // outHeight and returns null. The third attempt therefore always
                            // yields a null bitmap.
                            options.inJustDecodeBounds = true;
                            InputStream in = new URL(urldisplay).openConnection().getInputStream();
                            bitmap = BitmapFactory.decodeStream(in, null, options);
                            in.close();
                        } catch (OutOfMemoryError e2) {
                        }
                    }
                }
            } catch (Exception e) {
                // Other exceptions, such as a malformed URL or network errors, are printed, and
                // the method returns whatever bitmap was decoded so far, usually null.
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread. A null result clears the image view.
            bmImage.setImageBitmap(result);
        }
    }
    //endregion
}

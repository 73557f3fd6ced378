/*
 * Fetches the signed-in user's clothing collections from the API and lists each one with its
 * designer and collection name. Tapping a row opens CollectionActivity with that collection's id.
 * The list view gets its adapter and click listener only once a response with a body arrives, so
 * until then, or after a failure, it stays empty. The user's first name and id come from the
 * static user held by NEManikinContainerActivity.
 */
package com.zenvador.zenvador;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvador.zenvador.models.NECollection;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VirtualClothesActivity extends BaseActivity {

    private DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Replaced by the response list; the click handler reads from this same list, so its positions
     * match the adapter's rows.
     */
    private ArrayList<NECollection> neCollections = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_virtual_clothes);

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        TextView textViewName = (TextView) findViewById(R.id.textViewName);
        textViewName.setText(NEManikinContainerActivity.user.firstName);

        loadCollections();
    }

    private void loadCollections() {
        ZenvadorAPI apiService;
        try {
            // If no API client can be built, the method returns before showing any progress and
            // the list stays empty.
            apiService = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception ex) {
            return;
        }

        startProgress("");

        // The path carries the user id as text, and the auth header comes from the inherited
        // getAuthHeader.
        Call<List<NECollection>> call = apiService.loadCollections(String.valueOf(NEManikinContainerActivity.user.userId), getAuthHeader());
        call.enqueue(new Callback<List<NECollection>>() {
            @Override
            public void onResponse(Call<List<NECollection>> call, Response<List<NECollection>> response) {
                stopProgress();

                // Only a non-null body, which Retrofit gives for successful responses, builds the
                // list; the cast requires the converter to return an ArrayList.
                if (response.body() != null) {
                    neCollections = (ArrayList) response.body();
                    CollectionAdapter collectionAdapter = new CollectionAdapter(VirtualClothesActivity.this,
                            R.layout.list_item_collection, neCollections);
                    ListView listViewCollections = (ListView) findViewById(R.id.listViewCollections);
                    listViewCollections.setAdapter(collectionAdapter);
                    listViewCollections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Position indexes neCollections, the list the adapter shows, so the
                            // tapped row and the opened collection agree.
                            NECollection collection = neCollections.get(position);
                            Intent intent = new Intent(VirtualClothesActivity.this, CollectionActivity.class);
                            Bundle bundle = new Bundle();
                            // Only the collection's Id is passed to the next screen, under
                            // CollectionActivity.COLLECTION_ID.
                            bundle.putInt(CollectionActivity.COLLECTION_ID, collection.Id);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<List<NECollection>> call, Throwable t) {
                // A failure only stops the progress indicator; no message is shown and the request
                // is not retried.
                stopProgress();
            }
        });
    }

    /**
     * Caches a row's designer and collection name views, looking each one up only on first use.
     */
    private class ViewHolder {
        private final View mRow;
        private TextView name = null;
        private TextView value = null;

        public ViewHolder(View row) {
            mRow = row;
        }

        public TextView getName() {
            if (name == null) {
                name = (TextView) mRow.findViewById(R.id.tvDesigner);
            }
            return name;
        }

        public TextView getValue() {
            if (value == null) {
                value = (TextView) mRow.findViewById(R.id.tvCollection);
            }
            return value;
        }
    }

    /**
     * Adapter that inflates list_item_collection rows, reuses recycled rows through their
     * ViewHolder tag, and fills in the designer and collection names.
     */
    private class CollectionAdapter extends ArrayAdapter<NECollection> {

        private final LayoutInflater mInflater;

        public CollectionAdapter(Context context, int resource,
                               ArrayList<NECollection> neCollections) {
            super(context, resource, neCollections);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final NECollection collection = this.getItem(position);
            // A recycled row keeps its holder, so only new rows pay for inflation and tag setup.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_collection, null);
                convertView.setTag(new ViewHolder(convertView));
            }

            {

                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.getName().setText(collection.DesignerName);
                holder.getValue().setText(collection.Name);
            }
            return convertView;
        }
    }
}

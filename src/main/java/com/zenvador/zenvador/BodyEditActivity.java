/*
 * Shows one manikin passed in the launching intent: its name, creation date, height and weight in
 * the user's chosen units, and the people it is shared with, fetched from the server. The share
 * list sits in a static field and is rebuilt by getFriendsList on every onCreate and onResume. An
 * Edit/OK label toggles whether rows show a delete icon, and tapping that icon slides the row open
 * to uncover a delete label that calls deleteGrant. A successful delete refetches the list, and
 * the load button hands the manikin back to the caller as the activity result.
 */
package com.zenvador.zenvador;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.models.NESharingGrant;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.utils.FontManager;
import com.zenvador.zenvador.utils.NEUnitConverter;
import com.zenvador.zenvador.utils.Preferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BodyEditActivity extends BaseActivity {

	/**
	 * Caches a row's child views; each is looked up on first access and kept afterwards, so a
	 * recycled row does not repeat findViewById.
	 */
	private class ViewHolder {
		private final View mRow;
		
		public ViewHolder(View row) {
			mRow = row;
		}
		
		private TextView tvDelete = null; 
		
		private EditText name = null;
		private TextView value = null;
		private ImageView image = null;
		private ImageView delete = null;
		
		
		public TextView getDeleteTextView() {
			if (tvDelete == null) {
				tvDelete = (TextView) mRow.findViewById(R.id.tvDelete);
			}
			return tvDelete;
		}
		
		public ImageView	getImage() {
			if (image == null) {
				image = (ImageView) mRow.findViewById(R.id.imageViewInfo);
			}
			return image;
		}
		
		public ImageView	getDeleteImage() {
			if (delete == null) {
				delete = (ImageView) mRow.findViewById(R.id.imageViewDelete);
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
	 * Renders each sharing grant in the manikin row layout: the name editor and info image are
	 * hidden, and the size text view is restyled to show the grantee's first and last name.
	 */
	private class FriendsAdapter extends ArrayAdapter<NESharingGrant> {
		private final LayoutInflater mInflater;

		public FriendsAdapter(Context context, int resource,
				ArrayList<NESharingGrant> data) {
			super(context, resource, data);

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final NESharingGrant data = getItem(position);
			
			View row = convertView;
			// A fresh row gets a holder stored in its tag, while a recycled convertView already
			// carries one, so the tag cast below works on both paths.
			if (convertView == null) {
				row = mInflater.inflate(R.layout.list_item_manikin, null);
				ViewHolder h = new ViewHolder(row);
				row.setTag(h);
			}
			ViewHolder holder = (ViewHolder) row.getTag();
			holder.getName().setVisibility(View.GONE);
			TextView tv = holder.getValue();
			tv.setText(data.FName + " " + data.LName);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// Converts 50 dp to pixels, so at a density of 2.0 the text view is 100 px tall.
			tv.getLayoutParams().height = (int)(50 * metrics.density);
			tv.setGravity(Gravity.CENTER_VERTICAL);

			ImageView iv = holder.getImage();
			final ImageView del = holder.getDeleteImage();

			// Edit mode is read from the header label rather than a flag: when it reads OK, delete
			// icons show. Visibility is decided only here, so the label's click handler rebuilds
			// the adapter to repaint the rows.
			if (textViewEdit.getText().toString().equalsIgnoreCase(getString(R.string.OK))) {
				del.setVisibility(View.VISIBLE);
			} else {
				del.setVisibility(View.GONE);
			}

			// The row is copied to a final local so the listener can find its container to
			// animate.
			final View r = row;
			del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					slideRowOpen(r.findViewById(R.id.container));
				}
			});
			
			// The listener is re-attached on every bind, so a recycled row deletes the grant it
			// currently shows.
			holder.getDeleteTextView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteGrant(data);				
				}
			});
			
			iv.setVisibility(View.GONE);
			
			return row;
		}
	}

	/**
	 * Static, so the list outlives the activity. Each fetch empties it and, on success, replaces
	 * it with a new list.
	 */
	public static ArrayList<NESharingGrant> friends;
	private FriendsAdapter friendsAdapter;

	/**
	 * The row container currently slid open. It is set when the open animation ends and cleared
	 * when the close animation ends, and null means no row is open.
	 */
	private View currRow;
	private View imgBack;
    private View textViewBack;

	/**
	 * Intent extra key used for the incoming manikin, for the result returned to the caller and
	 * for the share screen.
	 */
	public static String MANIKIN = "MANIKIN";

	/**
	 * Filled from the default display in onCreate before the list is fetched, so adapter rows and
	 * animations can convert dp to pixels.
	 */
	DisplayMetrics metrics = new DisplayMetrics();

	private ListView listViewShare;

	/**
	 * Duration in milliseconds of the open slide; the close slide runs 100 ms shorter, that is 300
	 * ms.
	 */
	private static long delay = 400;

	private NEManikin manikin;

	private ImageButton imageButtonLoad;

    private View tvName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_body_edit);
		imgBack = findViewById(R.id.imgBack);
        textViewBack = findViewById(R.id.textViewBack);
        tvName = findViewById(R.id.tvName);
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		textViewBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		Intent i = getIntent();
		// The manikin must be present as a Serializable extra, since the code below dereferences
		// it directly.
		manikin = (NEManikin) i.getSerializableExtra(MANIKIN);

		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// This local refers to the same view as the field and shadows it, so later uses in this
		// method, including the title measurement, go through it.
		TextView tvName = (TextView) findViewById(R.id.tvName);
		tvName.setText(manikin.name);
		tvName.setTypeface(FontManager.getInstance(getApplicationContext())
				.getHelveticaFont());

		 
		// Expects a literal T separator and milliseconds with no zone part, and renders the date
		// as an abbreviated month, day, year and 12-hour time with an AM/PM marker.
		DateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		
		DateFormat toFormat = new SimpleDateFormat("MMM d, yyyy, hh:mm aaa");

		String createDate;

		// A date in another form is shown as the server sent it.
		Date date = null;
		try {
			date = fromFormat.parse(manikin.creationDate);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		createDate = date != null ? toFormat.format(date) : manikin.creationDate;
		if (manikin.BusinessName != null) {
			createDate += "\nby " + manikin.BusinessName;
		}
		

		TextView tvDate = (TextView) findViewById(R.id.tvDate);
		tvDate.setText(getString(R.string.CREATED) + " " + createDate);

		
		TextView heightUnit = (TextView) findViewById(R.id.tvHeightMetrics);
		TextView weightUnit = (TextView) findViewById(R.id.tvWeightMetrics);
		
		String heightValue = "";
		String weightValue = "";

		// A weight or height of zero or less leaves the value text empty and keeps the unit label
		// the layout set.
		if (manikin.weight > 0) {
			if (preferences.useImperialUnits()) {
				weightValue += NEUnitConverter.poundsValueForKilograms(manikin.weight);
				weightUnit.setText("lbs");
			} else {
				// Metric weight is rounded to whole kilograms, so 72.6 becomes "73".
				weightValue += Math.round(manikin.weight);
				weightUnit.setText("kg");
			}
		}
			
		if (manikin.height > 0) {
			if (preferences.useImperialUnits()) {
				// The feet-and-inches description carries its own units, so the separate unit
				// label is blanked.
				heightValue = NEUnitConverter.imperialLengthDescriptionFromMeters(manikin.height,
						NEUnitConverter.NEImperialLengthFormat.NEImperialLengthFormat_InchesAndFeets);
				heightUnit.setText("");
			} else {
				// Meters become whole centimeters by truncation, so 1.789 m shows as 178.
				heightValue = "" + (int) (manikin.height * 100);
				heightUnit.setText("cm");
			}
		}

		TextView tvHeight = (TextView) findViewById(R.id.tvHeight);
		TextView tvWeight = (TextView) findViewById(R.id.tvWeight);

		tvHeight.setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont());
		tvWeight.setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont());
		tvHeight.setText(heightValue);
		tvWeight.setText(weightValue);

		imageButtonLoad = (ImageButton) findViewById(R.id.imageButtonLoad);

		// Manikins are compared by humId. The button is hidden when this one is already the user's
		// current manikin; otherwise a tap returns it with RESULT_OK and closes the screen.
		if (manikin.humId == NEManikinContainerActivity.user.currentManikin.humId) {
			imageButtonLoad.setVisibility(View.INVISIBLE);		
		} else {
			imageButtonLoad.setVisibility(View.VISIBLE);
			imageButtonLoad.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.putExtra(MANIKIN, manikin);
					setResult(RESULT_OK, i);
					finish();
				}
			});
		}
		
		textViewEdit = (TextView) findViewById(R.id.tvEdit);
		textViewEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the label between EDIT and OK, then rebinds a new adapter over the same
				// list so getView reads the new label.
				if (textViewEdit.getText().toString().equalsIgnoreCase(getString(R.string.EDIT))) {
					textViewEdit.setText(getString(R.string.OK));
				} else {
					textViewEdit.setText(getString(R.string.EDIT));
				}
				if (friends != null) {
					friendsAdapter = new FriendsAdapter(BodyEditActivity.this,
							R.layout.list_item_manikin, friends);
					listViewShare.setAdapter(friendsAdapter);
				}
			}
		});

		listViewShare = (ListView) findViewById(R.id.lvShare);
        // Tapping any item only closes the row that is slid open, if there is one.
        listViewShare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                closeOpenRow();
            }

        });

		findViewById(R.id.imageButtonShare).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						share();
					}
				});

		// keep the title clear of the back controls when it would overlap them
		imgBack.measure(0, 0);
		int imgBackWidth = imgBack.getMeasuredWidth();
        textViewBack.measure(0, 0);
        int tvBackWidth = textViewBack.getMeasuredWidth();
		tvName.measure(0, 0);
		int tvNameWidth = tvName.getMeasuredWidth();
		int screenWidth = metrics.widthPixels;

		// Widths are measured with an unspecified spec, which gives each view its natural content
		// size. If the back icon, the back text and half the title together pass half the screen,
		// a centered title would run into the back controls, so it is anchored right of the back
		// text. For example, on a 1080 px screen, 60 + 150 + 700/2 = 560 > 540 adds the rule.
		if (imgBackWidth + tvBackWidth + tvNameWidth/2 > screenWidth/2) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvName.getLayoutParams();
			params.addRule(RelativeLayout.RIGHT_OF, textViewBack.getId());
		}

		getFriendsList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetches whenever the screen returns to the foreground, such as after the share screen
		// closes. On first start this runs straight after the fetch in onCreate.
		getFriendsList();
	}

	/**
	 * The header label doubles as the edit-mode state, and the adapter checks its text.
	 */
	TextView textViewEdit;

	/**
	 * Closes any open row first, then animates the container's margins over delay ms: right from
	 * -120 dp to 0 and left from 0 to -120 dp, shifting the content 120 dp left to uncover the
	 * delete label. Halfway, at density 2, both margins are -120 px. The container's params must
	 * be LinearLayout params, and the row counts as open only once the slide ends.
	 */
	private void slideRowOpen(final View row) {
		closeOpenRow();
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) row
				.getLayoutParams();
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) { 
				params.rightMargin = (int)((-120 + 120 * interpolatedTime) * metrics.density);
				params.leftMargin = (int)(-120 * interpolatedTime * metrics.density);
				row.setLayoutParams(params);
			}
		};
		a.setDuration(delay);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				currRow = row;
			}
		});
		row.startAnimation(a);
	}
	
	/**
	 * Reverses the open slide over 300 ms: the right margin goes from 0 to -120 dp and the left
	 * from -120 dp back to 0. currRow is cleared when it ends and is rechecked on each frame in
	 * case it is already null.
	 */
	private void closeOpenRow() {
		if (currRow != null) {
			final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) currRow.getLayoutParams();
			Animation a = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime,
						Transformation t) {
					params.rightMargin = (int)(-120 * interpolatedTime * metrics.density);
					params.leftMargin = (int)((-120 + 120 * interpolatedTime) * metrics.density);
					if (currRow != null) {
						currRow.setLayoutParams(params);
					}
				}
			};
			a.setDuration(delay - 100);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					currRow = null;
				}
			});
			currRow.startAnimation(a);
		}
	}

	/**
	 * Deletes the grant on the server using the manikin's userId and the grant's Id, and does
	 * nothing if the client cannot be created. Any response with a body counts as success: the
	 * list is dropped and fetched again. A missing body, as Retrofit gives for a non-2xx status,
	 * or a network failure shows the delete error alert.
	 */
	private void deleteGrant(NESharingGrant data) {
		ZenvadorAPI apiService;
		try {
			apiService = Preferences.getClient().create(ZenvadorAPI.class);
		} catch (Exception e) {
			return;
		}
		
		Call<ResponseBody> deleteCall = apiService.deleteGrant(String.valueOf(manikin.userId),String.valueOf(data.Id), getAuthHeader());
		deleteCall.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.body() != null) {
					friends = null;
					getFriendsList();
				} else {
					BaseActivity.showAlert(BodyEditActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.DELETE_SHARED_MANIKIN_ERROR), getString(R.string.OK));
				}
			}
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				BaseActivity.showAlert(BodyEditActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.DELETE_SHARED_MANIKIN_ERROR), getString(R.string.OK));
			}
		});
	}
	
	/**
	 * Requests the grants for the signed-in user's id and this manikin's humId, with a progress
	 * indicator shown until either callback runs.
	 */
	private void getFriendsList() {
		if (friends == null) {
			friends = new ArrayList<NESharingGrant>();
		}
		// The shared list is emptied before the request, and the list view is told so. If the
		// client cannot be created, the method returns silently and the list stays empty.
		friends.clear();
		if (friendsAdapter != null) {
			friendsAdapter.notifyDataSetChanged();
		}
        ZenvadorAPI apiService;
		try {
			apiService = Preferences.getClient().create(ZenvadorAPI.class);
		} catch (Exception e) {
			return;
		}

        String userId = String.valueOf(NEManikinContainerActivity.user.userId);
        String manikinId = String.valueOf(manikin.humId);
        startProgress("getFriendsList...");
        Call<List<NESharingGrant>> grantsCall = apiService.getManikinsSharedInfo(userId, manikinId, getAuthHeader());
        grantsCall.enqueue(new Callback<List<NESharingGrant>>() {
            @Override
            public void onResponse(Call<List<NESharingGrant>> call, Response<List<NESharingGrant>> response) {
            	stopProgress();
            	if (response.body() != null) {
	                //we got info about shared manikins
	                friends = new ArrayList<NESharingGrant>();
	                // Keeps only grants with a nonzero GrantorId and a GrantType of "Manikin" in
	                // any letter case. A new list replaces the static field and is bound through a
	                // new adapter.
	                for (NESharingGrant nesg : response.body()) {
	                	if (nesg.GrantorId != 0) {
	                		if (nesg.GrantType.equalsIgnoreCase("Manikin")) {
	                			friends.add(nesg);
	                		}
	                	}
	                }
					friendsAdapter = new FriendsAdapter(BodyEditActivity.this, R.layout.list_item_manikin, friends);
					listViewShare.setAdapter(friendsAdapter);
              } else {
            	  // With no body, the alert is shown and the list stays as cleared before the
            	  // request.
            	  BaseActivity.showAlert(BodyEditActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_SHARED_MANIKINS_LIST_ERROR), getString(R.string.OK));
              }
            }
			@Override
            public void onFailure(Call<List<NESharingGrant>> call, Throwable t) {
				stopProgress();
				BaseActivity.showAlert(BodyEditActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_SHARED_MANIKINS_LIST_ERROR), getString(R.string.OK));
			}
		});
	}
	
	/**
	 * Opens the share screen for the same manikin; when it closes, onResume refetches the list.
	 */
	private void share() {
		Intent i = new Intent(this, BodyShareActivity.class);
		i.putExtra(MANIKIN, manikin);
		startActivity(i);
	}
}

/*
 * Shows the current manikin's body measurements as a sortable list and, on tap, as a 3D view of
 * the chosen measurement on the manikin. Each onResume rebuilds the shared static dimensions list
 * in two stages. Built-in dimensions are read from the manikin's CPPHuman at once, then the user's
 * own dimensions are fetched from the server and appended before fillMetrics sorts the list and
 * binds a fresh adapter. The Edit/Done label's text is the single mode flag, and row clicks, row
 * drawing and favourite toggles all compare against it. A delete reloads everything from the
 * server, while a rename only patches the name locally; the menu and back paths that finish the
 * activity first reset the manikin pose to kinematics 0.
 */
package com.zenvador.zenvador;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvador.zenvador.integrationCPP.CPPHelper;
import com.zenvador.zenvador.integrationCPP.CPPHuman;
import com.zenvador.zenvador.models.NEDimension;
import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.network.NEDimensionRequest;
import com.zenvador.zenvador.network.NEPoint;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.openGL.ManikinGLSurfaceView;
import com.zenvador.zenvador.utils.FontManager;
import com.zenvador.zenvador.utils.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BodyMetricsActivity extends BaseActivity 
{
	/**
	 * Set once the server returns at least one user dimension and never cleared here. Being
	 * static, it stays true for later instances, and onBackPressed uses it to decide whether the
	 * Edit label comes back.
	 */
	static private boolean isEdit = false;
	/**
	 * Orders favourites first, then built-in before user dimensions, then by position. Each flag
	 * becomes "000" or "111", so a favourite built-in gets "000000" and a plain user dimension
	 * gets "111111". A favourite user dimension ("000111") sorts before a non-favourite built-in
	 * ("111000") because the favourite part is compared first.
	 */
	private class DimensionComparator implements Comparator<NEDimension> 
	{

	    @Override
	    public int compare(NEDimension lhs, NEDimension rhs) 
	    {
	    	String lhsKey = (lhs.isFavourite?"000":"111")+(lhs.applicationDimension?"000":"111");
	    	String rhsKey = (rhs.isFavourite?"000":"111")+(rhs.applicationDimension?"000":"111");
	    	
	    	int ret = lhsKey.compareTo(rhsKey);
	    	if(ret != 0) return ret;
	        // Ties fall back to load order; positions are small non-negative counters, so the
	        // subtraction keeps the right sign.
	        return (lhs.position - rhs.position);
	    }
	}
	/**
	 * Filled in onCreate; its density turns the 120 dp slide offsets into pixels.
	 */
	DisplayMetrics metrics = new DisplayMetrics();
	/**
	 * Shared across instances and cleared and refilled in place by loadMetrics. The adapter wraps
	 * this same list, and isUniqName scans it.
	 */
	public static ArrayList<NEDimension> dimensions;
	private TextView textViewEdit;
	private View textViewMenu;
	private View imgBack;
	private LinearLayout glContainer;
	private ManikinGLSurfaceView glview;
	private Button new_measurement_button;
	private ListView listViewMetrics;
	private DimensionAdapter dimensionAdapter;
	/**
	 * Slide-open duration in ms; closing uses 100 ms less.
	 */
	private static long delay = 400;
	
	/**
	 * Index of the highlighted row, or -1 when none; getView compares each row's position against
	 * it.
	 */
	private int lastPos = -1;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.activity_body_metrics);
		// Every handler below dereferences the current manikin, so without one the screen closes
		// before wiring anything.
		if(NEManikinContainerActivity.user == null || NEManikinContainerActivity.user.currentManikin == null)
		{
			finish();
			return;
		}
	
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		glview = (ManikinGLSurfaceView) findViewById(R.id.glview);
		// A double tap animates the GL view back to its start. onTouch returns false, so the view
		// still receives the event for its own handling.
		glview.setOnTouchListener(new View.OnTouchListener() {

			GestureDetector gestureDetector = new GestureDetector(BodyMetricsActivity.this, new GestureDetector.SimpleOnGestureListener() {
				public boolean onDoubleTap(MotionEvent e) {
					NEManikinContainerActivity.animGLtoStart(glview);
			        return super.onDoubleTap(e);
			    }
			});
			
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        gestureDetector.onTouchEvent(event);
		        return false;
		    }
		});
	
		glContainer = (LinearLayout) findViewById(R.id.glContainer);
	
		new_measurement_button = (Button) findViewById(R.id.new_measurement_button);
		new_measurement_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Puts the manikin back in pose 0 before opening the new-measurement screen. The
				// four meshData entries are repositioned only when computeKinematics(0) reports
				// success.
				if(NEManikinContainerActivity.user.currentManikin.human.computeKinematics(0))
				{
		            NEManikinContainerActivity.user.currentManikin.human.changeKinematicsPosition(NEManikinContainerActivity.user.currentManikin.human.meshData[0], 0, 0);
		    	    NEManikinContainerActivity.user.currentManikin.human.changeKinematicsPosition(NEManikinContainerActivity.user.currentManikin.human.meshData[1], 1, 0) ;
		    	    NEManikinContainerActivity.user.currentManikin.human.changeKinematicsPosition(NEManikinContainerActivity.user.currentManikin.human.meshData[2], 2, 0) ;
		    	    NEManikinContainerActivity.user.currentManikin.human.changeKinematicsPosition(NEManikinContainerActivity.user.currentManikin.human.meshData[3], 3, 0) ;
				}
				Intent myIntent = new Intent(BodyMetricsActivity.this, NewBodyMetricsActivity.class);
				BodyMetricsActivity.this.startActivity(myIntent);
			}
		});
		
		TextView textViewName = (TextView) findViewById(R.id.textViewName);
		textViewName.setText(NEManikinContainerActivity.user.currentManikin.name);
		
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewTitle.setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont());
		
		imgBack = findViewById(R.id.imgBack);
		
		textViewMenu = findViewById(R.id.textViewMenu);
		textViewEdit = (TextView) findViewById(R.id.textViewEdit);
		// Stays hidden until loadMetrics learns that the user has dimensions of their own.
		textViewEdit.setVisibility(View.INVISIBLE);

		textViewMenu.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// When a measurement's 3D view is open, the menu only closes it. Otherwise it
				// resets the pose and leaves.
				if(glContainer.getVisibility() == View.VISIBLE)
				{
					glContainer.setVisibility(View.GONE);
					new_measurement_button.setVisibility(View.VISIBLE);
				}
				else
				{
					if(NEManikinContainerActivity.user.currentManikin.human.computeKinematics(0))
					{
			            NEManikinContainerActivity.user.currentManikin.human.changeKinematicsPosition(NEManikinContainerActivity.user.currentManikin.human.meshData[0], 0, 0);
			    	    NEManikinContainerActivity.user.currentManikin.human.changeKinematicsPosition(NEManikinContainerActivity.user.currentManikin.human.meshData[1], 1, 0) ;
			    	    NEManikinContainerActivity.user.currentManikin.human.changeKinematicsPosition(NEManikinContainerActivity.user.currentManikin.human.meshData[2], 2, 0) ;
			    	    NEManikinContainerActivity.user.currentManikin.human.changeKinematicsPosition(NEManikinContainerActivity.user.currentManikin.human.meshData[3], 3, 0) ;
					}
					finish();
				}
			}
		});
		
		imgBack.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});
		
		textViewEdit.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The label's text is the mode: EDIT means browsing and ANDROID_DONE means
				// editing. Editing hides the new-measurement button and the menu. fillMetrics then
				// rebuilds the adapter so every row redraws for the new mode.
				if(textViewEdit.getText().toString().equalsIgnoreCase(getString(R.string.EDIT)))
				{
					textViewEdit.setText(getString(R.string.ANDROID_DONE));
					
					new_measurement_button.setVisibility(View.GONE);
					textViewMenu.setVisibility(View.INVISIBLE);
				}
				else
				{
					textViewEdit.setText(getString(R.string.EDIT));
					
					new_measurement_button.setVisibility(View.VISIBLE);
					textViewMenu.setVisibility(View.VISIBLE);
				}

				fillMetrics();
			}
		});
		
		listViewMetrics = (ListView) findViewById(R.id.listViewMetrics);
		listViewMetrics.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Rows open the 3D view only while browsing. All visible children are cleared
				// before the tapped one is tinted, since recycled rows may still carry an old
				// tint; lastPos keeps the tint for rows drawn later.
				if(textViewEdit.getText().toString().equalsIgnoreCase(getString(R.string.EDIT)))
				{
					lastPos = position;
					for(int i = 0; i < listViewMetrics.getChildCount(); i++)
						listViewMetrics.getChildAt(i).setBackgroundColor(Color.parseColor("#00000000"));
					view.setBackgroundColor(Color.parseColor("#11000000"));
					
					showDimension(dimensions.get(position));
				}
			}
		});
	}
	
	/**
	 * Switches to the 3D view of one dimension, hiding the list controls and showing only the back
	 * arrow.
	 */
	private void showDimension(final NEDimension dimension)
	{
		glContainer.setVisibility(View.VISIBLE);
		new_measurement_button.setVisibility(View.INVISIBLE);
		imgBack.setVisibility(View.VISIBLE);
		textViewMenu.setVisibility(View.INVISIBLE);
		textViewEdit.setVisibility(View.INVISIBLE);
		
		// Shoulder span, sleeve length and arm length use kinematics 1 and every other dimension
		// uses 0. That pose is applied to the four meshes before the renderer is updated.
		dimension.kin = 0;
		if(dimension.code.equalsIgnoreCase("Pro_Tailor_ShoulderSpan_AVG")
			|| dimension.code.equalsIgnoreCase("Pro_Tailor_SleeveLength_AVG")
			|| dimension.code.equalsIgnoreCase("Pro_Tailor_ArmLength_AVG"))
			dimension.kin = 1;
		if(NEManikinContainerActivity.user.currentManikin.human.computeKinematics(dimension.kin))
		{
            NEManikinContainerActivity.user.currentManikin.human.changeKinematicsPosition(NEManikinContainerActivity.user.currentManikin.human.meshData[0], 0, dimension.kin);
    	    NEManikinContainerActivity.user.currentManikin.human.changeKinematicsPosition(NEManikinContainerActivity.user.currentManikin.human.meshData[1], 1, dimension.kin) ;
    	    NEManikinContainerActivity.user.currentManikin.human.changeKinematicsPosition(NEManikinContainerActivity.user.currentManikin.human.meshData[2], 2, dimension.kin) ;
    	    NEManikinContainerActivity.user.currentManikin.human.changeKinematicsPosition(NEManikinContainerActivity.user.currentManikin.human.meshData[3], 3, dimension.kin) ;
		}
		
		CPPHelper.UpdateGLRendererView(this, glview, true, false, dimension, false);
		
		// Zooms so the manikin's height maps to 3.6 units: a height of 1.8 gives a scale of 2.0. A
		// height of zero or less leaves the zoom unchanged and avoids dividing by zero.
		double height = NEManikinContainerActivity.user.currentManikin.human.computeHeight();
		if(height > 0)
		{
			float scaleFactor = 3.6f / (float)height;
			glview.getRenderer().mInitialZoomLevel = scaleFactor;
			glview.getRenderer().setScale(scaleFactor);		
		}
		
		TextView tvName = (TextView) findViewById(R.id.tvName);
		tvName.setText(dimension.name);
		
		TextView tvValue = (TextView) findViewById(R.id.tvValue);
		tvValue.setText(dimension.dimensionValueDescription(preferences));
	}
	
	@Override
	public void onBackPressed()
	{
		// Back first closes an open 3D view, restores the list controls and puts the label back to
		// EDIT. Only from the list does it reset the pose and finish.
		if(glContainer.getVisibility() == View.VISIBLE)
		{
			glContainer.setVisibility(View.GONE);
			new_measurement_button.setVisibility(View.VISIBLE);
			textViewMenu.setVisibility(View.VISIBLE);
			if(isEdit) textViewEdit.setVisibility(View.VISIBLE);
			imgBack.setVisibility(View.INVISIBLE);
			
			textViewEdit.setText(getString(R.string.EDIT));
		}
		else
		{
			if(NEManikinContainerActivity.user.currentManikin.human.computeKinematics(0))
			{
	            NEManikinContainerActivity.user.currentManikin.human.changeKinematicsPosition(NEManikinContainerActivity.user.currentManikin.human.meshData[0], 0, 0);
	    	    NEManikinContainerActivity.user.currentManikin.human.changeKinematicsPosition(NEManikinContainerActivity.user.currentManikin.human.meshData[1], 1, 0) ;
	    	    NEManikinContainerActivity.user.currentManikin.human.changeKinematicsPosition(NEManikinContainerActivity.user.currentManikin.human.meshData[2], 2, 0) ;
	    	    NEManikinContainerActivity.user.currentManikin.human.changeKinematicsPosition(NEManikinContainerActivity.user.currentManikin.human.meshData[3], 3, 0) ;
			}
			finish();
		}
	}
	
	/**
	 * Rebuilds the dimension list in two stages: built-ins synchronously from the manikin, then
	 * user dimensions asynchronously from the server. The list is cleared rather than replaced, so
	 * the current adapter keeps pointing at it.
	 */
	private void loadMetrics()
	{
		if(dimensions == null) dimensions = new ArrayList<NEDimension>();
		else dimensions.clear();
		
		Map<String, String> codeToKeyMap = NEDimension.codeToKeyMap();
		Map<String, String> keyToNameMap = NEDimension.keyToNameMap(this);
		
		int pos = 0;
		
		ArrayList<NEDimension> appDims = applicationDefaultDimensions();
		
		CPPHuman human = NEManikinContainerActivity.user.currentManikin.human;
		for(NEDimension appDim : appDims)
		{
			// The match ignores case, so the LFoot entry from applicationDefaultDimensions is left
			// out.
			if(appDim.code.equalsIgnoreCase("lfoot"))
				continue;
			
			// Values come from the manikin. Display names go from code to key to localized name,
			// and positions count up from 0 in the default order.
			NEDimension dim = human.getDimensionByCode(appDim.code);
			dim.name = keyToNameMap.get(codeToKeyMap.get(appDim.code));
			dim.isFavourite = NEDimension.defaultFavouriteCodesList().contains(appDim.code);
			dim.applicationDimension = true;
			dim.position = pos ++;
			dim.defaultViewAngle = appDim.defaultViewAngle;
			dimensions.add(dim);
		}
		// The live adapter wraps this list, so the list view is told that it changed.
		if(dimensionAdapter != null) dimensionAdapter.notifyDataSetChanged();
		
		ZenvadorAPI networkService;
		try
		{
			// If the client can't be built, the list keeps only the built-in dimensions and no
			// request is made.
			networkService = Preferences.getClient().create(ZenvadorAPI.class);
		}
		catch (Exception e) 
		{
			return;
		}
		
		startProgress("Loading");
		
		Call<ResponseBody> call = networkService.getUserDimensions(String.valueOf(NEManikinContainerActivity.user.userId), getAuthHeader());
		call.enqueue(new Callback<ResponseBody>() 
		{
		    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) 
		    {
		    	stopProgress();
		    	
				try 
				{
					JSONArray json = new JSONArray(response.body().string());
					
					// A non-empty answer means the user has custom dimensions, which turns on the
					// Edit label.
					if(json.length() > 0)
					{
						isEdit = true;
						textViewEdit.setVisibility(View.VISIBLE);
					}
					
					// A load that overlapped this one may have appended its user dimensions
					// already; they are replaced by this answer's.
					for(int i = dimensions.size() - 1; i >= 0; i--)
						if(!dimensions.get(i).applicationDimension) dimensions.remove(i);
					
					// User dimensions are numbered after the built-ins. For a male manikin 21
					// built-ins remain, so the first user dimension gets position 21.
					int pos = dimensions.size();
					
					for(int i = 0; i < json.length(); i++)
					{
			    		JSONObject obj = json.getJSONObject(i);
			    		
			    		// Missing fields keep these defaults, and a missing Type leaves type null.
			    		String Name = null;
			    		NEDimension.MeasureType type = null;
			    		int Subtype = 0;
			    		int Axis = 0;
			    		int GroupId = 0;
			    		boolean Convex = false;
			    		ArrayList<NEPoint> points = new ArrayList<>();
			    		
			    		if(obj.has("Name")) 
			    			Name = obj.getString("Name");
			    		if(obj.has("Type")) 
			    			type = NEDimension.MeasureType.values()[obj.getInt("Type")];
			    		if(obj.has("Subtype"))
			    			Subtype = obj.getInt("Subtype");
			    		if(obj.has("Axis")) 
			    			Axis = obj.getInt("Axis");
			    		if(obj.has("GroupId")) 
			    			GroupId = obj.getInt("GroupId");
			    		if(obj.has("Convex"))
			    			Convex = obj.getBoolean("Convex");
			    		
			    		ArrayList<Double> general_params = new ArrayList<Double>(); 
			    		if(obj.has("MPoints"))
			    		{
			    			JSONArray jpoints = obj.getJSONArray("MPoints");
			    			for(int j = 0; j < jpoints.length(); j ++)
					    	{
					    		JSONObject jobj = jpoints.getJSONObject(j);
					    		NEPoint point = new NEPoint();
					    		// Values are read in the order names() returns the keys. The first
					    		// three are truncated to int as P1 to P3, and the fourth and fifth
					    		// become R1 and R2. Every value, including any beyond the fifth,
					    		// is also appended to the flat general_params.
					    		for(int k = 0; k < jobj.names().length(); k ++)
					    		{
					    			double val = jobj.getDouble(jobj.names().getString(k));
					    			general_params.add(val);
					    			if(k == 0)
					    				point.P1 = (int)val;
					    			else if (k == 1)
					    				point.P2 = (int)val;
					    			else if (k == 2)
					    				point.P3 = (int)val;
					    			else if (k == 3)
					    				point.R1 = val;
					    			else if (k == 4)
					    				point.R2 = val;
					    		}
					    		points.add(point);
					    	}
			    		}
			    		
			    		// Unboxed into the double[] that getDimensionForUDD takes; for example,
			    		// two points with five values each give ten entries.
			    		double[] gps = new double[general_params.size()];
			    		for(int j = 0; j < general_params.size(); j ++)
			    			gps[j] = general_params.get(j);
			    		
			    		NEDimension udd = human.getDimensionForUDD(Name, type, Subtype, GroupId, Convex, Axis, gps);
			    		udd.MPoints = points;
			    		
			    		// UddId becomes the code, which deleteDimension and renameDimension send
			    		// as the server id.
			    		if(obj.has("UddId"))
			    			udd.code = String.valueOf(obj.getInt("UddId"));
			    		
			    		udd.applicationDimension = false;
						udd.isFavourite = false;
						udd.position = pos + i;
						if(obj.has("GroupId"))
			    			udd.groupe = (obj.getInt("GroupId"));
						dimensions.add(udd);
					}
				} 
				catch (JSONException e) 
				{
					// Any read or parse failure shows the same alert. Dimensions already added
					// stay in the list, and fillMetrics still runs below.
					BaseActivity.showAlert(BodyMetricsActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_USER_DIMENSIONS_ERROR), getString(R.string.OK));
					e.printStackTrace();
				}
				catch (IOException e) 
				{
					BaseActivity.showAlert(BodyMetricsActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_USER_DIMENSIONS_ERROR), getString(R.string.OK));
					e.printStackTrace();
				} 
				catch (Exception e) 
				{
					BaseActivity.showAlert(BodyMetricsActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_USER_DIMENSIONS_ERROR), getString(R.string.OK));
					e.printStackTrace();
				}
				
				// Sorting and rebinding happen after both success and failure, so the built-ins
				// reach the screen once the request completes.
				fillMetrics();
		    }
			
		    public void onFailure(Call<ResponseBody> call, Throwable t) 
		    {
		    	stopProgress();
		    	
		    	// A failed request still shows the built-ins already in the list.
		    	BaseActivity.showAlert(BodyMetricsActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_USER_DIMENSIONS_ERROR), getString(R.string.OK));
		    	
		    	fillMetrics();
		    }
		});
	}
	
	/**
	 * Sorts the shared list in place and binds a fresh adapter to it. The new adapter makes every
	 * row redraw for the current edit mode.
	 */
	private void fillMetrics()
	{
		Collections.sort(dimensions, new DimensionComparator());
		dimensionAdapter = new DimensionAdapter(this, R.layout.list_item_metrics, dimensions);
		listViewMetrics.setAdapter(dimensionAdapter);
	}
		
	/**
	 * Returns the built-in dimension codes in display order, each with the camera angle it opens
	 * with. It reads the current manikin's gender, so a manikin must be loaded. CChest is added
	 * only for female manikins, through applicationDimensionWithCode instead of the factory that
	 * takes a view.
	 */
	public static ArrayList<NEDimension> applicationDefaultDimensions()
	{
		ArrayList<NEDimension> dimensions = new ArrayList<NEDimension>();		
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("hStature", NEDimension.CameraViewThreeQuarterRight));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("HInseam", NEDimension.CameraViewThreeQuarterRight));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("CAnkle", NEDimension.CameraViewThreeQuarterRight));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("CCalf", NEDimension.CameraViewThreeQuarterRight));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("CKnee", NEDimension.CameraViewThreeQuarterRight));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("CThigh", NEDimension.CameraViewThreeQuarterRight));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("CHips", NEDimension.CameraViewThreeQuarterRight));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("CLowWaist", NEDimension.CameraViewThreeQuarterLeft));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("CWaist", NEDimension.CameraViewThreeQuarterLeft));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("CUBreast", NEDimension.CameraViewThreeQuarterLeft));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("CBust", NEDimension.CameraViewThreeQuarterLeft));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("CNeck", NEDimension.CameraViewThreeQuarterLeft));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("CUpperArm", NEDimension.CameraViewThreeQuarterRight));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("CBiceps", NEDimension.CameraViewThreeQuarterRight));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("CElbow", NEDimension.CameraViewThreeQuarterRight));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("CWrist", NEDimension.CameraViewThreeQuarterRight));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("Pro_Tailor_ShoulderSpan_AVG", NEDimension.CameraViewThreeQuarterBack));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("Pro_Tailor_SleeveLength_AVG", NEDimension.CameraViewThreeQuarterBack));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("Pro_Tailor_ArmLength_AVG", NEDimension.CameraViewThreeQuarterRight));

		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("DCrotch", NEDimension.CameraViewThreeQuarterRight));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("LFoot", NEDimension.CameraViewThreeQuarterRight));
		dimensions.add(NEDimension.applicationDimensionWithCodeAndDefaultView("DRiseF", NEDimension.CameraViewThreeQuarterRight));
		
		if(NEManikinContainerActivity.user.currentManikin.gender == NEManikin.Gender.GenderFemale)
			dimensions.add(NEDimension.applicationDimensionWithCode("CChest"));
		
		return dimensions;
	}
	
	/**
	 * Deletes a user dimension on the server by its code. A non-null body counts as success: the
	 * body is closed and the whole list is reloaded, so the row disappears only after the reload.
	 */
	private void deleteDimension(final NEDimension dimension)
	{	
		ZenvadorAPI networkService;
		try
		{
			networkService = Preferences.getClient().create(ZenvadorAPI.class);
		}
		catch (Exception e) 
		{
			return;
		}
		
		Call<ResponseBody> call = networkService.removeDimension(String.valueOf(NEManikinContainerActivity.user.userId), dimension.code, getAuthHeader());
		call.enqueue(new Callback<ResponseBody>() 
		{
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) 
			{
				if(response.body() != null)
				{
					response.body().close();
					loadMetrics();
				}
				else
				{
					BaseActivity.showAlert(BodyMetricsActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.DELETE_DIMENSION_WS_ERROR), getString(R.string.OK));
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) 
			{
				BaseActivity.showAlert(BodyMetricsActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.DELETE_DIMENSION_WS_ERROR), getString(R.string.OK));
			}
		});
	}

	/**
	 * Sends the whole dimension with the new name, since the update request carries every field.
	 * The local name changes only after a non-null body. The list isn't rebuilt, because the
	 * edited row already shows the typed text.
	 */
	private void renameDimension(final NEDimension dimension, final String newName)
	{
		ZenvadorAPI networkService;
		try
		{
			networkService = Preferences.getClient().create(ZenvadorAPI.class);
		}
		catch (Exception e) 
		{
			return;
		}
		
		NEDimensionRequest dimensionRequest = new NEDimensionRequest();
		dimensionRequest.Name = newName;
		dimensionRequest.Axis = dimension.axis;
		dimensionRequest.Convex = dimension.convex;
		dimensionRequest.GroupId = dimension.groupe;
		dimensionRequest.Subtype = dimension.subType;
		dimensionRequest.Type = dimension.type.ordinal();
		dimensionRequest.MPoints = dimension.MPoints;
		
		Call<ResponseBody> call = networkService.updateDimension(String.valueOf(NEManikinContainerActivity.user.userId), dimension.code, dimensionRequest, getAuthHeader());
		call.enqueue(new Callback<ResponseBody>() 
		{
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) 
			{
				if(response.body() != null)
				{
					response.body().close();
					dimension.name = newName;
				}
				else
				{
					BaseActivity.showAlert(BodyMetricsActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.SAVE_DIMENSION_WS_ERROR), getString(R.string.OK));
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) 
			{
				BaseActivity.showAlert(BodyMetricsActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.SAVE_DIMENSION_WS_ERROR), getString(R.string.OK));
			}
		});
	}
	
	/**
	 * Row currently slid open, or null; it is set only when an opening animation finishes.
	 */
	private View currRow;
	/**
	 * Slides a row 120 dp left to uncover its delete button, closing any open row first. Over 400
	 * ms the right margin goes from -120 dp to 0 while the left margin goes from 0 to -120 dp. At
	 * density 2 the row ends with left -240 px and right 0.
	 */
	private void slideRowOpen(final View row)
	{
		closeOpenRow();
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) row.getLayoutParams();
		Animation a = new Animation() 
		{
		    protected void applyTransformation(float interpolatedTime, Transformation t)
		    {
		    	params.rightMargin = (int) ((-120 + interpolatedTime * 120) * metrics.density);
		        params.leftMargin = (int) (-120 * interpolatedTime * metrics.density);
		        row.setLayoutParams(params);
		    }
		};
		a.setDuration(delay);
		a.setAnimationListener(new Animation.AnimationListener() 
		{
			@Override
			public void onAnimationStart(Animation animation) 
			{
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
				
			}
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// The row is remembered only once fully open, so closeOpenRow knows what to
				// close.
				currRow = row;
			}
		});
		row.startAnimation(a);
	}
	
	/**
	 * Reverses slideRowOpen over 300 ms, bringing the left margin back to 0 and the right back to
	 * -120 dp, then clears currRow. A row that is still opening is not yet in currRow, so it isn't
	 * closed here.
	 */
	private void closeOpenRow()
	{
		if(currRow != null)
		{
			final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) currRow.getLayoutParams();
			Animation a = new Animation() 
			{
			    protected void applyTransformation(float interpolatedTime, Transformation t)
			    {
			        params.rightMargin = (int) (-120 * interpolatedTime * metrics.density);
			        params.leftMargin = (int) ((-120 + interpolatedTime * 120) * metrics.density);
			        if(currRow != null) currRow.setLayoutParams(params);
			    }
			};
			a.setDuration(delay-100);
			a.setAnimationListener(new Animation.AnimationListener() 
			{
				@Override
				public void onAnimationStart(Animation animation) 
				{
					
				}
				@Override
				public void onAnimationRepeat(Animation animation) 
				{
					
				}
				@Override
				public void onAnimationEnd(Animation animation) 
				{
					currRow = null;
				}
			});
			currRow.startAnimation(a);
		}
	}
	
	/**
	 * Caches a row's child views, looking each one up on first use and reusing it for the row's
	 * later bindings.
	 */
	private class ViewHolder 
	{
		private final View mRow;
		private TextView name = null;
		private TextView value = null;
		private ImageView image = null;
		private TextView tvDelete = null;
		private ImageView delete = null;
		
		public ViewHolder(View row)
		{
			mRow = row;
		}
		public ImageView getDeleteImage() 
		{
			if(null == delete) 
			{
				delete = (ImageView) mRow.findViewById(R.id.imageViewDelete);
			}
			return delete;
		}
		public TextView getDeleteTextView() 
		{
			if(null == tvDelete) 
			{
				tvDelete = (TextView) mRow.findViewById(R.id.tvDelete);
			}
			return tvDelete;
		}
		public ImageView getImage() 
		{
			if(null == image) 
			{
				image = (ImageView) mRow.findViewById(R.id.imageViewFavourite);
			}
			return image;
		}
		public TextView getName() 
		{
			if(null == name) 
			{
				name = (TextView) mRow.findViewById(R.id.textViewName);
			}
			return name;
		}
		public TextView getValue() 
		{
			if(null == value) 
			{
				value = (TextView) mRow.findViewById(R.id.textViewValue);
			}
			return value;
		}
	}
	/**
	 * Binds dimensions to list_item_metrics rows, reusing recycled rows through the ViewHolder
	 * stored in each row's tag.
	 */
	private class DimensionAdapter extends ArrayAdapter<NEDimension> 
	{
	    private final LayoutInflater mInflater;

	    public DimensionAdapter(Context context, int resourceId, ArrayList<NEDimension> arrayList)
	    {
	        super(context, resourceId, arrayList);
	        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public View getView(final int position, View v, ViewGroup parent) 
	    {
	        final NEDimension data = getItem(position);
	        View view = v;
	        ViewHolder vh;
	        if(null == view) 
	        {
	            view = mInflater.inflate(R.layout.list_item_metrics, null);
	            vh = new ViewHolder(view);
	            view.setTag(vh);
	        } 
	        else 
	        {
	            vh = (ViewHolder) view.getTag();
	        }
	        TextView name = vh.getName();
	        TextView value = vh.getValue();
	        name.setText(data.name);
	        
	        ImageView delete = vh.getDeleteImage();
	        // In editing mode, built-in rows are greyed out and disabled and hide the delete icon.
	        // User rows show the delete icon and get an editable name.
	        if(textViewEdit.getText().toString().equalsIgnoreCase(getString(R.string.ANDROID_DONE)))
	        {
		        if(data.applicationDimension)
		        {
		        	delete.setVisibility(View.INVISIBLE);
		        	name.setTextColor(Color.parseColor("#666666"));
		        	name.setEnabled(false);		        	
		        }
		        else
		        {
		        	delete.setVisibility(View.VISIBLE);
		        	name.setTextColor(getResources().getColor(R.color.colorButtonBG));
		        	name.setEnabled(true);
		        	// The keyboard's Done sends the typed name; the server's answer decides.
		        	name.setOnEditorActionListener(new TextView.OnEditorActionListener()
		        	{
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
						{
							if(actionId == EditorInfo.IME_ACTION_DONE)
								renameDimension(data, v.getText().toString());
							return false;
						}
					});
		        }
	        }
	        else
	        {
	        	// Browsing mode removes key input and the movement method so names can't be
	        	// edited, and takes the delete icon out of the layout.
	        	name.setMovementMethod(null);
	        	name.setKeyListener(null);
	        	name.setTextColor(Color.parseColor("#666666"));
				delete.setVisibility(View.GONE);
	        }
	        
	        // Listeners are rebound on every call because recycled rows may now show a different
	        // dimension. The delete icon slides its row open to show the delete button.
	        delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					// The icon's parent is the row view that slides.
					slideRowOpen((View) v.getParent());
				}
			});
	        vh.getDeleteTextView().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					// The delete button uncovered by the slide sends the request for this row's
					// dimension.
					deleteDimension(data);
				}
			});
	        
	        value.setText(data.dimensionValueDescription(preferences));
	        
	        // The favourite toggle works only while browsing. It flips the flag on the shared
	        // object and re-sorts, so the row moves into or out of the favourites group at once.
	        final ImageView check = vh.getImage();
	        if(data.isFavourite) check.setImageResource(R.mipmap.fit_measure_on);
	        else check.setImageResource(R.mipmap.fit_measure_off);
	        check.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					if(textViewEdit.getText().toString().equalsIgnoreCase(getString(R.string.EDIT)))
					{
						data.isFavourite = !data.isFavourite;
						if(data.isFavourite) check.setImageResource(R.mipmap.fit_measure_on);
						else check.setImageResource(R.mipmap.fit_measure_off);
						fillMetrics();
					}
				}
			});
	        
	        // Every row's background is set explicitly, so a recycled row doesn't keep another
	        // row's highlight.
	        if(lastPos == position)
				view.setBackgroundColor(Color.parseColor("#11000000"));
			else
				view.setBackgroundColor(Color.parseColor("#00000000"));
	        
	        return view;
	    }
	}
	
	/**
	 * Reloads on every resume, so dimensions saved on the new-measurement screen appear on return.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		loadMetrics();
	}
	
	/**
	 * Returns false if any loaded dimension already has this name, ignoring case, and true
	 * otherwise; an empty list gives true. It scans the static list, so loadMetrics must have run
	 * at least once.
	 */
	public static boolean isUniqName(String nom)
	{
		for(NEDimension measure: dimensions)
		{
			if(measure.name.equalsIgnoreCase(nom))
				return false;
		}
		return true;
	}
}

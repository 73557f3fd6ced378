package com.zenvador.zenvador.integrationCPP;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvador.zenvador.BaseActivity;
import com.zenvador.zenvador.NEManikinContainerActivity;
import com.zenvador.zenvador.models.NEDimension;
import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.openGL.GLRenderable;
import com.zenvador.zenvador.openGL.GLRenderableDimension;
import com.zenvador.zenvador.openGL.GLRenderableFloor;
import com.zenvador.zenvador.openGL.GLRenderableSolid;
import com.zenvador.zenvador.openGL.ManikinGLSurfaceView;
import com.zenvador.zenvador.utils.FileUtils;

import java.io.IOException;
import java.util.List;

public class CPPHelper {

	private static CPPHuman _human1;
	private static CPPHuman _human2;
	/**
	 * Static, so it is shared across calls and views.
	 */
	private static Bitmap ruler = null;
	
	public static void UpdateGLRendererView(	BaseActivity mainActivity, 
												ManikinGLSurfaceView glView, 
												boolean isFromCurrentList, 
												boolean withFloorInitial, 
												NEDimension dim,
												boolean forceRefreshEngine) {

		NEManikin.TextureHair hair = BaseActivity.preferences.getTextureHair();
		
		NEManikin preparedManikin = (isFromCurrentList)?NEManikinContainerActivity.user.currentManikin:NEManikinContainerActivity.user.compareLastSecondManikin;

		CPPHuman human = preparedManikin.human;

		if(dim == null || glView.getRendererList().size() == 0) { // HUMAN
			
			String inputFolder = FileUtils.getResManikinPath(mainActivity);
			
			if(forceRefreshEngine || human == null) {
				
				// Only when the current-list manikin is rebuilt, and at most one cached engine is
				// released, _human1 before _human2.
				if(isFromCurrentList) { // si l'engine doit être recrée, et que c'est celui d'origine, il faut penser à vider la mémoire chargée
					if(_human1 != null) {
						_human1.release();
					}else if(_human2 != null) {
						_human2.release();
					}
				}
				
				human = new CPPHuman(inputFolder, preparedManikin.hcdFilePath, preparedManikin.hcfFilePath, mainActivity);
				// 0 : femme
				preparedManikin.gender = (human.gender==0) ? NEManikin.Gender.GenderFemale : NEManikin.Gender.GenderMale;
			}
			
			try {

				// A failure to clear is printed and the rebuild goes on.
				glView.getRendererList().clear();

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A height of 0 means not yet known. It is computed once here and then kept.
			if(preparedManikin.height == 0)
				preparedManikin.height = (float)human.computeHeight();
			
			// A reused engine keeps its meshes, so compute runs only the first time.
			if(human.meshData[HumanDataTypes.eBody] == null) // calcule le modèle s'il ne l'est pas encore
				human.compute();

			// on fait le zoom initial
			if(preparedManikin.height > 0)
			{
				float v_height = 3.3f; // hauteur de référence pour le zoom initial
				// Scales so the manikin fills the reference height, e.g. a height of 1.65 gives
				// 3.3 / 1.65 = 2.0.
				glView.getRenderer().mInitialZoomLevel = v_height/preparedManikin.height;
				glView.getRenderer().setScale(glView.getRenderer().mInitialZoomLevel);
			}

			GLRenderableSolid rendHuman = new GLRenderableSolid();
			
			NEManikin.TextureBody textureBody = BaseActivity.preferences.getTextureBody(); 
			
			switch (textureBody)
			{
				
				case TextureBody_black:
					// on ajoute le corps avec texture noire
					human.meshData[HumanDataTypes.eBody].useTexture = true;
					
					human.meshData[HumanDataTypes.eBody].ambientColor = new float[]{ 0.075f, 0.075f, 0.075f, 1.0f };
					human.meshData[HumanDataTypes.eBody].diffuseColor = new float[]{ 0.50980392f, 0.32941176f, 0.23921569f, 1.0f};

					human.meshData[HumanDataTypes.eBody].setBitmap(getBodyBitmap(preparedManikin, mainActivity));

					break;
				
				case TextureBody_white:
					// on ajoute le corps avec texture blanche
					human.meshData[HumanDataTypes.eBody].useTexture = true;
					
					human.meshData[HumanDataTypes.eBody].ambientColor = new float[]{ 0.075f, 0.075f, 0.075f, 1.0f };
					human.meshData[HumanDataTypes.eBody].diffuseColor = new float[]{ 0.50980392f, 0.32941176f, 0.23921569f, 1.0f};
					
					human.meshData[HumanDataTypes.eBody].setBitmap(getBodyBitmap(preparedManikin, mainActivity));

					break;
					
				case TextureBody_p1:
					// on ajoute le corps avec texture nulle
					human.meshData[HumanDataTypes.eBody].useTexture = false;
					
					human.meshData[HumanDataTypes.eBody].ambientColor = new float[]{ 0.075f, 0.075f, 0.075f, 1.0f };
					human.meshData[HumanDataTypes.eBody].diffuseColor = new float[]{ 0.75f, 0.75f, 0.75f, 1.0f};

					break;
					
				case TextureBody_p2:
					// on ajoute le corps avec texture nulle
					human.meshData[HumanDataTypes.eBody].useTexture = false;
					
					human.meshData[HumanDataTypes.eBody].ambientColor = new float[]{ 0.075f, 0.075f, 0.075f, 1.0f };
					human.meshData[HumanDataTypes.eBody].diffuseColor = new float[]{ 0.96078431f, 0.81568627f, 0.66274510f, 1.0f};


					break;
					
				case TextureBody_p3:
					// on ajoute le corps avec texture nulle
					human.meshData[HumanDataTypes.eBody].useTexture = false;
					
					human.meshData[HumanDataTypes.eBody].ambientColor = new float[]{ 0.075f, 0.075f, 0.075f, 1.0f }; 
					human.meshData[HumanDataTypes.eBody].diffuseColor = new float[]{ 0.5254902f, 0.37647059f, 0.28235294f, 1.0f};

					break;
			}
			
			
			// Glossy uses specular values above 1.0 to get a strong highlight.
			if(BaseActivity.preferences.getIsGlossy())
				human.meshData[HumanDataTypes.eBody].specularColor = new float[]{ 5.4f, 5.4f, 5.4f, 1.0f }; 
			else
				human.meshData[HumanDataTypes.eBody].specularColor = new float[]{ 0.00f, 0.00f, 0.00f, 1.0f };
			
			
			
			rendHuman.push(human.meshData[HumanDataTypes.eBody]);
			
			// les cheveux si on met la texture de cheveux, et qu'on est pas sur un autre onglet que le texture mannequin
			if(hair == NEManikin.TextureHair.TextureHair_empty || preparedManikin.hcfFilePath==null|| BaseActivity.preferences.getTextureBody().ordinal() > 1) {
				human.meshData[HumanDataTypes.eHair].shouldBeDisplayed = false;
			} else {
				human.meshData[HumanDataTypes.eHair].shouldBeDisplayed = true;
				human.meshData[HumanDataTypes.eHair].setBitmap(getHairBitmap(preparedManikin, mainActivity));
				rendHuman.push(human.meshData[HumanDataTypes.eHair]);
			}
			
			// clothes
			if(preparedManikin.gender == NEManikin.Gender.GenderFemale) {
				try {
					byte[] decodedString = FileUtils.readFromResManikin("tclothw.jpg", mainActivity);

					// May be null if memory ran out; it is passed on as is.
					Bitmap bmp = decodeByteArrayProtected(decodedString);
					human.meshData[HumanDataTypes.eTop].setBitmap(bmp);
					rendHuman.push(human.meshData[HumanDataTypes.eTop]);
				} catch (IOException e) {
					e.printStackTrace(); // could not read file
				}
			}
			// second vêtement, selon le genre
			try {

				byte[] decodedString = null;
				
				//NE_ANDROIDTODO garbagecollector sur les variables decodedString, cheveux...
				if(preparedManikin.gender == NEManikin.Gender.GenderFemale){decodedString  = FileUtils.readFromResManikin("bclothw.jpg", mainActivity);}
				else{decodedString  = FileUtils.readFromResManikin("bclothm.jpg", mainActivity);}

				Bitmap bmp = decodeByteArrayProtected(decodedString);
				human.meshData[HumanDataTypes.eBottom].setBitmap(bmp);
				rendHuman.push(human.meshData[HumanDataTypes.eBottom]);
				
			} catch (IOException e) {
				e.printStackTrace(); // could not read file
			}

        	glView.getRendererList().add(rendHuman);
			
        	GLRenderableFloor rendFloor = new GLRenderableFloor();
		
			human.meshFloor.ambientColor = new float[]{ 0.75f, 0.75f, 0.75f, 0.3f};
								
			rendFloor.push(human.meshFloor, human.lineFloor);
			glView.getRendererList().add(rendFloor);

			// The floor line is shown only when a dimension is drawn.
			human.meshFloor.shouldBeDisplayed = withFloorInitial;
			human.lineFloor.shouldBeDisplayed = (dim != null);
			
			// Set for both clothing meshes even when meshData[HumanDataTypes.eTop] was not pushed, i.e. for a male
			// manikin. Clothes show only with the first two body textures.
			human.meshData[HumanDataTypes.eTop].shouldBeDisplayed = NEManikinContainerActivity.user.isWearingClothes && BaseActivity.preferences.getTextureBody().ordinal() < 2;
			human.meshData[HumanDataTypes.eBottom].shouldBeDisplayed = NEManikinContainerActivity.user.isWearingClothes && BaseActivity.preferences.getTextureBody().ordinal() < 2;
			
			// Keeps a reference so a later rebuild can release this engine's memory.
			if(isFromCurrentList) {
				_human1 = human;
				preparedManikin.human = human;
			} else {
				_human2 = human;
				preparedManikin.human = human;
			}
		}

		// Kept as a separate if, not an else: when the renderer list was empty, the human and
		// floor are built first and the dimension is added on top in the same call. This also
		// keeps the list non-empty for the get(size-1) below.
		if(dim != null) { // DIMENSION ---- ne pas mettre dans le premier if le else ne fonctionne pas dans ce cas
			List<GLRenderable> renderers = glView.getRendererList();

			try {

	        	// pour la ligne
	            if(ruler == null || ruler.isRecycled()) {
					byte[] decodedString  = FileUtils.readFromResManikin("ruler.jpg", mainActivity);
					ruler = decodeByteArrayProtected(decodedString);
	            }
	            
	            // si le dernier renderer n'est pas une dimension, c'est qu'on est en train d'en ajouter une
	        	if(!(renderers.get(renderers.size()-1) instanceof GLRenderableDimension)) {

	        		human.lineFloor.ambientColor 	= new float[]{ 0.75f, 0.75f, 0.75f, 0.5f}; // on peut modifier la couleur de la ligne directement depuis le lineFloor

	        		GLRenderableDimension rendDim = new GLRenderableDimension(ruler);
	        		rendDim.push(dim);
	        		glView.getRendererList().add(rendDim);
	        		
	        	} else { // ou le remplace sinon
	        		
	        		GLRenderableDimension rendDim = new GLRenderableDimension(ruler);
	        		rendDim.push(dim);
					renderers.remove(renderers.size()-1);
	        		renderers.add(rendDim);
	        	}

	            if(!Float.isNaN(dim.defaultViewAngle.x))
	            	glView.getRenderer().setAngle(dim.defaultViewAngle.x*180/(float)Math.PI, dim.defaultViewAngle.y*180/(float)Math.PI); // on fait le focus sur la première ligne

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// on redessine
		glView.requestRender();
	}
	
	/**
	 * Détermine la bitmap du corps avec les préférences détectées
	 * @param preparedManikin le manikin à charger en man/woman
	 * @param mainActivity pour accéder au fichier
	 * @return une bitmap si un fichier a été trouvé, sinon null
	 */
	public static Bitmap getBodyBitmap(NEManikin preparedManikin, BaseActivity mainActivity) {
		
		byte[] decodedString;
		
		try {
			
			NEManikin.TextureBody textureBody = BaseActivity.preferences.getTextureBody();
			
			// Any body texture other than black loads the white file.
			if(preparedManikin.gender == NEManikin.Gender.GenderFemale) {

				if(textureBody == NEManikin.TextureBody.TextureBody_black)
					decodedString = FileUtils.readFromResManikin("woman_black.jpg", mainActivity);
				else
					decodedString = FileUtils.readFromResManikin("woman_white.jpg", mainActivity);

			} else {

				if(textureBody == NEManikin.TextureBody.TextureBody_black)
					decodedString = FileUtils.readFromResManikin("man_black.jpg", mainActivity);
				else
					decodedString = FileUtils.readFromResManikin("man_white.jpg", mainActivity);
			}
			
			return decodeByteArrayProtected(decodedString);

		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Charge le bitmap des cheveux
	 * @param preparedManikin le manikin à charger en man/woman
	 * @param mainActivity pour accéder au fichier
	 * @return une bitmap si un fichier a été trouvé, sinon null
	 */
	private static Bitmap getHairBitmap(NEManikin preparedManikin, BaseActivity mainActivity) {
		
		byte[] decodedString;
		
		try {

			NEManikin.TextureHair textureHair = BaseActivity.preferences.getTextureHair();
			String fn = (preparedManikin.gender == NEManikin.Gender.GenderFemale)?"woman_":"man_";

			if(textureHair == NEManikin.TextureHair.TextureHair_black) 
				fn +="hair_black_512.jpg";
			else if(textureHair == NEManikin.TextureHair.TextureHair_blond) 
				fn +="hair_blond_512.jpg";
			else if(textureHair == NEManikin.TextureHair.TextureHair_brown || textureHair == NEManikin.TextureHair.TextureHair_empty) // par défaut brown
				fn +="hair_brown_512.jpg";

			decodedString = FileUtils.readFromResManikin(fn, mainActivity);
			return decodeByteArrayProtected(decodedString);

		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Décode un tableau d'octets vers une image en gérant le manque de mémoire
	 * @param decodedString le tableau  d'octets décodé
	 * @return la bitmap, sinon null si pas assez de mémoire
	 */
	private static Bitmap decodeByteArrayProtected(byte[] decodedString) {
		
		Bitmap bmp;
		
		BitmapFactory.Options options = new BitmapFactory.Options(); 	// on s'assure une utilisation minimale de la mémoire
		options.inDither = false;          								// décomposition des couleurs
		// RGB_565 uses 2 bytes per pixel instead of 4, e.g. a 512x512 texture takes 512 KB instead
		// of 1 MB.
		options.inPreferredConfig = Bitmap.Config.RGB_565;         		//type/resolution des couleurs par pixels (4 octets / pixel par défaut)
		options.inPurgeable = true;        								// doit pouvoir être libéré au besoin
		options.inInputShareable = true;  								// include a reference to the byte array that contains the bitmap data
		options.inTempStorage = new byte[32 * 1024]; 					// allocate some temporary working memory to decode the Bitmap
		
		
        try {
        	bmp = BitmapFactory.decodeByteArray(decodedString , 0, decodedString.length, options);
        }
        catch (OutOfMemoryError e) {
        	System.gc();

        	try {
        		
    			// Asks for a smaller decode, about one sixth in each dimension. BitmapFactory may
    			// round this down to a power of two.
    			options.inSampleSize   = 6; // essai suivant, en version réduite
    			bmp  = BitmapFactory.decodeByteArray(decodedString , 0, decodedString.length , options);
		    	            
			} catch(OutOfMemoryError e2) {
				
	            try {
	            	
					// With inJustDecodeBounds set, BitmapFactory returns null and only fills the
					// size fields, so this last step always yields null.
					options.inJustDecodeBounds = true; // dernière chance, return null : impossible de le charger ni en version diminué 6*
		            bmp = BitmapFactory.decodeByteArray(decodedString , 0, decodedString.length, options);
		            
				} catch(OutOfMemoryError e3) {
					bmp = null;
				}
			}
        }
        
        return bmp;
	}
    
    
}

/*
 * Finds faces in a bitmap with Android's FaceDetector and turns each one into a bounding rectangle
 * sized from the distance between the eyes and clipped to the bitmap. detectFace also writes an
 * eye midpoint into the caller's PointF, and after the loop that holds the last detected face's
 * midpoint. A separate helper rescales a bitmap to a given size with a filtered matrix transform.
 */
package com.peltavel.facemarkpro;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.util.Log;

public class FaceDetect {
	
    final private static String TAG= "OpenCVASM";    
	final private static boolean debug =true;
	
	public FaceDetect(){
	
	}
	
    public static Bitmap scaleBitmapImg(Bitmap bitmapOrg, int newWidth, int newHeight) 
	{
	    // get image size
	    int width = bitmapOrg.getWidth();
	    int height = bitmapOrg.getHeight();
	
	    // calc rate
	    float scaleWidth = (float) newWidth / width;
	    float scaleHeight = (float) newHeight / height;
	
	    // create matrix for following matrix change
	    Matrix matrix = new Matrix();
	
	    // resize pic
	    matrix.postScale(scaleWidth, scaleHeight);
	
	    // rebuild
	    Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width,height, matrix, true);
		return resizedBitmap;
	}  
	
	public static Rect[] detectFace(Bitmap bm, PointF eyeMidPoint){
		// open face detection function
		FaceDetector.Face[] faces = new FaceDetector.Face[5];
		// At most 5 faces are reported; findFaces fills the first ret array entries and returns
		// that count.
		FaceDetector myFaceDetector = new FaceDetector(bm.getWidth(), bm.getHeight(), 5);
		int ret = myFaceDetector.findFaces(bm, faces);
		
		Log.e(TAG, "NumFaces: "+ret+" "+bm.getWidth()+"x"+bm.getHeight());
		
		Rect[] bmFaces=null;
		
		// When no face is found the method returns null, not an empty array.
		if(ret>0){
			bmFaces= new Rect[ret];
			for(int i=0; i<ret; i++){
		        if(debug){
		        	String s = faces[i].confidence() + " eyeDis=" + faces[i].eyesDistance() + " Pose(" + 
		        	faces[i].pose(0) + "," + faces[i].pose(1) + "," +
		        	faces[i].pose(2) + ")";
		        	Log.e(TAG, s);
		        }
		
		        PointF midP = new PointF();
		        faces[i].getMidPoint(midP);
		        if(debug){
		        	String t = "eyeMidPoint=" + midP.x + " X " + midP.y;
		        	Log.e(TAG, t);         
		        }  
		        
		        int w_half = (int)faces[i].eyesDistance();
		        // The box spans one eye distance to each side and 4/3 of it above and below the
		        // midpoint; e.g. midpoint (100,120) and eye distance 40 give half sizes 40 and 53,
		        // so Rect(60,67,140,173).
		        int h_half = (int)(faces[i].eyesDistance()*4/3);
		        
		        int posX = (int)midP.x - w_half;
		        int posY = (int)midP.y - h_half;
		        
		        // Clamping the corner to 0 moves the box rather than shrinking it, so the checks
		        // below only trim the far edges.
		        if(posX<0){
		        	posX=0;
		        }
		        if(posY<0){
		        	posY=0;
		        }
		        
		        int w=w_half*2;
		        int h=h_half*2;
		        
		        // to make sure we don't cut face image
		        if((posX+w)>bm.getWidth()){
		        	w=(bm.getWidth()-posX);
		        }
		        if((posY+h)>bm.getHeight()){
		        	h=(bm.getHeight()-posY);
		        }
				
		        bmFaces[i] = new Rect(posX, posY, posX+w, posY+h);

		        eyeMidPoint.x = midP.x;
		        eyeMidPoint.y = midP.y;
		      }
		}
		return bmFaces;
	}	    

}

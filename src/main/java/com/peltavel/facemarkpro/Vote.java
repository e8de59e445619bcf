/*
 * Shows one ranked entry's picture and lets the user rate it from 1 to 5 stars. onCreate reads the
 * name, vote count and stars from the Intent extras, adds an ad banner, and starts a thread that
 * downloads the entry's picture, scales it to screen width and posts UPDATE_BOX so the UI thread
 * shows it. The vote button maps the checked radio button to gStar and starts a second thread.
 * That thread sends the name and rating to the server and posts UPDATE_VOTE with the reply or the
 * error text. The handler shows that text in a dialog; both of its buttons close the activity, and
 * one opens a web page first.
 */
package com.peltavel.facemarkpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.peldedex.ads.sdk.AdRequest;
import com.peldedex.ads.sdk.AdView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Vote extends Activity{
	private boolean debug = false;
    private Button cmd_vote;
    private Button cmd_back;
    private RadioGroup mStar;
    private ProgressDialog pd;
    
    private String vName;
    private String vNumber;
    private String vStar;
    
    /**
     * Message what codes for myViewUpdateHandler: a downloaded picture is ready, or a vote reply
     * is ready.
     */
    private static final int UPDATE_BOX = 257;
    private static final int UPDATE_VOTE = 258;
    
    /**
     * Set in onCreate to the picture address and read by the loader thread.
     */
    private String url = "";
    /**
     * Written by the loader thread and read by the handler on the UI thread once UPDATE_BOX
     * arrives.
     */
    private Bitmap bm=null;
    private ImageView iv=null;
    
    /**
     * Star rating sent to the server, set from the radio group just before each upload.
     */
    String gStar="";
    
    /**
     * The handler is created as a field on the main thread, so the views and dialogs below are
     * touched on that thread.
     */
    Handler myViewUpdateHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case UPDATE_BOX:
            	iv.setImageBitmap(bm);
            	iv.invalidate();
            	break;
            case UPDATE_VOTE:
            	 if (isFinishing()) break; // the user has left: no window for the dialog
            	 View textEntryView = LayoutInflater.from(Vote.this).inflate(R.layout.adview, null);
                 TextView tv = (TextView)textEntryView.findViewById(R.id.help);
                 // msg.obj carries the server reply or the exception text from
                 // uploadUserVoteToServer.
                 tv.setText((String)(msg.obj));
                 AlertDialog.Builder builder = new AlertDialog.Builder(Vote.this);
                 builder.setView(textEntryView);
                 builder.setIcon(R.drawable.i_help);
                 builder.setTitle("Information");
                 builder.setPositiveButton("Visit", vListener);
                 builder.setNegativeButton("Cancel", cListener); 
                 builder.create().show();
            }
            super.handleMessage(msg);
        }
    };
    
    DialogInterface.OnClickListener vListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            String urlString = "http://www.vendor-site.example";
            startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse( urlString ) ));
            // Finishing after starting the browser removes the vote screen from the back stack.
            finish();
        }
    };
    
    DialogInterface.OnClickListener cListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
        	finish();
        }
    };
    
	View.OnClickListener buttonListener = new View.OnClickListener(){
		public void onClick(View v){
			if (debug) Log.e(Vote.this.getString(R.string.app_name), "View is: "+v.toString());
			if (cmd_vote==v){
                // If the checked id matches none of the five stars, gStar keeps its previous
                // value; onCreate checks star3, so 3 is the default rating.
                switch(mStar.getCheckedRadioButtonId()){
                case R.id.star3:
                	gStar ="3";
                    break;
                case R.id.star1:
                	gStar ="1";
                    break;
                case R.id.star2:
                	gStar ="2";
                    break;
                case R.id.star4:
                	gStar ="4";
                    break;
                case R.id.star5:
                	gStar ="5";
                    break;
                }
                uploadUserVoteToServer();
			}else if (cmd_back ==v){
				finish();
			}
		}
	};
	
	 @Override
     public void onCreate(Bundle icicle) 
     {
	        super.onCreate(icicle);
	        
	        requestWindowFeature(Window.FEATURE_NO_TITLE);

	        // The extras must hold VOTESTAR as TopRankActivity sets it, because the title uses its
	        // first 5 characters at most.
	        Bundle b=getIntent().getExtras();
	        vName= b.getString("VOTENAME");
	        vNumber= b.getString("VOTENUMBER");
	        vStar= b.getString("VOTESTAR");
	        
	        setContentView(R.layout.vote);
	        setTitle("Vote: " + vName + " " + vNumber+" "+vStar.substring(0, Math.min(vStar.length(), 5)));
	        
	        // start peldedex ad here
	        AdView adView = new AdView(this);
	        adView.setPropertyID("YOUR_PROPERTY_ID"); // key from peldedex service
	        adView.setAdSlotID("YOUR_AD_SLOT_ID"); // key from peldedex service
	        LinearLayout adP=(LinearLayout)this.findViewById(R.id.linearLayout);
	        adP.addView(adView);
	        // Initiate a generic request to load it with an ad
	        AdRequest req = new AdRequest();
	        req.setTestMode(false);
	        adView.loadAd(req); // This will launch an ad request and display shows on the AdView
	        // end peldedex ad

	        cmd_vote=(Button)findViewById(R.id.cmd_vote);
	        cmd_vote.setOnClickListener(buttonListener);
	        cmd_back=(Button)findViewById(R.id.cmd_back);
	        cmd_back.setOnClickListener(buttonListener);
	        mStar=(RadioGroup)findViewById(R.id.star);
	        mStar.check(R.id.star3);

	        iv=(ImageView)this.findViewById(R.id.imageId);
	        
	        // The entry name is appended to the path as is, while the vote request URL-encodes it.
	        url = "http://www.rankhost.example/FunnyFacePlus/android/"+vName;
	        // bm starts as null in each new instance, so the download starts here; the loading
	        // dialog stays until the loader thread dismisses it.
	        if(bm==null){
				//load image from server
				pd = ProgressDialog.show(this, "Loading...", "Please be patient!", true, false);
		        loadImage();	
	        }else{
	        	iv.setImageBitmap(bm);
	        }
     }
	 
	 
	 public void loadImage(){
			new Thread(new Runnable()
		    {
				public void run()
			      { 
					HttpURLConnection con = null;
					try {
						 //get image base on name from server
						 URL myURL = new URL(url);
			        	 con = (HttpURLConnection) myURL.openConnection();
				         int rc = con.getResponseCode();
				         
				         // Status 100 is accepted as well as 200; any other code is thrown to the
				         // catch and shown in an alert.
				         if (rc == HttpURLConnection.HTTP_OK || rc == 100){
				        		DataInputStream dis = new DataInputStream(con.getInputStream());
				    			ByteArrayOutputStream bos = new ByteArrayOutputStream();
				    			// The body is copied into memory in 4096-byte chunks before
				    			// decoding.
				    			byte buf[] = new byte[4096];
				    			int n;
				    			while ((n = dis.read(buf)) != -1) bos.write(buf, 0, n);
				    			byte data[] = bos.toByteArray();
				    			
				    			// convert image from byte[] to image
				    			Bitmap temp = BitmapFactory.decodeByteArray(data, 0, data.length);
				        		
						    	// now, create display Photo , a bitmap that we can display in a view
				    			int finalImgWidth = FaceMarkActivity.screenWW;
				    			// The height keeps the aspect ratio in integer math, so a 400x300
				    			// picture with screenWW 720 becomes 720x540; if the bytes are not
				    			// a decodable image, decodeByteArray returns null and the
				    			// resulting exception here goes to the catch.
				    			int finalImgHeight = finalImgWidth*temp.getHeight()/temp.getWidth();
				    			bm = Bitmap.createScaledBitmap(temp, finalImgWidth, finalImgHeight, true );
				    			
				        		dis.close();
	                            Message m = new Message();
	        	                m.what = UPDATE_BOX;
	        	                m.obj = "www.rankhost.example";
	            	            myViewUpdateHandler.sendMessage(m);
					         }else throw new Exception("HTTP response code: " + rc);   
					}catch (Exception e){
						if (con != null) con.disconnect();
		                   // Dialogs must be built on the UI thread, so the alert is posted there.
		                   runOnUiThread(new Runnable(){
		                       public void run(){
		                           showAlert(Vote.this, "Error:", 0, e.toString(), "OK");
		                       }
		                   });
		            }
				    // Reached after both the success and the error path, so the loading dialog
				    // closes in either case.
				    pd.dismiss();
			    }
		    }).start();   
	 	 }
	 
		private void uploadUserVoteToServer(){
			new Thread(new Runnable()
		    {
				public void run()
			      { 
					String res;
					HttpURLConnection con = null;
					// The name is URL-encoded and the rating is sent as gStar was left by the vote
					// button.
					String uploadURL="http://www.rankhost.example/FunnyFacePlus/android_vote.php?n="+Uri.encode(vName)+"&r="+gStar;
					if (debug) Log.e(Vote.this.getString(R.string.app_name), uploadURL);
					try
					{
			        	 URL aURL = new URL(uploadURL);
			        	 con = (HttpURLConnection) aURL.openConnection();
				         int rc = con.getResponseCode();
				         if (debug) Log.e(Vote.this.getString(R.string.app_name), "responseCode: "+rc);
				         if (rc == HttpURLConnection.HTTP_OK || rc == 100){
				        		DataInputStream dis = new DataInputStream(con.getInputStream());
				        		// The reply is read byte by byte, and each byte is appended as one
				        		// char.
				        		StringBuffer sb=new StringBuffer();
				        		int ch;
				        		while ((ch=dis.read())!=-1) sb.append((char)ch);
				                res=sb.toString();
				                if (debug) Log.e(Vote.this.getString(R.string.app_name), res);
				                dis.close();
				                con.disconnect();
					         }else 
					        	 throw new IOException("HTTP response code: " + rc);   
					}
					 catch (Exception e)
				     { 
				    	 if (con != null) con.disconnect();
				    	 // On failure the exception text takes the reply's place, so the dialog
				    	 // shows the error.
				    	 res= e.toString();
				     }
		            // Posted whether or not the request succeeded.
		            Message m = new Message();
	                m.what = UPDATE_VOTE;
	                m.obj = res;
	                myViewUpdateHandler.sendMessage(m);
			    }
		    }).start(); 
		}
		 
	 /**
	  * A null listener on the button means a tap only dismisses the dialog.
	  */
	 public void showAlert(Context mContext, String title, int icon, String message, String buttonString){
	        new AlertDialog.Builder(mContext)
	        .setTitle(title)
	        .setMessage(message)
	        .setPositiveButton(buttonString, null)
	        .show();
     }
}

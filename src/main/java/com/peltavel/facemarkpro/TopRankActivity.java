/*
 * Shows a ranking list fetched over HTTP, with an ad banner and a back button, and opens the vote
 * screen for a tapped entry. onCreate shows a progress dialog and starts a worker thread that
 * downloads the ranking text and parses it into topRankData behind a header row. The worker then
 * posts AFTER_LOAD to myViewUpdateHandler, which binds the list to a RankDataAdapter on the UI
 * thread. AFTER_LOAD is posted on success and on failure alike, so the list is bound either way,
 * possibly empty. List positions match indexes in topRankData, and onItemClick relies on that.
 */
package com.peltavel.facemarkpro;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldedex.ads.sdk.AdRequest;
import com.peldedex.ads.sdk.AdView;

import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TopRankActivity
        extends ListActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Message what code checked by myViewUpdateHandler; other codes get only the base handling.
     */
    private static final int AFTER_LOAD = 257;

    private Button mBack;

    /**
     * The loader thread fills this list and the UI thread reads it through the adapter and
     * onItemClick; entry 0 is the header row whenever data arrived.
     */
    public ArrayList <RankData> topRankData=new ArrayList <RankData> ();
    /**
     * Non-null only while a load runs; the loader thread dismisses it and sets it back to null on
     * both paths.
     */
    private ProgressDialog pd = null;

    private boolean debug=false;

    /**
     * The handler is created as a field while the activity is built on the main thread, so
     * displayData runs there.
     */
    Handler myViewUpdateHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case AFTER_LOAD:
                displayData();
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int keycode = event.getKeyCode();
        boolean b;
        switch (keycode)
        {
        case KeyEvent.KEYCODE_BACK:
            loadAD();
            b = super.dispatchKeyEvent(event);
            break;
        default:
            b = super.dispatchKeyEvent(event);
            break;
        }
        return b;
    }

    private void loadAD()
    {
        Random rand=new Random();
        int pick = rand.nextInt(5);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.toprank);
        setTitle("Funny Face Plus Top Rank:");

        this.getListView().setOnItemClickListener(this);

        // start peldedex ad here
        AdView adView = new AdView(this);
        adView.setPropertyID("YOUR_PROPERTY_ID"); // key from peldedex service
        adView.setAdSlotID("YOUR_AD_SLOT_ID"); // key from peldedex service

        LinearLayout adP = (LinearLayout) this.findViewById(R.id.linearLayout);
        adP.addView(adView);
        // Initiate a generic request to load it with an ad
        AdRequest req = new AdRequest();
        req.setTestMode(false);
        adView.loadAd(req); // This will launch an ad request and display shows
                            // on the AdView
        // end peldedex ad

        mBack = (Button) findViewById(R.id.cmd_goback);
        mBack.setOnClickListener(this);

        // Cleared before loading because the loader only appends, so rows from an earlier load
        // would otherwise stay.
        topRankData.clear();
        loadRankData();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    public void onClick(View v)
    {
        if (mBack == v)
        {
            finish();
        }
    }

    private void displayData()
    {
        // The new adapter wraps the same list object, so row i shows topRankData.get(i).
        setListAdapter(new RankDataAdapter(this, this, R.layout.topranklistitem, topRankData));
    }

    private void loadRankData()
    {
        // fetch rank data from server
        pd = ProgressDialog.show(this, "LOADING...", "Please be patient!", true, false);

        // The network work runs off the UI thread; the dialog shown just before cannot be
        // cancelled, so it stays until this thread dismisses it.
        new Thread(new Runnable()
        {
            public void run()
            {
                HttpURLConnection con = null;
                try
                {
                    String uploadURL = "http://www.rankhost.example/FunnyFacePlus/android_rank.php";
                    URL aURL = new URL(uploadURL);
                    con = (HttpURLConnection) aURL.openConnection();
                    int rc = con.getResponseCode();
                    if (debug) Log.e(getString(R.string.app_name), "responseCode: " + rc);
                    // Status 100 is accepted as well as 200; any other code is thrown and handled
                    // by the catch below.
                    if (rc == HttpURLConnection.HTTP_OK || rc == 100)
                    {
                        // The body is decoded as UTF-8 and read one char at a time until the end
                        // of the stream.
                        InputStreamReader isr = new InputStreamReader(new DataInputStream(con.getInputStream()), "UTF-8");
                        StringBuffer buffer = new StringBuffer();
                        int ch;
                        while ((ch = isr.read()) >= 0)
                        {
                            buffer.append((char) ch);
                        }
                        isr.close();
                        String res = buffer.toString();
                        // The response is treated as one record per CRLF-separated line.
                        String data[] = res.split("\r\n");
                        if (debug) Log.e(getString(R.string.app_name), "loadRankData: data.length=" + data.length);
                        // A blank or whitespace-only body adds no rows and no header, only a
                        // warning toast.
                        if (res.trim().length() > 0)
                        {
                            // Header row at index 0, whose text labels the columns of the data
                            // rows.
                            RankData t = new RankData("NO","   Name","#Vote","Star");
                            topRankData.add(t);
                            for (int i = 0; i < data.length; i++)
                            {
                                String best = data[i];
                                // Fields are '#'-separated as name, vote count and stars; anything
                                // after the third field is ignored.
                                String items[] = best.split("#");
                                if (items.length < 3) continue; // not a name#votes#stars line
                                if (debug) Log.e(getString(R.string.app_name), best);
                                if (debug) Log.e(getString(R.string.app_name), items[0] + " " + items[1] + " " + items[2]);
                                // The rank is the line's position in the response, so skipped
                                // lines leave gaps in the numbering, and stars are cut to 5
                                // characters; e.g. a first line 'Ann#12#4.1234' becomes row 1,
                                // Ann, 12, 4.123.
                                RankData temp = new RankData(String.valueOf(i+1), items[0], items[1],items[2].substring(0,Math.min(items[2].length(), 5)));
                                topRankData.add(temp);
                            }
                        }
                        else
                        {
                            showToast("Warning: Can't get rank data now!");
                        }

                        Message m = new Message();
                        m.what = AFTER_LOAD;
                        m.obj = "loading done.";
                        // Sending the message hands the display step to the UI thread.
                        myViewUpdateHandler.sendMessage(m);
                        pd.dismiss();
                        pd = null;
                        con.disconnect();
                    }
                    else
                        throw new Exception("HTTP response code: " + rc);
                }
                catch (Exception e)
                {
                    // This handles network errors, bad status codes and parse errors alike: the
                    // user sees the exception text, and the list is still bound with whatever rows
                    // were added before the failure.
                    if (con != null) con.disconnect();
                    Log.e(getString(R.string.app_name), e.toString());
                    showToast("Error: " + e.toString());
                    Message m = new Message();
                    m.what = AFTER_LOAD;
                    m.obj = "loading done.";
                    myViewUpdateHandler.sendMessage(m);
                    pd.dismiss();
                    pd = null;
                }
            }
        }).start();
    }

    /** Shows the text on the main thread, from the worker thread */
    private void showToast(final String text)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(TopRankActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void onItemClick(AdapterView<?> av, View vv, int index, long arg3)
    {
        if (index == 0) return; // the header row
        // The position indexes topRankData directly because the adapter wraps that list; the row's
        // name, vote count and stars go to Vote under the keys it reads.
        Intent voteView = new Intent(TopRankActivity.this, Vote.class);
        Bundle b = new Bundle();
        b.putString("VOTENAME", topRankData.get(index).mName);
        b.putString("VOTENUMBER", topRankData.get(index).mVote);
        b.putString("VOTESTAR", topRankData.get(index).mStar);
        voteView.putExtras(b);
        startActivity(voteView);
    }

    /**
     * Holds the four display strings of one row; every value stays text, the numbers included.
     */
    public final class RankData
    {
        public String mIndex;
        public String mName;
        public String mVote;
        public String mStar;

        public RankData(String tindex, String tname, String tvote,String tstar)
        {
            mIndex = tindex;
            mName = tname;
            mVote = tvote;
            mStar = tstar;
        }

    }

    /**
     * Binds RankData rows to the topranklistitem layout and reuses recycled views.
     */
    public class RankDataAdapter extends ArrayAdapter<RankData>
    {
        public List<RankData> mData;
        public Activity mActivity;

        public RankDataAdapter(Activity activity, Context context, int textViewResourceid, List<RankData> data)
        {
            super(context, textViewResourceid, data);
            mActivity = activity;
            mData = data;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            // A view is inflated only when no recycled one is offered; a reused view already has
            // the four TextViews, which are refilled below.
            if (view == null)
            {
                LayoutInflater inflater = mActivity.getLayoutInflater();
                view = inflater.inflate(R.layout.topranklistitem, parent, false);
            }

            RankData datas = mData.get(position);

            TextView index = (TextView) view.findViewById(R.id.index);
            index.setText(datas.mIndex);

            TextView name = (TextView) view.findViewById(R.id.votename);
            name.setText(datas.mName);

            TextView vote = (TextView) view.findViewById(R.id.votenumber);
            vote.setText(datas.mVote);
            
            TextView star = (TextView) view.findViewById(R.id.votestar);
            star.setText(String.valueOf(datas.mStar));
            
            return view;
        }
    }
}

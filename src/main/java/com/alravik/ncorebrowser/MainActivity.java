/*
 * Runs a single-screen client that logs in to the site at SiteURL, lists torrent search results
 * page by page and hands a chosen .torrent file to another app. Each request in this class is made
 * by LongOperation, whose action is copied from the static ActionSelector when the task object is
 * created: 1 logs in, 101 and above load result page ActionSelector minus 100, 998 downloads
 * RequestURL and 999 fetches the profile page as a keep-alive. Responses are parsed as JSON or,
 * failing that, as HTML with jsoup, and are appended to five parallel lists that feed the list
 * view. Scrolling to the bottom, the search button and row taps each set ActionSelector and start
 * a new task, while a handler repeats the keep-alive after the activity is paused.
 */
package com.alravik.ncorebrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends Activity {

	/**
	 * Set to the activity in onCreate; the static showAlert and the task classes use it for
	 * intents, system services and the adapter.
	 */
	static Context context;

	// *** SITE URL ***
    public static String SiteURL = "https://ncore.cc/";
	
	/**
	 * Shared by every LongOperation for its request; login and onDestroy call rq.abort and
	 * rq.clearCookies on it, and a new search calls rq.abort.
	 */
	static HttpRequest rq = new HttpRequest();

	/**
	 * Code of the next request: 0 idle, 1 login, 101 and above a result page numbered
	 * ActionSelector minus 100, 998 a torrent download and 999 a keep-alive. LongOperation copies
	 * it when the task object is constructed, so it must be set before new LongOperation() is
	 * called.
	 */
	static int ActionSelector = 0;
	private Menu menu;

	URL url = null;
	ListView mainLV = null;
	ProgressBar bar1 = null;
	AutoCompleteTextView searchtext = null;
	AutoCompleteTextView searchField = null;
	Button loginButton = null;
	String searchStr = null;
    /**
     * Download link of the tapped row, read by the task for action 998.
     */
    public String RequestURL = null;
	/**
	 * Number of rows the login response produced (25 until then); used to scroll back to the end
	 * of the previous page after a load.
	 */
	public Integer UserTorrNum = 25;
	nCoreHttpClient client = new nCoreHttpClient();
	/**
	 * Raw text of the last response, kept for the HTML fallback and the error checks in
	 * onPostExecute.
	 */
	String MainCnt = null;
	/**
	 * ActionSelector value to return to after a 998 or 999 request ends; only values below 998 are
	 * stored, so a download or keep-alive never replaces the saved page.
	 */
	int ActionSelectorBackup = 0;
	/**
	 * Upper bound for the page counter; scrolling stops loading once ActionSelector minus 100
	 * reaches 500.
	 */
	int MaxPagesNum = 500;
	/**
	 * True while a page request runs, blocking the scroll listener from starting a second load. It
	 * starts true, so scrolling loads nothing until a lifecycle callback or a finished task clears
	 * it.
	 */
	boolean isLoading = true;
	String validUserName = null;
	String validUserPass = null;
	
	/**
	 * Parallel lists: index i of each one describes the same torrent and row i of the list view,
	 * so each entry must be added to all five to keep the indices aligned.
	 */
	List<String> atorrName = new ArrayList<String>();
	List<String> atorrDate = new ArrayList<String>();
	List<String> atorrSize = new ArrayList<String>();
	final List<String> atorrLink = new ArrayList<String>();
	final List<String> atorrType = new ArrayList<String>();
	Boolean loggedIn = false;

	private Handler handler = new Handler();

	/**
	 * Returns true only when an active network exists and is connected or connecting; with no
	 * active network getActiveNetworkInfo gives null and the result is false.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {       
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);		
		System.out.println("OnRestart");

		// Stored before anything else runs, because showAlert and the tasks read this static
		// field.
		context = this;
		handler.removeMessages(0);
		loggedIn = false;
		
		// Registers the Bouncy Castle provider with the JCA; on a later onCreate the provider is
		// already installed and adding it again has no effect.
		Security.addProvider(new BouncyCastleProvider());

		final EditText nCoreName = (EditText) findViewById(R.id.edit_User);
		final EditText nCorePass = (EditText) findViewById(R.id.edit_Pass);
				
		loginButton = (Button)findViewById(R.id.btn_login);		
		final TextView txt = (TextView) findViewById(R.id.textview1);
				
		bar1 = (ProgressBar) findViewById(R.id.progressBar1);
 		
		mainLV = (ListView) findViewById(R.id.lv_torrents);
		
		searchField = (AutoCompleteTextView) findViewById(R.id.ac_search);
	    // Search controls stay hidden and disabled until UserIsLoggedIn reveals them after a
	    // response parses as a list.
	    searchField.setEnabled(false); searchField.setVisibility(View.GONE);
	    final Button srchBtn = (Button)findViewById(R.id.btn_search);
	    srchBtn.setEnabled(false); srchBtn.setVisibility(View.GONE);
	    
		loginButton.setEnabled(true);
		bar1.setVisibility(View.GONE);

		// Restore preferences
	    SharedPreferences settings = getSharedPreferences("nCoreBrowser", Context.MODE_PRIVATE);
	    // Fields are refilled from the private preferences file written by the login button; both
	    // default to empty strings.
	    nCoreName.setText(settings.getString("nCoreName", ""));
	    nCorePass.setText(settings.getString("nCorePass", ""));

	    if(settings.getBoolean("StoreLogin", false)) { 
	    	CheckBox saveCheckbox = (CheckBox)findViewById(R.id.cb_RememberMe);
	    	saveCheckbox.setChecked(true);
	    	loginButton.requestFocus();
	     } else {
	    	CheckBox saveCheckbox = (CheckBox)findViewById(R.id.cb_RememberMe);
	    	saveCheckbox.setChecked(false);
	     }
	    
	    txt.setMovementMethod(new ScrollingMovementMethod());
	    txt.setVisibility(View.GONE);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
	 
		loginButton.setOnClickListener(loginButtonListener);
		
		srchBtn.setOnClickListener(searchButtonListener);
	 
		// Same view as searchField; pressing Enter in it starts a search just like the search
		// button.
		searchtext = (AutoCompleteTextView) findViewById(R.id.ac_search);
		searchtext.setOnKeyListener(new OnKeyListener() {
		   public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Only the key-down half of Enter is handled, so one press starts one search;
		        // other keys are passed on by returning false.
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
		           SearchForTorrent();
		           return true;
		        }
		        return false;
	        }
		});
			  
		// Infinite scroll: onScroll only records positions, and the load decision is made when the
		// scroll state changes.
		mainLV.setOnScrollListener(new OnScrollListener() {
		    private int currentVisibleItemCount;
		    private int currentFirstVisibleItem;
		    private int currentTotalItemCount;

		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem,
		            int visibleItemCount, int totalItemCount) {

		        this.currentFirstVisibleItem = firstVisibleItem;
		        this.currentVisibleItemCount = visibleItemCount;
		        this.currentTotalItemCount = totalItemCount;
		    }

		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		        this.isScrollCompleted();
		    }

		    // Loads the next result page when the list is scrolled to its end
		    private void isScrollCompleted() {
		        // Loads when the last row is visible and the list has rows, the list is enabled,
		        // no load is running, no keep-alive is marked and the page limit is not reached.
		        // Example: first 15, visible 10, total 25 gives 15 + 10 == 25, so ActionSelector
		        // goes from 101 to 102 and page 2 is requested. The list is disabled and isLoading
		        // set before the task starts, so further scroll events cannot queue a second page.
		        if (((this.currentFirstVisibleItem + this.currentVisibleItemCount == this.currentTotalItemCount) && (this.currentTotalItemCount != 0))
		        	& (mainLV.isEnabled()) & (!isLoading) & (ActionSelector != 999) & (ActionSelector - 100 < MaxPagesNum)) {
			        	bar1.setVisibility(View.VISIBLE);
			        	mainLV.setEnabled(false);
			        	isLoading = true;
		        		// Rebuilt from the current search box text, so editing the box without
		        		// pressing search changes the query used for later pages.
		        		searchStr = new String("&mire=" + Uri.encode(searchField.getText().toString()) + "&miben=name&tipus=all");
			        	ActionSelector = ActionSelector + 1;
		        		new LongOperation().execute("");
		        }
		    }
		});

	} // END OF: onCreate()

	/**
	 * Starts a fresh search: clears the five lists and the adapter so results are not appended to
	 * the old ones, then sets ActionSelector to 101 before creating the task so it requests page 1
	 * of the query.
	 */
	private void SearchForTorrent() {
		bar1.setVisibility(View.VISIBLE);
		rq.abort();
		handler.removeMessages(0);
		// The query is URL-encoded with Uri.encode and sent as the mire parameter, followed by the
		// fixed miben and tipus parameters.
		searchStr = new String("&mire=" + Uri.encode(searchField.getText().toString()) + "&miben=name&tipus=all");
		atorrName.clear();
		atorrDate.clear();
		atorrSize.clear();
		atorrLink.clear();
		atorrType.clear();
		mainLV.setAdapter(null);
		ActionSelector = 101; 
		new LongOperation().execute("");	
	}
	
	/**
	 * Formats a byte count with decimal (si) or binary units; exp is the floor of the logarithm in
	 * the chosen base and picks the prefix letter. Example: 1536 with si true gives exp 1, prefix
	 * k and 1536 / 1000, shown as 1.5 kB; with si false it gives 1.5 KiB; 999 with si true stays
	 * 999 B. String.format uses the default locale, so the decimal mark follows it.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    String back;
	    if (bytes < unit) {
	    	back = bytes + " B";
	    } else {
	    	int exp = (int) (Math.log(bytes) / Math.log(unit));
	    	String pre = ((si ? "kMGTPE" : "KMGTPE").charAt(exp-1)) + (si ? "" : "i");
	    	back = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	    }
	    return back;
	}

	// Opens the cached .torrent file read-only
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
	    // Any failure, including a missing cache file, is wrapped in a RuntimeException, so
	    // callers receive that instead of the declared FileNotFoundException.
	    try 
	    {       	    	
	        final File cacheDir = context.getCacheDir();
	        return ParcelFileDescriptor.open(new File(cacheDir,"nCore_temp.torrent"), ParcelFileDescriptor.MODE_READ_ONLY);
	    } catch (Exception e) 
	    {
	        throw new RuntimeException(e);
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);

	}

	/**
	 * Resets the request state and clears the saved credentials and last response;
	 * handler.removeMessages(0) also drops the pending keep-alive, since runnables posted with
	 * postDelayed carry a what of 0.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("OnDestroy");
		handler.removeMessages(0);
        rq.abort();
        rq.clearCookies();
        validUserName = null;
        validUserPass = null;
        ActionSelector = 0;
        MainCnt = null;
        isLoading = false;	
	}	

	/**
	 * onRestart, onStart and onResume each clear isLoading so the scroll listener can load again,
	 * and remove the keep-alive runnable queued by onPause.
	 */
	@Override
	public void onRestart(){  
	    super.onRestart();  
		System.out.println("OnRestart");
		isLoading = false;
		handler.removeMessages(0);
	}  
	
    @Override
    public void onStart(){  
        super.onStart();  
		System.out.println("OnStart");  
		isLoading = false;
		handler.removeMessages(0);
    }  
   
    @Override
    public void onResume(){  
        super.onResume();  
		System.out.println("OnResume");  
		isLoading = false;
		handler.removeMessages(0);
    }  
	
    /**
     * Also removes the keep-alive runnable, so it only keeps running while the activity is paused
     * but not stopped.
     */
    @Override
    public void onStop(){  
        super.onStop();  
		System.out.println("OnStop");  
		isLoading = false;
		handler.removeMessages(0);
    }  
       
    /**
     * Schedules the keep-alive runnable 10 seconds after pausing; it then reschedules itself every
     * 3 minutes until a later callback removes it.
     */
    @Override
    public void onPause(){  
        super.onPause();  
		System.out.println("OnPause");
		isLoading = false;
		handler.postDelayed(runnable, 10000);
    }  	
	
	/**
	 * A single Back press sends the task to the background instead of finishing the activity, so
	 * the session, lists and page counter survive; the keep-alive is cancelled first. Other keys
	 * and repeated Back events get the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
    		handler.removeMessages(0);

            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Reads back the two strings stored by onSaveInstanceState under the same keys; a missing key
	 * yields null.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
				
		validUserName = savedInstanceState.getString("ValidName");	
		validUserPass = savedInstanceState.getString("ValidPass");	
	}

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);		
		icicle.putString("ValidName", validUserName);
		icicle.putString("ValidPass", validUserPass);
	}

	/**
	 * Keep-alive task: marking ActionSelector 999 keeps the scroll listener idle, and the 999
	 * branch of onPostExecute puts the saved value back if no other action replaced it meanwhile.
	 */
	private Runnable runnable = new Runnable() {

        @Override
        public void run() {

       	   // Remember the current list state so it can be restored after the keep-alive request
        	if (ActionSelector < 998) { ActionSelectorBackup = ActionSelector; } 
        	ActionSelector = 999; // Keep-alive request
			new LongOperation().execute("");
			handler.postDelayed(this, 180000); // Re-run this task every 3 minutes
        }
    };

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
		this.menu = menu;
		return true;
	}
	
	@Override
	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
	  // The login item restarts the app: an alarm 100 ms ahead launches a new MainActivity through
	  // a PendingIntent and System.exit(0) ends the current process, so all static state,
	  // including ActionSelector and rq, starts over. The settings item only shows a toast, and
	  // any other item calls rq.abort and rq.clearCookies and exits without a restart.
	  switch (item.getItemId()) {		  
	    case R.id.action_login:
	      	Intent mStartActivity = new Intent(context, MainActivity.class);
            int mPendingIntentId = 862820;
            PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
            break;
	    case R.id.action_settings:
	      Toast.makeText(this, "Hamarosan!", Toast.LENGTH_SHORT).show();
  	      break;
	    default:
	      rq.abort();
	      rq.clearCookies();
	      MainCnt = null;
	      System.exit(0);
        break;
	    }	  
	  return true;
	} 
		
	/**
	 * Login flow: cancels pending work and the keep-alive, saves or blanks the stored credentials
	 * according to the checkbox, hides the login form and starts a task with ActionSelector 1, set
	 * before the task is created. Without a network a dialog with action 1 restarts the app when
	 * its button is pressed.
	 */
	View.OnClickListener loginButtonListener = new OnClickListener() {  		  
        public void onClick(View v) { 
        	loggedIn = false;

    		rq.abort();
    		rq.clearCookies();
        	handler.removeMessages(0);
        	ActionSelector = 1;

            if(isOnline()) { 
				final EditText nCoreName = (EditText) findViewById(R.id.edit_User);
				final EditText nCorePass = (EditText) findViewById(R.id.edit_Pass);
    	        final CheckBox saveCheckbox = (CheckBox) findViewById(R.id.cb_RememberMe);

    	        SharedPreferences settings = getSharedPreferences("nCoreBrowser", Context.MODE_PRIVATE);
    	        SharedPreferences.Editor editor = settings.edit();

    	        // When unchecked, the stored name and password are overwritten with empty strings,
    	        // so the next start shows blank fields.
    	        if(saveCheckbox.isChecked()) {
    	           editor.putString("nCoreName", nCoreName.getText().toString());
    	           editor.putString("nCorePass", nCorePass.getText().toString());
    	           editor.putBoolean("StoreLogin", true);
    	        } else {
    	           editor.putString("nCoreName", "");
    	           editor.putString("nCorePass", "");
    	           editor.putBoolean("StoreLogin", false);
    	        }
    	        // Commit the edits!
    	        editor.commit();
            	v.setEnabled(false);
            	v.setVisibility(View.GONE);
				nCoreName.setVisibility(View.GONE);
				nCorePass.setVisibility(View.GONE);
				saveCheckbox.setVisibility(View.GONE);
				bar1.setVisibility(View.VISIBLE);
            	
                // The task reads the name and password from the EditText views again inside
                // doInBackground, so the hidden fields must keep their text while it runs.
                new LongOperation().execute("");	
            } else {
                MainActivity.showAlert(MainActivity.this, "Hiba a kapcsolódáskor", "Hiba: Nincs elérhető internetkapcsolat!", "Rendben", 1);
            }
		}		 
    };
	
    View.OnClickListener searchButtonListener = new OnClickListener() {  		  
        public void onClick(View v) { 	
           SearchForTorrent();
		}	
    };
        
	/**
	 * Shows a non-cancelable dialog with a centred custom title and one button. An action of 1
	 * restarts the app when pressed, with the same alarm and System.exit(0) as the login menu
	 * item; any other value just closes the dialog. It uses the static context, so onCreate must
	 * have run first.
	 */
	public static void showAlert(Activity activity, String msgtitle, String message, String buttoncpt, final Integer action) {
		// Create custom TextView for AlertDialog title
		TextView title = new TextView(activity);
		title.setText(msgtitle);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.BLACK);
		title.setTextSize(20);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setNegativeButton(buttoncpt, new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int id) {
		       // Ha az action 1 volt,
		     	if (action == 1) {
						Intent mStartActivity = new Intent(context, MainActivity.class);
						int mPendingIntentId = 862820;
						PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
						mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
						System.exit(0);
			    	} else {
				        dialog.cancel();
			    	}
		    	}
		    });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * One request per instance: action is captured from ActionSelector when the object is
	 * constructed, so later changes to ActionSelector do not alter a task already created.
	 * doInBackground picks the URL and method from action, and onPostExecute, on the UI thread,
	 * fills the list or saves and opens a torrent.
	 */
	private class LongOperation extends AsyncTask<String, Void, String> {
		// The action this task was started for
		final int action = ActionSelector;
				
        @Override
        protected String doInBackground(String... params) {
        	// Sets the process-wide http.agent property, which HttpURLConnection uses as its
        	// default User-Agent header.
        	System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; Trident/7.0; rv:11.0) like Gecko");
			url = null;
			try {
                // URL by action: 1 posts to the login page, whose honnan parameter names page 1 of
                // the JSON list; 101 to 899 requests page action minus 100 with the current
                // searchStr, so action 103 gives oldal=3; 999 requests the profile page; 998 and
                // any other value use RequestURL.
                if(action == 1) {                	
                	url = new URL(SiteURL + "login.php?simpleLogin=yes&honnan=/torrents.php?oldal=1&jsons=true");
				} else {
		            if((action >= 101) & (action < 900)) {
		          		url = new URL(SiteURL + "torrents.php?jsons=true&oldal=" + String.valueOf(action - 100) + searchStr);
				    } else {
				    	if(action == 998) {
				        	url = new URL(RequestURL);
						} else { 
					        if(action == 999) { 
					        	// Keep-alive request for the current session
					            url = new URL(SiteURL + "profile.php");  
					        } else { 
					        	url = new URL(RequestURL); 
				        	}
					      }
                    }
                }
            } catch (MalformedURLException e1) {
				// A malformed URL makes the task return null; onPostExecute then skips parsing for
				// list actions and shows the restart dialog for 998.
				e1.printStackTrace();
				return null;
			}

			try {
				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
			}
			String response;
			// Login sends the name and password URL-encoded in a form body; only action 998 passes
			// true as the second sendGet argument, and its result is later decoded as Base64.
			if(action == 1) {
				EditText nCoreName = (EditText) findViewById(R.id.edit_User);
				EditText nCorePass = (EditText) findViewById(R.id.edit_Pass);				
				// Add your data
    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    			nameValuePairs.add(new BasicNameValuePair("set_lang", "hu"));
    			nameValuePairs.add(new BasicNameValuePair("submitted", "1"));
    			nameValuePairs.add(new BasicNameValuePair("nev", nCoreName.getText().toString()));
    			nameValuePairs.add(new BasicNameValuePair("pass", nCorePass.getText().toString()));

    			response = rq.sendPost(url.toString(), "simpleLogin=1&set_lang=hu&submitted=1&nev=" + Uri.encode(nCoreName.getText().toString()) + "&pass=" + Uri.encode(nCorePass.getText().toString()) + "&ne_leptessen_ki=1&submit=Bel%C3%A9p%C3%A9s%21");
			} else {
				if((action >= 101) & (action <= 900)) {
					response = rq.sendGet(url.toString(), false);
				} else {
					if(action == 999) {
						response = rq.sendGet(url.toString(), false);
					} else {
						if(action == 998) {
							response = rq.sendGet(url.toString(), true);
						} else {
							response = rq.sendGet(url.toString(), false);
						}
					}
				}
			}
            return response;
		}

        /**
         * Called once a response parses as a list; reveals the search controls and records the
         * typed credentials as validUserName and validUserPass, which are kept in the instance
         * state bundle.
         */
        protected void UserIsLoggedIn() {
            loggedIn = true;
        	loginButton.setVisibility(View.GONE); 
    		loginButton.requestLayout();        	
            searchField.setEnabled(true);
            searchField.setVisibility(View.VISIBLE);
            final Button srchBtn = (Button)findViewById(R.id.btn_search);
            srchBtn.setEnabled(true);
            srchBtn.setVisibility(View.VISIBLE);

            EditText nCoreName = (EditText) findViewById(R.id.edit_User);
            EditText nCorePass = (EditText) findViewById(R.id.edit_Pass);

            validUserName = nCoreName.getText().toString();
            validUserPass = nCorePass.getText().toString();
        }
        
		@SuppressLint("NewApi")
        @Override
        protected void onPostExecute(String result) {

        	// The response is kept in MainCnt for the HTML fallback below; bar1 is hidden whatever
        	// the result.
        	MainCnt = result;
        	bar1.setVisibility(View.GONE);
               
            // List responses: a non-empty result is first parsed as JSON; any exception in that
            // block, such as a page that is not JSON or a missing results key, falls through to
            // the HTML branch in the catch block.
            if((action != 998) & (action != 999)) {
		        if ((MainCnt != null) && (MainCnt.length() != 0)) {
		    		try {
			    		JSONObject jObject = new JSONObject(MainCnt);
	                	// Logged-in state is set as soon as the text is valid JSON, before results
	                	// is read.
	                	UserIsLoggedIn();
		    	
			    		JSONArray jArray = jObject.getJSONArray("results");
			    		Log.d("nCoreBrowserHTTPS", "results-json-count: " + jArray.length());
                        
			    		for (int i=0; i < jArray.length(); i++) {
			    		    try {
			    		        JSONObject oneObject = jArray.getJSONObject(i);
	                			// get data values from json array object and append them into suitable arraylists
		                		atorrName.add(oneObject.getString("release_name"));
	                    		// JSON entries supply no date here, so a fixed text fills the date
	                    		// column.
	                    		atorrDate.add("dátum");
	                    		long torrSize = Long.parseLong(oneObject.getString("size"));
	                    		// Size column combines the decimal size with seeders and leechers,
	                    		// e.g. size 1536 with 4 seeders and 2 leechers gives 1.5 kB |
	                    		// seeder: 4 | leecher: 2.
	                    		atorrSize.add(humanReadableByteCount(torrSize, true) + " | seeder: " + oneObject.getString("seeders") + " | leecher: " + oneObject.getString("leechers"));
	                    		atorrLink.add(oneObject.getString("download_url"));
	                    		atorrType.add(oneObject.getString("category"));
	                        	// The adapter is rebuilt from all accumulated rows after each
	                        	// entry, so earlier pages stay in the list and new rows appear
	                        	// below them.
	                        	mainLV.setAdapter(null);

	                        	ArrayList<Device> m_Devices = new ArrayList<Device>();
	                        
	                        	for (int j=0; j < atorrName.size(); j++) {
		                        	// Rows get alternating 0 and 1 from j % 2 and j + 100 as the
		                        	// last argument, with j counting across all loaded pages, not
		                        	// just this response.
		                        	Device device = new Device(atorrName.get(j), atorrDate.get(j), atorrType.get(j), atorrSize.get(j), j % 2, 0, j + 100);
		                        	m_Devices.add(device);   
	                        	}
	                        	
	                       		nCoreAdapter lvAdapter = new nCoreAdapter(context, m_Devices);
				                mainLV.setAdapter(lvAdapter);

	                        	// A tap saves the current page in ActionSelectorBackup, sets 998
	                        	// before creating the task and downloads that row's link; pos maps
	                        	// straight to atorrLink because rows are built in list order.
	                        	mainLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			            	        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {

	                        			RequestURL = atorrLink.get(pos);
			        	                if (ActionSelector < 998) { ActionSelectorBackup = ActionSelector; }
			        	                ActionSelector = 998;
			        	                bar1.setVisibility(View.VISIBLE);			        	                
			    	                    new LongOperation().execute("");
	                        		}
			            	    });	
	                        
			                	// Only the login response sets UserTorrNum, so the page size is
			                	// taken from page 1.
			                	if (action == 1) { UserTorrNum = atorrName.size(); }
			    		    } catch (JSONException e) {
			    		        continue;
			    		    }
			    		}
		    		} catch (Exception e) {
		    	        // HTML fallback: the page is parsed only if it contains both the lista_all
		    	        // and torrent_txt markers, compared case-insensitively; lista_all without
		    	        // torrent_txt shows a no-more-results toast, and a page without lista_all
		    	        // is checked for the login error text.
		    	        if(MainCnt.toLowerCase(Locale.getDefault()).contains(("lista_all").toLowerCase())) {
		    	            if(MainCnt.toLowerCase(Locale.getDefault()).contains(("torrent_txt").toLowerCase())) {
			               	UserIsLoggedIn();

		                			Document doc = Jsoup.parse(MainCnt);
					                // Each class name yields one element list, and the loops below
					                // append them in document order, so the n-th name, date, size,
					                // link and type are taken to belong to the same torrent.
					                Elements nCoreTorrName = doc.getElementsByClass("tabla_szoveg");
					                Elements nCoreTorrDate = doc.getElementsByClass("box_feltoltve2");
					                Elements nCoreTorrSize = doc.getElementsByClass("box_meret2");
					                Elements nCoreTorrLink = doc.getElementsByClass("box_s2");
					                Elements nCoreTorrType = doc.getElementsByClass("box_alap_img");
					        	       for (Element element : nCoreTorrName) {
				                	String torrName = element.text();
				                	atorrName.add(torrName);
					               }
					        	       for (Element element : nCoreTorrDate) {
				                	String torrDate = element.text();
				                	atorrDate.add(torrDate);
				               }
					        	       for (Element element : nCoreTorrSize) {
					        	       String torrSize = element.text();
				                	atorrSize.add(torrSize);
		               }
					        	       for (Element element : nCoreTorrLink) {
	                			    // Link rewrite: relative hrefs get SiteURL in front,
	                			    // action=details becomes action=download and the last &
	                			    // parameter is cut. Example:
	                			    // torrents.php?action=details&id=5&x=1 becomes SiteURL
	                			    // followed by torrents.php?action=download&id=5.
	                			    Document doc2 = Jsoup.parse(element.outerHtml());
				                	final Element link = doc2.select("a.torrent").first();
	                			    String torrLink = link.attr("href");
		               				URI u = null; 
									try {
										u = new URI(torrLink);
									} catch (URISyntaxException e1) {
										e1.printStackTrace();
									}
		               				if (u.isAbsolute() == false) { torrLink = SiteURL + torrLink; }
	                			    torrLink = torrLink.replace("action=details", "action=download");
		                		    if (torrLink != null && torrLink.length() > 0) { 
		                		    	int endIndex = torrLink.lastIndexOf("&"); 
		                		    	if (endIndex != -1) { torrLink = torrLink.substring(0, endIndex);} 
		                		    }
				                	atorrLink.add(torrLink);
					            
				               }
					        	       for (Element element : nCoreTorrType) {
	                			    Document doc2 = Jsoup.parse(element.outerHtml());
				                	final Element link = doc2.select("a").first();
	                			    String torrType = link.attr("href");
	                			    // The category is the href with its /torrents.php?tipus=
	                			    // prefix removed, trimmed and lower-cased, so
	                			    // /torrents.php?tipus=Abc gives abc.
	                			    torrType = torrType.replace("/torrents.php?tipus=", "").trim().toLowerCase(Locale.getDefault());
				                	atorrType.add(torrType);
				               }

				                	mainLV.setAdapter(null);

				                	ArrayList<Device> m_Devices = new ArrayList<Device>();
				                
				                	// Rows and tap handling are built the same way as in the JSON
				                	// branch.
				                	for (int i=0; i < atorrName.size(); i++) {
				                	Device device = new Device(atorrName.get(i), atorrDate.get(i), atorrType.get(i), atorrSize.get(i), i % 2, 0, i + 100);
				                	m_Devices.add(device);   
				                	}
				                	
				               		nCoreAdapter lvAdapter = new nCoreAdapter(context, m_Devices);
	                        		mainLV.setAdapter(lvAdapter);
	                        	
			                        	mainLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							    	        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {

					        	                RequestURL = atorrLink.get(pos);
							    	            if (ActionSelector < 998) { ActionSelectorBackup = ActionSelector; }
							    	            ActionSelector = 998;
							    	            bar1.setVisibility(View.VISIBLE);			        	                
							    	            new LongOperation().execute("");
					        	            }
							    	    });	
			                                
						                	if (action == 1) { UserTorrNum = atorrName.size(); }
		    	            } else {
		    		                Toast.makeText(getApplicationContext(), "A keresés nem adott vissza további találatot!", Toast.LENGTH_LONG).show();
		    	            }
		    	        } else {
		                    // A page containing the login error text opens a dialog showing the
		                    // raw response, whose button restarts the app.
		                    if(MainCnt.toLowerCase(Locale.getDefault()).contains(("Hibás felhasználónév vagy jelszó!").toLowerCase())) {
					                	MainActivity.showAlert(MainActivity.this, "CAPTCHA védelem!", MainCnt, "Rendben", 1);
				                }
		    	        }
		    	    }
	            }
		        // The login response already held page 1, so after login the first scroll to the
		        // end moves ActionSelector from 101 to 102 and requests page 2.
		        if(action == 1) { MainActivity.ActionSelector = 101; } // Ha belöptünk, új keresést indítunk!
	            isLoading = false;
	            // Re-enables the list and clears isLoading so the next scroll can load again.
	            mainLV.setEnabled(true);
                // Scrolls to the last row of the previous page: with 50 rows and UserTorrNum 25 it
                // selects position 24.
                mainLV.setSelection(mainLV.getCount()-UserTorrNum - 1);
            } else {
            	// Download: a non-null result with the torrent content type is Base64-decoded,
            	// saved as nCore_temp.torrent in the cache directory and offered to another app;
            	// anything else shows the restart dialog.
            	if(action == 998) {
            		if((result != null) && rq.getContentType().equals("application/x-bittorrent")) {
						byte[] data = Base64.decode(result);
						String myDataStr = null;
						try {
							// ISO-8859-1 maps each byte to one character and back, so this round
							// trip leaves the decoded bytes unchanged.
							myDataStr = new String(data, "ISO-8859-1");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						InputStream stream = null;
						try {
							stream = new ByteArrayInputStream(myDataStr.getBytes("ISO-8859-1"));
						} catch (Exception e1) {
							e1.printStackTrace();
						}
	            		String torrFilePath = context.getCacheDir().getAbsolutePath() + "/nCore_temp.torrent";
	            		final File file = new File(torrFilePath);
	                    try {
	                        OutputStream output = null;
							try {
								output = new FileOutputStream(file);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
	                        try {
	                            try {
	                                // Copies in 1024-byte chunks until read returns -1; the inner
	                                // finally closes the output even when a write throws.
	                                byte[] buffer = new byte[1024];
	                                int n = 0;
	                                while (-1 != (n = stream.read(buffer))) {
	                                    output.write(buffer, 0, n);
	                                }
	                                output.flush();
	                            } finally {
	                                output.close();
	                            }
	                        } catch (Exception e) {
	                            e.printStackTrace();
	                        }
	                    } finally {
                            try {
								stream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
	                    }
                        // Made readable by all users so the receiving app can open the file
                        // through its file Uri.
                        file.setReadable(true, false);
    					bar1.setVisibility(View.GONE);

                        try {
        				    MimeTypeMap map = MimeTypeMap.getSingleton();
        				    String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        				    String type = map.getMimeTypeFromExtension(ext);
        				       	
        				    if (type == null) type = "*/*";
    
        				    Intent intent = new Intent(Intent.ACTION_VIEW); 
        				    Uri data2 = Uri.fromFile(file); 
        				    intent.setDataAndType(data2, type); // grabs intent for torrent download catcher
        				    startActivity(intent); 
                        } catch (Exception e) {
     					    // Reached when startActivity throws, for example when no app accepts
     					    // the intent; action 0 makes the dialog button just close it.
     					    MainActivity.showAlert(MainActivity.this, "Nincs telepített torrent kliens!", "Kérlek, telepíts egy torrent klienst a telefonodra, amellyel a .torrent fájlok letöltését menedzselheted (pl. aTorrent, uTorrent).", "Rendben", 0);
                        }
            			// The saved page is restored only if no other action replaced 998 while
            			// the download ran, so a newer ActionSelector value is kept.
            			if (ActionSelector == action) { ActionSelector = ActionSelectorBackup; }
                        try {
							// url now holds the restored page address, e.g. oldal=2 when
							// ActionSelector is back at 102.
							url = new URL(SiteURL + "torrents.php?oldal=" + String.valueOf(ActionSelector - 100) + searchStr);
						} catch (MalformedURLException e1) {
							e1.printStackTrace();
						}
	                } else {
	                	MainActivity.showAlert(MainActivity.this, "Lejárt munkamenet", "Hiba: Valószínűleg lejárt a korábban még aktív munkamenet - kérlek, lépj be újra az oldalra!", "OK", 1);     			
	                }
            	} else {
		            // Keep-alive response: restore the previous action
            		if (ActionSelector == action) { ActionSelector = ActionSelectorBackup; }
            	}
            }
        } 

        @Override
		protected void onPreExecute() {}

		@Override
		protected void onProgressUpdate(Void... values) {}
	}	
}

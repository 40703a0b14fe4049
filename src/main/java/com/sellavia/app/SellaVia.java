/*
 * Hosts the mobile site in a full-screen WebView and lets the user pick push-notification topics
 * through checkboxes stored as OneSignal tags. onCreate does all the wiring. It starts OneSignal,
 * shows or hides the notification controls by the device's permission state, fills the checkboxes
 * from tags already on the server, and makes each checkbox send a "1" or "0" tag when toggled. The
 * WebView keeps only the site's own https pages and hands other links to other apps. The back key
 * walks the WebView history before closing the activity, and every resume reloads the page.
 */
package com.sellavia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

public class SellaVia extends Activity {
	private WebView mWebview ;
	/**
	 * Counts load errors reported by onReceivedError, capped at 3.
	 */
	private int retryCount = 0;
	private static final String ONESIGNAL_APP_ID = "ONESIGNAL_APP_ID_PLACEHOLDER";
	
	/**
	 * Topic checkboxes, one per OneSignal tag key; most keys match the field name, but motodue
	 * uses the key moto2 and mototre uses moto3.
	 */
	CheckBox news;
	CheckBox worldstanding;
	CheckBox moto;
	CheckBox auto;
	CheckBox sbk;
	CheckBox mototre;
	CheckBox motodue;
	CheckBox motogp;
	Button closebutton;
	LinearLayout menulayout;
	ImageButton notificationbutton;
	FrameLayout notificationlayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OneSignal.initWithContext(this);
		OneSignal.setAppId(ONESIGNAL_APP_ID);
	
		// This one snapshot is reused by the UI runnable and by every link tap in the WebView
		// client, so all visibility checks read the same object.
		final OSDeviceState device = OneSignal.getDeviceState();
		// The title feature is requested before setContentView, because Android needs window
		// features set before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// These final locals, not the same-named fields, are what the listeners below capture.
		final FrameLayout notificationlayout = findViewById(R.id.notificationlayout);
		final LinearLayout menulayout = findViewById(R.id.menulayout);
		notificationbutton = findViewById(R.id.notificationbutton);
		closebutton = findViewById(R.id.closebutton);
 

		// The notification button and its layout appear only when the device allows notifications;
		// the same check runs again in the runnable and on each link tap.
		if(!device.areNotificationsEnabled()) {
		 	notificationlayout.setVisibility(View.GONE);
		 	notificationbutton.setVisibility(View.GONE);
		} else {
		 	notificationlayout.setVisibility(View.VISIBLE);
		 	notificationbutton.setVisibility(View.VISIBLE);
		} 
		
	    runOnUiThread(new Runnable() {
	        @Override  
	        public void run() {
	        	
	       	 
	    		if(!device.areNotificationsEnabled()) {
	    		 	notificationlayout.setVisibility(View.GONE);
	    		 	notificationbutton.setVisibility(View.GONE);
	    		} else {
	    		 	notificationlayout.setVisibility(View.VISIBLE);
	    		 	notificationbutton.setVisibility(View.VISIBLE);
	    		 	
	    		}
	    		
	    		 
   			
	    		// Checkboxes are restored from server-side tags only when the device has
	    		// notifications on and is subscribed.
	    		if (device.areNotificationsEnabled() && device.isSubscribed()) {		
	    			OneSignal.getTags(new OneSignal.OSGetTagsHandler() {
	    	    		@Override
	    	    		public void tagsAvailable(JSONObject tags) {
	    	    			// Each tag is checked in its own try, so a bad value for one key does
	    	    			// not stop the rest. Any value except "0", such as "1", ticks the box,
	    	    			// while a missing tag or "0" leaves it as it is, so this code only
	    	    			// ever ticks boxes and never clears them.
	    	    			if (tags != null) {
	    	    				try {
									if (tags.has("motogp") && !tags.getString("motogp").equals("0")) {
										motogp.setChecked(true);
									}
								} catch (JSONException e) {
									// weirdness happened
								}
	    	    				try {
									if (tags.has("moto2") && !tags.getString("moto2").equals("0")) {
										motodue.setChecked(true);
									}
								} catch (JSONException e) {
									// weirdness happened
								}
	    	    				try {
									if (tags.has("moto3") && !tags.getString("moto3").equals("0")) {
										mototre.setChecked(true);		
									}
								} catch (JSONException e) {
									// weirdness happened
								}
	    	    				try {
									if (tags.has("sbk") && !tags.getString("sbk").equals("0")) {
										sbk.setChecked(true);
									}
								} catch (JSONException e) {
									// weirdness happened
								}
	    	    				try {
									if (tags.has("auto") && !tags.getString("auto").equals("0")) {
										auto.setChecked(true);
									}
								} catch (JSONException e) {
									// weirdness happened
								}
	    	    				try {
									if (tags.has("moto") && !tags.getString("moto").equals("0")) {
										moto.setChecked(true);
									}
								} catch (JSONException e) {
									// weirdness happened
								}
	    	    				try {
									if (tags.has("news") && !tags.getString("news").equals("0")) {
										news.setChecked(true);
									}
								} catch (JSONException e) {
									// weirdness happened
								}
	    	    				try {
									if (tags.has("worldstanding") && !tags.getString("worldstanding").equals("0")) {
										worldstanding.setChecked(true);
									}
								} catch (JSONException e) {
									// weirdness happened
								}
	    	    			}
	    	    		}
	    	    	});
	    		}        		
	        }
	    });
		
		// Clicking the menu panel itself flips its visibility.
		menulayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (menulayout.getVisibility() == View.VISIBLE) {
					menulayout.setVisibility(View.GONE);
		   	 	   } else {
		   	 		menulayout.setVisibility(View.VISIBLE) ;
		   	 	   }
		}});
		
		closebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menulayout.setVisibility(View.GONE) ;
		}});
		
		// Toggles the menu. The button icon is swapped to the fallback drawable only when the menu
		// hides; showing the menu again leaves the icon alone.
		notificationbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (menulayout.getVisibility() == View.VISIBLE) {
		   	 		menulayout.setVisibility(View.GONE) ;	
		   	 		notificationbutton.setImageResource(R.drawable.ic_os_notification_fallback_white_24dp);
		   	 	   } else {
		   	 		menulayout.setVisibility(View.VISIBLE) ;
		   	 	   }
			}});
		
		
			// Each listener mirrors the box state to OneSignal: checked sends "1" and unchecked
			// sends "0", which is the value the tag reader above treats as off.
			motogp = findViewById(R.id.motogp);
			motogp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						OneSignal.sendTag("motogp", "1");
					} else {
						OneSignal.sendTag("motogp", "0");
					}
				}
			});
			
			// This box writes the tag key moto2, the same key the tag reader maps back onto
			// motodue.
			motodue = findViewById(R.id.motodue);
			motodue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						OneSignal.sendTag("moto2", "1");
					} else {
						OneSignal.sendTag("moto2", "0");
					}
				}
			});
			
			// This box writes the tag key moto3, which the tag reader maps back onto mototre.
			mototre = findViewById(R.id.mototre);
			mototre.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						OneSignal.sendTag("moto3", "1");
					} else {
						OneSignal.sendTag("moto3", "0");
					}
				}
			});
		
			sbk = findViewById(R.id.sbk);
			sbk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						OneSignal.sendTag("sbk", "1");
					} else {
						OneSignal.sendTag("sbk", "0");
					}
				}
			});
			
			auto = findViewById(R.id.auto);
			auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						OneSignal.sendTag("auto", "1");
					} else {
						OneSignal.sendTag("auto", "0");
						
					}
				}
			});
			
			moto = findViewById(R.id.moto);
			moto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						OneSignal.sendTag("moto", "1");
					} else {
						OneSignal.sendTag("moto", "0");
					}
				}
			});
			
			news = findViewById(R.id.news);
			news.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						OneSignal.sendTag("news", "1");
					} else {
						OneSignal.sendTag("news", "0");
					}
				}
			});
			
			worldstanding = findViewById(R.id.worldstanding);
			worldstanding.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						OneSignal.sendTag("worldstanding", "1");
					} else {
						OneSignal.sendTag("worldstanding", "0");
					}
				}
			});
		
			
		mWebview = findViewById(R.id.webView1);
	    mWebview.setVerticalScrollBarEnabled(true);  
		WebSettings webSettings = mWebview.getSettings();
		// JavaScript is on for the site, while file access is off so pages cannot read local files
		// through this WebView.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setLoadWithOverviewMode(true);
 
		mWebview.setWebChromeClient(new WebChromeClient());
		mWebview.setScrollbarFadingEnabled(true);
		mWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Wide viewport together with overview mode lays the page out at its declared width and
		// zooms out to fit the screen.
		mWebview.getSettings().setUseWideViewPort(true);
	    mWebview.setWebViewClient(new WebViewClient() {
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,  WebResourceRequest request) {
                // The request URI is turned into a string so it can be passed to Uri.parse for the
                // external intent.
                String url = String.valueOf(request.getUrl());
         		// Each link tap refreshes the notification controls from the device snapshot taken
         		// in onCreate.
         		if(!device.areNotificationsEnabled()) {
         		 	notificationlayout.setVisibility(View.GONE);
         		 	notificationbutton.setVisibility(View.GONE);
         		} else {
         		 	notificationlayout.setVisibility(View.VISIBLE);
         		 	notificationbutton.setVisibility(View.VISIBLE);
         		}
         		
                 // Only https pages on the site's own host stay; any other URL is handed to
                 // another app through ACTION_VIEW.
                 if (url == null || !"https".equals(request.getUrl().getScheme()) || !"m.sellavia.com".equals(request.getUrl().getHost())) {
                      try {
                          view.getContext().startActivity(
                              new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                      } catch (ActivityNotFoundException e) {
                          // no installed app handles this link, so it is left unopened
                      }
                            // Returning true tells the WebView the load was handled, so it stays
                            // on the current page.
                            return true;
                        } else {
                              return false; // the site's own pages load inside the WebView
                        }
                }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Forwards the older int-code error callback to the activity's counter.
                SellaVia.this.onReceivedError(errorCode, description, failingUrl);
            }
        });
	    // The starting page is on the allowed https host, so later links on that host stay inside
	    // the WebView.
	    mWebview.loadUrl("https://m.sellavia.com");
	}
	

	
	
	 @Override
	  protected void onStart() {
	    super.onStart();
	  }
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Reloads the current page whenever the activity comes back to the foreground, including
	    // right after the first load in onCreate.
	    mWebview.reload();
	}
	
	 @Override
	  protected void onPause() {
	    super.onPause();
	  }
	

	 @Override
	  protected void onStop() {
	    super.onStop();
	  }
	
	 
	 public void onReceivedError(int errorCode, String description, String failingUrl) {
	        // The counter stops at 3, so after five errors it still reads 3.
	        if (retryCount < 3) {
	            retryCount += 1;
	        }
	    }
	 
	 @Override
		public boolean onKeyDown(int keyCode,  KeyEvent event) {
			// Back steps through the WebView history first, for example from a second page back to
			// the first. The activity closes only when there is no history left, and returning
			// true consumes the key either way.
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {  
			  if (mWebview.canGoBack()) {
				  mWebview.goBack();
			    } else {
			    	this.finish();
			    }
			    return true;	    
			}
			// Keys other than a back press go to the default Activity handling.
			return super.onKeyDown(keyCode, event);
		}
	 

}

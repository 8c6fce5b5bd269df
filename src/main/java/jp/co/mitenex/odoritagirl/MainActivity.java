/*
 * Runs a game client whose screens are web pages shown in an ExpandedWebView, with native code for
 * sound, in-app billing and sign-in. onCreate decodes the splash image in the background, inflates
 * the layout and calls init. init sets up the WebView, fades the splash out, and either signs in
 * with a stored uuid or creates a user over HTTP and stores an encrypted uuid. Page navigations
 * and JS alerts all pass through handleUri, which sends the custom odori-* schemes to the
 * purchase, sound, sound-setting and tracking handlers. Purchases run as a chain of IabHelper
 * listeners with server-side signature checks before consumption. The fields _isTouchable and the
 * progress bar, both driven by setWaitScreen, block input while any of these steps is running.
 */
package jp.co.mitenex.odoritagirl;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.mitenex.odoritagirl.billing.Consts;
import jp.co.mitenex.odoritagirl.billing.IabHelper;
import jp.co.mitenex.odoritagirl.billing.IabResult;
import jp.co.mitenex.odoritagirl.billing.Inventory;
import jp.co.mitenex.odoritagirl.billing.Purchase;
import jp.co.mitenex.odoritagirl.libs.AsyncTaskSequence;
import jp.co.mitenex.odoritagirl.libs.BitmapDecorder;
import jp.co.mitenex.odoritagirl.libs.CryptUtil;
import jp.co.mitenex.odoritagirl.libs.RunnableHttpRequest;
import jp.co.mitenex.odoritagirl.libs.StringUtils;
import jp.co.mitenex.odoritagirl.libs.UrlUtils;
import jp.co.mitenex.odoritagirl.libs.ViewUtils;
import jp.co.mitenex.odoritagirl.libs.WebViewUtil;
import jp.co.mitenex.odoritagirl.libs.WindowUtil;
import jp.co.mitenex.odoritagirl.sound.AsyncSEPlayer;
import jp.co.mitenex.odoritagirl.sound.IdableMusicPlayer;
import jp.co.mitenex.odoritagirl.sound.IdableSEPlayer;
import jp.co.mitenex.odoritagirl.thirdparty.MaruPartytrack;
import jp.co.mitenex.odoritagirl.thirdparty.MaruTapjoy;

import org.json.JSONArray;
import org.json.JSONObject;

import original.view.ExpandedWebView;
import original.view.TouchableImageView;

/**
 * Single activity that owns the WebView, both sound players, the billing helper and the sign-in
 * state; the page talks to it only through URLs it navigates to or passes to alert().
 */
public class MainActivity extends Activity implements Consts{
	static {
        // Loads the native libraries at class load, so the static native getOption methods at the
        // bottom are bound before onCreate can call them.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("option");
    }
	
	/*****************************************************
	 * Variables
	 *****************************************************/
	/* URL */
	private static final String URL_SIGNIN = "/login/signin";
	
	/* User data */
	protected String _userDataKey = null;
	
	/* Config */
	private static final boolean IS_CACHE_ENABLE = true;
	/**
	 * When true, the first create-or-login step is delayed by SLEEP_MILLISECONDS (10 000 ms); when
	 * false it is posted with delay 0.
	 */
	private static final boolean IS_SLEEP_FOR_DEBUG = false;
	private static final int SLEEP_MILLISECONDS = 10 * 1000;
	/**
	 * Bit flags held in _buttonEnableFlag; OR-ing all four gives 2|4|8|16 = 30, while a tutorial
	 * page keeps only the reload bit, 8.
	 */
	private static final int FLAG_BACK_BUTTON_ENABLE = 0x1 << 1;
	private static final int FLAG_PROGRESS_BUTTON_ENABLE = 0x1 << 2;
	private static final int FLAG_RELOAD_BUTTON_ENABLE = 0x1 << 3;
	private static final int FLAG_MENU_BUTTON_ENABLE = 0x1 << 4;
	/**
	 * These three are joined into _baseUrl in onCreate; _host can be replaced at startup by the
	 * system property odori.host.
	 */
	protected String _scheme = "http://";
	protected String _host = "192.168.60.238";
	protected String _port = "8600";
	protected String _baseUrl = null;
	
	/* WebView */
	private ProgressBar _progressBar = null;
	/**
	 * Created once and reused, so that handler.removeCallbacks can cancel the same pending hide
	 * instance.
	 */
	private Runnable _hideProgressBar = null;
	protected ExpandedWebView _webView = null;
	/**
	 * Besides being shown, the toast records the exit state: a back press while it is visible
	 * finishes the activity.
	 */
	private Toast _toast = null;
	/**
	 * False while the wait screen is up; the WebView touch listener and the button handlers check
	 * it and drop input.
	 */
	private boolean _isTouchable = true;
	/**
	 * Read from the WebView settings in init and sent with every RunnableHttpRequest, so native
	 * requests carry the same user agent as the pages.
	 */
	protected String _userAgent = null;

	/* Control buttons */
	private int _buttonEnableFlag = 0;

	/* In-app purchase */
	private static final int REQUEST_CODE_PURCHASE = 10001;
	private static final String SCHEME_PURCHASE = "odori-purchase://";
	/**
	 * Recreated for each purchase in purchase() and disposed in onDestroy; the inventory listeners
	 * check it for null before using it.
	 */
	private IabHelper _iabHelper = null;
	/**
	 * SKU of the purchase in progress; the failure and consume paths reset it to null.
	 */
	private String _itemCode = null;
	/**
	 * Item codes the server allows, fetched lazily by getItemCodelistFromServer and replaced only
	 * when the server returns a non-empty list.
	 */
	private List<String> _itemCodeList = null;
	/**
	 * Last queried inventory, kept only so that the consume listener can hand it to the payment
	 * tracker.
	 */
	private Inventory _inventory = null;
	
	/* Tracking */
	private static final String SCHEME_TRACKING_EVENT = "odori-tracking-event://";
	
	/* Handling */
	protected Handler _handler = null;
	
	/* Sound */
	protected static final String SCHEME_SOUND = "odori-sound://";
	protected static final String SCHEME_SOUND_SETTING = "odori-sound-setting://";
	/**
	 * Created lazily by getMusicPlayer; it stays null until the first sound URL arrives, so every
	 * lifecycle method checks it for null.
	 */
	protected IdableMusicPlayer mMusicPlayer = null; 
	protected AsyncSEPlayer mSEPlayer = null;
	/**
	 * Name, id and loop count of the last begin_bgm request; the splash fade-out and the sound-URL
	 * handler use the name and id to resume or pause that track.
	 */
	private String mCurrentBGMName = null;
	private int mCurrentBGMID = 0;
	private int mCurrentBGMLooptimes = 0;
	/**
	 * Loaded from preferences in onCreate and saved again whenever the page sends a mute_bgm
	 * setting.
	 */
	protected boolean mIsMuteBGM ;
	
	/* Splash */
	private Bitmap mSplashBitmap = null;
	/**
	 * Delay in milliseconds passed to postDelayed before the splash fade-out starts.
	 */
	private int mSplashSeconds = 2000;
	private Runnable mFinishSplash = null;
	/**
	 * Kept in a field so that the retry button in showSigninErrorDialog can run the whole sign-up
	 * sequence again.
	 */
	private Runnable mCreateNewUser = null;
	private Runnable mCreateOrLogin = null;
	/**
	 * Measured footer height in pixels; it stays 0 until the first pre-draw, and while it is 0 the
	 * WebView height is left as it is.
	 */
	private int mFooterHeight = 0;
	
	/**
	 * Set in onResume and cleared in onPause; sound callbacks read it to keep audio paused while
	 * the activity is in the background.
	 */
	protected boolean mIsActivityForeground = false;

	/*****************************************************
	 * Override methods
	 *****************************************************/
	@SuppressLint("JavascriptInterface") @Override
	public void onCreate(Bundle savedInstanceState) {
		// The status bar is hidden before any content view is set, so the splash draws full screen
		// from its first frame.
		super.onCreate(savedInstanceState);
		
		WindowUtil.hideStatbar(this);
		
		/* Initialize URL */
		_host = System.getProperty("odori.host", _host);
		_baseUrl = _scheme + _host + ":" + _port;
		
		/* Initialize sharedpreferences */
		_userDataKey = _baseUrl.replace('/', '%') + "_user_data";
        mIsMuteBGM = getSharedPreferences(_userDataKey, Context.MODE_PRIVATE).getBoolean("isMuteBGM", false);
		
        /* Create Handler */
		_handler = new Handler();
		
		/* Splash */
		new AsyncTask<Void, Bitmap, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// The splash bitmap is decoded off the UI thread so that onCreate returns without
				// waiting on image decoding.
				Bitmap splash = BitmapDecorder.decodeBitmap(getApplicationContext(), R.drawable.splash);
				return splash;
			}
			
			@Override
			protected void onPostExecute(Bitmap splash) {
				// The layout is inflated only after decoding finishes, so no view in activity_main
				// exists until this point, and init must run after it.
				setContentView(R.layout.activity_main);

				// The splash container's first child is the image view that displays the decoded
				// bitmap.
				ImageView iv = (ImageView)((ViewGroup)ViewUtils.findViewRecursivelyById(MainActivity.this, R.id.splash)).getChildAt(0);
				iv.setImageBitmap(splash);
				// The bitmap is also kept in a field so that onDestroy can recycle it if the
				// delayed cleanup in init has not done so yet.
				mSplashBitmap = splash;
				init();
			};
			
		}.execute();
	}
	
	/**
	 * Called once, from onPostExecute after the layout exists. It configures the window and
	 * WebView, measures the footer and schedules the splash fade-out. It then schedules the first
	 * sign-in step with the wait screen raised.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		/* Initialize tracking libs for marketing */
        MaruPartytrack.init(getApplicationContext());
        // Tracking wrappers are initialised with the application context, so they do not hold a
        // reference to this activity.
        MaruTapjoy.init(getApplicationContext());

        /* Initialize WebView instances */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Keeps the screen on for as long as this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		_webView = (ExpandedWebView) ViewUtils.findViewRecursivelyById(MainActivity.this, R.id.webview);
		// Returning true consumes the touch, so the page receives no touches while _isTouchable is
		// false.
		_webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				//ignore event during processing of other task.
				return !_isTouchable;
			}
		});
		// Both clients send navigation and alert() traffic into handleUri; onDestroy detaches them
		// before destroying the view.
		_webView.setWebViewClient(new MyWebViewClient());
		_webView.setWebChromeClient(new MyWebChromeClient());
		if(Build.VERSION.SDK_INT >= 11){
		  getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
				  WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		// On API 19 and later the WebView uses a hardware layer; older versions are forced to a
		// software layer.
		_webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		if (Build.VERSION.SDK_INT >= 19) {
			_webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else { 
        	_webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
		// IS_CACHE_ENABLE is a constant true, so these settings are always applied: JavaScript,
		// cache-first loading, app cache, database and DOM storage, wide viewport, and media
		// autoplay on API 17 and later.
		if (IS_CACHE_ENABLE) {
			_webView.getSettings().setJavaScriptEnabled(true);
			_webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			_webView.getSettings().setAppCacheEnabled(true);
			_webView.getSettings().setAppCachePath("/odori/cache/");
			_webView.getSettings().setDatabaseEnabled(true);
			_webView.getSettings().setDomStorageEnabled(true);
			_webView.getSettings().setUseWideViewPort(true);
			_webView.getSettings().setLoadWithOverviewMode(true);
			if (Build.VERSION.SDK_INT >= 17) _webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		// Captured after the settings are applied, so the sign-up and billing HTTP calls send the
		// same user agent as the WebView.
		_userAgent = _webView.getSettings().getUserAgentString();
		
		/* Initialize footer instances */
		final ImageView footer = (ImageView) ViewUtils.findViewRecursivelyById(MainActivity.this, R.id.footer);
		ViewTreeObserver vto = footer.getViewTreeObserver();
		// A one-shot pre-draw listener: it removes itself on the first call and records the
		// laid-out footer height, which the delayed sign-in runnable reads later.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				footer.getViewTreeObserver().removeOnPreDrawListener(this);
				mFooterHeight = footer.getMeasuredHeight();
				// Returning true lets the current frame draw normally.
				return true;
			}
		});
		
		/*****************************************************
		 * Initialize progressbar style
		 *****************************************************/
		View splash = ViewUtils.findViewRecursivelyById(this, R.id.splash);
		// While the splash is still attached, the WebView's parent is made fully transparent, so
		// the first page loads unseen behind the splash.
		if (splash != null && splash.getParent() != null) {
			((View)_webView.getParent()).setAlpha(0.0f);
		}
		_progressBar = (ProgressBar) findViewById(R.id.progressBar);
		if(Build.VERSION.SDK_INT >= 11){
			// The tint on the indeterminate spinner is applied only on API 11 and later.
			_progressBar.getIndeterminateDrawable()
				.setColorFilter(Color.parseColor("#4191e0"), PorterDuff.Mode.SRC_IN);
		}
		
		/*****************************************************
		 * Remove all cookies
		 *****************************************************/
		removeAllCookies();
		
		/*****************************************************
		 * Remove splash after WebView is loaded
		 *****************************************************/
		mFinishSplash = new Runnable() {
			@Override
			public void run() {
				// Runs once, mSplashSeconds after init. It acts only if the splash is still
				// attached and the WebView exists, and then cross-fades the two over 500 ms.
				final View splash = ViewUtils.findViewRecursivelyById(MainActivity.this, R.id.splash);
				if (splash != null && splash.getParent() != null) {
					if (_webView != null) {
						final View webviewParent = ((View)_webView.getParent());
						webviewParent.setAlpha(0.0f);
						webviewParent
							.animate()
							.alpha(1.0f)
							.setInterpolator(new LinearInterpolator())
							.setDuration(500);
						splash
							.animate()
							.alpha(0.0f)
							.setDuration(500)
							.setInterpolator(new LinearInterpolator())
							.setListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {
								}
								
								@Override
								public void onAnimationRepeat(Animator animation) {
								}
								
								@Override
								public void onAnimationEnd(Animator animation) {
							        // Once the fade ends, the splash is detached and input is
							        // re-enabled; the sign-in flow keeps its own wait screen
							        // separately.
							        ViewUtils.removeFromParent(splash);
									_isTouchable = true;
									
									// Sound URLs that arrive during the splash leave BGM paused
									// (see handleUri), so the remembered track is resumed here
									// after a further delay equal to the animation duration, 500
									// ms, unless BGM is muted.
									if (mMusicPlayer != null && mCurrentBGMName != null) {
										_handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												if (!mIsMuteBGM) {
												mMusicPlayer.resumeBackgroundMusic("sounds" + File.separator + "bgm" + File.separator + mCurrentBGMName + ".ogg", mCurrentBGMID);
												}
											}
										}, (int)animation.getDuration());
									}
									
									// remove dynamic imageview from parent
									_handler.postDelayed(new Runnable() {
										@Override
										public void run() {
									        // Ten seconds later, if the splash has stayed
									        // detached, its bitmap is recycled and mSplashBitmap
									        // is set to null, so onDestroy does not recycle the
									        // same bitmap again.
									        if (splash.getParent() == null) {
									        	ImageView imageView = (ImageView)((ViewGroup) splash).getChildAt(0);
									        	Drawable drawable = imageView.getDrawable();
									        	if(drawable instanceof BitmapDrawable)
									        	{
									        		BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
									        		if (bitmapDrawable != null) {
									        			Bitmap bitmap = bitmapDrawable.getBitmap();
									        			if (bitmap != null && !bitmap.isRecycled()) {
									        				bitmap.recycle();
									        				
									        			    ViewUtils.cleanup(imageView);
									        			    ViewUtils.removeFromParent(imageView);

									        				mSplashBitmap = null;
									        				
									        			}
									        		}
									        	}
									        }
										}
									}, 10000);
								}									
								
								@Override
								public void onAnimationCancel(Animator animation) {
								}
							});
					}
				}					
			}
		};
		// Starts the fade-out 2000 ms after init, whether or not the first page has finished
		// loading.
		_handler.postDelayed(mFinishSplash, mSplashSeconds);
		
		/*****************************************************
		 * First proccessing(Create or Login)
		 *****************************************************/
		mCreateOrLogin = new Runnable() {
			@Override
			public void run() {
				// A stored uuid means this install already has an account, so it goes straight to
				// the sign-in URL; without one, a new user is created first.
				String uuid = getSharedPreferences(_userDataKey, Context.MODE_PRIVATE).getString("uuid", null);
				if(uuid != null) {
					// The sign-in URL gets a timestamp through UrlUtils and carries the custom
					// headers built by getCustomHeader.
					if (_webView != null) _webView.loadUrl(UrlUtils.putTimestampToUrl(_baseUrl + URL_SIGNIN), getCustomHeader());
        		} else {
        			final String urlSignup = _baseUrl + "/sign-up/sign-up";
        			// The wait screen stays up for the whole sign-up sequence; only a successful
        			// final step lowers it.
        			setWaitScreen(true);
        			mCreateNewUser = new Runnable() {
        				@Override
        				public void run() {
        	        		// A new sequence is built on every attempt. Its steps, in the order
        	        		// added, fetch a CSRF token, check it, POST the sign-up, and then
        	        		// store the uuid; values pass between steps through share and
        	        		// getShared.
        	        		final AsyncTaskSequence taskSequence = new AsyncTaskSequence(getApplicationContext());
        	        		
        	        		taskSequence
							.addBgTask(new Runnable() {
								@Override
								public void run() {
									// Any failure here, including a missing "_token" field, sets
									// "error" to true instead of throwing, so the next UI step can
									// choose the retry path.
									try {
										final String url = _baseUrl + "/sign-up/csrf-token";
										final JSONObject response = new RunnableHttpRequest(url)
										.setUserAgent(_userAgent)
										.run()
										.getResponse();
										taskSequence.share("_token", response.getString("_token"));
									} catch (Exception e) {
										taskSequence.share("error", new Boolean(true));
										Log.e(getPackageName(), e.toString());
									}						
								}
							})
							.addUiTask(new Runnable() {
								@Override
								public void run() {
									// On error the sequence is finished early and the retry dialog
									// reruns mCreateNewUser from the token step.
									if (!taskSequence.getSharedBoolean("error")) {
										setWaitScreen(true);
									} else {
										taskSequence.finish();
										showSigninErrorDialog(mCreateNewUser);
									}			
								}
							})
							.addBgTask(new Runnable() {
								@Override
								public void run() {
									// The sign-up is a POST with the CSRF token appended as a
									// query parameter, and the JSON response must contain "uuid".
									try {
										final String url = _baseUrl + "/sign-up/sign-up";
										final String csrfToken = taskSequence.getSharedString("_token");
										Log.e("share cookie", "to sign-up");
										final JSONObject response = new RunnableHttpRequest(url + "?_token=" + csrfToken, "POST")
										.setUserAgent(_userAgent)
										.run()
										.getResponse();
										taskSequence.share("uuid", response.getString("uuid"));
									} catch (Exception e) {
										taskSequence.share("error", new Boolean(true));
										Log.e(getPackageName(), e.toString());
									}							
								}
							})
							.addUiTask(new Runnable() {
								@Override
								public void run() {
									// On success the uuid is encrypted with the getOption2 key and
									// Base64-encoded without line breaks before it is stored;
									// getCustomHeader reverses this with the same key.
									if (!taskSequence.getSharedBoolean("error")) {
										setWaitScreen(false);
										String uuid = taskSequence.getSharedString("uuid");
										SharedPreferences userData = getSharedPreferences(_userDataKey, Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = userData.edit();
										/* Encrypt user data uuid */
										try {
											uuid = Base64.encodeToString(CryptUtil.encrypt(uuid.getBytes("UTF-8"), 
																						   getOption2().getBytes("UTF-8")), Base64.NO_WRAP);
										} catch (Exception e) {
											// If encryption fails, nothing is stored and the user
											// is offered a retry of the whole sign-up.
											showSigninErrorDialog(mCreateNewUser);
											taskSequence.finish();
											return;
										}
										editor.putString("uuid", uuid);
										// apply writes the preference asynchronously, so the
										// sign-in load below does not wait for the disk write.
										editor.apply();
										if (_webView != null) _webView.loadUrl(UrlUtils.putTimestampToUrl(_baseUrl + URL_SIGNIN),
																			   getCustomHeader());
									} else {
										showSigninErrorDialog(mCreateNewUser);
										taskSequence.finish();
									}
								}
							});
        	        		taskSequence.execute();
        				}
        			};
        			mCreateNewUser.run();
        			
        		}
			}
		};
		// The wait screen goes up before the first network step, so the page gets no touches until
		// sign-in or sign-up moves on.
		setWaitScreen(true);
		_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// When the footer has been measured, the WebView's layout height is fixed to its
				// parent's current pixel height; a parent height of 0 leaves the layout unchanged.
				if (mFooterHeight > 0 && _webView != null) {
			        DisplayMetrics metrics = getResources().getDisplayMetrics();
			        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_webView.getLayoutParams();
			        final View webViewParent = (View)_webView.getParent();
			        int displayH = webViewParent.getHeight();
			        if (displayH > 0) lp.height = displayH ;
				}
				// The create-or-login step runs from here, on the handler after the optional debug
				// delay.
				mCreateOrLogin.run();
			}
		}, IS_SLEEP_FOR_DEBUG ? SLEEP_MILLISECONDS : 0);
	}

	 /**
	  * The WebView is stopped, cleared and detached from both clients before destroy, so no
	  * callback can reach this activity once it is torn down. The billing helper, cookies, both
	  * players and the splash bitmap are then released.
	  */
	 @Override
	 public void onDestroy() {
		if (_webView != null) {
			_webView.stopLoading();
			_webView.clearHistory();
			_webView.clearFormData();
			_webView.setWebChromeClient(null);
			_webView.setWebViewClient(null);
			_webView.destroy();
			_webView = null;
		}
		if (_iabHelper != null) {
			_iabHelper.dispose();
			_iabHelper = null;
		}
		// Cookies are removed here and at startup, so a server session does not carry over between
		// launches.
		removeAllCookies();
		if (mMusicPlayer != null) mMusicPlayer.end();
		if (mSEPlayer != null) mSEPlayer.end();
		// The splash bitmap is recycled only if the delayed cleanup has not already done so.
		if (mSplashBitmap !=null && !mSplashBitmap.isRecycled()) {
			mSplashBitmap.recycle();
			mSplashBitmap = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// BGM resumes only when it is not muted; effects always resume.
		if (mMusicPlayer != null && !mIsMuteBGM) mMusicPlayer.resumeAllBackgroundMusic();
		if (mSEPlayer != null) mSEPlayer.resumeAllEffects();
		super.onResume();
		// The foreground flag is set after super.onResume and cleared after super.onPause, and the
		// sound callbacks check it.
		mIsActivityForeground = true;
	}
	
	@Override
	protected void onPause() {
		if (mMusicPlayer != null) mMusicPlayer.pauseAllBackgroundMusic();
		if (mSEPlayer != null) mSEPlayer.pauseAllEffects();
		super.onPause();
		mIsActivityForeground = false;
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // The MaruTapjoy session is tied to onStart and onStop.
	    MaruTapjoy.startSession();	    
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    MaruTapjoy.endSession();
	}

	/**
	 * Back key handling, traced: if the exit toast is visible, finish. Otherwise, if the WebView
	 * can go back and the back flag is set, go back (only when touchable) and consume the key.
	 * Otherwise show the toast and return false. Other keys go to super.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (_toast != null && _toast.getView().isShown()) {
				finish();
			} else {
				if (_webView != null
						&& _webView.canGoBack()
						&& (_buttonEnableFlag & FLAG_BACK_BUTTON_ENABLE) > 0) {
					// While the wait screen is up, the back press is still consumed but does not
					// navigate.
					if (_isTouchable) {
						_webView.goBack();
					}
					return true;
				} else {
					if (_toast == null || !_toast.getView().isShown()) {
						if (_toast == null) {
							_toast = Toast.makeText(MainActivity.this,
									"もう一度押すと終了します", Toast.LENGTH_SHORT);
						}
						_toast.show();
						return false;
					}
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/*****************************************************
	 * Callback methods
	 *****************************************************/
	public void onClickBack(View v) {
		// The four onClick handlers are wired from the layout; each needs _isTouchable, a WebView
		// and its flag bit in _buttonEnableFlag.
		if (_isTouchable 
			&& _webView != null
			&& _webView.canGoBack()
			&& (_buttonEnableFlag & FLAG_BACK_BUTTON_ENABLE) > 0) {
			_webView.goBack();
		}
	}

	public void onClickForward(View v) {
		if (_isTouchable 
			&& _webView != null
			&& _webView.canGoForward()
			&& (_buttonEnableFlag & FLAG_PROGRESS_BUTTON_ENABLE) > 0) {
			_webView.goForward();
		}
	}

	public void onClickReload(View v) {
		if (_isTouchable
			&& _webView != null
			&& (_buttonEnableFlag & FLAG_RELOAD_BUTTON_ENABLE) > 0) {
			_webView.reload();
		}
	}

	public void onClickMenu(View v) {
		if (_isTouchable
			&& _webView != null 
			&& (_buttonEnableFlag & FLAG_MENU_BUTTON_ENABLE) > 0) {
			// The menu button toggles the page menu by calling the page's JavaScript menuToggle().
			if (_webView != null) _webView.jsCall("menuToggle();");
		}
	}

	/*****************************************************
	 * Dialog methods
	 *****************************************************/
	private void showNetworkErrorDialog(final Runnable nextTask) {
		// A non-cancelable error dialog; its single button dismisses it and then runs nextTask if
		// one is given.
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setMessage("通信エラー");
		alertDlg.setPositiveButton(
				"閉じる",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (nextTask != null) nextTask.run();
					}
				});
		alertDlg.setCancelable(false);
		alertDlg.create().show();
	}
	
	/**
	 * Like the network error dialog, but the button retries nextTask.
	 */
	private void showSigninErrorDialog(final Runnable nextTask) {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setMessage("通信エラー");
		alertDlg.setPositiveButton(
				"リトライ",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (nextTask != null) nextTask.run();
					}
				});
		// Because the dialog takes key events, ACTION_UP keys are passed on to onKeyUp, so back
		// presses still drive the exit-toast logic while it is shown.
		alertDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
	            if(event.getAction() == KeyEvent.ACTION_UP){
	                onKeyUp(keyCode, event);
	                return true;
	            }
	            return false;
	        }
	    });
		alertDlg.setCancelable(false);
		alertDlg.create().show();
	}
	
	/**
	 * Shows the purchase failure; nextTask runs when the button is pressed and may be null.
	 */
	private void showPurchaseErrorDialog(final Runnable nextTask) {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setMessage("購入に失敗しました。");
		alertDlg.setPositiveButton(
				"閉じる",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (nextTask != null) nextTask.run();
					}
				});
		alertDlg.setCancelable(false);
		alertDlg.create().show();
	}
	
	/**
	 * Offers to resume an unconsumed purchase. The dialog can be cancelled only when cancelTask is
	 * given, and cancelling runs cancelTask.
	 */
	private void showRetryPurchaseDialog(final Runnable nextTask, final Runnable cancelTask) {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setMessage("中断していた購入処理を再開します。");
		alertDlg.setPositiveButton(
				"はい",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (nextTask != null) nextTask.run();
					}
				});
		alertDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				if (cancelTask != null) cancelTask.run();
			}
		});
		if (cancelTask != null) {
			alertDlg.setCancelable(true);
		} else {
			alertDlg.setCancelable(false);
		}
		alertDlg.create().show();
	}
	
	/**
	 * Shown only for the already-owned result code in mPurchaseFinishedListener.
	 */
	private void showItemAlreadyOwnedDialog(final Runnable nextTask) {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setMessage("エラーが発生しました。"
				+ System.getProperty("line.separator")
				+ "申し訳ございませんが、一度ホームボタンを押してから端末の電源を切り、再起動頂けますようお願い致します。"
				+ System.getProperty("line.separator")
				+ System.getProperty("line.separator")
				+ "再起動するまで、絶対に再購入しないようご注意下さい。"
				+ System.getProperty("line.separator")
				+ "お手数おかけ致します。");
		alertDlg.setPositiveButton(
				"閉じる",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (nextTask != null) nextTask.run();
					}
				});
		alertDlg.setCancelable(false);
		alertDlg.create().show();
	}

	/*****************************************************
	 * Util methods
	 *****************************************************/
	// Hook for subclasses, called when a page starts loading
	protected void onPageStarted(WebView view, String url, Bitmap favicon){
	}
	
	// Hook for subclasses, called when a page finishes loading
	protected void onPageFinished(WebView view, String url){
	}
	
    /**
     * On API 21 and later cookies are removed asynchronously with no callback; older versions use
     * the deprecated synchronous call.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void removeAllCookies() { 
		if(Build.VERSION.SDK_INT >= 21){
			CookieManager.getInstance().removeAllCookies(null);
		}
		else{
			CookieManager.getInstance().removeAllCookie();
		}
    }
    
	/**
	 * Routes every URL the page navigates to or passes to alert(). The checks run in order and the
	 * first match wins: the debug sound page, sign-in, purchase, mute setting, sound reload, sound
	 * commands, tracking, and then other hosts. Only the debug page and app-host URLs fall through
	 * to the reload at the end. Every path returns true, so the WebView never loads a URL on its
	 * own.
	 */
	protected boolean handleUri(WebView view, Uri uri) {
		Log.e(MainActivity.this.getLocalClassName(), "handleUri :" + uri.toString());
		String url = uri.toString();
		
		// Debug page for sound assets
		if (url.contains("test/sound") && isAppHost(uri)) {
			String[] bgmLst;
			try {
				bgmLst = getAssets().list(
						 "sounds" + File.separator
								+ "bgm");
				String[] seLst = getAssets().list(
						"sounds" + File.separator
							    + "se");
				// '&' or '?' is chosen by whether the URL already has a query: ".../test/sound"
				// becomes ".../test/sound?bgm=a.ogg,b.ogg&se=c.ogg". If listing the assets throws,
				// the URL is left unchanged.
				if (uri.getQueryParameterNames().size() > 0 ) url += "&bgm=";
				else url += "?bgm=";
				url += StringUtils.implode(Arrays.asList(bgmLst), ",");
				url += "&se=";
				url += StringUtils.implode(Arrays.asList(seLst), ",");
			} catch (IOException e) {
			}
			
		} else
		if (url.contains(URL_SIGNIN)) {
			// Clear back stacks when return to signin page
			_webView.clearHistory();
			_webView.clearFormData();
			// History and form data are cleared before the sign-in page reloads, so back cannot
			// return to pages from the earlier session.
			_webView.loadUrl(UrlUtils.putTimestampToUrl(_baseUrl + URL_SIGNIN), getCustomHeader());
			return true;
			
		} else if (url.startsWith(SCHEME_PURCHASE)) {
			// In-app billing
			purchaseWithUrl(url);
			return true;
			
		} else if (url.contains(SCHEME_SOUND_SETTING + "mute_bgm")) {
			// The query must be non-empty: "mute=1" mutes, and any other number or a missing key
			// unmutes. The new state is applied to the player and then saved.
			IdableMusicPlayer player = getMusicPlayer();
			Map<String, String> inputs = UrlUtils.getQueryAsMap(url);
			if (inputs.size() == 0) {
				return true;
			}
			mIsMuteBGM = inputs.containsKey("mute") ? Integer.parseInt(inputs.get("mute")) == 1 : false;
			if (mIsMuteBGM) {
				player.pauseAllBackgroundMusic();
			} else {
				player.resumeAllBackgroundMusic();
			}
			
			/* Set setting to storage */
	        final SharedPreferences userData = getSharedPreferences(_userDataKey, Context.MODE_PRIVATE);
	        final SharedPreferences.Editor editor = userData.edit();
	        editor.putBoolean("isMuteBGM",  mIsMuteBGM);
            editor.apply();

			return true;
			
		} else if (url.contains(SCHEME_SOUND_SETTING + "reload")) {
			// Tells the page the current mute state as '1' or '0' through MaruGlobal.reloadBGM.
			if (_webView != null) _webView.jsCall("MaruGlobal.reloadBGM('" + (mIsMuteBGM ? "1" : "0") + "');");
			return true;
			
		} else if (url.startsWith(SCHEME_SOUND)) {
			// Play sound
			playSoundWithUrl(url);
			// After a sound command, BGM is paused again while the splash is attached or while
			// muted; the splash fade-out resumes it later.
			View splash = ViewUtils.findViewRecursivelyById(this, R.id.splash);
			// Keep BGM paused while the splash is shown or BGM is muted
			if (mMusicPlayer != null && ((splash != null && splash.getParent() != null) || mIsMuteBGM)) {
				mMusicPlayer.pauseBackgroundMusic("sounds" + File.separator + "bgm" + File.separator + mCurrentBGMName + ".ogg", mCurrentBGMID);
			}
			return true;
			
		} else if (url.startsWith(SCHEME_TRACKING_EVENT)) {
			// Parse and send tracking data
			Map<String, String> inputs = UrlUtils.getQueryAsMap(url);
			// A tracking URL without an "android" query value is ignored; that value is parsed as
			// the integer event id.
			if (inputs.size() == 0 || !inputs.containsKey("android")) {
				return true;
			}
			MaruPartytrack.event(Integer.valueOf(inputs.get("android")));
			return true;
			
		} else if (!isAppHost(uri)) {
			// Any URL that is not http or https on _host, including unknown schemes, goes to the
			// system through ACTION_VIEW. A failure, such as no app to handle it, is ignored and
			// still returns true.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				return true;
			} catch (Exception e) {
				// NOP
				return true;
			}
		}
		// App-host pages are reloaded with a timestamp and the current mute flag added, for
		// example "&is_now_mute=0" when BGM is audible.
		view.loadUrl(UrlUtils.putTimestampToUrl(url) + "&is_now_mute=" + (mIsMuteBGM ? "1" : "0"));
		return true;
	}

	/**
	 * Matches only http or https with a host equal to _host, ignoring case; the port is not
	 * compared.
	 */
	private boolean isAppHost(Uri uri) {
		String scheme = uri.getScheme();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& _host.equalsIgnoreCase(uri.getHost());
	}
	
	/**
	 * Ties page loads to the wait screen, per-page sound cleanup and the button flags, and sends
	 * navigation decisions to handleUri.
	 */
	private class MyWebViewClient extends WebViewClient {
		
		/**
		 * Holds a dontResend message from an earlier resubmission prompt, to be sent on the next
		 * one.
		 */
		private Message mdontResend;
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each page start raises the wait screen, unloads all effects and releases unused
			// music, so sounds from one page do not stay loaded on the next.
			setWaitScreen(true);
			if (mSEPlayer != null) mSEPlayer.unloadAllEffect();
			if (mMusicPlayer != null) mMusicPlayer.releaseUnusedMusics();
			MainActivity.this.onPageStarted(view, url, favicon);
		}
	
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (url.replace(":" + _port, "").startsWith(_baseUrl.replace(":" + _port, "") + "/tutorial")) {
				_buttonEnableFlag = FLAG_RELOAD_BUTTON_ENABLE;
				((TouchableImageView) ViewUtils.findViewRecursivelyById(MainActivity.this, R.id.back)).setEnable(false);
				((TouchableImageView) ViewUtils.findViewRecursivelyById(MainActivity.this, R.id.forward)).setEnable(false);
				((TouchableImageView) ViewUtils.findViewRecursivelyById(MainActivity.this, R.id.menu)).setEnable(false);
			} else {
				_buttonEnableFlag = FLAG_PROGRESS_BUTTON_ENABLE
						| FLAG_BACK_BUTTON_ENABLE
						| FLAG_RELOAD_BUTTON_ENABLE 
						| FLAG_MENU_BUTTON_ENABLE;
				((TouchableImageView) ViewUtils.findViewRecursivelyById(MainActivity.this, R.id.back)).setEnable(true);
				((TouchableImageView) ViewUtils.findViewRecursivelyById(MainActivity.this, R.id.forward)).setEnable(true);
				((TouchableImageView) ViewUtils.findViewRecursivelyById(MainActivity.this, R.id.menu)).setEnable(true);
			}
			// The wait screen is lowered only after the flags and button states are updated, and
			// before the subclass hook runs.
			setWaitScreen(false);
			MainActivity.this.onPageFinished(view, url);
		}
		
		/**
		 * API 24 and later pass a WebResourceRequest; the load in progress is stopped and the URL
		 * goes to handleUri.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			view.stopLoading();
			Uri uri = request.getUrl();
			return handleUri(view, uri);
		}
		
		/**
		 * Form used on older API levels, with the same handling as the request form.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.stopLoading();
			Uri uri = Uri.parse(url);
			return handleUri(view, uri);
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		
			// On the first prompt, dontResend is stored; if resend exists it is sent and the
			// stored message is cleared. On a later prompt, a message still stored from before is
			// sent.
			if(mdontResend != null){
				mdontResend.sendToTarget();
			}
			else{	
				mdontResend = dontResend;
				if(resend != null){
					resend.sendToTarget();
					mdontResend = null;
				}
				super.onFormResubmission(view, dontResend, resend);
			}
		}
	}
	

	/**
	 * alert() is used as a channel from the page: each message is parsed as a URI and sent to
	 * handleUri, and no dialog is shown.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			try {
				Uri uri = Uri.parse(message);
				handleUri(view, uri);
			} catch (Exception e) {
				Log.e("error ", e.toString());
				return true;
			} finally {
				// The result is cancelled in finally, so the page's JavaScript always resumes,
				// whether routing succeeded or threw.
				result.cancel();
			}
			return true;
		}
	}
	
	/**
	 * Creates the music player on first use, with the application context.
	 */
	private IdableMusicPlayer getMusicPlayer(){
		if (mMusicPlayer == null ) {
			mMusicPlayer = new IdableMusicPlayer(getApplicationContext());
		}
		return mMusicPlayer;
	}
	
	/**
	 * The effect player is created on first use; when an effect finishes while the activity is in
	 * the background, all effects are paused.
	 */
	private IdableSEPlayer getSEPlayer(){
		if (mSEPlayer == null ) {
			mSEPlayer= new AsyncSEPlayer(getApplicationContext(), 20);
			mSEPlayer.setOnCompletionListener(new AsyncSEPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(AsyncSEPlayer player, int streamID, String name, int id, int loop) {
					if (!mIsActivityForeground) {
						player.pauseAllEffects();
					}
				}
			});
		}
		return mSEPlayer;
	}
	
	protected void playSoundWithUrl(String url) {
		Log.e(SCHEME_SOUND, url);
		if (url.contains(SCHEME_SOUND  + "begin_bgm")) {
			IdableMusicPlayer player = getMusicPlayer();
			Map<String, String> inputs = UrlUtils.getQueryAsMap(url);
			if (inputs.size() == 0) {
				return;
			}
			String bgm = inputs.containsKey("file") ? inputs.get("file") : "";
			int loopTimes = inputs.containsKey("loop_count") ? Integer.valueOf(inputs.get("loop_count")) : -1;
			int id = inputs.containsKey("id") ? Integer.valueOf(inputs.get("id")) : 0;
			// On pages other than the debug page, all BGM stops before a track that differs from
			// the current one by name or id starts playing.
			if (!_webView.getUrl().contains("test/sound") &&
					(!bgm.equals(mCurrentBGMName) || id != mCurrentBGMID)) { //既に鳴っている場合は二重再生を防ぐ
				player.stopAllBackgroundMusic();
			}
			// An empty file name plays nothing, but is still recorded as the current track below.
			if (!StringUtils.isEmpty(bgm)) {
				player.playBackgroundMusic("sounds" + File.separator
								+ "bgm" + File.separator + bgm
								+ ".ogg", id, loopTimes, false);
			}
			// A track that starts while in the background or muted is paused at once; the name and
			// id are still recorded, so it can be resumed later.
			if (!mIsActivityForeground || mIsMuteBGM) {
				player.pauseAllBackgroundMusic();
			}
			mCurrentBGMName = bgm;
			mCurrentBGMID = id;
			mCurrentBGMLooptimes = loopTimes;
		} else if (url.contains(SCHEME_SOUND  + "end_bgm")) {
			IdableMusicPlayer player = getMusicPlayer();
			Map<String, String> inputs = UrlUtils.getQueryAsMap(url);
			if (inputs.size() == 0) {
				return;
			}
			String bgm = inputs.containsKey("file") ? inputs.get("file") : "";
			int id = inputs.containsKey("id") ? Integer.valueOf(inputs.get("id")) : 0;
			player.stopBackgroundMusic("sounds" + File.separator
					+ "bgm" + File.separator + bgm
					+ ".ogg", id);
		} else if (url.contains(SCHEME_SOUND + "pause_bgm")) {
			IdableMusicPlayer player = getMusicPlayer();
			Map<String, String> inputs = UrlUtils.getQueryAsMap(url);
			if (inputs.size() == 0) {
				return;
			}
			String bgm = inputs.containsKey("file") ? inputs.get("file") : "";
			int id = inputs.containsKey("id") ? Integer.valueOf(inputs.get("id")) : 0;
			player.pauseBackgroundMusic("sounds" + File.separator
					+ "bgm" + File.separator + bgm
					+ ".ogg", id);
		} else if (url.contains(SCHEME_SOUND + "resume_bgm")) {
			IdableMusicPlayer player = getMusicPlayer();
			Map<String, String> inputs = UrlUtils.getQueryAsMap(url);
			if (inputs.size() == 0) {
				return;
			}
			String bgm = inputs.containsKey("file") ? inputs.get("file") : "";
			int id = inputs.containsKey("id") ? Integer.valueOf(inputs.get("id")) : 0;
			
			// Resume respects the mute setting; pause, stop and rewind do not depend on it.
			if (!mIsMuteBGM) player.resumeBackgroundMusic("sounds" + File.separator
					+ "bgm" + File.separator + bgm
					+ ".ogg", id);
		} else if (url.contains(SCHEME_SOUND + "rewind_bgm")) {
			IdableMusicPlayer player = getMusicPlayer();
			Map<String, String> inputs = UrlUtils.getQueryAsMap(url);
			if (inputs.size() == 0) {
				return;
			}
			String bgm = inputs.containsKey("file") ? inputs.get("file") : "";
			int id = inputs.containsKey("id") ? Integer.valueOf(inputs.get("id")) : 0;
			player.rewindBackgroundMusic("sounds" + File.separator
					+ "bgm" + File.separator + bgm
					+ ".ogg", id);
		} else if (url.contains(SCHEME_SOUND + "end_all_bgm")) {
			IdableMusicPlayer player = getMusicPlayer();
			player.stopAllBackgroundMusic();
		} else if (url.contains(SCHEME_SOUND + "pause_all_bgm")) {
			IdableMusicPlayer player = getMusicPlayer();
			player.pauseAllBackgroundMusic();
		} else if (url.contains(SCHEME_SOUND + "resume_all_bgm")) {
			IdableMusicPlayer player = getMusicPlayer();
			if (!mIsMuteBGM)player.resumeAllBackgroundMusic();
		}else if (url.contains(SCHEME_SOUND + "begin_se")) {
			Map<String, String> inputs = UrlUtils.getQueryAsMap(url);
			if (inputs.size() == 0) {
				return;
			}
			((AsyncSEPlayer)getSEPlayer()).playEffect(inputs);
		} else if (url.contains(SCHEME_SOUND + "end_se")) {
			IdableSEPlayer player = getSEPlayer();
			Map<String, String> inputs = UrlUtils.getQueryAsMap(url);
			if (inputs.size() == 0) {
				return;
			}
			String se = inputs.containsKey("file") ? inputs.get("file") : "";
			int id = inputs.containsKey("id") ? Integer.valueOf(inputs.get("id")) : 0;
			player.stopEffect("sounds" + File.separator
					+ "se" + File.separator + se
					+ ".ogg", id);
		} else if (url.contains(SCHEME_SOUND + "pause_se")) {
			IdableSEPlayer player = getSEPlayer();
			Map<String, String> inputs = UrlUtils.getQueryAsMap(url);
			if (inputs.size() == 0) {
				return;
			}
			String se = inputs.containsKey("file") ? inputs.get("file") : "";
			int id = inputs.containsKey("id") ? Integer.valueOf(inputs.get("id")) : 0;
			player.pauseEffect("sounds" + File.separator
					+ "se" + File.separator + se
					+ ".ogg", id);
		} else if (url.contains(SCHEME_SOUND + "resume_se")) {
			IdableSEPlayer player = getSEPlayer();
			Map<String, String> inputs = UrlUtils.getQueryAsMap(url);
			if (inputs.size() == 0) {
				return;
			}
			String se = inputs.containsKey("file") ? inputs.get("file") : "";
			int id = inputs.containsKey("id") ? Integer.valueOf(inputs.get("id")) : 0;
			player.resumeEffect("sounds" + File.separator
					+ "se" + File.separator + se
					+ ".ogg", id);
		} else if (url.contains(SCHEME_SOUND + "end_all_se")) {
			IdableSEPlayer player = getSEPlayer();
			player.stopAllEffects();
		} else if (url.contains(SCHEME_SOUND + "pause_all_se")) {
			IdableSEPlayer player = getSEPlayer();
			player.pauseAllEffects();
		} else if (url.contains(SCHEME_SOUND + "resume_all_se")) {
			IdableSEPlayer player = getSEPlayer();
			player.resumeAllEffects();
		}
	}
	
	/**
	 * Needs a "code" query value. A code already in the cached list is bought at once. Otherwise
	 * the list is fetched first and the code is checked again. A code still missing calls the
	 * page's inAppPurchaseInvalid and shows an error. A failed fetch shows a network error and
	 * then lowers the wait screen.
	 */
	private void purchaseWithUrl(final String url) {
		Map<String, String> inputs = UrlUtils.getQueryAsMap(url);
		if (!inputs.isEmpty() && inputs.containsKey("code")) {
			final String itemCode = inputs.get("code");
			final Runnable purchasingTask = new Runnable() {
				@Override
				public void run() {
					if (_itemCodeList != null && _itemCodeList.contains(itemCode)) {
						purchase(itemCode);
					} else {
						if (_webView != null) _webView.jsCall("inAppPurchaseInvalid('" + itemCode + "');");
						showPurchaseErrorDialog(new Runnable() {
							@Override
							public void run() {
								setWaitScreen(false);
							}
						});
					}
				}
			};
			if (_itemCodeList != null && _itemCodeList.contains(itemCode)) {
				purchasingTask.run();
			} else {
				setWaitScreen(true);
				getItemCodelistFromServer(purchasingTask, new Runnable() {
					@Override
					public void run() {
						showNetworkErrorDialog(new Runnable() {
							@Override
							public void run() {
								setWaitScreen(false);
							}
						});
					}
				});
			}
		}
	}
	
	/**
	 * Records the item code, disposes any earlier helper and builds a new one for this purchase.
	 * The inventory query starts only after setup succeeds.
	 */
	private void purchase(final String itemCode) {
		_itemCode = itemCode;
		if (_iabHelper != null) {
			_iabHelper.dispose();
		}
		_iabHelper = new IabHelper(MainActivity.this, "purchase_public_key");
		_iabHelper.enableDebugLogging(true);
		_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.e(getClass().getSimpleName(), "Setup finished.");
				if (!result.isSuccess()) {
					onInAppPurchaseFailed(null, result);
					Log.e(getClass().getSimpleName(), "Oh noes, there was a problem.");
				} else {
					Log.e(getClass().getSimpleName(), "Setup successful.");
					_iabHelper.queryInventoryAsync(true, mGotInventoryListenerForAfterStartup);
				}
			}
		});
	}

	/**
	 * Touchability changes at once. The progress bar is shown at once but hidden 500 ms after
	 * set(false). A set(true) inside that window cancels the pending hide, so a quick sequence of
	 * page loads keeps the bar visible without flicker.
	 */
	protected void setWaitScreen(boolean set) {
		_isTouchable = !set;
		if (_progressBar != null) {
			if (_hideProgressBar == null) {
				_hideProgressBar  = new Runnable() {
					@Override
					public void run() {
						_progressBar.setVisibility(View.GONE);
					}
				};
			}
			if (set) {
				_progressBar.setVisibility(View.VISIBLE);
				_handler.removeCallbacks(_hideProgressBar);
			} else {
				_handler.postDelayed(_hideProgressBar, 500);
			}
		}
	}
	
	/**
	 * Verifies the purchase on the server. On success the purchase is consumed; on failure the
	 * page is told which SKU failed and the purchase state is cleared.
	 */
	private void doVerificationInServer(final Purchase purchase) {
		final Runnable taskWhenSuccess = new Runnable() {
			@Override
			public void run() {
				setWaitScreen(true);
				_iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		};
		final Runnable taskWhenFailure = new Runnable() {
			@Override
			public void run() {
				showPurchaseErrorDialog(null);
				if (purchase != null && purchase.getSku() != null) {
					// The failed SKU is reported to the page in order: the purchase's SKU, then
					// _itemCode, then an empty string.
					if (_webView != null) _webView.jsCall("inAppPurchaseFailed('" + purchase.getSku().toString() + "');");
				} else if (!StringUtils.isEmpty(_itemCode)) {
					if (_webView != null) _webView.jsCall("inAppPurchaseFailed('" + _itemCode + "');");
				} else {
					if (_webView != null) _webView.jsCall("inAppPurchaseFailed('');");
				}
				setWaitScreen(false);
				_itemCode = null;
				_inventory = null;
			}
		};
		verifySignatureInServer(purchase, taskWhenSuccess, taskWhenFailure);
	}
	
	/**
	 * Shared failure path: it lowers the wait screen, shows the error dialog, reports the SKU with
	 * the same fallback order as verification, and clears _itemCode and _inventory.
	 */
	private void onInAppPurchaseFailed(Purchase purchase, IabResult result) {
		setWaitScreen(false);
		showPurchaseErrorDialog(null);
		if (purchase != null && purchase.getSku() != null) {
			if (_webView != null) _webView.jsCall("inAppPurchaseFailed('" + purchase.getSku().toString() + "');");
		} else if (!StringUtils.isEmpty(_itemCode)) {
			if (_webView != null) _webView.jsCall("inAppPurchaseFailed('" + _itemCode + "');");
		} else {
			if (_webView != null) _webView.jsCall("inAppPurchaseFailed('');");
		}
		_itemCode = null;
		_inventory = null;
	}
	
	/**
	 * Fetches the allowed item codes with the WebView's session cookie. An empty "list" still
	 * counts as success but leaves the earlier list in place, so a code not in it is then reported
	 * as invalid.
	 */
	private void getItemCodelistFromServer(final Runnable taskWhenSuccess, final Runnable taskWhenFailure) {
		final AsyncTaskSequence taskSequence = new AsyncTaskSequence(getApplicationContext());
		final Runnable httpRequest = new Runnable() {
			@Override
			public void run() {
				final String url = _baseUrl + "/shop/charge-item-as-idlist";
				try {
					JSONObject response = null;
					JSONArray jsonArray = null;
					response = new RunnableHttpRequest(url)
							.setUserAgent(_userAgent)
							.addCookie(getCookie())
							.run()
							.getResponse();
					jsonArray = response.getJSONArray("list");
					if (jsonArray.length() > 0) {
						_itemCodeList = new ArrayList<String>(jsonArray.length());
						for (int i = 0, loop = jsonArray.length(); i < loop; i++) {
							_itemCodeList.add(jsonArray.get(i).toString());
						}
					}
					// The result is passed to the UI step as 1 for success and 0 for any
					// exception, including a missing "list" field.
					taskSequence.share("result", 1);
				} catch (Exception e) {
					taskSequence.share("result", 0);
				}
			}
		};
		taskSequence.addBgTask(httpRequest);
		taskSequence.addUiTask(new Runnable() {
			@Override
			public void run() {
				if (taskSequence.getSharedInt("result") == 1) {
					taskWhenSuccess.run();
				} else {
					taskWhenFailure.run();
				}
			}
		});
		taskSequence.execute();
	}
	
	/**
	 * POSTs the purchase's original JSON and signature with the session cookie. Only a server
	 * "result" of exactly 1 runs taskWhenSuccess; any other value or an exception runs
	 * taskWhenFailure. The wait screen is up during the request and lowered before either
	 * callback.
	 */
	private void verifySignatureInServer(final Purchase purchase,final Runnable taskWhenSuccess, final Runnable taskWhenFailure) {
		setWaitScreen(true);
		final AsyncTaskSequence taskSequence = new AsyncTaskSequence(getApplicationContext());
		final Runnable httpRequest = new Runnable() {
			@Override
			public void run() {
				final String url = _baseUrl + "/verify/android";
				try {
					JSONObject response = null;
					response = new RunnableHttpRequest(url, "POST")
							.setUserAgent(_userAgent)
							.addCookie(getCookie())
							.addPostParam("json", purchase.getOriginalJson())
							.addPostParam("signature", purchase.getSignature())
							.run()
							.getResponse();
					int result = response.getInt("result");
					taskSequence.share("result", result);
				} catch (Exception e) {
					Log.e("verify in server", "error", e);
					taskSequence.share("result", 0);
				}
			}
		};
		taskSequence.addBgTask(httpRequest);
		taskSequence.addUiTask(new Runnable() {
			@Override
			public void run() {
				setWaitScreen(false);
				if (taskSequence.getSharedInt("result") == 1) {
					taskWhenSuccess.run();
				} else {
					taskWhenFailure.run();
				}
			}
		});
		taskSequence.execute();
	}

	/**
	 * After setup, an owned but unconsumed purchase blocks a new one. The first allowed code found
	 * owned, or _itemCode when no list is cached, is offered for resume and verification. Only
	 * when none is found does the purchase flow start for _itemCode.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListenerForAfterStartup
	= new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
			if (!result.isSuccess()) {
				onInAppPurchaseFailed(null, result);
			} else {
				if (inventory != null && _iabHelper != null) {
					_inventory = inventory;
					if (_itemCodeList != null && _itemCodeList.size() > 0) {
						for (String productId : _itemCodeList) {
							final Purchase a_purchase = inventory.getPurchase(productId);
							if (a_purchase != null) {
								showRetryPurchaseDialog(new Runnable() {
									@Override
									public void run() {
										setWaitScreen(true);
										doVerificationInServer(a_purchase);
									}
								}, new Runnable() {
									@Override
									public void run() {
										setWaitScreen(false);
									}
								});
								return;
							}
						}
					} else {
						final Purchase purchase = inventory.getPurchase(_itemCode);
						if (purchase != null) {
							showRetryPurchaseDialog(new Runnable() {
								@Override
								public void run() {
									setWaitScreen(true);
									doVerificationInServer(purchase);
								}
							}, new Runnable() {
								@Override
								public void run() {
									setWaitScreen(false);
								}
							});
							return;
						}
					}
				}
				setWaitScreen(true);
				_iabHelper.launchPurchaseFlow(MainActivity.this, _itemCode, REQUEST_CODE_PURCHASE, mPurchaseFinishedListener);
			}
		}
	};

	/**
	 * After a purchase, the inventory is queried again to find the owned item and send it to
	 * server verification. A missing inventory, helper or item code, or no owned item, ends in the
	 * failure path.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListenerForAfterPurchase 
	= new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (!result.isSuccess()) { 
				onInAppPurchaseFailed(null, result);
			} else {
				if (inventory != null 
						&& _iabHelper != null
						&& _itemCode != null
						&& _itemCode.trim().length() > 0) {
					_inventory = inventory;
					if (_itemCodeList != null && _itemCodeList.size() > 0) {
						for (String productId : _itemCodeList) {
							Purchase a_purchase = inventory.getPurchase(productId);
							if (a_purchase != null) {
								setWaitScreen(true);
								doVerificationInServer(a_purchase);
								return;
							}
						}
					} else {
						Purchase purchase = inventory.getPurchase(_itemCode);
						if (purchase != null) {
							setWaitScreen(true);
							doVerificationInServer(purchase);
							return;
						}
					}
				} 
				onInAppPurchaseFailed(null, result);
			}
		}
	};

	/**
	 * On failure, codes 1 and 3 to 7 go to the general failure path and -1009 shows the
	 * already-owned dialog; every failure then lowers the wait screen. On success, the inventory
	 * is queried again only when the bought SKU equals _itemCode.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
			= new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.e(getClass().getSimpleName(), "Purchase finished: " + result + ", purchase: " + purchase);
			if (result.isFailure()) {
				Log.e(getClass().getSimpleName(), "Error purchasing: " + result);
				switch (result.getResponse()) {
					case 1:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						onInAppPurchaseFailed(purchase, result);
						break;
					case -1009:
						showItemAlreadyOwnedDialog(null);
						break;
					default:
						break;
				}
				setWaitScreen(false);
			} else {
				Log.e(getClass().getSimpleName(), "Purchase successful.");
				if (purchase.getSku().equals(_itemCode)) {
					_iabHelper.queryInventoryAsync(true, mGotInventoryListenerForAfterPurchase);
				}
			}
		}
	};
	
	/**
	 * After a successful consume, the payment is tracked with the cached inventory and a count of
	 * 1, the page is told through inAppPurchaseSucceeded, and the purchase state is cleared.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener 
			= new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isFailure()) { 
				onInAppPurchaseFailed(purchase, result);
			} else {
				if (purchase != null && purchase.getSku() != null) {
					String itemCode = purchase.getSku();
					// Track the completed payment
					MaruPartytrack.payment(_inventory, itemCode, 1);
					if (_webView != null) _webView.jsCall("inAppPurchaseSucceeded('" + itemCode + "');");
				}
				_itemCode = null;
				_inventory = null;
				setWaitScreen(false);
			}
		}
	};

	/**
	 * Only the purchase request code is passed to the billing helper; if the helper is already
	 * gone the result is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_PURCHASE:
				if (_iabHelper != null) _iabHelper.handleActivityResult(requestCode, resultCode, data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Returns 0 when the package lookup fails.
	 */
	public int getVersionCode(){
		int result = 0;
		PackageManager pm = getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			result = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			//NOP
		}
		return result;
	}
	
	/**
	 * Returns "" when the lookup fails or when versionName is null, so callers can call trim
	 * safely.
	 */
	public String getVersionName(){
		String result = null;
		PackageManager pm = getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			result = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			//NOP
		}
		if(result == null) result = "";
		return result;
	}

	/**
	 * Builds the headers sent with the sign-in loads. The stored uuid is decrypted with the
	 * getOption2 key, encrypted again with the getOption key, Base64-encoded and URL-encoded into
	 * "Option". If any step throws, the stored value is sent as it is. The header is left out when
	 * no uuid is stored.
	 */
	public Map<String, String> getCustomHeader() {
        SharedPreferences userData = getSharedPreferences(_userDataKey, Context.MODE_PRIVATE);
        String uuid = userData.getString("uuid", null);
        Map<String, String> customHeader = new HashMap<String, String>(4);
		if (!StringUtils.isEmpty(uuid)) {
			try {
				/* Decrypt user data uuid */
				byte[] bytes = Base64.decode(uuid.getBytes("UTF-8"), Base64.NO_WRAP);
				bytes = CryptUtil.decrypt(bytes, getOption2().getBytes("UTF-8"));
				/* Encrypt user data uuid with new cryptkey */
				uuid = Base64.encodeToString(
						CryptUtil.encrypt(
								bytes, getOption().getBytes("UTF-8")), Base64.NO_WRAP);
				uuid = URLEncoder.encode(uuid, "UTF-8");
			} catch (Exception e) {
				/* NOP */
			}
			customHeader.put("Option", uuid);
		}
		customHeader.put("App-Version", getVersionName().trim());
		customHeader.put("App-Build-No", String.valueOf(getVersionCode()));
		customHeader.put("Model-Name", Build.MODEL.trim());
		// Resource-Version comes from preferences and defaults to "0" when it is not set.
		customHeader.put("Resource-Version", userData.getString("resourceVersion", "0"));
		return customHeader;
	}

    /**
     * With https on an empty port or on port 443, the cookie domain comes from _baseUrl; with
     * https on another port it comes from host:443; with http it always comes from _baseUrl, port
     * included.
     */
    protected String getCookie() {
    	String cookie;
		if (_baseUrl.startsWith("https://")) {
			if ("".equals(_port) || "443".equals(_port)) {
				cookie = WebViewUtil.getCookie(UrlUtils.getDomain(_baseUrl));
			} else {
				final String url = _host + ":443";
				cookie = WebViewUtil.getCookie(UrlUtils.getDomain(url));
			}
		} else {
			cookie = WebViewUtil.getCookie(UrlUtils.getDomain(_baseUrl));
		}
		return cookie;
    }
    
    /**
     * Implemented in the native libraries loaded by the static block: getOption2 supplies the key
     * for the stored uuid, and getOption the key for the Option header.
     */
    public static native String getOption();
    public static native String getOption2();
    public static native String getOption3();
    public static native String getOption4();
}

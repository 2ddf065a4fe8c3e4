/*
 * Shows a server page in a full-screen dialog WebView and turns reserved URLs loaded by that page
 * into Java callbacks. A DialogBuilder subclass gathers app, device and session values into query
 * parameters. Its build() creates the dialog with them, registers the builder as its
 * UrlInterceptor and keeps a reference, so the builder can later push results back to the page
 * through runScript. AuthWebViewClient reports loading, errors and reserved URLs to the dialog's
 * inner listener, which toggles the progress indicator, reveals the page once it loads and
 * forwards reserved URLs to the interceptor. A completed flag lets only the first close, cancel or
 * error reach the DialogListener.
 */
package com.pelverix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Dialog showing a web page in a WebView, with a loading indicator and a close button.
 */
public final class WebAuthDialog extends Dialog {
	
	public static final class GenericDialogBuilder extends DialogBuilder<GenericDialogBuilder> {
		
		/**
		 * The given path is passed on as the page URL together with the default parameters, so the
		 * caller supplies the whole address.
		 */
		public GenericDialogBuilder(Context context, String path) {
			super(context, path);
		}
		
		/**
		 * Claims no reserved URL, so onReservedUrl yields false for every URL in dialogs built
		 * here.
		 */
		@Override
		public boolean handleUrl(String url, Bundle parameters) {
			// default implementation does nothing
			return false;
		}
	}
	
	public static final class FeedDialogBuilder extends DialogBuilder<FeedDialogBuilder> {
		
		public static interface FeedDialogListener {
			public void onSuccess(FeedDialogBuilder builder);
			public void onCancel();
			public void onError(String error);
		}
		
		private FeedDialogListener feedListener;
		/**
		 * Kept so that an onSuccess receiver can read back, through getStory, which story was
		 * posted.
		 */
		private SyncManager.FeedStory story;
		
		public FeedDialogBuilder(final Context context, final FeedDialogListener listener) {
			super(context, ClientType.getBaseUrl() + "fb/feed");
			this.feedListener = listener;
		}
		
		/**
		 * Sets the feed message parameter.
		 */
		public FeedDialogBuilder setFeedMessage(final String msg) {
			final Bundle params = getParams();
			params.putString("fm", msg);
			return this;
		}
		
		/**
		 * Copies the story's name and type into the fn and ft parameters. These reach the page
		 * only if set before build(), because the dialog constructor fixes the URL.
		 */
		public FeedDialogBuilder setStory(final SyncManager.FeedStory story) {
			final Bundle params = getParams();
			params.putString("fn", story.name);
			params.putString("ft", story.type);
			this.story = story;
			return this;
		}
		
		public SyncManager.FeedStory getStory() {
			return story;
		}
		
		@Override
		public boolean handleUrl(final String url, final Bundle parameters) {
			// Cancel and success both dismiss the dialog after notifying and return true. fbError
			// only notifies, passing the page's error parameter, and leaves the dialog open.
			if (TextUtils.equals(url, "fbCancel")) {
				if (feedListener != null) {
					// notify cancelled
					feedListener.onCancel();
				}
				dialog.dismiss();
			} else if (TextUtils.equals(url, "fbSuccess")) {
				if (feedListener != null) {
					// notify completed
					feedListener.onSuccess(this);
				}
				dialog.dismiss();
			} else if (TextUtils.equals(url, "fbError")) {
				// Bundle.getString gives null here when the page sent no error parameter.
				final String error = parameters.getString("error");
				if (feedListener != null) {
					// notify error
					feedListener.onError(error);
				}
			} else {
				// keep default handling since we didn't recognize the URI
				return false;
			}
			return true;
		}
	}
	
	public static final class CustomizeDialogBuilder extends DialogBuilder<CustomizeDialogBuilder> {
		
		public static interface CustomizeDialogListener {
			public void onSocialSignIn(CustomizeDialogBuilder builder, SocialNetworkType network);
			public void onLogin(String userId, String sessionToken);
			public void onLaunchDashboard(CustomizeDialogBuilder builder);
		}
		
		/**
		 * These values are what sendLoginResult and sendSocialResult pass to the page; for
		 * example, CANCELLED is sent as result 3.
		 */
		public static enum LoginResult {
			
			SUCCESSFUL(1),
			FAILED(2),
			CANCELLED(3);
					
			private final int value;
			
			private LoginResult(int value) {
				this.value = value;
			}
			
			public int getValue() {
				return value;
			}
		}
		
		/**
		 * The value is written to the sc parameter by setSkin.
		 */
		public static enum LoginMode {
			
			NONE(0),
			FACEBOOK_WEB(1),
			FACEBOOK_SSO(2);
					
			private final int value;
			
			private LoginMode(int value) {
				this.value = value;
			}
			
			public int getValue() {
				return value;
			}
		}
		
		/**
		 * Social Network type to sign-in with.
		 */
		public static enum SocialNetworkType {
			SignInToSocialNetworkTypeUnknown(0),
			SignInToSocialNetworkTypeFacebook(1);
			
			private int value;
			
			private SocialNetworkType(int value) {
				this.value = value;
			}
			
			public int getValue() {
				return value;
			}
			
			/**
			 * Looks up the value by linear search; any unmatched value, such as 5, falls back to
			 * SignInToSocialNetworkTypeUnknown instead of failing.
			 */
			public static SocialNetworkType fromValue(int value) {
				for (SocialNetworkType type : SocialNetworkType.values()) {
					if (type.value == value) {
						return type;
					}
				}
				return SignInToSocialNetworkTypeUnknown;
			}
		}
		
		private CustomizeDialogListener customizeListener;
		
		public CustomizeDialogBuilder(final Context context, final CustomizeDialogListener listener) {
			super(context, ClientType.getBaseUrl() + "ui/customize/customize");
			this.customizeListener = listener;
		}
		
		/**
		 * Sets the post-login layout mode parameter.
		 */
		public CustomizeDialogBuilder setLayoutMode(final InteractionState state) {
			// Stores the state's value under cdl. Like the other setters, it must run before
			// build() for the value to appear in the URL.
			final Bundle bundle = getParams();
			bundle.putInt("cdl", state.getValue());
			return this;
		}
		
		public CustomizeDialogBuilder setSkin(final LoginMode mode) {
			final Bundle bundle = getParams();
			bundle.putInt("sc", mode.getValue());
			return this;
		}
		
		/**
		 * Requires that build() has run and that the dialog's onCreate has created the web view,
		 * because it goes through dialog.runScript. AuthWebViewClient.buildScript turns the login
		 * name and the result parameter, for example 1 for SUCCESSFUL, into script text.
		 */
		public void sendLoginResult(final LoginResult result) {
			Bundle params = new Bundle();
			params.putInt("result", result.getValue());
			dialog.runScript(AuthWebViewClient.buildScript("login", params));
		}
		
		/**
		 * Follows the same path as sendLoginResult but passes both the network and the result; for
		 * example, network 1 with result 2 reports a failed sign-in on that network.
		 */
		public void sendSocialResult(final SocialNetworkType network, final LoginResult result) {
			Bundle params = new Bundle();
			params.putInt("network", network.getValue());
			params.putInt("result", result.getValue());
			dialog.runScript(AuthWebViewClient.buildScript("socialSignIn", params));
		}
		
		@Override
		public boolean handleUrl(final String url, final Bundle parameters) {
			if (TextUtils.equals(url, "socialSignIn")) {
				if (customizeListener != null) {
					// Integer.decode accepts decimal, 0x, # and leading-zero forms. A network
					// string of 1 therefore maps through fromValue to the constant whose value is
					// 1.
					final Integer networkType = Integer.decode(parameters.getString("network"));
					customizeListener.onSocialSignIn(this, SocialNetworkType.fromValue(networkType.intValue()));
				}
			} else if (TextUtils.equals(url, "login")) {
				final String userId = parameters.getString("userId");
				final String userToken = parameters.getString("sessionToken");
				// The login callback fires only when both the id and the token are non-empty, but
				// the URL is still claimed by returning true.
				if (customizeListener != null && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userToken)) {
					customizeListener.onLogin(userId, userToken);
				}
			} else if (TextUtils.equals(url, "launchDashboard")) {
				if (customizeListener != null) {
					customizeListener.onLaunchDashboard(this);
				}
			} else {
				// keep default handling since we didn't recognize the URI
				return false;
			}
			return true;
		}
	}
	
	/**
	 * CONCRETE is the subclass type, so the shared setListener can return it and keep chained
	 * calls typed to the concrete builder.
	 */
	static abstract class DialogBuilder<CONCRETE extends DialogBuilder<?>> implements UrlInterceptor {

		private Context context;
		private String path;
		private int theme = android.R.style.Theme_Translucent_NoTitleBar;
		private Bundle params;
		private DialogListener listener;
		/**
		 * Set by build() and used by subclasses to dismiss or script the dialog; it stays null
		 * until build() runs.
		 */
		protected WebAuthDialog dialog;
		
		protected DialogBuilder(final Context context, final String path) {
			this.context = context;
			this.path = path;
			
			// Initialize the parameters with the default
			Bundle params = new Bundle();
			
			AppInfo appInfo = AppInfo.getInstance();
			String appInfoAdditionalInfo = appInfo.getAppInformation();
			if (!TextUtils.isEmpty(appInfoAdditionalInfo)) {
				params.putString("aai", appInfoAdditionalInfo);
			}
			String deviceId = appInfo.getDeviceId();
			if (!TextUtils.isEmpty(deviceId)) {
				params.putString("adi", deviceId);
			}
			String sessionId = appInfo.getSessionId();
			if (!TextUtils.isEmpty(sessionId)) {
				params.putString("asi", sessionId);
			}
			String deviceName = appInfo.getDeviceName();
			if (!TextUtils.isEmpty(deviceName)) {
				params.putString("adn", deviceName);
			}
			String deviceModel = appInfo.getDeviceModel();
			if (!TextUtils.isEmpty(deviceModel)) {
				params.putString("adm", deviceModel);
			}
			params.putString("adsd", String.valueOf(appInfo.getScreenDensity()));
			params.putString("adsls", String.valueOf(appInfo.getScreenLayoutSize()));
			params.putString("acc", "7");
			String deviceCpuAbi = appInfo.getCpuAbi();
			if (!TextUtils.isEmpty(deviceCpuAbi)) {
				params.putString("acp", deviceCpuAbi);
			}
			String sdkName = appInfo.getSdkName();
			if (!TextUtils.isEmpty(sdkName)) {
				params.putString("asn", sdkName);
			}
			String version = appInfo.getVersion();
			if (!TextUtils.isEmpty(version)) {
				params.putString("v", version);
			}
			String country = appInfo.getCountry();
			if (!TextUtils.isEmpty(country)) {
				params.putString("c", country);
			}
			String language = appInfo.getLanguage();
			if (!TextUtils.isEmpty(language)) {
				params.putString("l", language);
			}
			String game = appInfo.getGame();
			if (!TextUtils.isEmpty(game)) {
				params.putString("g", game);
			}
			params.putString("w", String.valueOf(appInfo.getDisplayWidth()));
			params.putString("h", String.valueOf(appInfo.getDisplayHeight()));
			params.putString("st", String.valueOf(AppInfo.getStaging()));
			params.putString("dpt", String.valueOf(AppInfo.getDollopType()));
			params.putString("pt", String.valueOf(AppInfo.getProductionType()));
			
			// Session values are added only when a SessionManager instance exists, and each one
			// only when it is non-empty.
			if (SessionManager.getInstance() != null) {
				final SessionManager sessionManager = SessionManager.getInstance();
				String userId = sessionManager.getUserId();
				if (!TextUtils.isEmpty(userId)) {
					params.putString("i", userId);
				}
				
				String userSessionToken = sessionManager.getSessionToken();
				if (!TextUtils.isEmpty(userSessionToken)) {
					params.putString("s", userSessionToken);
				}
				
				String socialId = sessionManager.getSocialId();
				if (!TextUtils.isEmpty(socialId)) {
					params.putString("q", socialId);
				}
				
				String socialSessionToken = sessionManager.getSocialToken();
				if (!TextUtils.isEmpty(socialSessionToken)) {
					params.putString("p", socialSessionToken);
				}
			}
			this.params = params;
		}
	
		@SuppressWarnings("unchecked")
		public CONCRETE setListener(final DialogListener listener) {
			this.listener = listener;
			return (CONCRETE)this;
		}
		
		protected final Bundle getParams() {
			return params;
		}
		
		/**
		 * Each call creates a new dialog and overwrites the dialog field, so later results and
		 * scripts go to the most recently built dialog.
		 */
		public WebAuthDialog build() {
			dialog = new WebAuthDialog(context, path, params, theme, listener);
			dialog.setUrlInterceptor(this);
			return dialog;
		}
	}
	
	interface UrlInterceptor {
		public boolean handleUrl(String url, Bundle parameters);
	}
	
	/**
	 * Abstract with empty default methods, so callers override only the events they need.
	 */
	public abstract static class DialogListener {
		
		/**
		 * Called once when the dialog is closed or cancelled.
		 */
		public void onClosed() {}
		
		/**
		 * Called when the page has finished loading.
		 */
		public void onPageLoaded() {}
		
		/**
		 * Called once when loading the page fails.
		 * 
		 * @param throwable	 the cause for the dialog failure
		 */
		public void onFailure(final Throwable throwable) {}
	}
	
	private ProgressDialog progressDialog;
	private DialogListener callback;
	private String url;
	private FrameLayout container;
	private WebView webView;
	private ImageView closeButton;
	private UrlInterceptor urlInterceptor;
	/**
	 * Makes sure exactly one of onClosed or onFailure fires, whichever of cancel, close, progress
	 * cancel or error comes first.
	 */
	private boolean completed = false;
	/**
	 * True while the dialog is off its window; show and dismiss calls on the progress indicator
	 * are skipped then.
	 */
	private boolean detached = false;

	/**
	 * Receives AuthWebViewClient events, since onCreate gives the web view a client that holds
	 * this listener.
	 */
	private AuthWebViewClient.Listener webViewListener = new AuthWebViewClient.Listener() {

		@Override
		public void onLoadingStarted() {
			if (detached == false) {
				progressDialog.show();
			}
		}

		@Override
		public void onLoadingFinished() {
			if (detached == false) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onCancel() {
			// Must first dismiss the dialog and only then callback.
			dismiss();
			if (callback != null && !completed) {
				completed = true;
				callback.onClosed();
			}
		}

		@Override
		public void onLoadUrl(final String url) {
			webView.loadUrl(url);
		}

		@Override
		public void onPageLoaded() {
			
			// The page is loaded: reveal the web view and the close button.
			container.setBackgroundColor(Color.TRANSPARENT);
			// clearCache(true) also clears the disk cache, in line with the no-cache settings
			// applied in onCreate.
			webView.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.VISIBLE);
			webView.clearCache(true);
			
			if (callback != null) {
				callback.onPageLoaded();
			}
		}

		@Override
		public boolean onReservedUrl(final String url, final Bundle parameters) {
			// With no interceptor, no reserved URL is handled and false is returned.
			if (urlInterceptor == null) {
				return false;
			}
			return urlInterceptor.handleUrl(url, parameters);
		}

		@Override
		public void onError(final Throwable throwable) {
			// An error only notifies the listener; the dialog stays open.
			if (callback != null && !completed) {
				completed = true;
				callback.onFailure(throwable);
			}
		}
		
		@Override
		public void onAlert(final String title, final String message) {
			// Alerts raised by the page are shown as native alert dialogs built on the web view's
			// context.
			final AlertDialog alertDialog = new AlertDialog.Builder(webView.getContext()).create();
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setIcon(R.drawable.np__ic_dialog_information);
			alertDialog.show();
		}
	};

	public WebAuthDialog(final Context context, final String url, Bundle params, final int theme,
			final DialogListener listener) {
		super(context, theme);
		// A null params becomes an empty Bundle, so the URL is still built from the path alone.
		if (params == null) {
			params = new Bundle();
		}
		// The full URL is fixed here as a string, so later changes to the params Bundle do not
		// affect it.
		this.url = UriUtils.buildUri(url, params).toString();
		this.callback = listener;
	}

	public void setUrlInterceptor(final UrlInterceptor urlInterceptor) {
		this.urlInterceptor = urlInterceptor;
	}
	
	@Override
	public void dismiss() {
		// webView and progressDialog exist only after onCreate, and the progress indicator is
		// touched only while the dialog is attached to a window.
		if (webView != null) {
			webView.stopLoading();
		}
		if (detached == false && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.dismiss();
	}

	@Override
	public void onDetachedFromWindow() {
		detached = true;
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onAttachedToWindow() {
		detached = false;
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The back-key cancel, the progress indicator's own cancel and the close button all
		// dismiss first and then report onClosed, subject to the completed flag.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface d) {
				dismiss();
				if (callback != null && !completed) {
					completed = true;
					callback.onClosed();
				}
			}
		});
		progressDialog = new ProgressDialog(getContext());
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage(getContext().getString(R.string.np__loading_indicator_title));
		// A cancelable progress indicator lets the user give up on a slow load, which closes the
		// whole dialog through its cancel listener.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface d) {
				dismiss();
				if (callback != null && !completed) {
					completed = true;
					callback.onClosed();
				}
			}
		});
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		container = new FrameLayout(getContext());
		
		closeButton = new ImageView(getContext());
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dismiss();
				if (callback != null && !completed) {
					completed = true;
					callback.onClosed();
				}
			}
		});
		final Drawable closeDrawable = getContext().getResources().getDrawable(R.drawable.np__facebook_close);
		closeButton.setImageDrawable(closeDrawable);
		closeButton.setVisibility(View.INVISIBLE); // Initially not visible until the page has been fully loaded.
		// Half the close icon's width is used as padding around the web view, so the button, drawn
		// at the container's top-left, overlaps the corner of the web content. A 40-pixel icon
		// gives 20 pixels of padding on each side.
		final int closeButtonHalfWidth = closeButton.getDrawable().getIntrinsicWidth() / 2;
		
		final LinearLayout webViewContainer = new LinearLayout(getContext());
		webViewContainer.setBackgroundColor(getContext().getResources().getColor(R.color.np__grey_dark));
		webView = new WebView(getContext());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new AuthWebViewClient(webViewListener));
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// Caching, the app cache and password saving are all turned off here, alongside the
		// clearCache call made when the page loads.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setAppCacheEnabled(false);
		// Loading starts while the web view is still invisible; onPageLoaded reveals it.
		webView.loadUrl(url);
		webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		webView.setVisibility(View.INVISIBLE); // Initially not visible until the page has been fully loaded.
		webView.getSettings().setSavePassword(false);
		webViewContainer.setPadding(closeButtonHalfWidth, closeButtonHalfWidth, closeButtonHalfWidth, closeButtonHalfWidth);
		webViewContainer.addView(webView);
		container.addView(webViewContainer);
		
		// Added after the web view container, so the button is drawn above it.
		container.addView(closeButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	/**
	 * Wraps the script in a javascript: URL that runs it inside a 1 ms setTimeout in an
	 * immediately invoked function. For the script f(), the loaded URL is javascript:(function()
	 * {setTimeout(function(){f()}, 1);})(). Needs onCreate to have created the web view.
	 */
	public void runScript(final String script) {
		final StringBuilder builder = new StringBuilder();
		builder.append("javascript:");
		builder.append("(function() {");
		builder.append("setTimeout(function(){").append(script).append("}, 1);");
		builder.append("})()");
		webView.loadUrl(builder.toString());
	}
}

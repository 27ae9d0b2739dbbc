/*
 * Shows a service web page inside a dialog stretched to fill the screen and wires page JavaScript
 * back to the caller's install, cancel and guest actions. Four overloads pass null for the
 * arguments they lack and end in the nine-argument openWebView, which does all the work on the
 * activity's UI thread. The page is loaded with the request headers from getHeaders and the screen
 * size as query parameters. Links to the service host stay in the WebView and other links go to an
 * external activity. The page's Android object, a WebAppInterface, triggers the dialog's three
 * actions.
 */
package com.lorvolia.playaroundsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebViewUtil {
	/**
	 * Also the base whose scheme, host and port isServiceUrl compares against.
	 */
	private static final String WEB_VIEW_URL_INSTALL = "https://service.example/apps/com.lorvolia.playaround/";
	/**
	 * The two placeholders take the user id and the URL-encoded nickname.
	 */
	private static final String WEB_VIEW_URL_GUEST_MODE = "https://service.example/guests/%s/%s/";
	private static final String WEB_VIEW_URL_PROFILE = "https://service.example/guests/%s/profile/";

	public enum WebViewType {
		INSTALL, GUEST_MODE, PROFILE
	}

	/**
	 * Passes null for continueAsGuest and userNickname.
	 */
	public static void openWebView(Activity activity,
			PlayAroundConfig config, WebViewType webViewType,
			Runnable install, Runnable cancel, Handler handler, String userId) {
		openWebView(activity, config, webViewType, install, cancel, null,
				handler, userId);
	}

	/**
	 * Passes null for continueAsGuest, userId and userNickname.
	 */
	public static void openWebView(Activity activity,
			PlayAroundConfig config, WebViewType webViewType,
			Runnable install, Runnable cancel, Handler handler) {
		openWebView(activity, config, webViewType, install, cancel, null,
				handler);
	}

	public static void openWebView(Activity activity,
			PlayAroundConfig config, WebViewType webViewType,
			Runnable install, Runnable cancel, Runnable continueAsGuest,
			Handler handler) {
		openWebView(activity, config, webViewType, install, cancel,
				continueAsGuest, handler, null);
	}

	public static void openWebView(Activity activity,
			PlayAroundConfig config, WebViewType webViewType,
			Runnable install, Runnable cancel, Runnable continueAsGuest,
			Handler handler, String userId) {
		openWebView(activity, config, webViewType, install, cancel,
				continueAsGuest, handler, userId, null);
	}

	/**
	 * runOnUiThread runs the block at once when already on the UI thread and otherwise queues it.
	 * userId is read only for GUEST_MODE and PROFILE, and userNickname only for GUEST_MODE.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void openWebView(final Activity activity,
			final PlayAroundConfig config, final WebViewType webViewType,
			final Runnable install, final Runnable cancel,
			final Runnable continueAsGuest, final Handler handler,
			final String userId, final String userNickname) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						activity);

				WebView webView = new WebView(activity);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);

				// The display size in pixels goes into the URL's width and height parameters.
				Display display = activity.getWindowManager()
						.getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int width = size.x;
				int height = size.y;

				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// Returning true in both branches keeps the WebView from loading
						// non-service links itself; when no app can open one, the exception is
						// logged and the tap does nothing.
						if (isServiceUrl(url)) {
							view.loadUrl(url);
						} else {
							try {
								activity.startActivity(new Intent(
										Intent.ACTION_VIEW, Uri.parse(url)));
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
						return true;
					}

				});

				String webViewUrl = "";
				// A null webViewType makes this switch throw NullPointerException.
				switch (webViewType) {
				case INSTALL:
					webViewUrl = WEB_VIEW_URL_INSTALL;
					webViewUrl += Locale.getDefault().getLanguage();
					break;
				case GUEST_MODE:
					// E.g. userId "42", nickname "Bob" gives ".../guests/42/Bob/"; the nickname is
					// URL-encoded, so "A/B" gives ".../guests/42/A%2FB/".
					webViewUrl = String.format(WEB_VIEW_URL_GUEST_MODE, userId,
							Uri.encode(userNickname));
					break;
				case PROFILE:
					// E.g. userId 42 gives .../guests/42/profile/.
					webViewUrl = String.format(WEB_VIEW_URL_PROFILE, userId);
					break;
				}
				// E.g. a 1080x1920 display and language "fr" give
				// ".../com.lorvolia.playaround/fr?width=1080&height=1920".
				webViewUrl += "?width=" + width + "&height=" + height;

				// Headers go with this first load only; the loadUrl inside the WebViewClient sends
				// none.
				webView.loadUrl(webViewUrl,
						getHeaders(activity.getApplication()
								.getApplicationContext(), config));

				alertDialogBuilder.setView(webView);
				// The back key or a touch outside the dialog runs cancel before dismissing.
				alertDialogBuilder
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								cancel.run();
								dialog.dismiss();
							}
						});
				final AlertDialog createdAlert = alertDialogBuilder.show();

				DialogInterface.OnClickListener onInstallClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						// JavaScript bridge calls arrive on a WebView background thread, so
						// posting to handler moves dismiss and install onto the handler's thread.
						// The other two listeners run directly on the calling thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								install.run();
							}
						});
					}
				};
				DialogInterface.OnClickListener onCancelClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel.run();
						dialog.dismiss();
					}
				};
				DialogInterface.OnClickListener onGuestActionClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A null continueAsGuest only dismisses the dialog.
						if (continueAsGuest != null)
							continueAsGuest.run();
						dialog.dismiss();
					}
				};

				// handle js
				webView.addJavascriptInterface(new WebAppInterface(activity,
						onInstallClick, onCancelClick, onGuestActionClick,
						createdAlert), "Android");

				// Make the dialog fill the whole screen
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				Window window = createdAlert.getWindow();
				// Copying the current attributes keeps every setting except width and height as
				// the dialog already had it.
				lp.copyFrom(window.getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				createdAlert.show();
				// The new size is applied after show, once the dialog window is displayed.
				window.setAttributes(lp);

				// adjust layout parameters after show dialog
				ViewGroup.LayoutParams viewGroupParams = webView
						.getLayoutParams();
				viewGroupParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				viewGroupParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				webView.setLayoutParams(viewGroupParams);
			}
		});

	}

	private static boolean isServiceUrl(String url) {
		Uri base = Uri.parse(WEB_VIEW_URL_INSTALL);
		Uri uri = Uri.parse(url);
		return base.getScheme().equalsIgnoreCase(uri.getScheme())
				&& base.getHost().equalsIgnoreCase(uri.getHost())
				&& base.getPort() == uri.getPort();
	}

	/**
	 * Exposed to the page as the Android object; each bridge method fires one dialog listener with
	 * the shown dialog and which 0.
	 */
	public static class WebAppInterface {
		Context mContext;
		private final DialogInterface.OnClickListener onAcceptClick;
		private final DialogInterface.OnClickListener onRefuseClick;
		private final DialogInterface.OnClickListener onGuestActionClick;
		/**
		 * The dialog passed to each listener, which dismisses it.
		 */
		private AlertDialog createdAlert;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c, DialogInterface.OnClickListener onAcceptClick,
				DialogInterface.OnClickListener onRefuseClick,
				DialogInterface.OnClickListener onGuestActionClick, AlertDialog createdAlert) {
			mContext = c;
			this.onAcceptClick = onAcceptClick;
			this.onRefuseClick = onRefuseClick;
			this.onGuestActionClick = onGuestActionClick;
			this.createdAlert = createdAlert;
		}

		@JavascriptInterface
		public void acceptInstall() {
			onAcceptClick.onClick(createdAlert, 0);
		}

		@JavascriptInterface
		public void refuseInstall() {
			onRefuseClick.onClick(createdAlert, 0);
		}

		@JavascriptInterface
		public void continueAsGuest() {
			onGuestActionClick.onClick(createdAlert, 0);
		}
	}

	/**
	 * Builds a new map with the same five headers as PlayAroundWebService.addHeaders plus Locale.
	 */
	static Map<String, String> getHeaders(Context appContext,
			PlayAroundConfig config) {
		Map<String, String> result = new HashMap<String, String>();

		result.put(WebServiceConstant.HEADER_SECRET_KEY, config.mSecretKey);
		result.put(WebServiceConstant.HEADER_APP_ID, config.mAppId);
		result.put(WebServiceConstant.HEADER_AUTHORIZATION, "Token token="
				+ config.mAccessToken);
		result.put(WebServiceConstant.HEADER_USER_AGENT,
				PlayAroundConfig.getAppAgent(appContext));
		result.put(WebServiceConstant.HEADER_SDK_VERSION, PlayAround.PLAYAROUND_SDK_VERSION);
		// Locale is the language alone when the country is empty, otherwise language_country; e.g.
		// English with US gives en_US, and French with no country gives fr.
		if (Locale.getDefault().getCountry() == null
				|| Locale.getDefault().getCountry().equals(""))
			result.put(WebServiceConstant.HEADER_LOCALE, Locale.getDefault()
					.getLanguage());
		else {
			result.put(WebServiceConstant.HEADER_LOCALE,
					Locale.getDefault().getLanguage() + "_"
							+ Locale.getDefault().getCountry());
		}

		return result;
	}
}

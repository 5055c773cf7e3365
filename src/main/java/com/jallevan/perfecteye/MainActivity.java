/*
 * Runs a portrait-only screen on which the user picks one of fifteen bundled backgrounds from a
 * paged thumbnail grid, adds a camera frame or a gallery picture to it in an image editor
 * fragment, and then saves or shares the result. The int gameState, changed only through
 * setGameState, decides which overlay views are shown: 0 is the menu and catalog, 1 the live
 * camera, 2 and 3 show or hide the catalog, 4 editing, and 5 the final result with its save menu.
 * The camera is opened in onResume, bound to the SurfaceView by CloseView and surfaceCreated, and
 * released in onPause. The shot button only raises a flag, and the next onPreviewFrame consumes
 * it. Interstitial and banner ads load at startup, and VK sharing authorizes on demand, then
 * retries the post after a new token arrives.
 */
package com.jallevan.perfecteye;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jallevan.editor.ImageEditor;
import com.jallevan.editor.ImageEditorFragment;
import com.jallevan.statistics.SendStat;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.IconPageIndicator;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActionBarActivity implements SurfaceHolder.Callback, Camera.PreviewCallback,
		ImageEditorFragment.ImageEditorCallback {

	private String VK_APP = "";
	private String TAG = "perfectt";

	private boolean needBeforeGal = false;
	private boolean secPhoto = false;
	/**
	 * Current screen state as stored by setGameState. Unknown values are stored as 0,
	 * onBackPressed exits only at 0 or below, and onActivityResult checks for 5.
	 */
	private int gameState = 0;

	/**
	 * Counts entries into state 5. The second entry calls WAStat.showAD(100) instead of the
	 * interstitial, and every other entry tries the interstitial.
	 */
	private int news_counter = 0;
	/**
	 * Index inside the category list. setGameState(4, true) reads bgs.get(category).get(choosed),
	 * so a reset entry needs a valid pair. The gallery and camera paths pass reset false, and the
	 * gallery path sets this to -1.
	 */
	private int choosed = 0;
	private ViewPager viewPager = null;
	/**
	 * Request code for the picture chooser, matched in onActivityResult.
	 */
	private static final int SELECT_PICTURE = 1;

	public SendStat WAStat;
	public InterstitialAd interstitial;
	public Tracker tracker;

	private final int AD_WAITING = 5000;

	/**
	 * Outer list holds one entry per catalog page, inner list holds full-size background drawable
	 * ids. bgs_small is filled in the same order, so thumbnail j of page i stands for background j
	 * of page i.
	 */
	private ArrayList<ArrayList<Integer>> bgs = new ArrayList<ArrayList<Integer>>();
	private ArrayList<ArrayList<Integer>> bgs_small = new ArrayList<ArrayList<Integer>>();
	private int counter = 0;
	private int MAX_AD = 7;

	/**
	 * Set by the shot button and cleared by the next onPreviewFrame, so one press captures one
	 * frame.
	 */
	private boolean screenshot = false;
	private int category = 0;

	/**
	 * Editor fragment found in onCreate. States 0, 4 and 5 call into it, so it must be set before
	 * the first setGameState call.
	 */
	private ImageEditorFragment bg = null;

	/**
	 * Default decode options passed when decoding portrait captures.
	 */
	BitmapFactory.Options options = new BitmapFactory.Options();

	private Camera mCam;
	/**
	 * Starts as the back camera, becomes the front one in onCreate when more than one camera
	 * exists, and is toggled by the switch button.
	 */
	private int currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	private SurfaceHolder mCamSH;
	private SurfaceView mCamSV;
	private FrameLayout.LayoutParams lap;
	/**
	 * Fades the flash overlay from opaque to clear in 200 ms. Its listener then hides the overlay.
	 */
	private AlphaAnimation flashAnim;

	// для получения параметров
	private SharedPreferences sPref;

	/**
	 * Permissions asked for on every VK authorize call.
	 */
	private static final String[] sMyScope = new String[] {
			"wall",
			"photos"
	};

	private int tX = 0;
	private int tY = 0;
	private int oldX = 0;
	private int oldY = 0;
	/**
	 * bitmap is the editor result taken on entering state 5. The save and share handlers read it
	 * and do nothing while it is null.
	 */
	private Bitmap cam_bmp, bitmap;
	// VK
	private String vk_text = "";
	private String vk_title = "";
	private String vk_link = "";

	/**
	 * Image attached to the next VK post. postVKWall uses the logo drawable when this is null.
	 */
	private Bitmap vk_bitmap;

	/**
	 * Preview view size computed in surfaceCreated.
	 */
	private int w, h;

	private File imageFile;

	private int adCounter = 0;
	/**
	 * Makes sure the catalog is built only once, on the first focus change, after tlist has been
	 * laid out and has a width.
	 */
	private boolean catalogCreated = false;
	private int ON_PAGE = 9;
	/**
	 * Thumbnails per catalog row, and the divisor of the row width in CreateChooser.
	 */
	private int IN_ROW = 3;
	private int currentpage = -1;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Locks the screen upright. surfaceCreated and onPreviewFrame still branch on orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_main);
		// Values from resources replace the field defaults before VK is initialized with VK_APP.
		VK_APP = getString(R.string.vk_id);
		TAG = getString(R.string.tag);

		VKUIHelper.onCreate(this);

		// sdkListener is a field initializer, so it already exists when onCreate runs.
		VKSdk.initialize(sdkListener, VK_APP);

		vk_link = "https://play.google.com/store/apps/details?id="
				+ getPackageName();

		WAStat = new SendStat(this);
		WAStat.requestData();

		// Prefers the front camera on devices that have more than one.
		if (Camera.getNumberOfCameras() > 1) {
			currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
		}

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getString(R.string.banner_inter));

		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		// Each id in the testersId array is registered as a test device on both ad requests.
		String[] testers = getResources().getStringArray(R.array.testersId);
		int i = 0;
		for (i = 0; i < testers.length; i++) {
			adRequestBuilder.addTestDevice(testers[i]);
		}

		final AdRequest adRequest = adRequestBuilder.build();

		// Reloading on close keeps a fresh interstitial ready. The show sites check isLoaded and
		// skip showing when none is ready.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdClosed() {
				interstitial.loadAd(adRequest);
			}
		});
		interstitial.loadAd(adRequest);

		AdView adView = (AdView) this.findViewById(R.id.adVi);

		AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
		for (i = 0; i < testers.length; i++) {
			adRequestBannerBuilder.addTestDevice(testers[i]);
		}
		AdRequest adRequestBanner = adRequestBannerBuilder.build();
		adView.loadAd(adRequestBanner);

		// One catalog page is added. The two lists below stay parallel by index.
		bgs.add(new ArrayList<Integer>());
		bgs_small.add(new ArrayList<Integer>());

		bgs.get(bgs.size() - 1).add(R.drawable.e_1);
		bgs.get(bgs.size() - 1).add(R.drawable.e_10);
		bgs.get(bgs.size() - 1).add(R.drawable.e_11);
		bgs.get(bgs.size() - 1).add(R.drawable.e_12);
		bgs.get(bgs.size() - 1).add(R.drawable.e_13);
		bgs.get(bgs.size() - 1).add(R.drawable.e_14);
		bgs.get(bgs.size() - 1).add(R.drawable.e_15);
		bgs.get(bgs.size() - 1).add(R.drawable.e_2);
		bgs.get(bgs.size() - 1).add(R.drawable.e_3);
		bgs.get(bgs.size() - 1).add(R.drawable.e_4);
		bgs.get(bgs.size() - 1).add(R.drawable.e_5);
		bgs.get(bgs.size() - 1).add(R.drawable.e_6);
		bgs.get(bgs.size() - 1).add(R.drawable.e_7);
		bgs.get(bgs.size() - 1).add(R.drawable.e_8);
		bgs.get(bgs.size() - 1).add(R.drawable.e_9);

		bgs_small.get(bgs_small.size() - 1).add(R.drawable.te_1);
		bgs_small.get(bgs_small.size() - 1).add(R.drawable.te_10);
		bgs_small.get(bgs_small.size() - 1).add(R.drawable.te_11);
		bgs_small.get(bgs_small.size() - 1).add(R.drawable.te_12);
		bgs_small.get(bgs_small.size() - 1).add(R.drawable.te_13);
		bgs_small.get(bgs_small.size() - 1).add(R.drawable.te_14);
		bgs_small.get(bgs_small.size() - 1).add(R.drawable.te_15);
		bgs_small.get(bgs_small.size() - 1).add(R.drawable.te_2);
		bgs_small.get(bgs_small.size() - 1).add(R.drawable.te_3);
		bgs_small.get(bgs_small.size() - 1).add(R.drawable.te_4);
		bgs_small.get(bgs_small.size() - 1).add(R.drawable.te_5);
		bgs_small.get(bgs_small.size() - 1).add(R.drawable.te_6);
		bgs_small.get(bgs_small.size() - 1).add(R.drawable.te_7);
		bgs_small.get(bgs_small.size() - 1).add(R.drawable.te_8);
		bgs_small.get(bgs_small.size() - 1).add(R.drawable.te_9);

		Typeface TitleTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/ARIALN.TTF");
		((TextView) findViewById(R.id.choose_text)).setTypeface(TitleTypeface);

		// Used by onPreviewFrame to flash the screen after a capture.
		flashAnim = new AlphaAnimation(1.0f, 0.0f);
		flashAnim.setDuration(200);
		flashAnim.setFillAfter(true);
		flashAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.flash).setVisibility(View.INVISIBLE);
			}
		});

		// Only raises the flag. The picture is taken from the next frame delivered to
		// onPreviewFrame.
		findViewById(R.id.shot).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				screenshot = true;
			}
		});

		findViewById(R.id.start_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setGameState(1);
			}
		});

		// The menu consumes every touch, so taps never reach the views beneath it.
		findViewById(R.id.menu).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		ImageView repeat = (ImageView) findViewById(R.id.repeat);
		repeat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// State 0 resets the editor and shows the menu again.
				setGameState(0);
			}
		});

		bg = (ImageEditorFragment) getSupportFragmentManager().findFragmentById(
				R.id.editor);

		bg.setCallback(this);

		ImageView save = (ImageView) findViewById(R.id.save);
		// Writes the result as a JPEG at quality 80 to Pictures/perfecteye/t_<millis>.jpg, asks
		// the media scanner to index it so galleries list it, then confirms. On an I/O error only
		// a stack trace is printed and no dialog appears.
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bitmap != null) {
					File wallpaperDirectory = new File(
							Environment
									.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
									+ "/perfecteye/");
					wallpaperDirectory.mkdirs();
					String mPath = "t_"
							+ String.valueOf(System.currentTimeMillis())
							+ ".jpg";
					imageFile = new File(wallpaperDirectory, mPath);

					try (OutputStream fout = new FileOutputStream(imageFile)) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
						fout.flush();
						fout.close();

						// Media scanner broadcast for the new file.
						Intent i = new Intent(
								"android.intent.action.MEDIA_SCANNER_SCAN_FILE");
						i.setData(Uri.fromFile(imageFile));
						MainActivity.this.sendBroadcast(i);

						// Dialog confirming the save
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainActivity.this);
						builder.setMessage(getString(R.string.saved));
						builder.setCancelable(true);

						builder.setPositiveButton(
								"OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});

						AlertDialog alert = builder.create();
						alert.show();

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		});

		// Writes the same kind of file as the save button, then hands it to createInstagramIntent.
		// The caption is four strings joined by spaces.
		findViewById(R.id.instagram).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (bitmap != null) {
							File wallpaperDirectory = new File(
									Environment
											.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
											+ "/perfecteye/");
							wallpaperDirectory.mkdirs();
							String mPath = "t_"
									+ String.valueOf(System
											.currentTimeMillis())
									+ ".jpg";
							imageFile = new File(wallpaperDirectory, mPath);

							try (OutputStream fout = new FileOutputStream(
										imageFile)) {
								bitmap.compress(Bitmap.CompressFormat.JPEG, 80,
										fout);
								fout.flush();
								fout.close();

								createInstagramIntent(
										Uri.fromFile(imageFile),
										getString(R.string.post_title)
												+ " "
												+ getString(R.string.post_desc)
												+ " "
												+ getString(R.string.hash)
												+ " " + getString(R.string.url));

							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

						}
					}
				});

		ImageView vk = (ImageView) findViewById(R.id.vk);
		vk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes the current result, which may be null, and the post text, for postVKWall
				// or a later retry after authorization.
				vk_bitmap = bitmap;
				vk_text = getString(R.string.post_desc) + " "
						+ getString(R.string.hash) + " "
						+ getString(R.string.url);
				vk_title = getString(R.string.post_title);

				postVKWall();
			}
		});

		// Writes the file like the save button, then sends it with a plain ACTION_SEND and no
		// chooser.
		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bitmap != null) {
					File wallpaperDirectory = new File(
							Environment
									.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
									+ "/perfecteye/");
					wallpaperDirectory.mkdirs();
					String mPath = "t_"
							+ String.valueOf(System.currentTimeMillis())
							+ ".jpg";
					imageFile = new File(wallpaperDirectory, mPath);

					try (OutputStream fout = new FileOutputStream(imageFile)) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
						fout.flush();
						fout.close();

						createShareIntent(
								Uri.fromFile(imageFile),
								getString(R.string.post_title)
										+ " "
										+ getString(R.string.post_desc)
										+ " "
										+ getString(R.string.hash)
										+ " "
										+ getString(R.string.url));

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		findViewById(R.id.other).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moreTests();
			}
		});

		// Opens any image picker. The picked image comes back in onActivityResult with
		// SELECT_PICTURE.
		findViewById(R.id.more_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(
						Intent.createChooser(intent, "Select Picture"),
						SELECT_PICTURE);
			}
		});

		findViewById(R.id.back2cat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset false returns to editing and keeps the editor's current content.
				setGameState(4, false);
			}
		});

		ImageView useOtherCamera = (ImageView) findViewById(R.id.useOtherCamera);
		// With one camera the switch button is hidden and gets no listener.
		if (Camera.getNumberOfCameras() == 1) {
			Log.d("", "Just one camera :((");
			useOtherCamera.setVisibility(View.INVISIBLE);
		} else {
			useOtherCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Clears the callback and releases the open camera before opening the other
					// one, so no frames arrive for a released camera.
					if (mCam != null) {
						mCam.setPreviewCallback(null);
						mCam.stopPreview();
						mCam.release();
						mCam = null;
					}

					if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
						currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
					} else {
						currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
					}

					try {
						// A failed open leaves mCam null, and surfaceCreated then skips the
						// preview.
						mCam = Camera.open(currentCameraId);
					} catch (Exception e) {
					}

					// Reattaches the existing holder to the new camera, resizes the view and
					// restarts the preview.
					surfaceCreated(mCamSH);

					if (interstitial != null && interstitial.isLoaded()) {
						interstitial.show();
					}
				}
			});
		}

		mCamSV = (SurfaceView) findViewById(R.id.surface_camera);
		mCamSH = mCamSV.getHolder();
		mCamSH.addCallback(this);
		// Push-buffer surfaces are what camera previews need on older platform versions.
		mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		findViewById(R.id.catlist).setKeepScreenOn(true);

		setGameState(0);
	}

	/**
	 * Opens a store search by publisher. The market scheme is tried first, and the web URL is used
	 * when no app handles it.
	 */
	private void moreTests() {
		try {
			Intent l = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pub:Sample+Studio"));
			startActivity(l);
		} catch (ActivityNotFoundException anfe) {
			Intent l = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio"));
			startActivity(l);
		}
	}

	private void setGameState(int state) {
		setGameState(state, true);
	}

	/**
	 * Shows and hides the overlay views for the given state, then records it. reset matters only
	 * for state 4.
	 */
	private void setGameState(int state, boolean reset) {
		switch (state) {
		case 1:// Пошла картинка
			findViewById(R.id.menu).setVisibility(View.INVISIBLE);
			findViewById(R.id.catlist).setVisibility(View.INVISIBLE);
			findViewById(R.id.editor_layout).setVisibility(View.INVISIBLE);
			findViewById(R.id.bbg).setVisibility(View.VISIBLE);
			if (Camera.getNumberOfCameras() > 1) {
				findViewById(R.id.useOtherCamera).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.useOtherCamera).setVisibility(View.INVISIBLE);
			}

			// CloseView opens the camera if needed and binds it, and surfaceCreated then sizes the
			// view and starts the preview. This order matters because surfaceCreated does nothing
			// without mCam.
			CloseView();
			surfaceCreated(mCamSH);

			break;

		// States 2 and 3 only show or hide the catalog over the current screen. ImageEditorAdd
		// enters state 2.
		case 2:
			findViewById(R.id.catlist).setVisibility(View.VISIBLE);
			break;

		case 3:
			findViewById(R.id.catlist).setVisibility(View.INVISIBLE);
			break;

		case 4: // Выбрали фон, уровень (category & choosed)
			// Loads background choosed of page category into the editor. Page 5 passes false as
			// the second argument.
			if (reset) {
				if (category == 5) {
					bg.addImageResource(bgs.get(category).get(choosed),
							false);
				} else {
					bg.addImageResource(bgs.get(category).get(choosed));
				}
			}
			findViewById(R.id.editor_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.bbg).setVisibility(View.INVISIBLE);
			findViewById(R.id.menu).setVisibility(View.INVISIBLE);
			findViewById(R.id.catlist).setVisibility(View.INVISIBLE);
			findViewById(R.id.saveMenu).setVisibility(View.INVISIBLE);

			bg.setEditorMode(ImageEditor.Mode.EDIT);
			break;

		case 5: // Final result, show the save menu
			findViewById(R.id.bbg).setVisibility(View.INVISIBLE);
			findViewById(R.id.saveMenu).setVisibility(View.VISIBLE);
			bg.setEditorMode(ImageEditor.Mode.FINAL);
			// The mode is switched to FINAL before getResult is read. The save and share handlers
			// use this bitmap.
			bitmap = bg.getResult();

			news_counter++;

			// Example: first entry, counter 1, shows the interstitial if it is loaded. Second
			// entry, counter 2, calls showAD(100) and the break skips the interstitial. Third
			// entry, counter 3, shows the interstitial again.
			if (news_counter == 2) {
				WAStat.showAD(100);
				break;
			}

			if (interstitial != null && interstitial.isLoaded()) {
				interstitial.show();
			}

			break;

		default:
			// Any other number, 0 included, is stored as 0, and the editor is cleared.
			state = 0;
			findViewById(R.id.editor_layout).setVisibility(View.INVISIBLE);
			findViewById(R.id.catlist).setVisibility(View.VISIBLE);
			findViewById(R.id.menu).setVisibility(View.VISIBLE);
			bg.reset();
			break;
		}
		// Set after the switch, so the default case's rewrite to 0 is what gets stored.
		gameState = state;
	}

	private void checkAd() {
	}

	@Override
	public void ImageEditorAdd() {
		setGameState(2);
	}

	@Override
	public void ImageEditorDone() {
		setGameState(5);
	}

	@Override
	public void ImageEditorUnDone() {
		setGameState(4, false);
	}

	@Override
	public void ImageEditorBack() {
		// Asks for confirmation. Yes returns to state 0, which resets the editor, and No only
		// closes the dialog.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle("")
				.setMessage(R.string.really_quit)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setGameState(0);
					}

				}).setNegativeButton(R.string.no, null).show();

	}

	/**
	 * Reads from the preferences file named var_ plus the package name. A missing key or any
	 * exception gives an empty string.
	 */
	private String getVar(String v) {
		String res = "";
		try {
			sPref = getSharedPreferences("var_" + this.getPackageName(),
					MODE_PRIVATE);
			res = sPref.getString(v, "");
		} catch (Exception e) {

		}
		return res;
	}

	/**
	 * Writes synchronously with commit into the same file that getVar reads. Exceptions are
	 * swallowed.
	 */
	private void setVar(String k, String v) {
		try {
			sPref = getSharedPreferences("var_" + this.getPackageName(),
					MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			ed.putString(k, v);
			ed.commit();
		} catch (Exception e) {

		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on the first call, whatever hasFocus is, because CreateChooser needs tlist's
		// measured width.
		if (!catalogCreated) {
			catalogCreated = true;
			CreateChooser(bgs, bgs_small,
					(RelativeLayout) findViewById(R.id.tlist));
		}
	}

	/**
	 * Builds one scrollable page of square thumbnails per category and shows them in a ViewPager
	 * with an icon indicator. A tap stores the indices and enters state 4 with reset.
	 */
	private void CreateChooser(ArrayList<ArrayList<Integer>> items,
			ArrayList<ArrayList<Integer>> sitems, RelativeLayout v) {
		v.removeAllViews();

		List<View> pages = new ArrayList<View>();

		int width = v.getWidth();
		int offset = 0;

		for (int i = 0; i < items.size(); i++) {

			RelativeLayout boxesRLayout = new RelativeLayout(this);
			ScrollView boxesLayout = new ScrollView(this);

			for (int j = 0; j < items.get(i).size(); j++) {
				try {

					ImageView boxView;
					boxView = new ImageView(this);
					RelativeLayout.LayoutParams lp;
					lp = new RelativeLayout.LayoutParams(width / IN_ROW, width
							/ IN_ROW);

					// Example with width 900 and IN_ROW 3: each box is 300 by 300, and thumbnail 4
					// lands at left (4 % 3) * 300 = 300 and top (4 / 3) * 300 = 300. The division
					// is integer, so floor has nothing left to change.
					int left = (int) ((float) (j % IN_ROW) * width / IN_ROW);
					int top = (int) (Math.floor(j / IN_ROW) * (float) width
							/ IN_ROW)
							+ offset;

					lp.topMargin = top;
					lp.leftMargin = left;
					boxView.setPadding(12, 12, 12, 12);
					boxView.setLayoutParams(lp);
					boxView.setImageResource(sitems.get(i).get(j));

					// The indices are copied into finals so each listener keeps its own pair.
					final int index = j;
					final int cindex = i;
					boxView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							choosed = index;
							category = cindex;
							setGameState(4, true);
						}
					});
					boxesRLayout.addView(boxView);
				} catch (Exception e) {
				}
			}
			boxesLayout.addView(boxesRLayout);

			pages.add(boxesLayout);
		}

		MainPagerAdapter pagerAdapter = new MainPagerAdapter(MainActivity.this,
				pages);
		pagerAdapter.addIcon(R.drawable.back_but_01);
		pagerAdapter.addSelIcon(R.drawable.back_but_01);

		viewPager = new ViewPager(this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);

		IconPageIndicator mIconIndicator = new IconPageIndicator(this);
		mIconIndicator.setViewPager(viewPager);

		RelativeLayout.LayoutParams cplp;
		// The indicator strip is as wide as the list and 50 px tall, and it is added to thumbs_cat
		// rather than to v.
		cplp = new RelativeLayout.LayoutParams(width, 50);
		cplp.topMargin = 0;
		cplp.leftMargin = 0;

		mIconIndicator.setLayoutParams(cplp);

		((RelativeLayout) findViewById(R.id.thumbs_cat))
				.addView(mIconIndicator);

		v.addView(viewPager);
	}

	/**
	 * Without a live session it only starts authorization. onReceiveNewToken then calls this
	 * method again 200 ms later through vkRunnable. With a session it opens the share dialog with
	 * the image as a PNG, the text, and a link titled vk_title.
	 */
	private void postVKWall() {

		if (!VKSdk.wakeUpSession()) {
			VKSdk.authorize(sMyScope);
		} else {

			VKShareDialog sh = new VKShareDialog();

			if (vk_bitmap != null) {
				sh.setAttachmentImages(new VKUploadImage[] { new VKUploadImage(
						vk_bitmap, VKImageParameters.pngImage()) });
			} else {
				sh.setAttachmentImages(new VKUploadImage[] { new VKUploadImage(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.logo), VKImageParameters.pngImage()) });
			}
			sh.setText(vk_text)
					.setAttachmentLink(vk_title, getString(R.string.url))
					.setShareDialogListener(
							new VKShareDialog.VKShareDialogListener() {
								public void onVkShareComplete(int postId) {
								}

								@Override
								public void onVkShareCancel() {
								}
							})
					.show(getSupportFragmentManager(), "VK_SHARE_DIALOG");

		}

	}

	/**
	 * Sends the image and caption straight to the first activity whose package starts with the
	 * Instagram prefix. Package names are lowercased before the compare. If no such activity is
	 * found, a chooser titled Share to is shown.
	 */
	private void createInstagramIntent(Uri uri, String caption) {

		// Create the new Intent using the 'Send' action.
		Intent share = new Intent(Intent.ACTION_SEND);

		// Set the MIME type
		share.setType("image/*");

		// Add the URI to the Intent.
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.putExtra(Intent.EXTRA_TEXT, caption);

		boolean sel = false;

		List<ResolveInfo> matches = this.getPackageManager()
				.queryIntentActivities(share, 0);

		for (ResolveInfo info : matches) {
			if (info.activityInfo.packageName.toLowerCase().startsWith(
					"com.instagram.android")) {
				share.setPackage(info.activityInfo.packageName);
				sel = true;
				break;
			}
		}

		if (!sel) {
			startActivity(Intent.createChooser(share, "Share to"));
		} else {
			startActivity(share);
		}
	}

	/**
	 * Unlike createInstagramIntent, this starts the intent directly without a chooser.
	 */
	private void createShareIntent(Uri uri, String caption) {

		// Create the new Intent using the 'Send' action.
		Intent share = new Intent(Intent.ACTION_SEND);

		share.setType("image/*");

		// Add the URI to the Intent.
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.putExtra(Intent.EXTRA_TEXT, caption);

		startActivity(share);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passed to the VK helper first so VK authorization results are handled whatever the
		// request code.
		VKUIHelper.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			if (requestCode == SELECT_PICTURE) {
				// Get the url from data
				Uri selectedImageUri = data.getData();
				// Get the path from the Uri

				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				// This takes the file path from the media DATA column. A null or empty cursor, or
				// one without that column or path, ends the import without changing state.
				Cursor cursor = getContentResolver().query(selectedImageUri,
						filePathColumn, null, null, null);
				// The file path is read from the media DATA column. A null or empty cursor, or one
				// without that column or path, ends the import without changing state.
				if (cursor != null) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.moveToFirst() && columnIndex >= 0
							? cursor.getString(columnIndex) : null;
					cursor.close();

					if (picturePath != null) {
						findViewById(R.id.menu).setVisibility(View.INVISIBLE);
						findViewById(R.id.catlist).setVisibility(View.VISIBLE);

						// The decoded picture goes into the editor like a camera capture. choosed
						// is set to -1 and reset false keeps the chosen background.
						bg.addImageBitmap(BitmapFactory.decodeFile(picturePath),
								false);
						choosed = -1;
						setGameState(4, false);
					}
				}
			}
		} else if (gameState == 5) {
			// Camera Resume after close
			CloseView();
			surfaceCreated(mCamSH);
			setGameState(5);
		}

	}

	/**
	 * Returns the SHA-1 of the text's UTF-8 bytes as 40 lowercase hex characters.
	 */
	public static String getHash(String text) {
		MessageDigest md;
		byte[] sha1hash = null;
		try {
			md = MessageDigest.getInstance("SHA-1");

			md.reset();
			sha1hash = md.digest(text.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return convertToHex(sha1hash);
	}

	public static String getHash(byte[] text) {
		MessageDigest md;
		byte[] sha1hash = null;
		try {
			md = MessageDigest.getInstance("SHA-1");

			md.reset();
			sha1hash = md.digest(text);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return convertToHex(sha1hash);
	}

	/**
	 * Writes two hex characters per byte, high nibble first. Example: 0x3C gives 3 and then 12, so
	 * the output is 3c. The do-while runs twice because two_halfs++ < 1 is true for 0 and false
	 * for 1. The byte is sign-extended, but the & 0x0F keeps one nibble, so byte 0xF0 still gives
	 * f.
	 */
	private static String convertToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9)) {
					buf.append((char) ('0' + halfbyte));
				} else {
					buf.append((char) ('a' + (halfbyte - 10)));
				}
				halfbyte = data[i] & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * Hides the save menu and shows the capture controls. It then binds the preview display and
	 * frame callback, but starting the preview is left to surfaceCreated.
	 */
	private void CloseView() {
		findViewById(R.id.saveMenu).setVisibility(View.INVISIBLE);
		findViewById(R.id.shot).setVisibility(View.VISIBLE);
		if (Camera.getNumberOfCameras() > 1) {
			findViewById(R.id.useOtherCamera).setVisibility(View.VISIBLE);
		}

		try {
			// The camera that onResume or the switch opened is kept; only without one is
			// currentCameraId opened. A failure is ignored and leaves mCam null.
			if (mCam == null) {
				mCam = Camera.open(currentCameraId);
			}

			if (mCam != null) {
				mCam.setPreviewDisplay(mCamSH);
				mCam.setPreviewCallback(this);
			}

		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		// Back exits only from state 0. In every other state it does nothing, and the screen's own
		// buttons are used instead.
		if (gameState <= 0) {
			super.onBackPressed();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("state", "OnPause");

		// The callback is cleared and the preview stopped before release, and mCam is nulled so
		// later code reopens the camera.
		if (mCam != null) {
			mCam.setPreviewCallback(null);
			mCam.stopPreview();
			mCam.release();
			mCam = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		VKUIHelper.onResume(this);
		Log.d("state", "onResume");

		try {
			// Only opens the camera. Binding and preview start wait for surfaceCreated or state 1,
			// and a failure leaves mCam null.
			mCam = Camera.open(currentCameraId);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		VKUIHelper.onDestroy(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed and has no effect.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/***** Create camera ******/
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	/**
	 * Called by the holder and also directly by state 1, the switch button and onActivityResult,
	 * so it binds mCam to whatever holder it gets. It then sizes the view to the preview aspect
	 * and starts the preview.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		try {
			if (mCam != null) {
				mCam.setPreviewDisplay(holder);
				mCam.setPreviewCallback(this);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (mCam != null) {
			Camera.Size previewSize = mCam.getParameters().getPreviewSize();
			// Example: a 640 by 480 preview gives an aspect of 1.333. On a 720 px wide view,
			// portrait sets h to 720 * 1.333 = 960 because the image is turned 90 degrees.
			// Landscape sets h to 720 / 1.333 = 540.
			float aspect = (float) previewSize.width / previewSize.height;
			int previewSurfaceWidth = mCamSV.getWidth();
			int previewSurfaceHeight = mCamSV.getHeight();

			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				mCam.setDisplayOrientation(90);
				w = previewSurfaceWidth;
				h = (int) (previewSurfaceWidth * aspect);
			} else {
				mCam.setDisplayOrientation(0);
				w = previewSurfaceWidth;
				h = (int) (previewSurfaceWidth / aspect);

			}
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
			mCamSV.getHolder().setFixedSize(w, h);

			mCamSV.setLayoutParams(lp);

			mCam.startPreview();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/********* PreviewCallback functions *********/
	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {

		if (screenshot) {
			// The flag is cleared first so that frames arriving later are not captured.
			screenshot = false;

			Camera.Parameters parameters = camera.getParameters();

			int width = parameters.getPreviewSize().width;
			int height = parameters.getPreviewSize().height;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Rect rect = new Rect(0, 0, width, height);
			YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width,
					height, null);
			// The whole frame is encoded as a quality 100 JPEG, and that JPEG is then decoded into
			// a Bitmap.
			yuvimage.compressToJpeg(rect, 100, baos);
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				// In portrait the frame is turned 90 degrees, and front-camera frames are also
				// mirrored so they match the preview.
				if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
					cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(
							baos.toByteArray(), 0, baos.size(), options), 90,
							false);
				} else {
					cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(
							baos.toByteArray(), 0, baos.size(), options), 90,
							true);
				}
			} else {
				cam_bmp = BitmapFactory.decodeByteArray(baos.toByteArray(), 0,
						baos.size());
			}

			// The capture is scaled to the view's current size whenever the view has been
			// measured.
			if (mCamSV.getWidth() > 0 && mCamSV.getHeight() > 0) {
				cam_bmp = Bitmap.createScaledBitmap(cam_bmp, mCamSV.getWidth(),
						mCamSV.getHeight(), false);
			}

			bg.addImageBitmap(cam_bmp, false);
			// Reset false keeps the chosen background and shows the captured frame in the editor.
			setGameState(4, false);

			ImageView flash = (ImageView) findViewById(R.id.flash);
			flash.setVisibility(View.VISIBLE);
			flash.clearAnimation();
			flash.startAnimation(flashAnim);
		}
	}

	/**
	 * Returns a new bitmap. preScale makes the mirror act before the rotation, and filtering
	 * smooths the rotated pixels.
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle,
			boolean mirror) {
		Matrix matrix = new Matrix();
		if (mirror) {
			matrix.preScale(-1, 1);
		}
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}

	/**
	 * The token listener for VK. An expired token starts authorization again, and a new token
	 * schedules the pending post.
	 */
	private final VKSdkListener sdkListener = new VKSdkListener() {
		@Override
		public void onCaptchaError(VKError captchaError) {
		}

		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {
			VKSdk.authorize(sMyScope);
		}

		@Override
		public void onAccessDenied(VKError authorizationError) {
		}

		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			vkHandler.postDelayed(vkRunnable, 200);
		}

		@Override
		public void onAcceptUserToken(VKAccessToken token) {

		}
	};

	/**
	 * Created during construction, so it posts to the thread the activity was built on.
	 */
	private Handler vkHandler = new Handler();
	private Runnable vkRunnable = new Runnable() {
		public void run() {
			postVKWall();
		}
	};

}

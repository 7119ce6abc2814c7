/*
 * Shows an animated splash screen, makes sure bundled content is extracted to storage, loads tour
 * data in the background, and then opens MainActivity. onCreate sets up system parameters and the
 * receiver, and InitPkgInfo marks pkgObj for update when the stored package version differs from
 * the installed one. On the first resume, and only when the app type is 1, the installed-marker
 * file picks the path. With the marker, WaitInitTask uploads pending user files and continue_setup
 * either re-extracts (after a version change) or loads scenes. Without it, ReleaseContentTask
 * extracts the archives and reports progress through UpdateProgressHandler. Progress value 101
 * starts scene loading, and SceneReadTask's message 1 launches MainActivity.
 */
package com.alnora.hbqhd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnora.hbqhd.ForJson.SpotTypeClass;
import com.alnora.hbqhd.data.DataLoad;
import com.alnora.hbqhd.happytour.download.FileUtil;
import com.alnora.hbqhd.happytour.map.utils.PackageInfos;
import com.alnora.hbqhd.happytour.utils.DebugTool;
import com.alnora.hbqhd.happytour.utils.DefinitionAdv;
import com.alnora.hbqhd.happytour.utils.ZipUtil_data_custom;
import com.alnora.hbqhd.service.GlobalParam;
import com.alnora.hbqhd.total.MainActivity;
import com.alnora.hbqhd.trace.TraceCollection;
import com.alnora.hbqhd.upload.HttpMultipartPost;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseActivity {

	AnimationDrawable animationDrawable;
	Button canceldown;
	/**
	 * Read once in onCreate; onResume does its setup only when this equals 1.
	 */
	private int currentAppType;
	Window localWindow;
	/**
	 * Set by InitPkgInfo before onResume runs; its updateStatus tells continue_setup whether to
	 * delete the marker and extract again.
	 */
	PackageInfos pkgObj;
	/**
	 * Created in onCreate and dismissed both before extraction starts and when extraction
	 * completes.
	 */
	private ProgressDialog progressDialog;
	private ImageView splashimg;
	public TextView txt_download_desc;

	/**
	 * Carries extraction progress, where what is a percent and obj is the status text; what 101
	 * means extraction finished. It also posts the delayed start of MainActivity.
	 */
	private final UpdateProgressHandler updateProgressHandler = new UpdateProgressHandler(
			this);

	/**
	 * Set once scene data has loaded, so later name broadcasts (message 2) no longer update the
	 * text.
	 */
	boolean bDataInitialization = false;
	/**
	 * Background tasks post here to reach the main thread: message 1 comes from SceneReadTask and
	 * message 2 from the broadcast receiver. Both are dropped once the activity is finishing.
	 */
	public Handler handlerSceneLoading = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			if (!SplashActivity.this.isFinishing())
				switch (msg.what) {

				case 1:
					bDataInitialization = true;

					startTour();

					break;

				case 2:
					if (!bDataInitialization)
						setShowText(loadSceneName);
					break;

				}
		};
	};

	/**
	 * Makes InitScene start the read task at most once, since checkSceneData is reached from more
	 * than one path.
	 */
	boolean iInitScene = false;
	private String loadSceneName = "";
	/**
	 * Stays null until the first progress message makes showProgressDialogReleaseResource build
	 * the dialog.
	 */
	public ProgressBar downloadDialogRes = null;
	String assentmaindir = "mainresourse";

	List<String> all_text = new ArrayList<String>();

	/**
	 * Makes the onResume setup run on the first resume only, not after the activity returns from
	 * the background.
	 */
	boolean bResumeCalled = false;
	public AlertDialog dlgs = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy. It acts only on the DataLoad action
	 * and forwards the loaded name to handlerSceneLoading.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(DataLoad.DataLoadAction)) {

				String name = intent.getStringExtra("DataLoadName");

				// Empty names are ignored, so the last non-empty name is kept.
				if (name.length() > 0) {

					loadSceneName = name;
					handlerSceneLoading.sendEmptyMessage(2);
				}
			}

		}
	};

	private void setShowText(String strText) {

	}

	/**
	 * Touches the SpotTypeClass singleton on the calling thread before the background read starts.
	 * The guard flag is set whether or not this call started the task.
	 */
	private void InitScene() {

		if (!iInitScene) {

			SpotTypeClass.getInstance();

			new SceneReadTask().execute();
		}

		iInitScene = true;

	}

	/**
	 * Waits 100 ms, then opens MainActivity and finishes the splash, so Back does not return here.
	 */
	public void startTour() {

		updateProgressHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(SplashActivity.this,
						MainActivity.class);
				startActivity(intent);
				SplashActivity.this.finish();
			}

		}, 100);

	}

	/**
	 * InitPkgInfo must run here so that pkgObj is ready before onResume's tasks call
	 * continue_setup. The screen size is handed to DefinitionAdv before any layout work depends on
	 * it.
	 */
	public void onCreate(Bundle paramBundle) {

		super.onCreate(paramBundle);
		setContentView(R.layout.start_splash);
		MyApp.getInstance().initSystemParam();

		MyApp.startWifiLocation(SplashActivity.this);

		currentAppType = GlobalParam.getCurrentAppType();

		registerBoradcastReceiver();

		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);

		DefinitionAdv.setScreen(localDisplayMetrics.widthPixels,
				localDisplayMetrics.heightPixels);

		InitPkgInfo();

		splashimg = (ImageView) findViewById(R.id.splashimg);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.title_loading));

	}

	protected void onResume() {
		super.onResume();

		if (currentAppType == 1
				&& !bResumeCalled) {

			bResumeCalled = true;
			String strInstallFile = DefinitionAdv.INSTALLED_FILE;
			Boolean bInstall = FileUtil.fileExist(strInstallFile);
			// A present marker means content was extracted by an earlier launch, so only the
			// upload and version check remain.
			if (bInstall) {

				splashimg.setVisibility(View.VISIBLE);
				
				startSplashAnimation();
				
				 // The 2800 ms delay lets the splash animation play before WaitInitTask starts.
				 new Handler().postDelayed(new Runnable(){    
			          public void run() {    
			            
			        	 new WaitInitTask().execute();
			        	 
			          }    
			       }, 2800);

			} else {

				splashimg.setVisibility(View.VISIBLE);

				DebugTool.StartTime();

				startSplashAnimation();

				try {
					// The temp folder is created before extraction; a failure is only logged, and
					// extraction still runs.
					FileUtil.createFolders(DefinitionAdv.SUMMERPALACE_TEMP_PATH);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				new ReleaseContentTask().execute();

			}
		}
	}

	/**
	 * The cast requires R.anim.animation to be an animation-list drawable; any other type throws
	 * ClassCastException.
	 */
	public void startSplashAnimation() {

		splashimg.setImageResource(R.anim.animation);
		splashimg.setScaleType(ImageView.ScaleType.FIT_XY);
		animationDrawable = (AnimationDrawable) splashimg.getDrawable();

		animationDrawable.start();
	}

	/**
	 * Counts the entries of each archive, splits the 0–100 progress bar into one slice per archive
	 * in proportion to its count, then extracts the speaker, audio and data archives in that
	 * order.
	 */
	class ReleaseContentTask extends AsyncTask<Object, Object, Object> {
		protected Object doInBackground(Object[] params) {

			String strPattern = getResources().getString(R.string.Initialing_MESSAGE_PATTERN);

			String strAudioFile = DefinitionAdv.DATA_EMBED_PACK_AUDIO;
			boolean isAudioExist = MyApp.getInstance().isExistInAssets(strAudioFile);

			String strSpeakerFile = DefinitionAdv.DATA_EMBED_PACK_SPEAKER;
			boolean isSpeakerExist = MyApp.getInstance().isExistInAssets(
					strSpeakerFile);

			Log.e("ReleaseContentTask", " iCounterAllAudio counting");
			int iCounterAllAudio = 0;
			// The audio count comes from GlobalParam, not from reading the archive, and is used
			// only when the audio asset exists.
			if (isAudioExist)
				iCounterAllAudio = GlobalParam.getInstance()
						.getAppMainAudioFileNumCode();

			Log.e("ReleaseContentTask", " iCounterAllSpeaker counting");
			int iCounterAllSpeaker = 0;
			boolean bUnzipOk = true;

			if (isSpeakerExist)
				try {
					iCounterAllSpeaker = ZipUtil_data_custom
							.zipCounters(strSpeakerFile);
				} catch (Exception e1) {
					e1.printStackTrace();
					bUnzipOk = false;
				}

			int iCounterAllData = 0;

			// The data count is the main file count minus the audio count. It is computed even
			// when the audio asset is missing.
			iCounterAllData = GlobalParam.getInstance()
					.getAppMainFileNumCode()
					- GlobalParam.getInstance().getAppMainAudioFileNumCode();

			Log.e("ReleaseContentTask", " iCounterAllAudio counting");

			int iCounterAll = 0;

			// Example: with 20 speaker, 30 audio and 50 data entries the total is 100, so the
			// slices are 0–20, 20–50 and 50–100. Integer division truncates: with counts 1, 1 and
			// 1 the slices end at 33, 66 and 99.
			iCounterAll = iCounterAllAudio + iCounterAllSpeaker
					+ iCounterAllData;

			Log.e("ReleaseContentTask", " iCounterAll=" + iCounterAll
					+ " iCounterAllAudio=" + iCounterAllAudio
					+ " iCounterAllSpeaker=" + iCounterAllSpeaker
					+ " iCounterAllData=" + iCounterAllData + "");

			int iStart_Speaker = 0;
			int iEnd_Speaker = 0;

			// Each division is guarded by its own count being positive, so when every count is
			// zero no division by a zero total happens.
			if (iCounterAllSpeaker > 0)
				iEnd_Speaker = iCounterAllSpeaker * 100 / iCounterAll;

			Log.e("ReleaseContentTask", " iStart_Speaker=" + iStart_Speaker
					+ " iEnd_Speaker=" + iEnd_Speaker + "");

			int iStart_Audio = iEnd_Speaker;
			int iEnd_Audio = iEnd_Speaker;

			if (iCounterAllAudio > 0)
				iEnd_Audio = iEnd_Audio + iCounterAllAudio * 100 / iCounterAll;

			Log.e("ReleaseContentTask", " iStart_Audio=" + iStart_Audio
					+ " iEnd_Audio=" + iEnd_Audio + "");

			int iStart_Data = iEnd_Audio;
			int iEnd_Data = iEnd_Audio;

			if (iCounterAllData > 0)
				iEnd_Data = iEnd_Data + iCounterAllData * 100 / iCounterAll;

			Log.e("ReleaseContentTask", " iStart_Data=" + iStart_Data
					+ " iEnd_Data=" + iEnd_Data + "");

			Log.e("ReleaseContentTask", " 处理 speaker start");

			if (iCounterAllSpeaker > 0) {
				try {

					ZipUtil_data_custom.unZipFiles2(DefinitionAdv
							.getAudioPath(), strSpeakerFile, "",
							updateProgressHandler, strPattern, iStart_Speaker,
							iEnd_Speaker, iCounterAllSpeaker);

					DebugTool.getElapseTime("doInBackground end");
				} catch (Exception e) {
					e.printStackTrace();
					bUnzipOk = false;
				}

				// The play mode is stored after the attempt, whether or not the extraction
				// succeeded.
				PreferencesUtils.putInt(getApplicationContext(),
						ApkXFInstaller.PlayModeKey,
						2);

			}

			Log.e("ReleaseContentTask", " 处理 audio.zip start");

			if (iCounterAllAudio > 0) {

				try {

					ZipUtil_data_custom.unZipFiles2(
							DefinitionAdv.AUDIOTOUR_PATH, strAudioFile, "",
							updateProgressHandler, strPattern, iStart_Audio,
							iEnd_Audio, iCounterAllAudio);

					DebugTool.getElapseTime("doInBackground end");
				} catch (Exception e) {
					e.printStackTrace();
					bUnzipOk = false;
				}

				PreferencesUtils.putInt(getApplicationContext(),
						ApkXFInstaller.PlayModeKey,
						2);

			}

			Log.e("ReleaseContentTask", " 处理  data.zip start");

			if (iCounterAllData > 0) {

				try {

					ZipUtil_data_custom.unZipFiles2(
							DefinitionAdv.AUDIOTOUR_PATH,
							DefinitionAdv.DATA_EMBED_PACK, "data",
							updateProgressHandler, strPattern, iStart_Data,
							iEnd_Data, iCounterAllData);

				} catch (Exception e) {
					e.printStackTrace();
					bUnzipOk = false;
				}

			}

			Log.e("ReleaseContentTask", " 处理  data.zip end");

			// The marker is written only when every count and extraction above succeeded. Its
			// presence makes later launches skip extraction; without it the next launch extracts
			// again.
			if (bUnzipOk) {
				try {
					FileUtil.createFile(DefinitionAdv.INSTALLED_FILE,
							"installation done");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			// 101 is sent even after a failure, so the UI always moves on to scene loading. In
			// that case the marker is missing and the next launch extracts again.
			Message msgMessage = new Message();
			msgMessage.what = 101;
			updateProgressHandler.sendMessage(msgMessage);

			return true;
		}
	}

	/**
	 * Runs on a worker thread, so both the upload and continue_setup run off the main thread.
	 */
	class WaitInitTask extends AsyncTask<Object, Object, Object> {
		protected Object doInBackground(Object[] params) {

			UploadUserContent();

			continue_setup();

			return null;
		}
	}

	/**
	 * Does something only when the marker is absent; it then drops the loading dialog and starts
	 * extraction.
	 */
	private void init_setup() {

		String strInstallFile = DefinitionAdv.INSTALLED_FILE;
		Boolean bInstall = FileUtil.fileExist(strInstallFile);

		if (!bInstall) {

			progressDialog.dismiss();
			startUnzip();

		}

	}

	/**
	 * After a version change the marker is deleted first, so init_setup always finds it absent and
	 * re-extracts. Otherwise scene data is loaded directly. A null pkgObj takes the load path.
	 */
	private void continue_setup() {

		if (pkgObj != null && pkgObj.updateStatus) {

			String strInstallFile = DefinitionAdv.INSTALLED_FILE;

			FileUtil.delFile(strInstallFile);

			init_setup();

		} else {

			checkSceneData();
		}

	}

	/**
	 * There are three cases: with no stored object a new one is saved with updateStatus true; with
	 * a different stored version updateStatus becomes true and the version is replaced; with the
	 * same version it becomes false. The object is saved every time, and any exception is only
	 * logged.
	 */
	private void InitPkgInfo() {
		try {

			DefinitionAdv.filesDirPath = DefinitionAdv.SUMMERPALACE_PATH;

			pkgObj = PackageInfos.getShareAdObject();

			String versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;

			if (pkgObj == null) {
				pkgObj = new PackageInfos();
				pkgObj.updateStatus = true;
				pkgObj.pkgVersion = versionName;
				PackageInfos.SetShareADObject(pkgObj);

			} else if (!pkgObj.pkgVersion.equalsIgnoreCase(versionName)) {

				pkgObj.updateStatus = true;
				pkgObj.pkgVersion = versionName;
			} else
				pkgObj.updateStatus = false;

			PackageInfos.SaveShareADObject();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Static and holding a weak reference, so queued progress messages do not keep a destroyed
	 * activity alive. Messages are skipped once the activity is gone or finishing.
	 */
	private static class UpdateProgressHandler extends Handler {
		WeakReference<SplashActivity> mActivity;

		UpdateProgressHandler(SplashActivity activity) {
			mActivity = new WeakReference<SplashActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SplashActivity theActivity = mActivity.get();

			if (theActivity != null && !theActivity.isFinishing()) {
				// Builds the dialog on the first message, before its progress bar and text view
				// are used.
				theActivity.showProgressDialogReleaseResource();

				int iTmp = msg.what;
				// For the completion message obj is null, so the text is cleared.
				String strTmp = (String) msg.obj;

				theActivity.downloadDialogRes.setProgress(iTmp);
				theActivity.txt_download_desc.setText(strTmp);

				// 101 lies outside the 0–100 progress range, so it can serve as the completion
				// signal.
				if (iTmp == 101) {

					theActivity.dlgs.dismiss();

					theActivity.init_setup_cont();
				}

			}
		}
	}

	private void checkSceneData() {
		InitScene();
	}

	/**
	 * Called when extraction completes; it goes on to the same scene loading as the no-update
	 * path.
	 */
	public void init_setup_cont() {

		progressDialog.dismiss();
		checkSceneData();

	}

	/**
	 * Creates the dialog only once. The window content is set after show() so the custom layout
	 * replaces the default one, and the bar and text are then looked up in that window.
	 */
	private void showProgressDialogReleaseResource() {
		if (dlgs == null) {

			dlgs = new AlertDialog.Builder(this).create();

			dlgs.setCanceledOnTouchOutside(false);
			dlgs.setCancelable(false);

			dlgs.show();

			localWindow = dlgs.getWindow();
			WindowManager.LayoutParams localLayoutParams = dlgs.getWindow()
					.getAttributes();
			localLayoutParams.gravity = Gravity.BOTTOM;
			localLayoutParams.dimAmount = 0.8F;
			localLayoutParams.alpha = 0.5F;
			localWindow.setAttributes(localLayoutParams);
			localWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			localWindow.setContentView(R.layout.download_progress_dialog_layout);
			localWindow.findViewById(R.id.progress);

			downloadDialogRes = (ProgressBar) localWindow
					.findViewById(R.id.pbar_download);

			txt_download_desc = (TextView) localWindow
					.findViewById(R.id.txt_download_desc);

			txt_download_desc.setVisibility(View.VISIBLE);

			downloadDialogRes.setProgress(0);
			
			localWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); 
		}

	}

	/**
	 * Recreates the temp folder, then starts extraction; this is the path taken after a version
	 * change.
	 */
	public void startUnzip() {
		DebugTool.getElapseTime("startUnzip()");

		try {
			FileUtil.createFolders(DefinitionAdv.SUMMERPALACE_TEMP_PATH);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		new ReleaseContentTask().execute(new Object[4]);

	}

	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(DataLoad.DataLoadAction);
		myIntentFilter.addAction("location_ready_action");
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 注销广播
		if (mBroadcastReceiver != null)
			try {
				unregisterReceiver(mBroadcastReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}

	}

	/**
	 * Runs only when the network status is 1. Onsite text files are gathered only when at least
	 * one image is waiting in the upload folder. They come from each folder under the tour path
	 * whose name starts with "com.", and everything is then posted in one multipart upload.
	 */
	private void UploadUserContent() {

		int networkStatus = MyApp.checkNetworkStatus();

		if (networkStatus == 1) {

			boolean isUploadImg = true;

			List<String> listUpload = new ArrayList<String>();

			String strImageUploadFolder = DefinitionAdv.SUMMERPALACE_IMAGE_UPLOAD_PATH;

			File file = new File(strImageUploadFolder);

			if (file.isDirectory()) {

				File[] filelist = file.listFiles();

				for (int i = 0; i < filelist.length; i++) {

					if (filelist[i].isFile() && isUploadImg)
						listUpload.add(filelist[i].getAbsolutePath());
				}
			}

			if (listUpload.size() >= 1) {

				String strUploadFolder = DefinitionAdv.AUDIOTOUR_PATH;

				File file1 = new File(strUploadFolder);

				if (file1.isDirectory()) {

					File[] filelist = file1.listFiles();

					for (int i = 0; i < filelist.length; i++) {

						File fFolder = filelist[i];

						if (fFolder.isDirectory()
								&& fFolder.getName().startsWith("com.")) {

							String strOnsite = fFolder.getAbsolutePath()
									+ File.separator + "yhy_onsite"
									+ File.separator;
							listUpload.addAll(processOnsite(strOnsite));

						}
					}

				}

				HttpMultipartPost httpPost = new HttpMultipartPost(this,
						listUpload);
				String strMessage = getResources().getString(
						R.string.txt_uploading);
				httpPost.setMessage(strMessage);
				httpPost.execute();

			}

		}

	}

	/**
	 * Treats each subdirectory of the onsite folder as a spot folder and merges their text-file
	 * lists. It returns an empty list when the folder does not exist.
	 */
	private List<String> processOnsite(String strOnsiteFolder) {

		List<String> listTxtUpload = new ArrayList<String>();

		File file = new File(strOnsiteFolder);

		if (file.isDirectory()) {

			File[] filelist = file.listFiles();

			for (int i = 0; i < filelist.length; i++) {

				File fTmp = filelist[i];

				if (fTmp.isDirectory()) {
					String strSpotFolder = fTmp.getAbsolutePath();
					listTxtUpload.addAll(processSpot(strSpotFolder));
				}

			}

		}

		return listTxtUpload;
	}

	/**
	 * Includes files whose name contains ".txt" anywhere, so "note.txt.bak" is included. Files
	 * named OTHERINFO.TXT are excluded, compared case-insensitively.
	 */
	private List<String> processSpot(String strSpotFolder) {

		List<String> listTxtUpload = new ArrayList<String>();

		File file = new File(strSpotFolder);

		if (file.isDirectory()) {

			File[] filelist = file.listFiles();

			for (int i = 0; i < filelist.length; i++) {

				File fTmp = filelist[i];

				if (fTmp.isFile()) {
					Log.v("test", "fTmp = " + fTmp.getAbsolutePath());
					String strName = fTmp.getName();

					if (strName.contains(".txt")
							&& !strName.toUpperCase().equals("OTHERINFO.TXT"))
						listTxtUpload.add(fTmp.getAbsolutePath());
				}

			}

		}

		return listTxtUpload;
	}

	/**
	 * Loads the main tour data and the trace collection on a worker thread, then sends message 1,
	 * which starts startTour on the main thread.
	 */
	class SceneReadTask extends AsyncTask<Object, Object, Object> {
		protected Object doInBackground(Object[] params) {

			MyApp.getInstance().getMainTourData();

			TraceCollection.getInstance();

			handlerSceneLoading.sendEmptyMessage(1);

			return null;
		}
	}

}

/*
 * Main screen of the Wi-Fi signal enhancer. onCreate checks connectivity, offering a Wi-Fi
 * settings dialog if offline, and inflates the enhancer layout into the content frame. It wires
 * buttons to sharing and other screens and records launch times; when online it fetches update
 * info on a background thread and passes it to the main thread through a Handler. Every 2 seconds
 * a Timer thread reads the Wi-Fi RSSI, maps it to 0–100 and sends it to uiHandler, which fills the
 * bars with randomly offset values and advances the arc while the switch is on. Back, the close
 * button and onStop show a notification through NotificationHelper; onResume and onDestroy cancel
 * it.
 */
package com.norvara.wifimax;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvara.common.SharedPrefs;

import java.io.File;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MainActivity extends Activity {
	private static final String TAG = MainActivity.class.getSimpleName();

	private Button closeButton = null;

	private int cLevelCounter = 0;
	private int aLevelCounter = 0;
	/**
	 * Tracks the arc's max; uiHandler sets it to 100 on every online tick.
	 */
	private int maxCounter = 0;

	private TextView statusText;

	/**
	 * Arc progress in percent, 0–100. A value of 0 marks the start of a run; it is reset on loss
	 * of network and while the switch is off.
	 */
	private int progressValue = 0;

	private NumProgressBar cLevelProgress, aLevelProgress;

	private ArcProgressBar arcProgress;

	/**
	 * appEnabled mirrors the stored "app_switch" value. tipShown is re-armed at the start of each
	 * run and cleared after the completion toast, so that toast shows once per run.
	 */
	private boolean appEnabled = true;
	private boolean tipShown = true;

	FrameLayout contentFrame = null;

	/**
	 * Created on the main thread in onCreate, so handleMessage runs there; it receives the timer's
	 * level in msg.what.
	 */
	private Handler uiHandler;

	private TimerTask scanTask = null;
	/**
	 * Timer runs its tasks on its own background thread; it is cancelled in onDestroy and cannot
	 * be restarted after that.
	 */
	private Timer scanTimer = new Timer();
	private boolean busy = false;

	private int rssi;
	private WifiInfo wifiInfo = null;
	private WifiManager wifiManager = null;

	private ImageView switchButton;

	ConnectivityManager connectivityManager = null;

	boolean networkAvailable = false;

	/**
	 * Created lazily by whichever exit path runs first and shared, so onResume and onDestroy
	 * cancel the same notification.
	 */
	NotificationHelper exitHelper = null;

	/*
	 * 显示无网络对话框
	 */
	private void showNoNetworkDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("网络状态");
		builder.setMessage("无法访问网络,请检查!");
		builder.setPositiveButton("立即设置",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						// Above API 10 the public Wi-Fi settings action is used; on API 10 and
						// below the settings app's wireless screen is opened by explicit
						// component.
						if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
							intent = new Intent(
									android.provider.Settings.ACTION_WIFI_SETTINGS);
						} else {
							intent = new Intent();
							ComponentName component = new ComponentName(
									"com.android.settings",
									"com.android.settings.WirelessSettings");
							intent.setComponent(component);
							intent.setAction("android.intent.action.VIEW");
						}
						startActivity(intent);

					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		// TYPE_SYSTEM_ALERT windows need the SYSTEM_ALERT_WINDOW permission, and from API 26 normal
		// apps may not use them.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		// Not cancelable, so Back does not dismiss it; only the two buttons close it.
		dialog.setCancelable(false);
		// The search key is consumed. Other keys return false and get default handling.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		dialog.show();
	}

	/*
	 * 检查网络
	 */
	private boolean checkNetwork(boolean popDialog) {
		// True only when an active network exists and reports itself available. The dialog appears
		// only on failure with popDialog set; onCreate passes true once and each timer tick passes
		// false, so the dialog is not repeated.
		boolean result;
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo;
		if (connectivityManager.getActiveNetworkInfo() != null) {
			networkInfo = connectivityManager.getActiveNetworkInfo();
			result = networkInfo.isAvailable();
		} else {
			result = false;
		}

		if (!result && popDialog) {
			showNoNetworkDialog();
		}

		return result;
	}

	/*
	 * 数据分享
	 */
	public void share(String text, String imageFilePath) {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		if (imageFilePath != null && !imageFilePath.equals("")) {
			// 分享图片
			File file = new File(imageFilePath);
			if (file != null && file.exists() && file.isFile()) {
				intent.setType("image/*");
				Uri u = Uri.fromFile(file);
				intent.putExtra(Intent.EXTRA_STREAM, u);
			}
		} else {
			// 分享文本
			intent.setType("text/plain");
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, "分享到"));
	}

	/*
	 * 回退事件
	 */
	@Override
	public void onBackPressed() {
		// Back does not finish the activity: it shows the notification and moves the whole task to
		// the background, so the activity and its timer keep running.
		if (exitHelper == null) {
			exitHelper = new NotificationHelper(this);
		}
		exitHelper.showNotification();
		moveTaskToBack(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Checked once with the dialog; the result also decides below whether the update check
		// runs.
		networkAvailable = checkNetwork(true);



		contentFrame = (FrameLayout) findViewById(R.id.content);
		LayoutInflater inflater = getLayoutInflater();
		// With attachToRoot true, inflate returns the root, contentFrame, so the later
		// findViewById calls search the whole frame.
		View contentView = inflater.inflate(R.layout.fragment_wifi_enhancer,
				contentFrame, true);

		arcProgress = (ArcProgressBar) contentView
				.findViewById(R.id.progressbar);
		// Replaces the view's default angles with a full circle that starts at the bottom.
		arcProgress.setStartAngle(90);
		arcProgress.setEndAngle(450);

		statusText = (TextView) contentView.findViewById(R.id.running_step);

		cLevelProgress = (NumProgressBar) contentView
				.findViewById(R.id.clevel_progress);
		cLevelProgress.setProgressDrawable(getResources().getDrawable(
				R.drawable.bg_progress_green));

		aLevelProgress = (NumProgressBar) contentView
				.findViewById(R.id.alevel_progress);
		aLevelProgress.setProgressDrawable(getResources().getDrawable(
				R.drawable.bg_progress_orange));

		// share
		Button shareButton = (Button) contentView.findViewById(R.id.btn_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String sharedContent = "不必再担心网络太差了,一键WiFi信号增强器,快速提升上网速度 http://www.appsite.example/download/";
				share(sharedContent, null);
			}
		});

		// about
		ImageView aboutButton = (ImageView) contentView
				.findViewById(R.id.btn_about);
		aboutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						AboutActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});

		// wifi list
		Button wifilistButton = (Button) contentView
				.findViewById(R.id.btn_wifi_list);
		wifilistButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						WifiListActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});

		// wifi info
		Button wifidetailButton = (Button) contentView
				.findViewById(R.id.btn_wifi_detail);
		wifidetailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						WifiInfoActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});

		// Same as Back: notification, then the task goes to the background.
		closeButton = (Button) contentView.findViewById(R.id.id_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (exitHelper == null) {
					exitHelper = new NotificationHelper(MainActivity.this);
				}
				exitHelper.showNotification();
				moveTaskToBack(true);
			}
		});

		{
			// UpdateChecker
			// SharedPreferences使用
			prefs = MainActivity.this.getSharedPreferences(
					"user_info_xz", MODE_PRIVATE);
			// These keys live in a preferences file of their own, separate from the default
			// preferences SharedPrefs uses. An empty string means the key was never written, so
			// the first launch stores the current millisecond time once and keeps it.
			String firstTime = prefs.getString("firsttime", "");
			if (firstTime.equals("")) {
				firstTime = String.valueOf(System.currentTimeMillis());
				prefs.edit().putString("firsttime", firstTime).commit();
			}

			String thisTime = String.valueOf(System.currentTimeMillis());

			if (networkAvailable) {

				updateChecker = new UpdateChecker(MainActivity.this);

				// Same pattern: the first online launch stores the time, and later launches reuse
				// it.
				String update_tip_time = prefs.getString("update_tip_time", "");
				if (update_tip_time.equals("")) {
					update_tip_time = String.valueOf(System
							.currentTimeMillis());
					prefs.edit().putString("update_tip_time", update_tip_time)
							.commit();
				}
				int appversion = updateChecker
						.getVersionCode(MainActivity.this); // 代码版本号
				String systemversion = String.valueOf(android.os.Build.VERSION.SDK_INT);

				// The query carries the stored first-launch and tip times, the current time, the
				// app's version code and the SDK level.
				updateChecker.updateUrl = "http://update.appserver.example/com.norvara.wifimax/update.php"
						+ "?firsttime="
						+ firstTime
						+ "&thistime="
						+ thisTime
						+ "&update_tip_time="
						+ update_tip_time
						+ "&appversion="
						+ appversion
						+ "&systemversion=" + systemversion;

				// Created on the main thread, so checkUpdate receives the fetched text on the main
				// thread.
				Handler handler = new Handler() {

					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 0x00: {
							updateChecker.checkUpdate((String) msg.obj);
							break;
						}

						}
					}
				};

				// The fetch runs off the main thread; an empty result posts nothing, so
				// checkUpdate is skipped.
				Runnable runnable = new Runnable() {
					@Override
					public void run() {

						String ret = updateChecker.fetchUpdateInfo();
						if (ret.length() != 0) {
							handler.obtainMessage(0x00, ret).sendToTarget();
						}
					}

				};
				// The field starts null and onCreate runs once per instance, so each activity
				// instance starts at most one update thread.
				if (updateThread == null) {
					updateThread = new Thread(runnable);
					updateThread.start();
				}
			}
		}

		// prepare the permanent config
		appEnabled = true;
		// Each creation forces the switch on and stores "on", so an earlier "off" does not survive
		// a restart.
		SharedPrefs.putString(MainActivity.this, "app_switch", "on");

		switchButton = (ImageView) contentView.findViewById(R.id.app_switch);
		switchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A missing key reads as "off", so the click turns the switch on. The flag and
				// stored value flip together, and uiHandler acts on the change at the next tick.
				String value = SharedPrefs.getString(MainActivity.this,
						"app_switch", "off");
				if (value.equals("on")) {
					appEnabled = false;
					SharedPrefs.putString(MainActivity.this, "app_switch",
							"off");
					Toast.makeText(MainActivity.this, "已关闭增强", Toast.LENGTH_SHORT)
							.show();
					switchButton.setImageResource(R.drawable.selector_app_switch);
				} else {
					appEnabled = true;
					SharedPrefs.putString(MainActivity.this, "app_switch",
							"on");

					Toast.makeText(MainActivity.this, "正在准备启动增强器...",
							Toast.LENGTH_SHORT).show();
					switchButton.setImageResource(R.drawable.selector_app_switch_ok);
				}
			}
		});

		// 模拟进度效果
		Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					if (busy) {
						return;
					}
					busy = true;

					cLevelProgress.setProgress(++cLevelCounter);
					aLevelProgress.setProgress(++aLevelCounter);

					maxCounter += 1;
					if (arcProgress.getMax() != maxCounter) {
						arcProgress.setMax(maxCounter);
					}
					arcProgress.setProgress(++progressValue);

					if (progressValue >= 100) {
						statusText.setText("非常棒,已开启增强!");
					} else {
						statusText.setText("启动中 " + progressValue + " %");
					}

					long delay = new Random().nextInt(100) + 100;
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					busy = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		uiHandler = new Handler() {

			@SuppressLint("HandlerLeak")
			@Override
			public void handleMessage(Message msg) {

				// The timer can still post after finish() until onDestroy cancels it, so late
				// messages are dropped.
				if (isFinishing()) {
					return;
				}

				// Signal level from scanTask, already clamped to 0–100.
				final int value = msg.what;

				networkAvailable = checkNetwork(false);

				// Offline: all bars and progressValue go to 0, so the next online tick starts a
				// new run and shows the start toast again.
				if (!networkAvailable) {
					// clean the number
					cLevelProgress.setProgress(0);
					aLevelProgress.setProgress(0);
					progressValue = 0;
					arcProgress.setProgress(0);

					statusText.setText("网络无效!");
					switchButton.setImageResource(R.drawable.selector_app_switch);

					return;
				}

				// 模拟效果
				Random rand = new Random();

				// clevel sits 10–19 below the level and alevel 10–19 above it, both clamped to
				// 0–100. For example, level 60 with draws 4 and 7 gives clevel 46 and alevel 77;
				// level 95 with draw 9 gives alevel 114, clamped to 100.
				int clevel = value - 10 - rand.nextInt(10);
				if (clevel < 0) {
					clevel = 0;
				}
				if (clevel > 100) {
					clevel = 100;
				}

				int alevel = value + 10 + rand.nextInt(10);
				if (alevel < 0) {
					alevel = 0;
				}
				if (alevel > 100) {
					alevel = 100;
				}

				aLevelProgress.setProgress(alevel);

				// With max fixed at 100, progressValue maps directly to the arc's percent.
				maxCounter = 100;
				if (arcProgress.getMax() != maxCounter) {
					arcProgress.setMax(maxCounter);
				}

				// 现在打开app
				{
					// progressValue = 0 (刚开启)
					if (appEnabled) {
						// A run starts on the first tick after launch, after the switch is turned
						// on, or after reconnecting; it re-arms the completion toast.
						if (progressValue == 0) {
							tipShown = true;

							Toast.makeText(MainActivity.this, "正在运行,请稍等!",
									Toast.LENGTH_SHORT).show();
							switchButton
									.setImageResource(R.drawable.selector_app_switch_ok);
						}

						// Each tick adds 0–29, so reaching 100 takes at least four ticks (3 × 29 =
						// 87).
						int inc = rand.nextInt(30);
						progressValue += inc;

						if (progressValue > 100) {
							progressValue = 100;
						}
						arcProgress.setProgress(progressValue);

						// At 100 the completion toast shows once, and the first bar switches from
						// clevel to the higher alevel.
						if (progressValue >= 100) {

							if (tipShown) {
								Toast.makeText(MainActivity.this, "已增强信号",
										Toast.LENGTH_SHORT).show();
								switchButton
										.setImageResource(R.drawable.selector_app_switch_ok);

								tipShown = false;
							}

							cLevelProgress.setProgress(alevel);
							statusText.setText("非常棒,已开启增强!");
						} else {

							cLevelProgress.setProgress(clevel);
							statusText.setText("启动中 " + progressValue + " %");
						}
					} else {

						// Switch off: the arc is reset to 0, so turning the switch on starts a new
						// run.
						cLevelProgress.setProgress(clevel);

						progressValue = 0;
						arcProgress.setProgress(0);

						statusText.setText("点击按钮将启动增强!");
					}
					super.handleMessage(msg);
				}
			}
		};

		// Taken from the application context, so the service reference does not hold this
		// activity.
		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		scanTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread: it only reads Wi-Fi info and posts a message, and
				// uiHandler does all UI work.
				wifiInfo = wifiManager.getConnectionInfo();
				rssi = wifiInfo.getRssi();
				// RSSI is in dBm and usually negative: -55 gives 45, and -120 gives -20, clamped
				// to 0; any positive RSSI is clamped to 100.
				int level = 100 + rssi;

				if (level > 100) {
					level = 100;
				}
				if (level < 0) {
					level = 0;
				}

				Message msg = new Message();
				msg.what = level;
				uiHandler.sendMessage(msg);
			}
		};
		// First run after 500 ms, then every 2000 ms. At fixed rate, delayed runs are executed in
		// quick succession to catch up.
		scanTimer.scheduleAtFixedRate(scanTask, 500, 2000);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private Thread updateThread;
	private UpdateChecker updateChecker;
	private SharedPreferences prefs;

	@Override
	protected void onDestroy() {
		// Removes any notification left by an exit path. Cancelling the timer stops further scans;
		// a task already running finishes.
		if (exitHelper != null) {
			exitHelper.cancelNotification();
		}
		scanTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Home is handled like Back: notification, task to the background, and the event is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 没有替换掉系统按键事件
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			if (exitHelper == null) {
				exitHelper = new NotificationHelper(MainActivity.this);
			}
			exitHelper.showNotification();
			moveTaskToBack(true);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to the screen removes the notification shown when it was left; exitHelper
		// stays null until the first exit.
		if (exitHelper != null) {
			exitHelper.cancelNotification();
		}
	}

	@Override
	protected void onStop() {
		// Leaving the screen shows the notification; the task stays where it is, so a screen opened
		// from here stays in front.
		if (exitHelper == null) {
			exitHelper = new NotificationHelper(MainActivity.this);
		}
		// Back and the close button already show it before the task moves back; onStop shows it
		// again, and for any other way the screen is left.
		exitHelper.showNotification();
		super.onStop();
	}
}

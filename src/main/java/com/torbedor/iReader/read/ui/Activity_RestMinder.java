/*
 * Rest-reminder screen with a confirm button and a "do not remind" check box, using night-mode
 * drawables when the reading config asks for them. It logs both the display and the click with the
 * book name and id from the intent extras. Confirming with the box checked sets the rest-mind time
 * to 0 through ConfigChanger before finishing. A background thread and handler pair can also close
 * the screen after a timed countdown.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorLogger;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;

public class Activity_RestMinder extends Activity {

	private ImageView yesButton;
	private CheckBox noRemindCheckBox;
	private String bookName;
	private int bookId;
	public static final int REST_PROGRESSBAR_MAX = 100;
	public static final int REST_TIME = 5000;
	boolean unused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_restminder);
		noRemindCheckBox = (CheckBox) findViewById(R.id.restminder_no_id);
		yesButton = (ImageView) findViewById(R.id.yes_btn_id);
		yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// bookName and bookId are assigned later in onCreate but before any click is
				// dispatched, so the log gets the intent values. The third argument is "1" when
				// the box is checked and "2" otherwise.
				if (noRemindCheckBox.isChecked()) {
					ConfigChanger change = new ConfigChanger();
					change.restMindTimeTo(0);
				}
				BehaviorLogger.clickRestMinderKnow(bookName, bookId + "", noRemindCheckBox.isChecked() ? "1" : "2");
				finish();
			}
		});
		if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
			yesButton.setImageResource(R.drawable.remind_night_switch_0);
			noRemindCheckBox.setBackgroundResource(R.drawable.switch_remain_night_selector);
			ImageView cup = (ImageView) findViewById(R.id.rest_cup);
			cup.setImageResource(R.drawable.restreminder_cup_night);
			View bg = findViewById(R.id.bg_remain);
			bg.setBackgroundColor(APP.getResources().getColor(R.color.color_read_tip_night));
		}
		bookName = getIntent().getStringExtra("bname");
		bookId = getIntent().getIntExtra("bid", 0);
		BehaviorLogger.showRestMinder(bookName, bookId + "");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		switch (keyCode) {
		// Volume keys are consumed on both key down and key up, so they do nothing while this
		// screen is shown.
		case KeyEvent.KEYCODE_VOLUME_UP:
			processed = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			processed = true;
			break;
		default:
			processed = super.onKeyDown(keyCode, event);
			break;

		}
		return processed;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean processed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			processed = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			processed = true;
			break;
		default:
			processed = super.onKeyUp(keyCode, event);
			break;

		}
		return processed;

	}

	Thread restThread = new Thread() {
		@Override
		public void run() {
			// Counts down in steps of REST_TIME / REST_PROGRESSBAR_MAX, that is 5000 / 100 = 50 ms
			// per sleep, giving 100 ticks of message 452. An interrupted sleep skips the
			// decrement, so that tick is retried.
			int time = REST_TIME;
			while (time > 0) {
				try {
					Thread.currentThread().sleep(REST_TIME / REST_PROGRESSBAR_MAX);
					Message msg = new Message();
					msg.what = 452;
					msg.arg1 = 1;
					handler.sendMessage(msg);
					time -= REST_TIME / REST_PROGRESSBAR_MAX;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			try {
				Thread.currentThread().sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// After a 300 ms pause, message 453 tells the handler to finish the activity.
			handler.sendEmptyMessage(453);
		}
	};
	/**
	 * Built as a field, so it binds to the looper of the thread constructing the activity, and
	 * finish runs there rather than on restThread.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 452:
				int countedYet = msg.arg1;
				break;
			case 453:
				finish();
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		if (!unused) {
		}
	}

}

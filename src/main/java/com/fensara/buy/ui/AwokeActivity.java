/*
 * Alarm popup screen. On creation it reads the message and alarm id from the intent, starts a
 * repeating vibration and, if a ring Uri is configured, loops that sound on the ring stream. It
 * then shows a dialog that cannot be dismissed any other way. Its confirm button stops the
 * vibration and sound, marks the stored alarm as triggered and closes the screen.
 */
package com.fensara.buy.ui;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;

import com.norsato.tern.util.Misc;
import com.fensara.buy.R;
import com.fensara.buy.system.Awoker;

/**
 * 闹钟显示窗口
 * 
 */
public class AwokeActivity extends BaseActivity {
	/**
	 * Values are wait/on/off durations in milliseconds, starting with a 300 ms wait before the
	 * first buzz.
	 */
	long[] pattern = { 300, 100, 300, 100, 300 };
	Vibrator m_Vbr;
	private String m_Ringuri;
	private MediaPlayer alarmMusic;
	private String m_Aid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String msg = getIntent().getStringExtra("msg");
		m_Aid = Misc.toString(intent.getStringExtra("aid"));
		// 振动
		m_Vbr = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		// A repeat index of 1 loops the pattern from the first 100 ms buzz, so it keeps running
		// until cancel() in the dialog.
		m_Vbr.vibrate(pattern, 1);
		m_Ringuri = m_SystemService.getRingUri();
		if (!Misc.isEmpty(m_Ringuri)) {
			try {
				if (alarmMusic != null) {
					alarmMusic.release();
					alarmMusic = null;
				}
				alarmMusic = new MediaPlayer();
				alarmMusic.setAudioStreamType(AudioManager.STREAM_RING);
				// Keeps the CPU awake while the sound plays.
				alarmMusic.setWakeMode(getApplicationContext(),
						PowerManager.PARTIAL_WAKE_LOCK);
				alarmMusic.setDataSource(getApplicationContext(),
						Uri.parse(m_Ringuri));
				alarmMusic.prepare();
				// Looping keeps the ring going until the confirm button stops it.
				alarmMusic.setLooping(true);
				alarmMusic.start();
			} catch (Exception e) {
				// Any setup failure only shows a message; the vibration and the dialog still go
				// ahead.
				showmsg("初始化闹铃失败");
			}
		}
		AlertDialog.Builder bd = new AlertDialog.Builder(this)
				.setTitle("闹钟");
		bd.setMessage(msg);
		bd.setPositiveButton(R.string.enter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_Vbr.cancel();
						if (!Misc.isEmpty(m_Ringuri)) {
							alarmMusic.stop();
							alarmMusic.release();
						}
						markTriggered();
						finish();
					}
				});
		// With cancel disabled, the back key cannot close the dialog, so the confirm button is the
		// only path that stops the alarm and marks it.
		bd.setCancelable(false);
		bd.show();
	}

	// 将闹钟标记为已触发
	private void markTriggered() {
		// Looks up the alarm by the id taken from the intent. If there is no match, nothing is
		// marked.
		m_Aworker = (Awoker) m_DataSource.getPersister(Awoker.class).get(
				m_Aid);
		if (m_Aworker != null) {
			m_Aworker.setTriggered(true);
			// The record is stamped after the triggered flag is set, and then written out by
			// flush().
			m_Aworker.markTimestamp();
			m_Aworker.flush();
		}
	}

	private Awoker m_Aworker;
}

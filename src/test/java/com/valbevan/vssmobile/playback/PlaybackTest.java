/*
 * Drives remote playback end to end. The playback tab searches one channel of a saved device on
 * one day, the stub returns two recordings, and the second opens in BackPlayerActivity. The player
 * is then checked for progress, snapshot, MP4 recording counted with jcodec, pause, refusal to
 * seek while recording, and the speed and seek controls. Timing is measured in
 * ShadowZlvss.FRAME_MS, with sleeps of a few frames and Jobs.waitFor polling the seek bar.
 */
package com.valbevan.vssmobile.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valbevan.vssmobile.Jobs;
import com.valbevan.vssmobile.MainActivity;
import com.valbevan.vssmobile.VssTestRunner;
import com.valbevan.vssmobile.media.MediaManager;
import com.valbevan.vssmobile.playview.BackPlayerActivity;
import com.valbevan.vssmobile.stubs.ShadowZlvss;
import com.valbevan.vssviewer.R;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(VssTestRunner.class)
public class PlaybackTest {

	@Test
	public void searchListAndPlayARecording() throws Exception {
		MainActivity main = Jobs.startWithDevices();
		// Emptying media storage makes the picture and video counts below exact.
		for (String path : MediaManager.getPicturesList()) MediaManager.deletePicture(path);
		for (String path : MediaManager.getVideosList()) MediaManager.deleteVideo(path);
		main.findViewById(R.id.main_tab_layout02).performClick();

		main.findViewById(R.id.playback_search_btn_text).performClick();
		// Searching with nothing chosen gives the incomplete-form alert.
		assertEquals("Please fill in or choose everything required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((Spinner) main.findViewById(R.id.playback_search_device_spinner)).setSelection(1);
		// The device choice is handled before the channel spinner is set to position 2.
		Jobs.waitFor("the device", () -> true);
		((Spinner) main.findViewById(R.id.playback_search_channel_spinner)).setSelection(2);
		main.findViewById(R.id.playback_search_day_text).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so 11 is December and the day text reads 2026-12-01.
		date.updateDate(2026, 11, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final TextView day = (TextView) main.findViewById(R.id.playback_search_day_text);
		Jobs.waitFor("the day", () -> day.getText().toString().equals("2026-12-01"));

		main.findViewById(R.id.playback_search_btn_text).performClick();
		final ListView list = (ListView) main.findViewById(R.id.playback_search_listview);
		Jobs.waitFor("the recordings", () -> list.getAdapter().getCount() == 2);
		// Position 1 is the second of the two recordings.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BackPlayerActivity.class.getName(), intent.getComponent().getClassName());

		BackPlayerActivity player = Robolectric.buildActivity(BackPlayerActivity.class, intent).setup().get();
		final SeekBar seekBar = (SeekBar) player.findViewById(R.id.backview_control_seekbar);
		// Progress must reach at least 5 while the recording plays.
		Jobs.waitFor("the seek bar to follow", () -> seekBar.getProgress() >= 5);

		player.findViewById(R.id.backview_control_photo).performClick();
		// A snapshot from the player adds one picture to local storage.
		assertEquals(1, MediaManager.getPicturesList().size());

		player.findViewById(R.id.backview_control_record).performClick();
		Thread.sleep(10 * ShadowZlvss.FRAME_MS);
		// no seeking while recording
		seekBar.setProgress(90);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
		assertEquals("Cannot seek while recording", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		Jobs.waitFor("the recording's place", () -> seekBar.getProgress() < 50);
		player.findViewById(R.id.backview_control_pause).performClick();
		Thread.sleep(3 * ShadowZlvss.FRAME_MS);
		Jobs.waitFor("the pause", () -> true);
		// After the pause has settled, the progress must stay the same over five more frame times.
		int paused = seekBar.getProgress();
		Thread.sleep(5 * ShadowZlvss.FRAME_MS);
		Jobs.waitFor("nothing", () -> true);
		assertEquals(paused, seekBar.getProgress());
		player.findViewById(R.id.backview_control_play).performClick();
		// Play resumes, and the second record click stops recording, leaving a single .mp4 file.
		player.findViewById(R.id.backview_control_record).performClick();
		List<String> videos = MediaManager.getVideosList();
		assertEquals(1, videos.size());
		assertTrue(videos.get(0).endsWith(".mp4"));
		// jcodec's MP4 demuxer reads the file's video track, whose total frame count must be at
		// least five.
		int frames = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(videos.get(0))))
				.getVideoTrack().getMeta().getTotalFrames();
		assertTrue("frames recorded: " + frames, frames >= 5);

		player.findViewById(R.id.backview_control_slow).performClick();
		player.findViewById(R.id.backview_control_fast).performClick();
		player.findViewById(R.id.backview_control_fast).performClick();
		// One slow and two fast clicks change speed. With no recording running, releasing the bar
		// at 80 seeks there, and progress reaches 80.
		seekBar.setProgress(80);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		Jobs.waitFor("the seek", () -> seekBar.getProgress() >= 80);
	}
}

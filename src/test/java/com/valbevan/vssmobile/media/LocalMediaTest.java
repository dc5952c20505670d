/*
 * Tests the local album and local videos screens reached from the media item of the More tab. Each
 * test starts with fresh databases, deletes every stored picture and video through MediaManager,
 * and opens MediaActivity. open(item) clicks a media row and returns the intent it recorded, which
 * the test builds into the next activity. Snapshots and recordings are made directly through
 * MediaManager, so the screens only list, show and delete them.
 */
package com.valbevan.vssmobile.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valbevan.vssmobile.Jobs;
import com.valbevan.vssmobile.MainActivity;
import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.VssTestRunner;
import com.valbevan.vssmobile.more.MediaActivity;
import com.valbevan.vssmobile.stubs.ShadowZlvss;
import com.valbevan.vssviewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(VssTestRunner.class)
public class LocalMediaTest {
	private MediaActivity media;

	@Before
	public void openMedia() {
		Jobs.freshDatabases();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Emptying storage first keeps the counts below exact whatever was saved before.
		for (String path : MediaManager.getPicturesList()) MediaManager.deletePicture(path);
		for (String path : MediaManager.getVideosList()) MediaManager.deleteVideo(path);
		main.findViewById(R.id.main_tab_layout04).performClick();
		ListView more = (ListView) main.findViewById(R.id.more_listview);
		more.performItemClick(null, 0, 0);
		// Robolectric records the start, so MediaActivity is built from the recorded intent.
		media = Robolectric.buildActivity(MediaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private Intent open(int item) {
		((ListView) media.findViewById(R.id.media_listview)).performItemClick(null, item, 0);
		return shadowOf(media).getNextStartedActivity();
	}

	/**
	 * Presses the positive button of the newest AlertDialog, then idles the looper so the deletion
	 * has run before the asserts.
	 */
	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void albumShowsViewsAndDeletesSnapshots() throws Exception {
		MediaManager.savePicture(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
		// The sleep puts the two saves more than a second apart; the album is expected to list two
		// items.
		Thread.sleep(1100);
		MediaManager.savePicture(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
		LocalAlbumActivity album = Robolectric.buildActivity(LocalAlbumActivity.class, open(0)).setup().get();
		GridView grid = (GridView) album.findViewById(R.id.localalbum_gridview);
		assertEquals(2, grid.getAdapter().getCount());

		// Clicking item 1 switches to the gallery view, where the right navigation button reads
		// "All".
		grid.performItemClick(null, 1, 1);
		assertEquals(View.VISIBLE, album.findViewById(R.id.localalbum_gallery_view).getVisibility());
		Button right = ((UINavigationBar) album.findViewById(R.id.navigation_localalbum)).getBtn_right();
		assertEquals("All", right.getText().toString());

		List<String> before = MediaManager.getPicturesList();
		album.findViewById(R.id.localalbum_deleteitem).performClick();
		confirm();
		List<String> after = MediaManager.getPicturesList();
		assertEquals(1, after.size());
		// Deleting from the gallery removes the shown picture, so the one left is the list's first
		// entry from before.
		assertEquals(before.get(0), after.get(0));
	}

	@Test
	public void videosAreListedPlayedAndDeleted() throws Exception {
		// Five green frames at the stub's size, each passed with 10 as the last argument, are
		// recorded between start and stop, giving one video file.
		MediaManager.startRecord();
		byte[] frame = ShadowZlvss.frameOf(0x00ff00);
		for (int i = 0; i < 5; i++) {
			MediaManager.pushRecordData(frame, frame.length, ShadowZlvss.WIDTH, ShadowZlvss.HEIGHT, 10);
		}
		MediaManager.stopRecord();
		String path = MediaManager.getVideosList().get(0);

		LocalVideosActivity videos = Robolectric.buildActivity(LocalVideosActivity.class, open(1)).setup().get();
		ListView list = (ListView) videos.findViewById(R.id.localvideos_listview);
		assertEquals(1, list.getAdapter().getCount());
		TextView label = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.cell_singleline_textview);
		// The row label is the last 18 characters of the file path.
		assertEquals(path.substring(path.length() - 18), label.getText().toString());

		list.performItemClick(null, 0, 0);
		PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, shadowOf(videos).getNextStartedActivity()).setup().get();
		VideoView view = (VideoView) player.findViewById(R.id.playvideo_videoview);
		assertEquals(path, shadowOf(view).getVideoPath());
		// The player takes the path from the intent and is already playing once set up.
		assertEquals(true, view.isPlaying());

		AdapterView.OnItemLongClickListener longClick = list.getOnItemLongClickListener();
		// The long-press listener is called directly; returning true means the press is consumed.
		// The confirm dialog it raises then deletes both the file and the row.
		assertTrue("the long press is taken, no click follows", longClick.onItemLongClick(list, null, 0, 0));
		confirm();
		assertEquals(0, MediaManager.getVideosList().size());
		assertEquals(0, list.getAdapter().getCount());
	}
}

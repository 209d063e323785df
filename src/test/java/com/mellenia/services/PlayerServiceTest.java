/*
 * Robolectric test that drives the player service only through its binder interface: it sets a raw
 * resource, starts, checks the state and duration, stops, then starts again. The media info
 * provider gives any non-empty data source a 1000 ms duration and none to the empty path, so the
 * resource the service loads reports a 1000 ms duration.
 */
package com.mellenia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mellenia.backup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

	@Test
	public void playsARawResourceThroughItsBinder() throws Exception {
		// Every sound lasts one second; an empty path is no sound, as on a phone.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(""))
				? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
		PlayerService service = Robolectric.setupService(PlayerService.class);
		IPlayerService player = IPlayerService.Stub.asInterface(service.onBind(new Intent()));

		player.setRawResourceFd(R.raw.click);
		player.startPlayer();
		assertTrue(player.isServiceRunning());
		assertTrue(player.isPlaying());
		// 1000 is the duration the media info provider gives the source.
		assertEquals(1000, player.getDuration());

		// Stopped and started again, it plays the same sound.
		player.stopPlayer();
		assertFalse(player.isPlaying());
		// Playing again after a stop shows the player was left able to restart with the same
		// resource.
		player.startPlayer();
		assertTrue(player.isPlaying());
	}
}

/*
 * Plays one MIDI resource at a time through a single MMAPI Player. play first calls stop if a tune
 * is still marked as playing, then builds a new player from the stream openStream picks for the
 * id. It sets the loop count, realizes and prefetches the player, sets the volume from the
 * canvas's soundMode and starts it. The stopped flag tracks whether stop must run before the next
 * play.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
	public Player player;
	public GameCanvas game;
	/**
	 * Starts true so the first play skips stop; play sets it false and stop sets it back to true.
	 */
	public boolean stopped = true;

	public MidiPlayer(GameCanvas game) {
		this.game = game;
	}

	public final void play(byte id) {
		if (!this.stopped) { // stop playing current sound
			this.stop();
		}
		try {
			try {
				this.stopped = false;
				this.player = null;
				this.player = Manager.createPlayer(this.openStream(id), "audio/midi");
				// A loop count of -1 repeats without end, so ids 0 and 3 loop until stopped and
				// every other id plays once.
				if (id == 0 || id == 3) {
					this.player.setLoopCount(-1);
				} else {
					this.player.setLoopCount(1);
				}
				this.player.realize();
				this.player.prefetch();
				VolumeControl volume = (VolumeControl)this.player.getControl("VolumeControl");
				// The level runs 0 to 100, so soundMode 0 mutes, 1 gives 33 and 3 gives 99.
				volume.setLevel(this.game.soundMode * 33);
			}
			catch (MediaException me) {
				me.printStackTrace();
			}
			// start sits outside the inner try, so it still runs after a MediaException; the outer
			// catch then absorbs any failure from start.
			this.player.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private InputStream openStream(int id) {
		InputStream stream = null;
		try {
			switch (id) {
				case 0: {
					stream = this.getClass().getResourceAsStream("/menu.mid");
					break;
				}
				case 3: {
					stream = this.getClass().getResourceAsStream("/timer.mid");
					break;
				}
				case 4: {
					stream = this.getClass().getResourceAsStream("/win.mid");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return stream;
	}

	public final void stop() {
		try {
			// stop, deallocate and close run in that order to free the device; the state check
			// skips a player that is already closed.
			if (this.player != null && this.player.getState() != Player.CLOSED) {
				this.player.stop();
				this.player.deallocate();
				this.player.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		this.stopped = true;
	}
}

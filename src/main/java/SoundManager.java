import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's tracks through MMAPI from sound files in the jar. Slots 0 to 5 hold the menu
 * music, the round music, the won mission, the lost round, a menu move and select or pause; the
 * other six of the twelve slots stay empty.
 */
public final class SoundManager
{

public boolean enabled = true;
/**
 * Slots 6 to 11 stay null, so playing them is silent. A slot of 12 or more throws.
 */
private final Player[] players = new Player[12];
private static final String[] tracks = {"/Menu.wav", "/Round.wav", "/Won.wav", "/Lost.wav", "/Move.wav", "/Select.wav"};

public final void init()
{
  for (int i = 0; i < tracks.length; i++)
  {
	// A track that can't be opened (no sound device, say) leaves its slot empty and silent.
	try
	{
	  players[i] = Manager.createPlayer(getClass().getResourceAsStream(tracks[i]), "audio/x-wav");
	  // Realizing here moves the loading out of play.
	  players[i].realize();
	}
	catch (Exception e){}
  }
}

/**
 * Every caller passes 1 as the third argument, which changes nothing here. A loop count of 0 or 1
 * plays the track once, as a player does by default; only the round music repeats.
 */
public final void play(int slot, int volume, int unused, int loopCount) throws MediaException
{
  if (!enabled || (players[slot] == null)) return;
  // Stopping and rewinding first makes a replay start from the top, even while the track still
  // plays.
  players[slot].stop();
  players[slot].setMediaTime(0);
  if (loopCount > 1) players[slot].setLoopCount(loopCount);
  setVolume(slot, volume);
  players[slot].start();
}

public final void setVolume(int slot, int level) throws MediaException
{
  if (players[slot] == null) return;
  VolumeControl control = (VolumeControl) players[slot].getControl("VolumeControl");
  if (control != null) control.setLevel(level);
  // Volume 0 silences the slot even where the player has no volume control.
  if (level == 0) players[slot].stop();
}

}

/*
 * Plays sound effects and music on a background thread. queueSound and cancelPending write one
 * pending request under pendingLock, and run polls every 20 ms and starts it. Players are cached
 * in slots keyed by sound id: loadPlayer creates and prefetches one from the game's stream or a
 * bundled resource, and releasePlayer stops and frees it. The thread is its own listener and
 * releases a player at end of media when its slot is flagged. A new sound starts only when no
 * cached player is in any state other than prefetched.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayerThread extends Thread implements PlayerListener {
  boolean stopped = false;

  Dice dice;

  /*-1 means nothing is queued*/
  private int pendingSoundId = -1;
  private int pendingGroup = -1; /*0=sfx, 1 and above=music*/
  private int pendingLoopCount = 1;
  private boolean pendingPlayOnce = false;

  Object pendingLock = new Object();

  Player[] players;
  short[] soundIds;
  /*when set, the player is released once it reaches the end of its media*/
  boolean[] releaseAtEnd;
  short nextSlot;
  Object playersLock = new Object();

  public SoundPlayerThread(Dice dice) throws IOException {
    this.dice = dice;

    // The slot count is read from dice; each sound id keeps one slot for its lifetime.
    int count = dice.getValue(5034);
    players = new Player[count];
    soundIds = new short[count];
    releaseAtEnd = new boolean[count];
  }

  public void run() {
    while(!stopped) {
      // The id is read outside the lock and the request is consumed inside it; a later queueSound
      // simply overwrites one that has not been consumed.
      if(pendingSoundId != -1) {
        synchronized(pendingLock) {
          startPlayer(pendingGroup,pendingSoundId,
                      pendingLoopCount,pendingPlayOnce);
          pendingGroup = -1;
          pendingSoundId = -1;
        }
      }
      try {
        /*poll for queued sounds every 20 ms*/
        Thread.sleep(20L);
      } catch(Exception e) {}
    }
  }

  public void queueSound(int group,int id) {
    synchronized(pendingLock) {
      this.pendingGroup = group;
      /*the id of the sound to play*/
      this.pendingSoundId = id;
      pendingLoopCount = 1;
      pendingPlayOnce = false;
    }
  }

  public void cancelPending() {
    synchronized(pendingLock) {
      pendingGroup = -1;
      pendingSoundId = -1;
      pendingLoopCount = -1;
      pendingPlayOnce = false;
    }
  }

  private void startPlayer(int group,int soundId,int loopCount,
                           boolean playOnce) {
    if((group == 0&&!dice.sfxEnabled)||
       (group >= 1&&!dice.musicEnabled)) return;

    try {
      int slot = loadPlayer(soundId);

      // Loading happens first, so a sound is cached and prefetched even when playback is skipped
      // because another player is busy.
      if(isAnyPlaying()) return;

      releaseAtEnd[slot] = playOnce;
      players[slot].setLoopCount(loopCount);
      players[slot].start();
    } catch(Exception e) {}
  }

  public boolean isAnyPlaying() {
    synchronized(playersLock) {
      for(int n=0;n<players.length;n++) {
        if(players[n]!=null&&
            players[n].getState()!=Player.PREFETCHED)
          return true;
      }
    }

    return false;
  }

  public void playerUpdate(Player player,String event,Object data) {
    if(event.equals(PlayerListener.END_OF_MEDIA)) {
      int slot = 0;

      while(slot<players.length&&players[slot]!=player) slot++;

      if(slot<players.length&&releaseAtEnd[slot]) {
        releaseAtEnd[slot] = false;
        releasePlayer(soundIds[slot]);
      }
    }
  }

  private int findSlot(int soundId) {
    int slot = 0;

    while(slot<soundIds.length&&soundIds[slot]!=soundId) slot++;

    if(slot<soundIds.length) return slot;

    return -1;
  }

  public int loadPlayer(int soundId) throws MediaException,IOException {
    InputStream is;

    int slot = findSlot(soundId);

    if(slot==-1) {
      /*a new sound takes the next free slot*/
      slot = nextSlot++;
      soundIds[slot] = (short)soundId;
    } else if(players[slot]!=null) {
      players[slot].prefetch();
      return slot;
    }

    is = Dice.openSound(soundId);

    int format = 0;
    if(is==null) {
      /*fall back to a bundled resource, trying each extension in turn*/
      String ext [] = {"mid","wav","mmf","spf","mp3"};

      for(int n=0;n<ext.length;n++) {
        String resPath = "/_"+Integer.toHexString(soundId).toUpperCase()+
                         "."+ext[n];

        is = getClass().getResourceAsStream(resPath);

        if(is!=null) {
          format = n;
          break;
        }
      }

      if(is==null) throw new IOException("sound not found! (/_"+
                                           Integer.toHexString(soundId).toUpperCase()+
                                           ".)");
    } else {
      // The game's format code, less 3, indexes cType.
      format = dice.getSoundFormat()-3;
    }

    String[] cType =
      {"audio/midi","audio/x-wav","audio/mmf","audio/x-smaf","audio/mp3"};
    players[slot] = Manager.createPlayer(is,cType[format]);

    players[slot].addPlayerListener(this);

    players[slot].prefetch();

    return slot;
  }

  /**
   * Only the player is freed; the slot stays bound to its id, so a later loadPlayer rebuilds it
   * there.
   */
  public void releasePlayer(int soundId) {
    int slot = findSlot(soundId);

    if(slot!=-1) {
      try {
        players[slot].stop();
        players[slot].deallocate();
        players[slot].close();
        players[slot] = null;
      } catch(Exception e) {}
    }
  }
}

/*
 * Plays a fixed set of MMAPI Players built from byte chunks in a SceneCache and keeps them in step
 * with pausing. init sizes the per-player arrays, and load creates, realizes and prefetches each
 * player and fetches its VolumeControl. Until load succeeds, play, stopPlayer, resumeAll and the
 * muting pass do nothing. The inherited state field tracks the controller: play and resumeAll set
 * 2, pause asks for 3, and the next tick mutes started players and moves to 4. A player that fails
 * to start is marked 10 and its bit is set in pendingErrors, so tick retries it.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends BaseController implements PlayerListener {
   private SceneCache store;
   private Player[] players;
   // per-player codes: 7 stopped, 8 looping, 9 muted while paused, 10 failed to start
   private int[] states;
   /**
    * Holds each player's format index from load; startPlayer sleeps 75 ms after starting a player
    * whose index is 1, the MIDI entry.
    */
   private int[] delays;
   private int[] loopCounts;
   private int count;
   private boolean ready;
   private VolumeControl[] controls;
   /**
    * load indexes this by the second value of each entry pair, so format indices must stay within
    * 0..3.
    */
   private static final String[] mimeTypes = new String[]{"audio/amr", "audio/midi", "audio/mpeg", "audio/x-wav"};
   private int[] volumes;
   /**
    * One bit per failed player index, for example 8 for index 3; it is static, so all instances
    * share it.
    */
   private static int pendingErrors;

   public SoundPlayer() {
      this.state = 0;
   }

   public final int init(SceneCache pack, int playerCount) {
      this.count = playerCount;
      this.players = new Player[this.count];
      this.controls = new VolumeControl[this.count];
      this.states = new int[this.count];

      for(int index = 0; index < this.states.length; ++index) {
         this.states[index] = 7;
      }

      this.delays = new int[this.count];
      this.loopCounts = new int[this.count];
      this.volumes = new int[this.count];
      this.store = pack;
      this.state = 4;
      this.ready = false;
      return 0;
   }

   /**
    * entries holds pairs of resource id and format index; for example {a, 1, b, 3} gives a MIDI
    * player at slot 0 and a WAV player at slot 1. It must hold whole pairs and no more pairs than
    * init's playerCount, or the reads go out of bounds.
    */
   public final int load(long[] entries) {
      int entry = 0;

      for(int index = 0; entry < entries.length; ++index) {
         this.delays[index] = (int)entries[entry + 1];
         String mimeType = mimeTypes[this.delays[index]];

         try {
            ByteChunk resource = this.store.getByteChunk(entries[entry]);
            this.players[index] = Manager.createPlayer(new ByteArrayInputStream(resource.data, resource.offset, resource.length), mimeType);
         } catch (Exception e) {
            this.closeAll();
            this.players = null;
            return -1;
         }

         try {
            this.players[index].realize();
         } catch (Exception e) {
            this.closeAll();
            return -1;
         }

         try {
            this.players[index].prefetch();
         } catch (Exception e) {
            this.closeAll();
            return -1;
         }

         try {
            this.controls[index] = (VolumeControl)((Controllable)this.players[index]).getControl("VolumeControl");
            entry += 2;
         } catch (Exception e) {
            this.closeAll();
            return -1;
         }
      }

      this.ready = true;
      return 0;
   }

   /**
    * While playing, retries failed players; in state 3, carries out a pause requested earlier.
    */
   public final int tick() {
      switch(this.state) {
      case 2:
         if(pendingErrors > 0) {
            for(int index = 0; index < this.count; ++index) {
               if(this.states[index] == 10) {
                  // Resetting to 7 first lets the check below tell a clean start from a new
                  // failure, which sets 10 again; a clean retry is marked looping as 8.
                  this.states[index] = 7;
                  this.startPlayer(index);
                  if(this.states[index] == 7) {
                     this.states[index] = 8;
                  }
               }
            }
         }
         break;
      case 3:
         // A pause mutes started players rather than stopping them, so resumeAll can bring them
         // back mid-sound.
         this.muteAll();
         this.state = 4;
      }

      return 0;
   }

   /**
    * Player state 100 is UNREALIZED and 400 is STARTED. A player that is already started is left
    * alone; any other is rewound to media time 0, given its loop count and volume, and started.
    */
   private void startPlayer(int index) {
      Player player = this.players[index];

      try {
         if(player != null) {
            if(player.getState() == 100) {
               player.realize();
               player.prefetch();
            }

            if(player.getState() != 400) {
               Thread.sleep(0L);
               player.setLoopCount(this.loopCounts[index]);
               player.setMediaTime(0L);
               if(this.controls[index] != null) {
                  this.controls[index].setMute(false);
                  this.controls[index].setLevel(this.volumes[index]);
               }

               // Only looping players get the listener, so playerUpdate restarts only them at end
               // of media.
               if(this.states[index] == 8) {
                  this.players[index].addPlayerListener(this);
               }

               player.start();
               if(this.delays[index] == 1) {
                  Thread.sleep(75L);
               }
            }

            return;
         }
      } catch (Exception e) {
         this.states[index] = 10;
         pendingErrors = 1 << index | pendingErrors;
         return;
      }

   }

   public final boolean isPlaying(int index) {
      return this.players[index].getState() == 400;
   }

   public final void play(int index, int volume, int loops) {
      this.state = 2;
      if(this.ready) {
         Player player;
         if((player = this.players[index]) != null) {
            try {
               if(player.getState() != 400) {
                  this.loopCounts[index] = loops;
                  this.volumes[index] = volume;
                  // Loop counts of -1, 0 or above 1 mark the player as looping (8); a count of 1
                  // leaves its previous code unchanged.
                  if(loops == -1 || loops == 0 || loops > 1) {
                     this.states[index] = 8;
                  }

                  this.startPlayer(index);
               }

            } catch (Exception e) {
               return;
            }
         }
      }
   }

   public final void playerUpdate(Player player, String event, Object eventData) {
      try {
         // For END_OF_MEDIA the event data is the media time in microseconds. A looping player
         // that ran at least 8000 of them is rewound and started again, but only while the
         // controller is in state 2.
         if("endOfMedia".equals(event) && this.state == 2 && ((Long)eventData).longValue() >= 8000L) {
            player.setMediaTime(0L);
            player.start();
            Thread.sleep(75L);
         }
      } catch (Exception e) {
         ;
      }

   }

   public final void stopPlayer(int index) {
      if(this.ready && this.players[index] != null) {
         try {
            this.players[index].stop();
            this.states[index] = 7;
         } catch (Exception e) {
            ;
         }

      }
   }

   private final void muteAll() {
      if(this.ready) {
         for(int index = 0; index < this.count; ++index) {
            Player player = this.players[index];
            VolumeControl control = this.controls[index];
            // load fills players in index order, so the first empty slot ends the loop.
            if(player == null) {
               return;
            }

            try {
               if(player.getState() == 400) {
                  if(control != null) {
                     control.setMute(true);
                  }

                  // Only looping players become 9, which tells resumeAll which ones to unmute.
                  if(this.states[index] == 8) {
                     this.states[index] = 9;
                  }
               }
            } catch (Exception e) {
               ;
            }
         }
      }

   }

   private final void closeAll() {
      for(int index = 0; this.players != null && index < this.count; ++index) {
         if(this.players[index] != null) {
            this.players[index].close();
         }
      }

   }

   public final void pause() {
      if(this.state == 2) {
         this.state = 3;
      }

   }

   /**
    * Sets state 2 at once, so a pause still waiting for tick is cancelled. Players muted by
    * muteAll are unmuted if still started and marked looping again, and a failure here queues them
    * for retry.
    */
   public final void resumeAll() {
      this.state = 2;
      if(this.ready) {
         for(int index = 0; index < this.count; ++index) {
            Player player = this.players[index];
            VolumeControl control = this.controls[index];
            if(player != null) {
               try {
                  if(this.states[index] == 9) {
                     if(player.getState() == 400 && control != null) {
                        control.setMute(false);
                     }

                     this.states[index] = 8;
                  }
               } catch (Exception e) {
                  this.states[index] = 10;
                  pendingErrors = 1 << index | pendingErrors;
               }
            }
         }
      }

   }

   /**
    * Mutes first only when init gave a nonzero count, then closes every player and returns to
    * state 0; init and load must run again before reuse.
    */
   public final int release() {
      if(this.count != 0) {
         this.muteAll();
      }

      this.closeAll();
      this.players = null;
      this.states = null;
      this.delays = null;
      this.loopCounts = null;
      this.volumes = null;
      this.controls = null;
      this.state = 0;
      return 0;
   }
}

package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
   private Player player = null;
   public String resourcePath;
   private VolumeControl volumeControl = null;
   public int volume;

   public final void play(String path) {
      // Any previous player is closed first, so only one player exists at a time.
      this.release();

      try {
         this.resourcePath = path;
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
         // Only a player that is not CLOSED is realized and prefetched. All failures are
         // swallowed, which can leave player null.
         if (this.player != null && this.player.getState() != Player.CLOSED) {
            this.player.realize();
            this.player.prefetch();
         }

         this.applyVolume();
      } catch (Exception e) {
      }

   }

   public final void applyVolume() {
      if (this.player != null) {
         this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
         // Scales volume to VolumeControl's 0-100 range. For example, a volume of 4 gives a level
         // of 100.
         this.volumeControl.setLevel(this.volume * 25);
      }

   }

   public final void startLoop() {
      // A volume of zero releases the player instead of muting it. replay then cannot restart it,
      // because player is null.
      if (this.volume <= 0) {
         this.release();
      } else {
         try {
            // Only a PREFETCHED player is started. A loop count of -1 repeats it
            // indefinitely.
            if (this.player != null && this.player.getState() == Player.PREFETCHED) {
               this.player.setLoopCount(-1);
               this.player.start();
            }
         } catch (Exception e) {
         }
      }
   }

   public final void stop() {
      try {
         if (this.player != null && this.player.getState() == Player.STARTED) {
            this.player.stop();
         }
      } catch (Exception e) {
      }
   }

   public final void release() {
      if (this.player != null) {
         this.player.close();
         this.player = null;
         System.gc();
         this.resourcePath = null;
      }

   }

   public final void replay() {
      // Recreates the player from the stored path whenever it is not STARTED.
      if (this.player != null && this.player.getState() != Player.STARTED && this.volume > 0) {
         System.out.println("do create music");
         this.play(this.resourcePath);
      }
   }
}

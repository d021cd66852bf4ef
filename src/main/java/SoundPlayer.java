/*
 * Restarts one of several players with a loop count, as a Runnable so it can run on another
 * thread; players, index and loops must be set before run.
 */
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
    public Player[] players;
    public Player current;
    public int index;
    public int loops;
    
    public final void stopCurrent() {
        try {
            if (current == null) {
                return;
            }
            // Only a running player is stopped.
            if (current.getState() == Player.STARTED) {
                current.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void run() {
        try {
            current = players[index];
            // A started player is stopped first because setLoopCount is not allowed while it is
            // started; a failed stop is ignored.
            try {
                if (players[index].getState() == Player.STARTED) {
                    players[index].stop();
                }
            } catch (Exception e) {
            }
            players[index].setLoopCount(loops);
            players[index].start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Music player: item i plays pack entry resIds[i] (a WAV file). Without sound it stays silent.
public class TextBox {
    int[] resIds;
    boolean active;
    Player player;

    TextBox(GameScreen owner, int count) {
        resIds = new int[count];
    }

    void addItem(int index, int resId, int a, int b) {
        resIds[index] = resId;
    }

    void setActive(boolean on) {
        active = on;
    }

    void select(int index) {
        if (active) {
            try {
                player = Manager.createPlayer(GameScreen.openPackStream(resIds[index]), "audio/x-wav");
                player.start();
            } catch (Throwable e) {
            }
        }
    }

    // Stops and frees what is playing.
    void refresh() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }
}

/**
 * Keeps the GameScreen passed to its constructor and does nothing else.
 */
public class InfoPanel {
    GameScreen owner;

    InfoPanel(GameScreen owner) {
        this.owner = owner;
    }
}

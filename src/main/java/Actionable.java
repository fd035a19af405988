public interface Actionable {
    // Shop price of item 0..16; at most 500, the coin cap.
    short[] costs = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
}

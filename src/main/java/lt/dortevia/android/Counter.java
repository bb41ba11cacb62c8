package lt.dortevia.android;

// Trivial mutable int holder.
public final class Counter {
    /**
     * Not synchronized; updates need a single thread or outside locking.
     */
    public int value;
}
